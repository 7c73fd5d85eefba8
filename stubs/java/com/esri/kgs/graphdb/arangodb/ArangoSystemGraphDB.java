/*
 * Stand-in for the system database of the graph database driver, written from how this project
 * calls it; it keeps the data models in the in-memory store and never contacts a server.
 */
package com.esri.kgs.graphdb.arangodb;

import com.arangodb.async.ArangoDBAsync;
import com.esri.kgs.common.exception.esriCommonLogCode;
import com.esri.kgs.datamodel.exception.DataModelException;
import com.esri.kgs.datamodel.types.GraphDataModel;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.datamodel.types.ISearchIndex;
import com.esri.kgs.graph.driver.arangodb.MemoryDatabase;
import com.esri.kgs.graph.driver.arangodb.MemoryStore;
import com.esri.kgs.graph.driver.datamodel.edit.DataModelEdit;
import com.esri.kgs.graph.driver.exception.GraphDatabaseException;
import com.esri.kgs.util.Utils;
import com.google.protobuf.util.JsonFormat;

import org.json.JSONObject;

/**
 * The system database: for each graph database its data model and meta data model, kept in the
 * system database named after the graph.
 */
public final class ArangoSystemGraphDB {

    private static ArangoSystemGraphDB instance;

    private ArangoDBAsync arangoDB;

    private ArangoSystemGraphDB(ArangoDBAsync arangoDB) {
        this.arangoDB = arangoDB;
    }

    public static synchronized ArangoSystemGraphDB init(ArangoDBAsync arangoDB) {
        instance = new ArangoSystemGraphDB(arangoDB);
        return instance;
    }

    public static synchronized ArangoSystemGraphDB getInstance() {
        return instance;
    }

    public synchronized void refresh(ArangoDBAsync arangoDB) {
        this.arangoDB = arangoDB;
    }

    /**
     * Creates the system database of the graph with an empty, not strict data model.
     */
    public void createNewSystemDB(String graphDBName) throws GraphDatabaseException {
        MemoryDatabase systemDB = MemoryStore.create(Utils.getSystemDBName(graphDBName));
        long now = Utils.currentUTCTimeMillis();
        systemDB.setDataModel(new GraphDataModel(graphDBName, now, now, null, false, null, null, null, null, null, null, null, null, null));
    }

    /**
     * Records a search index of the graph in its data model.
     */
    public void addSearchIndex(String graphDBName, ISearchIndex searchIndex) throws DataModelException {
        IGraphDataModel dataModel = getDataModel(graphDBName);
        synchronized (dataModel) {
            dataModel.getSearchIndexes().removeIf(index -> index.getName().equals(searchIndex.getName()));
            dataModel.getSearchIndexes().add(searchIndex);
            DataModelEdit.touch(dataModel);
        }
    }

    public IGraphDataModel getDataModel(String graphDBName) throws DataModelException {
        IGraphDataModel dataModel = systemDB(graphDBName).getDataModel();
        if (null == dataModel) {
            throw new DataModelException(esriCommonLogCode.DATAMODEL_NOT_FOUND, graphDBName);
        }
        return dataModel;
    }

    /**
     * The data model of the graph's meta database, created empty on first use.
     */
    public IGraphDataModel getMetaDataModel(String graphDBName) throws DataModelException {
        MemoryDatabase systemDB = systemDB(graphDBName);
        synchronized (systemDB) {
            if (null == systemDB.getMetaDataModel()) {
                long now = Utils.currentUTCTimeMillis();
                systemDB.setMetaDataModel(new GraphDataModel(Utils.getMetaDBName(graphDBName), now, now, null, false,
                        null, null, null, null, null, null, null, null, null));
            }
            return systemDB.getMetaDataModel();
        }
    }

    public byte[] queryDataModelAsPBF(String graphDBName) throws DataModelException {
        return DataModelPBFWriter.encodePbfDataModel(getDataModel(graphDBName)).toByteArray();
    }

    public JSONObject queryDataModelAsJson(String graphDBName) throws DataModelException {
        try {
            return new JSONObject(JsonFormat.printer().alwaysPrintFieldsWithNoPresence().print(DataModelPBFWriter.encodePbfDataModel(getDataModel(graphDBName))));
        } catch (Exception e) {
            throw new DataModelException(esriCommonLogCode.DATAMODEL_ENCODE_ERROR, e, graphDBName);
        }
    }

    /**
     * Reserves count object ids of a named type of the graph and returns the first.
     */
    public long reserveObjectIDs(String graphDBName, String typeName, int count) throws DataModelException {
        try {
            return MemoryStore.get(graphDBName).reserveObjectIDs(typeName, count);
        } catch (GraphDatabaseException e) {
            throw new DataModelException(esriCommonLogCode.DATAMODEL_NOT_FOUND, e, graphDBName);
        }
    }

    private static MemoryDatabase systemDB(String graphDBName) throws DataModelException {
        try {
            return MemoryStore.get(Utils.getSystemDBName(graphDBName));
        } catch (GraphDatabaseException e) {
            throw new DataModelException(esriCommonLogCode.DATAMODEL_NOT_FOUND, e, graphDBName);
        }
    }
}
