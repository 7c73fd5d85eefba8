/*
 * Fetches a database's data model from the system database by the database's name and returns it
 * as bytes, in one of two forms. The PBF form is returned as the system database gives it. The
 * HTML form is fetched as JSON, rendered to HTML and encoded as UTF-8.
 */
package com.esri.kgs.core.arangodb;

import com.arangodb.async.ArangoDatabaseAsync;
import com.esri.kgs.core.util.JsonToHtmlBuilder;
import com.esri.kgs.datamodel.exception.DataModelException;
import com.esri.kgs.graphdb.arangodb.ArangoSystemGraphDB;
import com.esri.kgs.util.Utils;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ArangoDataModelResourceHelper {

    /**
     * Only the database's name is used, to look up its data model in the system database.
     */
    public byte[] createPBFQueryDataModelResult(ArangoDatabaseAsync database) throws DataModelException {
        ArangoSystemGraphDB systemGraphDB = Utils.getSystemDB();
        return systemGraphDB.queryDataModelAsPBF(database.name());

    } 
  
    public byte[] createHtmlQueryDataModelResult(ArangoDatabaseAsync database) throws DataModelException {

        ArangoSystemGraphDB systemGraphDB = Utils.getSystemDB();
        
        JSONObject dataModelJO = systemGraphDB.queryDataModelAsJson(database.name());
        
       // Both methods return a byte array, so the rendered HTML is turned into a string and then
       // encoded as UTF-8.
       return new JsonToHtmlBuilder().printObject(dataModelJO).toString().getBytes(StandardCharsets.UTF_8);
    }
}
