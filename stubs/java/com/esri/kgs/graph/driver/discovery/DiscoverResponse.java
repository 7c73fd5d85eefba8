/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.discovery;

import com.esri.kgs.graph.driver.discovery.types.NativeEntityType;
import com.esri.kgs.graph.driver.discovery.types.NativeRelationshipType;
import com.esri.kgs.graph.driver.discovery.types.NativeSearchIndex;

import java.util.List;

public final class DiscoverResponse {

    private final List<NativeEntityType> nativeEntityTypes;
    private final List<NativeRelationshipType> nativeRelTypes;
    private final List<NativeSearchIndex> nativeSearchIndexes;

    public DiscoverResponse(List<NativeEntityType> nativeEntityTypes, List<NativeRelationshipType> nativeRelTypes,
                            List<NativeSearchIndex> nativeSearchIndexes) {
        this.nativeEntityTypes = nativeEntityTypes;
        this.nativeRelTypes = nativeRelTypes;
        this.nativeSearchIndexes = nativeSearchIndexes;
    }

    public List<NativeEntityType> getNativeEntityTypes() {
        return nativeEntityTypes;
    }

    public List<NativeRelationshipType> getNativeRelTypes() {
        return nativeRelTypes;
    }

    public List<NativeSearchIndex> getNativeSearchIndexes() {
        return nativeSearchIndexes;
    }
}
