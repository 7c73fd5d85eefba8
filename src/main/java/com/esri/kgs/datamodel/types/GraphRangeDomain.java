package com.esri.kgs.datamodel.types;

import java.util.List;

/**
 * A domain of values from a minimum (index 0) to a maximum (index 1).
 */
public final class GraphRangeDomain implements IGraphDomain {

    private final String name;
    private final esriPrimitivePropertyType fieldType;
    private final esriMergePolicyType mergePolicy;
    private final esriSplitPolicyType splitPolicy;
    private final List<Object> rangeValues;

    public GraphRangeDomain(String name, esriPrimitivePropertyType fieldType, esriMergePolicyType mergePolicy,
            esriSplitPolicyType splitPolicy, List<Object> rangeValues) {
        this.name = name;
        this.fieldType = fieldType;
        this.mergePolicy = mergePolicy;
        this.splitPolicy = splitPolicy;
        this.rangeValues = rangeValues;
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

    public List<Object> getRangeValues() {
        return rangeValues;
    }
}
