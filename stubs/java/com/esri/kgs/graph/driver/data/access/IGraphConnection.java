/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.data.access;

import com.esri.kgs.graph.driver.exception.GraphConnectionException;
import com.esri.kgs.graph.driver.exception.GraphDatabaseException;

import java.sql.Connection;

/**
 * A connection to a graph database server, handed out by a datasource as a JDBC connection.
 */
public interface IGraphConnection extends Connection {

    /**
     * Creates the database; an existing name is refused.
     */
    IGraphDatabase createDatabase(String name) throws GraphDatabaseException, GraphConnectionException;

    /**
     * A handle to the database; whether it exists is checked when it is used.
     */
    IGraphDatabase getDatabase(String name) throws GraphConnectionException;

    void deleteDatabase(String name) throws GraphConnectionException;

    /**
     * Fails when the connection is closed.
     */
    void validate() throws GraphConnectionException;
}
