/*
 * Stand-in for the geometry library, written from how this project calls it; it is not the
 * library itself. It holds only what the callers use.
 */
package com.esri.core.geometry;

import org.json.JSONObject;

/**
 * Reads a JSON object from text.
 */
public final class JsonParserReader {

    private final JSONObject jsonObject;

    private JsonParserReader(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public static JsonParserReader createFromString(String json) {
        return new JsonParserReader(new JSONObject(json));
    }

    JSONObject getJSONObject() {
        return jsonObject;
    }
}
