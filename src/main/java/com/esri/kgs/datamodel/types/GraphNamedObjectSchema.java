/*
 * Holds a named type's property and index lists by reference and adds a lookup of a property by
 * its name.
 */
package com.esri.kgs.datamodel.types;

import java.util.List;

/**
 * The properties and indexes of a named type; both lists can be edited in place.
 */
public final class GraphNamedObjectSchema {

    private final List<GraphProperty> properties;
    private final List<IGraphIndex> indexes;

    public GraphNamedObjectSchema(List<GraphProperty> properties, List<IGraphIndex> indexes) {
        this.properties = properties;
        this.indexes = indexes;
    }

    public List<GraphProperty> getProperties() {
        return properties;
    }

    public List<IGraphIndex> getIndexes() {
        return indexes;
    }

    /**
     * Scans the properties in list order and returns the first whose name equals the argument
     * exactly, with case counting. With duplicate names the earlier property wins, and it returns
     * null when no name matches.
     */
    public GraphProperty getProperty(String name) {
        for (GraphProperty property : properties) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }
}
