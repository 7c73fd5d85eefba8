/*
 * Field type of properties and domains, read through GraphProperty.getFieldType and
 * IGraphDomain.getFieldType.
 */
package com.esri.kgs.datamodel.types;

public enum esriPrimitivePropertyType {
    esriFieldTypeSmallInteger, esriFieldTypeInteger, esriFieldTypeSingle, esriFieldTypeDouble, esriFieldTypeString, esriFieldTypeDate, esriFieldTypeOID, esriFieldTypeGeometry, esriFieldTypeBlob, esriFieldTypeGUID, esriFieldTypeGlobalID, esriFieldTypeUnknown
}
