/*
 * Pairs a named type's name and its kind, entity or relationship, with the set of its property
 * names that the index covers. The name set is stored by reference, so names can be added to it
 * after construction.
 */
package com.esri.kgs.datamodel.types;

import java.util.Set;

/**
 * The properties of one named type that a search index covers.
 */
public final class SearchPropertySet {

    private final String typeName;
    private final esriGraphNamedObjectType namedObjectType;
    private final Set<String> propertyNames;

    public SearchPropertySet(String typeName, esriGraphNamedObjectType namedObjectType, Set<String> propertyNames) {
        this.typeName = typeName;
        this.namedObjectType = namedObjectType;
        this.propertyNames = propertyNames;
    }

    public esriGraphNamedObjectType getNamedObjectType() {
        return namedObjectType;
    }

    public Set<String> getPropertyNames() {
        return propertyNames;
    }
}
