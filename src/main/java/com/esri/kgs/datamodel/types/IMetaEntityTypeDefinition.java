package com.esri.kgs.datamodel.types;

/**
 * An entity type of the meta graph.
 */
public interface IMetaEntityTypeDefinition extends IEntityTypeDefinition {
}
