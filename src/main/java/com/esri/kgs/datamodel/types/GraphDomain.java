/*
 * Stores the name, field type, merge policy and split policy of a domain in final fields and
 * answers the IGraphDomain getters from them, so these never change after construction. The class
 * and its constructor are package-private, so only subclasses in this package, such as the coded
 * value and range domains, can create one.
 */
package com.esri.kgs.datamodel.types;

/**
 * What coded value and range domains have in common.
 */
abstract class GraphDomain implements IGraphDomain {

    private final String name;
    private final esriPrimitivePropertyType fieldType;
    private final esriMergePolicyType mergePolicy;
    private final esriSplitPolicyType splitPolicy;

    GraphDomain(String name, esriPrimitivePropertyType fieldType, esriMergePolicyType mergePolicy, esriSplitPolicyType splitPolicy) {
        this.name = name;
        this.fieldType = fieldType;
        this.mergePolicy = mergePolicy;
        this.splitPolicy = splitPolicy;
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
}
