/*
 * Immutable definition of one property of an entity or relationship type, set entirely through the
 * constructor and read back through getters. The domain is referenced only by its name, as a
 * String. Unlike GraphDataModel, the constructor applies no defaults and no checks, so a null
 * alias, domain, default value or geometry info comes back as null from its getter.
 */
package com.esri.kgs.datamodel.types;

public final class GraphProperty {

    private final String name;
    private final String alias;
    private final esriPrimitivePropertyType fieldType;
    private final boolean visible;
    private final String domain;
    private final boolean editable;
    private final boolean systemMaintained;
    private final boolean required;
    /**
     * Wildcard type: the compiler does not tie the default value's Java type to fieldType, so
     * nothing here keeps the two consistent.
     */
    private final GraphDefaultValue<?> defaultValue;
    private final boolean nullable;
    private final boolean searchable;
    private final GeometryInfo geometryInfo;

    /**
     * All arguments are positional, and several booleans sit side by side (editable,
     * systemMaintained, required; nullable, searchable). A swapped pair still compiles and
     * silently changes the property's meaning, so check the argument order when editing calls.
     */
    public GraphProperty(String name, String alias, esriPrimitivePropertyType fieldType, boolean visible, String domain,
                         boolean editable, boolean systemMaintained, boolean required, GraphDefaultValue<?> defaultValue,
                         boolean nullable, boolean searchable, GeometryInfo geometryInfo) {
        this.name = name;
        this.alias = alias;
        this.fieldType = fieldType;
        this.visible = visible;
        this.domain = domain;
        this.editable = editable;
        this.systemMaintained = systemMaintained;
        this.required = required;
        this.defaultValue = defaultValue;
        this.nullable = nullable;
        this.searchable = searchable;
        this.geometryInfo = geometryInfo;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public esriPrimitivePropertyType getFieldType() {
        return fieldType;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isSystemMaintained() {
        return systemMaintained;
    }

    public boolean isRequired() {
        return required;
    }

    public GraphDefaultValue<?> getDefaultValue() {
        return defaultValue;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public GeometryInfo getGeometryInfo() {
        return geometryInfo;
    }
}
