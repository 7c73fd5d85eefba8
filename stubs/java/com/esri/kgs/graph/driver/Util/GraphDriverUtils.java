/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.Util;

import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.PrecisionDescriptor;
import com.esri.core.geometry.QuantizationParameters;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Transform2D;

public final class GraphDriverUtils {

    private GraphDriverUtils() {
    }

    /**
     * Quantizes on the grid of the spatial reference.
     */
    public static QuantizationParameters createDefaultOutputQuantizationParameters(SpatialReference spatialReference, boolean editMode) {
        PrecisionDescriptor precision = spatialReference.getPrecisionDescriptor();
        QuantizationParameters parameters = new QuantizationParameters();
        parameters.xyTransform = new Transform2D(-precision.getFalseX(), -precision.getFalseY(),
                precision.getGridUnitsXY(), precision.getGridUnitsXY());
        parameters.shiftZ = -precision.getFalseZ();
        parameters.scaleZ = precision.getGridUnitsZ();
        parameters.shiftM = -precision.getFalseM();
        parameters.scaleM = precision.getGridUnitsM();
        return parameters;
    }

    /**
     * Quantizes in steps of the tolerance from the lower left corner of the extent.
     */
    public static Transform2D generateTransform(double tolerance, Envelope extent) {
        return new Transform2D(-extent.getXMin(), -extent.getYMin(), 1 / tolerance, 1 / tolerance);
    }

    /**
     * The transform a client reads coordinates with: value = quantized * scale + translate.
     */
    public static EsriGraphTypes.Transform.Builder createPbfTransformBuilder(QuantizationParameters parameters) {
        return EsriGraphTypes.Transform.newBuilder()
                .setScale(EsriGraphTypes.Transform.Scale.newBuilder()
                        .setXScale(1 / parameters.xyTransform.scaleX)
                        .setYScale(1 / parameters.xyTransform.scaleY)
                        .setZScale(1 / parameters.scaleZ)
                        .setMScale(1 / parameters.scaleM))
                .setTranslate(EsriGraphTypes.Transform.Translate.newBuilder()
                        .setXTranslate(-parameters.xyTransform.shiftX)
                        .setYTranslate(-parameters.xyTransform.shiftY)
                        .setZTranslate(-parameters.shiftZ)
                        .setMTranslate(-parameters.shiftM));
    }
}
