/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.request;

import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.graph.driver.data.access.IGraphDatabase;

/**
 * What every driver request carries: the databases, the data model and the caller's rights.
 */
public final class RequestProperties {

    private String graphDBName;
    private String serviceName;
    private IGraphDataModel dataModel;
    private IGraphDatabase systemDB;
    private IGraphDatabase graphDB;
    private IGraphDatabase metaDB;
    private boolean adminOrOwner;
    private boolean fullEditPrivilege;

    private RequestProperties() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getServiceName() {
        return serviceName;
    }

    public IGraphDataModel getDataModel() {
        return dataModel;
    }

    public IGraphDatabase getGraphDB() {
        return graphDB;
    }

    public IGraphDatabase getMetaDB() {
        return metaDB;
    }

    public static final class Builder {
        private final RequestProperties properties = new RequestProperties();

        public Builder withGraphDBName(String graphDBName) {
            properties.graphDBName = graphDBName;
            return this;
        }

        public Builder withServiceName(String serviceName) {
            properties.serviceName = serviceName;
            return this;
        }

        public Builder withDataModel(IGraphDataModel dataModel) {
            properties.dataModel = dataModel;
            return this;
        }

        public Builder withSystemDB(IGraphDatabase systemDB) {
            properties.systemDB = systemDB;
            return this;
        }

        public Builder withGraphDB(IGraphDatabase graphDB) {
            properties.graphDB = graphDB;
            return this;
        }

        public Builder withMetaDB(IGraphDatabase metaDB) {
            properties.metaDB = metaDB;
            return this;
        }

        public Builder withIsAdminOrOwner(boolean adminOrOwner) {
            properties.adminOrOwner = adminOrOwner;
            return this;
        }

        public Builder withHasFullEditPrivilege(boolean fullEditPrivilege) {
            properties.fullEditPrivilege = fullEditPrivilege;
            return this;
        }

        public RequestProperties build() {
            return properties;
        }
    }
}
