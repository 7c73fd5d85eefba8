/*
 * Drives data model edits through DataModelResource against one knowledge graph service created
 * once for the whole class, then reads the results back from the system database's data model.
 * Requests are built as protocol buffer messages and passed in as byte streams, and responses are
 * parsed back from bytes. All tests share the service, so each adds its own named types. Some
 * assertions count or index lists that another test could grow, such as the single domain and the
 * search index at position 0. Some failures come back inside the response, such as a duplicate
 * type in a batch or a duplicate search index, while deleting a missing type throws.
 */
package com.esri.kgs;

import static com.esri.kgs.TestGraph.HOST;
import static com.esri.kgs.TestGraph.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.protobuf.EsriTypesOuterClass.EsriTypes;
import com.esri.arcgis.protobuf.extendedtypes.EsriExtendedTypes;
import com.esri.arcgis.protobuf.graph.AddDomainRequest;
import com.esri.arcgis.protobuf.graph.AddFieldsRequest;
import com.esri.arcgis.protobuf.graph.AddIndexesRequest;
import com.esri.arcgis.protobuf.graph.AddNamedTypesResponse;
import com.esri.arcgis.protobuf.graph.AddSearchIndexRequest;
import com.esri.arcgis.protobuf.graph.AddSearchIndexResponse;
import com.esri.arcgis.protobuf.graph.ApplyEditsRequest;
import com.esri.arcgis.protobuf.graph.DataModelTypes;
import com.esri.arcgis.protobuf.graph.DeleteFieldRequest;
import com.esri.arcgis.protobuf.graph.DeleteIndexesRequest;
import com.esri.arcgis.protobuf.graph.DiscoverDataModelResponse;
import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.arcgis.protobuf.graph.NativeDataModelTypes;
import com.esri.arcgis.protobuf.graph.QueryDataModelResponse;
import com.esri.arcgis.protobuf.graph.SearchTypes;
import com.esri.arcgis.protobuf.graph.UpdateDomainRequest;
import com.esri.arcgis.protobuf.graph.UpdateFieldRequest;
import com.esri.arcgis.protobuf.graph.UpdateNamedTypeRequest;
import com.esri.arcgis.protobuf.graph.UpdateSearchIndexRequest;
import com.esri.arcgis.protobuf.graph.UpdateSearchIndexResponse;
import com.esri.kgs.common.exception.CommonException;
import com.esri.kgs.core.Initializer;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.core.rest.resources.DataModelResource;
import com.esri.kgs.core.rest.resources.GraphResource;
import com.esri.kgs.datamodel.types.GeometryInfo;
import com.esri.kgs.datamodel.types.GraphCodedValueDomain;
import com.esri.kgs.datamodel.types.GraphProperty;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.datamodel.types.INamedTypeDefinition;
import com.esri.kgs.datamodel.types.esriPrimitiveGeometryType;
import com.esri.kgs.graph.driver.datamodel.edit.DataModelEdit;
import com.esri.kgs.graph.driver.exception.GraphDatabaseException;
import com.esri.kgs.graph.driver.exception.esriGraphDriverLogCode;
import com.esri.kgs.graph.driver.request.RequestProperties;
import com.esri.kgs.util.Utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.protobuf.Message;

class DataModelJobsTest {

    /**
     * Service name shared by all tests; the data model is looked up under it.
     */
    private static final String NAME = "datamodeljobs";
    private static final DataModelResource resource = new DataModelResource();
    /**
     * Set once in createGraph and read by every test.
     */
    private static JSONObject service;
    /**
     * Request properties that address the service created in createGraph.
     */
    private static RequestProperties properties;

    /**
     * Runs once before any test, so every test sees the same service and every data model change
     * made by the others.
     */
    @BeforeAll
    static void createGraph() throws Exception {
        TestGraph.start();
        service = TestGraph.createService(NAME);
        properties = TestGraph.requestProperties(service);
    }

    /**
     * Serializes the message to its wire bytes, the form in which the resource reads a request
     * body.
     */
    private static ByteArrayInputStream stream(Message message) {
        return new ByteArrayInputStream(message.toByteArray());
    }

    /**
     * Fetched again on each call so that assertions see the stored model after the latest edit.
     */
    private static IGraphDataModel dataModel() throws Exception {
        return Utils.getSystemDB().getDataModel(NAME);
    }

    /**
     * Looks the name up among the model's named types. A missing name gives null, which the tests
     * use to confirm deletions.
     */
    private static INamedTypeDefinition type(String name) throws Exception {
        return DataModelEdit.findNamedType(dataModel(), name);
    }

    private static DataModelTypes.GraphProperty.Builder stringProperty(String name) {
        return DataModelTypes.GraphProperty.newBuilder().setName(name).setFieldType(EsriExtendedTypes.FieldType.esriFieldTypeString);
    }

    /**
     * Returns the numeric code so it can be compared with the plain ints in response errors and
     * with value() of the enum codes.
     */
    private static int driverCode(Exception e) {
        return ((CommonException) e).getLogCode().value();
    }

    @Test
    void queryDataModelAsPbfJsonAndHtml() throws Exception {
        // The same model is requested as pbf, json and html. The pbf timestamp must equal the
        // stored last update time.
        QueryDataModelResponse.GraphDataModel pbf = QueryDataModelResponse.GraphDataModel.parseFrom(
                resource.queryDataModel(Initializer.getSystemConnection(HOST, service), NAME, "pbf"));
        assertEquals(dataModel().getLastUpdatedTime(), pbf.getDataModelTimestamp());
        assertEquals("Document", pbf.getEntityTypes(0).getEntity().getName());
        // title is the property at position 1 of Document.
        assertEquals("title", pbf.getEntityTypes(0).getEntity().getProperties(1).getName());
        assertEquals("HasDocument", pbf.getRelationshipTypes(0).getRelationship().getName());
        assertEquals(4326, pbf.getSpatialReference().getWkid());

        JSONObject json = new JSONObject(new String(resource.queryDataModel(Initializer.getSystemConnection(HOST, service), NAME, "json"), StandardCharsets.UTF_8));
        assertEquals("Document", json.getJSONArray("entityTypes").getJSONObject(0).getJSONObject("entity").getString("name"));
        // In the JSON output, the property at position 2 of Document is not searchable.
        assertFalse(json.getJSONArray("entityTypes").getJSONObject(0).getJSONObject("entity").getJSONArray("properties").getJSONObject(2).getBoolean("searchable"));
        String html = new String(resource.queryDataModel(Initializer.getSystemConnection(HOST, service), NAME, "html"), StandardCharsets.UTF_8);
        assertTrue(html.startsWith("<html>") && html.contains("HasDocument"));
    }

    @Test
    void addUpdateAndDeleteNamedTypes() throws Exception {
        long before = dataModel().getLastUpdatedTime();
        // Document already exists, so that one entry gets an error in the response while Animal
        // and EATS are still added, and the call does not throw.
        AddNamedTypesResponse.GraphNamedObjectTypeAddsResponse added = AddNamedTypesResponse.GraphNamedObjectTypeAddsResponse.parseFrom(
                TestGraph.addNamedTypes(properties, "{\"entityTypes\": [{\"entity\": {\"name\": \"Animal\"}}, {\"entity\": {\"name\": \"Document\"}}],"
                        + " \"relationshipTypes\": [{\"relationship\": {\"name\": \"EATS\"}}]}"));
        assertFalse(added.getEntityAddResults(0).hasError());
        assertEquals(esriGraphDriverLogCode.NAMED_TYPE_ALREADY_EXISTS.value(), added.getEntityAddResults(1).getError().getErrorCode());
        assertFalse(added.getRelationshipAddResults(0).hasError());
        // A successful add moves the model's last update time forward.
        assertTrue(dataModel().getLastUpdatedTime() > before);

        // The update carries only an alias; the type is chosen by the name argument.
        resource.updateNamedType(properties, "Animal", stream(UpdateNamedTypeRequest.GraphNamedObjectTypeUpdateRequest.newBuilder()
                .setNamedTypeUpdate(DataModelTypes.NamedObjectType.newBuilder().setAlias("Creature")).build()));
        assertEquals("Creature", type("Animal").getAlias());

        resource.deleteNamedType(properties, "EATS");
        assertNull(type("EATS"));
        // Deleting a type that is already gone throws GraphDatabaseException with
        // NAMED_TYPE_NOT_FOUND.
        assertEquals(esriGraphDriverLogCode.NAMED_TYPE_NOT_FOUND.value(),
                driverCode(assertThrows(GraphDatabaseException.class, () -> resource.deleteNamedType(properties, "EATS"))));
    }

    @Test
    void addUpdateAndDeleteFields() throws Exception {
        TestGraph.addNamedTypes(properties, "{\"entityTypes\": [{\"entity\": {\"name\": \"Tool\"}}]}");
        // Two properties added in one request keep their request order in the schema.
        resource.addField(properties, "Tool", stream(AddFieldsRequest.GraphPropertyAddsRequest.newBuilder()
                .addPropertyAdds(stringProperty("label")).addPropertyAdds(stringProperty("maker")).build()));
        assertEquals(List.of("label", "maker"), type("Tool").getSchema().getProperties().stream().map(GraphProperty::getName).collect(Collectors.toList()));

        // The property is named inside the update. notNullable true is read back as isNullable
        // false.
        resource.updateField(properties, "Tool", stream(UpdateFieldRequest.GraphPropertyUpdateRequest.newBuilder()
                .setPropertyUpdate(stringProperty("label").setAlias("Label").setNotNullable(true)).build()));
        GraphProperty label = type("Tool").getSchema().getProperty("label");
        assertEquals("Label", label.getAlias());
        assertFalse(label.isNullable());

        // Only maker is removed, by name.
        resource.deleteField(properties, "Tool", stream(DeleteFieldRequest.GraphPropertyDeleteRequest.newBuilder().addPropertyNames("maker").build()));
        assertNull(type("Tool").getSchema().getProperty("maker"));
    }

    @Test
    void addAndDeleteIndexes() throws Exception {
        TestGraph.addNamedTypes(properties, "{\"entityTypes\": [{\"entity\": {\"name\": \"Book\", \"properties\": [{\"name\": \"isbn\", \"fieldType\": \"esriFieldTypeString\"}]}}]}");
        // A unique index over isbn, named isbn_idx. It becomes the first index of Book.
        resource.addIndex(properties, "Book", stream(AddIndexesRequest.GraphPropertyIndexAddsRequest.newBuilder()
                .addFieldIndexes(EsriTypes.FieldIndex.newBuilder().setName("isbn_idx").setFields("isbn").setIsUnique(true)).build()));
        assertEquals("isbn_idx", type("Book").getSchema().getIndexes().get(0).getName());

        // Deleting by name leaves Book with no indexes.
        resource.deleteIndex(properties, "Book", stream(DeleteIndexesRequest.GraphIndexDeleteRequest.newBuilder().addFieldIndexNames("isbn_idx").build()));
        assertTrue(type("Book").getSchema().getIndexes().isEmpty());
    }

    @Test
    void addUpdateAndDeleteDomains() throws Exception {
        // A string coded value domain Color with the single code R named Red.
        EsriTypes.Domain coded = EsriTypes.Domain.newBuilder().setName("Color").setFieldType(EsriExtendedTypes.FieldType.esriFieldTypeString)
                .setCodedValueDomain(EsriTypes.CodedValueDomain.newBuilder()
                        .addCodesValues(EsriTypes.CodedValue.newBuilder().setName("Red").setCode(EsriTypes.Value.newBuilder().setStringValue("R")))).build();
        // An integer range domain Age from 0 to 150, given as its two bounds.
        EsriTypes.Domain range = EsriTypes.Domain.newBuilder().setName("Age").setFieldType(EsriExtendedTypes.FieldType.esriFieldTypeInteger)
                .setRangeDomain(EsriTypes.RangeDomain.newBuilder().addRange(EsriTypes.Value.newBuilder().setSintValue(0))
                        .addRange(EsriTypes.Value.newBuilder().setSintValue(150))).build();
        resource.addDomain(properties, stream(AddDomainRequest.GraphDomainAddRequest.newBuilder().setDomain(coded).build()));
        resource.addDomain(properties, stream(AddDomainRequest.GraphDomainAddRequest.newBuilder().setDomain(range).build()));

        // The update sends the whole coded list, Red plus Blue, so the stored domain ends with two
        // values.
        resource.updateDomain(properties, "Color", stream(UpdateDomainRequest.GraphDomainUpdateRequest.newBuilder().setDomain(coded.toBuilder()
                .setCodedValueDomain(coded.getCodedValueDomain().toBuilder().addCodesValues(EsriTypes.CodedValue.newBuilder().setName("Blue")
                        .setCode(EsriTypes.Value.newBuilder().setStringValue("B"))))).build()));
        // Removing Age leaves only Color. Exactly one domain is expected, which holds only while
        // no other test adds domains to this service.
        resource.deleteDomain(properties, "Age");

        QueryDataModelResponse.GraphDataModel pbf = QueryDataModelResponse.GraphDataModel.parseFrom(
                resource.queryDataModel(Initializer.getSystemConnection(HOST, service), NAME, "pbf"));
        assertEquals(1, pbf.getDomainsCount());
        assertEquals(2, pbf.getDomains(0).getCodedValueDomain().getCodesValuesCount());
        // The stored model must agree with the pbf response.
        assertEquals(2, ((GraphCodedValueDomain) dataModel().getDomains().get(0)).getCodedValues().size());
    }

    @Test
    void addAndUpdateSearchIndexes() throws Exception {
        TestGraph.addNamedTypes(properties, "{\"entityTypes\": [{\"entity\": {\"name\": \"Film\", \"properties\": [{\"name\": \"title\", \"fieldType\": \"esriFieldTypeString\"}]}}]}");
        // A search index film_idx over the title property of Film.
        SearchTypes.SearchIndex index = SearchTypes.SearchIndex.newBuilder().setName("film_idx").putSearchProperties("Film",
                SearchTypes.SearchIndexProperties.newBuilder().addPropertyNames("title").build()).build();
        AddSearchIndexResponse.GraphAddSearchIndexResponse added = AddSearchIndexResponse.GraphAddSearchIndexResponse.parseFrom(
                resource.addSearchIndex(properties, stream(AddSearchIndexRequest.GraphAddSearchIndexRequest.newBuilder().setSearchIndex(index).build())));
        assertFalse(added.hasError());
        assertEquals("film_idx", added.getName());
        assertTrue(dataModel().getSearchIndexes().stream().anyMatch(searchIndex -> searchIndex.getName().equals("film_idx")));
        // Adding the same index again returns SEARCH_INDEX_ALREADY_EXISTS inside the response
        // instead of throwing.
        AddSearchIndexResponse.GraphAddSearchIndexResponse again = AddSearchIndexResponse.GraphAddSearchIndexResponse.parseFrom(
                resource.addSearchIndex(properties, stream(AddSearchIndexRequest.GraphAddSearchIndexRequest.newBuilder().setSearchIndex(index).build())));
        assertEquals(esriGraphDriverLogCode.SEARCH_INDEX_ALREADY_EXISTS.value(), again.getError().getErrorCode());

        // The request names no index. The test expects Document.title to be added to the first
        // search index of the model.
        UpdateSearchIndexResponse.GraphUpdateSearchIndexResponse updated = UpdateSearchIndexResponse.GraphUpdateSearchIndexResponse.parseFrom(
                resource.updateSearchIndex(properties, stream(UpdateSearchIndexRequest.GraphUpdateSearchIndexRequest.newBuilder()
                        .putAddSearchProperties("Document", SearchTypes.SearchIndexProperties.newBuilder().addPropertyNames("title").build()).build())));
        assertFalse(updated.hasError());
        assertTrue(dataModel().getSearchIndexes().get(0).getSearchProperties().get("Document").getPropertyNames().contains("title"));
        // An unknown type in the request is reported in the response with the knowledge service
        // NAMED_TYPE_NOT_FOUND code, not the driver code.
        UpdateSearchIndexResponse.GraphUpdateSearchIndexResponse unknown = UpdateSearchIndexResponse.GraphUpdateSearchIndexResponse.parseFrom(
                resource.updateSearchIndex(properties, stream(UpdateSearchIndexRequest.GraphUpdateSearchIndexRequest.newBuilder()
                        .putAddSearchProperties("Nothing", SearchTypes.SearchIndexProperties.newBuilder().addPropertyNames("x").build()).build())));
        assertEquals(esriKnowledgeServiceLogCode.NAMED_TYPE_NOT_FOUND.value(), unknown.getError().getErrorCode());
    }

    @Test
    void discoverAndSyncTheNativeDataModel() throws Exception {
        // A polygon with hasZ and one part of 4 points. Three values per point give the 12
        // coordinates.
        EsriGraphTypes.AnyValue area = EsriGraphTypes.AnyValue.newBuilder().setPrimitiveValue(EsriGraphTypes.PrimitiveValue.newBuilder()
                .setGeometryValue(EsriGraphTypes.GeometryValue.newBuilder().setGeometryType(EsriTypes.GeometryType.esriGeometryTypePolygon)
                        .setGeometry(EsriGraphTypes.GeometryValue.EsriDefaultGeometry.newBuilder().setHasZ(true).addLengths(4)
                                .addAllCoords(List.of(0L, 0L, 1L, 1L, 0L, 0L, 0L, 1L, 0L, -1L, -1L, 0L))))).build();
        // Adds Gadget and Plot entities even though neither type is in the data model.
        new GraphResource().applyEdits(TestGraph.edits(ApplyEditsRequest.GraphApplyEditsHeader.getDefaultInstance(),
                ApplyEditsRequest.GraphApplyEditsFrame.newBuilder().setAdds(ApplyEditsRequest.Adds.newBuilder()
                        .putEntities("Gadget", TestGraph.entities(List.of(Map.of("model", string("X1"))), false))
                        .putEntities("Plot", TestGraph.entities(List.of(Map.of("area", area)), false))).build()), properties);

        // Discovery reads types and properties from the stored data. Gadget's model property is
        // found as a string, and the default search index is reported.
        DiscoverDataModelResponse.GraphDiscoverDataModelResponse discovered = DiscoverDataModelResponse.GraphDiscoverDataModelResponse.parseFrom(
                resource.discoverDataModel(properties));

        NativeDataModelTypes.NativeNamedType gadget = discovered.getDiscoverResult().getDiscoveredEntityTypesList().stream()
                .map(NativeDataModelTypes.NativeEntityType::getEntity).filter(type -> type.getName().equals("Gadget")).findFirst().orElseThrow();
        assertEquals("model", gadget.getProperties(0).getName());
        assertEquals(NativeDataModelTypes.NativeDataType.esriNativeDataTypeString, gadget.getProperties(0).getDataTypes(0).getDataType());
        assertEquals("esri__search_idx", discovered.getDiscoverResult().getDiscoveredSearchIndexes(0).getSearchIndex().getName());
        // Discovery alone leaves the data model unchanged, so Gadget is still unknown there.
        assertNull(type("Gadget"));

        // Syncing writes the discovered types into the data model, including Plot's area as a
        // polygon with Z and without M.
        resource.syncDataModel(properties);
        assertEquals("model", type("Gadget").getSchema().getProperties().get(0).getName());
        GeometryInfo synced = type("Plot").getSchema().getProperty("area").getGeometryInfo();
        assertTrue(synced.getGeometryType() == esriPrimitiveGeometryType.esriGeometryPolygon && synced.hasZ() && !synced.hasM());
    }
}
