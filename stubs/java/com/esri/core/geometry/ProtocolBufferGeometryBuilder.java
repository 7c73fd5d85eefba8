/*
 * Stand-in for the geometry library, written from how this project calls it; it is not the
 * library itself. It holds only what the callers use.
 */
package com.esri.core.geometry;

/**
 * Receives an exported geometry: its type code, the point count of each part, and the
 * coordinates.
 */
public interface ProtocolBufferGeometryBuilder {

    void addCoords(long value);

    void addLengths(int value);

    void setGeometryType(int geometryType);
}
