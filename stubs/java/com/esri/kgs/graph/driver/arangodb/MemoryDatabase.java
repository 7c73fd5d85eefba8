/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.arangodb;

import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.datamodel.types.SearchIndex;
import com.esri.kgs.graph.driver.data.access.SystemStorageType;
import com.esri.kgs.graph.driver.graph.types.GraphEntityValue;
import com.esri.kgs.graph.driver.graph.types.GraphRelationshipValue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One database: entities and relationships by global id, the native search indexes and the
 * object id counters; a system database also holds the data model and meta data model of its
 * graph. Callers synchronize on the database while they read or change it.
 */
public final class MemoryDatabase {

    final Map<String, GraphEntityValue> entities = new LinkedHashMap<>();
    final Map<String, GraphRelationshipValue> relationships = new LinkedHashMap<>();
    final Map<String, SearchIndex> searchIndexes = new LinkedHashMap<>();
    boolean searchIncludesIdentifiers;
    SystemStorageType systemStorage;
    private final Map<String, Long> objectIDCounters = new HashMap<>();
    private IGraphDataModel dataModel;
    private IGraphDataModel metaDataModel;

    public Map<String, GraphEntityValue> getEntities() {
        return entities;
    }

    public Map<String, GraphRelationshipValue> getRelationships() {
        return relationships;
    }

    public Map<String, SearchIndex> getSearchIndexes() {
        return searchIndexes;
    }

    public synchronized IGraphDataModel getDataModel() {
        return dataModel;
    }

    public synchronized void setDataModel(IGraphDataModel dataModel) {
        this.dataModel = dataModel;
    }

    public synchronized IGraphDataModel getMetaDataModel() {
        return metaDataModel;
    }

    public synchronized void setMetaDataModel(IGraphDataModel metaDataModel) {
        this.metaDataModel = metaDataModel;
    }

    /**
     * Reserves count object ids of the type and returns the first; the counter only moves forward.
     */
    public synchronized long reserveObjectIDs(String typeName, int count) {
        long first = objectIDCounters.getOrDefault(typeName, 1L);
        objectIDCounters.put(typeName, first + count);
        return first;
    }
}
