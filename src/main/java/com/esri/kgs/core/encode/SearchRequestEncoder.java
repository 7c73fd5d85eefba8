/*
 * Builds the search message once, in the constructor, from the JSON parameters, and returns that
 * same message on every call to getSearchRequest.
 */
package com.esri.kgs.core.encode;

import com.esri.arcgis.protobuf.graph.SearchQueryRequest;
import com.esri.kgs.core.util.JsonAPIConsts;

import org.json.JSONObject;

/**
 * Encodes the parameters of a JSON search request as the search request message; the type
 * category defaults to both.
 */
public final class SearchRequestEncoder {

    private final SearchQueryRequest.GraphSearchRequest searchRequest;

    public SearchRequestEncoder(JSONObject queryParams) {
        // The category is matched after lowercasing, so "Entity" means entity, and any value not
        // recognized, such as "nodes", falls to both.
        String category = queryParams.optString(JsonAPIConsts.TYPE_CATEGORY_FILTER, "both").toLowerCase();
        this.searchRequest = SearchQueryRequest.GraphSearchRequest.newBuilder()
                .setSearchQuery(queryParams.getString(JsonAPIConsts.SEARCH_QUERY))
                .setTypeCategoryFilter("entity".equals(category) ? SearchQueryRequest.GraphSearchRequest.esriNamedTypeCategory.esriTypeEntity
                        : "relationship".equals(category) ? SearchQueryRequest.GraphSearchRequest.esriNamedTypeCategory.esriTypeRelationship
                        : SearchQueryRequest.GraphSearchRequest.esriNamedTypeCategory.esriTypeBoth)
                .setMaxNumResults(queryParams.optInt(JsonAPIConsts.MAX_NUM_RESULTS, 0))
                .setReturnSearchContext(queryParams.optBoolean(JsonAPIConsts.RETURN_SEARCH_CONTEXT, false))
                .build();
    }

    public SearchQueryRequest.GraphSearchRequest getSearchRequest() {
        return searchRequest;
    }
}
