/*
 * Relationship type contract: the entity type names allowed at the origin and at the destination,
 * each with its own strictness flag.
 */
package com.esri.kgs.datamodel.types;

import java.util.List;

public interface IRelationshipTypeDefinition extends INamedTypeDefinition {

    List<String> getOriginEntityTypes();

    List<String> getDestEntityTypes();

    boolean isStrictOrigin();

    boolean isStrictDest();
}
