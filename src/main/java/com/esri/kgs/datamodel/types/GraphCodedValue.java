package com.esri.kgs.datamodel.types;

/**
 * A named code: an Integer, Long, Float, Double, String or Instant.
 */
public final class GraphCodedValue {

    private final String name;
    private final Object code;

    /**
     * Nothing here checks that the code is one of the listed types.
     */
    public GraphCodedValue(String name, Object code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public Object getCode() {
        return code;
    }
}
