/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.graph.types;

import com.esri.core.geometry.Geometry;
import com.esri.kgs.graph.driver.exception.GraphValueException;
import com.google.protobuf.ByteString;

import java.time.Instant;

public interface IGraphPrimitiveValue extends IGraphValue {

    esriGraphPrimitiveType getPrimitiveType() throws GraphValueException;

    boolean getBoolean() throws GraphValueException;

    int getInt() throws GraphValueException;

    long getLong() throws GraphValueException;

    double getDouble() throws GraphValueException;

    float getFloat() throws GraphValueException;

    ByteString getByteString() throws GraphValueException;

    String getString() throws GraphValueException;

    Instant getDate() throws GraphValueException;

    Geometry getGeometry() throws GraphValueException;
}
