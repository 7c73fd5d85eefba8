/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.discovery.types;

import com.esri.kgs.datamodel.types.EndPoints;

import java.util.List;

public final class NativeRelationshipType extends NativeNamedType {

    private final EndPoints endPoints;

    public NativeRelationshipType(String name, List<NativeGraphProperty> properties, List<NativeFieldIndex> indexes, EndPoints endPoints) {
        super(name, properties, indexes);
        this.endPoints = endPoints;
    }

    public EndPoints getEndPoints() {
        return endPoints;
    }
}
