package com.esri.kgs.datamodel.types;

import java.util.Map;
import java.util.Set;

/**
 * The entity types a relationship type connects: each origin type with its destination types.
 */
public final class EndPoints {

    /**
     * The map passed in is kept, not copied, so changes to it show through.
     */
    private final Map<String, Set<String>> endPointsMap;

    public EndPoints(Map<String, Set<String>> endPointsMap) {
        this.endPointsMap = endPointsMap;
    }

    public Map<String, Set<String>> getEndPointsMap() {
        return endPointsMap;
    }
}
