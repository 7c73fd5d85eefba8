/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.graph.types;

public final class GraphErrorValue implements IGraphValue {

    private final long code;
    private final String message;

    public GraphErrorValue(long code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public esriGraphValueType getType() {
        return esriGraphValueType.esriGraphValueTypeError;
    }

    public long getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
