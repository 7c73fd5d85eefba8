package com.esri.kgs.datamodel.types;

import com.esri.core.geometry.SpatialReference;

import java.util.List;

/**
 * The data model of one graph: its named types, domains and search indexes, and the names of the
 * identifier properties that every entity and relationship carries. The lists can be edited in
 * place.
 */
public interface IGraphDataModel {

    boolean isArcGISManagedData();

    boolean isStrict();

    long getLastUpdatedTime();

    /**
     * The only setter on the model.
     */
    void setLastUpdatedTime(long lastUpdatedTime);

    SpatialReference getGraphSpatialReference();

    List<IEntityTypeDefinition> getEntityTypes();

    List<IRelationshipTypeDefinition> getRelationshipTypes();

    List<IGraphDomain> getDomains();

    List<ISearchIndex> getSearchIndexes();

    /**
     * GraphDataModel defaults these names when none are given.
     */
    String getObjectIDPropertyName();

    String getGlobalIDPropertyName();

    String getOriginIDPropertyName();

    String getDestinationIDPropertyName();
}
