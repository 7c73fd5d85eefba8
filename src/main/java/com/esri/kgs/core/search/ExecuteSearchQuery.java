/*
 * Runs a search and returns the whole result as one in-memory stream: a header describing the
 * search fields, followed by frames of at most 128 encoded rows each. The constructor takes the
 * database, data model and request from the request properties. It also builds a PBF encoder from
 * the request's quantization settings. getSearchResultSet opens the query result, builds the
 * header, drains the rows through collectFrames, closes the result, and then merges header and
 * frames. Any failure is logged with the service name and rethrown as
 * SEARCH_ERROR_EXECUTING_SEARCH.
 */
package com.esri.kgs.core.search;

import com.esri.arcgis.protobuf.graph.QueryResponse;
import com.esri.kgs.common.exception.KGSExceptionUtils;
import com.esri.kgs.core.encode.GraphValuePBFEncoder;
import com.esri.kgs.core.query.ShortCircuitException;
import com.esri.kgs.core.util.QueryUtils;
import com.esri.kgs.core.util.SearchUtil;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.graph.driver.IGraphResult;
import com.esri.kgs.graph.driver.data.access.IGraphDatabase;
import com.esri.kgs.graph.driver.exception.GraphQueryException;
import com.esri.kgs.graph.driver.exception.GraphSearchException;
import com.esri.kgs.graph.driver.exception.esriGraphDriverLogCode;
import com.esri.kgs.graph.driver.request.SearchRequestProperties;
import com.esri.kgs.graph.driver.search.SearchRequest;
import com.esri.kgs.util.ThrowingConsumer;
import com.google.protobuf.ByteString;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public final class ExecuteSearchQuery {
   private static final Logger logger = Logger.getLogger(ExecuteSearchQuery.class.getName());
   private final SearchRequestProperties requestProperties;
   private final IGraphDatabase searchDB;
   private final IGraphDataModel dataModel;
   private final SearchRequest searchRequest;
   private final GraphValuePBFEncoder encoder;

   public ExecuteSearchQuery(SearchRequestProperties requestProperties) {
      this.requestProperties = requestProperties;
      this.searchDB = requestProperties.getSearchDB();
      this.dataModel = requestProperties.getRequestProperties().getDataModel();
      this.searchRequest = requestProperties.getSearchRequest();
      this.encoder = new GraphValuePBFEncoder(this.searchRequest.getOutputGeometryParams().getQuantizationParameters());
   }

   public InputStream getSearchResultSet() throws GraphSearchException {
      try {
         byte[] headerBytes;
         List<ByteString> frames;
         // The result is closed before the merge, which works because the frames have already been
         // turned into ByteStrings.
         try (IGraphResult queryResult = this.searchDB.createGraphClient().executeSearchQuery(this.requestProperties)) {
            headerBytes = this.buildResultHeader().build().toByteArray();
            frames = this.collectFrames(queryResult);
         }

         return QueryUtils.mergeDelimitedGraphQueryResultBytes(headerBytes, frames);
      } catch (Exception e) {
         logger.severe(KGSExceptionUtils.loggableMessage(e, this.requestProperties.getRequestProperties().getServiceName()));
         throw new GraphSearchException(esriGraphDriverLogCode.SEARCH_ERROR_EXECUTING_SEARCH, e);
      }
   }

   private QueryResponse.GraphQueryResultHeader.Builder buildResultHeader() {
      // Context search fields are used when the options ask for search context; otherwise the
      // parsed search fields are used.
      List<String> searchFields = this.searchRequest.getSearchResultSetOptions().returnSearchContext() ? SearchUtil.addContextSearchFields() : SearchUtil.parseSearchFields();
      // Frames are marked uncompressed, while the streaming search's header marks them compressed.
      return this.encoder.encodePBFGraphQueryResultHeader(searchFields, this.dataModel).setCompressedFrames(false);
   }

   private List<ByteString> collectFrames(IGraphResult queryResult) throws GraphSearchException, GraphQueryException {
      List<ByteString> frames = new ArrayList<>();
      QueryResponse.GraphQueryResultFrame.Builder frameBuilder = QueryResponse.GraphQueryResultFrame.newBuilder();
      // An AtomicInteger is used because the lambda cannot change a local int.
      AtomicInteger recordCount = new AtomicInteger();

      try {
         queryResult.stream().forEach(ThrowingConsumer.unchecked((record) -> {
            // With a maximum of 300, records 1 to 300 are added. When record 301 arrives the count
            // is 300, so the limit flag is set and the stream is stopped. If exactly 300 records
            // exist, the flag is never set.
            if (recordCount.get() >= this.searchRequest.getSearchResultSetOptions().getSearchMaxRecordCount()) {
               frameBuilder.setExceededTransferLimit(true);
               throw new ShortCircuitException();
            } else {
               recordCount.getAndIncrement();
               frameBuilder.addRows(QueryUtils.createRowBuilder(this.encoder, record));
               // A full frame of 128 rows is serialized and its rows are cleared, and the same
               // builder is reused for the next rows.
               if (frameBuilder.getRowsCount() >= 128) {
                  frames.add(frameBuilder.build().toByteString());
                  frameBuilder.clearRows();
               }

            }
         }));
      } catch (Exception e) {
         // The short-circuit exception is how the limit stops the stream. It counts as a normal
         // end, and only other exceptions propagate.
         if (!QueryUtils.isShortCircuitException(e)) {
            throw e;
         }
      }

      // In the 300 example, frames of 128 and 128 rows are emitted during the loop, then a final
      // frame of 44 rows with the limit flag. An empty result under the limit adds no frame, so
      // only the header is returned.
      if (frameBuilder.getRowsCount() > 0 || frameBuilder.getExceededTransferLimit()) {
         frames.add(frameBuilder.build().toByteString());
         frameBuilder.clearRows();
      }

      return frames;
   }
}
