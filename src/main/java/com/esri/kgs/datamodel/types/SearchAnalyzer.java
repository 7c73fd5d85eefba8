/*
 * Named search analyzer whose equals and hashCode depend only on the name, so a set such as
 * SearchIndex's analyzer set keeps at most one analyzer per name, and at most one analyzer with a
 * null name.
 */
package com.esri.kgs.datamodel.types;

import java.util.Objects;

public final class SearchAnalyzer {

    private final String name;

    public SearchAnalyzer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SearchAnalyzer && Objects.equals(name, ((SearchAnalyzer) other).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
