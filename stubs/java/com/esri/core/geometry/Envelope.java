/*
 * Stand-in for the geometry library, written from how this project calls it; it is not the
 * library itself. It holds only what the callers use.
 */
package com.esri.core.geometry;

public final class Envelope {

    private final double xMin;
    private final double yMin;

    /**
     * This stub drops xMax and yMax, unlike the library's Envelope, which keeps all four bounds.
     */
    public Envelope(double xMin, double yMin, double xMax, double yMax) {
        this.xMin = xMin;
        this.yMin = yMin;
    }

    public double getXMin() {
        return xMin;
    }

    public double getYMin() {
        return yMin;
    }
}
