package com.esri.kgs.core.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The field names of a search result header: the matched entity or relationship, and with the
 * search context also the names of its properties that matched.
 */
public final class SearchUtil {

    private SearchUtil() {
    }

    /**
     * Returns a new mutable list on each call; addContextSearchFields appends to it.
     */
    public static List<String> parseSearchFields() {
        List<String> fields = new ArrayList<>();
        fields.add("searchResult");
        return fields;
    }

    /**
     * The order is searchResult, then matchedProperties.
     */
    public static List<String> addContextSearchFields() {
        List<String> fields = parseSearchFields();
        fields.add("matchedProperties");
        return fields;
    }
}
