/*
 * Walks the driver's apply-edit results per named type and builds one EditResults message per
 * type. The add, update and delete lists are all filled through addResults, with a method
 * reference choosing the target list. Each item's id is encoded as an AnyValue through one
 * GraphValuePBFEncoder, and any error is encoded through CommonPBFEncoder.
 */
package com.esri.kgs.core.encode;

import com.esri.arcgis.protobuf.graph.ApplyEditsResponse;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.graph.driver.editing.ApplyEditResults;
import com.esri.kgs.graph.driver.exception.GraphValueException;
import com.esri.kgs.graph.driver.graph.types.GraphPrimitiveValue;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Encodes the results of apply edits by named type: each item's identifier, a global id as a
 * UUID, and its error when it failed.
 */
public final class ApplyEditsResultsPBFEncoder {

    private ApplyEditsResultsPBFEncoder() {
    }

    public static ApplyEditsResponse.GraphApplyEditsResult encodePbfGraphApplyEditsResult(ApplyEditResults results, IGraphDataModel dataModel)
            throws GraphValueException {
        // A single value encoder is created per call and reused for every item id.
        GraphValuePBFEncoder valueEncoder = new GraphValuePBFEncoder(null);
        ApplyEditsResponse.GraphApplyEditsResult.Builder builder = ApplyEditsResponse.GraphApplyEditsResult.newBuilder();
        for (Map.Entry<String, ApplyEditResults.TypeResults> typeResults : results.getResultsByType().entrySet()) {
            ApplyEditsResponse.EditResults.Builder editResults = ApplyEditsResponse.EditResults.newBuilder();
            addResults(valueEncoder, typeResults.getValue().getAddResults(), editResults::addAddResults);
            addResults(valueEncoder, typeResults.getValue().getUpdateResults(), editResults::addUpdateResults);
            addResults(valueEncoder, typeResults.getValue().getDeleteResults(), editResults::addDeleteResults);
            // The results are keyed by type name, so each named type gets exactly one entry.
            builder.putEditsResult(typeResults.getKey(), editResults.build());
        }
        return builder.build();
    }

    private static void addResults(GraphValuePBFEncoder valueEncoder, List<ApplyEditResults.EditResult> results, Consumer<ApplyEditsResponse.EditResult> sink)
            throws GraphValueException {
        for (ApplyEditResults.EditResult result : results) {
            ApplyEditsResponse.EditResult.Builder encoded = ApplyEditsResponse.EditResult.newBuilder()
                    .setId(valueEncoder.encodePbfAnyValue(GraphPrimitiveValue.of(result.getId())));
            // The error field is set only for failed items, so a success leaves it unset.
            if (null != result.getError()) {
                encoded.setError(CommonPBFEncoder.encodePbfError(result.getError()));
            }
            sink.accept(encoded.build());
        }
    }
}
