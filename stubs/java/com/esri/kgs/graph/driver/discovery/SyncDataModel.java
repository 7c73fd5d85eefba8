/*
 * Stand-in for the graph database driver, written from how this project calls it; it keeps its
 * data in memory and never contacts a database server.
 */
package com.esri.kgs.graph.driver.discovery;

import com.esri.kgs.datamodel.types.EntityTypeDefinition;
import com.esri.kgs.datamodel.types.GeometryInfo;
import com.esri.kgs.datamodel.types.GraphNamedObjectSchema;
import com.esri.kgs.datamodel.types.GraphProperty;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.datamodel.types.INamedTypeDefinition;
import com.esri.kgs.datamodel.types.RelationshipTypeDefinition;
import com.esri.kgs.datamodel.types.esriGraphNamedObjectTypeRole;
import com.esri.kgs.datamodel.types.esriPrimitivePropertyType;
import com.esri.kgs.graph.driver.datamodel.edit.DataModelEdit;
import com.esri.kgs.graph.driver.discovery.types.NativeGraphProperty;
import com.esri.kgs.graph.driver.discovery.types.NativeNamedType;
import com.esri.kgs.graph.driver.discovery.types.NativeRelationshipType;
import com.esri.kgs.graph.driver.discovery.types.NativeSearchIndex;
import com.esri.kgs.graph.driver.exception.GraphDatabaseException;
import com.esri.kgs.graph.driver.request.RequestProperties;
import com.esri.kgs.util.Utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Brings the data model in line with what the graph database holds: discovered labels that are
 * no named type become types, discovered properties missing from a type are added, and search
 * indexes missing from the data model are recorded. Nothing is removed.
 */
public final class SyncDataModel {

    private final RequestProperties requestProperties;

    public SyncDataModel(RequestProperties requestProperties) {
        this.requestProperties = requestProperties;
    }

    public void sync() throws GraphDatabaseException {
        DiscoverResponse discovered = new DiscoverDataModel(requestProperties).discover();
        IGraphDataModel dataModel = requestProperties.getDataModel();
        synchronized (dataModel) {
            for (NativeNamedType nativeType : discovered.getNativeEntityTypes()) {
                INamedTypeDefinition type = DataModelEdit.findNamedType(dataModel, nativeType.getName());
                if (null == type) {
                    dataModel.getEntityTypes().add(new EntityTypeDefinition(nativeType.getName(), nativeType.getName(),
                            esriGraphNamedObjectTypeRole.regular, schema(nativeType), false, 0L, Utils.currentUTCTimeMillis(), Utils.getRandomGlobalID()));
                } else {
                    addMissingProperties(type, nativeType);
                }
            }
            for (NativeRelationshipType nativeType : discovered.getNativeRelTypes()) {
                INamedTypeDefinition type = DataModelEdit.findNamedType(dataModel, nativeType.getName());
                if (null == type) {
                    Set<String> destinations = new LinkedHashSet<>();
                    nativeType.getEndPoints().getEndPointsMap().values().forEach(destinations::addAll);
                    dataModel.getRelationshipTypes().add(new RelationshipTypeDefinition(nativeType.getName(), nativeType.getName(),
                            esriGraphNamedObjectTypeRole.regular, schema(nativeType), false,
                            new ArrayList<>(nativeType.getEndPoints().getEndPointsMap().keySet()), new ArrayList<>(destinations),
                            0L, Utils.currentUTCTimeMillis(), Utils.getRandomGlobalID(), false, false));
                } else {
                    addMissingProperties(type, nativeType);
                }
            }
            for (NativeSearchIndex nativeIndex : discovered.getNativeSearchIndexes()) {
                if (dataModel.getSearchIndexes().stream().noneMatch(index -> index.getName().equals(nativeIndex.getSearchIndex().getName()))) {
                    dataModel.getSearchIndexes().add(nativeIndex.getSearchIndex());
                }
            }
            DataModelEdit.touch(dataModel);
        }
    }

    private static GraphNamedObjectSchema schema(NativeNamedType nativeType) {
        GraphNamedObjectSchema schema = new GraphNamedObjectSchema(new ArrayList<>(), new ArrayList<>());
        for (NativeGraphProperty nativeProperty : nativeType.getProperties()) {
            GraphProperty property = property(nativeProperty);
            if (null != property) {
                schema.getProperties().add(property);
            }
        }
        return schema;
    }

    private static void addMissingProperties(INamedTypeDefinition type, NativeNamedType nativeType) {
        for (NativeGraphProperty nativeProperty : nativeType.getProperties()) {
            GraphProperty property = property(nativeProperty);
            if (null != property && null == type.getSchema().getProperty(property.getName())) {
                type.getSchema().getProperties().add(property);
            }
        }
    }

    /**
     * A property of the field type of the first kind of value found; arrays and objects have no
     * field type and are skipped.
     */
    private static GraphProperty property(NativeGraphProperty nativeProperty) {
        esriPrimitivePropertyType fieldType;
        switch (nativeProperty.getDataTypes().get(0)) {
            case STRING:
                fieldType = esriPrimitivePropertyType.esriFieldTypeString;
                break;
            case LONG:
                fieldType = esriPrimitivePropertyType.esriFieldTypeInteger;
                break;
            case DOUBLE:
                fieldType = esriPrimitivePropertyType.esriFieldTypeDouble;
                break;
            case FLOAT:
                fieldType = esriPrimitivePropertyType.esriFieldTypeSingle;
                break;
            case BOOL:
                fieldType = esriPrimitivePropertyType.esriFieldTypeSmallInteger;
                break;
            case DATE:
                fieldType = esriPrimitivePropertyType.esriFieldTypeDate;
                break;
            case BLOB:
                fieldType = esriPrimitivePropertyType.esriFieldTypeBlob;
                break;
            case GEOMETRY:
                fieldType = esriPrimitivePropertyType.esriFieldTypeGeometry;
                break;
            default:
                return null;
        }
        GeometryInfo geometryInfo = fieldType != esriPrimitivePropertyType.esriFieldTypeGeometry ? null : nativeProperty.getGeometryInfo();
        return new GraphProperty(nativeProperty.getName(), nativeProperty.getName(), fieldType, true, "", true, false, false,
                null, !nativeProperty.notNullable(), false, geometryInfo);
    }
}
