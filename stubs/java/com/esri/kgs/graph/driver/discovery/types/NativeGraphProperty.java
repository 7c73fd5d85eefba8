/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.discovery.types;

import com.esri.kgs.datamodel.types.GeometryInfo;

import java.util.List;

/**
 * A property found on the items of a label: the kinds of value it holds, and whether every item
 * has a value.
 */
public final class NativeGraphProperty {

    private final String name;
    private final boolean notNullable;
    private final List<NativeDataType> dataTypes;
    private final GeometryInfo geometryInfo;

    public NativeGraphProperty(String name, boolean notNullable, List<NativeDataType> dataTypes, GeometryInfo geometryInfo) {
        this.name = name;
        this.notNullable = notNullable;
        this.dataTypes = dataTypes;
        this.geometryInfo = geometryInfo;
    }

    public String getName() {
        return name;
    }

    public boolean notNullable() {
        return notNullable;
    }

    public List<NativeDataType> getDataTypes() {
        return dataTypes;
    }

    public GeometryInfo getGeometryInfo() {
        return geometryInfo;
    }
}
