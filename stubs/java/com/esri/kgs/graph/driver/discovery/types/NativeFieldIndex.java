/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.discovery.types;

import com.esri.kgs.datamodel.types.IGraphIndex;

public final class NativeFieldIndex {

    private final IGraphIndex graphIndex;

    public NativeFieldIndex(IGraphIndex graphIndex) {
        this.graphIndex = graphIndex;
    }

    public IGraphIndex getGraphIndex() {
        return graphIndex;
    }
}
