package com.esri.kgs.core.util;

import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;

import java.util.Set;

import org.json.JSONObject;

/**
 * The parameters of the JSON query and search requests, and their checks.
 */
public final class JsonAPIConsts {

    public static final String OPEN_CYPHER_QUERY = "openCypherQuery";
    public static final String SEARCH_QUERY = "searchQuery";
    public static final String TYPE_CATEGORY_FILTER = "typeCategoryFilter";
    public static final String MAX_NUM_RESULTS = "maxNumResults";
    public static final String RETURN_SEARCH_CONTEXT = "returnSearchContext";
    /**
     * Matched against the lower-cased filter, so "Entity" is accepted.
     */
    public static final Set<String> TYPE_CATEGORIES = Set.of("entity", "relationship", "both");

    private JsonAPIConsts() {
    }

    /**
     * The query text must be given.
     */
    public static void validateQueryParams(JSONObject queryParams) throws KnowledgeServiceException {
        // A missing, empty or whitespace-only query is refused.
        if (null == queryParams || queryParams.optString(OPEN_CYPHER_QUERY).isBlank()) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.REQUEST_PARAMETER_INVALID, OPEN_CYPHER_QUERY);
        }
    }

    /**
     * The search text must be given; the type category, when given, is entity, relationship or
     * both, the number of results a positive whole number and the search context flag a boolean.
     */
    public static void validateSearchParams(JSONObject queryParams) throws KnowledgeServiceException {
        if (null == queryParams || queryParams.optString(SEARCH_QUERY).isBlank()) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.REQUEST_PARAMETER_INVALID, SEARCH_QUERY);
        }
        // The filter is lower-cased before the check, so its case does not matter.
        if (queryParams.has(TYPE_CATEGORY_FILTER) && !TYPE_CATEGORIES.contains(queryParams.optString(TYPE_CATEGORY_FILTER).toLowerCase())) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.REQUEST_PARAMETER_INVALID, TYPE_CATEGORY_FILTER);
        }
        // Only an Integer passes, so a string, a decimal or a number past the int range is
        // refused, as is zero.
        if (queryParams.has(MAX_NUM_RESULTS) && !(queryParams.get(MAX_NUM_RESULTS) instanceof Integer && queryParams.getInt(MAX_NUM_RESULTS) > 0)) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.REQUEST_PARAMETER_INVALID, MAX_NUM_RESULTS);
        }
        // The string "true" is refused; only a JSON boolean passes.
        if (queryParams.has(RETURN_SEARCH_CONTEXT) && !(queryParams.get(RETURN_SEARCH_CONTEXT) instanceof Boolean)) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.REQUEST_PARAMETER_INVALID, RETURN_SEARCH_CONTEXT);
        }
    }
}
