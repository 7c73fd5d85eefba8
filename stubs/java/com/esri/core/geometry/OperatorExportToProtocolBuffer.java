/*
 * Stand-in for the geometry library, written from how this project calls it; it is not the
 * library itself. It holds only what the callers use.
 */
package com.esri.core.geometry;

import java.util.List;

/**
 * Writes a geometry to a ProtocolBufferGeometryBuilder: the type code (33 point, 550 multipoint,
 * 1607 polyline, 1736 polygon), the point count of each part of a polyline or polygon, and for
 * every point x and y, then z and m when present, each quantized and written as the difference to
 * the same value of the previous point.
 */
public final class OperatorExportToProtocolBuffer {

    private static final OperatorExportToProtocolBuffer instance = new OperatorExportToProtocolBuffer();

    private OperatorExportToProtocolBuffer() {
    }

    public static OperatorExportToProtocolBuffer local() {
        return instance;
    }

    public void execute(int exportFlags, Geometry geometry, QuantizationParameters quantization,
                       ProtocolBufferGeometryBuilder builder, Object progressTracker) {
        builder.setGeometryType(geometry.getTypeCode());
        boolean multipart = geometry.getTypeCode() == Geometry.POLYLINE || geometry.getTypeCode() == Geometry.POLYGON;
        long[] previous = new long[4];
        for (List<double[]> part : geometry.getParts()) {
            if (multipart) {
                builder.addLengths(part.size());
            }
            for (double[] point : part) {
                long[] quantized = {
                        Math.round((point[0] + quantization.xyTransform.shiftX) * quantization.xyTransform.scaleX),
                        Math.round((point[1] + quantization.xyTransform.shiftY) * quantization.xyTransform.scaleY),
                        Math.round((point[2] + quantization.shiftZ) * quantization.scaleZ),
                        Math.round((point[3] + quantization.shiftM) * quantization.scaleM)};
                for (int i = 0; i < 4; i++) {
                    if ((i == 2 && !geometry.hasZ()) || (i == 3 && !geometry.hasM())) {
                        continue;
                    }
                    builder.addCoords(quantized[i] - previous[i]);
                    previous[i] = quantized[i];
                }
            }
        }
    }
}
