/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.editing;

import com.esri.kgs.graph.driver.graph.types.GraphErrorValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of apply edits, by named type name: for each added, updated or deleted item its
 * global id, and the error when it failed.
 */
public final class ApplyEditResults {

    private final Map<String, TypeResults> resultsByType = new LinkedHashMap<>();

    public Map<String, TypeResults> getResultsByType() {
        return resultsByType;
    }

    public TypeResults forType(String typeName) {
        return resultsByType.computeIfAbsent(typeName, key -> new TypeResults());
    }

    public static final class TypeResults {
        private final List<EditResult> addResults = new ArrayList<>();
        private final List<EditResult> updateResults = new ArrayList<>();
        private final List<EditResult> deleteResults = new ArrayList<>();

        public List<EditResult> getAddResults() {
            return addResults;
        }

        public List<EditResult> getUpdateResults() {
            return updateResults;
        }

        public List<EditResult> getDeleteResults() {
            return deleteResults;
        }
    }

    public static final class EditResult {
        private final Object id;
        private final GraphErrorValue error;

        public EditResult(Object id, GraphErrorValue error) {
            this.id = id;
            this.error = error;
        }

        public Object getId() {
            return id;
        }

        public GraphErrorValue getError() {
            return error;
        }
    }
}
