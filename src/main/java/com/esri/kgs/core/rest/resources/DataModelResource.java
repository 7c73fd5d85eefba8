/*
 * Serves the data model endpoints. Most methods parse a protocol buffer request from the body
 * stream and hand it, decoded where needed, to DataModelEdit, NamedTypeOperation, SearchOperation
 * or the discovery and sync classes, then return serialized response bytes. Edits made through
 * DataModelEdit answer with an empty response message, so success is shown only by returning, and
 * any failure leaves the method as an exception. Each call creates its own edit or operation
 * object from the request properties. The only state kept between calls is the helper that renders
 * queried data models.
 */
package com.esri.kgs.core.rest.resources;

import com.esri.arcgis.protobuf.graph.AddDomainRequest;
import com.esri.arcgis.protobuf.graph.AddDomainResponse;
import com.esri.arcgis.protobuf.graph.AddFieldsRequest;
import com.esri.arcgis.protobuf.graph.AddFieldsResponse;
import com.esri.arcgis.protobuf.graph.AddIndexesRequest;
import com.esri.arcgis.protobuf.graph.AddIndexesResponse;
import com.esri.arcgis.protobuf.graph.AddNamedTypesRequest;
import com.esri.arcgis.protobuf.graph.DataModelTypes;
import com.esri.arcgis.protobuf.graph.DeleteDomainResponse;
import com.esri.arcgis.protobuf.graph.DeleteFieldRequest;
import com.esri.arcgis.protobuf.graph.DeleteFieldResponse;
import com.esri.arcgis.protobuf.graph.DeleteIndexesRequest;
import com.esri.arcgis.protobuf.graph.DeleteIndexesResponse;
import com.esri.arcgis.protobuf.graph.DeleteNamedTypeResponse;
import com.esri.arcgis.protobuf.graph.SyncDataModelResponseOuterClass;
import com.esri.arcgis.protobuf.graph.UpdateDomainRequest;
import com.esri.arcgis.protobuf.graph.UpdateDomainResponse;
import com.esri.arcgis.protobuf.graph.UpdateFieldRequest;
import com.esri.arcgis.protobuf.graph.UpdateFieldResponse;
import com.esri.arcgis.protobuf.graph.UpdateNamedTypeRequest;
import com.esri.arcgis.protobuf.graph.UpdateNamedTypeResponse;
import com.esri.kgs.core.arangodb.ArangoDataModelResourceHelper;
import com.esri.kgs.core.datamodel.NamedTypeOperation;
import com.esri.kgs.core.datamodel.SearchOperation;
import com.esri.kgs.core.decode.DataModelPBFDecoder;
import com.esri.kgs.core.encode.DiscoverDataModelPBFEncoder;
import com.esri.kgs.datamodel.types.GraphProperty;
import com.esri.kgs.graph.driver.arangodb.jdbc.ArangoConnection;
import com.esri.kgs.graph.driver.data.access.IGraphConnection;
import com.esri.kgs.graph.driver.datamodel.edit.DataModelEdit;
import com.esri.kgs.graph.driver.discovery.DiscoverDataModel;
import com.esri.kgs.graph.driver.discovery.SyncDataModel;
import com.esri.kgs.graph.driver.request.RequestProperties;
import com.esri.kgs.util.Utils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The data model operations. Each answers with its encoded response; a failure that belongs to
 * one item of a request goes into that item's result, other failures are thrown.
 */
public final class DataModelResource {

    /**
     * Created with the resource and reused by every queryDataModel call to render HTML and PBF
     * results.
     */
    private final ArangoDataModelResourceHelper helper = new ArangoDataModelResourceHelper();

    /**
     * The data model of the database as PBF, or as JSON or HTML when f says so.
     */
    public byte[] queryDataModel(IGraphConnection systemConnection, String databaseName, String f) throws Exception {
        // The connection must be an ArangoConnection, or the cast throws ClassCastException. The
        // handle opened here serves only the HTML and PBF branches.
        var database = ((ArangoConnection) systemConnection).getArangoDBInstanceAsync().db(databaseName);
        // The format is matched without regard to case, so f = "JSON" takes the JSON branch, while
        // a null or any other value falls through to PBF.
        if ("html".equalsIgnoreCase(f)) {
            return helper.createHtmlQueryDataModelResult(database);
        } else if ("json".equalsIgnoreCase(f)) {
            // The JSON comes from the system database, looked up by database name, and is sent as
            // UTF-8 bytes.
            return Utils.getSystemDB().queryDataModelAsJson(databaseName).toString().getBytes(StandardCharsets.UTF_8);
        }
        return helper.createPBFQueryDataModelResult(database);
    }

    /**
     * The encoder is built from the same request properties as the discovery whose result it
     * encodes.
     */
    public byte[] discoverDataModel(RequestProperties requestProperties) throws Exception {
        return new DiscoverDataModelPBFEncoder(requestProperties)
                .encodeDiscoverResponse(new DiscoverDataModel(requestProperties).discover()).toByteArray();
    }

    /**
     * The sync runs to completion before the empty response is built; a failing sync throws, and
     * no response is returned.
     */
    public byte[] syncDataModel(RequestProperties requestProperties) throws Exception {
        new SyncDataModel(requestProperties).sync();
        return SyncDataModelResponseOuterClass.SyncDataModelResponse.newBuilder().build().toByteArray();
    }

    /**
     * The request is parsed from the body first, and addNamedTypeInternal builds the response
     * bytes, which this method passes through unchanged. A malformed body throws
     * InvalidProtocolBufferException before any edit starts.
     */
    public byte[] addNamedType(RequestProperties requestProperties, InputStream stream) throws Exception {
        return new NamedTypeOperation().addNamedTypeInternal(requestProperties,
                AddNamedTypesRequest.GraphNamedObjectTypeAddsRequest.parseFrom(stream), false);
    }

    public byte[] updateNamedType(RequestProperties requestProperties, String label, InputStream stream) throws Exception {
        UpdateNamedTypeRequest.GraphNamedObjectTypeUpdateRequest request = UpdateNamedTypeRequest.GraphNamedObjectTypeUpdateRequest.parseFrom(stream);
        // Only the alias from the named type update is applied; nothing else in the request is
        // read.
        new DataModelEdit(requestProperties).updateNamedType(label, request.getNamedTypeUpdate().getAlias());
        return UpdateNamedTypeResponse.GraphNamedObjectTypeUpdateResponse.newBuilder().build().toByteArray();
    }

    public byte[] deleteNamedType(RequestProperties requestProperties, String label) throws Exception {
        new DataModelEdit(requestProperties).deleteNamedType(label);
        return DeleteNamedTypeResponse.GraphNamedObjectTypeDeleteResponse.newBuilder().build().toByteArray();
    }

    public byte[] addField(RequestProperties requestProperties, String label, InputStream stream) throws Exception {
        // Every property is decoded before the edit begins, so a property that fails to decode
        // throws before any of the others is added. Properties keep the order they had in the
        // request.
        List<GraphProperty> properties = new ArrayList<>();
        for (DataModelTypes.GraphProperty pbfProperty : AddFieldsRequest.GraphPropertyAddsRequest.parseFrom(stream).getPropertyAddsList()) {
            properties.add(DataModelPBFDecoder.decodeGraphProperty(pbfProperty));
        }
        new DataModelEdit(requestProperties).addProperties(label, properties);
        return AddFieldsResponse.GraphPropertyAddsResponse.newBuilder().build().toByteArray();
    }

    public byte[] updateField(RequestProperties requestProperties, String label, InputStream stream) throws Exception {
        UpdateFieldRequest.GraphPropertyUpdateRequest request = UpdateFieldRequest.GraphPropertyUpdateRequest.parseFrom(stream);
        // The single property update is decoded the same way as added properties, and the label
        // picks the type it belongs to.
        new DataModelEdit(requestProperties).updateProperty(label, DataModelPBFDecoder.decodeGraphProperty(request.getPropertyUpdate()));
        return UpdateFieldResponse.GraphPropertyUpdateResponse.newBuilder().build().toByteArray();
    }

    public byte[] deleteField(RequestProperties requestProperties, String label, InputStream stream) throws Exception {
        DeleteFieldRequest.GraphPropertyDeleteRequest request = DeleteFieldRequest.GraphPropertyDeleteRequest.parseFrom(stream);
        // Property names pass straight from the request to the edit; even an empty list reaches
        // deleteProperties.
        new DataModelEdit(requestProperties).deleteProperties(label, request.getPropertyNamesList());
        return DeleteFieldResponse.GraphPropertyDeleteResponse.newBuilder().build().toByteArray();
    }

    public byte[] addIndex(RequestProperties requestProperties, String label, InputStream stream) throws Exception {
        AddIndexesRequest.GraphPropertyIndexAddsRequest request = AddIndexesRequest.GraphPropertyIndexAddsRequest.parseFrom(stream);
        // All index definitions in the request are decoded into one list and added to the labeled
        // type in a single call.
        new DataModelEdit(requestProperties).addIndexes(label, DataModelPBFDecoder.decodeGraphIndexes(request.getFieldIndexesList()));
        return AddIndexesResponse.GraphPropertyIndexAddsResponse.newBuilder().build().toByteArray();
    }

    public byte[] deleteIndex(RequestProperties requestProperties, String label, InputStream stream) throws Exception {
        DeleteIndexesRequest.GraphIndexDeleteRequest request = DeleteIndexesRequest.GraphIndexDeleteRequest.parseFrom(stream);
        // Indexes are identified by name in the request and are not decoded; the label picks the
        // type they belong to.
        new DataModelEdit(requestProperties).deleteIndexes(label, request.getFieldIndexNamesList());
        return DeleteIndexesResponse.GraphIndexDeleteResponse.newBuilder().build().toByteArray();
    }

    public byte[] addDomain(RequestProperties requestProperties, InputStream stream) throws Exception {
        // No label is taken; only the decoded domain is passed to addDomain.
        new DataModelEdit(requestProperties).addDomain(DataModelPBFDecoder.decodeDomain(AddDomainRequest.GraphDomainAddRequest.parseFrom(stream).getDomain()));
        return AddDomainResponse.GraphDomainAddResponse.newBuilder().build().toByteArray();
    }

    public byte[] updateDomain(RequestProperties requestProperties, String domainName, InputStream stream) throws Exception {
        // The domain name from the path picks which domain to update, and the decoded domain from
        // the body gives its new definition.
        new DataModelEdit(requestProperties).updateDomain(domainName,
                DataModelPBFDecoder.decodeDomain(UpdateDomainRequest.GraphDomainUpdateRequest.parseFrom(stream).getDomain()));
        return UpdateDomainResponse.GraphDomainUpdateResponse.newBuilder().build().toByteArray();
    }

    public byte[] deleteDomain(RequestProperties requestProperties, String domainName) throws Exception {
        new DataModelEdit(requestProperties).deleteDomain(domainName);
        return DeleteDomainResponse.GraphDomainDeleteResponse.newBuilder().build().toByteArray();
    }

    public byte[] addSearchIndex(RequestProperties requestProperties, InputStream stream) throws Exception {
        // SearchOperation reads the body itself and returns its own encoded response bytes.
        return new SearchOperation(requestProperties).addSearchIndexes(stream);
    }

    public byte[] updateSearchIndex(RequestProperties requestProperties, InputStream stream) throws Exception {
        // As with addSearchIndex, SearchOperation does both the parsing and the response encoding.
        return new SearchOperation(requestProperties).updateSearchIndex(stream);
    }
}
