/*
 * Concrete entity type definition that adds nothing to the shared named-type fields; by
 * implementing the meta interface it also counts as a meta-graph entity type.
 */
package com.esri.kgs.datamodel.types;

public final class EntityTypeDefinition extends NamedTypeDefinition implements IMetaEntityTypeDefinition {

    public EntityTypeDefinition(String name, String alias, esriGraphNamedObjectTypeRole role, GraphNamedObjectSchema schema,
                                boolean strict, long version, long lastUpdatedTime, String globalID) {
        super(name, alias, role, schema, strict, version, lastUpdatedTime, globalID);
    }
}
