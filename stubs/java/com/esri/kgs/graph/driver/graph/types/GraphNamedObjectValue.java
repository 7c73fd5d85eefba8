/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.graph.types;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entity or relationship: the name of its type and its properties, identifiers included.
 */
public abstract class GraphNamedObjectValue implements IGraphValue {

    private final String label;
    private final Map<String, IGraphValue> properties;

    protected GraphNamedObjectValue(String label, Map<String, IGraphValue> properties) {
        this.label = label;
        this.properties = new LinkedHashMap<>(properties);
    }

    public String getLabel() {
        return label;
    }

    public Iterator<Map.Entry<String, IGraphValue>> getIterator() {
        return properties.entrySet().iterator();
    }

    /**
     * The properties, which can be edited in place.
     */
    public Map<String, IGraphValue> getProperties() {
        return properties;
    }

    /**
     * The Java value of a primitive property, or null.
     */
    public Object getPrimitive(String name) {
        IGraphValue value = properties.get(name);
        return value instanceof GraphPrimitiveValue ? ((GraphPrimitiveValue) value).getValue() : null;
    }
}
