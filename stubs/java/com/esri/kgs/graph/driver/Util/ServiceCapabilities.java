/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.Util;

import org.json.JSONObject;

/**
 * What the graph database supports, written as JSON into the service definition.
 */
public final class ServiceCapabilities {

    private final boolean supportsSearch;
    private final boolean supportsSystemStorage;

    public ServiceCapabilities(boolean supportsSearch, boolean supportsSystemStorage) {
        this.supportsSearch = supportsSearch;
        this.supportsSystemStorage = supportsSystemStorage;
    }

    public JSONObject write() {
        return new JSONObject()
                .put("supportsSearch", supportsSearch)
                .put("supportsSystemStorage", supportsSystemStorage)
                .put("supportsOpenCypherQuery", true)
                .put("supportsApplyEdits", true);
    }
}
