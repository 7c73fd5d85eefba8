/*
 * Stand-in for the geometry library, written from how this project calls it; it is not the
 * library itself. It holds only what the callers use.
 */
package com.esri.core.geometry;

/**
 * The x and y quantization: quantized = round((value + shift) * scale).
 */
public final class Transform2D {

    public final double shiftX;
    public final double shiftY;
    public final double scaleX;
    public final double scaleY;

    public Transform2D(double shiftX, double shiftY, double scaleX, double scaleY) {
        this.shiftX = shiftX;
        this.shiftY = shiftY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
}
