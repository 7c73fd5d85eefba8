/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.data.access;

import com.esri.kgs.graph.driver.IGraphClient;
import com.esri.kgs.graph.driver.Util.ServiceCapabilities;

public interface IGraphDatabase {

    IGraphClient createGraphClient();

    String getDatabaseID();

    ServiceCapabilities getDriverCapabilities();
}
