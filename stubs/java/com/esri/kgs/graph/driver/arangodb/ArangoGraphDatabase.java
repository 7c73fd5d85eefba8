/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.arangodb;

import com.esri.kgs.graph.driver.IGraphClient;
import com.esri.kgs.graph.driver.Util.ServiceCapabilities;
import com.esri.kgs.graph.driver.data.access.IDataDefinition;
import com.esri.kgs.graph.driver.data.access.IGraphDatabase;
import com.esri.kgs.graph.driver.data.access.SearchIndexConfig;
import com.esri.kgs.graph.driver.data.access.SystemStorageType;
import com.esri.kgs.graph.driver.exception.GraphDatabaseException;

import java.util.concurrent.CompletableFuture;

/**
 * A handle to a database of the in-memory store, found by name when it is used.
 */
public final class ArangoGraphDatabase implements IGraphDatabase, IDataDefinition {

    private final String name;

    public ArangoGraphDatabase(String name) {
        this.name = name;
    }

    MemoryDatabase memory() throws GraphDatabaseException {
        return MemoryStore.get(name);
    }

    @Override
    public IGraphClient createGraphClient() {
        return new ArangoGraphClient(this);
    }

    @Override
    public String getDatabaseID() {
        return name;
    }

    @Override
    public ServiceCapabilities getDriverCapabilities() {
        try {
            MemoryDatabase database = memory();
            synchronized (database) {
                return new ServiceCapabilities(true, null != database.systemStorage);
            }
        } catch (GraphDatabaseException e) {
            return new ServiceCapabilities(true, false);
        }
    }

    @Override
    public void createSystemStorage(SystemStorageType storageType) throws GraphDatabaseException {
        MemoryDatabase database = memory();
        synchronized (database) {
            database.systemStorage = storageType;
        }
    }

    @Override
    public CompletableFuture<Boolean> createSearchIndex(SearchIndexConfig config) {
        try {
            MemoryDatabase database = memory();
            synchronized (database) {
                if (database.searchIndexes.containsKey(config.getSearchIndexDefinition().getName())) {
                    return CompletableFuture.completedFuture(false);
                }
                database.searchIndexes.put(config.getSearchIndexDefinition().getName(), config.getSearchIndexDefinition());
                database.searchIncludesIdentifiers |= config.includesIdentifierAttributes();
                return CompletableFuture.completedFuture(true);
            }
        } catch (GraphDatabaseException e) {
            return CompletableFuture.completedFuture(false);
        }
    }
}
