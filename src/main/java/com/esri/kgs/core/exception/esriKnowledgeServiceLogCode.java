/*
 * Defines the numbered log codes that the knowledge service's exceptions are built from. Each
 * constant pairs a number with a message pattern, and callers read both through value() and
 * message() of ILogCode. Params passed with a code fill the pattern's placeholders in the order
 * they are given.
 */
package com.esri.kgs.core.exception;

import com.esri.kgs.common.exception.ILogCode;

/**
 * Log codes of the knowledge service. Each message is a MessageFormat pattern with one
 * placeholder per param that its callers pass.
 */
public enum esriKnowledgeServiceLogCode implements ILogCode {

    /**
     * The numbers run from 100001 to 100067 and each is used once. Constants are listed by name,
     * not by number, so listing order and number order part at NAMED_TYPE_NOT_FOUND.
     */
    ANONYMOUS_ACCESS_ERROR(100001, "Anonymous access is not allowed."),
    APPLY_EDITS_ERROR_CREATING_RESULTS(100002, "Failed to create the apply edits results."),
    APPLY_EDITS_FAILED(100003, "Apply edits failed."),
    /**
     * A placeholder such as {0} takes the first param passed with the code, and messages without
     * placeholders take none. Because these are MessageFormat patterns, a literal single quote in
     * any message would have to be doubled.
     */
    CAPABILITIES_NOT_SET(100004, "The service does not have the required capabilities {0}."),
    CREATE_DOCUMENT_ENTITY_TYPE_FAILED(100005, "Failed to create the document entity type."),
    CREATE_DOCUMENT_REL_TYPE_FAILED(100006, "Failed to create the document relationship type."),
    CREATE_DOCUMENT_STORAGE_TYPE_FAILED(100007, "Failed to create the document storage types."),
    CREATE_NAMED_TYPE_FROM_TEMPLATE_FAILED(100008, "Failed to create named types from the template {0}."),
    DATAMODEL_EDIT_ADD_SEARCH_INDEX_ERROR_CREATING_RESULTS(100009, "Failed to create the add search index results."),
    DATAMODEL_EDIT_DEFAULT_ARRAY_NOT_SUPPORTED(100010, "An array of default values is not supported."),
    DATAMODEL_EDIT_INVALID_DEFAULT_VALUE_TYPE(100011, "The default value type {0} is not supported."),
    DATAMODEL_EDIT_UPDATE_SEARCH_INDEX_ERROR_CREATING_RESULTS(100012, "Failed to create the update search index results."),
    DATAMODEL_FIELD_TYPE_NOT_SUPPORTED(100013, "The field type {0} is not supported."),
    DATAMODEL_RESOURCE_ERROR_ADD_DOMAIN(100014, "Failed to add the domain."),
    DATAMODEL_RESOURCE_ERROR_ADD_FIELD(100015, "Failed to add the field."),
    DATAMODEL_RESOURCE_ERROR_ADD_INDEX(100016, "Failed to add the index."),
    DATAMODEL_RESOURCE_ERROR_ADD_NAMED_TYPE(100017, "Failed to add the named type."),
    DATAMODEL_RESOURCE_ERROR_ADD_SEARCH_INDEX(100018, "Failed to add the search index."),
    DATAMODEL_RESOURCE_ERROR_DELETE_DOMAIN(100019, "Failed to delete the domain."),
    DATAMODEL_RESOURCE_ERROR_DELETE_FIELD(100020, "Failed to delete the field."),
    DATAMODEL_RESOURCE_ERROR_DELETE_INDEX(100021, "Failed to delete the index."),
    DATAMODEL_RESOURCE_ERROR_DELETE_NAMED_TYPE(100022, "Failed to delete the named type."),
    DATAMODEL_RESOURCE_ERROR_DISCOVER_DATAMODEL(100023, "Failed to discover the data model."),
    DATAMODEL_RESOURCE_ERROR_UDPATE_SEARCH_INDEX(100024, "Failed to update the search index."),
    DATAMODEL_RESOURCE_ERROR_UPDATE_DOMAIN(100025, "Failed to update the domain."),
    DATAMODEL_RESOURCE_ERROR_UPDATE_FIELD(100026, "Failed to update the field."),
    DATAMODEL_RESOURCE_ERROR_UPDATE_NAMED_TYPE(100027, "Failed to update the named type."),
    DATASOURCE_ALREADY_EXIST(100028, "The datasource {0} already exists."),
    /**
     * Takes two params in order: the datasource name fills {0} and the started service's name
     * fills {1}, so swapping the arguments swaps the names in the text.
     */
    DATASOURCE_CANNOT_BE_DELETED(100029, "The datasource {0} cannot be deleted: the started service {1} uses it."),
    DATASOURCE_DOES_NOT_EXIST(100030, "The datasource {0} does not exist."),
    /**
     * {0} is the source and {1} the target of the missing transformation, in the order the params
     * are passed.
     */
    DATUM_TRANSFORM_NO_EXIST(100031, "No datum transformation exists from {0} to {1}."),
    DELETE_SERVICE_ERROR(100032, "Failed to delete the service {0}."),
    DELETE_SERVICE_ERROR_HOSTED_FALSE(100033, "The service {0} is not hosted and cannot be deleted."),
    DISCOVERY_GENERIC_ENCODING_ERROR(100034, "Failed to encode the discovered {0}."),
    FAILURE_TO_INITIALIZE(100035, "Failed to initialize the knowledge service."),
    GRAPH_DATASTORE_NOT_CONFIGURED(100036, "No graph datastore is configured."),
    GRAPH_RESOURCE_APPLY_EDITS_ERROR(100037, "Failed to apply the edits."),
    GRAPH_RESOURCE_ERROR_QUERY_GRAPH(100038, "Failed to query the graph."),
    GRAPH_RESOURCE_ERROR_READING_QUERY_RESULTS(100039, "Failed to read the query results."),
    INSUFFICIENT_PRIVILEGES(100040, "The user does not have the required privileges."),
    /**
     * Numbered 100067, above the 100066 of the last constant, though by name it sits between
     * 100040 and 100041.
     */
    NAMED_TYPE_NOT_FOUND(100067, "The named type {0} does not exist."),
    OBJECT_MODIFY_AFTER_BUILT(100041, "The object cannot be modified once built."),
    PBF_BIND_VARIABLE_GEOM_ZM_NOT_SUPPORTED(100042, "Geometry bind variables with z or m values are not supported."),
    PBF_ERROR_PARSE_PBF_MESSAGE(100043, "Failed to parse the {0} message."),
    /**
     * Takes two params: what was decoded fills {0}, and the type it was decoded into fills {1}.
     */
    PBF_GENERIC_DECODE_ERROR(100044, "Failed to decode {0} into {1}."),
    PBF_INVALID_CODED_VALUE_TYPE(100045, "The coded value {0} has an unsupported type."),
    PBF_INVALID_DOMAIN_DEFINITION(100046, "The domain has neither coded values nor a range."),
    PBF_INVALID_RANGE_DOMAIN_LIST_SIZE(100047, "A range domain needs exactly a minimum and a maximum value."),
    PBF_INVALID_RANGE_VALUE_TYPE(100048, "The range value {0} has an unsupported type."),
    PBF_INVALID_REQUEST(100049, "The request is invalid."),
    REQUEST_PARAMETER_INVALID(100050, "The request parameter {0} is missing or invalid."),
    SEARCH_ERROR_ADD_SEARCH_INDEX(100051, "Failed to edit the search index."),
    SEARCH_UNSUPPORTED_NAMED_TYPE_CAT(100052, "The named type category {0} is not supported."),
    SERVICE_LOCKED(100053, "The service is locked."),
    SERVICE_NAME_CANNOT_HAVE(100054, "The service name cannot have spaces, slashes or backslashes."),
    SERVICE_NOT_FOUND(100055, "The service {0} was not found."),
    SYNC_DATAMODEL_OPERATION_FAILED_DUE_TO_AN_ERROR(100056, "The data model sync failed."),
    SYNC_DATAMODEL_OPERATION_IS_NOT_SUPPORTED(100057, "Data model sync is not supported for managed data."),
    SYSTEM_DATABASE_INVALID(100058, "The database {0} is not a system database."),
    UPDATE_SERVICE_DEF_ERROR_INVALID_CAPABILITIES(100059, "The capabilities are invalid."),
    UPDATE_SERVICE_DEF_ERROR_INVALID_COPYRIGHT_TEXT(100060, "The copyright text must be a string."),
    UPDATE_SERVICE_DEF_ERROR_INVALID_DESCRIPTION(100061, "The description must be a string."),
    UPDATE_SERVICE_DEF_ERROR_INVALID_GEOMETRY_UPDATES(100062, "allowGeometryUpdates must be a boolean."),
    UPDATE_SERVICE_DEF_ERROR_INVALID_MAX_RECORD_COUNT(100063, "maxRecordCount must be a number."),
    UPDATE_SERVICE_DEF_ERROR_INVALID_PREFERRED_TIME_REF(100064, "preferredTimeReference must hold respectsDaylightSaving and timeZone only."),
    UPDATE_SERVICE_DEF_ERROR_INVALID_SEARCH_MAX_RECORD_COUNT(100065, "searchMaxRecordCount must be a number."),
    /**
     * The semicolon ends the constant list, and the fields and constructor follow. {0} takes the
     * set of allowed property names, which CoreUtils.validateServiceDefProperties passes sorted,
     * for example [a, b].
     */
    UPDATE_SERVICE_DEF_ERROR_INVALID_SERVICE_DEFINITION(100066, "The service definition is invalid; the allowed properties are {0}.");

    /**
     * The numeric code that value() returns; no two constants share a value.
     */
    private final int value;
    /**
     * The unformatted pattern that message() returns, with its placeholders such as {0} and {1}
     * still in place.
     */
    private final String message;

    /**
     * Enum constructors are implicitly private, so the only codes are the constants declared
     * above.
     */
    esriKnowledgeServiceLogCode(int value, String message) {
        this.value = value;
        this.message = message;
    }

    /**
     * Exposes the stored number as the ILogCode value.
     */
    @Override
    public int value() {
        return value;
    }

    /**
     * Returns the raw pattern with its placeholders unfilled.
     */
    @Override
    public String message() {
        return message;
    }
}
