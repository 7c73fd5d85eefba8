package com.esri.kgs.common.exception;

/**
 * A log code: a number sent to clients and a message pattern in MessageFormat syntax. Every log
 * code enum implements it, so CommonException can carry any of them.
 */
public interface ILogCode {

    int value();

    /**
     * In MessageFormat a single quote starts quoted text, so a literal quote must be doubled.
     */
    String message();
}
