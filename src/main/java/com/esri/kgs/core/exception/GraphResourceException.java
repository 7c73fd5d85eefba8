/*
 * Exception for graph resource failures, built only from a log code and a cause.
 */
package com.esri.kgs.core.exception;

import com.esri.kgs.common.exception.CommonException;

public class GraphResourceException extends CommonException {

    public GraphResourceException(esriKnowledgeServiceLogCode logCode, Throwable cause) {
        super(logCode, cause);
    }
}
