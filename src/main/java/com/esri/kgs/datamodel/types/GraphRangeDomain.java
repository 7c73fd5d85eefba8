package com.esri.kgs.datamodel.types;

import java.util.List;

/**
 * A domain of values from a minimum (index 0) to a maximum (index 1).
 */
public final class GraphRangeDomain extends GraphDomain {

    private final List<Object> rangeValues;

    public GraphRangeDomain(String name, esriPrimitivePropertyType fieldType, esriMergePolicyType mergePolicy,
            esriSplitPolicyType splitPolicy, List<Object> rangeValues) {
        super(name, fieldType, mergePolicy, splitPolicy);
        // Nothing checks that the list holds two values or that the minimum is at most the
        // maximum.
        this.rangeValues = rangeValues;
    }

    public List<Object> getRangeValues() {
        return rangeValues;
    }
}
