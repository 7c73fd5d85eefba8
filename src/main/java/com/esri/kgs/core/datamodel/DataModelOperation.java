/*
 * Applies admin-property changes from a JSON request to the data model through the system
 * database, and reports the outcome as a JSON object instead of throwing. Decoding the properties,
 * building the update and running it happen in order inside one try block. A failure at any of
 * these steps is logged with the service name taken from the system database. It is then returned
 * as an object with "success" set to false, plus a code and a message.
 */
package com.esri.kgs.core.datamodel;

import com.esri.kgs.common.exception.KGSExceptionUtils;
import com.esri.kgs.common.exception.esriCommonLogCode;
import com.esri.kgs.core.decode.AdminPropertiesDecoder;
import com.esri.kgs.core.util.CoreUtils;
import com.esri.kgs.datamodel.types.DataModelAdminProperties;
import com.esri.kgs.graph.driver.data.access.IGraphDatabase;
import com.esri.kgs.graph.driver.datamodel.edit.datamodel.AdminDataModelUpdate;
import com.esri.kgs.util.Pair;

import java.util.logging.Logger;

import org.json.JSONObject;

public final class DataModelOperation {

    /** Logger. */
    private final static Logger theLogger = Logger.getLogger(DataModelOperation.class.getName());

    public DataModelOperation() {

    }

    public JSONObject updateAdminProperties(IGraphDatabase systemDB, IGraphDatabase graphDB, JSONObject updatedProperties) {

        try {
            DataModelAdminProperties adminProperties = AdminPropertiesDecoder.decodeDataModelAdminProps(updatedProperties);
            AdminDataModelUpdate adminUpdate = AdminDataModelUpdate.newBuilder(systemDB).withAdminProperties(adminProperties).build();
            adminUpdate.update();
            return updateSuccessResponseAsJson();
        } catch (Exception e) {
            theLogger.severe(KGSExceptionUtils.loggableMessage(e, CoreUtils.getServiceNameFromSystemDB(systemDB)));
            // The pair's x is used as the numeric error code and y as the message. The data-model
            // update log code is handed to extractErrorValue along with the exception.
            Pair<Integer, String> errorValue = KGSExceptionUtils.extractErrorValue(e, esriCommonLogCode.DATAMODEL_EDIT_ERROR_UPDATE_DATAMODEL);
            return updateErrorResponseAsJson(errorValue.x, errorValue.y);
        }

    }

    private JSONObject updateSuccessResponseAsJson() {
        return new JSONObject().put("success", true);
    }

    private JSONObject updateErrorResponseAsJson(long errorCode, String errorMessage) {
        // The Integer code is widened to long. The keys contain spaces, so callers must read
        // "Error Code" and "Error Message" exactly as written.
        return new JSONObject().put("success", false).put("Error Code", errorCode).put("Error Message", errorMessage);
    }

}
