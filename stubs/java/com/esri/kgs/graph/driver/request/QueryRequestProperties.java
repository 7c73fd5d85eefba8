/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.request;

import com.esri.kgs.graph.driver.data.access.IGraphDatabase;
import com.esri.kgs.graph.driver.query.GraphQuery;

public final class QueryRequestProperties {

    private GraphQuery graphQuery;
    private RequestProperties requestProperties;
    private String format;
    private int maxRecordCount;
    private boolean useMetaDB;

    private QueryRequestProperties() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The meta database when the request asks for it, else the graph database.
     */
    public IGraphDatabase getQueryDB() {
        return useMetaDB ? requestProperties.getMetaDB() : requestProperties.getGraphDB();
    }

    public GraphQuery getGraphQuery() {
        return graphQuery;
    }

    public RequestProperties getRequestProperties() {
        return requestProperties;
    }

    public int getMaxRecordCount() {
        return maxRecordCount;
    }

    public static final class Builder {
        private final QueryRequestProperties properties = new QueryRequestProperties();

        public Builder withGraphQuery(GraphQuery graphQuery) {
            properties.graphQuery = graphQuery;
            return this;
        }

        public Builder withRequestProperties(RequestProperties requestProperties) {
            properties.requestProperties = requestProperties;
            return this;
        }

        public Builder withFormat(String format) {
            properties.format = format;
            return this;
        }

        public Builder withMaxRecordCount(int maxRecordCount) {
            properties.maxRecordCount = maxRecordCount;
            return this;
        }

        public Builder useMetaDB(boolean useMetaDB) {
            properties.useMetaDB = useMetaDB;
            return this;
        }

        public QueryRequestProperties build() {
            return properties;
        }
    }
}
