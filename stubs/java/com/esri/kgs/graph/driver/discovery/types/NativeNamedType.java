/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.discovery.types;

import java.util.List;

/**
 * A label found in the database, with the properties and indexes of its items.
 */
public class NativeNamedType {

    private final String name;
    private final List<NativeGraphProperty> properties;
    private final List<NativeFieldIndex> indexes;

    public NativeNamedType(String name, List<NativeGraphProperty> properties, List<NativeFieldIndex> indexes) {
        this.name = name;
        this.properties = properties;
        this.indexes = indexes;
    }

    public String getName() {
        return name;
    }

    public List<NativeGraphProperty> getProperties() {
        return properties;
    }

    public List<NativeFieldIndex> getIndexes() {
        return indexes;
    }
}
