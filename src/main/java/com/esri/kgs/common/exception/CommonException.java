package com.esri.kgs.common.exception;

import java.text.MessageFormat;

/**
 * Base of the checked exceptions that carry a log code. The message is the log code's pattern
 * formatted with the params, so it can be sent to clients as it is.
 */
public class CommonException extends Exception {

    private final ILogCode logCode;

    /**
     * The pattern is formatted once, here; a null log code leaves the message null.
     */
    public CommonException(ILogCode logCode, Throwable cause, Object... params) {
        super(formatMessage(logCode, params), cause);
        this.logCode = logCode;
    }

    /**
     * If no coded exception is in the cause chain, the log code stays null.
     */
    public CommonException(String message, Throwable cause) {
        super(message, cause);
        // A plain message takes the log code of the first coded exception in its cause chain.
        CommonException coded = KGSExceptionUtils.findCommonException(cause);
        this.logCode = null == coded ? null : coded.getLogCode();
    }

    public ILogCode getLogCode() {
        return logCode;
    }

    private static String formatMessage(ILogCode logCode, Object... params) {
        if (null == logCode) {
            return null;
        }
        // Null params format as none, so placeholders are left as written.
        return MessageFormat.format(logCode.message(), null == params ? new Object[0] : params);
    }
}
