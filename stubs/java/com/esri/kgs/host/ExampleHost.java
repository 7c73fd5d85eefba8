/*
 * Stand-in for the host server that loads this program: a short example that does the host's
 * part and no more. It keeps services, datasources and jobs in memory, hands out connections to
 * the in-memory graph database stand-in, creates the service that a definition file describes and
 * prints what the service layer answers.
 */
package com.esri.kgs.host;

import com.esri.kgs.core.Initializer;
import com.esri.kgs.core.util.IKGSDatasourceManager;
import com.esri.kgs.core.util.IKGSEnvironmentManager;
import com.esri.kgs.core.util.IKGSServiceManager;
import com.esri.kgs.core.util.JavaKGSServiceLockedException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.graph.driver.arangodb.jdbc.ArangoConnection;

import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExampleHost {

    private static final String HOST = "localhost";

    private ExampleHost() {
    }

    /**
     * Creates the knowledge graph service that the definition file given as the first argument
     * describes, with the datasources it names, and prints the services and the stored
     * definition.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ExampleHost <service-definition.json>");
            System.exit(2);
        }
        JSONObject serviceDefinition = new JSONObject(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8));
        Initializer.contextInitialized(new ServiceManager(), new DatasourceManager(), new EnvironmentManager());
        try {
            JSONObject adminServiceInfo = serviceDefinition.getJSONObject("adminServiceInfo");
            for (String key : List.of("database", "systemDB")) {
                String datasourceName = adminServiceInfo.getJSONObject(key).getJSONObject("datasource").getString("name");
                if (!Initializer.getDatasourceNames(HOST).contains(datasourceName)) {
                    Initializer.createDatasource(HOST, new JSONObject().put("name", datasourceName));
                }
            }
            Initializer.createKnowledgeGraphService(HOST, serviceDefinition);
            System.out.println("services: " + Initializer.getServiceNamesAndTypes(HOST));
            System.out.println("service: " + Initializer.getService(HOST, adminServiceInfo.getString("name").trim()).toString(2));
        } finally {
            Initializer.close();
        }
    }

    /**
     * Services by folder and name, with their status, locks, cache and item relationships. The
     * folder null is the root folder.
     */
    public static final class ServiceManager implements IKGSServiceManager {
        private final Map<String, JSONObject> services = new LinkedHashMap<>();
        private final Map<String, JSONObject> cache = new LinkedHashMap<>();
        private final Set<String> locked = new HashSet<>();
        private final List<String[]> itemRelationships = new ArrayList<>();
        private boolean closed;

        private static String key(String folderName, String serviceName) {
            return (null == folderName ? "" : folderName + "/") + serviceName;
        }

        private static String name(JSONObject service) {
            return service.getJSONObject("adminServiceInfo").getString("name").trim();
        }

        @Override
        public synchronized void storeService(String host, String folderName, JSONObject newService) {
            newService.getJSONObject("adminServiceInfo").put("status", "started");
            services.put(key(folderName, name(newService)), newService);
        }

        @Override
        public synchronized void cacheService(String host, String folderName, JSONObject newService) {
            cache.put(key(folderName, name(newService)), newService);
        }

        @Override
        public synchronized void deleteService(String host, String folderName, String serviceName) {
            services.remove(key(folderName, serviceName));
            cache.remove(key(folderName, serviceName));
        }

        @Override
        public synchronized void editService(String host, String folder, String serviceName, JSONObject serviceConfig) throws Exception {
            JSONObject current = services.get(key(folder, serviceName));
            if (null == current) {
                throw new IllegalArgumentException("no service " + serviceName);
            }
            serviceConfig.getJSONObject("adminServiceInfo").put("status", current.getJSONObject("adminServiceInfo").optString("status"));
            services.put(key(folder, serviceName), serviceConfig);
        }

        @Override
        public synchronized JSONObject getService(String host, String folderName, String serviceName) {
            return services.get(key(folderName, serviceName));
        }

        @Override
        public synchronized JSONObject getServices(String host) {
            JSONObject result = new JSONObject();
            services.values().forEach(service -> result.put(name(service), service));
            return result;
        }

        @Override
        public synchronized boolean addItemRelationship(String fromServiceName, String toServiceName, String relationshipType, String token, String referer) {
            if (null == services.get(key(null, fromServiceName)) || null == services.get(key(null, toServiceName))) {
                return false;
            }
            itemRelationships.add(new String[]{fromServiceName, toServiceName, relationshipType});
            return true;
        }

        public synchronized List<String[]> getItemRelationships() {
            return new ArrayList<>(itemRelationships);
        }

        @Override
        public boolean servicesRepositoryAvailable() {
            throw new UnsupportedOperationException("this host keeps its services in memory");
        }

        @Override
        public void createEmptyServicesRepository() {
            throw new UnsupportedOperationException("this host keeps its services in memory");
        }

        @Override
        public boolean isCorrectServicesRepository(String host, String folderName, String serviceName, String kgsVersion) {
            throw new UnsupportedOperationException("this host keeps no versions");
        }

        @Override
        public void storeKGSVersion(String host, String folderName, String serviceName, String kgsVersion) {
            throw new UnsupportedOperationException("this host keeps no versions");
        }

        @Override
        public synchronized void close() {
            closed = true;
        }

        public synchronized boolean isClosed() {
            return closed;
        }

        @Override
        public synchronized boolean stopService(String host, String folder, String serviceName) {
            return setStatus(folder, serviceName, "stopped");
        }

        @Override
        public synchronized boolean startService(String host, String folder, String serviceName) {
            return setStatus(folder, serviceName, "started");
        }

        private boolean setStatus(String folder, String serviceName, String status) {
            JSONObject service = services.get(key(folder, serviceName));
            if (null != service) {
                service.getJSONObject("adminServiceInfo").put("status", status);
            }
            return null != service;
        }

        @Override
        public synchronized void clearCache(String host) {
            cache.clear();
        }

        @Override
        public synchronized void clearServiceCache(String host, String folderName, String serviceName) {
            cache.remove(key(folderName, serviceName));
        }

        public synchronized boolean isCached(String folderName, String serviceName) {
            return cache.containsKey(key(folderName, serviceName));
        }

        @Override
        public synchronized void lockService(String host, String folderName, String serviceName) throws JavaKGSServiceLockedException {
            if (!locked.add(key(folderName, serviceName))) {
                throw new JavaKGSServiceLockedException(esriKnowledgeServiceLogCode.SERVICE_LOCKED);
            }
        }

        @Override
        public synchronized void unlockService(String host, String folderName, String serviceName) {
            locked.remove(key(folderName, serviceName));
        }

        public synchronized boolean isLocked(String folderName, String serviceName) {
            return locked.contains(key(folderName, serviceName));
        }
    }

    /**
     * Datasources by name, each a definition with its name and optional login and password. The
     * system datasource is there from the start.
     */
    public static final class DatasourceManager implements IKGSDatasourceManager {
        private final Map<String, JSONObject> definitions = new LinkedHashMap<>();
        private final Map<String, DataSource> datasources = new LinkedHashMap<>();
        private final DataSource systemDatasource;

        public DatasourceManager() {
            this.systemDatasource = new GraphDataSource(new JSONObject().put("name", "system"));
        }

        /**
         * A manager without a system datasource.
         */
        public DatasourceManager(boolean withSystemDatasource) {
            this.systemDatasource = withSystemDatasource ? new GraphDataSource(new JSONObject().put("name", "system")) : null;
        }

        @Override
        public synchronized DataSource getDatasource(String repository, String sourceName, boolean readOnly) {
            return datasources.get(sourceName);
        }

        @Override
        public synchronized Set<String> getDatasourceNames(String repository) {
            return new HashSet<>(definitions.keySet());
        }

        @Override
        public synchronized void storeDatasource(String repository, JSONObject datasourceDefinition) {
            definitions.put(datasourceDefinition.getString("name"), datasourceDefinition);
            datasources.put(datasourceDefinition.getString("name"), new GraphDataSource(datasourceDefinition));
        }

        @Override
        public synchronized void deleteDatasource(String repository, String sourceName) {
            definitions.remove(sourceName);
            datasources.remove(sourceName);
        }

        @Override
        public synchronized void refreshDatasources(String repository) {
            definitions.keySet().forEach(name -> refreshDatasource(repository, name));
        }

        @Override
        public synchronized void refreshDatasource(String repository, String datasourceName) {
            JSONObject definition = definitions.get(datasourceName);
            if (null != definition) {
                datasources.put(datasourceName, new GraphDataSource(definition));
            }
        }

        @Override
        public synchronized void createEmptyDatasourceRepository() {
            definitions.clear();
            datasources.clear();
        }

        @Override
        public DataSource getSystemDatasource() throws Exception {
            if (null == systemDatasource) {
                throw new IllegalStateException("no system datasource");
            }
            return systemDatasource;
        }
    }

    /**
     * Hands out connections to the in-memory graph database; when the definition has a login and
     * password, connecting with other credentials fails.
     */
    public static final class GraphDataSource implements DataSource {
        private final JSONObject definition;

        public GraphDataSource(JSONObject definition) {
            this.definition = definition;
        }

        @Override
        public Connection getConnection() {
            return ArangoConnection.open();
        }

        @Override
        public Connection getConnection(String username, String password) throws SQLException {
            if (definition.has("login") && !(definition.getString("login").equals(username) && definition.optString("password").equals(password))) {
                throw new SQLException("invalid credentials for " + definition.getString("name"));
            }
            return ArangoConnection.open();
        }

        @Override
        public PrintWriter getLogWriter() {
            return null;
        }

        /**
         * The writer is dropped, so getLogWriter keeps returning null, whereas under the
         * DataSource contract setLogWriter sets the writer that getLogWriter then returns.
         */
        @Override
        public void setLogWriter(PrintWriter out) {
        }

        /**
         * The timeout is ignored and getLoginTimeout stays 0, the JDBC value for the system
         * default or no timeout, whereas DataSource.setLoginTimeout sets the longest wait for a
         * connection, which getLoginTimeout then reports.
         */
        @Override
        public void setLoginTimeout(int seconds) {
        }

        @Override
        public int getLoginTimeout() {
            return 0;
        }

        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            throw new SQLFeatureNotSupportedException();
        }

        /**
         * Throws even when asked for DataSource, which this class implements, whereas the JDBC
         * Wrapper contract returns the object itself in that case.
         */
        @Override
        public <T> T unwrap(Class<T> type) throws SQLException {
            throw new SQLException("not a wrapper");
        }

        /**
         * Answers false even for DataSource, whereas the JDBC Wrapper contract answers true when
         * the object implements the given interface.
         */
        @Override
        public boolean isWrapperFor(Class<?> type) {
            return false;
        }
    }

    /**
     * Jobs by id, each with its parameters, status, messages and result.
     */
    public static final class EnvironmentManager implements IKGSEnvironmentManager {
        private final Map<String, JSONObject> jobs = new LinkedHashMap<>();

        @Override
        public InputStream getUploadedItemAsStream(String reqId) {
            throw new UnsupportedOperationException("this host keeps no uploaded items");
        }

        @Override
        public JSONObject getUploadedItemInfo(String reqId) {
            throw new UnsupportedOperationException("this host keeps no uploaded items");
        }

        @Override
        public synchronized String createJob(Map<String, String> params) {
            String jobId = UUID.randomUUID().toString();
            jobs.put(jobId, new JSONObject().put("params", new JSONObject(params)).put("status", "new").put("messages", new JSONArray()));
            return jobId;
        }

        @Override
        public synchronized void updateJobStatus(String jobId, String status) {
            job(jobId).put("status", status).getJSONArray("messages").put("status: " + status);
        }

        @Override
        public synchronized String getJobStatus(String jobId) {
            return job(jobId).getString("status");
        }

        @Override
        public synchronized String[] getJobMessages(String jobId) {
            JSONArray messages = job(jobId).getJSONArray("messages");
            String[] result = new String[messages.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = messages.getString(i);
            }
            return result;
        }

        @Override
        public synchronized void setJobResult(String jobId, Object result) {
            job(jobId).put("result", result);
        }

        @Override
        public synchronized Object getJobResult(String jobId) {
            return job(jobId).opt("result");
        }

        @Override
        public synchronized void cancelJob(String jobId) {
            updateJobStatus(jobId, "cancelled");
        }

        @Override
        public synchronized void deleteJob(String jobId) {
            jobs.remove(jobId);
        }

        private JSONObject job(String jobId) {
            JSONObject job = jobs.get(jobId);
            if (null == job) {
                throw new IllegalArgumentException("no job " + jobId);
            }
            return job;
        }
    }
}
