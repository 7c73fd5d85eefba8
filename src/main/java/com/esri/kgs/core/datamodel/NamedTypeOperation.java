/*
 * Builds the response to an add-named-types request: all entity types are handled first, then all
 * relationship types. Each type is decoded from protobuf and handed to NamedTypeDefAdd, and gets a
 * result carrying its name. Any exception for a type is caught, logged with the service name and
 * turned into an encoded protobuf error on that type's result. The finished response message is
 * returned as serialized bytes.
 */
package com.esri.kgs.core.datamodel;

import com.esri.arcgis.protobuf.graph.AddNamedTypesRequest;
import com.esri.arcgis.protobuf.graph.AddNamedTypesResponse;
import com.esri.arcgis.protobuf.graph.DataModelTypes;
import com.esri.kgs.common.exception.KGSExceptionUtils;
import com.esri.kgs.core.decode.DataModelPBFDecoder;
import com.esri.kgs.core.encode.GraphValuePBFEncoder;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.graph.driver.datamodel.named.types.NamedTypeDefAdd;
import com.esri.kgs.graph.driver.request.RequestProperties;
import com.esri.kgs.util.Pair;

import java.util.logging.Logger;

/**
 * Adds the entity and relationship types of a request one by one, through the graph database;
 * a type that fails carries its error in its result and the others are still added.
 */
public final class NamedTypeOperation {

    private final static Logger logger = Logger.getLogger(NamedTypeOperation.class.getName());

    public byte[] addNamedTypeInternal(RequestProperties requestProperties,
                                       AddNamedTypesRequest.GraphNamedObjectTypeAddsRequest request,
                                       boolean internalRequest) {
        AddNamedTypesResponse.GraphNamedObjectTypeAddsResponse.Builder response = AddNamedTypesResponse.GraphNamedObjectTypeAddsResponse.newBuilder();
        for (DataModelTypes.EntityType entityType : request.getEntityTypesList()) {
            AddNamedTypesResponse.NamedObjectTypeAddResult.Builder result = AddNamedTypesResponse.NamedObjectTypeAddResult.newBuilder()
                    .setName(entityType.getEntity().getName());
            try {
                // Decoding sits inside the try, so a type that cannot be decoded is reported the
                // same way as one the graph database rejects.
                new NamedTypeDefAdd(requestProperties, DataModelPBFDecoder.decodeEntityType(entityType)).addNamedType();
            } catch (Exception e) {
                setError(result, requestProperties, e);
            }
            // The result is added whether or not the add failed, so there is one entity result per
            // requested entity type, in request order.
            response.addEntityAddResults(result);
        }
        for (DataModelTypes.RelationshipType relationshipType : request.getRelationshipTypesList()) {
            AddNamedTypesResponse.NamedObjectTypeAddResult.Builder result = AddNamedTypesResponse.NamedObjectTypeAddResult.newBuilder()
                    .setName(relationshipType.getRelationship().getName());
            try {
                new NamedTypeDefAdd(requestProperties, DataModelPBFDecoder.decodeRelationshipType(relationshipType)).addNamedType();
            } catch (Exception e) {
                setError(result, requestProperties, e);
            }
            // Relationship results go in their own list, matching the order of the request's
            // relationship types.
            response.addRelationshipAddResults(result);
        }
        return response.build().toByteArray();
    }

    private static void setError(AddNamedTypesResponse.NamedObjectTypeAddResult.Builder result, RequestProperties requestProperties, Exception e) {
        // The whole cause chain is logged on one line, prefixed with the service name.
        logger.severe(KGSExceptionUtils.loggableMessage(e, requestProperties.getServiceName()));
        // If any exception in the cause chain carries a log code, that code and its formatted
        // message are sent. Otherwise the add-named-type fallback code is sent, with the exception
        // chain text appended to its message.
        Pair<Integer, String> errorValue = KGSExceptionUtils.extractErrorValue(e, esriKnowledgeServiceLogCode.DATAMODEL_RESOURCE_ERROR_ADD_NAMED_TYPE);
        result.setError(GraphValuePBFEncoder.encodePbfError(errorValue.x, errorValue.y));
    }
}
