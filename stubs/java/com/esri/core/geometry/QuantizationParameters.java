/*
 * Stand-in for the geometry library, written from how this project calls it; it is not the
 * library itself. It holds only what the callers use.
 */
package com.esri.core.geometry;

/**
 * How coordinates are quantized: x and y by xyTransform, z and m as
 * round((value + shift) * scale).
 */
public final class QuantizationParameters {

    public Transform2D xyTransform;
    public double shiftM = 0;
    public double shiftZ = 0;
    public double scaleM = 1e4;
    public double scaleZ = 1e4;
}
