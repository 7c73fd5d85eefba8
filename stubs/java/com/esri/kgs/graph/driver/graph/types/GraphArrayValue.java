/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.graph.types;

import java.util.List;
import java.util.Optional;

/**
 * An array; its element type is known when every element is a primitive of one type.
 */
public final class GraphArrayValue implements IGraphValue {

    private final List<IGraphValue> values;

    public GraphArrayValue(List<IGraphValue> values) {
        this.values = values;
    }

    @Override
    public esriGraphValueType getType() {
        return esriGraphValueType.esriGraphValueTypeArray;
    }

    public int getSize() {
        return values.size();
    }

    public IGraphValue getValue(int index) {
        return values.get(index);
    }

    public Optional<esriGraphPrimitiveType> getArrayElementType() {
        esriGraphPrimitiveType elementType = null;
        for (IGraphValue value : values) {
            if (!(value instanceof GraphPrimitiveValue)) {
                return Optional.empty();
            }
            esriGraphPrimitiveType type = ((GraphPrimitiveValue) value).getPrimitiveType();
            if (null != elementType && elementType != type) {
                return Optional.empty();
            }
            elementType = type;
        }
        return Optional.ofNullable(elementType);
    }
}
