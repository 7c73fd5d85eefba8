/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.datamodel.search;

import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.datamodel.types.ISearchIndex;
import com.esri.kgs.datamodel.types.SearchIndex;
import com.esri.kgs.graph.driver.data.access.IDataDefinition;
import com.esri.kgs.graph.driver.data.access.SearchIndexConfig;
import com.esri.kgs.graph.driver.datamodel.edit.DataModelEdit;
import com.esri.kgs.graph.driver.exception.GraphDatabaseException;
import com.esri.kgs.graph.driver.exception.esriGraphDriverLogCode;
import com.esri.kgs.graph.driver.request.RequestProperties;

/**
 * Creates a search index in the graph database and records it in the data model.
 */
public final class SearchIndexAdd {

    private final RequestProperties requestProperties;
    private final ISearchIndex searchIndex;

    public SearchIndexAdd(RequestProperties requestProperties, ISearchIndex searchIndex) {
        this.requestProperties = requestProperties;
        this.searchIndex = searchIndex;
    }

    public void addSearchIndex() throws GraphDatabaseException {
        SearchIndex index = SearchIndex.newBuilder().withName(searchIndex.getName())
                .withSupportedTypeCategory(searchIndex.getSupportedTypeCategory())
                .addAllAnalyzers(searchIndex.getAnalyzers())
                .putAllSearchProperties(searchIndex.getSearchProperties()).build();
        boolean created = ((IDataDefinition) requestProperties.getGraphDB())
                .createSearchIndex(SearchIndexConfig.newBuilder().withSearchIndex(index).build()).join();
        if (!created) {
            throw new GraphDatabaseException(esriGraphDriverLogCode.SEARCH_INDEX_ALREADY_EXISTS, searchIndex.getName());
        }
        IGraphDataModel dataModel = requestProperties.getDataModel();
        synchronized (dataModel) {
            dataModel.getSearchIndexes().add(index);
            DataModelEdit.touch(dataModel);
        }
    }
}
