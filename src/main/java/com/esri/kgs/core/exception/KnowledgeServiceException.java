package com.esri.kgs.core.exception;

import com.esri.kgs.common.exception.CommonException;

/**
 * The checked exception of the knowledge service; its message is the log code's text formatted
 * with the params.
 */
public class KnowledgeServiceException extends CommonException {

    public KnowledgeServiceException(esriKnowledgeServiceLogCode logCode) {
        super(logCode, null);
    }

    /**
     * A call with a log code and one Throwable resolves to the cause constructor below, not to
     * this one with the exception as a param.
     */
    public KnowledgeServiceException(esriKnowledgeServiceLogCode logCode, Object... params) {
        super(logCode, null, params);
    }

    public KnowledgeServiceException(esriKnowledgeServiceLogCode logCode, Throwable cause) {
        super(logCode, cause);
    }

    public KnowledgeServiceException(esriKnowledgeServiceLogCode logCode, Throwable cause, Object... params) {
        super(logCode, cause, params);
    }

    /**
     * Wraps any throwable, keeping the message and log code of the first coded exception in its
     * cause chain.
     */
    public KnowledgeServiceException(Throwable cause) {
        // A null cause leaves both the message and the cause null instead of throwing.
        super(null == cause ? null : cause.getMessage(), cause);
    }
}
