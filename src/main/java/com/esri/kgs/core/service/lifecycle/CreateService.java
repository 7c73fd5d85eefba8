/*
 * Builds a knowledge graph service from a JSON service definition. execute first runs
 * validateConnections, which fills serviceName, databaseID and serviceParameters; every later step
 * reads these fields, so that call must come first. It then either creates the graph database
 * (system managed) or opens an existing one, and creates the matching system database.
 * ArcGIS-managed data next gets search enabled and the document entity and relationship types
 * created; user-managed data only gets the default search index, and only when its flag is set.
 * The driver capabilities are built last, and getServiceDefinition reads them, so it only works
 * after a successful execute. JSON keys and fixed values come from a cached string table read
 * through decryptString.
 */
package com.esri.kgs.core.service.lifecycle;

import com.arangodb.entity.StreamTransactionEntity;
import com.esri.arcgis.protobuf.graph.AddNamedTypesResponse;
import com.esri.kgs.common.Constants;
import com.esri.kgs.common.exception.KGSExceptionUtils;
import com.esri.kgs.common.exception.esriCommonLogCode;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.core.update.definition.EnableSearch;
import com.esri.kgs.core.util.CoreUtils;
import com.esri.kgs.core.util.NamedObjectTypeUtilsInternal;
import com.esri.kgs.core.util.ServiceDefUtil;
import com.esri.kgs.datamodel.exception.DataModelException;
import com.esri.kgs.datamodel.helper.GraphDataModelHelper;
import com.esri.kgs.datamodel.parameters.DefaultSearchIndexInfo;
import com.esri.kgs.datamodel.parameters.ServiceParameters;
import com.esri.kgs.datamodel.types.DocumentEntityTypeInfo;
import com.esri.kgs.datamodel.types.IDMappingInfo;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.datamodel.types.ISearchIndex;
import com.esri.kgs.datamodel.types.SearchPropertySet;
import com.esri.kgs.datamodel.types.esriGraphNamedObjectType;
import com.esri.kgs.datamodel.types.esriNamedTypeCategory;
import com.esri.kgs.graph.driver.Util.DriverCapabilitiesUtils;
import com.esri.kgs.graph.driver.Util.SchemaUtil;
import com.esri.kgs.graph.driver.Util.ServiceCapabilities;
import com.esri.kgs.graph.driver.data.access.IDataDefinition;
import com.esri.kgs.graph.driver.data.access.IGraphConnection;
import com.esri.kgs.graph.driver.data.access.IGraphDatabase;
import com.esri.kgs.graph.driver.data.access.IGraphTransaction;
import com.esri.kgs.graph.driver.data.access.SystemStorageType;
import com.esri.kgs.graph.driver.data.access.TransactionConfig;
import com.esri.kgs.graph.driver.data.access.TransactionType;
import com.esri.kgs.graph.driver.esriGraphDriverType;
import com.esri.kgs.graph.driver.exception.GraphConnectionException;
import com.esri.kgs.graph.driver.exception.GraphDatabaseException;
import com.esri.kgs.util.Utils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Take a service definition as JSON and carry out the required steps to create
 * a graph service.  Will create system database, typically give all
 * documentation type graph elements, may initiate AGM database or
 * configuration.
 *
 */
public final class CreateService {

    // Logger
    private static final Logger logger;

    //Constructor parameters
    private final JSONObject serviceDefinition;
    /**
     * When true, execute creates a new database instead of reusing one. It is also the fallback
     * answer for ArcGIS-managed data when the definition does not state it, and
     * validateSystemManaged requires ArcGIS-managed data whenever it is true.
     */
    private final boolean systemManaged;
    /**
     * Raw template text. formatDocumentTemplate first places it into a fixed outer pattern, then
     * fills it with the twenty document type names and aliases.
     */
    private final String documentStorageTemplate;
    
    // Execution Results
    private final Set<String> createdSearchIndexes = new HashSet<>();
    /**
     * Filled by createDocumentTypes before the types are actually created, so after a failed
     * creation it can still hold the two names that were attempted.
     */
    private final Set<String> createdTypeNames = new HashSet<>();
    /**
     * Holds an empty string until validateConnections reads it from the definition. It names the
     * graph database and is the base for the derived system database name.
     */
    private String databaseID;
    private String serviceName;
    /**
     * Stays null until buildServiceParameters runs inside validateConnections. Every later step,
     * and getServiceDefinition, dereferences it.
     */
    private ServiceParameters serviceParameters;
    /**
     * Assigned only at the end of a successful execute.
     */
    private ServiceCapabilities capabilities;

    /**
     * Only stores the inputs and starts both identifiers as empty strings. No validation or
     * database work happens until execute.
     */
    public CreateService(JSONObject serviceDefinition,
                         boolean systemManaged,
                         String documentStorageTypeDefsTemplate) {
        this.databaseID = "";
        this.serviceName = "";
        this.serviceDefinition = serviceDefinition;
        this.systemManaged = systemManaged;
        this.documentStorageTemplate = documentStorageTypeDefsTemplate;
    }

    /**
     * Returns the field itself rather than a copy, so callers see later additions and can change
     * the set.
     */
    public Set<String> getCreatedSearchIndexes() {
        return createdSearchIndexes;
    }

    /**
     * Returns the live set. It holds the document entity and has-documents relationship names when
     * the ArcGIS-managed path ran, and is empty otherwise.
     */
    public Set<String> getCreatedTypeNames() {
        return createdTypeNames;
    }

    /**
     * Holds an empty string before execute has read the definition.
     */
    public String getDatabaseID() {
        return databaseID;
    }

    /**
     * Holds an empty string until validateConnections reads the service name. Error logging in
     * execute uses this value, so early failures are logged with an empty name.
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Builds the stored form of the definition. toMap turns nested objects into plain maps and the
     * constructor wraps them again, so the changes below never touch serviceDefinition. Three
     * input-only keys are removed. The resolved capabilities and the two resolved flags are added,
     * one fixed value is set inside the nested document info object, and the first removed key is
     * put back with the resolved ArcGIS-managed value, which may have been defaulted rather than
     * read.
     */
    public JSONObject getServiceDefinition() {
        JSONObject result = new JSONObject(serviceDefinition.toMap());
        // remove properties that should not be added to the service definition
        result.remove(decryptString(-16651, 25829));
        result.remove(decryptString(-16650, 7757));
        result.remove(decryptString(-16661, -20659));
        // add properties that will be added to the service definition
        result.put(decryptString(-16680, 11168), capabilities.write());
        result.put(decryptString(-16669, 28477), serviceParameters.getDefaultSearchIndexInfo().canAddDefaultSearchIx());
        result.put(decryptString(-16721, 2819), serviceParameters.getDocumentEntityTypeInfo().canAddDocuments());
        // Include updated document info
        JSONObject documentInfo = result.getJSONObject(decryptString(-16727, -4234));
        documentInfo.put(decryptString(-16696, -12540), decryptString(-16703, 17362));
        // Same key as the first removal above. The value written is the resolved boolean, so a
        // system-managed definition that omitted the key now records true.
        result.put(decryptString(-16651, 25829), serviceParameters.isArcGISManagedData());
        return result;
    }

    /**
     * Method to build the service based on the service definition provided.
     *
     * The method is not idempotent and calling multiple times will result on an
     * exception being thrown if the database name in the service define already
     * exists.
     *
     * @param graphConnection the connection to the Arango DB to build graph
     *        service on
     * @param systemConnection the connection to the Arango DB containing the
     *        system information for the graph service.
     *
     *
     * @exception KnowledgeServiceException exception is thrown when the
     *            service could not be created
     */
    public void execute(IGraphConnection graphConnection, IGraphConnection systemConnection) throws KnowledgeServiceException {
        // Order matters. Validation fills the shared fields, the graph database must exist before
        // the system database is created against it, and configuration needs both databases.
        // Nothing created before a failure is removed here.
        try {
            validateConnections(graphConnection, systemConnection);
            IGraphDatabase graphDatabase;
            // A system-managed service gets a fresh database with single edge collection system
            // storage. Otherwise an existing database is opened and checked for durable identifier
            // support and, for ArcGIS-managed data, emptiness.
            if (systemManaged) {
                graphDatabase = createDatabase(graphConnection);
            } else {
                graphDatabase = getExistingDatabase(graphConnection);
            }
            // The system database is created for both paths. Its name is derived from databaseID,
            // and that name is what checkDatabaseNameConflict tested earlier.
            IGraphDatabase systemDatabase = createSystemDatabase(systemConnection, graphDatabase);
            // ArcGIS-managed data always gets search plus document types, because
            // validateArcGISManagedParameters has already required both flags. User-managed data
            // gets only the default search index, and only when its flag is true.
            if (serviceParameters.isArcGISManagedData()) {
                configureDatabases(graphDatabase, systemDatabase);
            } else {
                enableDefaultSearchIndex(graphDatabase);
            }
            ServiceCapabilities.Builder caps = ServiceCapabilities.newBuilder();
            // The driver behind the graph database fills the builder. The built result is later
            // written into the stored definition by getServiceDefinition.
            graphDatabase.composeDriverCapabilities(caps);
            this.capabilities = caps.build();

        } catch (KnowledgeServiceException e) {
            // Errors that are already service errors keep their own log code. Any other exception
            // is wrapped below under CREATE_SERVICE_ERROR with the original as cause.
            logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
            throw e;
        } catch (Exception e) {
            logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_ERROR, e);
        }
    }
    
    /*
     * ----------------------------------------------------------------------------
     *
     * Validation
     *
     * ----------------------------------------------------------------------------
     */

    private void validateConnections(IGraphConnection graphConnection, IGraphConnection systemConnection) throws KnowledgeServiceException, GraphConnectionException, DataModelException {
        // Unknown top-level properties are rejected before anything else is read, so a misspelled
        // key fails here and is not silently defaulted later.
        CoreUtils.validateServiceDefProperties(serviceDefinition, Constants.LEGAL_SERVICE_PROPERTIES);
        serviceName = ServiceDefUtil.getServiceName(serviceDefinition);
        validateServiceName(serviceName);
        databaseID = ServiceDefUtil.getDatabaseName(serviceDefinition);
        validateDatabaseName(databaseID, serviceName);
        // The conflict check runs before either connection is validated. Running execute a second
        // time with the same database name therefore fails here, because the system database from
        // the first run exists.
        checkDatabaseNameConflict(systemConnection, databaseID, serviceName);
        graphConnection.validate();
        systemConnection.validate();

        // The driver type comes from the database handle for databaseID. serviceParameters records
        // it, which is why the parameters can only be built after the connection lookup.
        IGraphDatabase database = graphConnection.getDatabase(databaseID);
        
        esriGraphDriverType driverType = database.getDriverType();
        serviceParameters = buildServiceParameters(driverType);
        // Parameter checks come last because they need the parsed parameters and, for user-managed
        // data, the graph connection to validate the identifier field name.
        validateServiceParameters(serviceParameters, systemManaged, graphConnection);
    }

    private void validateServiceName(String serviceName) throws KnowledgeServiceException {
        // A service name containing a space is rejected with SERVICE_NAME_CANNOT_HAVE.
        if (serviceName.contains(" ") ) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.SERVICE_NAME_CANNOT_HAVE);
        }
        if (serviceName.contains("") ) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.SERVICE_NAME_CANNOT_HAVE);
        }
        if (serviceName.contains("") ) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.SERVICE_NAME_CANNOT_HAVE);
        }
    }
    
    private void validateDatabaseName(String databaseName, String serviceName) throws KnowledgeServiceException {
        // The service name, not the database name, is passed to the exception so the error message
        // refers to what the caller supplied.
        if (!CoreUtils.isDatabaseNameSupported(databaseName)) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_UNSUPPORTED_SERVICE_NAME, serviceName);
        }
    }
    
    /**
     * Checks run in a fixed order, so the first failing rule decides the error code. The
     * system-managed rule comes before the identifier mapping, the user-managed rules, the method
     * hint, the ArcGIS-managed rules and finally the spatial reference.
     */
    private void validateServiceParameters(ServiceParameters serviceParameters, boolean isSystemManaged, IGraphConnection graphConnection) throws KnowledgeServiceException, DataModelException {
        IDMappingInfo idMappingInfo = serviceParameters.getIDMappingInfo();
        validateSystemManaged(serviceParameters, isSystemManaged);
        validateIdMappingInfo(idMappingInfo);
        validateUserManagedParameters(serviceParameters, graphConnection, idMappingInfo.getIdentifier());
        // The hint has already been resolved by parseMethodHint, so an absent hint reaches this
        // check as one of that method's defaults.
        validatePropertyValue(idMappingInfo.getMethodHint());
        validateArcGISManagedParameters(serviceParameters, idMappingInfo);
        // buildServiceParameters defaults a missing WKID to 4326, and 4326 is also the only value
        // this check accepts.
        validateSpatialReference(serviceParameters.getSpatialReferenceWKID());
    }
    
    private void checkDatabaseNameConflict(IGraphConnection systemConnection, String databaseName, final String serviceName) throws KnowledgeServiceException {
        // The system database name is derived from the requested database name, so two services
        // with the same database name collide here.
        String systemDBName = Utils.getSystemDBName(databaseName);
        try {
            // An existing system database means the name is already in use.
            if (systemConnection.databaseExists(systemDBName)) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_ERROR_DATABASE_NAME_CONFLICT, serviceName);
            }
        } catch (GraphConnectionException ex) {
            // A connection failure during the existence test is reported with the same conflict
            // code, with the connection error attached as cause.
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_ERROR_DATABASE_NAME_CONFLICT, ex, serviceName);
        }
    }

    /*
     * ----------------------------------------------------------------------------
     *
     *
     * Parsing the service definition to form the service parameters
     *
     *
     * ----------------------------------------------------------------------------
     */

    private ServiceParameters buildServiceParameters(esriGraphDriverType driverType) throws KnowledgeServiceException{
        // The ArcGIS-managed flag is read first because the identifier mapping, document info and
        // default search index all use it as their default. Any failure, including JSON errors, is
        // logged and replaced by CREATE_SERVICE_ERROR_DECODING_SERVICE_PARAMS. The original
        // exception is only logged, not attached.
        try {
            boolean isArcGISManagedData = readArcGISManagedData();
            ServiceParameters result = ServiceParameters.newBuilder()
                    .isArcGISManaged(isArcGISManagedData)
                    .withIDMappingInfo(buildIdMappingInfo(isArcGISManagedData))
                    .withDocumentEntityTypeInfo(buildDocumentEntityTypeInfo(isArcGISManagedData))
                    .withDefaultSearchIndexInfo(buildDefaultSearchIndexInfo(isArcGISManagedData))
                    .withSpatialReferenceWKID(getSpatialReferenceWKID())
                    .withGraphDriverType(driverType.getImplementation())
                    .build();
            return result;
        } catch (Exception ex) {
            logger.severe(KGSExceptionUtils.loggableMessage(ex, serviceName));
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_ERROR_DECODING_SERVICE_PARAMS);
        }
    }

    /*
     * ----------------------------------------------------------------------------
     *
     *
     * Setting up of the database instance containing the graph service business
     *
     *
     * ----------------------------------------------------------------------------
     */

    private IGraphDatabase createDatabase(IGraphConnection graphConnection) throws KnowledgeServiceException {
        try {
            // The returned database is cast to IDataDefinition to create system storage, so the
            // driver's database object must implement both interfaces. A failed cast is wrapped
            // like any other error.
            IGraphDatabase database = graphConnection.createDatabase(databaseID);
            IDataDefinition definition = (IDataDefinition) database;
            definition.createSystemStorage(SystemStorageType.SINGLE_EDGE_COLLECTION);
            return database;
        } catch (Exception ex) {
            logger.severe(KGSExceptionUtils.loggableMessage(ex, serviceName));
            throw new KnowledgeServiceException(ex);
        }
    }

    private IGraphDatabase getExistingDatabase(IGraphConnection graphConnection) throws KnowledgeServiceException {
        
        try {
            // The database is only looked up here, not created. The checks below use the driver's
            // capabilities and the database contents.
            IGraphDatabase db = graphConnection.getDatabase(databaseID);
            
            //Native identifiers require durable ID support from the driver
            if (serviceParameters.getIDMappingInfo().hasNativeID() &&
                !DriverCapabilitiesUtils.supportsDurableID(db)) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_ID_NOT_COMPATIBLE);
            }
            
            //ArcGIS managed data requires an empty database
            if (serviceParameters.isArcGISManagedData() &&
                !(db.isEmpty())) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_MANAGED_DB_NOT_EMPTY, serviceName);
            }
            return db;
        } catch (Exception ex) {
            logger.severe(KGSExceptionUtils.loggableMessage(ex, serviceName));
            throw new KnowledgeServiceException(ex);
        }
    }
    
    private IGraphDatabase createSystemDatabase(IGraphConnection systemConnection, IGraphDatabase db) throws DataModelException, GraphDatabaseException {
        try {
            // The system database is registered through the shared system database helper, which
            // is given databaseID and the parsed parameters. It is opened through systemConnection
            // only after creation.
            Utils.getSystemDB().createNewSystemDB(databaseID, serviceParameters);
            
            //If the target database does not guarantee the uniqueness of a relationship
            //instance identifier, then an additional unique constraint needs to be 
            //enforced
            if (!DriverCapabilitiesUtils.supportsUniqueRelIdentifierIndex(db)) {
                Utils.getSystemDB().enableRelUniqueIdentifierConstraint(Utils.getSystemDBName(databaseID));
            }
        } catch (DataModelException dme) {
            throw dme;
        }

        //Open the newly created system database
        return systemConnection.getDatabase(Utils.getSystemDBName(databaseID));
    }

    /*
     * ----------------------------------------------------------------------------
     *
     *
     * Configure the newly created service to finish off setting of the instance
     * of accepting ArcGIS content into the service.
     *
     *
     * ----------------------------------------------------------------------------
     */

    private void configureDatabases(IGraphDatabase db, IGraphDatabase systemDB) throws KnowledgeServiceException {
        // enableSearch runs before createDocumentTypes because addSearchProperties, called from
        // it, looks for a non-relationship default search index in the data model. If none is
        // found it fails with DATAMODEL_EDIT_DEFAULT_SEARCH_INDEX_NOT_FOUND.
        try {
            enableSearch(db);
            createDocumentTypes(systemDB, db);
        } catch (Exception ex) {
            logger.severe(KGSExceptionUtils.loggableMessage(ex, serviceName));
            throw new KnowledgeServiceException(ex);
        }
    }

    private void enableDefaultSearchIndex(IGraphDatabase db) throws KnowledgeServiceException {
        try {
            // On the user-managed path search is optional. With the flag false this method does
            // nothing and createdSearchIndexes stays empty.
            if (serviceParameters.getDefaultSearchIndexInfo().canAddDefaultSearchIx()) {
                enableSearch(db);
            }
        } catch (Exception ex) {
            logger.severe(KGSExceptionUtils.loggableMessage(ex, serviceName));
            throw new KnowledgeServiceException(ex);
        }
    }

    private void enableSearch(IGraphDatabase db) throws KnowledgeServiceException {
        
        // The EnableSearch update is built for this database and service name. After it succeeds,
        // its index names are copied into createdSearchIndexes, which the getter exposes.
        EnableSearch updateEan = EnableSearch.createEnableSearch(db, this.serviceName);
        try {
            updateEan.updateFeature();
            // Names are recorded only after updateFeature returns, so a failed update adds nothing
            // to the set.
            createdSearchIndexes.addAll(updateEan.getSearchIxNames());
        } catch (KnowledgeServiceException ex) {
            logger.severe(KGSExceptionUtils.loggableMessage(ex, serviceName));
            throw ex;
        }
    }

    private void createDocumentTypes(IGraphDatabase systemDatabase, IGraphDatabase database) throws KnowledgeServiceException {
        // Both names are recorded before the types exist. A failure in the calls below leaves them
        // in createdTypeNames anyway.
        createdTypeNames.add(serviceParameters.getDocumentEntityTypeInfo().getDocumentEntityTypeName());
        createdTypeNames.add(serviceParameters.getDocumentEntityTypeInfo().getHasDocumentsRelTypeName());
        // The type-creation helper gets the system database, the graph database and the service
        // name. The types must exist before addSearchProperties adds the document entity's
        // properties to the search index.
        createDocumentStorageTypes(new NamedObjectTypeUtilsInternal(systemDatabase, database, null, serviceName, true));
        addSearchProperties(systemDatabase, database);
    }

    /**
     * Creates the document entity type and the has-documents relationship type
     * from the formatted document storage template.
     *
     * @param namedObjectTypeUtils The utility class used to create the named
     * types from the template.
     * @throws KnowledgeServiceException exception is thrown if the creation of
     * the document types has encountered an error.
     */

    private void createDocumentStorageTypes(NamedObjectTypeUtilsInternal namedObjectTypeUtils) throws KnowledgeServiceException {
        
        try {

            // The helper returns the protobuf-encoded add response as bytes, and parseFrom decodes
            // it. Template text comes from formatDocumentTemplate, which needs serviceParameters
            // to be set.
            byte[] response = namedObjectTypeUtils.createNamedTypesFromTemplate(formatDocumentTemplate());

            AddNamedTypesResponse.GraphNamedObjectTypeAddsResponse grpcResponse = AddNamedTypesResponse.GraphNamedObjectTypeAddsResponse.parseFrom(response);

            // Need to get the error state out of the grpc response.
            if (grpcResponse.hasError()) {
                String errorMessage = grpcResponse.getError().getErrorMessage();
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_DOCUMENT_STORAGE_TYPE_FAILED, new Exception(errorMessage));
            }

            // We need to match the add to a create document entity and
            // relationship type.
            if ((1 == grpcResponse.getEntityAddResultsCount()) &&
                 grpcResponse.getEntityAddResults(0).hasError()) {
                // Exactly one entity result carrying an error yields that error's message. Counts
                // above one are not inspected.
                String errorMessage = grpcResponse.getEntityAddResults(0).
                                            getError().getErrorMessage();
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_DOCUMENT_ENTITY_TYPE_FAILED, new Exception(errorMessage));
            }
            // An empty entity result list is also treated as failure, this time without a message.
            // For example, zero entity results and one clean relationship result fails here with
            // CREATE_DOCUMENT_ENTITY_TYPE_FAILED.
            if (0 == grpcResponse.getEntityAddResultsCount()) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_DOCUMENT_ENTITY_TYPE_FAILED);
            }

            // The same two rules are applied to the relationship results. One entity result
            // without error followed by zero relationship results ends with
            // CREATE_DOCUMENT_REL_TYPE_FAILED.
            if ((1 == grpcResponse.getRelationshipAddResultsCount()) &&
                 grpcResponse.getRelationshipAddResults(0).hasError()) {
                String errorMessage = grpcResponse.getRelationshipAddResults(0).
                                            getError().getErrorMessage();
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_DOCUMENT_REL_TYPE_FAILED, new Exception(errorMessage));
            }
            if (0 == grpcResponse.getRelationshipAddResultsCount()) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_DOCUMENT_REL_TYPE_FAILED);
            }

        } catch (Exception ex) {
            // Every failure, including the service errors thrown just above, is logged and wrapped
            // again in a new KnowledgeServiceException.
            logger.severe(KGSExceptionUtils.loggableMessage(ex, serviceName));
            throw new KnowledgeServiceException(ex);
        }
    }
    
    private void addSearchProperties(IGraphDatabase systemDB, IGraphDatabase db)
            throws KnowledgeServiceException {
        try {
            ServiceParameters params = serviceParameters;
            // Without the default search index flag there is no index to extend, so the method
            // returns before touching either database.
            if (!params.getDefaultSearchIndexInfo().canAddDefaultSearchIx()) {
                return;
            }
            // The data model is read from the system database registry under the graph database's
            // own ID.
            IGraphDataModel gdm = Utils.getSystemDB().getDataModel(db.getDatabaseID());
            GraphDataModelHelper gdmHelper = new GraphDataModelHelper(gdm);
            List<ISearchIndex> defaultSearchIndexes = gdmHelper.getDefaultSearchIndexes();
            // Takes the first default index whose supported category is not RELATIONSHIP, in the
            // helper's list order. A list holding only relationship indexes gives null, which is
            // then reported as not found.
            ISearchIndex defaultSearchIndexNode = defaultSearchIndexes.stream()
                .filter((ISearchIndex index) -> {
                    try {
                        // JSONException is unchecked, so rethrowing it here lets it escape the
                        // lambda and reach the outer catch, where it is wrapped like any other
                        // failure.
                        return index.getSupportedTypeCategory() != esriNamedTypeCategory.RELATIONSHIP;
                    } catch (JSONException ex) {
                        throw ex;
                    }
                }).findFirst().orElse(null);
            if (null == defaultSearchIndexNode) {
                throw new DataModelException(esriCommonLogCode.DATAMODEL_EDIT_DEFAULT_SEARCH_INDEX_NOT_FOUND);
            }
            DocumentEntityTypeInfo documentEntityTypeInfo = serviceParameters.getDocumentEntityTypeInfo();
            String documentEntityTypeName = documentEntityTypeInfo.getDocumentEntityTypeName();
            // Set.of throws on a null or duplicate element. If two of these five configured
            // property names are equal, for instance title and name both set to the same field,
            // creation fails here and is wrapped below.
            SearchPropertySet properties = new SearchPropertySet(documentEntityTypeName,
                    esriGraphNamedObjectType.ENTITY,
                    Set.of(
                            documentEntityTypeInfo.getNameProperty(),
                            documentEntityTypeInfo.getTitleProperty(),
                            documentEntityTypeInfo.getTextProperty(),
                            documentEntityTypeInfo.getKeywordsProperty(),
                            documentEntityTypeInfo.getMetadataProperty()
                    ));
            // The same property set is passed to the driver as a one-entry map keyed by the
            // document entity type name.
            Map<String, SearchPropertySet> propertyMap = Map.of(documentEntityTypeName, properties);
            // The system-side change runs in an exclusive transaction on the system database. One
            // collection is locked, with the configured lock timeout and an extended transaction
            // duration.
            IGraphTransaction txn = systemDB.getTransaction();
            txn.begin(new TransactionConfig.Builder()
                    .withExclusiveCollections(new String[]{decryptString(-16697, -23889)})
                    .withTransactionType(TransactionType.EXCLUSIVE)
                    .withLockTimeout(Constants.SEARCH_LOCK_TIMEOUT)
                    .extendTransactionDuration(true)
                    .build());
            // The driver's transaction object is cast to StreamTransactionEntity, so this path
            // expects a system database whose transactions are ArangoDB stream transactions.
            Utils.getSystemDB().addPropertiesToSearchIndex(databaseID,
                    defaultSearchIndexNode.getName(),
                    properties,
                    (StreamTransactionEntity) txn.getTransactionObject());
            // The system record is committed before the graph database index is updated. If
            // updateSearchIndex then fails, the committed system change stays in place.
            txn.commit();
            IDataDefinition dd = (IDataDefinition) db;
            // The graph database applies the same properties to the named index, using the data
            // model read above.
            dd.updateSearchIndex(defaultSearchIndexNode.getName(), gdm, propertyMap, new HashMap<>());
        } catch (Exception ex) {
            logger.severe(KGSExceptionUtils.loggableMessage(ex, serviceName));
            throw new KnowledgeServiceException(ex);
        }
    }

    /*
     * ----------------------------------------------------------------------------
     *
     *
     * Dissect the service definition as JSON into the constituent parts.
     *
     *
     * ----------------------------------------------------------------------------
     */

    private boolean readArcGISManagedData() throws KnowledgeServiceException {
        /*
         * Determine whether the service data is ArcGIS managed. If that cannot be
         * determined, a system managed service defaults to ArcGIS managed data.
         */
        try {
            // The flag comes from the definition. A missing or malformed value surfaces as one of
            // the two caught exceptions.
            return ServiceDefUtil.getArcGISManagedData(serviceDefinition);
        } catch (KnowledgeServiceException | JSONException ex) {
            // A system-managed service defaults to ArcGIS-managed data. A user-managed service
            // must state the flag, otherwise CREATE_SERVICE_ARCGIS_MANAGED_DATA_REQUIRED is
            // thrown.
            if (systemManaged) {
                return true;
            }
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_ARCGIS_MANAGED_DATA_REQUIRED, decryptString(-16722, 21871));
        }
    }

    private IDMappingInfo buildIdMappingInfo(boolean isArcGISManagedData) {
        try {
            // Only a KnowledgeServiceException, such as a missing service definition or identifier
            // section, selects a default. Other failures, for example getString on a missing
            // mappedTo entry, propagate to buildServiceParameters and become a decoding error.
            return parseIdMappingInfo(serviceDefinition, isArcGISManagedData);
        } catch (KnowledgeServiceException ex) {
            // The defaults follow the data mode. ArcGIS-managed data gets a managed identifier,
            // and anything else gets a native identifier.
            if (isArcGISManagedData) {
                return IDMappingInfo.createManagedIdentifier();
            }
            // default
            return IDMappingInfo.createNativeIdentifier();
        }

    }

    private IDMappingInfo parseIdMappingInfo(JSONObject serviceDefinition, boolean isArcGISManagedData) throws KnowledgeServiceException {

        // buildIdMappingInfo catches this exception and falls back to a default mapping.
        if (null == serviceDefinition) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_SERVICE_DEF_NULL);
        }

        if (!serviceDefinition.has(decryptString(-16704, -25360))) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_PARAMETER_NOT_FOUND, decryptString(-16650, 7757));
        }
        // getJSONObject throws JSONException when this entry is missing or is not an object. That
        // exception is not caught by buildIdMappingInfo.
        JSONObject identifierParameters = serviceDefinition.getJSONObject(decryptString(-16650, 7757));
        // optJSONObject returns null when the nested map is absent. The getString call on the next
        // line then needs it to be present.
        JSONObject identityMap = identifierParameters.optJSONObject(decryptString(-16655, 768));
        // mappedTo is mandatory: getString throws when it is absent.
        String mappedTo = identityMap.getString(decryptString(-16685, 9493));
        // The identifier is optional. optString gives an empty string when it is absent, which
        // validateIdMappingInfo treats as no identifier.
        String identifier = identityMap.optString(decryptString(-16690, 15436));
        // May be null. parseMethodHint handles a null properties object by falling back to the
        // default hint.
        JSONObject properties = identifierParameters.optJSONObject(decryptString(-16646, -28334));
        String methodHint = parseMethodHint(properties, isArcGISManagedData);
        return new IDMappingInfo(mappedTo, identifier, methodHint);
    }
    
    private String parseMethodHint(JSONObject properties, boolean isArcGISManagedData) {
        if (null != properties) {
            // An explicitly given hint always wins, whatever the data mode. optString with a null
            // default returns null only when the key is absent.
            String result = properties.optString(decryptString(-16649, 29442), null);
            if (null != result) {
                return result;
            }
            // Resolution is as follows: an explicit hint is used as given; otherwise
            // ArcGIS-managed data gets one fixed default and user-managed data gets the other. A
            // null properties object behaves the same as one without the hint key.
            if (isArcGISManagedData) {
                return decryptString(-16674, 26949);
            }
        } else if (isArcGISManagedData) {
            return decryptString(-16674, 26949);
        }
        return decryptString(-16673, -9677);
    }

    private DocumentEntityTypeInfo buildDocumentEntityTypeInfo(boolean isArcGISManagedData) throws KnowledgeServiceException, DataModelException {
        if (null == serviceDefinition) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_SERVICE_DEF_NULL);
        }
        try {
            // A missing document info section makes the parse throw, and the catch then builds the
            // info from an empty object. Every name then falls back to its default, and the
            // document flag still defaults to the ArcGIS-managed value.
            return parseDocumentEntityTypeInfo(serviceDefinition, isArcGISManagedData);
        } catch (KnowledgeServiceException | DataModelException ex) {
            return readDocumentEntityTypeInfo(serviceDefinition
                    .optBoolean(decryptString(-16692, -22614), 
                            isArcGISManagedData), new JSONObject());
        }
    }

    private DocumentEntityTypeInfo parseDocumentEntityTypeInfo(JSONObject serviceDefinition, boolean isArcGISManagedData) throws DataModelException, KnowledgeServiceException {

        if (null == serviceDefinition) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_SERVICE_DEF_NULL);
        }
        // Absence of the document info section is signalled as PARAMETER_NOT_FOUND so that
        // buildDocumentEntityTypeInfo can fall back to defaults.
        if (!serviceDefinition.has(decryptString(-16661, -20659))) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_PARAMETER_NOT_FOUND, decryptString(-16661, -20659));
        }

        // The document flag defaults to the ArcGIS-managed value when absent. A managed service
        // therefore allows documents unless it explicitly turns them off.
        return readDocumentEntityTypeInfo(serviceDefinition.optBoolean(decryptString(-16721, 2819), isArcGISManagedData),
                                          serviceDefinition.getJSONObject(decryptString(-16661, -20659)));
    }

    private DocumentEntityTypeInfo readDocumentEntityTypeInfo(boolean hasDocuments, JSONObject docInfo) throws DataModelException {

        JSONObject documentProperties;

        //Without a properties object the defaults apply
        if (null == docInfo.optJSONObject(decryptString(-16647, 12264))) {
            // Use an empty object
            documentProperties = new JSONObject();
        } else {
            documentProperties = docInfo.optJSONObject(decryptString(-16699, -7208));
        }
            
        // Each name and property is taken from the input when present and otherwise from its
        // default via optString(key, default). The result is never partially empty for a missing
        // key.
        DocumentEntityTypeInfo result =  DocumentEntityTypeInfo.newBuilder()
            .canAddDocuments(hasDocuments)
            .withDocumentEntityTypeName(docInfo.optString(decryptString(-16724, -29524), decryptString(-16684, -13819)))
            .withHasDocumentsRelTypeName(docInfo.optString(decryptString(-16694, 10458), decryptString(-16687, -12736)))
            .withHasDocumentsRelTypeAliasName(docInfo.optString(decryptString(-16702, -2643), decryptString(-16659, 31524)))
            // Document properties
            .withTextProperty(documentProperties.optString(decryptString(-16664, 26314), decryptString(-16688, 22515)))
            .withUrlProperty(documentProperties.optString(decryptString(-16670, 7253), decryptString(-16654, 18975)))
            .withKeywordsProperty(documentProperties.optString(decryptString(-16660, -5294), decryptString(-16665, 10983)))
            .withNameProperty(documentProperties.optString(decryptString(-16663, -19968), decryptString(-16689, 11411)))
            .withContentTypeProperty(documentProperties.optString(decryptString(-16675, 26309), decryptString(-16667, -11267)))
            .withContentTypePropertyAlias(documentProperties.optString(decryptString(-16681, 18125), decryptString(-16643, -4797)))
            .withTitleProperty(documentProperties.optString(decryptString(-16701, 21255), decryptString(-16668, -14296)))
            .withMetadataProperty(documentProperties.optString(decryptString(-16642, -22789), decryptString(-16676, 1998)))
            .withFileExtensionProperty(documentProperties.optString(decryptString(-16700, 23655), decryptString(-16679, 3531)))
            .withFileExtensionPropertyAlias(documentProperties.optString(decryptString(-16683, 6613), decryptString(-16698, -3535)))
            .build();

        return result;
    }

    private DefaultSearchIndexInfo buildDefaultSearchIndexInfo(boolean isArcGISManagedData) throws KnowledgeServiceException {
        if (null == serviceDefinition) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_SERVICE_DEF_NULL);
        }

        // The flag defaults to the ArcGIS-managed value, which validateArcGISManagedParameters
        // requires to be true for managed data. The index name is a fixed table value, not read
        // from the definition.
        boolean isDefaultSearchIndxCreated = serviceDefinition.optBoolean(decryptString(-16671, 17573), isArcGISManagedData);
        String searchIndexName = decryptString(-16658, -14370);
        return new DefaultSearchIndexInfo(isDefaultSearchIndxCreated, searchIndexName);
    }

    private int getSpatialReferenceWKID() throws KnowledgeServiceException {
        if (null == serviceDefinition) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_SERVICE_DEF_NULL);
        }

        // Two levels of default apply. A missing spatial reference object gives 4326, and an
        // object without the WKID entry also gives 4326.
        JSONObject spatialReferenceObject = serviceDefinition.optJSONObject(decryptString(-16672, 26620));
        if (null == spatialReferenceObject) {
            return 4326;
        }
        // optInt also returns the default when the value cannot be read as a number. Any other
        // value, for example 3857, is rejected later by validateSpatialReference.
        return spatialReferenceObject.optInt(decryptString(-16686, 12676), 4326);
    }


    /**
     * Validates the identifier mapping: mappedTo must be one of the two
     * supported values, a native identifier must not name an identifier
     * property and any other mapping requires one.
     *
     * @param info the identifier mapping information to validate
     */
    private void validateIdMappingInfo(IDMappingInfo info) throws KnowledgeServiceException {
        //mappedTo must be one of the supported values
        if ( !(info.getMappedTo().equals(decryptString(-16666, 18688)) ||
               info.getMappedTo().equals(decryptString(-16657, -6781))) ) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_INVALID_PROPERTY_VALUE, decryptString(-16641, 30809),
                    info.getMappedTo(),
                    StringUtils.join(List.of(decryptString(-16678, 15532), decryptString(-16691, -19102)), ""));
        }
        // StringUtils.isEmpty treats null and an empty string alike. An identifier left out of the
        // definition, which optString turns into an empty string, counts as missing here.
        if (info.hasNativeID() && !(StringUtils.isEmpty(info.getIdentifier()))) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_UNIQUE_IDENTIFIER_NOT_ALLOWED, decryptString(-16723, 3926), decryptString(-16691, -19102));
        }
        if (!info.hasNativeID() && StringUtils.isEmpty(info.getIdentifier())) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_UNIQUE_IDENTIFIER_REQUIRED, decryptString(-16723, 3926), decryptString(-16678, 15532));
        }
    }

    private void validateUserManagedParameters(ServiceParameters parameters, IGraphConnection graphConnection, String identifier) throws DataModelException, KnowledgeServiceException {
        if (!parameters.isArcGISManagedData()) {
            // Runs only for user-managed data. The identifier must be a legal field name in the
            // target database, and it is checked before any of the other user-managed rules.
            SchemaUtil.validateName(graphConnection.getDatabase(databaseID), identifier, SchemaUtil.Identifier.FIELD_NAME);
            // Documents cannot be enabled on user-managed data, even though the document flag may
            // have defaulted or been set explicitly.
            if (parameters.getDocumentEntityTypeInfo().canAddDocuments()) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.USER_MANAGED_DOCUMENTS_NOT_SUPPORTED);
            }
            if (serviceDefinition.has(decryptString(-16644, 3548))) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_ERROR_PROP_NOT_SUPPORTED_ON_USER_MANAGED, serviceName,
                        decryptString(-16661, -20659));
            }
            // Any editing capability in the definition is rejected for user-managed data. The
            // error lists all the editing capabilities.
            if (ServiceDefUtil.containsEditingCapabilities(serviceDefinition)) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_ERROR_EDITING_CAPABILITIES_NOT_SUPPORTED, serviceName,
                        ServiceDefUtil.ALL_EDITING_CAPABILITIES);
            }

            // optBoolean returns false for a missing key, so this property must be present and
            // true on user-managed data.
            if (!serviceDefinition.optBoolean(decryptString(-16662, -24325))) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_ERROR_INVALID_PROP_VALUE, serviceName, decryptString(-16653, -13705),
                        true);
            }
            // These two optional objects are allowed only on ArcGIS-managed data. Their presence
            // alone is enough to fail.
            if (null != serviceDefinition.optJSONObject(decryptString(-16645, 8655))) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_ERROR_PROP_NOT_SUPPORTED_ON_USER_MANAGED, serviceName,
                        Constants.DATE_FIELDS_TIME_REF_PROPS);
            }
            if (null != serviceDefinition.optJSONObject(decryptString(-16656, 20287))) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_ERROR_PROP_NOT_SUPPORTED_ON_USER_MANAGED, serviceName,
                        decryptString(-16693, -19127));
            }
        }

    }

    private void validatePropertyValue(String methodHint) throws KnowledgeServiceException {
        // An empty hint or either of the two fixed values passes. Any other string fails with
        // CREATE_SERVICE_INVALID_PROPERTY_VALUE, which names the two allowed values.
        if (methodHint.isEmpty() || methodHint.equals(decryptString(-16677, 13710))) {
        } else if (methodHint.equals(decryptString(-16695, -21749))) {
        } else {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_INVALID_PROPERTY_VALUE, decryptString(-16682, -2621), methodHint,
                    StringUtils.join(List.of(decryptString(-16674, 26949), decryptString(-16673, -9677))));
        }
    }

    private void validateArcGISManagedParameters(ServiceParameters parameters, IDMappingInfo idMappingInfo) throws KnowledgeServiceException {
        // ArcGIS-managed data must have documents and a default search index. Because both flags
        // default to true for managed data, only an explicit false reaches these errors.
        if (parameters.isArcGISManagedData()) {
            if (!parameters.getDocumentEntityTypeInfo().canAddDocuments()) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_MANAGED_DATA_REQUIRES_DOCUMENTS);
            }
            if (!parameters.getDefaultSearchIndexInfo().canAddDefaultSearchIx()) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_MANAGED_DATA_REQUIRES_DEFAULT_SEARCH_IX);
            }
            // Managed data cannot use native identifiers. buildIdMappingInfo's managed default
            // therefore passes this check, while an explicit native mapping does not.
            if (idMappingInfo.hasNativeID()) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_ID_NOT_COMPATIBLE_ESRI_MANAGED, decryptString(-16691, -19102));
            }

            // The identifier must equal one fixed table value exactly. An empty identifier fails
            // here unless validateIdMappingInfo has already rejected it.
            if (!idMappingInfo.getIdentifier().equals(decryptString(-16648, -29183))) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_MANAGED_DATA_REQUIRES_GLOBALID_ID_MAPPING);
            }
        }
    }
    
    private void validateSystemManaged(ServiceParameters parameters, boolean isSystemManaged) throws KnowledgeServiceException {
        // A system-managed service must hold ArcGIS-managed data. readArcGISManagedData makes this
        // the default, so only an explicit false fails.
        if (isSystemManaged) {
            if (!parameters.isArcGISManagedData()) {
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_SERVICE_SYSTEM_MANAGED_MUST_BE_ESRI_MANAGED);
            }
        }
    }

    private void validateSpatialReference(int wkid) throws KnowledgeServiceException {
        // Only WKID 4326 is accepted, and the rejected value is passed to the error.
        if (wkid != 4326) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.SPATIAL_REFERENCE_NOT_SUPPORTED, wkid);
        }
    }

    private String formatDocumentTemplate() {
        // First pass: the template is inserted as an argument, and MessageFormat does not reparse
        // argument text. Any {n} placeholders in the template therefore survive this pass and are
        // filled by the second format below.
        String docTemplate1 = MessageFormat.format(decryptString(-16652, -9938), this.documentStorageTemplate);
        DocumentEntityTypeInfo docInfo = serviceParameters.getDocumentEntityTypeInfo();
        // Positions here fix the template placeholders. The entity type name is {0}, its alias
        // {1}, then each property and its alias from {2} to {17}, and the relationship type name
        // and alias are {18} and {19}. Reordering this array changes every generated type.
        Object[] args = {
                docInfo.getDocumentEntityTypeName(),
                docInfo.getDocumentEntityTypeAliasName(),
                docInfo.getNameProperty(),
                docInfo.getNamePropertyAlias(),
                docInfo.getTitleProperty(),
                docInfo.getTitlePropertyAlias(),
                docInfo.getUrlProperty(),
                docInfo.getUrlPropertyAlias(),
                docInfo.getTextProperty(),
                docInfo.getTextPropertyAlias(),
                docInfo.getKeywordsProperty(),
                docInfo.getKeywordsPropertyAlias(),
                docInfo.getContentTypeProperty(),
                docInfo.getContentTypePropertyAlias(),
                docInfo.getFileExtensionProperty(),
                docInfo.getFileExtensionPropertyAlias(),
                docInfo.getMetadataProperty(),
                docInfo.getMetadataPropertyAlias(),
                docInfo.getHasDocumentsRelTypeName(),
                docInfo.getHasDocumentsRelTypeAliasName()
        };
        // Second pass. MessageFormat treats single quotes in the pattern as escapes, so quoted
        // text in the template is not substituted.
        return MessageFormat.format(docTemplate1, args);
    }

    /**
     * Chunk table of 69 entries, built once in the static block. decodedStrings is a same-sized
     * cache that starts all null and is filled on first use of each index.
     */
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;
    static {

        // Unpack the string table from two packed blobs of length-prefixed chunks
        String[] table = new String[69];
        // Next free slot in the table. Each chunk read from the packed text fills one slot in
        // order.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first chunk. After each chunk, the char that follows it gives the next
        // chunk's length.
        char chunkLength = '\f';
        int pos = -1;
        int segment = -1;
        // Reads length-prefixed chunks from the first packed text, then switches once to a second
        // text with its own starting length. segment marks that the second text is in use, and the
        // loop stops after it.
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int n = chars.length;
            int j = 0;
            do {
                int mask;
                // Each char is XORed with a mask that cycles through seven fixed values by
                // position, restarting at position zero for every chunk.
                switch (j % 7) {
                    case 0 : mask = 44; break;
                    case 1 : mask = 77; break;
                    case 2 : mask = 109; break;
                    case 3 : mask = 99; break;
                    case 4 : mask = 96; break;
                    case 5 : mask = 5; break;
                    default : mask = 54; break;
                }
                chars[j] = (char) (chars[j] ^ mask);
                j++;
            } while (j < n);
            // Interned so that repeated lookups share one instance.
            table[count++] = new String(chars).intern();
            // When the chunk ends before the packed text does, the char at the new position is
            // taken as the next chunk's length, and reading resumes one char later.
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // segment is -1 while the first text is read and 0 for the second. Reaching the end of
            // the second text ends unpacking.
            if (segment == 0) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0011';
            pos = -1;
            segment = 0;
        }
        encodedStrings = table;
        decodedStrings = new String[69];
        // The logger is assigned at the end of the static block because it is a static final field
        // with no initializer.
        logger = Logger.getLogger(CreateService.class.getName());
    }
    /**
     * Returns table entry number (k1 XOR a fixed constant) masked to 16 bits. The first call for
     * an index decodes that entry using keys taken from k2 and caches the result, and later calls
     * return the cached string.
     */
    private static String decryptString(int k1, int k2) {

        // The mask keeps the index within 0 to 65535. Only results below 69 fit the table, so each
        // call site must pass a k1 that maps inside it.
        int idx = (k1 ^ 48877) & '\uffff';
        String z = decodedStrings[idx];
        if (z == null) {
            char[] value = encodedStrings[idx].toCharArray();
            int shift;
            // The low byte of the entry's first char selects one of 256 fixed byte values. That
            // value offsets both starting keys.
            switch( value[0] & 255) {
                case 0 : shift = 145; break;
                case 1 : shift = 7; break;
                case 2 : shift = 70; break;
                case 3 : shift = 242; break;
                case 4 : shift = 150; break;
                case 5 : shift = 119; break;
                case 6 : shift = 166; break;
                case 7 : shift = 73; break;
                case 8 : shift = 143; break;
                case 9 : shift = 156; break;
                case 10 : shift = 59; break;
                case 11 : shift = 94; break;
                case 12 : shift = 20; break;
                case 13 : shift = 207; break;
                case 14 : shift = 27; break;
                case 15 : shift = 159; break;
                case 16 : shift = 113; break;
                case 17 : shift = 82; break;
                case 18 : shift = 204; break;
                case 19 : shift = 214; break;
                case 20 : shift = 72; break;
                case 21 : shift = 199; break;
                case 22 : shift = 120; break;
                case 23 : shift = 197; break;
                case 24 : shift = 108; break;
                case 25 : shift = 121; break;
                case 26 : shift = 249; break;
                case 27 : shift = 34; break;
                case 28 : shift = 187; break;
                case 29 : shift = 215; break;
                case 30 : shift = 19; break;
                case 31 : shift = 238; break;
                case 32 : shift = 75; break;
                case 33 : shift = 107; break;
                case 34 : shift = 213; break;
                case 35 : shift = 201; break;
                case 36 : shift = 45; break;
                case 37 : shift = 78; break;
                case 38 : shift = 241; break;
                case 39 : shift = 162; break;
                case 40 : shift = 2; break;
                case 41 : shift = 167; break;
                case 42 : shift = 36; break;
                case 43 : shift = 177; break;
                case 44 : shift = 229; break;
                case 45 : shift = 85; break;
                case 46 : shift = 86; break;
                case 47 : shift = 0; break;
                case 48 : shift = 170; break;
                case 49 : shift = 192; break;
                case 50 : shift = 221; break;
                case 51 : shift = 254; break;
                case 52 : shift = 141; break;
                case 53 : shift = 252; break;
                case 54 : shift = 220; break;
                case 55 : shift = 30; break;
                case 56 : shift = 148; break;
                case 57 : shift = 6; break;
                case 58 : shift = 88; break;
                case 59 : shift = 134; break;
                case 60 : shift = 208; break;
                case 61 : shift = 61; break;
                case 62 : shift = 203; break;
                case 63 : shift = 157; break;
                case 64 : shift = 184; break;
                case 65 : shift = 77; break;
                case 66 : shift = 102; break;
                case 67 : shift = 202; break;
                case 68 : shift = 129; break;
                case 69 : shift = 106; break;
                case 70 : shift = 171; break;
                case 71 : shift = 95; break;
                case 72 : shift = 232; break;
                case 73 : shift = 28; break;
                case 74 : shift = 68; break;
                case 75 : shift = 198; break;
                case 76 : shift = 147; break;
                case 77 : shift = 186; break;
                case 78 : shift = 224; break;
                case 79 : shift = 51; break;
                case 80 : shift = 183; break;
                case 81 : shift = 154; break;
                case 82 : shift = 247; break;
                case 83 : shift = 25; break;
                case 84 : shift = 63; break;
                case 85 : shift = 189; break;
                case 86 : shift = 110; break;
                case 87 : shift = 24; break;
                case 88 : shift = 64; break;
                case 89 : shift = 105; break;
                case 90 : shift = 118; break;
                case 91 : shift = 29; break;
                case 92 : shift = 41; break;
                case 93 : shift = 153; break;
                case 94 : shift = 42; break;
                case 95 : shift = 93; break;
                case 96 : shift = 133; break;
                case 97 : shift = 152; break;
                case 98 : shift = 228; break;
                case 99 : shift = 234; break;
                case 100 : shift = 100; break;
                case 101 : shift = 140; break;
                case 102 : shift = 239; break;
                case 103 : shift = 90; break;
                case 104 : shift = 101; break;
                case 105 : shift = 240; break;
                case 106 : shift = 188; break;
                case 107 : shift = 245; break;
                case 108 : shift = 21; break;
                case 109 : shift = 191; break;
                case 110 : shift = 210; break;
                case 111 : shift = 132; break;
                case 112 : shift = 173; break;
                case 113 : shift = 58; break;
                case 114 : shift = 87; break;
                case 115 : shift = 49; break;
                case 116 : shift = 53; break;
                case 117 : shift = 9; break;
                case 118 : shift = 46; break;
                case 119 : shift = 128; break;
                case 120 : shift = 243; break;
                case 121 : shift = 175; break;
                case 122 : shift = 103; break;
                case 123 : shift = 124; break;
                case 124 : shift = 98; break;
                case 125 : shift = 196; break;
                case 126 : shift = 10; break;
                case 127 : shift = 96; break;
                case 128 : shift = 16; break;
                case 129 : shift = 83; break;
                case 130 : shift = 180; break;
                case 131 : shift = 62; break;
                case 132 : shift = 4; break;
                case 133 : shift = 99; break;
                case 134 : shift = 236; break;
                case 135 : shift = 144; break;
                case 136 : shift = 193; break;
                case 137 : shift = 142; break;
                case 138 : shift = 3; break;
                case 139 : shift = 211; break;
                case 140 : shift = 223; break;
                case 141 : shift = 1; break;
                case 142 : shift = 66; break;
                case 143 : shift = 84; break;
                case 144 : shift = 43; break;
                case 145 : shift = 126; break;
                case 146 : shift = 212; break;
                case 147 : shift = 190; break;
                case 148 : shift = 195; break;
                case 149 : shift = 48; break;
                case 150 : shift = 222; break;
                case 151 : shift = 111; break;
                case 152 : shift = 104; break;
                case 153 : shift = 155; break;
                case 154 : shift = 219; break;
                case 155 : shift = 12; break;
                case 156 : shift = 209; break;
                case 157 : shift = 185; break;
                case 158 : shift = 248; break;
                case 159 : shift = 8; break;
                case 160 : shift = 246; break;
                case 161 : shift = 216; break;
                case 162 : shift = 60; break;
                case 163 : shift = 92; break;
                case 164 : shift = 172; break;
                case 165 : shift = 178; break;
                case 166 : shift = 32; break;
                case 167 : shift = 65; break;
                case 168 : shift = 163; break;
                case 169 : shift = 116; break;
                case 170 : shift = 14; break;
                case 171 : shift = 55; break;
                case 172 : shift = 136; break;
                case 173 : shift = 40; break;
                case 174 : shift = 131; break;
                case 175 : shift = 17; break;
                case 176 : shift = 181; break;
                case 177 : shift = 97; break;
                case 178 : shift = 179; break;
                case 179 : shift = 56; break;
                case 180 : shift = 71; break;
                case 181 : shift = 112; break;
                case 182 : shift = 151; break;
                case 183 : shift = 158; break;
                case 184 : shift = 168; break;
                case 185 : shift = 69; break;
                case 186 : shift = 206; break;
                case 187 : shift = 218; break;
                case 188 : shift = 54; break;
                case 189 : shift = 35; break;
                case 190 : shift = 80; break;
                case 191 : shift = 137; break;
                case 192 : shift = 26; break;
                case 193 : shift = 161; break;
                case 194 : shift = 205; break;
                case 195 : shift = 244; break;
                case 196 : shift = 123; break;
                case 197 : shift = 79; break;
                case 198 : shift = 67; break;
                case 199 : shift = 52; break;
                case 200 : shift = 130; break;
                case 201 : shift = 253; break;
                case 202 : shift = 47; break;
                case 203 : shift = 37; break;
                case 204 : shift = 89; break;
                case 205 : shift = 11; break;
                case 206 : shift = 76; break;
                case 207 : shift = 127; break;
                case 208 : shift = 114; break;
                case 209 : shift = 146; break;
                case 210 : shift = 230; break;
                case 211 : shift = 13; break;
                case 212 : shift = 91; break;
                case 213 : shift = 122; break;
                case 214 : shift = 165; break;
                case 215 : shift = 5; break;
                case 216 : shift = 138; break;
                case 217 : shift = 160; break;
                case 218 : shift = 251; break;
                case 219 : shift = 22; break;
                case 220 : shift = 23; break;
                case 221 : shift = 33; break;
                case 222 : shift = 18; break;
                case 223 : shift = 149; break;
                case 224 : shift = 255; break;
                case 225 : shift = 217; break;
                case 226 : shift = 174; break;
                case 227 : shift = 125; break;
                case 228 : shift = 233; break;
                case 229 : shift = 38; break;
                case 230 : shift = 81; break;
                case 231 : shift = 15; break;
                case 232 : shift = 237; break;
                case 233 : shift = 39; break;
                case 234 : shift = 139; break;
                case 235 : shift = 117; break;
                case 236 : shift = 227; break;
                case 237 : shift = 50; break;
                case 238 : shift = 225; break;
                case 239 : shift = 235; break;
                case 240 : shift = 182; break;
                case 241 : shift = 164; break;
                case 242 : shift = 231; break;
                case 243 : shift = 44; break;
                case 244 : shift = 135; break;
                case 245 : shift = 57; break;
                case 246 : shift = 115; break;
                case 247 : shift = 176; break;
                case 248 : shift = 250; break;
                case 249 : shift = 31; break;
                case 250 : shift = 200; break;
                case 251 : shift = 169; break;
                case 252 : shift = 226; break;
                case 253 : shift = 74; break;
                case 254 : shift = 194; break;
                default : shift = 109; break;
            }
            int key1 = shift;
            // The starting key for even positions is the low byte of k2 minus the selected value,
            // wrapped into 0 to 255. For example, a low byte of 10 with a selected value of 20
            // gives -10, which becomes 246.
            int key2 = (k2 & 255) - key1;
            if (key2 < 0) {
                key2 += 256;
            }
            // The starting key for odd positions is built the same way from the second byte of k2.
            // Both keys therefore always start inside 0 to 255.
            int key3 = ((k2 & 65535) >>> 8) - key1;
            if (key3 < 0) {
                key3 += 256;
            }
            for (int i = 0; i < value.length; i++) {
                // Even and odd positions use separate keys, so the two key sequences evolve
                // independently.
                if ((i % 2) == 0) {
                    value[i] = (char) (value[i] ^ key2);
                    // After each char, its key is rotated right by three bits within one byte and
                    // XORed with the decoded char. Each key therefore depends on the chars already
                    // decoded at its own parity.
                    key2 = (((key2 >>> 3) | (key2 << 5)) ^ value[i]) & 255;
                } else {
                    value[i] = (char) (value[i] ^ key3);
                    key3 = (((key3 >>> 3) | (key3 << 5)) ^ value[i]) & 255;
                }
            }
            // Interned and stored in the cache, so each index is decoded at most once per
            // successful call.
            z = new String(value).intern();
            decodedStrings[idx] = z;
        }
        return z;
    }
}
