/*
 * Merge policy that a domain declares, read through IGraphDomain.getMergePolicy.
 */
package com.esri.kgs.datamodel.types;

public enum esriMergePolicyType {
    esriMPTDefaultValue, esriMPTSumValues, esriMPTAreaWeighted, esriMPTUnspecified
}
