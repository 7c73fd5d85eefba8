/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.graph.types;

import com.esri.core.geometry.Geometry;
import com.esri.kgs.graph.driver.exception.GraphValueException;
import com.esri.kgs.graph.driver.exception.esriGraphDriverLogCode;
import com.google.protobuf.ByteString;

import java.time.Instant;

/**
 * A null, boolean, number, string, byte string, date or geometry. Numbers widen on read: an int
 * reads as a long or a double, a float as a double.
 */
public final class GraphPrimitiveValue implements IGraphPrimitiveValue {

    private final esriGraphPrimitiveType primitiveType;
    private final Object value;

    private GraphPrimitiveValue(esriGraphPrimitiveType primitiveType, Object value) {
        this.primitiveType = primitiveType;
        this.value = value;
    }

    /**
     * The primitive type follows the Java type of the value: null, Boolean, Integer, Long, Double,
     * Float, ByteString, String, Instant or Geometry.
     */
    public static GraphPrimitiveValue of(Object value) {
        if (null == value) {
            return new GraphPrimitiveValue(esriGraphPrimitiveType.NULL, null);
        } else if (value instanceof Boolean) {
            return new GraphPrimitiveValue(esriGraphPrimitiveType.BOOLEAN, value);
        } else if (value instanceof Integer) {
            return new GraphPrimitiveValue(esriGraphPrimitiveType.INT, value);
        } else if (value instanceof Long) {
            return new GraphPrimitiveValue(esriGraphPrimitiveType.LONG, value);
        } else if (value instanceof Double) {
            return new GraphPrimitiveValue(esriGraphPrimitiveType.DOUBLE, value);
        } else if (value instanceof Float) {
            return new GraphPrimitiveValue(esriGraphPrimitiveType.FLOAT, value);
        } else if (value instanceof ByteString) {
            return new GraphPrimitiveValue(esriGraphPrimitiveType.BYTESTRING, value);
        } else if (value instanceof String) {
            return new GraphPrimitiveValue(esriGraphPrimitiveType.STRING, value);
        } else if (value instanceof Instant) {
            return new GraphPrimitiveValue(esriGraphPrimitiveType.DATE, value);
        } else if (value instanceof Geometry) {
            return new GraphPrimitiveValue(esriGraphPrimitiveType.GEOMETRY, value);
        }
        throw new IllegalArgumentException("unsupported primitive " + value.getClass().getName());
    }

    /**
     * The Java value: null, Boolean, Integer, Long, Double, Float, ByteString, String, Instant or
     * Geometry.
     */
    public Object getValue() {
        return value;
    }

    @Override
    public esriGraphValueType getType() {
        return esriGraphValueType.esriGraphValueTypePrimitive;
    }

    @Override
    public esriGraphPrimitiveType getPrimitiveType() {
        return primitiveType;
    }

    @Override
    public boolean getBoolean() throws GraphValueException {
        return as(Boolean.class);
    }

    @Override
    public int getInt() throws GraphValueException {
        return as(Integer.class);
    }

    @Override
    public long getLong() throws GraphValueException {
        return value instanceof Integer ? (Integer) value : as(Long.class);
    }

    @Override
    public double getDouble() throws GraphValueException {
        return value instanceof Number ? ((Number) value).doubleValue() : as(Double.class);
    }

    @Override
    public float getFloat() throws GraphValueException {
        return as(Float.class);
    }

    @Override
    public ByteString getByteString() throws GraphValueException {
        return as(ByteString.class);
    }

    @Override
    public String getString() throws GraphValueException {
        return as(String.class);
    }

    @Override
    public Instant getDate() throws GraphValueException {
        return as(Instant.class);
    }

    @Override
    public Geometry getGeometry() throws GraphValueException {
        return as(Geometry.class);
    }

    private <T> T as(Class<T> type) throws GraphValueException {
        if (!type.isInstance(value)) {
            throw new GraphValueException(esriGraphDriverLogCode.VALUE_TYPE_MISMATCH, type.getSimpleName());
        }
        return type.cast(value);
    }
}
