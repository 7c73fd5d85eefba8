/*
 * Relationship type definition: the shared named-type fields plus the entity type names allowed at
 * the origin and at the destination, and a strictness flag for each end. Both name lists are
 * stored by reference, so edits made through the getters change this definition.
 */
package com.esri.kgs.datamodel.types;

import java.util.List;

public final class RelationshipTypeDefinition extends NamedTypeDefinition implements IRelationshipTypeDefinition {

    private final List<String> originEntityTypes;
    private final List<String> destEntityTypes;
    private final boolean strictOrigin;
    private final boolean strictDest;

    /**
     * The parameter order differs from the superclass constructor. The origin and destination
     * lists come between strict and version, and strictOrigin and strictDest come last, after
     * globalID, so the calls are easy to misorder.
     */
    public RelationshipTypeDefinition(String name, String alias, esriGraphNamedObjectTypeRole role, GraphNamedObjectSchema schema,
                                      boolean strict, List<String> originEntityTypes, List<String> destEntityTypes,
                                      long version, long lastUpdatedTime, String globalID, boolean strictOrigin, boolean strictDest) {
        super(name, alias, role, schema, strict, version, lastUpdatedTime, globalID);
        this.originEntityTypes = originEntityTypes;
        this.destEntityTypes = destEntityTypes;
        this.strictOrigin = strictOrigin;
        this.strictDest = strictDest;
    }

    @Override
    public List<String> getOriginEntityTypes() {
        return originEntityTypes;
    }

    @Override
    public List<String> getDestEntityTypes() {
        return destEntityTypes;
    }

    @Override
    public boolean isStrictOrigin() {
        return strictOrigin;
    }

    @Override
    public boolean isStrictDest() {
        return strictDest;
    }
}
