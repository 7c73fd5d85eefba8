/*
 * Declares an unchecked exception type that adds no fields or constructors.
 */
package com.esri.kgs.core.query;

public final class ShortCircuitException extends RuntimeException {
}
