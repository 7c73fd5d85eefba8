/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.exception;

import com.esri.kgs.common.exception.CommonException;

public class GraphDatabaseException extends CommonException {

    public GraphDatabaseException(esriGraphDriverLogCode logCode, Object... params) {
        super(logCode, null, params);
    }
}
