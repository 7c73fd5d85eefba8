package com.esri.kgs.core.query;

public final class ShortCircuitException extends RuntimeException {
    /**
     * Static and mutable, so it is one flag shared by every thread.
     */
    public static boolean shortCircuited;

}
