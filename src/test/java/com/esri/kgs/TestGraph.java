/*
 * Starts the service layer for tests and converts between test values and the wire formats the
 * REST layer uses. start() must run first: it fills the shared static managers, passes them to
 * Initializer and creates the datasource. createService then registers a service whose graph
 * database and system database both use that datasource. requestProperties turns the stored
 * definition into RequestProperties for an admin user, which addNamedTypes passes to the data
 * model resource. edits writes a length-delimited header followed by compressed frames, and
 * Result.read parses query and search responses in the same header-then-frames order.
 */
package com.esri.kgs;

import com.esri.arcgis.protobuf.graph.AddNamedTypesRequest;
import com.esri.arcgis.protobuf.graph.ApplyEditsRequest;
import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.arcgis.protobuf.graph.QueryResponse;
import com.esri.kgs.core.Initializer;
import com.esri.kgs.core.rest.resources.DataModelResource;
import com.esri.kgs.core.rest.resources.PortalUserInfo;
import com.esri.kgs.core.util.CoreUtils;
import com.esri.kgs.core.util.QueryUtils;
import com.esri.kgs.core.util.ServiceDefUtil;
import com.esri.kgs.graph.driver.data.access.IGraphConnection;
import com.esri.kgs.graph.driver.request.RequestProperties;
import com.esri.kgs.host.ExampleHost;
import com.esri.kgs.util.Utils;
import com.google.protobuf.util.JsonFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Test support: starts the service layer with the example host's managers and builds requests
 * and reads results as the REST layer and its clients do.
 */
public final class TestGraph {

    public static final String HOST = "localhost";
    public static final String DATASOURCE = "graphstore";

    /**
     * Shared by every test in the JVM; these stay null until start() runs.
     */
    public static ExampleHost.ServiceManager services;
    public static ExampleHost.DatasourceManager datasources;
    public static ExampleHost.EnvironmentManager environment;

    private TestGraph() {
    }

    public static void start() throws Exception {
        services = new ExampleHost.ServiceManager();
        datasources = new ExampleHost.DatasourceManager();
        environment = new ExampleHost.EnvironmentManager();
        Initializer.contextInitialized(services, datasources, environment);
        // The datasource must exist before createService, because every definition names
        // DATASOURCE.
        Initializer.createDatasource(HOST, new JSONObject().put("name", DATASOURCE));
    }

    /**
     * The database name equals the service name, and both database and systemDB point at the same
     * datasource.
     */
    public static JSONObject definition(String name) {
        return new JSONObject().put("adminServiceInfo", new JSONObject()
                        .put("name", name).put("databaseName", name)
                        .put("database", new JSONObject().put("datasource", new JSONObject().put("name", DATASOURCE)))
                        .put("systemDB", new JSONObject().put("datasource", new JSONObject().put("name", DATASOURCE))))
                .put("capabilities", "Query").put("description", "test graph");
    }

    public static JSONObject createService(String name) throws Exception {
        Initializer.createKnowledgeGraphService(HOST, definition(name));
        // Returns what Initializer.getService reports for the name, not the definition passed in.
        return Initializer.getService(HOST, name);
    }

    public static PortalUserInfo admin() throws Exception {
        // The admin-or-owner flag is set while the privilege set is empty, so no named privilege
        // is held.
        return new PortalUserInfo.Builder().withUserName("admin").withAdminOrOwner(true).withPrivileges(Set.of()).build();
    }

    /**
     * The request properties of a service, with its system and graph databases, as the REST layer
     * builds them.
     */
    public static RequestProperties requestProperties(JSONObject service) throws Exception {
        String databaseName = ServiceDefUtil.getDatabaseName(service);
        IGraphConnection systemConnection = Initializer.getSystemConnection(HOST, service);
        IGraphConnection graphConnection = Initializer.getGraphConnection(HOST, service);
        // validate() runs before any database is taken from the connection; an exception it throws
        // ends this call.
        graphConnection.validate();
        // The system database is looked up under Utils.getSystemDBName(databaseName) and the graph
        // database under databaseName itself, and the meta database is left null.
        return CoreUtils.buildDataModelRequestProp(admin(), databaseName, service, false)
                .withSystemDB(systemConnection.getDatabase(Utils.getSystemDBName(databaseName)))
                .withGraphDB(graphConnection.getDatabase(databaseName))
                .withMetaDB(null)
                .build();
    }

    /**
     * Adds named types, given in the JSON form of the add request, through the data model resource.
     */
    public static byte[] addNamedTypes(RequestProperties properties, String json) throws Exception {
        AddNamedTypesRequest.GraphNamedObjectTypeAddsRequest.Builder request = AddNamedTypesRequest.GraphNamedObjectTypeAddsRequest.newBuilder();
        // The proto JSON is merged into the builder; JSON that does not fit the message type makes
        // merge throw.
        JsonFormat.parser().merge(json, request);
        // The request is serialized and handed over as a stream, in the same form as a request
        // body.
        return new DataModelResource().addNamedType(properties, new ByteArrayInputStream(request.build().toByteArray()));
    }

    public static EsriGraphTypes.AnyValue string(String value) {
        return EsriGraphTypes.AnyValue.newBuilder().setPrimitiveValue(EsriGraphTypes.PrimitiveValue.newBuilder().setStringValue(value)).build();
    }

    /**
     * Each property map becomes an entity value, or a relationship value when relationships is
     * true, and all of them go into one array value; an empty list gives an empty array.
     */
    public static EsriGraphTypes.AnyValue entities(List<Map<String, EsriGraphTypes.AnyValue>> items, boolean relationships) {
        EsriGraphTypes.ArrayValue.Builder array = EsriGraphTypes.ArrayValue.newBuilder();
        for (Map<String, EsriGraphTypes.AnyValue> properties : items) {
            array.addValues(relationships
                    ? EsriGraphTypes.AnyValue.newBuilder().setRelationshipValue(EsriGraphTypes.RelationshipValue.newBuilder().putAllProperties(properties))
                    : EsriGraphTypes.AnyValue.newBuilder().setEntityValue(EsriGraphTypes.EntityValue.newBuilder().putAllProperties(properties)));
        }
        return EsriGraphTypes.AnyValue.newBuilder().setArrayValue(array).build();
    }

    /**
     * An apply edits request: the header, then the frames, each compressed.
     */
    public static InputStream edits(ApplyEditsRequest.GraphApplyEditsHeader header, ApplyEditsRequest.GraphApplyEditsFrame... frames) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header goes first, length-delimited and uncompressed; each frame is then compressed
        // and written length-delimited after it.
        header.writeDelimitedTo(out);
        for (ApplyEditsRequest.GraphApplyEditsFrame frame : frames) {
            CoreUtils.writeDelimited(CoreUtils.compress(frame.toByteArray()), out);
        }
        // The whole request is buffered in memory before it is read.
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * A query or search result as a client reads it: the header, then the frames.
     */
    public static final class Result {
        public QueryResponse.GraphQueryResultHeader header;
        public final List<QueryResponse.GraphQueryResultFrame> frames = new ArrayList<>();
        /**
         * The rows of all frames, flattened in frame order, so row indexes run across frame
         * boundaries.
         */
        public final List<List<EsriGraphTypes.AnyValue>> rows = new ArrayList<>();

        public static Result read(InputStream in) throws Exception {
            Result result = new Result();
            // Closes the stream whether reading returns or throws.
            try (in) {
                result.header = QueryUtils.parseGraphQueryResultHeader(in);
                while (true) {
                    QueryResponse.GraphQueryResultFrame frame;
                    // The header says whether frames are compressed, and that choice holds for
                    // every frame in the stream.
                    if (result.header.getCompressedFrames()) {
                        frame = QueryUtils.parseCompressedGraphQueryResultFrame(in);
                    } else {
                        byte[] bytes = CoreUtils.parseDelimitedBytes(in);
                        // Null bytes mark the end of the stream and become a null frame.
                        frame = null == bytes ? null : QueryResponse.GraphQueryResultFrame.parseFrom(bytes);
                    }
                    // A null frame is the only way out of the loop.
                    if (null == frame) {
                        return result;
                    }
                    result.frames.add(frame);
                    frame.getRowsList().forEach(row -> result.rows.add(row.getValuesList()));
                }
            }
        }

        public List<String> strings(int column) {
            List<String> values = new ArrayList<>();
            // Reads the column as a string primitive; row.get throws IndexOutOfBoundsException
            // when the column is past the row's end, and a value that holds no string gives the
            // protobuf default of an empty string.
            rows.forEach(row -> values.add(row.get(column).getPrimitiveValue().getStringValue()));
            return values;
        }

        public boolean hasError() {
            // An error counts whether it is set on the header or on any frame.
            return header.hasError() || frames.stream().anyMatch(QueryResponse.GraphQueryResultFrame::hasError);
        }
    }
}
