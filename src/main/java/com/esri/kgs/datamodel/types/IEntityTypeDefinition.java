/*
 * Marker interface for entity type definitions; it adds no methods of its own.
 */
package com.esri.kgs.datamodel.types;

public interface IEntityTypeDefinition extends INamedTypeDefinition {
}
