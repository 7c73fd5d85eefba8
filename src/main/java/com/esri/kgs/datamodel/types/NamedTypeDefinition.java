/*
 * Backs the INamedTypeDefinition getters with fields that the package-private constructor sets
 * once. The schema object is held by reference, so its property and index lists can be edited
 * through getSchema without replacing the definition.
 */
package com.esri.kgs.datamodel.types;

/**
 * The fields that entity and relationship type definitions share.
 */
abstract class NamedTypeDefinition implements INamedTypeDefinition {

    private final String name;
    /**
     * The only non-final field. setAlias replaces it without any check, null included.
     */
    private String alias;
    private final esriGraphNamedObjectTypeRole role;
    private final GraphNamedObjectSchema schema;
    private final boolean strict;
    private final long version;
    private final long lastUpdatedTime;
    private final String globalID;

    NamedTypeDefinition(String name, String alias, esriGraphNamedObjectTypeRole role, GraphNamedObjectSchema schema,
                        boolean strict, long version, long lastUpdatedTime, String globalID) {
        this.name = name;
        this.alias = alias;
        this.role = role;
        this.schema = schema;
        this.strict = strict;
        this.version = version;
        this.lastUpdatedTime = lastUpdatedTime;
        this.globalID = globalID;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public esriGraphNamedObjectTypeRole getRole() {
        return role;
    }

    @Override
    public GraphNamedObjectSchema getSchema() {
        return schema;
    }

    @Override
    public boolean isStrict() {
        return strict;
    }
}
