package com.esri.kgs.datamodel.types;

import java.util.Map;
import java.util.Set;

public interface ISearchIndex {

    String getName();

    /**
     * SearchIndex defaults to BOTH, covering entity and relationship types.
     */
    esriNamedTypeCategory getSupportedTypeCategory();

    Set<SearchAnalyzer> getAnalyzers();

    /**
     * The covered properties by named type name; the map can be edited in place.
     */
    Map<String, SearchPropertySet> getSearchProperties();
}
