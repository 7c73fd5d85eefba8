/*
 * Stand-in for the geometry library, written from how this project calls it; it is not the
 * library itself. It holds only what the callers use.
 */
package com.esri.core.geometry;

import java.util.List;

/**
 * A point, multipoint, polyline or polygon. Each part is a list of points, each point an array
 * {x, y, z, m}; a point has one part of one point.
 */
public final class Geometry {

    public static final int POINT = 33;
    public static final int MULTIPOINT = 550;
    public static final int POLYLINE = 1607;
    public static final int POLYGON = 1736;

    private final int typeCode;
    private final boolean hasZ;
    private final boolean hasM;
    private final List<List<double[]>> parts;
    private final SpatialReference spatialReference;

    Geometry(int typeCode, boolean hasZ, boolean hasM, List<List<double[]>> parts, SpatialReference spatialReference) {
        this.typeCode = typeCode;
        this.hasZ = hasZ;
        this.hasM = hasM;
        this.parts = parts;
        this.spatialReference = spatialReference;
    }

    public boolean hasM() {
        return hasM;
    }

    public boolean hasZ() {
        return hasZ;
    }

    public int getTypeCode() {
        return typeCode;
    }

    List<List<double[]>> getParts() {
        return parts;
    }
}
