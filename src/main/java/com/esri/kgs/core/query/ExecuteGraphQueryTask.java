/*
 * Runs one graph query or search on a worker thread and streams its records to a piped output
 * stream as length-delimited, compressed protobuf result frames. run executes the request and
 * registers the task for periodic callbacks. It then passes each record through buildRow into a
 * shared frame builder, flushing once the frame holds 256 rows or 50 ms have passed since the last
 * flush. executePeriodically flushes pending rows, or writes a single zero byte as a heartbeat
 * after a second with no output. A reentrant lock guards the builder, the stream and lastFlushTime
 * so the streaming thread and periodic calls never write at once; on failure an error frame is
 * written, and the stream is always closed at the end of run.
 */
package com.esri.kgs.core.query;

import com.esri.arcgis.protobuf.graph.QueryResponse;
import com.esri.kgs.common.exception.KGSExceptionUtils;
import com.esri.kgs.core.Initializer;
import com.esri.kgs.core.encode.GraphValuePBFEncoder;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.core.util.CoreUtils;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.graph.driver.GraphRecord;
import com.esri.kgs.graph.driver.IGraphClient;
import com.esri.kgs.graph.driver.IGraphResult;
import com.esri.kgs.graph.driver.data.access.IGraphDatabase;
import com.esri.kgs.graph.driver.exception.GraphQueryException;
import com.esri.kgs.graph.driver.exception.GraphSearchException;
import com.esri.kgs.graph.driver.exception.GraphValueException;
import com.esri.kgs.graph.driver.query.GraphQueryConfiguration;
import com.esri.kgs.graph.driver.request.QueryRequestProperties;
import com.esri.kgs.graph.driver.request.SearchRequestProperties;
import com.esri.kgs.periodic.execution.IPeriodicExecution;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public final class ExecuteGraphQueryTask implements Runnable, IPeriodicExecution {

    private static final Logger logger = Logger.getLogger(ExecuteGraphQueryTask.class.getName());

    /**
     * Flush thresholds: streamResults writes a frame once it reaches 256 rows or once 50 ms have
     * passed since the previous flush, and executePeriodically sends a heartbeat after 1000 ms
     * with nothing written.
     */
    private static final int maxRowsPerFrame = 256;
    private static final int batchMillis = 50;
    private static final int heartbeatMillis = 1000;

    private final IGraphDatabase graphDatabase;
    private final QueryRequestProperties queryRequest;
    /**
     * Exactly one of queryRequest and searchRequest is non-null, depending on which constructor
     * ran; run uses this to choose between executeReadQuery and executeSearchQuery.
     */
    private final SearchRequestProperties searchRequest;
    private final PipedOutputStream outputStream;

    private final UUID taskId;
    private final IGraphDataModel dataModel;
    private final String serviceName;

    /**
     * Held by the streaming loop for each record and by the final flush and error report; periodic
     * calls use tryLock so they skip a tick instead of blocking.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Starts at construction, so if the query itself takes over a second, the first periodic tick
     * after registration sends a heartbeat at once.
     */
    private Instant lastFlushTime = Instant.now();
    /**
     * Stays null if executing the request throws, which is why both cleanup paths check it before
     * calling stopStreaming.
     */
    private IGraphResult graphResult = null;

    /**
     * One builder is reused for every frame; flushFrame clears its rows after each write instead
     * of creating a new builder.
     */
    private final AtomicReference<QueryResponse.GraphQueryResultFrame.Builder> frameBuilder = new AtomicReference<>(QueryResponse.GraphQueryResultFrame.newBuilder());

    private final GraphValuePBFEncoder encoder;
    
    /**
     * Read-query constructor; the encoder uses the quantization parameters of the graph query
     * output.
     */
    ExecuteGraphQueryTask(QueryRequestProperties queryRequest, PipedOutputStream outputStream) {
    
        this.graphDatabase = queryRequest.getQueryDB();
        this.queryRequest = queryRequest;
        this.searchRequest = null;
        this.outputStream = outputStream;
        this.taskId = UUID.randomUUID();
        this.dataModel = queryRequest.getRequestProperties().getDataModel();
        this.encoder = new GraphValuePBFEncoder(queryRequest.getGraphQuery().getOutputQuantizationParameters());
        this.serviceName = queryRequest.getRequestProperties().getServiceName();
    }
        /**
         * Search constructor; it takes the database, data model and geometry quantization from the
         * search request instead.
         */
        public ExecuteGraphQueryTask(SearchRequestProperties searchRequest, PipedOutputStream outputStream) {
        this.graphDatabase = searchRequest.getSearchDB();
        this.queryRequest = null;
        this.searchRequest = searchRequest;
        this.outputStream = outputStream;
        this.taskId = UUID.randomUUID();
        this.dataModel = searchRequest.getRequestProperties().getDataModel();
        this.encoder = new GraphValuePBFEncoder(searchRequest.getSearchRequest().getOutputGeometryParams().getQuantizationParameters());
        this.serviceName = searchRequest.getRequestProperties().getServiceName();
    }


    @Override
    public void run() {

        try {
            var queryConfiguration = new GraphQueryConfiguration();
            IGraphClient gc = graphDatabase.createGraphClient();
            this.graphResult = this.queryRequest != null ?  gc.executeReadQuery(this.queryRequest, queryConfiguration) : gc.executeSearchQuery(this.searchRequest);
            // Registered only once a result exists, and unregistered before the final flush so no
            // periodic write can follow it.
            Initializer.periodicExecutionService.register(this);
            streamResults(this.graphResult, this.frameBuilder);
            Initializer.periodicExecutionService.unregister(this);
            // Sends any rows left after the last batch; flushFrame does nothing when the frame is
            // empty. The lock waits for a periodic flush that is already running.
            lock.lock();
            try {
                flushFrame();
            } finally {
                lock.unlock();
            }

        } catch(Exception e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is restored
            // here for the executor thread.
            if(e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.severe(KGSExceptionUtils.loggableMessage(e, this.serviceName));
            // Writes an error frame to the reader before the stream is closed in finally, under
            // the lock, so it cannot interleave with a periodic flush.
            lock.lock();
            try {
                reportError(this.frameBuilder, e);
            } finally {
                lock.unlock();
            }
            // The original exception is only logged and reported in the stream; the rethrown
            // exception carries a fixed message.
            throw new RuntimeException(esriKnowledgeServiceLogCode.GRAPH_RESOURCE_ERROR_READING_QUERY_RESULTS.message());
        } finally {
            try {
                // Repeats the unregister because an exception may have skipped the one after
                // streamResults.
                Initializer.periodicExecutionService.unregister(this);
                outputStream.close();
            } catch(IOException ioe) {
                logger.severe(KGSExceptionUtils.loggableMessage(ioe, this.serviceName));
            }

            if( null != graphResult ){
                graphResult.stopStreaming();
            }
        }
    }

    public UUID getID() {
        return this.taskId;
    }

    @Override
    public void executePeriodically() {

        // Returns at once if another thread holds the lock, so a slow write never stalls the
        // periodic caller.
        if(!lock.tryLock()) {
            return;
        }

        try {
            // Pending rows take priority, and flushing resets lastFlushTime, so no heartbeat
            // follows in the same tick. For example, 10 rows buffered 30 ms after the last flush
            // are written here instead of waiting for the next record.
            if(frameBuilder.get().getRowsCount() > 0) {
                flushFrame();
                return;
            }
            if (Duration.between(lastFlushTime, Instant.now()).toMillis() >= heartbeatMillis) {
                sendHeartbeat();
            }
        } catch(IOException ioe) {
            logger.severe(KGSExceptionUtils.loggableMessage(ioe, CoreUtils.getServiceNameFromGraphDB(this.graphDatabase)));
            try {
                Initializer.periodicExecutionService.unregister(this);
                outputStream.close();
            } catch(IOException ioe2) {
                logger.severe(KGSExceptionUtils.loggableMessage(ioe2, CoreUtils.getServiceNameFromGraphDB(this.graphDatabase)));
            }
            if( null != graphResult ){
                graphResult.stopStreaming();
            }
        } finally {
            lock.unlock();
        }
    }

    private void streamResults(IGraphResult graphResult, final AtomicReference<QueryResponse.GraphQueryResultFrame.Builder> frameBuilder) throws ExecutionException, InterruptedException, GraphSearchException, GraphQueryException {
        // Each record is handled under the lock so a periodic flush cannot run between adding a
        // row and checking the thresholds. IOException is wrapped because the lambda cannot throw
        // checked exceptions, and run's catch then reports it.
        graphResult.stream().forEach((record) -> {
            lock.lock();
            try {
                var row = buildRow(record,frameBuilder);
                frameBuilder.get().addRows(row);

                // With records arriving every 10 ms, the fifth record comes about 50 ms after the
                // last flush and triggers a 5-row frame; with a fast source, the 256th row
                // triggers the flush first.
                if(frameBuilder.get().getRowsCount() >= maxRowsPerFrame || 
                (Duration.between(lastFlushTime, Instant.now()).toMillis()>= batchMillis)) {
                    flushFrame();
                }

            } catch(IOException ioe) {
                throw new RuntimeException(ioe);
            } finally {
                lock.unlock();
            }
        });
    }

    /**
     * Writes nothing when the frame is empty. Every caller holds the lock.
     */
    private void flushFrame() throws IOException {
 
        if(frameBuilder.get().getRowsCount() > 0) {
            writeFrame();
            outputStream.flush();
            lastFlushTime = Instant.now();
            // Rows are cleared only after a successful write and flush; if either throws, the rows
            // stay in the builder.
            frameBuilder.get().clearRows();
        }
    }

    private void writeFrame() throws IOException{
        var frame = frameBuilder.get().build();
        var frameByte = frame.toByteArray();
        // Frames are compressed before being length-delimited, matching the compressedFrames flag
        // the header sets in ExecuteStreamGraphQuery.
        var compressed = CoreUtils.compress(frameByte);
        CoreUtils.writeDelimited(compressed, outputStream);
    }

    /**
     * Sends a final frame carrying the error and any rows still in the builder, then closes the
     * stream. Failures while doing so are swallowed because the caller is already failing.
     */
    private void reportError(AtomicReference<QueryResponse.GraphQueryResultFrame.Builder> frameBuilder, Throwable throwable) {
        try {
            var errorCodeAndDescription = KGSExceptionUtils.extractErrorValue(throwable,
                    esriKnowledgeServiceLogCode.GRAPH_RESOURCE_ERROR_READING_QUERY_RESULTS);
            var protoError = GraphValuePBFEncoder.encodePbfError(errorCodeAndDescription.x, errorCodeAndDescription.y);

            frameBuilder.get().setError(protoError);

            writeFrame();

            outputStream.flush();
            outputStream.close();
        } catch(Exception e) {
            // ignored
        }

    }

    private QueryResponse.GraphQueryRow.Builder buildRow(GraphRecord record,final AtomicReference<QueryResponse.GraphQueryResultFrame.Builder> frameBuilder) {
        var rowBuilder = QueryResponse.GraphQueryRow.newBuilder();
        // One encoded value is added per record column, in column order.
        int recordSize = record.getSize();
        for(int i=0;i<recordSize;i++) {
            try {
                rowBuilder.addValues(encoder.encodePbfAnyValue(record.getValue(i)));
            } catch (GraphValueException e) {
                logger.severe(KGSExceptionUtils.loggableMessage(e, CoreUtils.getServiceNameFromGraphDB(this.graphDatabase)));
                // Writes the error frame while streamResults holds the lock; the RuntimeException
                // then ends the stream and reaches run's catch.
                reportError(frameBuilder, e);
                throw new RuntimeException(esriKnowledgeServiceLogCode.GRAPH_RESOURCE_ERROR_READING_QUERY_RESULTS.message());
            }
        }

        return rowBuilder;
    }

    private void sendHeartbeat() throws IOException {
        // Resets the timer first, so heartbeats go out about once per second of silence; the byte
        // is written directly, without compression or framing.
        lastFlushTime = Instant.now();
        outputStream.write(0);
        outputStream.flush();
    }
}
