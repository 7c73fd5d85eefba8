/*
 * Stand-in for the geometry library, written from how this project calls it; it is not the
 * library itself. It holds only what the callers use.
 */
package com.esri.core.geometry;

import java.util.List;

/**
 * A geographic transformation. This stand-in holds no catalog of transformations, so
 * queryGTList finds none.
 */
public final class CompositeGeographicTransformation extends DatumTransformation {

    private CompositeGeographicTransformation(int wkid, String wkt, boolean reverse) {
        super(wkid, wkt, reverse);
    }

    public static CompositeGeographicTransformation create(int wkid, boolean reverse) {
        if (wkid <= 0) {
            throw new IllegalArgumentException("invalid wkid " + wkid);
        }
        return new CompositeGeographicTransformation(wkid, null, reverse);
    }

    public static CompositeGeographicTransformation create(String wkt, boolean reverse) {
        if (null == wkt || wkt.isBlank()) {
            throw new IllegalArgumentException("empty wkt");
        }
        return new CompositeGeographicTransformation(0, wkt, reverse);
    }

    public static List<DatumTransformation> queryGTList(SpatialReference from, SpatialReference to, Envelope extent,
                                                        int maxCount, boolean includeDefault) {
        return List.of();
    }
}
