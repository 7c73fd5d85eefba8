/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.data.access;

import com.esri.kgs.graph.driver.exception.GraphDatabaseException;

import java.util.concurrent.CompletableFuture;

public interface IDataDefinition {

    void createSystemStorage(SystemStorageType storageType) throws GraphDatabaseException;

    /**
     * Completes with true once the index exists, or false when the database already has an index
     * of that name or does not exist.
     */
    CompletableFuture<Boolean> createSearchIndex(SearchIndexConfig config);
}
