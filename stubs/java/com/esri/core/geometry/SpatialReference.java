/*
 * Stand-in for the geometry library, written from how this project calls it; it is not the
 * library itself. It holds only what the callers use.
 */
package com.esri.core.geometry;

/**
 * A spatial reference by well-known id (with an optional vertical id) or by well-known text.
 * Geographic references (wkid 4000 to 4999, or text that starts with GEOGCS) get a grid of 1e-9
 * degrees from -400; others a grid of 1e-4 units from -1e9.
 */
public final class SpatialReference {

    private final int wkid;
    private final int vcsWkid;
    private final String wkt;

    private SpatialReference(int wkid, int vcsWkid, String wkt) {
        this.wkid = wkid;
        this.vcsWkid = vcsWkid;
        this.wkt = wkt;
    }

    public static SpatialReference create(int wkid) {
        return create(wkid, 0);
    }

    public static SpatialReference create(int wkid, int vcsWkid) {
        if (wkid <= 0) {
            throw new IllegalArgumentException("invalid wkid " + wkid);
        }
        return new SpatialReference(wkid, vcsWkid, null);
    }

    public static SpatialReference create(String wkt) {
        if (null == wkt || wkt.isBlank()) {
            throw new IllegalArgumentException("empty wkt");
        }
        return new SpatialReference(0, 0, wkt.trim());
    }

    public int getID() {
        return wkid;
    }

    public int getWkid() {
        return wkid;
    }

    public int getVcsWkid() {
        return vcsWkid;
    }

    public String getText() {
        return wkt;
    }

    public PrecisionDescriptor getPrecisionDescriptor() {
        boolean geographic = null == wkt ? wkid >= 4000 && wkid < 5000 : wkt.toUpperCase().startsWith("GEOGCS");
        return geographic
                ? new PrecisionDescriptor(1e9, -400, -400, 1e4, -100000, 1e4, -100000)
                : new PrecisionDescriptor(1e4, -1e9, -1e9, 1e4, -100000, 1e4, -100000);
    }
}
