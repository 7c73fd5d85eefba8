/*
 * Primitive geometry kind held by a geometry property, read through GeometryInfo.
 */
package com.esri.kgs.datamodel.types;

public enum esriPrimitiveGeometryType {
    esriGeometryPoint, esriGeometryMultiPoint, esriGeometryPolyline, esriGeometryPolygon
}
