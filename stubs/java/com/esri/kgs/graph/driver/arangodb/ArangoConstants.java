/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.arangodb;

import com.esri.kgs.datamodel.types.SearchAnalyzer;

import java.util.Set;

public final class ArangoConstants {

    /**
     * The analyzers every search index uses.
     */
    public static final Set<SearchAnalyzer> REQUIRED_ANALYZERS = Set.of(new SearchAnalyzer("text_en"), new SearchAnalyzer("identity"));

    private ArangoConstants() {
    }
}
