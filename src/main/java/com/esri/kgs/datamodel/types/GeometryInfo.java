/*
 * Immutable description of a geometry property: the primitive geometry type it holds and whether
 * its coordinates carry Z values and M values; GraphProperty exposes one through getGeometryInfo.
 */
package com.esri.kgs.datamodel.types;

public final class GeometryInfo {

    private final esriPrimitiveGeometryType geometryType;
    private final boolean hasZ;
    private final boolean hasM;

    public GeometryInfo(esriPrimitiveGeometryType geometryType, boolean hasZ, boolean hasM) {
        this.geometryType = geometryType;
        this.hasZ = hasZ;
        this.hasM = hasM;
    }

    public esriPrimitiveGeometryType getGeometryType() {
        return geometryType;
    }

    public boolean hasZ() {
        return hasZ;
    }

    public boolean hasM() {
        return hasM;
    }
}
