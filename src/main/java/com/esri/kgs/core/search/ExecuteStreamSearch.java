/*
 * Starts a streaming search that writes into a piped output stream. The calling thread encodes the
 * result header, writes it length-delimited and flushes it, so the reader on the other end of the
 * pipe sees it first. It then hands the row work to an ExecuteGraphQueryTask on the shared KGS
 * executor. streamResults returns once the task is submitted, so rows reach the pipe
 * asynchronously, and this class never closes the stream.
 */
package com.esri.kgs.core.search;

import com.esri.arcgis.protobuf.graph.QueryResponse;
import com.esri.kgs.common.KGSExecutor;
import com.esri.kgs.common.exception.KGSExceptionUtils;
import com.esri.kgs.core.encode.GraphValuePBFEncoder;
import com.esri.kgs.core.query.ExecuteGraphQueryTask;
import com.esri.kgs.core.util.CoreUtils;
import com.esri.kgs.core.util.SearchUtil;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.graph.driver.data.access.IGraphDatabase;
import com.esri.kgs.graph.driver.exception.GraphSearchException;
import com.esri.kgs.graph.driver.exception.esriGraphDriverLogCode;
import com.esri.kgs.graph.driver.request.SearchRequestProperties;
import com.esri.kgs.graph.driver.search.SearchRequest;

import java.io.PipedOutputStream;
import java.util.List;
import java.util.logging.Logger;

public final class ExecuteStreamSearch {
   private final Logger logger = Logger.getLogger(ExecuteStreamSearch.class.getName());
   private final SearchRequestProperties requestProperties;
   private final IGraphDatabase searchDB;
   private final IGraphDataModel dataModel;
   private final PipedOutputStream outputStream;

   public ExecuteStreamSearch(SearchRequestProperties searchRequestProperties, PipedOutputStream pipedOutputStream) {
      this.requestProperties = searchRequestProperties;
      this.searchDB = this.requestProperties.getSearchDB();
      this.dataModel = this.requestProperties.getRequestProperties().getDataModel();
      this.outputStream = pipedOutputStream;
   }

   public void streamResults() throws GraphSearchException {
      try {
         SearchRequest searchRequest = this.requestProperties.getSearchRequest();
         // Chooses context search fields or parsed search fields in the same way as the in-memory
         // search.
         List<String> searchFields = searchRequest.getSearchResultSetOptions().returnSearchContext() ? SearchUtil.addContextSearchFields() : SearchUtil.parseSearchFields();
         // The header declares compressed frames for the rows that the task writes later.
         QueryResponse.GraphQueryResultHeader.Builder resultHeaderB = (new GraphValuePBFEncoder(searchRequest.getOutputGeometryParams().getQuantizationParameters())).encodePBFGraphQueryResultHeader(searchFields, this.dataModel).setCompressedFrames(true);
         CoreUtils.writeDelimited(resultHeaderB.build().toByteArray(), this.outputStream);
         // Flushing pushes the header through the pipe before any row data from the other thread.
         this.outputStream.flush();
         this.startQueryTask();
      } catch (Exception e) {
         this.logger.severe(KGSExceptionUtils.loggableMessage(e, this.requestProperties.getRequestProperties().getServiceName()));
         throw new GraphSearchException(esriGraphDriverLogCode.SEARCH_ERROR_EXECUTING_SEARCH, e);
      }
   }

   private void startQueryTask() {
      // The task gets the same request properties and the same pipe that already holds the header.
      KGSExecutor.getInstance().getExecutor().execute(new ExecuteGraphQueryTask(this.requestProperties, this.outputStream));
   }
}
