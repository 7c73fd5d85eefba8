/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.request;

import com.esri.kgs.graph.driver.data.access.IGraphDatabase;
import com.esri.kgs.graph.driver.search.SearchRequest;

public final class SearchRequestProperties {

    private final RequestProperties requestProperties;
    private final SearchRequest searchRequest;

    public SearchRequestProperties(RequestProperties requestProperties, SearchRequest searchRequest) {
        this.requestProperties = requestProperties;
        this.searchRequest = searchRequest;
    }

    /**
     * The graph database, or the meta database when the request has no graph database.
     */
    public IGraphDatabase getSearchDB() {
        return null != requestProperties.getGraphDB() ? requestProperties.getGraphDB() : requestProperties.getMetaDB();
    }

    public RequestProperties getRequestProperties() {
        return requestProperties;
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }
}
