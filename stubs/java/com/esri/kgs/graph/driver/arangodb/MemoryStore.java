/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.arangodb;

import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.graph.driver.exception.GraphConnectionException;
import com.esri.kgs.graph.driver.exception.GraphDatabaseException;
import com.esri.kgs.graph.driver.exception.esriGraphDriverLogCode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The databases of the in-memory server, by name; every connection in the JVM sees the same ones.
 */
public final class MemoryStore {

    private static final Map<String, MemoryDatabase> databases = new ConcurrentHashMap<>();

    private MemoryStore() {
    }

    public static MemoryDatabase create(String name) throws GraphDatabaseException {
        MemoryDatabase database = new MemoryDatabase();
        if (null != databases.putIfAbsent(name, database)) {
            throw new GraphDatabaseException(esriGraphDriverLogCode.DATABASE_ALREADY_EXISTS, name);
        }
        return database;
    }

    public static MemoryDatabase get(String name) throws GraphDatabaseException {
        MemoryDatabase database = null == name ? null : databases.get(name);
        if (null == database) {
            throw new GraphDatabaseException(esriGraphDriverLogCode.DATABASE_DOES_NOT_EXIST, name);
        }
        return database;
    }

    /**
     * Removes the items of a named type and the relationships of removed entities.
     */
    public static void deleteItemsOfType(String databaseName, String typeName, IGraphDataModel dataModel) throws GraphDatabaseException {
        MemoryDatabase database = get(databaseName);
        synchronized (database) {
            database.relationships.values().removeIf(relationship -> relationship.getLabel().equals(typeName));
            database.entities.values().removeIf(entity -> {
                if (!entity.getLabel().equals(typeName)) {
                    return false;
                }
                Object globalID = entity.getPrimitive(dataModel.getGlobalIDPropertyName());
                database.relationships.values().removeIf(relationship -> globalID.equals(relationship.getPrimitive(dataModel.getOriginIDPropertyName()))
                        || globalID.equals(relationship.getPrimitive(dataModel.getDestinationIDPropertyName())));
                return true;
            });
        }
    }

    public static void delete(String name) throws GraphConnectionException {
        if (null == databases.remove(name)) {
            throw new GraphConnectionException(esriGraphDriverLogCode.DATABASE_DOES_NOT_EXIST, name);
        }
    }
}
