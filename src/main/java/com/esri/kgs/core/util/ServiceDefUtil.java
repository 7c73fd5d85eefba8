package com.esri.kgs.core.util;

import com.esri.kgs.util.Utils;

import java.util.Set;

import org.json.JSONObject;

/**
 * Reads service definitions.
 */
public final class ServiceDefUtil {

    private ServiceDefUtil() {
    }

    /**
     * The adminServiceInfo.databaseName of the service, or null without a service.
     */
    public static String getDatabaseName(JSONObject serviceSettings) {
        if (null == serviceSettings) {
            return null;
        }
        // getJSONObject throws a JSONException when adminServiceInfo is missing. A missing
        // databaseName gives optString's empty string, not null.
        return serviceSettings.getJSONObject("adminServiceInfo").optString("databaseName");
    }

    /**
     * Copies what the graph database supports, as stored in serviceCapabilities, into the
     * description.
     */
    public static void setSupportsFeatures(JSONObject serviceSettings, JSONObject describe) {
        // Without serviceCapabilities the description is left as it was. Keys already in describe
        // are overwritten.
        JSONObject serviceCapabilities = serviceSettings.optJSONObject("serviceCapabilities");
        if (null != serviceCapabilities) {
            for (String key : serviceCapabilities.keySet()) {
                describe.put(key, serviceCapabilities.get(key));
            }
        }
    }

    /**
     * Tells whether the data can be edited (the Editing capability) and whether geometries can.
     */
    public static void setDataAndSchemaEditProperties(JSONObject serviceSettings, JSONObject describe) {
        // Parts are trimmed and matched case-sensitively, so "Query, Editing" counts as editing. A
        // missing capabilities string reports editing as not supported.
        Set<String> capabilities = Utils.parseStringToSet(serviceSettings.optString("capabilities"), ",");
        describe.put("dataEditingNotSupported", !capabilities.contains("Editing"));
        // The default is true when the setting is absent.
        describe.put("allowGeometryUpdates", serviceSettings.optBoolean("allowGeometryUpdates", true));
    }
}
