/*
 * Integration tests that drive a single GraphResource against one graph service, which is built
 * once for the whole class. They cover applying edits, running queries on the streamed and
 * in-memory paths, search, object ID reservation, a separate meta database, and geometry
 * transforms. The @BeforeAll method defines Person, Place and KNOWS types. Every test shares that
 * service and its request properties, so rows added by one test stay visible to later ones, and
 * each test matches only on names it inserted itself. The private helpers build the protobuf or
 * JSON request bodies, call the resource, and parse the returned bytes back into results the tests
 * can assert on.
 */
package com.esri.kgs;

import static com.esri.kgs.TestGraph.HOST;
import static com.esri.kgs.TestGraph.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.protobuf.EsriTypesOuterClass.EsriTypes;
import com.esri.arcgis.protobuf.graph.ApplyEditsRequest;
import com.esri.arcgis.protobuf.graph.ApplyEditsResponse;
import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.arcgis.protobuf.graph.QueryRequest;
import com.esri.kgs.core.Initializer;
import com.esri.kgs.core.decode.QueryPBFDecoder;
import com.esri.kgs.core.encode.SearchRequestEncoder;
import com.esri.kgs.core.exception.GraphResourceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.core.rest.resources.GraphResource;
import com.esri.kgs.core.util.CoreUtils;
import com.esri.kgs.core.util.JsonAPIConsts;
import com.esri.kgs.core.util.NamedObjectTypeUtilsInternal;
import com.esri.kgs.core.util.QueryUtils;
import com.esri.kgs.graph.driver.data.access.IGraphDatabase;
import com.esri.kgs.graph.driver.exception.OpenCypherParseException;
import com.esri.kgs.graph.driver.exception.esriGraphDriverLogCode;
import com.esri.kgs.graph.driver.query.GraphQuery;
import com.esri.kgs.graph.driver.request.QueryRequestProperties;
import com.esri.kgs.graph.driver.request.RequestProperties;
import com.esri.kgs.util.Utils;
import com.google.protobuf.ByteString;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GraphJobsTest {

    /**
     * Used as the service name and the database name, and passed twice to reserveObjectIDs.
     */
    private static final String NAME = "graphjobs";
    /**
     * One resource instance serves every test, so any state it keeps is shared across them.
     */
    private static final GraphResource graphResource = new GraphResource();
    private static JSONObject service;
    private static RequestProperties properties;

    @BeforeAll
    static void createGraph() throws Exception {
        // The steps run in order: start the graph, create the service, derive request properties
        // from it, then add types. The types must exist before any test sends edits naming Person,
        // Place or KNOWS.
        TestGraph.start();
        service = TestGraph.createService(NAME);
        properties = TestGraph.requestProperties(service);
        // Person is strict with only a string name, which is why an add carrying "age" fails item
        // by item later. Place adds a geometry "shape" field. KNOWS links Person to Person,
        // strictly at both ends.
        TestGraph.addNamedTypes(properties, "{\"entityTypes\": ["
                + "{\"entity\": {\"name\": \"Person\", \"strict\": true, \"properties\": [{\"name\": \"name\", \"fieldType\": \"esriFieldTypeString\"}]}},"
                + "{\"entity\": {\"name\": \"Place\", \"properties\": [{\"name\": \"name\", \"fieldType\": \"esriFieldTypeString\"},"
                + " {\"name\": \"shape\", \"fieldType\": \"esriFieldTypeGeometry\"}]}}],"
                + "\"relationshipTypes\": [{\"relationship\": {\"name\": \"KNOWS\"}, \"originEntityTypes\": [\"Person\"],"
                + " \"destEntityTypes\": [\"Person\"], \"strictOrigin\": true, \"strictDest\": true}]}");
    }

    /**
     * Wraps an upper-cased random UUID in braces, giving a 38-character global ID that callers set
     * explicitly instead of letting the server assign one.
     */
    private static String newGlobalID() {
        return "{" + UUID.randomUUID().toString().toUpperCase() + "}";
    }

    /**
     * The cascade flag goes into the header, which TestGraph.edits combines with the frame into
     * the request body. The response bytes are parsed as one GraphApplyEditsResult, which holds
     * per-type, per-item results and any frame-level error.
     */
    private static ApplyEditsResponse.GraphApplyEditsResult applyEdits(boolean cascade, ApplyEditsRequest.GraphApplyEditsFrame frame) throws Exception {
        byte[] response = graphResource.applyEdits(TestGraph.edits(
                ApplyEditsRequest.GraphApplyEditsHeader.newBuilder().setCascadeDelete(cascade).build(), frame), properties);
        return ApplyEditsResponse.GraphApplyEditsResult.parseFrom(response);
    }

    /**
     * Adds people and, between consecutive ones, KNOWS relationships; returns the global ids.
     */
    private static List<String> addPeople(String... names) throws Exception {
        // For three names this builds three people and two relationships, 0→1 and 1→2. A single
        // name yields no relationships.
        List<String> ids = new ArrayList<>();
        List<Map<String, EsriGraphTypes.AnyValue>> people = new ArrayList<>();
        List<Map<String, EsriGraphTypes.AnyValue>> knows = new ArrayList<>();
        for (String name : names) {
            ids.add(newGlobalID());
            // The id just appended is at the end of the list, so each person's globalid matches
            // the id returned to the caller.
            people.add(Map.of("name", string(name), "globalid", string(ids.get(ids.size() - 1))));
        }
        // Starting at 1 pairs each person with the one before it, so n names give n-1 KNOWS edges.
        for (int i = 1; i < ids.size(); i++) {
            knows.add(Map.of("originGlobalID", string(ids.get(i - 1)), "destinationGlobalID", string(ids.get(i))));
        }
        // People and relationships go in the same frame, so the relationships can point at global
        // IDs created by that same request. The true flag marks the second entities list as
        // relationships.
        ApplyEditsResponse.GraphApplyEditsResult result = applyEdits(false, ApplyEditsRequest.GraphApplyEditsFrame.newBuilder()
                .setAdds(ApplyEditsRequest.Adds.newBuilder()
                        .putEntities("Person", TestGraph.entities(people, false))
                        .putRelationships("KNOWS", TestGraph.entities(knows, true))).build());
        // Only a frame-level error fails here; per-item errors inside the result are not checked.
        assertFalse(result.hasError());
        return ids;
    }

    /**
     * Every query asks for pbf output with a 10000-record cap; inMemory selects which response
     * path the resource takes.
     */
    private static TestGraph.Result query(GraphQuery query, boolean inMemory) throws Exception {
        return TestGraph.Result.read(graphResource.queryGraph(QueryRequestProperties.newBuilder().withGraphQuery(query)
                .withRequestProperties(properties).withFormat("pbf").withMaxRecordCount(10000).build(), inMemory));
    }

    /**
     * Convenience form that always takes the streamed path with no bind parameters.
     */
    private static TestGraph.Result query(String openCypher) throws Exception {
        return query(new GraphQuery(openCypher), false);
    }

    @Test
    void applyEditsAddsUpdatesAndDeletes() throws Exception {
        ApplyEditsResponse.GraphApplyEditsResult added = applyEdits(false, ApplyEditsRequest.GraphApplyEditsFrame.newBuilder()
                .setAdds(ApplyEditsRequest.Adds.newBuilder().putEntities("Person", TestGraph.entities(List.of(
                        Map.of("name", string("Ann")), Map.of("name", string("Ben")), Map.of("name", string("Cid"))), false))).build());
        assertFalse(added.hasError());
        List<ApplyEditsResponse.EditResult> results = added.getEditsResultOrThrow("Person").getAddResultsList();
        assertEquals(3, results.size());
        assertTrue(results.stream().allMatch(result -> !result.hasError() && result.getId().getPrimitiveValue().getUuidValue().size() == 16));

        // Creates Dee→Eve and Eve→Fay.
        List<String> ids = addPeople("Dee", "Eve", "Fay");
        // The update matches on Dee's globalid and renames her. The query accepts either name and
        // sees only "Dora", so the row was renamed rather than duplicated.
        applyEdits(false, ApplyEditsRequest.GraphApplyEditsFrame.newBuilder().setUpdates(ApplyEditsRequest.Updates.newBuilder()
                .putEntities("Person", TestGraph.entities(List.of(Map.of("globalid", string(ids.get(0)), "name", string("Dora"))), false))).build());
        assertEquals(List.of("Dora"), query("MATCH (p:Person) WHERE p.name = 'Dora' OR p.name = 'Dee' RETURN p.name").strings(0));

        // Deletes take an array of global IDs. The empty entities value is rebuilt with an array
        // value holding Eve's id.
        ApplyEditsRequest.GraphApplyEditsFrame deleteEve = ApplyEditsRequest.GraphApplyEditsFrame.newBuilder()
                .setDeletes(ApplyEditsRequest.Deletes.newBuilder().putDeletedEntityIds("Person", TestGraph.entities(List.of(), false).toBuilder()
                        .setArrayValue(EsriGraphTypes.ArrayValue.newBuilder().addValues(string(ids.get(1)))).build())).build();
        // With cascade on, deleting Eve also removes her two KNOWS edges, Dee→Eve and Eve→Fay.
        // That is why the KNOWS delete result count is 2.
        ApplyEditsResponse.GraphApplyEditsResult cascaded = applyEdits(true, deleteEve);
        assertFalse(cascaded.getEditsResultOrThrow("Person").getDeleteResults(0).hasError());
        assertEquals(2, cascaded.getEditsResultOrThrow("KNOWS").getDeleteResultsCount());
        assertEquals(List.of(), query("MATCH (p:Person) WHERE p.name = 'Eve' RETURN p.name").strings(0));
        // Dora's only outgoing edge went to Eve, so after the cascade no path remains.
        assertEquals(0, query("MATCH (a:Person)-[r:KNOWS]->(b:Person) WHERE a.name = 'Dora' RETURN b").rows.size());
    }

    @Test
    void applyEditsReportsFailedItemsAndMalformedFrames() throws Exception {
        // The first item is valid. The second sets "age", which strict Person lacks, so only that
        // item fails with PROPERTY_NOT_FOUND while Gus is still added.
        ApplyEditsResponse.GraphApplyEditsResult result = applyEdits(false, ApplyEditsRequest.GraphApplyEditsFrame.newBuilder()
                .setAdds(ApplyEditsRequest.Adds.newBuilder()
                        .putEntities("Person", TestGraph.entities(List.of(Map.of("name", string("Gus")), Map.of("age", string("40"))), false))).build());
        List<ApplyEditsResponse.EditResult> people = result.getEditsResultOrThrow("Person").getAddResultsList();
        assertFalse(people.get(0).hasError());
        assertEquals(esriGraphDriverLogCode.PROPERTY_NOT_FOUND.value(), people.get(1).getError().getErrorCode());

        // Builds the request stream by hand: a delimited default header followed by a delimited
        // frame of three bytes that do not parse as a frame. The whole request then reports
        // APPLY_EDITS_FAILED in its result instead of throwing.
        java.io.ByteArrayOutputStream malformed = new java.io.ByteArrayOutputStream();
        ApplyEditsRequest.GraphApplyEditsHeader.getDefaultInstance().writeDelimitedTo(malformed);
        CoreUtils.writeDelimited(new byte[]{1, 2, 3}, malformed);
        ApplyEditsResponse.GraphApplyEditsResult failed = ApplyEditsResponse.GraphApplyEditsResult.parseFrom(
                graphResource.applyEdits(new ByteArrayInputStream(malformed.toByteArray()), properties));
        assertEquals(esriKnowledgeServiceLogCode.APPLY_EDITS_FAILED.value(), failed.getError().getErrorCode());
    }

    @Test
    void queryWithBindVariableStreamedAndInMemory() throws Exception {
        addPeople("Hal", "Ida");
        // The body is encoded the way a client would send it, with $n bound to "Hal" in the
        // request rather than written into the query text.
        InputStream request = new ByteArrayInputStream(QueryRequest.GraphQueryRequest.newBuilder()
                .setOpenCypherQuery("MATCH (p:Person) WHERE p.name = $n RETURN p.name AS name")
                .putBindParameters("n", string("Hal")).build().toByteArray());

        // The stream is decoded into a GraphQuery carrying its bind parameters, then run on the
        // streamed path.
        TestGraph.Result streamed = query(QueryPBFDecoder.decodeGraphQueryFromStream(request), false);

        assertTrue(streamed.header.getCompressedFrames());
        assertEquals(List.of("name"), streamed.header.getFieldNamesList());
        assertEquals(List.of("Hal"), streamed.strings(0));
        // addPeople linked Hal→Ida, so this returns exactly one row of entity, relationship and
        // entity.
        TestGraph.Result inMemory = query(new GraphQuery("MATCH (a:Person)-[r]->(b) WHERE a.name = 'Hal' RETURN a, r, b"), true);
        assertFalse(inMemory.header.getCompressedFrames());
        // The same query on both paths must decode to identical rows.
        assertEquals(query("MATCH (a:Person)-[r]->(b) WHERE a.name = 'Hal' RETURN a, r, b").rows, inMemory.rows);
        List<EsriGraphTypes.AnyValue> row = inMemory.rows.get(0);
        assertEquals("Person", row.get(0).getEntityValue().getLabel());
        assertEquals("KNOWS", row.get(1).getRelationshipValue().getType());
        assertEquals("Ida", row.get(2).getEntityValue().getPropertiesOrThrow("name").getPrimitiveValue().getStringValue());

        // Each frame is 1 << 24 = 16,777,216 bytes. 128 of them total 2,147,483,648 bytes, one
        // past Integer.MAX_VALUE, and the merge returns null for that total.
        ByteString frame = ByteString.copyFrom(new byte[1 << 24]);
        assertNull(QueryUtils.mergeDelimitedGraphQueryResultBytes(null, Collections.nCopies(128, frame)));
    }

    @Test
    void queryErrorsBeforeAndWhileStreaming() throws Exception {
        // The unclosed parenthesis fails at parse time, before any frame is written. It surfaces
        // as a thrown GraphResourceException with an OpenCypherParseException somewhere in its
        // cause chain.
        GraphResourceException parse = assertThrows(GraphResourceException.class, () -> query("MATCH (p:Person RETURN p"));
        assertTrue(ExceptionUtils.indexOfType(parse, OpenCypherParseException.class) >= 0);

        // A missing bind parameter does not throw. The error arrives inside the first result frame
        // instead.
        TestGraph.Result missingParameter = query("MATCH (p:Person) WHERE p.name = $missing RETURN p");
        assertTrue(missingParameter.hasError());
        assertEquals(esriGraphDriverLogCode.QUERY_PARAMETER_NOT_FOUND.value(), missingParameter.frames.get(0).getError().getErrorCode());
    }

    /**
     * Validates the JSON parameters first, then encodes them into a protobuf search request. That
     * request is passed as a stream together with the record cap and the path choice.
     */
    private static TestGraph.Result search(RequestProperties requestProperties, JSONObject params, int maxRecordCount, boolean inMemory) throws Exception {
        JsonAPIConsts.validateSearchParams(params);
        return TestGraph.Result.read(graphResource.search(requestProperties,
                new ByteArrayInputStream(new SearchRequestEncoder(params).getSearchRequest().toByteArray()), maxRecordCount, inMemory));
    }

    @Test
    void searchByTextCategoryAndLimits() throws Exception {
        // "quill" appears in both cases across two people and one Place named "Quillton". This
        // gives at least three matches, so the cap of 2 below is exceeded.
        addPeople("Quill Jones", "quill smith");
        applyEdits(false, ApplyEditsRequest.GraphApplyEditsFrame.newBuilder().setAdds(ApplyEditsRequest.Adds.newBuilder()
                .putEntities("Place", TestGraph.entities(List.of(Map.of("name", string("Quillton"))), false))).build());

        TestGraph.Result all = search(properties, new JSONObject().put("searchQuery", "quill"), 100, true);
        // The in-memory and streamed search paths must return the same rows.
        assertEquals(all.rows, search(properties, new JSONObject().put("searchQuery", "quill"), 100, false).rows);
        TestGraph.Result relationships = search(properties, new JSONObject().put("searchQuery", "quill").put("typeCategoryFilter", "relationship"), 100, true);
        // Only entities carry the matched names, so filtering to relationships leaves nothing.
        assertEquals(0, relationships.rows.size());
        // maxNumResults of 1 limits the rows even though maxRecordCount is 100.
        // returnSearchContext adds a matchedProperties column next to each result.
        TestGraph.Result withContext = search(properties, new JSONObject().put("searchQuery", "quill").put("maxNumResults", 1)
                .put("returnSearchContext", true), 100, true);
        assertEquals(List.of("searchResult", "matchedProperties"), withContext.header.getFieldNamesList());
        assertEquals(1, withContext.rows.size());
        // Here the record cap, not maxNumResults, truncates the result to 2 rows and sets the
        // exceeded flag on the first frame.
        TestGraph.Result limited = search(properties, new JSONObject().put("searchQuery", "quill"), 2, true);
        assertEquals(2, limited.rows.size());
        assertTrue(limited.frames.get(0).getExceededTransferLimit());

        // 129 people named "Zed 0" to "Zed 128" match "zed". A cap of 128 returns exactly 128
        // rows, and the 129th match sets the exceeded flag on the last frame.
        String[] many = new String[129];
        Arrays.setAll(many, i -> "Zed " + i);
        addPeople(many);
        TestGraph.Result fullFrame = search(properties, new JSONObject().put("searchQuery", "zed"), 128, true);
        assertEquals(128, fullFrame.rows.size());
        assertTrue(fullFrame.frames.get(fullFrame.frames.size() - 1).getExceededTransferLimit());
    }

    @Test
    void reserveObjectIDsNeverRepeats() throws Exception {
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            // Each call reserves 5 sint64 IDs. Ten distinct values across two calls means the
            // second batch never overlapped the first.
            EsriGraphTypes.AnyValue reserved = EsriGraphTypes.AnyValue.parseFrom(graphResource.reserveObjectIDs(NAME, "Person", 5, NAME));
            ids.addAll(reserved.getSint64Array().getValueList());
        }
        assertEquals(10, ids.size());
        addPeople("Kim");
        // A person added after the reservations must not receive any reserved objectid.
        long objectID = query("MATCH (p:Person {name: 'Kim'}) RETURN p.objectid").rows.get(0).get(0).getPrimitiveValue().getSint64Value();
        assertFalse(ids.contains(objectID));
    }

    @Test
    void metaGraphQueryAndSearch() throws Exception {
        String database = NAME;
        // A meta database is created beside the data graph, and the service's system database is
        // opened. Both are needed to define the meta entity type.
        IGraphDatabase metaDB = Initializer.getMetaConnection(HOST, service).createDatabase(Utils.getMetaDBName(database));
        IGraphDatabase systemDB = Initializer.getSystemConnection(HOST, service).getDatabase(Utils.getSystemDBName(database));
        // Defines a Provenance entity type with a string "source" property in the meta database
        // only.
        new NamedObjectTypeUtilsInternal(systemDB, properties.getGraphDB(), metaDB, NAME)
                .createMetaEntityTypeFromTemplate("{\"entity\": {\"name\": \"Provenance\", \"properties\": [{\"name\": \"source\", \"fieldType\": \"esriFieldTypeString\"}]}}");
        // withGraphDB points the edit at the meta database, so the Provenance row is written there
        // rather than to the data graph.
        RequestProperties metaEdits = CoreUtils.buildDataModelRequestProp(TestGraph.admin(), database, service, true).withGraphDB(metaDB).build();
        graphResource.applyEdits(TestGraph.edits(ApplyEditsRequest.GraphApplyEditsHeader.getDefaultInstance(),
                ApplyEditsRequest.GraphApplyEditsFrame.newBuilder().setAdds(ApplyEditsRequest.Adds.newBuilder()
                        .putEntities("Provenance", TestGraph.entities(List.of(Map.of("source", string("field survey"))), false))).build()), metaEdits);
        // Queries and search reach the meta database through withMetaDB; the query also sets
        // useMetaDB(true) below.
        RequestProperties metaProperties = CoreUtils.buildDataModelRequestProp(TestGraph.admin(), database, service, true).withMetaDB(metaDB).build();

        TestGraph.Result meta = TestGraph.Result.read(graphResource.queryGraph(QueryRequestProperties.newBuilder()
                .withGraphQuery(new GraphQuery("MATCH (p:Provenance) RETURN p.source")).withRequestProperties(metaProperties)
                .withFormat("pbf").withMaxRecordCount(100).useMetaDB(true).build(), true));

        assertEquals(List.of("field survey"), meta.strings(0));
        // The ordinary data-graph query has no Provenance rows, which shows the edit did not land
        // there.
        assertEquals(0, query("MATCH (p:Provenance) RETURN p.source").rows.size());
        // Search with the meta properties finds the one row whose source contains "survey".
        assertEquals(1, search(metaProperties, new JSONObject().put("searchQuery", "survey"), 100, true).rows.size());
    }

    @Test
    void geometryComesBackWithinTheTolerance() throws Exception {
        // Coordinates are quantized with scale 1e-6 and translate -180 on both axes.
        double scale = 1e-6;
        double[][] path = {{10.5, 20.25}, {10.75, 20.5}, {11.125, 19.875}};
        // One part of three points, so lengths is [3].
        EsriGraphTypes.GeometryValue.EsriDefaultGeometry.Builder line = EsriGraphTypes.GeometryValue.EsriDefaultGeometry.newBuilder().addLengths(path.length);
        long[] previous = new long[2];
        for (double[] point : path) {
            for (int d = 0; d < 2; d++) {
                // The first x is (10.5 + 180) / 1e-6 = 190,500,000. Because previous starts at 0,
                // the first delta is that absolute value. The next x, 10.75, gives 190,750,000, a
                // delta of 250,000. Math.round absorbs floating error in the division.
                long quantized = Math.round((point[d] + 180) / scale);
                line.addCoords(quantized - previous[d]);
                previous[d] = quantized;
            }
        }
        EsriGraphTypes.AnyValue shape = EsriGraphTypes.AnyValue.newBuilder().setPrimitiveValue(EsriGraphTypes.PrimitiveValue.newBuilder()
                .setGeometryValue(EsriGraphTypes.GeometryValue.newBuilder().setGeometryType(EsriTypes.GeometryType.esriGeometryTypePolyline)
                        .setGeometry(line))).build();
        // The input transform tells the server how to turn these integer deltas back into
        // coordinates.
        EsriGraphTypes.Transform input = EsriGraphTypes.Transform.newBuilder()
                .setScale(EsriGraphTypes.Transform.Scale.newBuilder().setXScale(scale).setYScale(scale))
                .setTranslate(EsriGraphTypes.Transform.Translate.newBuilder().setXTranslate(-180).setYTranslate(-180)).build();
        graphResource.applyEdits(TestGraph.edits(ApplyEditsRequest.GraphApplyEditsHeader.newBuilder().setInputTransform(input).build(),
                ApplyEditsRequest.GraphApplyEditsFrame.newBuilder().setAdds(ApplyEditsRequest.Adds.newBuilder().putEntities("Place",
                        TestGraph.entities(List.of(Map.of("name", string("Trail"), "shape", shape)), false))).build()), properties);

        TestGraph.Result result = query("MATCH (p:Place {name: 'Trail'}) RETURN p.shape");

        // The server encodes returned geometry under its own output transform, taken from the
        // result header.
        EsriGraphTypes.Transform output = result.header.getTransform();
        EsriGraphTypes.GeometryValue geometry = result.rows.get(0).get(0).getPrimitiveValue().getGeometryValue();
        assertEquals(EsriTypes.GeometryType.esriGeometryTypePolyline, geometry.getGeometryType());
        assertEquals(List.of(3), geometry.getGeometry().getLengthsList());
        long x = 0;
        long y = 0;
        // Summing deltas rebuilds absolute integers. Each is then mapped back as value * scale +
        // translate and compared to the original within 1e-6.
        for (int i = 0; i < path.length; i++) {
            x += geometry.getGeometry().getCoords(2 * i);
            y += geometry.getGeometry().getCoords(2 * i + 1);
            assertEquals(path[i][0], x * output.getScale().getXScale() + output.getTranslate().getXTranslate(), 1e-6);
            assertEquals(path[i][1], y * output.getScale().getYScale() + output.getTranslate().getYTranslate(), 1e-6);
        }
        // The output scale differs from the input scale, so decoding has to use the header
        // transform and not the input one.
        assertNotEquals(input.getScale().getXScale(), output.getScale().getXScale());

        // The same shape is sent as a bind parameter under the same input transform. Returning $g
        // must give a geometry equal to the stored and re-encoded one.
        GraphQuery bound = QueryPBFDecoder.decodeGraphQueryFromStream(new ByteArrayInputStream(QueryRequest.GraphQueryRequest.newBuilder()
                .setOpenCypherQuery("MATCH (p:Place {name: 'Trail'}) RETURN $g").putBindParameters("g", shape).setInputTransform(input).build().toByteArray()));
        assertEquals(geometry, query(bound, true).rows.get(0).get(0).getPrimitiveValue().getGeometryValue());
    }
}
