/*
 * Immutable index definition on a named type: its name, the names of the fields it covers, whether
 * values must be unique, whether it sorts ascending, and a description. The field name list is
 * stored by reference, so a caller that keeps that list can still change the index's fields.
 */
package com.esri.kgs.datamodel.types;

import java.util.List;

public final class GraphIndex implements IGraphIndex {

    private final String name;
    private final List<String> fieldNames;
    private final boolean unique;
    private final boolean ascending;
    private final String description;

    public GraphIndex(String name, List<String> fieldNames, boolean unique, boolean ascending, String description) {
        this.name = name;
        this.fieldNames = fieldNames;
        this.unique = unique;
        this.ascending = ascending;
        this.description = description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getFieldNames() {
        return fieldNames;
    }

    @Override
    public boolean isUnique() {
        return unique;
    }

    @Override
    public boolean isAscending() {
        return ascending;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
