/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver;

import com.esri.kgs.graph.driver.editing.ApplyEditResults;
import com.esri.kgs.graph.driver.exception.GraphDatabaseException;
import com.esri.kgs.graph.driver.exception.GraphQueryException;
import com.esri.kgs.graph.driver.exception.GraphSearchException;
import com.esri.kgs.graph.driver.query.GraphQueryConfiguration;
import com.esri.kgs.graph.driver.request.ApplyEditsRequestProperties;
import com.esri.kgs.graph.driver.request.QueryRequestProperties;
import com.esri.kgs.graph.driver.request.SearchRequestProperties;

public interface IGraphClient {

    IGraphResult executeReadQuery(QueryRequestProperties queryRequest, GraphQueryConfiguration configuration) throws GraphQueryException;

    IGraphResult executeSearchQuery(SearchRequestProperties searchRequest) throws GraphSearchException;

    ApplyEditResults applyEdits(ApplyEditsRequestProperties editsRequest) throws GraphDatabaseException;
}
