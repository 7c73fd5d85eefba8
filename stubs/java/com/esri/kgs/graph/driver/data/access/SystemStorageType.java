/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.data.access;

/**
 * How the system storage keeps relationships: in one edge collection.
 */
public enum SystemStorageType {
    SINGLE_EDGE_COLLECTION
}
