/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.graph.types;

public enum esriFeatureEncoding {
    COMPRESSED_SHAPE_BUFFER, DEFAULT, UNSPECIFIED
}
