/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver;

import com.esri.kgs.graph.driver.exception.GraphQueryException;
import com.esri.kgs.graph.driver.exception.GraphSearchException;

import java.util.stream.Stream;

public interface IGraphResult extends AutoCloseable {

    Stream<GraphRecord> stream() throws GraphSearchException, GraphQueryException;

    /**
     * Ends the stream after the record being read.
     */
    void stopStreaming();

    @Override
    void close();
}
