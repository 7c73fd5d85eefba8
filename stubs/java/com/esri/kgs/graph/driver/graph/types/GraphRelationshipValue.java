/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.graph.types;

import java.util.Map;

public final class GraphRelationshipValue extends GraphNamedObjectValue {

    public GraphRelationshipValue(String label, Map<String, IGraphValue> properties) {
        super(label, properties);
    }

    @Override
    public esriGraphValueType getType() {
        return esriGraphValueType.esriGraphValueTypeRelationship;
    }
}
