/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.graph.types;

import java.util.Iterator;
import java.util.Map;

public final class GraphObjectValue implements IGraphValue {

    private final Map<String, IGraphValue> properties;

    public GraphObjectValue(Map<String, IGraphValue> properties) {
        this.properties = properties;
    }

    @Override
    public esriGraphValueType getType() {
        return esriGraphValueType.esriGraphValueTypeObject;
    }

    public Iterator<Map.Entry<String, IGraphValue>> getIterator() {
        return properties.entrySet().iterator();
    }
}
