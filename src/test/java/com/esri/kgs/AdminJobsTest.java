/*
 * Exercises the administrative entry points of Initializer against the test graph host: startup
 * and shutdown, datasource management, and creating, reading, caching, updating, locking and
 * deleting knowledge graph services, plus item relationships and jobs. Before each test,
 * TestGraph.start sets up the host. Each test takes fresh service names from a static counter, so
 * no name repeats within a run. Failures are checked through the log code on the thrown
 * CommonException, not through message text. One test swaps the service manager for a dynamic
 * proxy so that one update runs in the middle of another.
 */
package com.esri.kgs;

import static com.esri.kgs.TestGraph.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.kgs.common.KGSExecutor;
import com.esri.kgs.common.exception.CommonException;
import com.esri.kgs.core.Initializer;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.core.rest.resources.UpdateDefinition;
import com.esri.kgs.core.util.IKGSServiceManager;
import com.esri.kgs.datamodel.objectid.OIDCache;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.graph.driver.exception.GraphDatabaseException;
import com.esri.kgs.graph.driver.data.access.IGraphConnection;
import com.esri.kgs.graphdb.arangodb.ArangoSystemGraphDB;
import com.esri.kgs.host.ExampleHost;
import com.esri.kgs.util.Utils;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdminJobsTest {

    /**
     * Static so the count survives JUnit creating a new test instance for each method. It only
     * grows, so every name handed out in one run is distinct, e.g. admin1, admin2.
     */
    private static int serviceCount;

    @BeforeEach
    void start() throws Exception {
        TestGraph.start();
    }

    /**
     * Pre-increments, so the first name is admin1 rather than admin0.
     */
    private static String newServiceName() {
        return "admin" + (++serviceCount);
    }

    /**
     * Both casts throw ClassCastException for an exception or code of another type, so a test
     * using this helper fails in that case too.
     */
    private static esriKnowledgeServiceLogCode code(Exception e) {
        return (esriKnowledgeServiceLogCode) ((CommonException) e).getLogCode();
    }

    @Test
    void startInitializesTheSystemDatabaseAndStopClosesTheLayer() throws Exception {
        assertNotNull(ArangoSystemGraphDB.getInstance());
        assertNotNull(OIDCache.getInstance());
        KGSExecutor executor = KGSExecutor.getInstance();
        AtomicInteger ticks = new AtomicInteger();
        // The counter is registered as a task on the periodic service. At least one run within 200
        // ms shows that the schedule is running after TestGraph.start.
        Initializer.periodicExecutionService.register(ticks::incrementAndGet);
        Thread.sleep(200);
        assertTrue(ticks.get() > 0);

        Initializer.close();

        // The 150 ms pause lets any run already in progress finish before the count is sampled.
        // The following 200 ms window must add nothing, which shows that close stopped the
        // schedule.
        Thread.sleep(150);
        int ticksAfterClose = ticks.get();
        Thread.sleep(200);
        assertEquals(ticksAfterClose, ticks.get());
        assertTrue(TestGraph.services.isClosed());
        assertTrue(executor.getExecutor().isShutdown());
        // After close, getInstance is expected to build a new executor rather than hand back the
        // shut-down one.
        assertNotSame(executor, KGSExecutor.getInstance());
    }

    @Test
    void startWithoutSystemDatasourceGoesOn() throws Exception {
        // Starting with a datasource manager built with false must not throw. The host then
        // reports no datasource names at all.
        Initializer.contextInitialized(new ExampleHost.ServiceManager(), new ExampleHost.DatasourceManager(false), new ExampleHost.EnvironmentManager());
        assertTrue(Initializer.getDatasourceNames(HOST).isEmpty());
    }

    @Test
    void datasources() throws Exception {
        // Login and password are optional. The duplicate below has only a name and is still
        // refused, so duplicates are detected by name.
        Initializer.createDatasource(HOST, new JSONObject().put("name", "secured").put("login", "kg").put("password", "secret"));
        assertEquals(Set.of(TestGraph.DATASOURCE, "secured"), Initializer.getDatasourceNames(HOST));
        assertEquals(esriKnowledgeServiceLogCode.DATASOURCE_ALREADY_EXIST,
                code(assertThrows(KnowledgeServiceException.class, () -> Initializer.createDatasource(HOST, new JSONObject().put("name", "secured")))));

        assertTrue(Initializer.getAdminConnection(HOST, "secured", "kg", "secret") instanceof IGraphConnection);
        // Admin connections are expected for this datasource both with its credentials and with
        // null login and password.
        assertTrue(Initializer.getAdminConnection(HOST, "secured", null, null) instanceof IGraphConnection);
        // Refreshing reloads the datasources, and the one created above must still be found by
        // name afterwards.
        Initializer.refreshDatasources(HOST);
        assertNotNull(Initializer.getDatasource(HOST, "secured"));

        Initializer.deleteDatasource(HOST, "secured");
        assertEquals(Set.of(TestGraph.DATASOURCE), Initializer.getDatasourceNames(HOST));
        // Deleting a datasource that is already gone, or reading it, both report
        // DATASOURCE_DOES_NOT_EXIST.
        assertEquals(esriKnowledgeServiceLogCode.DATASOURCE_DOES_NOT_EXIST,
                code(assertThrows(KnowledgeServiceException.class, () -> Initializer.deleteDatasource(HOST, "secured"))));
        assertEquals(esriKnowledgeServiceLogCode.DATASOURCE_DOES_NOT_EXIST,
                code(assertThrows(KnowledgeServiceException.class, () -> Initializer.getDatasource(HOST, "secured"))));
    }

    @Test
    void datasourceOfAStartedServiceCannotBeDeleted() throws Exception {
        String name = newServiceName();
        // The new service runs on TestGraph.DATASOURCE, so that datasource is in use while the
        // service is started.
        TestGraph.createService(name);
        assertEquals(esriKnowledgeServiceLogCode.DATASOURCE_CANNOT_BE_DELETED,
                code(assertThrows(KnowledgeServiceException.class, () -> Initializer.deleteDatasource(HOST, TestGraph.DATASOURCE))));

        // Once the service is stopped (the second argument is passed as null), the same deletion
        // goes through.
        TestGraph.services.stopService(HOST, null, name);
        Initializer.deleteDatasource(HOST, TestGraph.DATASOURCE);
        assertFalse(Initializer.getDatasourceNames(HOST).contains(TestGraph.DATASOURCE));
    }

    @Test
    void createKnowledgeGraphService() throws Exception {
        String name = newServiceName();
        JSONObject service = TestGraph.createService(name);

        assertEquals("KnowledgeGraphServer", service.getJSONObject("adminServiceInfo").getString("type"));
        assertTrue(service.getJSONObject("serviceCapabilities").getBoolean("supportsSystemStorage"));
        // A new service is expected to come with a default data model in the system database.
        // Position 0 of each list holds the Document entity type, the HasDocument relationship
        // type and the esri__search_idx search index.
        IGraphDataModel dataModel = Utils.getSystemDB().getDataModel(name);
        assertEquals("Document", dataModel.getEntityTypes().get(0).getName());
        assertEquals("HasDocument", dataModel.getRelationshipTypes().get(0).getName());
        assertEquals("esri__search_idx", dataModel.getSearchIndexes().get(0).getName());
    }

    @Test
    void createRefusesBadDefinitionsAndNames() throws Exception {
        // An owner key is not accepted in a new service definition and is reported as an invalid
        // definition.
        JSONObject illegal = TestGraph.definition(newServiceName()).put("owner", "nobody");
        assertEquals(esriKnowledgeServiceLogCode.UPDATE_SERVICE_DEF_ERROR_INVALID_SERVICE_DEFINITION,
                code(assertThrows(KnowledgeServiceException.class, () -> Initializer.createKnowledgeGraphService(HOST, illegal))));
        JSONObject badName = TestGraph.definition(newServiceName());
        badName.getJSONObject("adminServiceInfo").put("name", "a/b");
        assertEquals(esriKnowledgeServiceLogCode.SERVICE_NAME_CANNOT_HAVE,
                code(assertThrows(KnowledgeServiceException.class, () -> Initializer.createKnowledgeGraphService(HOST, badName))));
        // Surrounding spaces in the name are trimmed, so the service is found under the bare name.
        String padded = newServiceName();
        JSONObject definition = TestGraph.definition(padded);
        definition.getJSONObject("adminServiceInfo").put("name", " " + padded + " ");
        Initializer.createKnowledgeGraphService(HOST, definition);
        assertNotNull(Initializer.getService(HOST, padded));

        // Reusing the database name of an existing service fails in the graph database layer, so
        // GraphDatabaseException is expected rather than KnowledgeServiceException. The padded
        // service is then deleted so that its name and database are freed.
        JSONObject taken = TestGraph.definition(newServiceName());
        taken.getJSONObject("adminServiceInfo").put("databaseName", padded);
        assertThrows(GraphDatabaseException.class, () -> Initializer.createKnowledgeGraphService(HOST, taken));
        Initializer.deleteKnowledgeGraphService(HOST, padded, true);

        String name = newServiceName();
        JSONObject noSystemDatasource = TestGraph.definition(name);
        // Pointing the system database at an unknown datasource is refused. The later
        // createService with the same name shows that the failed call left nothing behind that
        // blocks the name.
        noSystemDatasource.getJSONObject("adminServiceInfo").getJSONObject("systemDB").getJSONObject("datasource").put("name", "missing");
        assertEquals(esriKnowledgeServiceLogCode.DATASOURCE_DOES_NOT_EXIST,
                code(assertThrows(KnowledgeServiceException.class, () -> Initializer.createKnowledgeGraphService(HOST, noSystemDatasource))));
        assertNotNull(TestGraph.createService(name));
    }

    @Test
    void listAndReadServicesAndCaches() throws Exception {
        String name = newServiceName();
        JSONObject service = TestGraph.createService(name);

        // Exactly one entry is expected, which holds only if no service from an earlier test is
        // still registered after TestGraph.start.
        JSONArray namesAndTypes = Initializer.getServiceNamesAndTypes(HOST);
        assertEquals(1, namesAndTypes.length());
        assertEquals(name, namesAndTypes.getJSONObject(0).getString("name"));
        assertEquals("KnowledgeGraphServer", namesAndTypes.getJSONObject(0).getString("type"));
        assertTrue(Initializer.getServices(HOST).has(name));
        // An unknown service name yields null rather than an exception.
        assertNull(Initializer.getService(HOST, "missing"));

        Initializer.cacheService(HOST, service);
        assertTrue(TestGraph.services.isCached(null, name));
        Initializer.clearServiceCache(HOST, name);
        assertFalse(TestGraph.services.isCached(null, name));
        Initializer.cacheService(HOST, service);
        // A refresh drops cached services, just as clearServiceCache does for a single name.
        Initializer.refresh(HOST);
        assertFalse(TestGraph.services.isCached(null, name));
    }

    @Test
    void updateDefinition() throws Exception {
        String name = newServiceName();
        TestGraph.createService(name);

        // Only the given keys are changed, and the result reports success.
        JSONObject result = new UpdateDefinition(HOST, name, new JSONObject().put("description", "new text").put("capabilities", "Editing")).update();

        assertTrue(result.getBoolean("success"));
        JSONObject stored = Initializer.getService(HOST, name);
        assertEquals("new text", stored.getString("description"));
        // The stored set holds Query besides the given Editing. Both sides are sets, so the order
        // within the comma list does not matter.
        assertEquals(Set.of("Query", "Editing"), Utils.parseStringToSet(stored.getString("capabilities"), ","));
        assertEquals("started", stored.getJSONObject("adminServiceInfo").getString("status"));
        // The update must leave the service still started and not locked.
        assertFalse(TestGraph.services.isLocked(null, name));

        // A second update that is stored while the first one reads the service is kept.
        AtomicBoolean armed = new AtomicBoolean(true);
        // The proxy forwards every call to TestGraph.services and becomes the service manager for
        // all following Initializer calls. The same datasource and environment managers are passed
        // back in.
        Initializer.contextInitialized((IKGSServiceManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IKGSServiceManager.class},
                (proxy, method, args) -> {
                    Object answer = method.invoke(TestGraph.services, args);
                    // getAndSet lets the nested update run only after the first getService. The
                    // nested update also reads through this proxy, so without the flag it would
                    // start itself again on every read.
                    if (method.getName().equals("getService") && armed.getAndSet(false)) {
                        new UpdateDefinition(HOST, name, new JSONObject().put("copyrightText", "meanwhile")).update();
                    }
                    return answer;
                }), TestGraph.datasources, TestGraph.environment);
        new UpdateDefinition(HOST, name, new JSONObject().put("description", "later")).update();
        stored = Initializer.getService(HOST, name);
        assertEquals("meanwhile", stored.getString("copyrightText"));
        assertEquals("later", stored.getString("description"));
    }

    @Test
    void updateDefinitionRefusesBadValues() throws Exception {
        String name = newServiceName();
        TestGraph.createService(name);
        // Each key pairs a log code with an update that must be refused with that code. A name key
        // counts as an invalid definition, and Foo is not a capability. The geometry flag, time
        // reference and record count are given in forms the update does not accept. Map.of gives
        // no iteration order, so each case must stand alone.
        Map<esriKnowledgeServiceLogCode, JSONObject> bad = Map.of(
                esriKnowledgeServiceLogCode.UPDATE_SERVICE_DEF_ERROR_INVALID_SERVICE_DEFINITION, new JSONObject().put("name", "x"),
                esriKnowledgeServiceLogCode.UPDATE_SERVICE_DEF_ERROR_INVALID_CAPABILITIES, new JSONObject().put("capabilities", "Query,Foo"),
                esriKnowledgeServiceLogCode.UPDATE_SERVICE_DEF_ERROR_INVALID_GEOMETRY_UPDATES, new JSONObject().put("allowGeometryUpdates", "yes"),
                esriKnowledgeServiceLogCode.UPDATE_SERVICE_DEF_ERROR_INVALID_PREFERRED_TIME_REF,
                new JSONObject().put("preferredTimeReference", new JSONObject().put("timeZone", "UTC")),
                esriKnowledgeServiceLogCode.UPDATE_SERVICE_DEF_ERROR_INVALID_MAX_RECORD_COUNT, new JSONObject().put("maxRecordCount", "many"));
        for (Map.Entry<esriKnowledgeServiceLogCode, JSONObject> entry : bad.entrySet()) {
            assertEquals(entry.getKey(), code(assertThrows(KnowledgeServiceException.class, () -> new UpdateDefinition(HOST, name, entry.getValue()).update())));
        }
        // An unknown service name gives SERVICE_NOT_FOUND before any value is checked.
        assertEquals(esriKnowledgeServiceLogCode.SERVICE_NOT_FOUND, code(assertThrows(KnowledgeServiceException.class,
                () -> new UpdateDefinition(HOST, "missing", new JSONObject().put("description", "x")).update())));

        // Taking the lock first makes the update fail with SERVICE_LOCKED. The description keeps
        // the test graph text from the definition, and the lock is still held afterwards, so a
        // refused update does not release a lock it did not take.
        Initializer.lockService(HOST, name);
        assertEquals(esriKnowledgeServiceLogCode.SERVICE_LOCKED, code(assertThrows(KnowledgeServiceException.class,
                () -> new UpdateDefinition(HOST, name, new JSONObject().put("description", "x")).update())));
        assertEquals("test graph", Initializer.getService(HOST, name).getString("description"));
        assertTrue(TestGraph.services.isLocked(null, name));
    }

    @Test
    void deleteHostedService() throws Exception {
        String name = newServiceName();
        TestGraph.createService(name);

        // With true, the hosted service is deleted, after which it is gone and its name can be
        // used for a new service.
        Initializer.deleteKnowledgeGraphService(HOST, name, true);

        assertNull(Initializer.getService(HOST, name));
        assertNotNull(TestGraph.createService(name));

        String kept = newServiceName();
        TestGraph.createService(kept);
        // With false, deletion is refused with DELETE_SERVICE_ERROR_HOSTED_FALSE, and the service
        // stays, unlocked.
        assertEquals(esriKnowledgeServiceLogCode.DELETE_SERVICE_ERROR_HOSTED_FALSE,
                code(assertThrows(KnowledgeServiceException.class, () -> Initializer.deleteKnowledgeGraphService(HOST, kept, false))));
        assertNotNull(Initializer.getService(HOST, kept));
        assertFalse(TestGraph.services.isLocked(null, kept));

        // Dropping the service's database first makes the later deletion fail with
        // DELETE_SERVICE_ERROR. The service record must then remain, and it must not be left
        // locked.
        Initializer.getGraphConnection(HOST, Initializer.getService(HOST, kept)).deleteDatabase(kept);
        assertEquals(esriKnowledgeServiceLogCode.DELETE_SERVICE_ERROR,
                code(assertThrows(KnowledgeServiceException.class, () -> Initializer.deleteKnowledgeGraphService(HOST, kept, true))));
        assertNotNull(Initializer.getService(HOST, kept));
        assertFalse(TestGraph.services.isLocked(null, kept));

        // When the service was already locked, deletion fails with the same code and the earlier
        // lock stays in place.
        Initializer.lockService(HOST, kept);
        assertEquals(esriKnowledgeServiceLogCode.DELETE_SERVICE_ERROR,
                code(assertThrows(KnowledgeServiceException.class, () -> Initializer.deleteKnowledgeGraphService(HOST, kept, true))));
        assertNotNull(Initializer.getService(HOST, kept));
        assertTrue(TestGraph.services.isLocked(null, kept));
    }

    @Test
    void locksAccessItemRelationshipsAndJobs() throws Exception {
        String first = newServiceName();
        String second = newServiceName();
        TestGraph.createService(first);
        TestGraph.createService(second);

        Initializer.lockService(HOST, first);
        assertTrue(TestGraph.services.isLocked(null, first));
        Initializer.unlockService(HOST, first);
        assertFalse(TestGraph.services.isLocked(null, first));
        // Admin access and item relationships are checked with the given token and referer. One
        // added relationship leaves exactly one recorded on the service manager.
        assertTrue(Initializer.hasAdminAccessToService(HOST, first, "token", "referer"));
        assertTrue(Initializer.addItemRelationship(first, second, "Service2Data", "token", "referer"));
        assertEquals(1, TestGraph.services.getItemRelationships().size());

        // A job goes through its life here: it is created from a parameter map, its status is set
        // and read back, and a result is stored and read. It is then canceled, which must move the
        // status away from running, and finally deleted.
        String jobId = Initializer.createJob(Map.of("operation", "export"));
        Initializer.updateJobStatus(jobId, "running");
        assertEquals("running", Initializer.getJobStatus(jobId));
        Initializer.setJobResult(jobId, "done");
        assertEquals("done", Initializer.getJobResult(jobId));
        Initializer.cancelJob(jobId);
        assertNotEquals("running", Initializer.getJobStatus(jobId));
        Initializer.deleteJob(jobId);
    }
}
