/*
 * Handles the add-search-index and update-search-index requests of a knowledge graph service, each
 * arriving as a protobuf message on an input stream and answered with protobuf response bytes.
 * Each public method parses the request, decodes it against the data model held by the request
 * properties, runs the graph driver's search index add or update, and encodes the outcome.
 * Failures are logged with the service name and turned into a response carrying an error code and
 * message rather than thrown. A KnowledgeServiceException escapes only when even the error
 * response cannot be encoded.
 */
package com.esri.kgs.core.datamodel;

import com.esri.arcgis.protobuf.graph.AddSearchIndexRequest;
import com.esri.arcgis.protobuf.graph.AddSearchIndexResponse;
import com.esri.arcgis.protobuf.graph.UpdateSearchIndexRequest;
import com.esri.arcgis.protobuf.graph.UpdateSearchIndexResponse;
import com.esri.kgs.common.exception.KGSExceptionUtils;
import com.esri.kgs.core.decode.DataModelPBFDecoder;
import com.esri.kgs.core.encode.CommonPBFEncoder;
import com.esri.kgs.core.encode.DataModelPBFEncoder;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.datamodel.types.ISearchIndex;
import com.esri.kgs.graph.driver.datamodel.response.DataModelResult;
import com.esri.kgs.graph.driver.datamodel.search.SearchIndexAdd;
import com.esri.kgs.graph.driver.datamodel.search.SearchIndexUpdate;
import com.esri.kgs.graph.driver.graph.types.GraphErrorValue;
import com.esri.kgs.graph.driver.request.RequestProperties;
import com.esri.kgs.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Map;
import java.util.logging.Logger;

public final class SearchOperation {

	private final static Logger logger = Logger.getLogger(SearchOperation.class.getName());
	
	/**
	 * Supplies the data model used to decode search index definitions and property maps, and the
	 * service name added to every log line.
	 */
	private final RequestProperties requestProperties;
		
	public SearchOperation(final RequestProperties requestProperties_) {
		requestProperties = requestProperties_;
	}
	
	/**
	 * Decodes one search index from the request, creates it, and returns the encoded add response;
	 * a failure to parse or decode yields an error response instead.
	 */
	public byte[] addSearchIndexes(final InputStream inputStream) throws KnowledgeServiceException {
		try {
			// The protobuf search index is mapped into the data model's own type, so properties it
			// names are resolved against the current data model.
			final ISearchIndex searchIndex = DataModelPBFDecoder
					.decodeSearchIndex(AddSearchIndexRequest.GraphAddSearchIndexRequest.parseFrom(inputStream).getSearchIndex(),
							requestProperties.getDataModel());
			//Create the search index.
			final DataModelResult dataModelResult = runSearchIndexAdd(searchIndex);
			// A failed add does not reach the catch blocks below, because runSearchIndexAdd stores
			// its error in the result; that error is encoded here alongside the index name.
			return encodeAddSearchIndexResult(dataModelResult);
		} catch (IOException ex) {
			// Protobuf parse failures surface as IOException, so this branch answers with the
			// parse error code and a message naming the request message type.
			logger.severe(KGSExceptionUtils.loggableMessage(ex, requestProperties.getServiceName()));
			return encodeAddSearchIndexError(esriKnowledgeServiceLogCode.PBF_ERROR_PARSE_PBF_MESSAGE.value(),
					MessageFormat.format(esriKnowledgeServiceLogCode.PBF_ERROR_PARSE_PBF_MESSAGE.message(),
							AddSearchIndexRequest.GraphAddSearchIndexRequest.class.getSimpleName()));
		} catch (Exception ex) {
			logger.severe(KGSExceptionUtils.loggableMessage(ex, requestProperties.getServiceName()));
			// x is the numeric error code and y the message that go into the response for any
			// other failure.
			final Pair<Integer,String> errorValue = KGSExceptionUtils.extractErrorValue(ex,
					esriKnowledgeServiceLogCode.DATAMODEL_RESOURCE_ERROR_ADD_SEARCH_INDEX);
			return encodeAddSearchIndexError(errorValue.x, errorValue.y);
		}
	}

	/**
	 * Runs the add and reports it as a result rather than an exception, so the caller always gets
	 * a result to encode.
	 */
	private DataModelResult runSearchIndexAdd(final ISearchIndex searchIndex) {
		final DataModelResult dataModelResult = new DataModelResult();
		try {
			// The name is set before the add runs, so a result carrying an error still identifies
			// which index failed.
			dataModelResult.setName(searchIndex.getName());
			new SearchIndexAdd(requestProperties, searchIndex).addSearchIndex();
		} catch (Exception ex) {
			logger.severe(KGSExceptionUtils.loggableMessage(ex, requestProperties.getServiceName()));
			final Pair<Integer,String> errorValue = KGSExceptionUtils.extractErrorValue(ex,
					esriKnowledgeServiceLogCode.DATAMODEL_RESOURCE_ERROR_ADD_SEARCH_INDEX);
			dataModelResult.setError(new GraphErrorValue(errorValue.x, errorValue.y));
		}
		return dataModelResult;
	}
	
	/**
	 * Builds an add response whose only content is the error; the code is widened to long for
	 * GraphErrorValue.
	 */
	private byte[] encodeAddSearchIndexError(final long code, final String message) throws KnowledgeServiceException {
		try {
			return AddSearchIndexResponse.GraphAddSearchIndexResponse.newBuilder()
					.setError(CommonPBFEncoder.encodePbfError(new GraphErrorValue(code, message))).build().toByteArray();
		} catch (Exception ex) {
			logger.severe(KGSExceptionUtils.loggableMessage(ex, requestProperties.getServiceName()));
			throw new KnowledgeServiceException(
					esriKnowledgeServiceLogCode.DATAMODEL_EDIT_ADD_SEARCH_INDEX_ERROR_CREATING_RESULTS);
		}
	}
	
	/**
	 * Encodes a result that may hold either a success or the error set by runSearchIndexAdd.
	 */
	private byte[] encodeAddSearchIndexResult(final DataModelResult dataModelResult) throws KnowledgeServiceException {
		try {
			return DataModelPBFEncoder.encodePbfAddSearchIndexResult(dataModelResult).toByteArray();
		} catch (Exception ex) {
			logger.severe(KGSExceptionUtils.loggableMessage(ex, requestProperties.getServiceName()));
			throw new KnowledgeServiceException(
					esriKnowledgeServiceLogCode.DATAMODEL_EDIT_ADD_SEARCH_INDEX_ERROR_CREATING_RESULTS);
		}
	}

	/**
	 * Decodes the properties to add and to delete, applies both in one update, and returns an
	 * empty response on success or an error response on failure.
	 */
	public byte[] updateSearchIndex(final InputStream inputStream) throws KnowledgeServiceException {
		try {
			//Decode the PBF into the types we need for our edit.
			final UpdateSearchIndexRequest.GraphUpdateSearchIndexRequest updateSearchIndexRequest =
					UpdateSearchIndexRequest.GraphUpdateSearchIndexRequest.parseFrom(inputStream);
			// Both maps are decoded before the update is built, so a decoding failure leaves the
			// search index untouched.
			final Map addSearchProperties = DataModelPBFDecoder.decodeSearchPropertiesMap(
					updateSearchIndexRequest.getAddSearchPropertiesMap(), requestProperties.getDataModel());
			final Map deleteSearchProperties = DataModelPBFDecoder.decodeSearchPropertiesMap(
					updateSearchIndexRequest.getDeleteSearchPropertiesMap(), requestProperties.getDataModel());
			//Now Update the search index.
			SearchIndexUpdate.newBuilder().withRequestProperties(requestProperties)
				.withAddSearchProperties(addSearchProperties)
				.withDeleteSearchProperties(deleteSearchProperties)
				.build().update();
			// Unlike the add path, update failures are not caught inside the update step and reach
			// the catch blocks below.
			return encodeUpdateSearchIndexSuccess();
		} catch (IOException ex) {
			logger.severe(KGSExceptionUtils.loggableMessage(ex, requestProperties.getServiceName()));
			return encodeUpdateSearchIndexError(esriKnowledgeServiceLogCode.PBF_ERROR_PARSE_PBF_MESSAGE.value(),
					MessageFormat.format(esriKnowledgeServiceLogCode.PBF_ERROR_PARSE_PBF_MESSAGE.message(),
							UpdateSearchIndexRequest.GraphUpdateSearchIndexRequest.class.getSimpleName()));
		} catch (Exception ex) {
			logger.severe(KGSExceptionUtils.loggableMessage(ex, requestProperties.getServiceName()));
			final Pair<Integer,String> errorValue = KGSExceptionUtils.extractErrorValue(ex,
					esriKnowledgeServiceLogCode.DATAMODEL_RESOURCE_ERROR_UDPATE_SEARCH_INDEX);
			return encodeUpdateSearchIndexError(errorValue.x, errorValue.y);
		} 
	}
	
	/**
	 * Builds an update response whose only content is the error.
	 */
	private byte[] encodeUpdateSearchIndexError(final long code, final String message) throws KnowledgeServiceException {
		try {
			return UpdateSearchIndexResponse.GraphUpdateSearchIndexResponse.newBuilder()
					.setError(CommonPBFEncoder.encodePbfError(new GraphErrorValue(code, message))).build().toByteArray();
		} catch (Exception ex) {
			logger.severe(KGSExceptionUtils.loggableMessage(ex, requestProperties.getServiceName()));
			throw new KnowledgeServiceException(
					esriKnowledgeServiceLogCode.DATAMODEL_EDIT_UPDATE_SEARCH_INDEX_ERROR_CREATING_RESULTS);
		}
	}
	
	/**
	 * Success is signalled by a response with no fields set, and no error in particular.
	 */
	private byte[] encodeUpdateSearchIndexSuccess() throws KnowledgeServiceException {
		try {
			return UpdateSearchIndexResponse.GraphUpdateSearchIndexResponse.newBuilder().build().toByteArray();
		} catch (Exception ex) {
			logger.severe(KGSExceptionUtils.loggableMessage(ex, requestProperties.getServiceName()));
			throw new KnowledgeServiceException(
					esriKnowledgeServiceLogCode.DATAMODEL_EDIT_UPDATE_SEARCH_INDEX_ERROR_CREATING_RESULTS);
		}
	}
	
}
