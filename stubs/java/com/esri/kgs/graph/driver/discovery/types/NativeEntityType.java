/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.discovery.types;

import java.util.List;

public final class NativeEntityType extends NativeNamedType {

    public NativeEntityType(String name, List<NativeGraphProperty> properties, List<NativeFieldIndex> indexes) {
        super(name, properties, indexes);
    }
}
