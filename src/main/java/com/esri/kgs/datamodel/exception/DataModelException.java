/*
 * Exception thrown by data model code, carrying a log code and message parameters, with an
 * optional cause; the first constructor passes a null cause.
 */
package com.esri.kgs.datamodel.exception;

import com.esri.kgs.common.exception.CommonException;
import com.esri.kgs.common.exception.esriCommonLogCode;

public class DataModelException extends CommonException {

    public DataModelException(esriCommonLogCode logCode, Object... params) {
        super(logCode, null, params);
    }

    public DataModelException(esriCommonLogCode logCode, Throwable cause, Object... params) {
        super(logCode, cause, params);
    }
}
