/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver;

import com.esri.kgs.graph.driver.graph.types.IGraphValue;

import java.util.List;

/**
 * One result row.
 */
public final class GraphRecord {

    private final List<IGraphValue> values;

    public GraphRecord(List<IGraphValue> values) {
        this.values = values;
    }

    public int getSize() {
        return values.size();
    }

    public IGraphValue getValue(int index) {
        return values.get(index);
    }
}
