/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.discovery.types;

public enum NativeDataType {
    STRING, FLOAT, DOUBLE, LONG, BOOL, BLOB, DATE, TIMESTAMP, TEMPORAL, GEOMETRY, ARRAY, OBJECT
}
