/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.data.access;

import com.esri.kgs.datamodel.types.SearchIndex;

/**
 * A search index to create; with identifier attributes included the index also matches global
 * ids.
 */
public final class SearchIndexConfig {

    private SearchIndex searchIndex;
    private boolean identifierAttributes;

    private SearchIndexConfig() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public SearchIndex getSearchIndexDefinition() {
        return searchIndex;
    }

    public boolean includesIdentifierAttributes() {
        return identifierAttributes;
    }

    public static final class Builder {
        private final SearchIndexConfig config = new SearchIndexConfig();

        public Builder withSearchIndex(SearchIndex searchIndex) {
            config.searchIndex = searchIndex;
            return this;
        }

        public Builder includeIdentifierAttributes() {
            config.identifierAttributes = true;
            return this;
        }

        public SearchIndexConfig build() {
            return config;
        }
    }
}
