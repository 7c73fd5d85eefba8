/*
 * Adds the list of named codes to the shared domain fields. The list is stored as passed, so
 * getCodedValues returns the very list the constructor received, and edits to it change this
 * domain.
 */
package com.esri.kgs.datamodel.types;

import java.util.List;

/**
 * A domain that lists its allowed codes.
 */
public final class GraphCodedValueDomain extends GraphDomain {

    private final List<GraphCodedValue> codedValues;

    public GraphCodedValueDomain(String name, esriPrimitivePropertyType fieldType, esriMergePolicyType mergePolicy,
            esriSplitPolicyType splitPolicy, List<GraphCodedValue> codedValues) {
        super(name, fieldType, mergePolicy, splitPolicy);
        this.codedValues = codedValues;
    }

    public List<GraphCodedValue> getCodedValues() {
        return codedValues;
    }
}
