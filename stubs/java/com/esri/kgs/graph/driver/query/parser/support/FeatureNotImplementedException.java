/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.query.parser.support;

import com.esri.kgs.common.exception.CommonException;
import com.esri.kgs.graph.driver.exception.esriGraphDriverLogCode;

public class FeatureNotImplementedException extends CommonException {

    public FeatureNotImplementedException(String feature) {
        super(esriGraphDriverLogCode.OPENCYPHER_FEATURE_NOT_IMPLEMENTED, null, feature);
    }
}
