/*
 * Read-only contract for an index definition on a named type, implemented by GraphIndex.
 */
package com.esri.kgs.datamodel.types;

import java.util.List;

public interface IGraphIndex {

    String getName();

    List<String> getFieldNames();

    boolean isUnique();

    boolean isAscending();

    String getDescription();
}
