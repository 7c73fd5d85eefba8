/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.request;

import com.esri.kgs.graph.driver.graph.types.GraphNamedObjectValue;
import com.esri.kgs.graph.driver.named.map.NamedObjectIdentifierMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The adds, updates and deletes of one apply edits call, by named type name.
 */
public final class ApplyEditsRequestProperties {

    private RequestProperties requestProperties;
    private boolean cascadeDeletes;
    private Map<String, List<GraphNamedObjectValue>> addsEntity = new HashMap<>();
    private Map<String, List<GraphNamedObjectValue>> addsRelationship = new HashMap<>();
    private Map<String, List<GraphNamedObjectValue>> updatesEntity = new HashMap<>();
    private Map<String, List<GraphNamedObjectValue>> updatesRelationship = new HashMap<>();
    private NamedObjectIdentifierMap deletesEntity = new NamedObjectIdentifierMap();
    private NamedObjectIdentifierMap deletesRelationship = new NamedObjectIdentifierMap();

    private ApplyEditsRequestProperties() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public RequestProperties getRequestProperties() {
        return requestProperties;
    }

    public boolean isCascadeDeletes() {
        return cascadeDeletes;
    }

    public Map<String, List<GraphNamedObjectValue>> getAddsEntity() {
        return addsEntity;
    }

    public Map<String, List<GraphNamedObjectValue>> getAddsRelationship() {
        return addsRelationship;
    }

    public Map<String, List<GraphNamedObjectValue>> getUpdatesEntity() {
        return updatesEntity;
    }

    public Map<String, List<GraphNamedObjectValue>> getUpdatesRelationship() {
        return updatesRelationship;
    }

    public NamedObjectIdentifierMap getDeletesEntity() {
        return deletesEntity;
    }

    public NamedObjectIdentifierMap getDeletesRelationship() {
        return deletesRelationship;
    }

    public static final class Builder {
        private final ApplyEditsRequestProperties properties = new ApplyEditsRequestProperties();

        public Builder withRequestProperties(RequestProperties requestProperties) {
            properties.requestProperties = requestProperties;
            return this;
        }

        public Builder cascadeDeletes(boolean cascadeDeletes) {
            properties.cascadeDeletes = cascadeDeletes;
            return this;
        }

        public Builder withAddsEntity(Map<String, List<GraphNamedObjectValue>> adds) {
            properties.addsEntity = adds;
            return this;
        }

        public Builder withAddsRelationship(Map<String, List<GraphNamedObjectValue>> adds) {
            properties.addsRelationship = adds;
            return this;
        }

        public Builder withUpdatesEntity(Map<String, List<GraphNamedObjectValue>> updates) {
            properties.updatesEntity = updates;
            return this;
        }

        public Builder withUpdatesRelationship(Map<String, List<GraphNamedObjectValue>> updates) {
            properties.updatesRelationship = updates;
            return this;
        }

        public Builder withDeletesEntity(NamedObjectIdentifierMap deletes) {
            properties.deletesEntity = deletes;
            return this;
        }

        public Builder withDeletesRelationship(NamedObjectIdentifierMap deletes) {
            properties.deletesRelationship = deletes;
            return this;
        }

        public ApplyEditsRequestProperties build() {
            return properties;
        }
    }
}
