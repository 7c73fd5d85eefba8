/*
 * Holds the data model of one graph in fields that the constructor fills once; only
 * lastUpdatedTime can change afterward, through its setter. Because the constructor replaces every
 * null argument with a default, no getter for the spatial reference, the lists or the identifier
 * property names ever returns null. The lists are stored by reference and returned as they are, so
 * adding a type, domain or search index through a getter changes this model directly.
 */
package com.esri.kgs.datamodel.types;

import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

/**
 * A data model. Null arguments take defaults: empty lists, WGS 1984, user managed data and the
 * identifier property names objectid, globalid, originGlobalID and destinationGlobalID.
 */
public final class GraphDataModel implements IGraphDataModel {

    private final String graphDBName;
    private final long createdTime;
    /**
     * The only non-final field. setLastUpdatedTime overwrites it with no check that the new time
     * is later than the old one.
     */
    private long lastUpdatedTime;
    private final SpatialReference spatialReference;
    private final boolean strict;
    private final List<IEntityTypeDefinition> entityTypes;
    private final List<IRelationshipTypeDefinition> relationshipTypes;
    private final List<IGraphDomain> domains;
    private final List<ISearchIndex> searchIndexes;
    private final boolean arcGISManagedData;
    private final String objectIDPropertyName;
    private final String globalIDPropertyName;
    private final String originIDPropertyName;
    private final String destinationIDPropertyName;

    public GraphDataModel(String graphDBName, long createdTime, long lastUpdatedTime, SpatialReference spatialReference,
                          boolean strict, List<IEntityTypeDefinition> entityTypes,
                          List<IRelationshipTypeDefinition> relationshipTypes, List<IGraphDomain> domains,
                          List<ISearchIndex> searchIndexes, Boolean arcGISManagedData, String objectIDPropertyName,
                          String globalIDPropertyName, String originIDPropertyName, String destinationIDPropertyName) {
        this.graphDBName = graphDBName;
        this.createdTime = createdTime;
        this.lastUpdatedTime = lastUpdatedTime;
        this.spatialReference = null == spatialReference ? SpatialReference.create(4326) : spatialReference;
        this.strict = strict;
        // A null list is replaced by a new empty ArrayList that belongs to this model alone. A
        // non-null list is shared with the caller, so later edits made on either side show on
        // both.
        this.entityTypes = null == entityTypes ? new ArrayList<>() : entityTypes;
        this.relationshipTypes = null == relationshipTypes ? new ArrayList<>() : relationshipTypes;
        this.domains = null == domains ? new ArrayList<>() : domains;
        this.searchIndexes = null == searchIndexes ? new ArrayList<>() : searchIndexes;
        // Boolean.TRUE.equals maps both null and false to false, so an absent flag means user
        // managed data instead of failing on unboxing.
        this.arcGISManagedData = Boolean.TRUE.equals(arcGISManagedData);
        // Only null triggers a default here. An empty string is kept as the property name, and the
        // same holds for the three names that follow.
        this.objectIDPropertyName = null == objectIDPropertyName ? "objectid" : objectIDPropertyName;
        this.globalIDPropertyName = null == globalIDPropertyName ? "globalid" : globalIDPropertyName;
        this.originIDPropertyName = null == originIDPropertyName ? "originGlobalID" : originIDPropertyName;
        this.destinationIDPropertyName = null == destinationIDPropertyName ? "destinationGlobalID" : destinationIDPropertyName;
    }

    @Override
    public boolean isArcGISManagedData() {
        return arcGISManagedData;
    }

    @Override
    public boolean isStrict() {
        return strict;
    }

    @Override
    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    @Override
    public void setLastUpdatedTime(long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    @Override
    public SpatialReference getGraphSpatialReference() {
        return spatialReference;
    }

    @Override
    public List<IEntityTypeDefinition> getEntityTypes() {
        return entityTypes;
    }

    @Override
    public List<IRelationshipTypeDefinition> getRelationshipTypes() {
        return relationshipTypes;
    }

    @Override
    public List<IGraphDomain> getDomains() {
        return domains;
    }

    @Override
    public List<ISearchIndex> getSearchIndexes() {
        return searchIndexes;
    }

    @Override
    public String getObjectIDPropertyName() {
        return objectIDPropertyName;
    }

    @Override
    public String getGlobalIDPropertyName() {
        return globalIDPropertyName;
    }

    @Override
    public String getOriginIDPropertyName() {
        return originIDPropertyName;
    }

    @Override
    public String getDestinationIDPropertyName() {
        return destinationIDPropertyName;
    }
}
