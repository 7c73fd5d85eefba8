/*
 * Immutable wrapper around a single default value of any type; the value itself may be null.
 */
package com.esri.kgs.datamodel.types;

public final class GraphDefaultValue<T> {

    private final T value;

    public GraphDefaultValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
