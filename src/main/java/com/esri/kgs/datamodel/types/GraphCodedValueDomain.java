package com.esri.kgs.datamodel.types;

import java.util.List;

/**
 * A domain that lists its allowed codes.
 */
public final class GraphCodedValueDomain implements IGraphDomain {

    private final String name;
    private final esriPrimitivePropertyType fieldType;
    private final esriMergePolicyType mergePolicy;
    private final esriSplitPolicyType splitPolicy;
    private final List<GraphCodedValue> codedValues;

    public GraphCodedValueDomain(String name, esriPrimitivePropertyType fieldType, esriMergePolicyType mergePolicy,
            esriSplitPolicyType splitPolicy, List<GraphCodedValue> codedValues) {
        this.name = name;
        this.fieldType = fieldType;
        this.mergePolicy = mergePolicy;
        this.splitPolicy = splitPolicy;
        this.codedValues = codedValues;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public esriPrimitivePropertyType getFieldType() {
        return fieldType;
    }

    @Override
    public esriMergePolicyType getMergePolicy() {
        return mergePolicy;
    }

    @Override
    public esriSplitPolicyType getSplitPolicy() {
        return splitPolicy;
    }

    public List<GraphCodedValue> getCodedValues() {
        return codedValues;
    }
}
