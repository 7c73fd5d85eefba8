/*
 * Exception of the knowledge graph server, built either from a log code with an optional cause and
 * params, or from a plain message and an optional cause.
 */
package com.esri.kgs.core.exception;

import com.esri.kgs.common.exception.CommonException;

public class KnowledgeGraphServerException extends CommonException {

    public KnowledgeGraphServerException(esriKnowledgeServiceLogCode logCode) {
        super(logCode, null);
    }

    public KnowledgeGraphServerException(esriKnowledgeServiceLogCode logCode, Throwable cause) {
        super(logCode, cause);
    }

    public KnowledgeGraphServerException(esriKnowledgeServiceLogCode logCode, Object... params) {
        super(logCode, null, params);
    }

    public KnowledgeGraphServerException(esriKnowledgeServiceLogCode logCode, Throwable cause, Object... params) {
        super(logCode, cause, params);
    }

    public KnowledgeGraphServerException(String msg) {
        super(msg, null);
    }

    /**
     * The message is taken from the cause, or is null when the cause itself is null.
     */
    public KnowledgeGraphServerException(Throwable t) {
        super(null == t ? null : t.getMessage(), t);
    }

    public KnowledgeGraphServerException(String msg, Throwable t) {
        super(msg, t);
    }
}
