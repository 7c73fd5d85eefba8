/*
 * Acts as a static front door to a knowledge graph service runtime. It holds the service,
 * datasource and environment managers, and most public methods hand a tenant id straight to one of
 * them. `contextInitialized` must run first, because those manager fields stay null until then.
 * Loading the class reads the document-storage type definitions, creates the shared executor and
 * starts the periodic execution thread, and `close` shuts both down again. Service creation builds
 * a graph database, its system database, a search index and document types before storing the
 * service record, and drops what it created if a step fails. Service deletion locks the service,
 * drops both databases and then removes the record.
 */
package com.esri.kgs.core;

import com.esri.arcgis.protobuf.graph.AddNamedTypesResponse;
import com.esri.kgs.common.Constants;
import com.esri.kgs.common.KGSExecutor;
import com.esri.kgs.common.exception.KGSExceptionUtils;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.core.util.CoreUtils;
import com.esri.kgs.core.util.IKGSDatasourceManager;
import com.esri.kgs.core.util.IKGSEnvironmentManager;
import com.esri.kgs.core.util.IKGSServiceManager;
import com.esri.kgs.core.util.JavaKGSServiceLockedException;
import com.esri.kgs.core.util.NamedObjectTypeUtilsInternal;
import com.esri.kgs.datamodel.objectid.OIDCache;
import com.esri.kgs.datamodel.types.SearchIndex;
import com.esri.kgs.graph.driver.arangodb.ArangoConstants;
import com.esri.kgs.graph.driver.arangodb.jdbc.ArangoConnection;
import com.esri.kgs.graph.driver.data.access.IDataDefinition;
import com.esri.kgs.graph.driver.data.access.IGraphConnection;
import com.esri.kgs.graph.driver.data.access.IGraphDatabase;
import com.esri.kgs.graph.driver.data.access.SearchIndexConfig;
import com.esri.kgs.graph.driver.data.access.SystemStorageType;
import com.esri.kgs.graph.driver.exception.GraphConnectionException;
import com.esri.kgs.graphdb.arangodb.ArangoSystemGraphDB;
import com.esri.kgs.periodic.execution.PeriodicExecutionService;
import com.esri.kgs.util.ThrowingConsumer;
import com.esri.kgs.util.Utils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Initializer is the entry point to the toolkit
 */
public class Initializer {
    private static Logger theLogger = Logger.getLogger(Initializer.class.getName());

    /**
     * Holds the full JSON text of the default documents schema, read once in the static block
     * below. It is later passed as the template to `createNamedTypesFromTemplate` for every new
     * service.
     */
    private static final String TXT_DOCUMENTS_STORAGE_TYPE_DEFS;

    public static final String DS_NAME_DELIMITER = ".";
    public static final String KGS_RELEASE = "0";
    public static final int CACHE_EXPIRATION =  3600;
    public static final int QUERY_TIMEOUT =  5;

    /**
     * The three managers are assigned only by `contextInitialized`. Every delegating method below
     * dereferences them with no null check, except `refreshSystemDB` and `close`.
     */
    private static IKGSServiceManager serviceManager;
    private static IKGSDatasourceManager datasourceManager;
    private static IKGSEnvironmentManager environmentManager;
    /**
     * Records whether `ArangoSystemGraphDB` and `OIDCache` have been set up at least once.
     * `refreshSystemDB` uses it to choose between calling `init` again and refreshing the existing
     * instances.
     */
    private static boolean isSystemDBInitialized = false;
    /**
     * Taken only inside `refreshSystemDB`, where it serialises the check of
     * `isSystemDBInitialized` with the init-or-refresh that follows. `contextInitialized` sets the
     * flag without it.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * Runs on its own thread, started during class loading, and is stopped by `close`.
     */
    public static PeriodicExecutionService periodicExecutionService = new PeriodicExecutionService();
    /**
     * Selects which datasource entry under `adminServiceInfo` `getConnection` reads: `database`
     * for `DATABASE` and `systemDB` for `SYSTEM_DB`.
     */
    private enum dataSourceType {DATABASE, SYSTEM_DB }

    static {
        // Load Document Storage Classes and attached Type Definitions
        try {
            // The resource is resolved through the class loader, so it must sit on the classpath
            // under exactly this path.
            InputStream documentsStorageTypeDefs = Initializer.class.getClassLoader().getResourceAsStream("com/esri/kgs/core/typedefinitions/documents_default_schema.json");
            // This assert only executes when assertions are enabled. Otherwise a missing resource
            // is first noticed by the read below, and any failure there lands in the catch.
            assert(documentsStorageTypeDefs != null);
            TXT_DOCUMENTS_STORAGE_TYPE_DEFS = IOUtils.toString(documentsStorageTypeDefs, StandardCharsets.UTF_8.name());

            // ensure the executor is created for use
            KGSExecutor.getInstance();

            // Start up the periodic execution service
            Thread thread = new Thread(periodicExecutionService);
            // The thread starts as soon as the class is loaded, which is before any manager has
            // been supplied by `contextInitialized`.
            thread.start();

        } catch (Throwable ex) {
            theLogger.severe(ex.getMessage());
            // Rethrowing as an `Error` makes class initialisation fail. Java then reports
            // `NoClassDefFoundError` on any later use of `Initializer`. Only the message is
            // carried over, not the cause.
            throw new Error(ex.getMessage());
        }
    }

    /**
     * Stores the managers, then tries to set up the system graph DB and the OID cache from the
     * system datasource. A system datasource that cannot be obtained is treated as not configured:
     * it is logged at `FINE` only and initialisation is skipped. A failure after the datasource
     * was found is logged and thrown as `FAILURE_TO_INITIALIZE`.
     */
    public static void contextInitialized(IKGSServiceManager serviceManager,
                                          IKGSDatasourceManager datasourceManager,
                                          IKGSEnvironmentManager environmentManager) throws KnowledgeServiceException {

        Initializer.serviceManager = serviceManager;
        Initializer.datasourceManager = datasourceManager;
        Initializer.environmentManager = environmentManager;

        // initialize the OIDCache
        DataSource adminDataSource = null;
        try {
            adminDataSource = Initializer.datasourceManager.getSystemDatasource();
        } catch(Exception e){
            if(theLogger.isLoggable(Level.FINE)){
                theLogger.fine(esriKnowledgeServiceLogCode.GRAPH_DATASTORE_NOT_CONFIGURED.message());
            }
        }

        try {
            if(adminDataSource != null){
                // The connection is cast to `ArangoConnection` to reach its async ArangoDB
                // instance. A datasource handing out any other `Connection` type ends in a
                // `ClassCastException`, which is wrapped just below.
                java.sql.Connection adminConn = adminDataSource.getConnection();
                ArangoSystemGraphDB systemDB = ArangoSystemGraphDB.init(((ArangoConnection) adminConn).getArangoDBInstanceAsync());
                OIDCache.init(systemDB);
                // Set only after both `init` calls returned, so a failure here leaves the flag
                // false. `ensureSystemDBInitialization` will then try again.
                isSystemDBInitialized = true;
            }
        }catch (Exception e){
            theLogger.severe(esriKnowledgeServiceLogCode.FAILURE_TO_INITIALIZE + " " + e.getMessage());
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.FAILURE_TO_INITIALIZE, e);
        }
    }

    /**
     * Re-reads the system datasource and either refreshes the existing system DB and OID cache or
     * creates them the first time. It returns quietly before `contextInitialized` has run, and
     * does nothing when no system datasource is available. Failures once a datasource is found
     * become `FAILURE_TO_INITIALIZE`.
     */
    public static void refreshSystemDB() throws KnowledgeServiceException{
        if (null == datasourceManager)
            return;

        DataSource adminDataSource = null;
        try {
            adminDataSource = Initializer.datasourceManager.getSystemDatasource();
        } catch(Exception e){
            if(theLogger.isLoggable(Level.FINE)){
                theLogger.fine(esriKnowledgeServiceLogCode.GRAPH_DATASTORE_NOT_CONFIGURED.message());
            }
        }

        try {
            if(adminDataSource != null){
                Connection adminConn = adminDataSource.getConnection();
                // The lock is taken after the connection is obtained, so only the init-or-refresh
                // step is serialised.
                lock.lock();
                try {
                    // If the flag was set earlier, including by another caller that held the lock
                    // first, the existing singletons are refreshed instead of being created a
                    // second time.
                    if (isSystemDBInitialized){
                        ArangoSystemGraphDB.getInstance().refresh(((ArangoConnection) adminConn).getArangoDBInstanceAsync());
                        OIDCache.getInstance().refresh(ArangoSystemGraphDB.getInstance());
                    } else {
                        ArangoSystemGraphDB systemDB = ArangoSystemGraphDB.init(((ArangoConnection) adminConn).getArangoDBInstanceAsync());
                        OIDCache.init(systemDB);
                    }
                    isSystemDBInitialized = true;
                } finally {
                    lock.unlock();
                }
            }
        } catch (Exception e){
            theLogger.severe( esriKnowledgeServiceLogCode.FAILURE_TO_INITIALIZE + " " + e.getMessage() );
            throw new KnowledgeServiceException( esriKnowledgeServiceLogCode.FAILURE_TO_INITIALIZE, e );
        }
    }

    /**
     * Stops the periodic service first, then the service manager if one was supplied, and the
     * shared executor last. The static manager fields keep their values afterwards.
     */
    public static void close() throws Exception {
        periodicExecutionService.shutdown();
        if (serviceManager != null)
            serviceManager.close();
        KGSExecutor.getInstance().shutdown();
    }

    public static void lockService(String tid, String name) throws JavaKGSServiceLockedException {
        // The folder argument is always null here, and in the other delegating calls of this class
        // that take one.
        serviceManager.lockService(tid, null, name);
    }

    public static void unlockService(String tid, String name) throws JavaKGSServiceLockedException {
        serviceManager.unlockService(tid, null, name);
    }

    /**
     * Reduces each service definition to its `adminServiceInfo` name and type. For example,
     * `{"kg1":{"adminServiceInfo":{"name":"kg1","type":"KnowledgeGraphServer"}}}` becomes
     * `[{"name":"kg1","type":"KnowledgeGraphServer"}]`. A service lacking either key makes
     * `getString` throw a `JSONException`. The array order follows the key iteration of the
     * `JSONObject`.
     */
    public static JSONArray getServiceNamesAndTypes(String tid) throws Exception {
        JSONArray serviceInfos = new JSONArray();
        JSONObject services = serviceManager.getServices(tid);
        Iterator<String> iter = services.keys();
        while (iter.hasNext()) {
            JSONObject service = services.getJSONObject(iter.next());
            JSONObject adminServiceInfo = service.getJSONObject("adminServiceInfo");
            JSONObject serviceInfo = new JSONObject();
            serviceInfo.put("name", adminServiceInfo.getString("name"));
            serviceInfo.put("type", adminServiceInfo.getString("type"));
            serviceInfos.put(serviceInfo);
        }
        return serviceInfos;
    }

    public static DataSource getDatasource(String tid, String dsName) throws Exception {
        DataSource ds = datasourceManager.getDatasource(tid, dsName, false);
        // A lookup that finds nothing becomes `DATASOURCE_DOES_NOT_EXIST` rather than a null
        // returned to the caller.
        if (ds == null) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.DATASOURCE_DOES_NOT_EXIST,dsName);
        }
        return ds;
    }

    public static IGraphConnection getGraphConnection(String tid, JSONObject service) throws Exception{
        return getConnection(tid, service, dataSourceType.DATABASE);
    }

    public static IGraphConnection getSystemConnection(String tid, JSONObject service) throws Exception{
        return getConnection(tid, service, dataSourceType.SYSTEM_DB);
    }

    // The meta database lives beside the graph database, on the same datasource.
    public static IGraphConnection getMetaConnection(String tid, JSONObject service) throws Exception{
        return getConnection(tid, service, dataSourceType.DATABASE);
    }

    /**
     * Reads `adminServiceInfo.<database|systemDB>.datasource` from the service definition and
     * opens a connection on the named datasource. `login` and `password` are optional keys. The
     * result is cast to `IGraphConnection`, so the datasource must hand out connections
     * implementing it.
     */
    private static IGraphConnection getConnection(String tid, JSONObject service, dataSourceType type) throws Exception {
        Connection conn = null;
        if (service != null) {
            JSONObject adminServiceInfo = service.getJSONObject("adminServiceInfo");
            JSONObject datasource;
            switch (type) {
                case DATABASE:
                    datasource = adminServiceInfo.getJSONObject("database").getJSONObject("datasource");
                    break;
                case SYSTEM_DB:
                    datasource = adminServiceInfo.getJSONObject("systemDB").getJSONObject("datasource");
                    break;
                // Unreachable with the two current enum values. Its empty object would make
                // `getString("name")` throw a `JSONException`.
                default:
                    datasource = new JSONObject();
            }
            conn = Initializer.getAdminConnection(
                    tid,
                    datasource.getString("name"),
                    datasource.has("login") ? datasource.getString("login") : null,
                    datasource.has("password") ? datasource.getString("password") : null);
        }
        if (conn == null) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.DATASOURCE_DOES_NOT_EXIST, service.getJSONObject("adminServiceInfo").getString("name"));
        }
        return (IGraphConnection) conn;
    }

    /**
     * Uses the supplied credentials only when both `login` and `password` are non-null. If only
     * one is given, the datasource's default credentials are used instead.
     */
    public static Connection getAdminConnection(String tid, String dsName, String login, String password) throws Exception {
        Connection conn;
        DataSource ds = datasourceManager.getDatasource(tid, dsName, false);
        if (ds == null) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.DATASOURCE_DOES_NOT_EXIST, dsName);
        }
        try {
            if (login != null && password != null) {
                conn = ds.getConnection(login, password);
            } else {
                conn = ds.getConnection();
            }
            return conn;
        } catch (SQLException ex) {
            // After a `SQLException` the manager is asked to refresh this datasource, and the
            // original exception is then rethrown to the caller unchanged.
            datasourceManager.refreshDatasource(tid, dsName);
            throw ex;
        }
    }

    /**
     * Refuses names the tenant does not have. It also refuses a datasource referenced as the
     * `database` datasource of any service whose `status` equals `started`, ignoring case. The
     * `systemDB` datasource entries are not compared.
     */
    public static void deleteDatasource(String tid, String dsName) throws Exception {
        // make sure the datastore is valid and is not being used by a started service
        Set<String> dsNamesSet = datasourceManager.getDatasourceNames(tid);
        if (!dsNamesSet.contains(dsName)) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.DATASOURCE_DOES_NOT_EXIST, dsName);
        }
        JSONObject services = serviceManager.getServices(tid);
        Iterator<String> iter = services.keys();
        while (iter.hasNext()) {
            String serviceName = iter.next();
            JSONObject service = services.getJSONObject(serviceName);
            JSONObject adminServiceInfo = service.getJSONObject("adminServiceInfo");
            // A service definition missing `database`, `datasource`, `name` or `status` makes this
            // line throw a `JSONException` and stops the whole deletion.
            if (adminServiceInfo.getJSONObject("database").getJSONObject("datasource").getString("name").equals(dsName)
                    && adminServiceInfo.getString("status").equalsIgnoreCase("started")) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.DATASOURCE_CANNOT_BE_DELETED, dsName, adminServiceInfo.getString("name"));
            }
        }
        // the datastore is not being used by a started service, so delete it
        datasourceManager.deleteDatasource(tid, dsName);
    }

    public static Set<String> getDatasourceNames(String tid) throws Exception {
        return datasourceManager.getDatasourceNames(tid);
    }

    public static JSONObject getService(String tid, String folderName, String serviceName) throws Exception {
        return serviceManager.getService(tid, folderName, serviceName);
    }

    public static JSONObject getService(String tid, String serviceName) throws Exception {
        // A missing service comes back as null; it does not throw.
        JSONObject serviceDefinition = serviceManager.getService(tid, null, serviceName);
        if (serviceDefinition == null) {
            return null;
        }
        return serviceDefinition;
    }

    public static JSONObject getServices(String tid) throws Exception {
        return serviceManager.getServices(tid);
    }

    /**
     * Creates both databases, the search index and the document storage types, then stores the
     * completed definition. Any `Throwable` triggers `deleteServiceDBs` with whichever connections
     * were recorded, and the original error is rethrown.
     */
    public static void createKnowledgeGraphService(String tid, JSONObject serviceDefinition) throws Exception {
        IGraphConnection graphConnection = null;
        IGraphConnection systemDBConnection = null;
        // Starts empty so that a failure before the name is read makes `deleteServiceDBs` return
        // without deleting anything.
        String graphDBName = "";
        try {

            // Runs before anything is created, so a definition rejected here needs no cleanup.
            CoreUtils.validateServiceDefProperties(serviceDefinition, Constants.LEGAL_SERVICE_PROPERTIES);

            JSONObject adminServiceInfo = serviceDefinition.getJSONObject("adminServiceInfo");
            // The name is trimmed before the check. For example, `" kg1 "` passes as `kg1`, while
            // `my kg`, `a/b` and `a\b` are rejected.
            String serviceName = adminServiceInfo.getString("name").trim();
            if (serviceName.contains(" ") || serviceName.contains("/") || serviceName.contains("\\")) {
                throw new KnowledgeServiceException(
                        esriKnowledgeServiceLogCode.SERVICE_NAME_CANNOT_HAVE,esriKnowledgeServiceLogCode.SERVICE_NAME_CANNOT_HAVE.message());
            }
            // The database name is not trimmed. It is used exactly as given for both the graph
            // database and, through `getSystemDBName`, the system database.
            graphDBName = adminServiceInfo.getString("databaseName");

            // Each connection is kept for the cleanup only once its database is created, so a
            // database this call did not create is never dropped.
            IGraphConnection connection = getGraphConnection(tid, serviceDefinition);
            IGraphDatabase graphDB = connection.createDatabase(graphDBName);
            graphConnection = connection;
            // Ensure System Storage is setup
            ((IDataDefinition)graphDB).createSystemStorage(SystemStorageType.SINGLE_EDGE_COLLECTION);

            // create the underlying sys db
            IGraphConnection systemConnection = getSystemConnection(tid, serviceDefinition);
            // The system database is created through the shared system DB from `Utils`, not
            // through `systemConnection`. That connection is used later to open it and to drop it
            // on failure.
            Utils.getSystemDB().createNewSystemDB(graphDBName);
            systemDBConnection = systemConnection;

            //Create default search index
            try{
                // Describes the default index `esri__search_idx` with the required ArangoDB
                // analyzers and the identifier attributes included.
                final SearchIndexConfig searchIxConfig = SearchIndexConfig.newBuilder()
                        .withSearchIndex(SearchIndex.newBuilder()
                                .withName("esri__search_idx")
                                .addAllAnalyzers(ArangoConstants.REQUIRED_ANALYZERS).build())
                        .includeIdentifierAttributes()
                        .build();

                // The lambda needs an effectively final copy, because `graphDBName` is reassigned
                // above.
                final String finalGraphDBName = graphDBName;
                ((IDataDefinition)graphDB).createSearchIndex(searchIxConfig).
                        thenAccept(
                                ThrowingConsumer.unchecked(
                                        (success) -> {
                                            // The index is recorded in the system DB only when
                                            // creation reports success. A false result is logged
                                            // at `FINE` and nothing else.
                                            if (success){
                                                // update the system DB
                                                Utils.getSystemDB().addSearchIndex(finalGraphDBName, searchIxConfig.getSearchIndexDefinition());
                                                if(theLogger.isLoggable(Level.FINE)){
                                                    theLogger.fine(MessageFormat.format("Created Search Index, ''{0}''.", "esri__search_idx"));
                                                }
                                            } else {
                                                if(theLogger.isLoggable(Level.FINE)){
                                                    theLogger.fine(MessageFormat.format("Failed to create Search Index, ''{0}''", "esri__search_idx"));
                                                }
                                            }
                    }));
            } catch (Exception e){
                //failure to create search view ==> don't fail service creation
                theLogger.severe(KGSExceptionUtils.loggableMessage(e));
            }

            // add document storage class(es)
            // The system database is looked up by the database name it was created under, as
            // cleanup and deletion derive it.
            IGraphDatabase systemDB = systemDBConnection.getDatabase(Utils.getSystemDBName(graphDBName));
            // A failure here throws, so the catch below drops both databases.
            createDocumentStorageTypes(graphDB, systemDB);

            // Create the Service Recipe
            serviceDefinition.put("serviceCapabilities", graphDB.getDriverCapabilities().write());
            // Overwrites any `type` the caller supplied. The caller's own `serviceDefinition`
            // object is modified in place.
            serviceDefinition.getJSONObject("adminServiceInfo").put("type", "KnowledgeGraphServer");
            // Storing the record is the last step, so every earlier failure leaves no stored
            // service behind.
            serviceManager.storeService(tid, null, serviceDefinition);

        } catch (Throwable e){
            KGSExceptionUtils.loggableMessage(e);
            // The search index callback above runs asynchronously and is not awaited, so its
            // outcome is outside this cleanup.
            deleteServiceDBs( graphConnection, systemDBConnection, graphDBName);
            throw e;
        }
    }

    /**
     * Drops the graph database and then its system database, each only if the matching connection
     * was recorded. A `GraphConnectionException` is logged and swallowed, so the caller still sees
     * the original creation error. If the graph drop throws, the system drop is skipped. Exception
     * types other than `GraphConnectionException` are not caught here.
     */
    private static void deleteServiceDBs(IGraphConnection graphConnection, IGraphConnection systemDBConnection, String databaseID){
        try{
            // cleanup the underlying databases
            if (Utils.isNullOrEmpty(databaseID)){
                return;
            }
            if (null != graphConnection){
                graphConnection.deleteDatabase(databaseID);
            }
            if (null != systemDBConnection){
                systemDBConnection.deleteDatabase(Utils.getSystemDBName(databaseID));
            }

        } catch (GraphConnectionException e){
            theLogger.severe("Unable to delete underlying graph databases of '"+ databaseID +"' service after create service operation failed.");
            theLogger.severe(KGSExceptionUtils.loggableMessage(e));
        }
    }

    /**
     * An exception from `stopService` or `editService` ends the call before `startService` runs.
     */
    public static void editService(String tid, String serviceName, JSONObject serviceDefinition) throws Exception {
        serviceManager.stopService(tid, null, serviceName);
        serviceManager.editService(tid, null, serviceName, serviceDefinition);
        serviceManager.startService(tid, null, serviceName);
    }

    public static void deleteKnowledgeGraphService(
            String tid,
            String serviceName,
            boolean isHosted) throws Exception {

        // `locked` decides whether `finally` unlocks, and `dropped` decides whether the service
        // record is deleted.
        boolean locked = false;
        boolean dropped = false;
        try {
            // Only hosted services may be deleted; for others this throws before the lock is
            // taken, and the service is left as it is.
            if (!isHosted) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.DELETE_SERVICE_ERROR_HOSTED_FALSE, serviceName );
            }

            // The service is locked while its databases are dropped; a missing service skips the
            // database deletes and its record is deleted in finally.
            serviceManager.lockService(tid, null, serviceName);
            locked = true;
            JSONObject service = getService(tid, serviceName);
            if (service != null) {
                // An absent `databaseName` yields an empty string here, which is then passed to
                // both `deleteDatabase` calls.
                String databaseName = getDatabaseName(service);

                IGraphConnection graphConnection = getGraphConnection(tid, service);
                graphConnection.deleteDatabase(databaseName);

                // The system database is reached through the service's `systemDB` datasource,
                // which may differ from the `database` datasource used just above.
                IGraphConnection adminGraphConnection = getSystemConnection(tid, service);
                String systemDBName = Utils.getSystemDBName(databaseName);
                adminGraphConnection.deleteDatabase(systemDBName);
            }
            dropped = true;
        } catch (Exception e) {
            theLogger.severe(KGSExceptionUtils.loggableMessage(e,serviceName));
            // Knowledge service errors, including the not-hosted rejection, pass through
            // unchanged. Every other exception is wrapped as `DELETE_SERVICE_ERROR` with the
            // service name.
            if (e instanceof KnowledgeServiceException){
                throw e;
            }
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.DELETE_SERVICE_ERROR, e, serviceName);
        } finally {
            // Once this call holds the lock, the service is unlocked; its record is removed only
            // once its databases are dropped, so a failed deletion can be retried.
            if (locked) {
                // If `unlockService` throws, the record deletion below does not run.
                serviceManager.unlockService(tid, null, serviceName);
                if (dropped) {
                    serviceManager.deleteService(tid, null, serviceName);
                }
            }
        }

    }

    public static void refreshDatasources(String tid) throws Exception {
        datasourceManager.refreshDatasources(tid);
    }

    public static void refreshDatasource(String tid, String dsName) throws Exception {
        datasourceManager.refreshDatasource(tid, dsName);
    }

    public static void refresh(String tid) throws Exception {
        // Clears only the tenant's cached service definitions through the service manager;
        // datasources are refreshed by the two methods above.
        serviceManager.clearCache(tid);
    }

    public static void cacheService(String tid, JSONObject serviceDefinition) throws Exception {
        serviceManager.cacheService(tid, null, serviceDefinition);
    }

    public static void clearServiceCache(String tid, String serviceName) throws Exception {
        serviceManager.clearServiceCache(tid, null, serviceName);
    }

    /**
     * Rejects a name already listed for the tenant. Names are compared exactly, as `Set.contains`
     * does.
     */
    public static void createDatasource(String tid, JSONObject datasourceDefinition) throws Exception {
        String dsName = datasourceDefinition.getString("name");
        Set<String> dsNames = Initializer.getDatasourceNames(tid);
        if (dsNames.contains(dsName)) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.DATASOURCE_ALREADY_EXIST, dsName);
        }
        datasourceManager.storeDatasource(tid, datasourceDefinition);
    }

    public static boolean hasAdminAccessToService(String tid, String serviceName, String token, String referer) throws Exception {
        return serviceManager.hasAdminAccessToService(tid, serviceName, null, token, referer);
    }

    public static boolean addItemRelationship(
            String fromServiceName,
            String toServiceName,
            String relationshipType,
            String token,
            String referer
    ) throws Exception {
        return serviceManager.addItemRelationship(fromServiceName, toServiceName, relationshipType, token, referer);
    }

    // job related methods
    public static String createJob(Map<String, String> attributes) throws Exception {
        return environmentManager.createJob(attributes);
    }

    public static void updateJobStatus(String jobId, String status) throws Exception {
        environmentManager.updateJobStatus(jobId, status);
    }

    public static String getJobStatus(String jobId) throws Exception {
        return environmentManager.getJobStatus(jobId);
    }

    public static String[] getJobMessages(String jobId) throws Exception {
        return environmentManager.getJobMessages(jobId);
    }

    public static void setJobResult(String jobId, Object result) throws Exception {
        environmentManager.setJobResult(jobId, result);
    }

    public static Object getJobResult(String jobId) throws Exception {
        return environmentManager.getJobResult(jobId);
    }

    public static void cancelJob(String jobId) throws Exception {
        environmentManager.cancelJob(jobId);
    }

    public static void deleteJob(String jobId) throws Exception {
        environmentManager.deleteJob(jobId);
    }

    /**
     * A null service throws `IllegalArgumentException`, and a missing `adminServiceInfo` throws a
     * `JSONException`. A missing `databaseName` returns an empty string through `optString`.
     */
    public static String getDatabaseName(JSONObject service) {
        if (null == service) {
            throw new IllegalArgumentException("input service json parameter is null.");
        }
        JSONObject adminServiceInfo = service.getJSONObject("adminServiceInfo");
        return adminServiceInfo.optString("databaseName");
    }

    /**
     * Builds the document types from the loaded template, then parses the protobuf response. It
     * checks in order: an overall error, a single entity result carrying an error, no entity
     * results, a single relationship result carrying an error, and no relationship results.
     * Per-result errors are examined only when exactly one result of that kind came back.
     */
    private static void createDocumentStorageTypes(IGraphDatabase graphDB, IGraphDatabase systemDB) throws KnowledgeServiceException{
        try {
            // add document storage class(es)
            NamedObjectTypeUtilsInternal namedObjTypeUtils = new NamedObjectTypeUtilsInternal(systemDB, graphDB, null, CoreUtils.getServiceNameFromGraphDB(graphDB), true);
            byte[] responseAsBytes = namedObjTypeUtils.createNamedTypesFromTemplate(TXT_DOCUMENTS_STORAGE_TYPE_DEFS);
            AddNamedTypesResponse.GraphNamedObjectTypeAddsResponse pbfResponse = AddNamedTypesResponse.GraphNamedObjectTypeAddsResponse.parseFrom(responseAsBytes);
            if (pbfResponse.hasError()) {
                String errorMessage = pbfResponse.getError().getErrorMessage();
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_DOCUMENT_STORAGE_TYPE_FAILED, new Exception(errorMessage));
            } else if (pbfResponse.getEntityAddResultsCount() == 1 && pbfResponse.getEntityAddResults(0).hasError()) {
                String errorMessage = pbfResponse.getEntityAddResults(0).getError().getErrorMessage();
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_DOCUMENT_ENTITY_TYPE_FAILED, new Exception(errorMessage));
            } else if (pbfResponse.getEntityAddResultsCount() == 0) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_DOCUMENT_ENTITY_TYPE_FAILED);
            } else if (pbfResponse.getRelationshipAddResultsCount() == 1 && pbfResponse.getRelationshipAddResults(0).hasError()) {
                String errorMessage = pbfResponse.getRelationshipAddResults(0).getError().getErrorMessage();
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_DOCUMENT_REL_TYPE_FAILED, new Exception(errorMessage));
            } else if (pbfResponse.getRelationshipAddResultsCount() == 0) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_DOCUMENT_REL_TYPE_FAILED);
            }
        }catch (Throwable e){
            theLogger.severe(KGSExceptionUtils.loggableMessage(e));
            throw new KnowledgeServiceException(e);
        }
    }

    // perform initialization if needed
    public static void ensureSystemDBInitialization(){
        try {
            // The flag is read without the lock. Two concurrent callers can both reach
            // `refreshSystemDB`, where the second one sees the flag set under the lock and
            // refreshes instead of reinitialising. Errors are only logged, and a false flag means
            // the next call tries again.
            if ( !isSystemDBInitialized ){
                refreshSystemDB();
            }
        } catch (KnowledgeServiceException e){
            theLogger.severe(KGSExceptionUtils.loggableMessage(e));
        }
    }


}
