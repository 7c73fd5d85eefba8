/*
 * Read-only contract for a domain: its name, field type, merge policy and split policy.
 */
package com.esri.kgs.datamodel.types;

public interface IGraphDomain {

    String getName();

    esriPrimitivePropertyType getFieldType();

    esriMergePolicyType getMergePolicy();

    esriSplitPolicyType getSplitPolicy();
}
