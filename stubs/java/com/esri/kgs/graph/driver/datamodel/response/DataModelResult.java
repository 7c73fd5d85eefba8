/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.datamodel.response;

import com.esri.kgs.graph.driver.graph.types.GraphErrorValue;

/**
 * The outcome of a data model edit: the name of what was edited and the error when it failed.
 */
public final class DataModelResult {

    private String name;
    private GraphErrorValue error;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GraphErrorValue getError() {
        return error;
    }

    public void setError(GraphErrorValue error) {
        this.error = error;
    }
}
