/*
 * Builds the add-search-index response from a data model result. The name and the error are copied
 * only when non-null, so a result with neither gives an empty message, and a failed one carries
 * its error encoded through CommonPBFEncoder.
 */
package com.esri.kgs.core.encode;

import com.esri.arcgis.protobuf.graph.AddSearchIndexResponse;
import com.esri.kgs.graph.driver.datamodel.response.DataModelResult;

/**
 * Encodes data model results as protobuf messages.
 */
public final class DataModelPBFEncoder {

    private DataModelPBFEncoder() {
    }

    public static AddSearchIndexResponse.GraphAddSearchIndexResponse encodePbfAddSearchIndexResult(DataModelResult result) {
        AddSearchIndexResponse.GraphAddSearchIndexResponse.Builder builder = AddSearchIndexResponse.GraphAddSearchIndexResponse.newBuilder();
        if (null != result.getName()) {
            builder.setName(result.getName());
        }
        if (null != result.getError()) {
            builder.setError(CommonPBFEncoder.encodePbfError(result.getError()));
        }
        return builder.build();
    }
}
