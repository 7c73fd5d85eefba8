/*
 * Turns the type-keyed protobuf maps of an apply edits frame into driver values. Adds and updates
 * share one path. Each map value is decoded through GraphValuePBFDecoder, flattened into its
 * elements when it is an array, checked to be an entity or a relationship as required, and rebuilt
 * under the map key. Deletes use the same decode and flattening but keep only string or number
 * identifiers, collected per type name. Any mismatch raises KnowledgeServiceException with the
 * generic decode code.
 */
package com.esri.kgs.core.decode;

import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.datamodel.types.esriGraphNamedObjectType;
import com.esri.kgs.graph.driver.graph.types.GraphArrayValue;
import com.esri.kgs.graph.driver.graph.types.GraphEntityValue;
import com.esri.kgs.graph.driver.graph.types.GraphNamedObjectValue;
import com.esri.kgs.graph.driver.graph.types.GraphPrimitiveValue;
import com.esri.kgs.graph.driver.graph.types.GraphRelationshipValue;
import com.esri.kgs.graph.driver.graph.types.GraphTransform;
import com.esri.kgs.graph.driver.graph.types.IGraphValue;
import com.esri.kgs.graph.driver.named.map.NamedObjectIdentifierMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Decodes the edits of an apply edits frame. Each map goes from a named type name to an array of
 * entity or relationship values, or, for deletes, to an array of global ids or object ids.
 */
public final class ApplyEditsPBFDecoder {

    private ApplyEditsPBFDecoder() {
    }

    public static Map<String, List<GraphNamedObjectValue>> decodeMapOfEntityAdds(Map<String, EsriGraphTypes.AnyValue> pbfEntityAdds,
                                                                                Optional<GraphTransform> transform) throws KnowledgeServiceException {
        return decodeNamedObjects(pbfEntityAdds, esriGraphNamedObjectType.ENTITY, transform);
    }

    public static Map<String, List<GraphNamedObjectValue>> decodeMapOfRelAdds(Map<String, EsriGraphTypes.AnyValue> pbfRelationshipAdds,
                                                                             Optional<GraphTransform> transform) throws KnowledgeServiceException {
        return decodeNamedObjects(pbfRelationshipAdds, esriGraphNamedObjectType.RELATIONSHIP, transform);
    }

    public static Map<String, List<GraphNamedObjectValue>> decodeMapOfNamedObjectUpdates(Map<String, EsriGraphTypes.AnyValue> pbfUpdates,
                                                                                        esriGraphNamedObjectType namedObjectType,
                                                                                        IGraphDataModel dataModel,
                                                                                        Optional<GraphTransform> transform) throws KnowledgeServiceException {
        // Updates are decoded exactly like adds; namedObjectType decides whether every value must
        // be an entity or a relationship.
        return decodeNamedObjects(pbfUpdates, namedObjectType, transform);
    }

    public static NamedObjectIdentifierMap decodeObjectIdentifierSetDeletes(Map<String, EsriGraphTypes.AnyValue> pbfDeletes) throws KnowledgeServiceException {
        NamedObjectIdentifierMap identifiers = new NamedObjectIdentifierMap();
        for (Map.Entry<String, EsriGraphTypes.AnyValue> deletes : pbfDeletes.entrySet()) {
            // Deletes are decoded without a transform, since only identifiers are expected.
            for (IGraphValue value : elements(deletes.getValue(), Optional.empty())) {
                // Only a primitive holding a String or a Number is accepted. A UUID value
                // qualifies because the value decoder turns it into a string, so ["{...}", 7]
                // passes, while [true] or a nested object fails the whole frame.
                Object identifier = value instanceof GraphPrimitiveValue ? ((GraphPrimitiveValue) value).getValue() : null;
                if (!(identifier instanceof String || identifier instanceof Number)) {
                    throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_ERROR, "\"Deletes\"", "\"Identifier\"");
                }
                // Identifiers are grouped under the map key, which is the named type name.
                identifiers.add(deletes.getKey(), identifier);
            }
        }
        return identifiers;
    }

    /**
     * Each value is kept with the map key as its type name.
     */
    private static Map<String, List<GraphNamedObjectValue>> decodeNamedObjects(Map<String, EsriGraphTypes.AnyValue> pbfNamedObjects,
                                                                              esriGraphNamedObjectType namedObjectType,
                                                                              Optional<GraphTransform> transform) throws KnowledgeServiceException {
        Map<String, List<GraphNamedObjectValue>> namedObjects = new HashMap<>();
        for (Map.Entry<String, EsriGraphTypes.AnyValue> entry : pbfNamedObjects.entrySet()) {
            List<GraphNamedObjectValue> values = new ArrayList<>();
            for (IGraphValue value : elements(entry.getValue(), transform)) {
                // The expected kind is fixed per call; every value in every list of the map must
                // match it.
                boolean entity = namedObjectType == esriGraphNamedObjectType.ENTITY;
                // The value must be a named object, and its entity-ness must equal the requested
                // kind. A relationship inside an entity-add map, or a plain object or primitive,
                // throws.
                if (!(value instanceof GraphNamedObjectValue) || entity != (value instanceof GraphEntityValue)) {
                    throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_ERROR,
                            "\"AnyValue\"", entity ? "\"GraphEntityValue\"" : "\"GraphRelationshipValue\"");
                }
                Map<String, IGraphValue> properties = ((GraphNamedObjectValue) value).getProperties();
                // Any label or type decoded from the value itself is discarded here; only its
                // properties are kept.
                values.add(entity ? new GraphEntityValue(entry.getKey(), properties) : new GraphRelationshipValue(entry.getKey(), properties));
            }
            // An empty array gives an empty list for that type, not a missing key.
            namedObjects.put(entry.getKey(), values);
        }
        return namedObjects;
    }

    /**
     * Flattens one decoded value. An array yields its elements in order, and any other value
     * yields a one-element list, so a map entry may hold either a single object or an array of
     * them.
     */
    private static List<IGraphValue> elements(EsriGraphTypes.AnyValue pbfValue, Optional<GraphTransform> transform) throws KnowledgeServiceException {
        IGraphValue value = GraphValuePBFDecoder.decodeAnyValue(pbfValue, transform);
        List<IGraphValue> elements = new ArrayList<>();
        if (value instanceof GraphArrayValue) {
            for (int i = 0; i < ((GraphArrayValue) value).getSize(); i++) {
                elements.add(((GraphArrayValue) value).getValue(i));
            }
        } else {
            elements.add(value);
        }
        return elements;
    }
}
