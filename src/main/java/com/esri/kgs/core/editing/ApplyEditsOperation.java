/*
 * Receives an apply-edits request as a stream of length-prefixed protobuf messages and sends the
 * edits to the graph in a single driver call. One uncompressed header supplies the input transform
 * and the cascade-delete flag, then each following frame is decompressed and its adds, updates and
 * deletes are decoded and merged, per class name, into running collections. After the last frame
 * the collected edits go to IGraphClient.applyEdits and the results are encoded as protobuf bytes.
 * On any failure an error is encoded into the same result message, keeping per-edit results when
 * the driver call had already returned. Adds and updates are held in instance fields, so an
 * instance collects edits for one request.
 */
package com.esri.kgs.core.editing;

import com.esri.arcgis.protobuf.graph.ApplyEditsRequest;
import com.esri.arcgis.protobuf.graph.ApplyEditsResponse;
import com.esri.kgs.common.exception.KGSExceptionUtils;
import com.esri.kgs.core.decode.ApplyEditsPBFDecoder;
import com.esri.kgs.core.decode.QueryPBFDecoder;
import com.esri.kgs.core.encode.ApplyEditsResultsPBFEncoder;
import com.esri.kgs.core.encode.CommonPBFEncoder;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.core.util.CoreUtils;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.datamodel.types.esriGraphNamedObjectType;
import com.esri.kgs.graph.driver.IGraphClient;
import com.esri.kgs.graph.driver.graph.types.GraphErrorValue;
import com.esri.kgs.graph.driver.graph.types.GraphNamedObjectValue;
import com.esri.kgs.graph.driver.graph.types.GraphTransform;
import com.esri.kgs.graph.driver.named.map.NamedObjectIdentifierMap;
import com.esri.kgs.graph.driver.request.ApplyEditsRequestProperties;
import com.esri.kgs.graph.driver.request.RequestProperties;
import com.esri.kgs.util.Pair;
import com.esri.kgs.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

public final class ApplyEditsOperation {

	private final static Logger logger = Logger.getLogger(ApplyEditsOperation.class.getName());

	/**
	 * Nothing here clears these maps, so edits collected by one applyEdits call stay in them for
	 * any later call on the same instance.
	 */
	public ApplyEditsOperation() {
		updatedEntities = new HashMap<String, List<GraphNamedObjectValue>>();
		updatedRelationships = new HashMap<String, List<GraphNamedObjectValue>>();
		addedRelationships = new HashMap<String, List<GraphNamedObjectValue>>();		
	}
		
	/**
	 * Reads the whole request before touching the graph, so all frames are decoded first and a
	 * decoding error in any frame stops the request before any edit is sent.
	 */
	public byte[] applyEdits(final IGraphClient graphClient, final InputStream inputStream,
			final RequestProperties requestProperties) throws KnowledgeServiceException {
		//Keep track of the results and any errors that occur.
		com.esri.kgs.graph.driver.editing.ApplyEditResults applyEditResults = null;		
		try {
			// The header is read with its length prefix and parsed directly, while frames are
			// decompressed first; a stream must therefore hold one plain header followed by
			// compressed frames.
			final ApplyEditsRequest.GraphApplyEditsHeader applyEditsHeader =
					ApplyEditsRequest.GraphApplyEditsHeader.parseDelimitedFrom(inputStream);
			final GraphTransform graphTransform = 
					QueryPBFDecoder.decodePBFTransform(applyEditsHeader.getInputTransform());
			// A header without a usable transform decodes to null, which becomes an empty Optional
			// passed to every decoder.
			final Optional<GraphTransform> inputTransform = Optional.ofNullable(graphTransform);
			final ApplyEditsRequestProperties.Builder builder = 
					ApplyEditsRequestProperties.newBuilder().withRequestProperties(requestProperties)
						.cascadeDeletes(applyEditsHeader.getCascadeDelete());

			// Deletes are collected in these local maps, while adds and updates go into the
			// instance fields.
			final NamedObjectIdentifierMap deletesEntityObjectIdentifiers = new NamedObjectIdentifierMap();
			final NamedObjectIdentifierMap deletesRelationshipObjectIdentifiers = new NamedObjectIdentifierMap();
			final IGraphDataModel dataModel = requestProperties.getDataModel();

			//read all the frames, collect edits
			ApplyEditsRequest.GraphApplyEditsFrame applyEditsFrame = readNextFrame(inputStream);
			// readNextFrame returns null at the end of the stream, so a header with no frames
			// leads to one driver call with empty edit collections.
			while (null != applyEditsFrame) {
				//Adds
				collectAdds(applyEditsFrame, inputTransform);
				//Updates
				collectUpdates(applyEditsFrame, dataModel, inputTransform);
				//Deletes
				collectDeletes(applyEditsFrame, deletesEntityObjectIdentifiers, deletesRelationshipObjectIdentifiers);
				applyEditsFrame = readNextFrame(inputStream);
			}
			
			// The edits from every frame are sent in this single call, together with the
			// cascade-delete flag from the header.
			applyEditResults = graphClient.applyEdits(
					builder
						.withAddsEntity(addedEntities).withAddsRelationship(addedRelationships)
						.withUpdatesEntity(updatedEntities).withUpdatesRelationship(updatedRelationships)
						.withDeletesEntity(deletesEntityObjectIdentifiers).withDeletesRelationship(deletesRelationshipObjectIdentifiers)
						.build()
					);
			return encodeApplyEditsResults(applyEditResults,dataModel);
		} catch (Exception ex) {
			logger.severe(KGSExceptionUtils.loggableMessage(ex, requestProperties.getServiceName()));
			final Pair<Integer,String> errorValue = KGSExceptionUtils.extractErrorValue(ex,
					esriKnowledgeServiceLogCode.APPLY_EDITS_FAILED);
			// applyEditResults is assigned only once the driver call returns, so a later failure
			// keeps the per-edit results in the error response, while an earlier one sends only
			// the error.
			return encodeApplyEditsError(applyEditResults,
					errorValue.x, errorValue.y, requestProperties.getDataModel());
		} 
	}
	
	/**
	 * Keyed by class name; each list holds that class's edits in the order the frames delivered
	 * them.
	 */
	private final Map<String, List<GraphNamedObjectValue>> addedEntities = new HashMap<String, List<GraphNamedObjectValue>>();
	private final Map<String, List<GraphNamedObjectValue>> addedRelationships;
	private final Map<String, List<GraphNamedObjectValue>> updatedEntities;
	private final Map<String, List<GraphNamedObjectValue>> updatedRelationships;

	private void collectAdds(final ApplyEditsRequest.GraphApplyEditsFrame applyEditFrame, final Optional<GraphTransform> inputTransform)
			throws KnowledgeServiceException {
		final ApplyEditsRequest.Adds adds = applyEditFrame.getAdds();
		
		// Raw maps from the frame's entity and relationship add sections, still in protobuf form
		// until decoded below.
		final Map entityAdds = adds.getEntitiesMap();
		final Map relationshipAdds = adds.getRelationshipsMap();

		final Map<String, List<GraphNamedObjectValue>> newEntities =
				ApplyEditsPBFDecoder.decodeMapOfEntityAdds(entityAdds, inputTransform);
		final Map<String, List<GraphNamedObjectValue>> newRelationships =
				ApplyEditsPBFDecoder.decodeMapOfRelAdds(relationshipAdds, inputTransform);
		
		// Merging rather than replacing lets several frames contribute edits to the same class.
		mergeInto(newEntities,addedEntities);
		mergeInto(newRelationships,addedRelationships);
	}
	
	private void collectUpdates(final ApplyEditsRequest.GraphApplyEditsFrame applyEditFrame,final IGraphDataModel dataModel, final Optional<GraphTransform> inputTransform)
			throws KnowledgeServiceException {
		final ApplyEditsRequest.Updates updates = applyEditFrame.getUpdates();
		
		final Map entityUpdates = updates.getEntitiesMap();
		final Map relationshipUpdates = updates.getRelationshipsMap();

		// Updates are decoded against the data model and tagged as entity or relationship, unlike
		// adds.
		final Map<String, List<GraphNamedObjectValue>> newEntities =
				ApplyEditsPBFDecoder.decodeMapOfNamedObjectUpdates(entityUpdates,
						esriGraphNamedObjectType.ENTITY, dataModel, inputTransform);	
		final Map<String, List<GraphNamedObjectValue>> newRelationships =
				ApplyEditsPBFDecoder.decodeMapOfNamedObjectUpdates(relationshipUpdates,
						esriGraphNamedObjectType.RELATIONSHIP, dataModel, inputTransform);
		
		mergeInto(newEntities,updatedEntities);
		mergeInto(newRelationships,updatedRelationships);
	}
	
	private void collectDeletes(final ApplyEditsRequest.GraphApplyEditsFrame applyEditFrame,
			final NamedObjectIdentifierMap entitiesToDelete, final NamedObjectIdentifierMap relationshipsToDelete) throws KnowledgeServiceException {
		final ApplyEditsRequest.Deletes deletes = applyEditFrame.getDeletes();
		
		final Map deleteEntityObjectIdentifiers = deletes.getDeletedEntityIdsMap();
		final Map deleteRelationshipObjectIdentifiers = deletes.getDeletedRelationshipIdsMap();
		
		// Deleted identifiers from each frame are merged into the maps passed in by applyEdits.
		entitiesToDelete.merge(ApplyEditsPBFDecoder.decodeObjectIdentifierSetDeletes(deleteEntityObjectIdentifiers));
		relationshipsToDelete.merge(ApplyEditsPBFDecoder.decodeObjectIdentifierSetDeletes(deleteRelationshipObjectIdentifiers));				
	}
	
	/**
	 * Appends each class's edits from source to destination, for example destination {Person:[a]}
	 * merged with source {Person:[b], Org:[c]} becomes {Person:[a,b], Org:[c]}; a null source
	 * changes nothing.
	 */
	private void mergeInto(final Map<String, List<GraphNamedObjectValue>> source, final Map<String, List<GraphNamedObjectValue>> destination){
		if(null == source){
			return;
		}
		for(final Map.Entry<String, List<GraphNamedObjectValue>> classNameAndEdits : source.entrySet()){
			final String className = classNameAndEdits.getKey();
			final List<GraphNamedObjectValue> classEdits = classNameAndEdits.getValue();
			final List<GraphNamedObjectValue> mergeTarget = destination.get(className);
			if(null != mergeTarget){
				mergeTarget.addAll(classEdits);
			}else{
				// The source list itself is stored, so later frames for this class are appended to
				// that same list.
				destination.put(className, classEdits);
			}
		}
	}
	
	/**
	 * Encoding failures here become a KnowledgeServiceException, which the catch in applyEdits
	 * turns into an error response.
	 */
	private byte[] encodeApplyEditsResults(
			com.esri.kgs.graph.driver.editing.ApplyEditResults applyEditResults, final IGraphDataModel dataModel)
					throws KnowledgeServiceException {
			try {
				return ApplyEditsResultsPBFEncoder.encodePbfGraphApplyEditsResult(applyEditResults,dataModel)
						.toByteArray();
			} catch (Exception ex) {
				throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.APPLY_EDITS_ERROR_CREATING_RESULTS, ex);
			}
	}
		
		/**
		 * Encodes an error response, keeping the per-edit results when the driver returned them.
		 */
		private byte[] encodeApplyEditsError(com.esri.kgs.graph.driver.editing.ApplyEditResults applyEditResults, final long code,
			final String message, final IGraphDataModel dataModel) throws KnowledgeServiceException {
		try {
			final ApplyEditsResponse.GraphApplyEditsResult.Builder resultBuilder;
			// When results exist, they are encoded first and reopened as a builder so the error is
			// added next to them.
			if (applyEditResults != null) {
				//builder from existing encoded PBF 
				resultBuilder = ApplyEditsResultsPBFEncoder.encodePbfGraphApplyEditsResult(applyEditResults, dataModel).toBuilder(); 
			} else {
				resultBuilder = ApplyEditsResponse.GraphApplyEditsResult.newBuilder();
			}
			return resultBuilder.setError(CommonPBFEncoder.encodePbfError(new GraphErrorValue(code, message))).build()
					.toByteArray();
		} catch (Exception ex) {
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.APPLY_EDITS_ERROR_CREATING_RESULTS, ex);
		}
	}

	/**
	 * Reads one frame: a length-prefixed block of compressed bytes that is decompressed and then
	 * parsed.
	 */
	private ApplyEditsRequest.GraphApplyEditsFrame readNextFrame(final InputStream inputStream) throws IOException {
		if(null == inputStream){
			return null;
		}
		// A null return here marks the end of the frames, and the loop in applyEdits then stops.
		final byte[] bytes = CoreUtils.parseDelimitedBytes(inputStream);
		if(null != bytes){
			return ApplyEditsRequest.GraphApplyEditsFrame.parseFrom(Utils.decompress(bytes));
		}
		return null;
	}
}
