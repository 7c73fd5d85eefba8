/*
 * Search index definition that is built through its Builder, which wraps a single SearchIndex;
 * each with, add or put call writes straight into that instance. build returns the same instance
 * rather than a copy, so builder calls made after build still change the returned index. Analyzers
 * and search properties keep insertion order, the supported category starts as BOTH, and the name
 * stays null unless withName is called.
 */
package com.esri.kgs.datamodel.types;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class SearchIndex implements ISearchIndex {

    private String name;
    private esriNamedTypeCategory supportedTypeCategory = esriNamedTypeCategory.BOTH;
    private final Set<SearchAnalyzer> analyzers = new LinkedHashSet<>();
    private final Map<String, SearchPropertySet> searchProperties = new LinkedHashMap<>();

    private SearchIndex() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public esriNamedTypeCategory getSupportedTypeCategory() {
        return supportedTypeCategory;
    }

    @Override
    public Set<SearchAnalyzer> getAnalyzers() {
        return analyzers;
    }

    @Override
    public Map<String, SearchPropertySet> getSearchProperties() {
        return searchProperties;
    }

    public static final class Builder {
        private final SearchIndex index = new SearchIndex();

        public Builder withName(String name) {
            index.name = name;
            return this;
        }

        public Builder withSupportedTypeCategory(esriNamedTypeCategory category) {
            index.supportedTypeCategory = category;
            return this;
        }

        public Builder addAllAnalyzers(Collection<SearchAnalyzer> analyzers) {
            // Adds to the existing set, so analyzers from earlier calls are kept and any analyzer
            // whose name is already present is dropped.
            index.analyzers.addAll(analyzers);
            return this;
        }

        public Builder putAllSearchProperties(Map<String, SearchPropertySet> searchProperties) {
            // putAll overwrites an entry that has the same type name key. The overwritten key
            // keeps its original position in the linked map.
            index.searchProperties.putAll(searchProperties);
            return this;
        }

        public SearchIndex build() {
            return index;
        }
    }
}
