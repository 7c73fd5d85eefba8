/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.search;

import com.esri.core.geometry.QuantizationParameters;
import com.esri.kgs.graph.driver.graph.types.esriNamedTypeCategory;

/**
 * A text search: the text, which named types to look in, and how many results to return.
 */
public final class SearchRequest {

    private final String searchQuery;
    private final esriNamedTypeCategory typeCategory;
    private final int maxNumResults;
    private final SearchResultSetOptions searchResultSetOptions;
    private final OutputGeometryParams outputGeometryParams;

    public SearchRequest(String searchQuery, esriNamedTypeCategory typeCategory, int maxNumResults,
                         SearchResultSetOptions searchResultSetOptions, OutputGeometryParams outputGeometryParams) {
        this.searchQuery = searchQuery;
        this.typeCategory = typeCategory;
        this.maxNumResults = maxNumResults;
        this.searchResultSetOptions = searchResultSetOptions;
        this.outputGeometryParams = outputGeometryParams;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public esriNamedTypeCategory getTypeCategory() {
        return typeCategory;
    }

    public int getMaxNumResults() {
        return maxNumResults;
    }

    public SearchResultSetOptions getSearchResultSetOptions() {
        return searchResultSetOptions;
    }

    public OutputGeometryParams getOutputGeometryParams() {
        return outputGeometryParams;
    }

    public static final class SearchResultSetOptions {
        private final boolean returnSearchContext;
        private final int searchMaxRecordCount;

        public SearchResultSetOptions(boolean returnSearchContext, int searchMaxRecordCount) {
            this.returnSearchContext = returnSearchContext;
            this.searchMaxRecordCount = searchMaxRecordCount;
        }

        public boolean returnSearchContext() {
            return returnSearchContext;
        }

        public int getSearchMaxRecordCount() {
            return searchMaxRecordCount;
        }
    }

    public static final class OutputGeometryParams {
        private final QuantizationParameters quantizationParameters;

        public OutputGeometryParams(QuantizationParameters quantizationParameters) {
            this.quantizationParameters = quantizationParameters;
        }

        public QuantizationParameters getQuantizationParameters() {
            return quantizationParameters;
        }
    }
}
