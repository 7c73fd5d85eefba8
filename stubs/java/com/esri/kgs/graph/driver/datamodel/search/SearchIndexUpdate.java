/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.datamodel.search;

import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.datamodel.types.ISearchIndex;
import com.esri.kgs.datamodel.types.SearchPropertySet;
import com.esri.kgs.graph.driver.datamodel.edit.DataModelEdit;
import com.esri.kgs.graph.driver.exception.GraphDatabaseException;
import com.esri.kgs.graph.driver.exception.esriGraphDriverLogCode;
import com.esri.kgs.graph.driver.request.RequestProperties;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Adds and removes properties, by named type, in the graph's search index.
 */
public final class SearchIndexUpdate {

    private RequestProperties requestProperties;
    private Map<String, SearchPropertySet> addSearchProperties = new HashMap<>();
    private Map<String, SearchPropertySet> deleteSearchProperties = new HashMap<>();

    private SearchIndexUpdate() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public void update() throws GraphDatabaseException {
        IGraphDataModel dataModel = requestProperties.getDataModel();
        synchronized (dataModel) {
            if (dataModel.getSearchIndexes().isEmpty()) {
                throw new GraphDatabaseException(esriGraphDriverLogCode.SEARCH_INDEX_NOT_FOUND);
            }
            ISearchIndex index = dataModel.getSearchIndexes().get(0);
            addSearchProperties.forEach((typeName, properties) -> index.getSearchProperties()
                    .computeIfAbsent(typeName, key -> new SearchPropertySet(typeName, properties.getNamedObjectType(), new LinkedHashSet<>()))
                    .getPropertyNames().addAll(properties.getPropertyNames()));
            deleteSearchProperties.forEach((typeName, properties) -> {
                SearchPropertySet current = index.getSearchProperties().get(typeName);
                if (null != current) {
                    current.getPropertyNames().removeAll(properties.getPropertyNames());
                    if (current.getPropertyNames().isEmpty()) {
                        index.getSearchProperties().remove(typeName);
                    }
                }
            });
            DataModelEdit.touch(dataModel);
        }
    }

    public static final class Builder {
        private final SearchIndexUpdate update = new SearchIndexUpdate();

        public Builder withRequestProperties(RequestProperties requestProperties) {
            update.requestProperties = requestProperties;
            return this;
        }

        public Builder withAddSearchProperties(Map<String, SearchPropertySet> searchProperties) {
            update.addSearchProperties = searchProperties;
            return this;
        }

        public Builder withDeleteSearchProperties(Map<String, SearchPropertySet> searchProperties) {
            update.deleteSearchProperties = searchProperties;
            return this;
        }

        public SearchIndexUpdate build() {
            return update;
        }
    }
}
