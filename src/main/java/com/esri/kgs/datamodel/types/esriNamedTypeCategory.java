/*
 * Named type categories a search index supports; SearchIndex starts with BOTH.
 */
package com.esri.kgs.datamodel.types;

public enum esriNamedTypeCategory {
    ENTITY, RELATIONSHIP, BOTH
}
