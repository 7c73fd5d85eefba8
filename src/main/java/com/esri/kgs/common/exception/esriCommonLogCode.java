/*
 * Data model log codes, each pairing the number sent to clients with a MessageFormat pattern; its
 * {0} and {1} slots are filled from the params passed to CommonException.
 */
package com.esri.kgs.common.exception;

/**
 * Log codes shared by the data model library.
 */
public enum esriCommonLogCode implements ILogCode {

    DATAMODEL_EDIT_DEFAULT_VALUE_TYPE_MISMATCH(110001, "The default value type {0} does not match the property type {1}."),
    DATAMODEL_NOT_FOUND(110002, "No data model exists for the graph {0}."),
    DATAMODEL_ENCODE_ERROR(110003, "The data model of the graph {0} cannot be encoded.");

    private final int value;
    private final String message;

    esriCommonLogCode(int value, String message) {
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
