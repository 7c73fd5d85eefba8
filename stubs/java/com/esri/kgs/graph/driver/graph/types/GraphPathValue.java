/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.graph.types;

import java.util.List;

/**
 * A path: its entities in order and the relationships between them.
 */
public final class GraphPathValue implements IGraphValue {

    private final List<IGraphValue> entities;
    private final List<IGraphValue> relationships;

    public GraphPathValue(List<IGraphValue> entities, List<IGraphValue> relationships) {
        this.entities = entities;
        this.relationships = relationships;
    }

    @Override
    public esriGraphValueType getType() {
        return esriGraphValueType.esriGraphValueTypePath;
    }

    public int getEntityCount() {
        return entities.size();
    }

    public IGraphValue getEntity(int index) {
        return entities.get(index);
    }

    public int getRelationshipCount() {
        return relationships.size();
    }

    public IGraphValue getRelationship(int index) {
        return relationships.get(index);
    }
}
