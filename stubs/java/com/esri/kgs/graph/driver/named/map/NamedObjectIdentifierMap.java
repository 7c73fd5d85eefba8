/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.named.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Identifiers by named type name: global id strings or object ids.
 */
public final class NamedObjectIdentifierMap {

    private final Map<String, List<Object>> identifiers = new LinkedHashMap<>();

    public void add(String typeName, Object identifier) {
        identifiers.computeIfAbsent(typeName, key -> new ArrayList<>()).add(identifier);
    }

    public void merge(NamedObjectIdentifierMap other) {
        other.identifiers.forEach((typeName, ids) -> ids.forEach(id -> add(typeName, id)));
    }

    public Map<String, List<Object>> getIdentifiers() {
        return identifiers;
    }
}
