package com.esri.kgs.util;

import java.util.function.Function;

@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Exception> {

    R apply(T t) throws E;

    /**
     * Adapts the function to a plain Function: unchecked exceptions pass as they are, checked ones
     * are wrapped in a RuntimeException.
     */
    static <T, R, E extends Exception> Function<T, R> unchecked(ThrowingFunction<T, R, E> function) {
        return t -> {
            try {
                return function.apply(t);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // The checked exception is kept as the cause.
                throw new RuntimeException(e);
            }
        };
    }
}
