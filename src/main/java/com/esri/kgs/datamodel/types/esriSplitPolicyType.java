/*
 * Split policy that a domain declares, read through IGraphDomain.getSplitPolicy.
 */
package com.esri.kgs.datamodel.types;

public enum esriSplitPolicyType {
    esriSPTDefaultValue, esriSPTDuplicate, esriSPTGeometryRatio, esriSPTUnspecified
}
