/*
 * Adapts a driver error value to the protobuf error builder, casting its code to int.
 */
package com.esri.kgs.core.encode;

import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.kgs.graph.driver.graph.types.GraphErrorValue;

public final class CommonPBFEncoder {

    private CommonPBFEncoder() {
    }

    public static EsriGraphTypes.Error.Builder encodePbfError(GraphErrorValue error) {
        return GraphValuePBFEncoder.encodePbfError((int) error.getCode(), error.getMessage());
    }
}
