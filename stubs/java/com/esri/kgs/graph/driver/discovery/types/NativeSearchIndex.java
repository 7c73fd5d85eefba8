/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.discovery.types;

import com.esri.kgs.datamodel.types.SearchIndex;

public final class NativeSearchIndex {

    private final SearchIndex searchIndex;

    public NativeSearchIndex(SearchIndex searchIndex) {
        this.searchIndex = searchIndex;
    }

    public SearchIndex getSearchIndex() {
        return searchIndex;
    }
}
