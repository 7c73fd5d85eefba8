/*
 * Stand-in for the geometry library, written from how this project calls it; it is not the
 * library itself. It holds only what the callers use.
 */
package com.esri.core.geometry;

/**
 * The coordinate grid of a spatial reference: grid units per coordinate unit and the false
 * origin, for x and y, z and m.
 */
public final class PrecisionDescriptor {

    private final double gridUnitsXY;
    private final double falseX;
    private final double falseY;
    private final double gridUnitsZ;
    private final double falseZ;
    private final double gridUnitsM;
    private final double falseM;

    PrecisionDescriptor(double gridUnitsXY, double falseX, double falseY, double gridUnitsZ, double falseZ,
                        double gridUnitsM, double falseM) {
        this.gridUnitsXY = gridUnitsXY;
        this.falseX = falseX;
        this.falseY = falseY;
        this.gridUnitsZ = gridUnitsZ;
        this.falseZ = falseZ;
        this.gridUnitsM = gridUnitsM;
        this.falseM = falseM;
    }

    public double getGridUnitsXY() {
        return gridUnitsXY;
    }

    public double getFalseX() {
        return falseX;
    }

    public double getFalseY() {
        return falseY;
    }

    public double getGridUnitsZ() {
        return gridUnitsZ;
    }

    public double getFalseZ() {
        return falseZ;
    }

    public double getGridUnitsM() {
        return gridUnitsM;
    }

    public double getFalseM() {
        return falseM;
    }
}
