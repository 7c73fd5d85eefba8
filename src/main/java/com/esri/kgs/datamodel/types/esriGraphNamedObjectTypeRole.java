/*
 * Role of a named type: regular, provenance or document.
 */
package com.esri.kgs.datamodel.types;

public enum esriGraphNamedObjectTypeRole {
    regular, provenance, document
}
