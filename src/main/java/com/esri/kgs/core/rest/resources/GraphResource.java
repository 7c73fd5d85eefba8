/*
 * Runs graph queries, searches, edits and object id reservations, and returns their results as
 * streams or bytes. Query results and streamed search results go through a pipe: the executing
 * class gets the writing end, and the caller reads the other end. For in-memory queries,
 * readIntoMemory drains the pipe and rebuilds the result with uncompressed frames. Edits and id
 * reservations return a single protocol buffer message as bytes.
 */
package com.esri.kgs.core.rest.resources;

import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.arcgis.protobuf.graph.QueryResponse;
import com.esri.arcgis.protobuf.graph.SearchQueryRequest;
import com.esri.kgs.common.exception.KGSExceptionUtils;
import com.esri.kgs.core.decode.QueryPBFDecoder;
import com.esri.kgs.core.editing.ApplyEditsOperation;
import com.esri.kgs.core.query.ExecuteStreamGraphQuery;
import com.esri.kgs.core.search.ExecuteSearchQuery;
import com.esri.kgs.core.search.ExecuteStreamSearch;
import com.esri.kgs.core.util.QueryUtils;
import com.esri.kgs.datamodel.objectid.OIDCache;
import com.esri.kgs.graph.driver.Util.GraphDriverUtils;
import com.esri.kgs.graph.driver.request.QueryRequestProperties;
import com.esri.kgs.graph.driver.request.RequestProperties;
import com.esri.kgs.graph.driver.request.SearchRequestProperties;
import com.esri.kgs.graph.driver.search.SearchRequest;
import com.esri.kgs.util.Utils;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * The graph operations: openCypher queries, search, apply edits and object id reservations.
 * Streamed results are a header, then compressed length-delimited frames, read from a pipe that a
 * task on the executor fills; in-memory results are the same, read through, with plain frames.
 */
public final class GraphResource {

    private static final Logger logger = Logger.getLogger(GraphResource.class.getName());

    /**
     * Each pipe buffers 65536 bytes. The writer blocks while the buffer is full until the reader
     * drains it, so the writer and reader must run on different threads.
     */
    private static final int pipeBufferSize = 1 << 16;

    public InputStream queryGraph(QueryRequestProperties queryRequest, boolean inMemory) throws Exception {
        PipedInputStream inputStream = new PipedInputStream(pipeBufferSize);
        // The pipe is connected before the writer gets its end, so writing can start at once. If
        // the query fails to start, this call throws before any stream is returned.
        new ExecuteStreamGraphQuery().writeResultsToStream(queryRequest, new PipedOutputStream(inputStream));
        // In memory, the whole result is read on the caller's thread, and the pipe is closed
        // before returning.
        return inMemory ? readIntoMemory(inputStream) : inputStream;
    }

    /**
     * Runs the search request that the stream holds on the graph database of the request, or on
     * its meta database when it has no graph database.
     */
    public InputStream search(RequestProperties requestProperties, InputStream searchStream, int maxRecordCount, boolean inMemory) throws Exception {
        SearchQueryRequest.GraphSearchRequest pbfRequest = SearchQueryRequest.GraphSearchRequest.parseFrom(searchStream);
        // The request's maxNumResults goes to the search request, while the caller's
        // maxRecordCount goes into its result-set options. Geometry output uses default
        // quantization for the spatial reference of the graph's wkid.
        SearchRequest searchRequest = new SearchRequest(pbfRequest.getSearchQuery(),
                QueryPBFDecoder.decodeNamedObjectTypeFilter(pbfRequest.getTypeCategoryFilter()),
                pbfRequest.getMaxNumResults(),
                new SearchRequest.SearchResultSetOptions(pbfRequest.getReturnSearchContext(), maxRecordCount),
                new SearchRequest.OutputGeometryParams(GraphDriverUtils.createDefaultOutputQuantizationParameters(
                        Utils.getSpatialReference(requestProperties.getDataModel().getGraphSpatialReference().getWkid()), false)));
        SearchRequestProperties searchRequestProperties = new SearchRequestProperties(requestProperties, searchRequest);
        if (inMemory) {
            // In memory, the search runs without a pipe, and its result set is returned directly.
            return new ExecuteSearchQuery(searchRequestProperties).getSearchResultSet();
        }
        PipedInputStream inputStream = new PipedInputStream(pipeBufferSize);
        new ExecuteStreamSearch(searchRequestProperties, new PipedOutputStream(inputStream)).streamResults();
        return inputStream;
    }

    public byte[] applyEdits(InputStream editsStream, RequestProperties requestProperties) throws Exception {
        // A new graph client is created from the request's graph database on every call.
        return new ApplyEditsOperation().applyEdits(requestProperties.getGraphDB().createGraphClient(), editsStream, requestProperties);
    }

    /**
     * Reserves object ids of a named type, answered as an array value of the ids.
     */
    public byte[] reserveObjectIDs(String databaseName, String typeId, Integer numToReserve, String serviceName) throws Exception {
        try {
            long[] ids = OIDCache.getInstance().reserveObjectIDs(databaseName, typeId, numToReserve);
            EsriGraphTypes.Int64Array.Builder array = EsriGraphTypes.Int64Array.newBuilder();
            // The ids are copied into the array in the order the cache returned them.
            Arrays.stream(ids).forEach(array::addValue);
            return EsriGraphTypes.AnyValue.newBuilder().setSint64Array(array).build().toByteArray();
        } catch (Exception e) {
            // Logs the failure with the service name for context, then rethrows the same exception
            // so the caller still sees it.
            logger.severe(KGSExceptionUtils.loggableMessage(e, serviceName));
            throw e;
        }
    }

    private static InputStream readIntoMemory(InputStream streamed) throws IOException {
        // The streamed input is closed when reading ends, whether it succeeds or fails, which
        // releases the pipe's reading end.
        try (streamed) {
            QueryResponse.GraphQueryResultHeader header = QueryUtils.parseGraphQueryResultHeader(streamed);
            List<ByteString> frames = new ArrayList<>();
            QueryResponse.GraphQueryResultFrame frame;
            // Frames are read until the parser returns null at the end of the stream, and each one
            // is kept as its serialized bytes.
            while (null != (frame = QueryUtils.parseCompressedGraphQueryResultFrame(streamed))) {
                frames.add(frame.toByteString());
            }
            // The header is copied with compressed frames set to false, so that a reader of the
            // merged bytes treats the kept frames as plain.
            return QueryUtils.mergeDelimitedGraphQueryResultBytes(header.toBuilder().setCompressedFrames(false).build().toByteArray(), frames);
        }
    }
}
