/*
 * Serves the operations of one knowledge graph service to a REST layer: describing the service,
 * querying and searching the graph or its meta graph, applying edits, reserving object IDs, and
 * changing the data model (named types, fields, indexes, domains, search indexes). Almost every
 * operation follows one path: check the caller held in the PortalUserInfo, look up the service
 * settings through Initializer by tenant id, folder and service name, obtain the system, graph or
 * meta connection, build RequestProperties through CoreUtils, and hand off to a GraphResource or
 * DataModelResource. Failures are logged, and most operations return them as serialized protobuf
 * error messages rather than throwing. Settings keys, privilege names and formats come from a
 * string table that the static initializer builds once and that decryptString reads on demand.
 */
package com.esri.kgs.core.rest.resources;

import com.esri.arcgis.protobuf.graph.AddDomainResponse;
import com.esri.arcgis.protobuf.graph.AddFieldsResponse;
import com.esri.arcgis.protobuf.graph.AddIndexesResponse;
import com.esri.arcgis.protobuf.graph.AddNamedTypesResponse;
import com.esri.arcgis.protobuf.graph.AddSearchIndexResponse;
import com.esri.arcgis.protobuf.graph.ApplyEditsResponse;
import com.esri.arcgis.protobuf.graph.DeleteDomainResponse;
import com.esri.arcgis.protobuf.graph.DeleteFieldResponse;
import com.esri.arcgis.protobuf.graph.DeleteIndexesResponse;
import com.esri.arcgis.protobuf.graph.DeleteNamedTypeResponse;
import com.esri.arcgis.protobuf.graph.DiscoverDataModelResponse;
import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.arcgis.protobuf.graph.QueryResponse;
import com.esri.arcgis.protobuf.graph.SyncDataModelResponseOuterClass;
import com.esri.arcgis.protobuf.graph.UpdateDomainResponse;
import com.esri.arcgis.protobuf.graph.UpdateFieldResponse;
import com.esri.arcgis.protobuf.graph.UpdateNamedTypeResponse;
import com.esri.arcgis.protobuf.graph.UpdateSearchIndexResponse;
import com.esri.kgs.common.exception.CommonException;
import com.esri.kgs.common.exception.KGSExceptionUtils;
import com.esri.kgs.core.Initializer;
import com.esri.kgs.core.decode.QueryPBFDecoder;
import com.esri.kgs.core.encode.SearchRequestEncoder;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.core.util.CoreUtils;
import com.esri.kgs.core.util.JsonAPIConsts;
import com.esri.kgs.core.util.QueryUtils;
import com.esri.kgs.core.util.ServiceDefUtil;
import com.esri.kgs.graph.driver.data.access.IGraphConnection;
import com.esri.kgs.graph.driver.data.access.IGraphDatabase;
import com.esri.kgs.graph.driver.query.GraphQuery;
import com.esri.kgs.graph.driver.request.QueryRequestProperties;
import com.esri.kgs.graph.driver.request.RequestProperties;
import com.esri.kgs.util.Utils;
import com.google.common.collect.ImmutableSet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.lang.NotImplementedException;
import org.json.JSONObject;

/**
 * Its instance fields are all final and set at construction. After class loading, the only state
 * this class writes itself is the static decryptedStrings cache.
 */
public final class RestKnowledgeServiceResource {

	/**
	 * Every entry written through this logger is at SEVERE level, either from a catch block or
	 * from a failed data model privilege check.
	 */
	private static final Logger logger = Logger.getLogger(RestKnowledgeServiceResource.class.getName());
	/**
	 * Assigned at the end of the static block, because its base name comes from decryptString,
	 * which needs both string arrays to be assigned first. describe reads the current version
	 * message from it.
	 */
	private static final ResourceBundle resourceBundle;
	/**
	 * Handles reading the data model and changing the schema: types, fields, indexes, domains and
	 * search indexes.
	 */
	private final DataModelResource dataModelResource = new DataModelResource();
	/**
	 * Handles graph queries, searches, edits and object ID reservation.
	 */
	private final GraphResource graphResource = new GraphResource();

	/**
	 * Holds the string table after unmaskPart has run on each part, in the order the static block
	 * read them. decryptString turns an entry into its final text.
	 */
	private static final String[] encryptedStrings;
	/**
	 * A lazy cache that runs parallel to encryptedStrings. A null slot means decryptString has not
	 * yet produced that entry.
	 */
	private static final String[] decryptedStrings;

	static {
		// Parts are written to strings[count++] in reading order, so the two packed blocks
		// together may hold at most 40 parts. A forty-first part would overflow this array.
		String[] strings = new String[40];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// The first part of a block has no length character in front of it, so its length is fixed
		// here: 13 for the first block and 3 for the second.
		int partLength = 13;
		// Starts at -1 because each pass first advances one place to step over a length character.
		// The first part has none, so -1 becomes 0.
		int position = -1;
		boolean lastBlock = false;
		while (true) {
			// Worked example: in the first pass, position becomes 0 and chars 0 to 12 are read.
			// Position then moves to 13, where the next length character sits. If that character's
			// value is 5, the next pass sets position to 14 and reads chars 14 to 18.
			position++;
			strings[count++] = unmaskPart(packed.substring(position, position + partLength));
			position += partLength;
			// When a part ends exactly at the end of the block, position equals packedLength and
			// the block is finished.
			if (position < packedLength) {
				// each following part is prefixed by its length
				partLength = packed.charAt(position);
				continue;
			}
			// Reaching the end of a block for the second time means both blocks have been read.
			if (lastBlock) {
				break;
			}
			// the string table is stored in two packed blocks
			lastBlock = true;
			packed = "";
			packedLength = packed.length();
			partLength = 3;
			position = -1;
		}
		// Assigned only after both blocks are read, so decryptString sees the complete table.
		encryptedStrings = strings;
		decryptedStrings = new String[40];
		// Must stay after the two array assignments: decryptString reads both arrays, and a call
		// made earlier would find them still null.
		resourceBundle = ResourceBundle.getBundle(decryptString(15893, 23863));
	}

	/**
	 * Row limit for graph and meta graph queries when the settings give none. optInt also falls
	 * back to it when the stored value is not a number.
	 */
	private static final int defaultMaxRecordCount = 10000;
	/**
	 * Separate, lower limit used by search and metaSearch.
	 */
	private static final int defaultSearchMaxRecordCount = 2000;

	/**
	 * The caller's identity. Every anonymous-access check and privilege check reads it.
	 */
	private final PortalUserInfo userInfo;
	/**
	 * Fixed per instance and passed with the tenant id and service name to each
	 * Initializer.getService lookup.
	 */
	private final String serviceFolder;

	/**
	 * Runs Initializer.ensureSystemDBInitialization on each construction, so this step is done
	 * before any operation on the instance can start.
	 */
	public RestKnowledgeServiceResource(PortalUserInfo portalUserInfo, String serviceFolder) {
		this.userInfo = portalUserInfo;
		this.serviceFolder = serviceFolder;
		Initializer.ensureSystemDBInitialization();
	}

	public PortalUserInfo getPortalUserInfo() {
		return userInfo;
	}

	/**
	 * Builds the service description as a fresh JSON object. It copies selected settings, fills in
	 * defaults and adds derived feature and edit properties.
	 */
	public JSONObject describe(String tid, String serviceName) throws Exception {

		JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);

		// A null settings object means the service was not found. describe is the only operation
		// here that checks this itself and reports SERVICE_NOT_FOUND with the service name.
		if (serviceSettings == null) {
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.SERVICE_NOT_FOUND, serviceName);
		}
		JSONObject describe = new JSONObject();
		describe.put(decryptString(15876, -17400), decryptString(15882, -5290));

		// The version comes from the resource bundle and is parsed with Float.valueOf, so a
		// non-numeric bundle value ends describe with a NumberFormatException.
		String msgCurrentVersion = resourceBundle.getString(decryptString(15929, 9907));
		describe.put(decryptString(15891, 20925), Float.valueOf(msgCurrentVersion));
		// The description always carries both limits. For example, settings without the key give
		// 10000, and a stored 500 gives 500. The search limit works the same way with 2000.
		int maxRecordCount = serviceSettings.optInt(decryptString(15892, -5862), defaultMaxRecordCount);
		describe.put(decryptString(15892, -5862), maxRecordCount);
		int maxSearchRecordCount = serviceSettings.optInt(decryptString(15890, -4129), defaultSearchMaxRecordCount);
		describe.put(decryptString(15890, -4129), maxSearchRecordCount);
		// optString writes a value even when the settings lack the key, so these three keys are
		// present in every description.
		describe.put(decryptString(15880, -31370), serviceSettings.optString(decryptString(15880, -31370)));
		describe.put(decryptString(15931, -31523), serviceSettings.optString(decryptString(15889, -847)));
		describe.put(decryptString(15902, -30745), serviceSettings.optString(decryptString(15896, 20937)));
		// Nested objects are copied only when present. Absent ones are left out, not written as
		// null.
		JSONObject metaDescriptor = serviceSettings.optJSONObject(decryptString(15895, 9664));
		if (metaDescriptor != null) {
			describe.put(decryptString(15932, -22264), metaDescriptor);
		}
		if (serviceSettings.has(decryptString(15903, 25301))) {
			describe.put(decryptString(15881, -930), serviceSettings.optString(decryptString(15881, -930)));
		}

		// The flag defaults to false when the setting is missing or not a boolean.
		describe.put(decryptString(15888, -25852), serviceSettings.optBoolean(decryptString(15933, -12767), false));
		JSONObject firstCopy = serviceSettings.optJSONObject(decryptString(15886, 23651));
		if (firstCopy != null) {
			describe.put(decryptString(15899, -21767), firstCopy);
		}

		JSONObject secondCopy = serviceSettings.optJSONObject(decryptString(15897, -30179));
		if (secondCopy != null) {
			describe.put(decryptString(15930, 11972), secondCopy);
		}
		// The single-argument optBoolean also gives false when the key is missing.
		describe.put(decryptString(15934, 15285), serviceSettings.optBoolean(decryptString(15883, 14543)));

		JSONObject thirdCopy = serviceSettings.optJSONObject(decryptString(15877, 4793));
		if (thirdCopy != null) {
			describe.put(decryptString(15872, 4537), thirdCopy);
		}

		// Adds the supported-feature flags and the data and schema edit properties, both derived
		// by ServiceDefUtil from the settings.
		ServiceDefUtil.setSupportsFeatures(serviceSettings, describe);

		ServiceDefUtil.setDataAndSchemaEditProperties(serviceSettings, describe);

		// Runs last, so this key is also dropped if one of the two ServiceDefUtil calls had put
		// it.
		describe.remove(decryptString(15875, 19452));

		return describe;
	}

	/**
	 * Runs a graph query given as URL parameters, answering in the caller's format f. On failure,
	 * one particular format gets the error back as a query error stream; any other format gets the
	 * exception rethrown for the caller to render.
	 */
	public InputStream queryGraph(String tid, String serviceName, JSONObject urlQueryParams, String f, boolean inMemory) throws Exception {
		try {
			// The access check comes before the settings lookup, so anonymous callers are refused
			// before any service data is read.
			PreValidator.validateNonAnonymousAccess(this.userInfo);
			// The default applies unless the settings carry the key. A stored non-numeric value
			// also falls back to the default through optInt.
			int maxRecordCount = defaultMaxRecordCount;
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			if (null != serviceSettings && serviceSettings.has(decryptString(15892, -5862))) {
				maxRecordCount = serviceSettings.optInt(decryptString(15892, -5862), defaultMaxRecordCount);
			}

			// Validation runs before the query text is read. A missing query key would otherwise
			// reach getString, which throws a JSONException.
			JsonAPIConsts.validateQueryParams(urlQueryParams);

			String queryParameters = urlQueryParams.getString(decryptString(15885, 10935));
			String dbName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection igc = Initializer.getGraphConnection(tid, serviceSettings);
			// The connection is validated before a database handle is taken from it, so connection
			// problems surface here first.
			igc.validate();
			GraphQuery gq = new GraphQuery(queryParameters);
			IGraphDatabase igd = igc.getDatabase(dbName);
			// The false flag selects the data graph rather than the meta graph (queryMetaGraph
			// passes true). Only the graph database is attached to the request.
			RequestProperties props = CoreUtils.buildDataModelRequestProp(userInfo, dbName, serviceSettings, false)
					.withGraphDB(igd)
					.build();
			// Bundles the query, request properties, the caller's format and the row limit for
			// GraphResource.
			QueryRequestProperties queryProp = QueryRequestProperties.newBuilder().withGraphQuery(gq).withRequestProperties(props).withFormat(f).withMaxRecordCount(maxRecordCount).build();
			// inMemory is passed through unchanged, and GraphResource builds the returned stream.
			return this.graphResource.queryGraph(queryProp, inMemory);

		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			if (f.equalsIgnoreCase(decryptString(15882, -5290))) {
				return buildQueryErrorStream(e);
			}
			throw e;
		}
	}

	/**
	 * Protobuf overload of queryGraph. The query is decoded from the request body and the response
	 * format is fixed. Any Exception in the body, including access and validation failures, comes
	 * back as a query error stream instead of being thrown.
	 */
	public InputStream queryGraph(String tid, String serviceName, InputStream queryInputStream, boolean inMemory) {
		try {
			PreValidator.validateNonAnonymousAccess(this.userInfo);
			int maxRecordCount = defaultMaxRecordCount;
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			if (null != serviceSettings && serviceSettings.has(decryptString(15892, -5862))) {
				maxRecordCount = serviceSettings.optInt(decryptString(15892, -5862), defaultMaxRecordCount);
			}
			String dbName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection igc = Initializer.getGraphConnection(tid, serviceSettings);
			igc.validate();
			// Decoding happens after the connection check, so an unusable connection is reported
			// before a malformed body is read.
			GraphQuery gq = QueryPBFDecoder.decodeGraphQueryFromStream(queryInputStream);
			IGraphDatabase igd = igc.getDatabase(dbName);
			RequestProperties props = CoreUtils.buildDataModelRequestProp(userInfo, dbName, serviceSettings, false)
					.withGraphDB(igd)
					.build();
			// The format comes from a fixed table entry, not from the caller, because this
			// overload has no format parameter.
			QueryRequestProperties queryProp = QueryRequestProperties.newBuilder().withGraphQuery(gq).withRequestProperties(props).withFormat(decryptString(15887, 28873)).withMaxRecordCount(maxRecordCount).build();
			return this.graphResource.queryGraph(queryProp, inMemory);

		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			return buildQueryErrorStream(e);
		}
	}

	/**
	 * Gates on caller privileges, then asks GraphResource to reserve numToReserve object IDs for
	 * typeId in the service's database. Unlike most write operations here, failures are logged and
	 * rethrown rather than returned as a protobuf error.
	 */
	public byte[] reserveObjectIDs(String tid, String serviceName, String typeId, Integer numToReserve) throws Exception {
		try {
			this.checkNonAnonymousAdminAccess();
			// Non-admins also pass validateSinglePrivilege against the same two table entries that
			// checkDataModelPrivileges tests, in addition to the pair checked inside
			// checkNonAnonymousAdminAccess.
			if (!userInfo.isAdminOrOwner()) {
				Set<String> privileges = ImmutableSet.of(decryptString(15900, 8741), decryptString(15878, -1043));
				PreValidator.validateSinglePrivilege(this.userInfo, privileges);
			}
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			String databaseName = ServiceDefUtil.getDatabaseName(serviceSettings);
			return graphResource.reserveObjectIDs(databaseName, typeId, numToReserve, serviceName);
		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			throw e;
		}
	}

	/**
	 * Applies a protobuf batch of edits to the service's graph. Every Exception is turned into a
	 * serialized GraphApplyEditsResult that carries only an error, so the caller always receives
	 * decodable bytes.
	 */
	public byte[] applyEdits(String tid, String serviceName, InputStream editsPBF) {
		try {
			// test is if we are an admin if not throw exception
			this.checkNonAnonymousAdminAccess();
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);

			String databaseName = ServiceDefUtil.getDatabaseName(serviceSettings);
			// The system database is reached through the system connection. Its name is derived
			// from the data database name by Utils.getSystemDBName.
			IGraphConnection igc = Initializer.getSystemConnection(tid, serviceSettings);
			String systemDBName = Utils.getSystemDBName(databaseName);
			IGraphDatabase systemGraphDB = igc.getDatabase(systemDBName);

			// igc is reused for the graph connection. Only this second connection is validated
			// before use.
			igc = Initializer.getGraphConnection(tid, serviceSettings);
			igc.validate();
			IGraphDatabase graphDB = igc.getDatabase(databaseName);

			// Both the system and graph databases are attached, and the meta database is set to
			// null explicitly.
			RequestProperties requestProps = CoreUtils.buildDataModelRequestProp(userInfo, databaseName, serviceSettings, false)
					.withSystemDB(systemGraphDB)
					.withGraphDB(graphDB)
					.withMetaDB(null)
					.build();
			// The edits stream is handed over unread, and GraphResource decodes it.
			return graphResource.applyEdits(editsPBF, requestProps);
		} catch (Exception e) {
			// Log the exception
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			ApplyEditsResponse.GraphApplyEditsResult.Builder result = ApplyEditsResponse.GraphApplyEditsResult.newBuilder();
			// buildErrorBuilder keeps a CommonException's own code and message. Any other
			// exception gets GRAPH_RESOURCE_APPLY_EDITS_ERROR.
			EsriGraphTypes.Error.Builder error = buildErrorBuilder(e, esriKnowledgeServiceLogCode.GRAPH_RESOURCE_APPLY_EDITS_ERROR);
			result.setError(error);
			return result.build().toByteArray();
		}
	}

	/**
	 * Runs a protobuf search request against the data graph. It uses the search row limit, and any
	 * Exception becomes a query error stream.
	 */
	public InputStream search(String tid, String serviceName, InputStream search, boolean inMemory) {
		try {
			PreValidator.validateNonAnonymousAccess(this.userInfo);
			int maxRecordCount = defaultSearchMaxRecordCount;
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			// Looks up the search-specific key, so query and search limits can be set apart in the
			// settings.
			if (null != serviceSettings && serviceSettings.has(decryptString(15890, -4129))) { 
				maxRecordCount = serviceSettings.optInt(decryptString(15890, -4129), defaultSearchMaxRecordCount);
			}
			String dbName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection igc = Initializer.getGraphConnection(tid, serviceSettings);
			igc.validate();
			IGraphDatabase igd = igc.getDatabase(dbName);
			RequestProperties props = CoreUtils.buildDataModelRequestProp(userInfo, dbName, serviceSettings, false)
					.withGraphDB(igd)
					.build();
			// GraphResource receives the raw request stream together with the limit and inMemory.
			return this.graphResource.search(props, search, maxRecordCount, inMemory);

		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			return buildQueryErrorStream(e);
		}
	}

	/**
	 * Converts JSON search parameters into the protobuf request and sends it through the stream
	 * overload, which supplies the limit, access check and error handling. Validation and encoding
	 * run outside any try block, so bad parameters surface as a KnowledgeServiceException rather
	 * than an error stream.
	 */
	public InputStream search(String tid, String serviceName, JSONObject queryParams, boolean inMemory) throws KnowledgeServiceException {
		JsonAPIConsts.validateSearchParams(queryParams);
		SearchRequestEncoder sre = new SearchRequestEncoder(queryParams);
		// The encoded request is held in memory as a byte array and read back through a
		// ByteArrayInputStream.
		InputStream searchRequestStream = new ByteArrayInputStream(sre.getSearchRequest().toByteArray());
		return search(tid, serviceName, searchRequestStream, inMemory);
	}

	/**
	 * Reads the data model in format f. Only the system connection is used, without a validate
	 * call, and failures are logged and rethrown.
	 */
	public byte[] queryDataModel(String tid, String serviceName, String f) throws Exception {
		try {
			PreValidator.validateNonAnonymousAccess(this.userInfo);
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);

			String dbName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection igc = Initializer.getSystemConnection(tid, serviceSettings);
			return dataModelResource.queryDataModel(igc, dbName, f);
		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			throw e;
		}
	}

	/**
	 * Discovers the data model from the graph and returns the serialized response. Failures return
	 * a GraphDiscoverDataModelResponse that carries only an error.
	 */
	public byte[] discoverDataModel(String tid, String serviceName, InputStream stream) {
		try {
			// The settings are looked up before the privilege check because
			// checkDataModelPrivileges reads the service capabilities from them.
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			this.checkDataModelPrivileges(serviceSettings);

			String databaseName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection igc = Initializer.getSystemConnection(tid, serviceSettings);
			String systemDBName = Utils.getSystemDBName(databaseName);
			IGraphDatabase systemGraphDB = igc.getDatabase(systemDBName);

			igc = Initializer.getGraphConnection(tid, serviceSettings);
			igc.validate();
			IGraphDatabase graphDB = igc.getDatabase(databaseName);

			RequestProperties requestProps = CoreUtils.buildDataModelRequestProp(userInfo, databaseName, serviceSettings, false)
					.withSystemDB(systemGraphDB)
					.withGraphDB(graphDB)
					.withMetaDB(null)
					.build();
			return dataModelResource.discoverDataModel(requestProps);
		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			// extractKGSException may return a different exception to report, or null. Null falls
			// back to e, so buildErrorBuilder always gets an exception.
			Exception extractedEx = KGSExceptionUtils.extractKGSException(e);
			extractedEx = extractedEx == null ? e : extractedEx;
			EsriGraphTypes.Error.Builder error = buildErrorBuilder(extractedEx, esriKnowledgeServiceLogCode.DATAMODEL_RESOURCE_ERROR_DISCOVER_DATAMODEL);
			DiscoverDataModelResponse.GraphDiscoverDataModelResponse.Builder response = DiscoverDataModelResponse.GraphDiscoverDataModelResponse.newBuilder().setError(error);
			return response.build().toByteArray();
		}
	}

	/**
	 * Syncs the stored data model with the graph. Unsupported and failed cases both return a
	 * SyncDataModelResponse that carries only an error.
	 */
	public byte[] syncDataModel(String tid, String serviceName, InputStream syncDataModelStream) {
		try {
			PreValidator.validateNonAnonymousAccess(this.userInfo);

			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			this.checkDataModelPrivileges(serviceSettings);

			String databaseName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection igc = Initializer.getSystemConnection(tid, serviceSettings);
			String systemDBName = Utils.getSystemDBName(databaseName);
			IGraphDatabase systemGraphDB = igc.getDatabase(systemDBName);

			igc = Initializer.getGraphConnection(tid, serviceSettings);
			igc.validate();
			IGraphDatabase graphDB = igc.getDatabase(databaseName);

			// Unlike the other schema operations, the meta database is not set explicitly here.
			RequestProperties requestProps = CoreUtils.buildDataModelRequestProp(userInfo, databaseName, serviceSettings, false)
					.withSystemDB(systemGraphDB)
					.withGraphDB(graphDB)
					.build();
			// A data model managed by ArcGIS is answered with
			// SYNC_DATAMODEL_OPERATION_IS_NOT_SUPPORTED as a normal return, before
			// DataModelResource is called and without passing through the catch block.
			if (requestProps.getDataModel().isArcGISManagedData()) {
				EsriGraphTypes.Error error = EsriGraphTypes.Error.newBuilder().setErrorCode(esriKnowledgeServiceLogCode.SYNC_DATAMODEL_OPERATION_IS_NOT_SUPPORTED.value()).setErrorMessage(esriKnowledgeServiceLogCode.SYNC_DATAMODEL_OPERATION_IS_NOT_SUPPORTED.message()).build();
				return SyncDataModelResponseOuterClass.SyncDataModelResponse.newBuilder().setError(error).build().toByteArray();
			}

			return dataModelResource.syncDataModel(requestProps);
		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			// Uses the same extraction as discoverDataModel, so an exception found by
			// extractKGSException decides the code and message.
			Exception extractedEx = KGSExceptionUtils.extractKGSException(e);
			extractedEx = extractedEx == null ? e : extractedEx;
			EsriGraphTypes.Error.Builder error = buildErrorBuilder(extractedEx, esriKnowledgeServiceLogCode.SYNC_DATAMODEL_OPERATION_FAILED_DUE_TO_AN_ERROR);
			return SyncDataModelResponseOuterClass.SyncDataModelResponse.newBuilder().setError(error).build().toByteArray();
		}
	}

	/**
	 * Adds named types from a protobuf body after the data model privilege check. Failures return
	 * a GraphNamedObjectTypeAddsResponse that carries only an error.
	 */
	public byte[] addNamedType(String tid, String serviceName, InputStream addTypeStream) {
		try {
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			this.checkDataModelPrivileges(serviceSettings);
			String databaseName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection systemConnection = Initializer.getSystemConnection(tid, serviceSettings);
			String systemDBName = Utils.getSystemDBName(databaseName);
			IGraphDatabase systemGraphDB = systemConnection.getDatabase(systemDBName);

			IGraphConnection graphConnection = Initializer.getGraphConnection(tid, serviceSettings);
			graphConnection.validate();
			IGraphDatabase graphDB = graphConnection.getDatabase(databaseName);

			// Built with buildDataModelRequestProp. The update, field and index operations instead
			// use buildDynamicMetaRequestProp with a label.
			RequestProperties requestProps = CoreUtils.buildDataModelRequestProp(userInfo, databaseName, serviceSettings, false)
					.withSystemDB(systemGraphDB)
					.withGraphDB(graphDB)
					.withMetaDB(null)
					.build();
			return dataModelResource.addNamedType(requestProps, addTypeStream);
		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			// The raw exception goes to buildErrorBuilder without extraction, unlike
			// discoverDataModel and syncDataModel.
			EsriGraphTypes.Error.Builder error = buildErrorBuilder(e, esriKnowledgeServiceLogCode.DATAMODEL_RESOURCE_ERROR_ADD_NAMED_TYPE);
			AddNamedTypesResponse.GraphNamedObjectTypeAddsResponse.Builder response = AddNamedTypesResponse.GraphNamedObjectTypeAddsResponse.newBuilder().setError(error);
			return response.build().toByteArray();
		}
	}

	/**
	 * Updates the named type identified by label using the protobuf body. Failures return a
	 * GraphNamedObjectTypeUpdateResponse that carries only an error.
	 */
	public byte[] updateNamedType(String tid, String serviceName, String label, InputStream addFieldsStream) {
		try {
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			this.checkDataModelPrivileges(serviceSettings);
			String databaseName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection systemConnection = Initializer.getSystemConnection(tid, serviceSettings);
			String systemDBName = Utils.getSystemDBName(databaseName);
			IGraphDatabase systemGraphDB = systemConnection.getDatabase(systemDBName);

			IGraphConnection graphConnection = Initializer.getGraphConnection(tid, serviceSettings);
			graphConnection.validate();
			IGraphDatabase graphDB = graphConnection.getDatabase(databaseName);

			// The request properties are built for this label through buildDynamicMetaRequestProp.
			RequestProperties requestProps = CoreUtils.buildDynamicMetaRequestProp(userInfo, databaseName, serviceSettings, label)
					.withSystemDB(systemGraphDB)
					.withGraphDB(graphDB)
					.withMetaDB(null)
					.build();
			return dataModelResource.updateNamedType(requestProps, label, addFieldsStream);
		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			EsriGraphTypes.Error.Builder error = buildErrorBuilder(e, esriKnowledgeServiceLogCode.DATAMODEL_RESOURCE_ERROR_UPDATE_NAMED_TYPE);
			UpdateNamedTypeResponse.GraphNamedObjectTypeUpdateResponse.Builder response = UpdateNamedTypeResponse.GraphNamedObjectTypeUpdateResponse.newBuilder().setError(error);
			return response.build().toByteArray();
		}
	}

	/**
	 * Deletes the named type identified by label. There is no request body, and failures return a
	 * GraphNamedObjectTypeDeleteResponse that carries only an error.
	 */
	public byte[] deleteNamedType(String tid, String serviceName, String label) {
		try {
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			this.checkDataModelPrivileges(serviceSettings);
			String databaseName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection systemConnection = Initializer.getSystemConnection(tid, serviceSettings);
			String systemDBName = Utils.getSystemDBName(databaseName);
			IGraphDatabase systemGraphDB = systemConnection.getDatabase(systemDBName);

			IGraphConnection graphConnection = Initializer.getGraphConnection(tid, serviceSettings);
			graphConnection.validate();
			IGraphDatabase graphDB = graphConnection.getDatabase(databaseName);

			// Unlike the update, the delete uses buildDataModelRequestProp and does not pass the
			// label when building the properties. The label goes only to DataModelResource.
			RequestProperties requestProps = CoreUtils.buildDataModelRequestProp(userInfo, databaseName, serviceSettings, false)
					.withSystemDB(systemGraphDB)
					.withGraphDB(graphDB)
					.withMetaDB(null)
					.build();
			return dataModelResource.deleteNamedType(requestProps, label);
		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			EsriGraphTypes.Error.Builder error = buildErrorBuilder(e, esriKnowledgeServiceLogCode.DATAMODEL_RESOURCE_ERROR_DELETE_NAMED_TYPE);
			DeleteNamedTypeResponse.GraphNamedObjectTypeDeleteResponse.Builder response = DeleteNamedTypeResponse.GraphNamedObjectTypeDeleteResponse.newBuilder().setError(error);
			return response.build().toByteArray();
		}
	}

	/**
	 * Adds fields to the type identified by label. Setup matches updateNamedType, and failures use
	 * DATAMODEL_RESOURCE_ERROR_ADD_FIELD in a GraphPropertyAddsResponse.
	 */
	public byte[] addField(String tid, String serviceName, String label, InputStream addFieldsStream) {
		try {
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			this.checkDataModelPrivileges(serviceSettings);
			String databaseName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection systemConnection = Initializer.getSystemConnection(tid, serviceSettings);
			String systemDBName = Utils.getSystemDBName(databaseName);
			IGraphDatabase systemGraphDB = systemConnection.getDatabase(systemDBName);

			IGraphConnection graphConnection = Initializer.getGraphConnection(tid, serviceSettings);
			graphConnection.validate();
			IGraphDatabase graphDB = graphConnection.getDatabase(databaseName);

			RequestProperties requestProps = CoreUtils.buildDynamicMetaRequestProp(userInfo, databaseName, serviceSettings, label)
					.withSystemDB(systemGraphDB)
					.withGraphDB(graphDB)
					.withMetaDB(null)
					.build();
			return dataModelResource.addField(requestProps, label, addFieldsStream);
		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			EsriGraphTypes.Error.Builder error = buildErrorBuilder(e, esriKnowledgeServiceLogCode.DATAMODEL_RESOURCE_ERROR_ADD_FIELD);
			AddFieldsResponse.GraphPropertyAddsResponse.Builder response = AddFieldsResponse.GraphPropertyAddsResponse.newBuilder().setError(error);
			return response.build().toByteArray();
		}
	}

	/**
	 * Updates fields on the type identified by label. Failures use
	 * DATAMODEL_RESOURCE_ERROR_UPDATE_FIELD in a GraphPropertyUpdateResponse.
	 */
	public byte[] updateField(String tid, String serviceName, String label, InputStream addFieldsStream) {
		try {
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			this.checkDataModelPrivileges(serviceSettings);
			String databaseName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection systemConnection = Initializer.getSystemConnection(tid, serviceSettings);
			String systemDBName = Utils.getSystemDBName(databaseName);
			IGraphDatabase systemGraphDB = systemConnection.getDatabase(systemDBName);

			IGraphConnection graphConnection = Initializer.getGraphConnection(tid, serviceSettings);
			graphConnection.validate();
			IGraphDatabase graphDB = graphConnection.getDatabase(databaseName);

			RequestProperties requestProps = CoreUtils.buildDynamicMetaRequestProp(userInfo, databaseName, serviceSettings, label)
					.withSystemDB(systemGraphDB)
					.withGraphDB(graphDB)
					.withMetaDB(null)
					.build();
			return dataModelResource.updateField(requestProps, label, addFieldsStream);
		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			EsriGraphTypes.Error.Builder error = buildErrorBuilder(e, esriKnowledgeServiceLogCode.DATAMODEL_RESOURCE_ERROR_UPDATE_FIELD);
			UpdateFieldResponse.GraphPropertyUpdateResponse.Builder response = UpdateFieldResponse.GraphPropertyUpdateResponse.newBuilder().setError(error);
			return response.build().toByteArray();
		}
	}

	/**
	 * Deletes the fields described in the stream from the type identified by label. Failures use
	 * DATAMODEL_RESOURCE_ERROR_DELETE_FIELD in a GraphPropertyDeleteResponse.
	 */
	public byte[] deleteField(String tid, String serviceName, String label, InputStream deleteFieldsStream) {
		try {
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			this.checkDataModelPrivileges(serviceSettings);
			String databaseName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection systemConnection = Initializer.getSystemConnection(tid, serviceSettings);
			String systemDBName = Utils.getSystemDBName(databaseName);
			IGraphDatabase systemGraphDB = systemConnection.getDatabase(systemDBName);

			IGraphConnection graphConnection = Initializer.getGraphConnection(tid, serviceSettings);
			graphConnection.validate();
			IGraphDatabase graphDB = graphConnection.getDatabase(databaseName);

			RequestProperties requestProps = CoreUtils.buildDynamicMetaRequestProp(userInfo, databaseName, serviceSettings, label)
					.withSystemDB(systemGraphDB)
					.withGraphDB(graphDB)
					.withMetaDB(null)
					.build();
			return dataModelResource.deleteField(requestProps, label, deleteFieldsStream);
		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			EsriGraphTypes.Error.Builder error = buildErrorBuilder(e, esriKnowledgeServiceLogCode.DATAMODEL_RESOURCE_ERROR_DELETE_FIELD);
			DeleteFieldResponse.GraphPropertyDeleteResponse.Builder response = DeleteFieldResponse.GraphPropertyDeleteResponse.newBuilder().setError(error);
			return response.build().toByteArray();
		}
	}

	/**
	 * Adds property indexes to the type identified by label. Failures use
	 * DATAMODEL_RESOURCE_ERROR_ADD_INDEX in a GraphPropertyIndexAddsResponse.
	 */
	public byte[] addIndex(String tid, String serviceName, String label, InputStream addIndexStream) {
		try {
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			this.checkDataModelPrivileges(serviceSettings);
			String databaseName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection systemConnection = Initializer.getSystemConnection(tid, serviceSettings);
			String systemDBName = Utils.getSystemDBName(databaseName);
			IGraphDatabase systemGraphDB = systemConnection.getDatabase(systemDBName);

			IGraphConnection graphConnection = Initializer.getGraphConnection(tid, serviceSettings);
			graphConnection.validate();
			IGraphDatabase graphDB = graphConnection.getDatabase(databaseName);

			RequestProperties requestProps = CoreUtils.buildDynamicMetaRequestProp(userInfo, databaseName, serviceSettings, label)
					.withSystemDB(systemGraphDB)
					.withGraphDB(graphDB)
					.withMetaDB(null)
					.build();
			return dataModelResource.addIndex(requestProps, label, addIndexStream);
		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			EsriGraphTypes.Error.Builder error = buildErrorBuilder(e, esriKnowledgeServiceLogCode.DATAMODEL_RESOURCE_ERROR_ADD_INDEX);
			AddIndexesResponse.GraphPropertyIndexAddsResponse.Builder response = AddIndexesResponse.GraphPropertyIndexAddsResponse.newBuilder().setError(error);
			return response.build().toByteArray();
		}
	}

	/**
	 * Deletes the indexes described in the stream from the type identified by label. Failures use
	 * DATAMODEL_RESOURCE_ERROR_DELETE_INDEX in a GraphIndexDeleteResponse.
	 */
	public byte[] deleteIndex(String tid, String serviceName, String label, InputStream deleteIndexStream) {
		try {
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			this.checkDataModelPrivileges(serviceSettings);

			String databaseName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection systemConnection = Initializer.getSystemConnection(tid, serviceSettings);
			String systemDBName = Utils.getSystemDBName(databaseName);
			IGraphDatabase systemGraphDB = systemConnection.getDatabase(systemDBName);

			IGraphConnection graphConnection = Initializer.getGraphConnection(tid, serviceSettings);
			graphConnection.validate();
			IGraphDatabase graphDB = graphConnection.getDatabase(databaseName);

			RequestProperties requestProps = CoreUtils.buildDynamicMetaRequestProp(userInfo, databaseName, serviceSettings, label)
					.withSystemDB(systemGraphDB)
					.withGraphDB(graphDB)
					.withMetaDB(null)
					.build();
			return dataModelResource.deleteIndex(requestProps, label, deleteIndexStream);
		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			EsriGraphTypes.Error.Builder error = buildErrorBuilder(e, esriKnowledgeServiceLogCode.DATAMODEL_RESOURCE_ERROR_DELETE_INDEX);
			DeleteIndexesResponse.GraphIndexDeleteResponse.Builder response = DeleteIndexesResponse.GraphIndexDeleteResponse.newBuilder().setError(error);
			return response.build().toByteArray();
		}
	}

	/**
	 * Adds a domain. Domain operations work only on the system database: no graph connection is
	 * obtained or validated.
	 */
	public byte[] addDomain(String tid, String serviceName, InputStream addDomainStream) {
		try {
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			this.checkDataModelPrivileges(serviceSettings);
			String databaseName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection igc = Initializer.getSystemConnection(tid, serviceSettings);
			String systemDBName = Utils.getSystemDBName(databaseName);
			IGraphDatabase systemGraphDB = igc.getDatabase(systemDBName);

			// The graph and meta databases are both set to null, so DataModelResource gets only
			// the system database for domains.
			RequestProperties requestProps = CoreUtils.buildDataModelRequestProp(userInfo, databaseName, serviceSettings, false)
					.withSystemDB(systemGraphDB)
					.withGraphDB(null)
					.withMetaDB(null)
					.build();
			return dataModelResource.addDomain(requestProps, addDomainStream);
		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));

			EsriGraphTypes.Error.Builder error = buildErrorBuilder(e, esriKnowledgeServiceLogCode.DATAMODEL_RESOURCE_ERROR_ADD_DOMAIN);
			AddDomainResponse.GraphDomainAddResponse.Builder response = AddDomainResponse.GraphDomainAddResponse.newBuilder().setError(error);
			return response.build().toByteArray();
		}
	}

	/**
	 * Updates the domain named domainName from the protobuf body, using the same
	 * system-database-only setup as addDomain.
	 */
	public byte[] updateDomain(String tid, String serviceName, String domainName, InputStream updateDomainStream) {
		try {
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			this.checkDataModelPrivileges(serviceSettings);
			String databaseName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection igc = Initializer.getSystemConnection(tid, serviceSettings);
			String systemDBName = Utils.getSystemDBName(databaseName);
			IGraphDatabase systemGraphDB = igc.getDatabase(systemDBName);

			RequestProperties requestProps = CoreUtils.buildDataModelRequestProp(userInfo, databaseName, serviceSettings, false)
					.withSystemDB(systemGraphDB)
					.withGraphDB(null)
					.withMetaDB(null)
					.build();
			return dataModelResource.updateDomain(requestProps, domainName, updateDomainStream);
		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));

			EsriGraphTypes.Error.Builder error = buildErrorBuilder(e, esriKnowledgeServiceLogCode.DATAMODEL_RESOURCE_ERROR_UPDATE_DOMAIN);
			UpdateDomainResponse.GraphDomainUpdateResponse.Builder response = UpdateDomainResponse.GraphDomainUpdateResponse.newBuilder().setError(error);
			return response.build().toByteArray();
		}
	}

	/**
	 * Deletes the domain named domainName. The stream parameter is not passed on to
	 * DataModelResource.
	 */
	public byte[] deleteDomain(String tid, String serviceName, String domainName, InputStream deleteDomainStream) {
		try {
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			this.checkDataModelPrivileges(serviceSettings);
			String databaseName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection igc = Initializer.getSystemConnection(tid, serviceSettings);
			String systemDBName = Utils.getSystemDBName(databaseName);
			IGraphDatabase systemGraphDB = igc.getDatabase(systemDBName);

			RequestProperties requestProps = CoreUtils.buildDataModelRequestProp(userInfo, databaseName, serviceSettings, false)
					.withSystemDB(systemGraphDB)
					.withGraphDB(null)
					.withMetaDB(null)
					.build();
			return dataModelResource.deleteDomain(requestProps, domainName);
		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));

			EsriGraphTypes.Error.Builder error = buildErrorBuilder(e, esriKnowledgeServiceLogCode.DATAMODEL_RESOURCE_ERROR_DELETE_DOMAIN);
			DeleteDomainResponse.GraphDomainDeleteResponse.Builder response = DeleteDomainResponse.GraphDomainDeleteResponse.newBuilder().setError(error);
			return response.build().toByteArray();
		}

	}

	/**
	 * Adds a search index. Setup matches the named type operations with both databases attached,
	 * but failures carry SEARCH_ERROR_ADD_SEARCH_INDEX.
	 */
	public byte[] addSearchIndex(String tid, String serviceName, InputStream addSearchIndexStream) {
		try {
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			this.checkDataModelPrivileges(serviceSettings);
			String databaseName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection systemConnection = Initializer.getSystemConnection(tid, serviceSettings);
			String systemDBName = Utils.getSystemDBName(databaseName);
			IGraphDatabase systemGraphDB = systemConnection.getDatabase(systemDBName);

			IGraphConnection graphConnection = Initializer.getGraphConnection(tid, serviceSettings);
			graphConnection.validate();
			IGraphDatabase graphDB = graphConnection.getDatabase(databaseName);
			RequestProperties requestProps = CoreUtils.buildDataModelRequestProp(userInfo, databaseName, serviceSettings, false)
					.withSystemDB(systemGraphDB)
					.withGraphDB(graphDB)
					.withMetaDB(null)
					.build();
			return dataModelResource.addSearchIndex(requestProps, addSearchIndexStream);
		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			EsriGraphTypes.Error.Builder error = buildErrorBuilder(e, esriKnowledgeServiceLogCode.SEARCH_ERROR_ADD_SEARCH_INDEX);
			AddSearchIndexResponse.GraphAddSearchIndexResponse.Builder response = AddSearchIndexResponse.GraphAddSearchIndexResponse.newBuilder().setError(error);
			return response.build().toByteArray();
		}
	}

	/**
	 * Updates a search index with the same setup as addSearchIndex. Failures return a
	 * GraphUpdateSearchIndexResponse that carries only an error.
	 */
	public byte[] updateSearchIndex(String tid, String serviceName, InputStream updateSearchIndexStream) {
		try {
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);

			this.checkDataModelPrivileges(serviceSettings);
			String databaseName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection systemConnection = Initializer.getSystemConnection(tid, serviceSettings);
			String systemDBName = Utils.getSystemDBName(databaseName);
			IGraphDatabase systemGraphDB = systemConnection.getDatabase(systemDBName);

			IGraphConnection graphConnection = Initializer.getGraphConnection(tid, serviceSettings);
			graphConnection.validate();
			IGraphDatabase graphDB = graphConnection.getDatabase(databaseName);
			RequestProperties requestProps = CoreUtils.buildDataModelRequestProp(userInfo, databaseName, serviceSettings, false)
					.withSystemDB(systemGraphDB)
					.withGraphDB(graphDB)
					.withMetaDB(null)
					.build();
			return dataModelResource.updateSearchIndex(requestProps, updateSearchIndexStream);
		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			EsriGraphTypes.Error.Builder error = buildErrorBuilder(e, esriKnowledgeServiceLogCode.DATAMODEL_RESOURCE_ERROR_UDPATE_SEARCH_INDEX);
			UpdateSearchIndexResponse.GraphUpdateSearchIndexResponse.Builder response = UpdateSearchIndexResponse.GraphUpdateSearchIndexResponse.newBuilder().setError(error);
			return response.build().toByteArray();
		}
	}

	public byte[] deleteSearchIndex(String tid, String serviceName, String encodedSearchIndexLabel) {
		throw new NotImplementedException();
	}

	/**
	 * Queries the meta graph rather than the data graph. The steps mirror queryGraph, but it uses
	 * the meta connection and meta database, and the error format test uses its own table entry.
	 */
	public InputStream queryMetaGraph(String tid, String serviceName, JSONObject urlQueryParams, String f, boolean inMemory) throws Exception {
		try {
			PreValidator.validateNonAnonymousAccess(this.userInfo);
			int maxRecordCount = defaultMaxRecordCount;
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			if (null != serviceSettings && serviceSettings.has(decryptString(15884, -9742))) {
				maxRecordCount = serviceSettings.optInt(decryptString(15892, -5862), defaultMaxRecordCount);
			}

			JsonAPIConsts.validateQueryParams(urlQueryParams);

			String queryParameters = urlQueryParams.getString(decryptString(15873, -4912));
			String dbName = ServiceDefUtil.getDatabaseName(serviceSettings);
			IGraphConnection igc = Initializer.getMetaConnection(tid, serviceSettings);
			igc.validate();
			GraphQuery gq = new GraphQuery(queryParameters);
			// The meta database name is derived from the data database name by
			// Utils.getMetaDBName.
			IGraphDatabase igd = igc.getDatabase(Utils.getMetaDBName(dbName));
			// The true flag selects meta graph request properties, and only the meta database is
			// attached.
			RequestProperties props = CoreUtils.buildDataModelRequestProp(userInfo, dbName, serviceSettings, true)
					.withMetaDB(igd)
					.build();
			// useMetaDB(true) tells GraphResource to run the query against the meta graph.
			QueryRequestProperties queryProp = QueryRequestProperties.newBuilder().withGraphQuery(gq).withRequestProperties(props).withFormat(f).withMaxRecordCount(maxRecordCount).useMetaDB(true).build();
			return this.graphResource.queryGraph(queryProp, inMemory);

		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			if (f.equalsIgnoreCase(decryptString(15874, -25803))) {
				return buildQueryErrorStream(e);
			}
			throw e;
		}
	}

	/**
	 * Protobuf overload for the meta graph. It obtains no connection: the request properties carry
	 * a null meta database and the meta flag, and any Exception becomes a query error stream.
	 */
	public InputStream queryMetaGraph(String tid, String serviceName, InputStream queryInputStream, boolean inMemory) {
		try {
			PreValidator.validateNonAnonymousAccess(this.userInfo);
			int maxRecordCount = defaultMaxRecordCount;
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			if (null != serviceSettings && serviceSettings.has(decryptString(15892, -5862))) {
				maxRecordCount = serviceSettings.optInt(decryptString(15892, -5862), defaultMaxRecordCount);
			}
			String dbName = ServiceDefUtil.getDatabaseName(serviceSettings);
			GraphQuery gq = QueryPBFDecoder.decodeGraphQueryFromStream(queryInputStream);
			RequestProperties props = CoreUtils.buildDataModelRequestProp(userInfo, dbName, serviceSettings, true)
					.withMetaDB(null)
					.build();
			QueryRequestProperties queryProp = QueryRequestProperties.newBuilder().withGraphQuery(gq).withRequestProperties(props).withFormat(decryptString(15928, 25417)).withMaxRecordCount(maxRecordCount).useMetaDB(true).build();
			return this.graphResource.queryGraph(queryProp, inMemory);

		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			return buildQueryErrorStream(e);
		}
	}

	public byte[] metaApplyEdits(String tid, String serviceName, InputStream editsPBF) {
		throw new NotImplementedException();
	}

	/**
	 * Runs a protobuf search against the meta graph with the search row limit. Like the meta query
	 * overload above, it opens no connection itself.
	 */
	public InputStream metaSearch(String tid, String serviceName, InputStream searchInputStream, boolean inMemory) {
		try {
			PreValidator.validateNonAnonymousAccess(this.userInfo);
			int maxRecordCount = defaultSearchMaxRecordCount;
			JSONObject serviceSettings = Initializer.getService(tid, serviceFolder, serviceName);
			if (null != serviceSettings && serviceSettings.has(decryptString(15898, 5796))) {
				maxRecordCount = serviceSettings.optInt(decryptString(15890, -4129), defaultSearchMaxRecordCount);
			}
			String dbName = ServiceDefUtil.getDatabaseName(serviceSettings);
			RequestProperties props = CoreUtils.buildDataModelRequestProp(userInfo, dbName, serviceSettings, true)
					.withMetaDB(null)
					.build();
			return this.graphResource.search(props, searchInputStream, maxRecordCount, inMemory);

		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
			return buildQueryErrorStream(e);
		}
	}

	/**
	 * JSON entry point for meta search. It validates and encodes the parameters outside any try
	 * block, then defers to the stream overload.
	 */
	public InputStream metaSearch(String tid, String serviceName, JSONObject queryParams, boolean inMemory) throws KnowledgeServiceException {

		JsonAPIConsts.validateSearchParams(queryParams);
		SearchRequestEncoder sre = new SearchRequestEncoder(queryParams);
		InputStream searchRequestStream = new ByteArrayInputStream(sre.getSearchRequest().toByteArray());
		return metaSearch(tid, serviceName, searchRequestStream, inMemory);
	}

	/**
	 * Refuses anonymous callers first. Admins and owners pass directly, and anyone else must pass
	 * validateSinglePrivilege against this method's own pair of table entries.
	 */
	private void checkNonAnonymousAdminAccess() throws KnowledgeServiceException {
		PreValidator.validateNonAnonymousAccess(this.userInfo);
		if (!userInfo.isAdminOrOwner()) {
			Set<String> privileges = Set.of(decryptString(15894, -1050), decryptString(15901, 31294));
			PreValidator.validateSinglePrivilege(this.userInfo, privileges);
		}
	}

	/**
	 * Builds a response that holds only a header carrying the error, marked as uncompressed.
	 * QueryUtils merges it with a null body into the delimited layout that query responses use.
	 * The fallback code is GRAPH_RESOURCE_ERROR_QUERY_GRAPH.
	 */
	private InputStream buildQueryErrorStream(Exception e) {
		QueryResponse.GraphQueryResultHeader.Builder header = QueryResponse.GraphQueryResultHeader.newBuilder();
		EsriGraphTypes.Error.Builder error = buildErrorBuilder(e, esriKnowledgeServiceLogCode.GRAPH_RESOURCE_ERROR_QUERY_GRAPH);
		header.setError(error);
		header.setCompressedFrames(false);
		return QueryUtils.mergeDelimitedGraphQueryResultBytes(header.build().toByteArray(), null);
	}

	/**
	 * A CommonException keeps its own log code and message, and logCode is ignored. Any other
	 * exception gets logCode's value, and its message is logCode's message followed by a space and
	 * the exception's loggable message. For example, a fallback message "A" and a loggable text
	 * "B" give "A B".
	 */
	private EsriGraphTypes.Error.Builder buildErrorBuilder(Exception e, esriKnowledgeServiceLogCode logCode) {
		EsriGraphTypes.Error.Builder error = EsriGraphTypes.Error.newBuilder();
		if (e instanceof CommonException) {
			CommonException kgse = (CommonException) e;
			error.setErrorCode(kgse.getLogCode().value());
			error.setErrorMessage(kgse.getMessage());
			return error;
		} 
		error.setErrorCode(logCode.value());
		error.setErrorMessage(logCode.message() + " " + KGSExceptionUtils.loggableMessage(e));
		return error;
	}

	/**
	 * Checks in a fixed order and returns at the first success. Anonymous callers are refused.
	 * Admins and owners pass. Holding the first listed privilege is enough. Holding the second is
	 * enough only when the service lists the required capability. Anyone else gets
	 * INSUFFICIENT_PRIVILEGES after it is logged.
	 */
	private void checkDataModelPrivileges(JSONObject serviceSettings) throws KnowledgeServiceException {
		PreValidator.validateNonAnonymousAccess(this.userInfo);
		if (this.userInfo.isAdminOrOwner()) {
			return;
		}
		Set<String> privileges = this.userInfo.getPrivileges();
		if (privileges.contains(decryptString(15878, -1043))) {
			return;
		}
		if (privileges.contains(decryptString(15900, 8741))) {
			if (isCapabilityListed(serviceSettings)) {
				return;
			}
		}
		// The Supplier form builds the message only when SEVERE logging is enabled.
		logger.severe(esriKnowledgeServiceLogCode.INSUFFICIENT_PRIVILEGES::message);
		throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.INSUFFICIENT_PRIVILEGES);
	}

	private boolean isCapabilityListed(JSONObject serviceSettings) {
		// A missing capabilities setting reaches Utils.parseStringToSet as an empty value instead
		// of null, because optString falls back to an empty value.
		String capabilities = serviceSettings.optString(decryptString(15935, 6004));
		Set<String> entries = Utils.parseStringToSet(capabilities, "");
		return entries.contains(decryptString(15879, 31738));
	}

	// Unmasks one part of the packed string table; the mask repeats every 7 characters.
	private static String unmaskPart(String part) {
		// Runs at least once because of the do-while, so the part must hold at least one
		// character.
		char[] chars = part.toCharArray();
		int index = 0;
		do {
			// The mask index restarts every 7 characters. For example, the character at index 9 is
			// masked with partMask(2).
			chars[index] = (char) (chars[index] ^ partMask(index % 7));
			index++;
		} while (index < chars.length);
		// Interning means equal parts share one String instance.
		return new String(chars).intern();
	}

	/**
	 * Called only with index % 7, so inputs are 0 to 6. Positions 0 to 5 have their own case, and
	 * 6 takes the default.
	 */
	private static int partMask(int position) {
		switch (position) {
		case 0: return 42;
		case 1: return 83;
		case 2: return 86;
		case 3: return 72;
		case 4: return 41;
		case 5: return 127;
		default: return 83;
		}
	}

	// Decrypts an entry of the string table on first use and caches the result.
	private static String decryptString(int id, int key) {
		// The XOR maps an id onto a table slot. For example, id 0x3E1E gives slot 0 and 0x3E1F
		// gives slot 1. The slot must be below 40, the size of both arrays.
		int index = (id ^ 0x3e1e) & 0xffff;
		// Each entry is worked out only once, and later calls return the cached, interned result.
		if (decryptedStrings[index] == null) {
			char[] chars = encryptedStrings[index].toCharArray();
			// The seed depends only on the low byte of the entry's first character, so the
			// argument to seedFor is always between 0 and 255.
			int seed = seedFor(chars[0] & 0xff);
			// The low 8 bits of key, minus the seed, start the key for even positions. A negative
			// result wraps into 0 to 255 by adding 256. For example, key 0x1234 with seed 93 gives
			// 52 - 93 = -41, which becomes 215.
			int evenKey = (key & 0xff) - seed;
			if (evenKey < 0) {
				evenKey += 256;
			}
			// The second byte of key, minus the seed, starts the key for odd positions. Masking
			// with 0xffff first means negative keys contribute their two low bytes: key -1 gives
			// 255 for both halves.
			int oddKey = ((key & 0xffff) >>> 8) - seed;
			if (oddKey < 0) {
				oddKey += 256;
			}
			// Even and odd positions each use their own running key, so the two halves of key
			// evolve independently.
			for (int n = 0; n < chars.length; n++) {
				if (n % 2 == 0) {
					chars[n] = (char) (chars[n] ^ evenKey);
					// Rotates the 8-bit key right by three places, then XORs in the character just
					// produced. For example, key 1 rotates to 32. Every later character therefore
					// depends on all earlier results in the same lane.
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[n]) & 0xff;
				} else {
					chars[n] = (char) (chars[n] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[n]) & 0xff;
				}
			}
			// Interned and cached so that repeated lookups of the same id return one instance.
			decryptedStrings[index] = new String(chars).intern();
		}
		return decryptedStrings[index];
	}

	/**
	 * Maps each of the values 0 to 254 to its own listed result, and 255 to the default. The
	 * caller masks its argument with 0xff, so no other input occurs.
	 */
	private static int seedFor(int value) {
		switch (value) {
		case 0: return 93;
		case 1: return 58;
		case 2: return 145;
		case 3: return 194;
		case 4: return 167;
		case 5: return 136;
		case 6: return 87;
		case 7: return 170;
		case 8: return 211;
		case 9: return 68;
		case 10: return 100;
		case 11: return 217;
		case 12: return 181;
		case 13: return 57;
		case 14: return 6;
		case 15: return 197;
		case 16: return 132;
		case 17: return 125;
		case 18: return 40;
		case 19: return 199;
		case 20: return 4;
		case 21: return 203;
		case 22: return 148;
		case 23: return 161;
		case 24: return 116;
		case 25: return 250;
		case 26: return 66;
		case 27: return 255;
		case 28: return 168;
		case 29: return 142;
		case 30: return 82;
		case 31: return 169;
		case 32: return 86;
		case 33: return 105;
		case 34: return 20;
		case 35: return 158;
		case 36: return 122;
		case 37: return 229;
		case 38: return 221;
		case 39: return 106;
		case 40: return 173;
		case 41: return 102;
		case 42: return 45;
		case 43: return 188;
		case 44: return 92;
		case 45: return 201;
		case 46: return 253;
		case 47: return 215;
		case 48: return 176;
		case 49: return 138;
		case 50: return 44;
		case 51: return 121;
		case 52: return 74;
		case 53: return 78;
		case 54: return 67;
		case 55: return 72;
		case 56: return 209;
		case 57: return 80;
		case 58: return 129;
		case 59: return 198;
		case 60: return 110;
		case 61: return 28;
		case 62: return 35;
		case 63: return 139;
		case 64: return 140;
		case 65: return 190;
		case 66: return 113;
		case 67: return 79;
		case 68: return 212;
		case 69: return 21;
		case 70: return 254;
		case 71: return 56;
		case 72: return 0;
		case 73: return 36;
		case 74: return 31;
		case 75: return 192;
		case 76: return 77;
		case 77: return 50;
		case 78: return 239;
		case 79: return 204;
		case 80: return 248;
		case 81: return 95;
		case 82: return 162;
		case 83: return 2;
		case 84: return 153;
		case 85: return 14;
		case 86: return 241;
		case 87: return 189;
		case 88: return 147;
		case 89: return 17;
		case 90: return 118;
		case 91: return 216;
		case 92: return 143;
		case 93: return 234;
		case 94: return 65;
		case 95: return 243;
		case 96: return 133;
		case 97: return 1;
		case 98: return 88;
		case 99: return 94;
		case 100: return 206;
		case 101: return 141;
		case 102: return 245;
		case 103: return 252;
		case 104: return 222;
		case 105: return 226;
		case 106: return 182;
		case 107: return 60;
		case 108: return 205;
		case 109: return 108;
		case 110: return 218;
		case 111: return 172;
		case 112: return 61;
		case 113: return 149;
		case 114: return 22;
		case 115: return 207;
		case 116: return 54;
		case 117: return 42;
		case 118: return 193;
		case 119: return 150;
		case 120: return 75;
		case 121: return 83;
		case 122: return 99;
		case 123: return 71;
		case 124: return 37;
		case 125: return 156;
		case 126: return 195;
		case 127: return 12;
		case 128: return 134;
		case 129: return 123;
		case 130: return 175;
		case 131: return 135;
		case 132: return 23;
		case 133: return 16;
		case 134: return 52;
		case 135: return 184;
		case 136: return 81;
		case 137: return 240;
		case 138: return 246;
		case 139: return 225;
		case 140: return 224;
		case 141: return 30;
		case 142: return 187;
		case 143: return 55;
		case 144: return 196;
		case 145: return 103;
		case 146: return 13;
		case 147: return 231;
		case 148: return 33;
		case 149: return 219;
		case 150: return 11;
		case 151: return 146;
		case 152: return 73;
		case 153: return 114;
		case 154: return 131;
		case 155: return 124;
		case 156: return 109;
		case 157: return 242;
		case 158: return 90;
		case 159: return 214;
		case 160: return 208;
		case 161: return 128;
		case 162: return 27;
		case 163: return 70;
		case 164: return 155;
		case 165: return 244;
		case 166: return 237;
		case 167: return 24;
		case 168: return 69;
		case 169: return 230;
		case 170: return 7;
		case 171: return 98;
		case 172: return 232;
		case 173: return 48;
		case 174: return 117;
		case 175: return 91;
		case 176: return 9;
		case 177: return 120;
		case 178: return 185;
		case 179: return 164;
		case 180: return 180;
		case 181: return 228;
		case 182: return 85;
		case 183: return 235;
		case 184: return 213;
		case 185: return 64;
		case 186: return 174;
		case 187: return 96;
		case 188: return 51;
		case 189: return 5;
		case 190: return 46;
		case 191: return 247;
		case 192: return 233;
		case 193: return 76;
		case 194: return 227;
		case 195: return 29;
		case 196: return 171;
		case 197: return 3;
		case 198: return 41;
		case 199: return 159;
		case 200: return 249;
		case 201: return 144;
		case 202: return 10;
		case 203: return 165;
		case 204: return 97;
		case 205: return 34;
		case 206: return 154;
		case 207: return 126;
		case 208: return 191;
		case 209: return 62;
		case 210: return 47;
		case 211: return 160;
		case 212: return 26;
		case 213: return 63;
		case 214: return 49;
		case 215: return 152;
		case 216: return 107;
		case 217: return 166;
		case 218: return 220;
		case 219: return 119;
		case 220: return 111;
		case 221: return 19;
		case 222: return 59;
		case 223: return 43;
		case 224: return 186;
		case 225: return 178;
		case 226: return 251;
		case 227: return 200;
		case 228: return 104;
		case 229: return 38;
		case 230: return 25;
		case 231: return 89;
		case 232: return 238;
		case 233: return 236;
		case 234: return 163;
		case 235: return 183;
		case 236: return 53;
		case 237: return 112;
		case 238: return 157;
		case 239: return 18;
		case 240: return 101;
		case 241: return 179;
		case 242: return 210;
		case 243: return 8;
		case 244: return 84;
		case 245: return 151;
		case 246: return 223;
		case 247: return 32;
		case 248: return 15;
		case 249: return 177;
		case 250: return 39;
		case 251: return 130;
		case 252: return 137;
		case 253: return 127;
		case 254: return 202;
		default: return 115;
		}
	}
	
}
