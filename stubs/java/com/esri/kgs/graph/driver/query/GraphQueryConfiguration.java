/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.query;

/**
 * Options of a read query; the stand-in has none.
 */
public final class GraphQueryConfiguration {
}
