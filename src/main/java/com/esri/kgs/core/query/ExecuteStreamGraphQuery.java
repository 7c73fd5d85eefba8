/*
 * Writes the result header for a graph query to a piped stream, then hands row streaming to an
 * ExecuteGraphQueryTask on a shared executor, so the call returns once the header is flushed. The
 * query is hydrated from the data model before the header is built. The header is marked as using
 * compressed frames, which matches the task's compressed writes.
 */
package com.esri.kgs.core.query;

import com.esri.kgs.common.KGSExecutor;
import com.esri.kgs.common.exception.KGSExceptionUtils;
import com.esri.kgs.core.encode.GraphValuePBFEncoder;
import com.esri.kgs.core.exception.GraphResourceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.core.util.CoreUtils;
import com.esri.kgs.core.util.QueryUtils;

import com.esri.kgs.graph.driver.request.QueryRequestProperties;

import java.io.PipedOutputStream;
import java.util.logging.Logger;

public final class ExecuteStreamGraphQuery {
    private final Logger logger = Logger.getLogger(ExecuteStreamGraphQuery.class.getName());

    public void writeResultsToStream(QueryRequestProperties queryRequest, PipedOutputStream outputStream) throws GraphResourceException {
        try {
            var dataModel = queryRequest.getRequestProperties().getDataModel();
            var graphQuery = queryRequest.getGraphQuery();

            QueryUtils.hydrateGraphQuery(dataModel,graphQuery);

            final GraphValuePBFEncoder encoder = new GraphValuePBFEncoder(graphQuery.getOutputQuantizationParameters());
            var header = encoder.encodePBFGraphQueryResultHeader(graphQuery.getReturnProperties(),dataModel);
            header.setCompressedFrames(true);
            var headerBytes = header.build().toByteArray();
            CoreUtils.writeDelimited(headerBytes,outputStream);
            outputStream.flush();

            // Returns without waiting for the task; later failures are reported inside the stream
            // by the task, not thrown from here.
            startTask(queryRequest, outputStream);

        } catch(Exception e) {
            logger.severe(KGSExceptionUtils.loggableMessage(e, queryRequest.getRequestProperties().getServiceName()));
            // Any failure before the task starts, including a failed header write, is logged and
            // wrapped in a GraphResourceException.
            throw new GraphResourceException(esriKnowledgeServiceLogCode.GRAPH_RESOURCE_ERROR_QUERY_GRAPH, e);
        }
    }

    private void startTask(QueryRequestProperties queryRequest, PipedOutputStream outputStream) {

        final ExecuteGraphQueryTask task = new ExecuteGraphQueryTask(queryRequest,outputStream);
        KGSExecutor.getInstance().getExecutor().execute(task);

    }
}
