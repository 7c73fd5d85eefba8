package com.esri.kgs.util;

import java.util.function.Consumer;

@FunctionalInterface
public interface ThrowingConsumer<T, E extends Exception> {

    void accept(T t) throws E;

    /**
     * Adapts the consumer to a plain Consumer: unchecked exceptions pass as they are, checked ones
     * are wrapped in a RuntimeException.
     */
    static <T, E extends Exception> Consumer<T> unchecked(ThrowingConsumer<T, E> consumer) {
        return t -> {
            try {
                consumer.accept(t);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // The checked exception is kept as the cause.
                throw new RuntimeException(e);
            }
        };
    }
}
