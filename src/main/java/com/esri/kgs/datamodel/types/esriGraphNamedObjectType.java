/*
 * Kind of a named object: an entity or a relationship.
 */
package com.esri.kgs.datamodel.types;

public enum esriGraphNamedObjectType {
    ENTITY, RELATIONSHIP
}
