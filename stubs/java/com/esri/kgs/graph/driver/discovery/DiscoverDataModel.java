/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.discovery;

import com.esri.core.geometry.Geometry;
import com.esri.kgs.datamodel.types.EndPoints;
import com.esri.kgs.datamodel.types.GeometryInfo;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.datamodel.types.esriPrimitiveGeometryType;
import com.esri.kgs.graph.driver.arangodb.MemoryDatabase;
import com.esri.kgs.graph.driver.arangodb.MemoryStore;
import com.esri.kgs.graph.driver.datamodel.edit.DataModelEdit;
import com.esri.kgs.graph.driver.discovery.types.NativeDataType;
import com.esri.kgs.graph.driver.discovery.types.NativeEntityType;
import com.esri.kgs.graph.driver.discovery.types.NativeGraphProperty;
import com.esri.kgs.graph.driver.discovery.types.NativeRelationshipType;
import com.esri.kgs.graph.driver.discovery.types.NativeSearchIndex;
import com.esri.kgs.graph.driver.exception.GraphDatabaseException;
import com.esri.kgs.graph.driver.graph.types.GraphArrayValue;
import com.esri.kgs.graph.driver.graph.types.GraphEntityValue;
import com.esri.kgs.graph.driver.graph.types.GraphNamedObjectValue;
import com.esri.kgs.graph.driver.graph.types.GraphPrimitiveValue;
import com.esri.kgs.graph.driver.graph.types.IGraphValue;
import com.esri.kgs.graph.driver.request.RequestProperties;
import com.google.protobuf.ByteString;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the graph database as it is, whatever its data model says: the labels of its entities
 * and relationships with the properties their items hold, which entity labels each relationship
 * label connects, and the search indexes. Identifier properties are left out.
 */
public final class DiscoverDataModel {

    private final RequestProperties requestProperties;

    public DiscoverDataModel(RequestProperties requestProperties) {
        this.requestProperties = requestProperties;
    }

    public DiscoverResponse discover() throws GraphDatabaseException {
        MemoryDatabase memory = MemoryStore.get(requestProperties.getGraphDB().getDatabaseID());
        IGraphDataModel dataModel = requestProperties.getDataModel();
        synchronized (memory) {
            List<NativeEntityType> entityTypes = new ArrayList<>();
            groupByLabel(memory.getEntities().values()).forEach((label, items) ->
                    entityTypes.add(new NativeEntityType(label, properties(items, dataModel), new ArrayList<>())));
            List<NativeRelationshipType> relationshipTypes = new ArrayList<>();
            groupByLabel(memory.getRelationships().values()).forEach((label, items) -> {
                Map<String, Set<String>> endPoints = new LinkedHashMap<>();
                for (GraphNamedObjectValue item : items) {
                    GraphEntityValue origin = memory.getEntities().get(String.valueOf(item.getPrimitive(dataModel.getOriginIDPropertyName())));
                    GraphEntityValue destination = memory.getEntities().get(String.valueOf(item.getPrimitive(dataModel.getDestinationIDPropertyName())));
                    if (null != origin && null != destination) {
                        endPoints.computeIfAbsent(origin.getLabel(), key -> new LinkedHashSet<>()).add(destination.getLabel());
                    }
                }
                relationshipTypes.add(new NativeRelationshipType(label, properties(items, dataModel), new ArrayList<>(), new EndPoints(endPoints)));
            });
            List<NativeSearchIndex> searchIndexes = new ArrayList<>();
            memory.getSearchIndexes().values().forEach(index -> searchIndexes.add(new NativeSearchIndex(index)));
            return new DiscoverResponse(entityTypes, relationshipTypes, searchIndexes);
        }
    }

    private static Map<String, List<GraphNamedObjectValue>> groupByLabel(Iterable<? extends GraphNamedObjectValue> items) {
        Map<String, List<GraphNamedObjectValue>> groups = new LinkedHashMap<>();
        items.forEach(item -> groups.computeIfAbsent(item.getLabel(), key -> new ArrayList<>()).add(item));
        return groups;
    }

    private static List<NativeGraphProperty> properties(List<GraphNamedObjectValue> items, IGraphDataModel dataModel) {
        Map<String, Set<NativeDataType>> dataTypes = new LinkedHashMap<>();
        Map<String, Integer> valueCounts = new LinkedHashMap<>();
        Map<String, GeometryInfo> geometryInfos = new LinkedHashMap<>();
        for (GraphNamedObjectValue item : items) {
            for (Map.Entry<String, IGraphValue> property : item.getProperties().entrySet()) {
                String name = property.getKey();
                NativeDataType dataType = dataType(property.getValue());
                if (DataModelEdit.isIdentifier(dataModel, name) || null == dataType) {
                    continue;
                }
                dataTypes.computeIfAbsent(name, key -> new LinkedHashSet<>()).add(dataType);
                valueCounts.merge(name, 1, Integer::sum);
                if (NativeDataType.GEOMETRY == dataType) {
                    geometryInfos.putIfAbsent(name, geometryInfo((Geometry) ((GraphPrimitiveValue) property.getValue()).getValue()));
                }
            }
        }
        List<NativeGraphProperty> properties = new ArrayList<>();
        dataTypes.forEach((name, types) -> properties.add(
                new NativeGraphProperty(name, valueCounts.get(name) == items.size(), new ArrayList<>(types), geometryInfos.get(name))));
        return properties;
    }

    /**
     * The geometry type, z and m of the first geometry value found.
     */
    private static GeometryInfo geometryInfo(Geometry geometry) {
        esriPrimitiveGeometryType geometryType;
        switch (geometry.getTypeCode()) {
            case Geometry.MULTIPOINT:
                geometryType = esriPrimitiveGeometryType.esriGeometryMultiPoint;
                break;
            case Geometry.POLYLINE:
                geometryType = esriPrimitiveGeometryType.esriGeometryPolyline;
                break;
            case Geometry.POLYGON:
                geometryType = esriPrimitiveGeometryType.esriGeometryPolygon;
                break;
            default:
                geometryType = esriPrimitiveGeometryType.esriGeometryPoint;
        }
        return new GeometryInfo(geometryType, geometry.hasZ(), geometry.hasM());
    }

    private static NativeDataType dataType(IGraphValue value) {
        if (value instanceof GraphArrayValue) {
            return NativeDataType.ARRAY;
        }
        if (!(value instanceof GraphPrimitiveValue)) {
            return NativeDataType.OBJECT;
        }
        Object javaValue = ((GraphPrimitiveValue) value).getValue();
        if (javaValue instanceof String) {
            return NativeDataType.STRING;
        } else if (javaValue instanceof Integer || javaValue instanceof Long) {
            return NativeDataType.LONG;
        } else if (javaValue instanceof Double) {
            return NativeDataType.DOUBLE;
        } else if (javaValue instanceof Float) {
            return NativeDataType.FLOAT;
        } else if (javaValue instanceof Boolean) {
            return NativeDataType.BOOL;
        } else if (javaValue instanceof Instant) {
            return NativeDataType.DATE;
        } else if (javaValue instanceof Geometry) {
            return NativeDataType.GEOMETRY;
        } else if (javaValue instanceof ByteString) {
            return NativeDataType.BLOB;
        }
        return null;
    }
}
