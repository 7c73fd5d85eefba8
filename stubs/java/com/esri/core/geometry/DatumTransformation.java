/*
 * Stand-in for the geometry library, written from how this project calls it; it is not the
 * library itself. It holds only what the callers use.
 */
package com.esri.core.geometry;

/**
 * A datum transformation, known by well-known id or text, applied forward or in reverse.
 */
public class DatumTransformation {

    private final int wkid;
    private final String wkt;
    private final boolean reverse;

    DatumTransformation(int wkid, String wkt, boolean reverse) {
        this.wkid = wkid;
        this.wkt = wkt;
        this.reverse = reverse;
    }
}
