package com.esri.kgs.datamodel.types;

/**
 * What entity and relationship type definitions have in common.
 */
public interface INamedTypeDefinition {

    String getName();

    String getAlias();

    /**
     * The alias is the only part of a definition that can change after construction.
     */
    void setAlias(String alias);

    esriGraphNamedObjectTypeRole getRole();

    GraphNamedObjectSchema getSchema();

    boolean isStrict();
}
