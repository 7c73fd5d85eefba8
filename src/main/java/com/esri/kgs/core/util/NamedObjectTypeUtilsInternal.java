/*
 * Creates named types from JSON template text, either in the graph data model or in the meta data
 * model, against the system, graph and meta databases and the service name that each instance
 * holds. Both methods follow the same path: check the system database, parse the JSON into a
 * protobuf message with JsonFormat, build RequestProperties with admin/owner and full edit
 * privilege set to true, then hand them to an add operation. Any failure is logged and rethrown as
 * a KnowledgeServiceException that carries the template text.
 */
package com.esri.kgs.core.util;

import com.esri.arcgis.protobuf.graph.AddNamedTypesRequest;
import com.esri.arcgis.protobuf.graph.DataModelTypes;
import com.esri.kgs.common.exception.KGSExceptionUtils;
import com.esri.kgs.core.datamodel.NamedTypeOperation;
import com.esri.kgs.core.decode.DataModelPBFDecoder;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.datamodel.types.IMetaEntityTypeDefinition;
import com.esri.kgs.graph.driver.data.access.IGraphDatabase;
import com.esri.kgs.graph.driver.datamodel.named.types.NamedTypeDefAdd;
import com.esri.kgs.graph.driver.request.RequestProperties;
import com.esri.kgs.util.Utils;
import com.google.protobuf.util.JsonFormat;

import java.util.logging.Logger;

public final class NamedObjectTypeUtilsInternal {

	private static final Logger logger = Logger.getLogger(NamedObjectTypeUtilsInternal.class.getName());

	private final IGraphDatabase systemDB;
	private final IGraphDatabase graphDB;
	private final IGraphDatabase metaDB;
	private final String serviceName;
	private final boolean internalRequest;

    public NamedObjectTypeUtilsInternal(
            IGraphDatabase systemDB,
            IGraphDatabase graphDB,
            IGraphDatabase metaDB,
            String serviceName) {
        this.systemDB = systemDB;
        this.graphDB = graphDB;
        this.metaDB = metaDB;
        this.serviceName = serviceName;
        // The four-argument constructor always marks requests as not internal; the flag is only
        // passed on to addNamedTypeInternal.
        this.internalRequest = false;
    }
    
	public NamedObjectTypeUtilsInternal(
			IGraphDatabase systemDB,
			IGraphDatabase graphDB,
			IGraphDatabase metaDB,
			String serviceName, boolean isInternalRequest) {
		this.systemDB = systemDB;
		this.graphDB = graphDB;
		this.metaDB = metaDB;
		this.serviceName = serviceName;
		this.internalRequest = isInternalRequest;
	}

	/**
	 * Returns whatever bytes addNamedTypeInternal produces for the parsed request. Catching
	 * Throwable means that errors from JSON parsing, the data model lookup or the add all surface
	 * as KnowledgeServiceException.
	 */
	public byte[] createNamedTypesFromTemplate(String namedTypeDefinitions) throws KnowledgeServiceException {
		try {
			CoreUtils.verifySystemDBType(systemDB);

			final AddNamedTypesRequest.GraphNamedObjectTypeAddsRequest.Builder typeDefBuilder = AddNamedTypesRequest.GraphNamedObjectTypeAddsRequest.newBuilder();
			// merge fills the builder from the JSON text; malformed JSON makes the parser throw,
			// which ends in the catch below.
			JsonFormat.parser().merge(namedTypeDefinitions, typeDefBuilder);

			final AddNamedTypesRequest.GraphNamedObjectTypeAddsRequest typeDefRequest = typeDefBuilder.build();

			// The data model is looked up by the graph database ID, and admin/owner and full edit
			// privilege are set to true whatever the caller's own rights.
			RequestProperties requestProperties = RequestProperties.newBuilder()
					.withGraphDBName(graphDB.getDatabaseID())
					.withServiceName(serviceName)
					.withDataModel(Utils.getSystemDB().getDataModel(graphDB.getDatabaseID()))
					.withSystemDB(systemDB)
					.withGraphDB(graphDB)
					.withMetaDB(metaDB)
					.withIsAdminOrOwner(true)
					.withHasFullEditPrivilege(true)
					.build();

			return new NamedTypeOperation().addNamedTypeInternal(requestProperties, typeDefRequest, internalRequest);
		} catch (Throwable e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e));
			// The original template string is attached to the exception so the failing input can
			// be reported.
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_NAMED_TYPE_FROM_TEMPLATE_FAILED, e , namedTypeDefinitions);
		} 	
	}

	/**
	 * Unlike the method above, this returns nothing and targets the meta data model. It catches
	 * Exception rather than Throwable, so JVM errors propagate unwrapped.
	 */
	public void createMetaEntityTypeFromTemplate(String metaEntityTypeDefinitions) throws KnowledgeServiceException {
		try {
			CoreUtils.verifySystemDBType(systemDB);

			final DataModelTypes.MetaEntityType.Builder metaEntityTypeDefBuilder = DataModelTypes.MetaEntityType.newBuilder();
			JsonFormat.parser().merge(metaEntityTypeDefinitions, metaEntityTypeDefBuilder);
			final DataModelTypes.MetaEntityType metaEntityTypeDef = metaEntityTypeDefBuilder.build();


			// The protobuf message is decoded into the definition object that NamedTypeDefAdd
			// consumes.
			IMetaEntityTypeDefinition metaEntityType = DataModelPBFDecoder.decodeMetaEntityType(metaEntityTypeDef);

			// Uses getMetaDataModel rather than getDataModel, so the add applies to the meta model
			// of this graph.
			final RequestProperties requestProperties = RequestProperties.newBuilder()
					.withGraphDBName(graphDB.getDatabaseID())
					.withServiceName(serviceName)
					.withDataModel(Utils.getSystemDB().getMetaDataModel(graphDB.getDatabaseID()))
					.withSystemDB(systemDB)
					.withGraphDB(graphDB)
					.withMetaDB(metaDB)
					.withIsAdminOrOwner(true)
					.withHasFullEditPrivilege(true)
					.build();

			final NamedTypeDefAdd operation = new NamedTypeDefAdd(requestProperties, metaEntityType); 
			// Performs the add; any result it returns is not used here.
			operation.addNamedType();
		} catch (Exception e) {
			logger.severe(KGSExceptionUtils.loggableMessage(e));
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CREATE_NAMED_TYPE_FROM_TEMPLATE_FAILED, e , metaEntityTypeDefinitions);
		} 		
	}
	
}
