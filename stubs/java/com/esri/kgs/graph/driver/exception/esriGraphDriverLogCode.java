/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.exception;

import com.esri.kgs.common.exception.ILogCode;

public enum esriGraphDriverLogCode implements ILogCode {

    SEARCH_ERROR_EXECUTING_SEARCH(200001, "The search failed."),
    GRAPH_QUERY_ERROR_OUTPUT_EXCEEDS_MAX_LIMIT(200002, "The query output exceeds the maximum size."),
    DATABASE_ALREADY_EXISTS(200003, "The database {0} already exists."),
    DATABASE_DOES_NOT_EXIST(200004, "The database {0} does not exist."),
    CONNECTION_CLOSED(200005, "The connection is closed."),
    NAMED_TYPE_ALREADY_EXISTS(200006, "The named type {0} already exists."),
    NAMED_TYPE_NOT_FOUND(200007, "The named type {0} does not exist."),
    PROPERTY_ALREADY_EXISTS(200008, "The property {1} already exists on {0}."),
    PROPERTY_NOT_FOUND(200009, "The property {1} does not exist on {0}."),
    INDEX_ALREADY_EXISTS(200010, "The index {1} already exists on {0}."),
    INDEX_NOT_FOUND(200011, "The index {1} does not exist on {0}."),
    DOMAIN_ALREADY_EXISTS(200012, "The domain {0} already exists."),
    DOMAIN_NOT_FOUND(200013, "The domain {0} does not exist."),
    SEARCH_INDEX_ALREADY_EXISTS(200014, "The search index {0} already exists."),
    SEARCH_INDEX_NOT_FOUND(200015, "The graph has no search index."),
    OPENCYPHER_PARSE_ERROR(200016, "The openCypher query cannot be parsed: {0}"),
    OPENCYPHER_FEATURE_NOT_IMPLEMENTED(200017, "The openCypher feature {0} is not supported."),
    QUERY_PARAMETER_NOT_FOUND(200018, "The query parameter {0} has no value."),
    EDIT_OBJECT_NOT_FOUND(200019, "No {0} has the identifier {1}."),
    EDIT_END_POINT_NOT_ALLOWED(200020, "The relationship type {0} does not allow the end point {1}."),
    EDIT_MISSING_IDENTIFIER(200021, "The edit has no identifier."),
    VALUE_TYPE_MISMATCH(200022, "The value is not of type {0}."),
    EDIT_ENTITY_HAS_RELATIONSHIPS(200023, "The entity {0} has relationships; delete them first or cascade the delete."),
    QUERY_FAILED(200024, "The query failed: {0}");

    private final int value;
    private final String message;

    esriGraphDriverLogCode(int value, String message) {
        this.value = value;
        this.message = message;
    }

    @Override
    public int value() {
        return value;
    }

    @Override
    public String message() {
        return message;
    }
}
