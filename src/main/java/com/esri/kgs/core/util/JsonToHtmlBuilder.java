/*
 * Renders a JSON object as an HTML page in which objects become bulleted lists of bold keys and
 * arrays become numbered lists, recursing through nested values. printObject wraps one rendering
 * in html and body tags and appends it to a single buffer that toString returns. The buffer is
 * never cleared, so each further printObject call appends another whole page after the first.
 */
package com.esri.kgs.core.util;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders JSON as an HTML page of nested lists; toString gives the page.
 */
public final class JsonToHtmlBuilder {

    private final StringBuilder html = new StringBuilder();

    public JsonToHtmlBuilder printObject(JSONObject object) {
        html.append("<html><body>");
        printValue(object);
        html.append("</body></html>");
        return this;
    }

    private void printValue(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            html.append("<ul>");
            for (String key : object.keySet()) {
                html.append("<li><b>").append(StringEscapeUtils.escapeHtml(key)).append("</b>: ");
                printValue(object.get(key));
                html.append("</li>");
            }
            html.append("</ul>");
        } else if (value instanceof JSONArray) {
            html.append("<ol>");
            for (Object element : (JSONArray) value) {
                html.append("<li>");
                printValue(element);
                html.append("</li>");
            }
            html.append("</ol>");
        } else {
            // Scalars, including JSONObject.NULL, are printed as the escaped text of
            // String.valueOf, so a JSON null shows as the word null.
            html.append(StringEscapeUtils.escapeHtml(String.valueOf(value)));
        }
    }

    @Override
    public String toString() {
        return html.toString();
    }
}
