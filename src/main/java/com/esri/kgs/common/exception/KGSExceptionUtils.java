package com.esri.kgs.common.exception;

import com.esri.kgs.util.Pair;

/**
 * Helpers to log exceptions and to turn them into the code and message sent to clients.
 */
public final class KGSExceptionUtils {

    private KGSExceptionUtils() {
    }

    /**
     * One line naming the exception and each of its causes, e.g.
     * "KnowledgeServiceException: msg; caused by IOException: msg2".
     */
    public static String loggableMessage(Throwable t) {
        StringBuilder sb = new StringBuilder();
        Throwable current = t;
        while (null != current) {
            // The separator goes before every cause but not before the first exception.
            if (current != t) {
                sb.append("; caused by ");
            }
            sb.append(current.getClass().getSimpleName()).append(": ").append(current.getMessage());
            // A throwable that is its own cause ends the walk.
            current = current.getCause() == current ? null : current.getCause();
        }
        // Line breaks in any message are flattened so one exception stays one log line.
        return sb.toString().replace('\n', ' ').replace('\r', ' ');
    }

    public static String loggableMessage(Throwable t, String serviceName) {
        return "[" + serviceName + "] " + loggableMessage(t);
    }

    /**
     * Returns the first exception in the cause chain, starting with e itself, that carries a log
     * code, or null when there is none.
     */
    public static Exception extractKGSException(Exception e) {
        return findCommonException(e);
    }

    /**
     * The code and message of the first coded exception in the cause chain; otherwise the
     * fallback code, with its message followed by the exception's own text.
     */
    public static Pair<Integer, String> extractErrorValue(Throwable t, ILogCode fallback) {
        CommonException coded = findCommonException(t);
        // The first CommonException wins even without a log code; then the fallback is used.
        if (null != coded && null != coded.getLogCode()) {
            return new Pair<>(coded.getLogCode().value(), coded.getMessage());
        }
        return new Pair<>(fallback.value(), fallback.message() + " " + loggableMessage(t));
    }

    /**
     * Starts with t itself; null gives null.
     */
    static CommonException findCommonException(Throwable t) {
        Throwable current = t;
        while (null != current) {
            if (current instanceof CommonException) {
                return (CommonException) current;
            }
            current = current.getCause() == current ? null : current.getCause();
        }
        return null;
    }
}
