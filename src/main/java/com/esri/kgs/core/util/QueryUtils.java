/*
 * Helpers for graph query results in protobuf form. They read a length-delimited header or a
 * compressed frame from a stream, and repack a header plus a frame list into a single readable
 * stream. They also encode one GraphRecord as a row builder, detect a ShortCircuitException
 * anywhere in a cause chain, and prepare a GraphQuery by defaulting its quantization and parsing
 * its openCypher text. The merge method writes with the CoreUtils delimited writers, and both
 * parse methods read with CoreUtils.parseDelimitedBytes.
 */
package com.esri.kgs.core.util;

import com.esri.arcgis.protobuf.graph.QueryResponse;
import com.esri.kgs.core.encode.GraphValuePBFEncoder;
import com.esri.kgs.core.query.ShortCircuitException;
import com.esri.kgs.datamodel.exception.DataModelException;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.graph.driver.GraphRecord;
import com.esri.kgs.graph.driver.Util.GraphDriverUtils;
import com.esri.kgs.graph.driver.exception.GraphQueryException;
import com.esri.kgs.graph.driver.exception.GraphValueException;
import com.esri.kgs.graph.driver.exception.OpenCypherParseException;
import com.esri.kgs.graph.driver.exception.esriGraphDriverLogCode;
import com.esri.kgs.graph.driver.query.GraphQuery;
import com.esri.kgs.graph.driver.query.parser.support.EsriOpenCypherParser;
import com.esri.kgs.graph.driver.query.parser.support.FeatureNotImplementedException;
import com.esri.kgs.util.Utils;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import org.apache.commons.lang.exception.ExceptionUtils;

public final class QueryUtils {

	private static final Logger logger = Logger.getLogger(QueryUtils.class.getName());

	/**
	 * Bytes reserved for each delimited item on top of its payload when the pipe buffer is sized.
	 */
	private static final int lengthPrefixOverhead = 11;

	private QueryUtils () { }

	public static QueryResponse.GraphQueryResultHeader parseGraphQueryResultHeader(InputStream inputStream) throws IOException {
		// A null stream gives null rather than an exception; a null result from
		// parseDelimitedBytes also ends in null.
		if (null == inputStream) return null;

		final byte[] bytes = CoreUtils.parseDelimitedBytes(inputStream);
		if (null != bytes) {
			return QueryResponse.GraphQueryResultHeader.parseFrom(bytes);
		}
		return null;
	}

	public static QueryResponse.GraphQueryResultFrame parseCompressedGraphQueryResultFrame(InputStream inputStream) throws IOException {
		if (null == inputStream) return null;

		final byte[] bytes = CoreUtils.parseDelimitedBytes(inputStream);
		if (null != bytes) {
			// Frame payloads are decompressed before protobuf parsing, while the header above is
			// parsed as read.
			byte[] decompressedBytes = Utils.decompress(bytes);
			return QueryResponse.GraphQueryResultFrame.parseFrom(decompressedBytes);
		}
		return null;
	}

	/**
	 * Writes the header and frames, each length-delimited, into one stream.
	 *
	 * @param resultHeaderBytes header bytes, may be null
	 * @param resultFrameByteStrings frame bytes, may be null or empty
	 * @return the merged stream, which the caller must close. <br>
	 *         Null if input is empty or on failure. <br>
	 */
	public static InputStream mergeDelimitedGraphQueryResultBytes(byte[] resultHeaderBytes, List<ByteString> resultFrameByteStrings) {
		try {

			// Returns null when there is neither a header nor any frame to write.
			if (resultHeaderBytes == null && (null == resultFrameByteStrings || resultFrameByteStrings.isEmpty())) return null;

			final int headerBytesLen = null == resultHeaderBytes ? 0 : (resultHeaderBytes.length + lengthPrefixOverhead);
			// Sums are taken as long so that many large frames cannot overflow before the limit
			// check. Example: a 100-byte header and frames of 40 and 60 bytes give 100+11 = 111
			// and 100+2*11 = 122, so the total is 233.
			final long frameBytesLen = (null == resultFrameByteStrings || resultFrameByteStrings.isEmpty()) ? 0 : (resultFrameByteStrings.stream().mapToLong(ByteString::size).sum() + (long) lengthPrefixOverhead * resultFrameByteStrings.size());
			long totalBytesSize = (long) headerBytesLen + frameBytesLen;
			// The pipe capacity is an int, so a larger total throws GraphQueryException; the catch
			// below turns that into a null return.
			if(totalBytesSize > Integer.MAX_VALUE) {
				throw new GraphQueryException(esriGraphDriverLogCode.GRAPH_QUERY_ERROR_OUTPUT_EXCEEDS_MAX_LIMIT);
			}
			// Everything is written from this thread before the stream is returned, so the buffer
			// must hold all of it: a PipedOutputStream write blocks when the buffer is full and
			// nothing is reading.
			final PipedInputStream pipedInputStream = new PipedInputStream((int) totalBytesSize);
			final PipedOutputStream pipedOutputStream = new PipedOutputStream(pipedInputStream);

			if(totalBytesSize == 0) return null;
			
			if (null != resultHeaderBytes) {
				CoreUtils.writeDelimited(resultHeaderBytes, pipedOutputStream);				
			}

			if (null != resultFrameByteStrings) {
				for (ByteString frameByteStr : resultFrameByteStrings) {
					CoreUtils.writeDelimitedByteString(frameByteStr, pipedOutputStream);				
				}
			}

			// Closing the writer marks the end of the data, so the reader gets end-of-stream after
			// the last frame.
			pipedOutputStream.close();
			return pipedInputStream;
		} catch (IOException| GraphQueryException e) {
			logger.severe(e.getMessage());
		}

		return null;
	}

	/**
	 * Adds one encoded value per record position, in index order; an empty record gives a row with
	 * no values. It returns the builder unbuilt, so the caller can still change the row.
	 */
	public static QueryResponse.GraphQueryRow.Builder createRowBuilder(GraphValuePBFEncoder pbfEncoder, GraphRecord graphRecord) throws GraphValueException {
		final QueryResponse.GraphQueryRow.Builder rowBuilder = QueryResponse.GraphQueryRow.newBuilder();

		final int elementCount = graphRecord.getSize();
		for (int i = 0; i < elementCount; i++) {
				rowBuilder.addValues(pbfEncoder.encodePbfAnyValue(graphRecord.getValue(i)));
		}

		return rowBuilder;
	}


	public static boolean isShortCircuitException(Throwable t) {
		// indexOfType searches the whole cause chain and also matches subclasses, so a wrapped
		// ShortCircuitException counts; a null throwable gives false.
		return ExceptionUtils.indexOfType(t, ShortCircuitException.class) != -1;
	}

	/**
	 * Changes graphQuery in place: it sets the quantization only when none is present, then always
	 * replaces the parse tree and the return property names.
	 */
	public static void hydrateGraphQuery(IGraphDataModel dataModel, GraphQuery graphQuery) throws DataModelException, FeatureNotImplementedException, OpenCypherParseException {
		Objects.requireNonNull(dataModel);
		Objects.requireNonNull(graphQuery);

		// Default the output quantization to the graph's spatial reference
		if (null == graphQuery.getOutputQuantizationParameters()) {
			graphQuery.setOutputQuantizationParameters(
					GraphDriverUtils.createDefaultOutputQuantizationParameters(
							Utils.getSpatialReference(dataModel.getGraphSpatialReference().getWkid()), false));
		}

		// Parse the query string into a parse tree
		EsriOpenCypherParser preParser = new EsriOpenCypherParser(dataModel);
		// The return key names come from the same parser instance, so they can only be read after
		// parse has run on this query string.
		graphQuery.setParseTree(preParser.parse(graphQuery.getQueryString()));
		graphQuery.setReturnProperties(preParser.getKeyNamesInReturnStatement());
	}

}
