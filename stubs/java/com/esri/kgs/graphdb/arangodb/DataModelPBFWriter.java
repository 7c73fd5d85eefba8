/*
 * Stand-in for the system database of the graph database driver, written from how this project
 * calls it: the data model as the query data model message that the system database answers with.
 */
package com.esri.kgs.graphdb.arangodb;

import com.esri.arcgis.protobuf.EsriTypesOuterClass.EsriTypes;
import com.esri.arcgis.protobuf.extendedtypes.EsriExtendedTypes;
import com.esri.arcgis.protobuf.graph.DataModelTypes;
import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.arcgis.protobuf.graph.QueryDataModelResponse;
import com.esri.arcgis.protobuf.graph.SearchTypes;
import com.esri.core.geometry.SpatialReference;
import com.esri.kgs.datamodel.types.GraphCodedValue;
import com.esri.kgs.datamodel.types.GraphCodedValueDomain;
import com.esri.kgs.datamodel.types.GraphProperty;
import com.esri.kgs.datamodel.types.GraphRangeDomain;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.datamodel.types.IGraphDomain;
import com.esri.kgs.datamodel.types.IGraphIndex;
import com.esri.kgs.datamodel.types.INamedTypeDefinition;
import com.esri.kgs.datamodel.types.IRelationshipTypeDefinition;
import com.esri.kgs.datamodel.types.ISearchIndex;
import com.esri.kgs.datamodel.types.SearchAnalyzer;

import java.time.Instant;

/**
 * Encodes a data model as the query data model message.
 */
final class DataModelPBFWriter {

    private DataModelPBFWriter() {
    }

    static QueryDataModelResponse.GraphDataModel encodePbfDataModel(IGraphDataModel dataModel) {
        synchronized (dataModel) {
            SpatialReference spatialReference = dataModel.getGraphSpatialReference();
            EsriTypes.SpatialReference.Builder pbfSpatialReference = EsriTypes.SpatialReference.newBuilder()
                    .setWkid(spatialReference.getWkid()).setVcsWkid(spatialReference.getVcsWkid());
            if (null != spatialReference.getText()) {
                pbfSpatialReference.setWkt(spatialReference.getText());
            }
            QueryDataModelResponse.GraphDataModel.Builder builder = QueryDataModelResponse.GraphDataModel.newBuilder()
                    .setDataModelTimestamp(dataModel.getLastUpdatedTime())
                    .setSpatialReference(pbfSpatialReference)
                    .setStrict(dataModel.isStrict());
            dataModel.getEntityTypes().forEach(type -> builder.addEntityTypes(DataModelTypes.EntityType.newBuilder().setEntity(encodeNamedType(type))));
            for (IRelationshipTypeDefinition type : dataModel.getRelationshipTypes()) {
                builder.addRelationshipTypes(DataModelTypes.RelationshipType.newBuilder()
                        .setRelationship(encodeNamedType(type))
                        .addAllOriginEntityTypes(type.getOriginEntityTypes())
                        .addAllDestEntityTypes(type.getDestEntityTypes())
                        .setStrictOrigin(type.isStrictOrigin())
                        .setStrictDest(type.isStrictDest()));
            }
            dataModel.getDomains().forEach(domain -> builder.addDomains(encodeDomain(domain)));
            dataModel.getSearchIndexes().forEach(index -> builder.addSearchIndexes(encodeSearchIndex(index)));
            return builder.build();
        }
    }

    private static DataModelTypes.NamedObjectType encodeNamedType(INamedTypeDefinition type) {
        DataModelTypes.NamedObjectType.Builder builder = DataModelTypes.NamedObjectType.newBuilder()
                .setName(type.getName())
                .setAlias(null == type.getAlias() ? "" : type.getAlias())
                .setRole(switch (type.getRole()) {
                    case provenance -> DataModelTypes.esriGraphNamedObjectRole.esriGraphNamedObjectProvenance;
                    case document -> DataModelTypes.esriGraphNamedObjectRole.esriGraphNamedObjectDocument;
                    default -> DataModelTypes.esriGraphNamedObjectRole.esriGraphNamedObjectRegular;
                })
                .setStrict(type.isStrict());
        type.getSchema().getProperties().forEach(property -> builder.addProperties(encodeProperty(property)));
        for (IGraphIndex index : type.getSchema().getIndexes()) {
            builder.addFieldIndexes(EsriTypes.FieldIndex.newBuilder()
                    .setName(index.getName())
                    .setFields(String.join(",", index.getFieldNames()))
                    .setIsUnique(index.isUnique())
                    .setIsAscending(index.isAscending())
                    .setDescription(null == index.getDescription() ? "" : index.getDescription()));
        }
        return builder.build();
    }

    private static DataModelTypes.GraphProperty encodeProperty(GraphProperty property) {
        DataModelTypes.GraphProperty.Builder builder = DataModelTypes.GraphProperty.newBuilder()
                .setName(property.getName())
                .setAlias(null == property.getAlias() ? "" : property.getAlias())
                .setNotVisible(!property.isVisible())
                .setDomain(null == property.getDomain() ? "" : property.getDomain())
                .setNotEditable(!property.isEditable())
                .setIsSystemMaintained(property.isSystemMaintained())
                .setRequired(property.isRequired())
                .setNotNullable(!property.isNullable())
                .setSearchable(property.isSearchable());
        EsriExtendedTypes.FieldType fieldType = encodeFieldType(property.getFieldType());
        if (null != fieldType) {
            builder.setFieldType(fieldType);
        }
        if (null != property.getGeometryInfo()) {
            builder.setHasZ(property.getGeometryInfo().hasZ()).setHasM(property.getGeometryInfo().hasM())
                    .setGeometryType(switch (property.getGeometryInfo().getGeometryType()) {
                        case esriGeometryPoint -> EsriTypes.GeometryType.esriGeometryTypePoint;
                        case esriGeometryMultiPoint -> EsriTypes.GeometryType.esriGeometryTypeMultipoint;
                        case esriGeometryPolyline -> EsriTypes.GeometryType.esriGeometryTypePolyline;
                        case esriGeometryPolygon -> EsriTypes.GeometryType.esriGeometryTypePolygon;
                    });
        }
        if (null != property.getDefaultValue() && null != property.getDefaultValue().getValue()) {
            builder.addDefaultValue(encodePrimitive(property.getDefaultValue().getValue()));
        }
        return builder.build();
    }

    /**
     * Null for the unknown field type, which has no wire value.
     */
    private static EsriExtendedTypes.FieldType encodeFieldType(com.esri.kgs.datamodel.types.esriPrimitivePropertyType fieldType) {
        switch (fieldType) {
            case esriFieldTypeSmallInteger:
                return EsriExtendedTypes.FieldType.esriFieldTypeSmallInteger;
            case esriFieldTypeInteger:
                return EsriExtendedTypes.FieldType.esriFieldTypeInteger;
            case esriFieldTypeSingle:
                return EsriExtendedTypes.FieldType.esriFieldTypeSingle;
            case esriFieldTypeDouble:
                return EsriExtendedTypes.FieldType.esriFieldTypeDouble;
            case esriFieldTypeString:
                return EsriExtendedTypes.FieldType.esriFieldTypeString;
            case esriFieldTypeDate:
                return EsriExtendedTypes.FieldType.esriFieldTypeDate;
            case esriFieldTypeOID:
                return EsriExtendedTypes.FieldType.esriFieldTypeOID;
            case esriFieldTypeGeometry:
                return EsriExtendedTypes.FieldType.esriFieldTypeGeometry;
            case esriFieldTypeBlob:
                return EsriExtendedTypes.FieldType.esriFieldTypeBlob;
            case esriFieldTypeGUID:
                return EsriExtendedTypes.FieldType.esriFieldTypeGUID;
            case esriFieldTypeGlobalID:
                return EsriExtendedTypes.FieldType.esriFieldTypeGlobalID;
            default:
                return null;
        }
    }

    private static EsriGraphTypes.PrimitiveValue encodePrimitive(Object value) {
        EsriGraphTypes.PrimitiveValue.Builder builder = EsriGraphTypes.PrimitiveValue.newBuilder();
        if (value instanceof String) {
            builder.setStringValue((String) value);
        } else if (value instanceof Float) {
            builder.setFloatValue((Float) value);
        } else if (value instanceof Double) {
            builder.setDoubleValue((Double) value);
        } else if (value instanceof Integer || value instanceof Long) {
            builder.setSint64Value(((Number) value).longValue());
        } else if (value instanceof Boolean) {
            builder.setBoolValue((Boolean) value);
        } else if (value instanceof Instant) {
            builder.setDatetimeValue(((Instant) value).toEpochMilli());
        }
        return builder.build();
    }

    private static EsriTypes.Domain encodeDomain(IGraphDomain domain) {
        EsriTypes.Domain.Builder builder = EsriTypes.Domain.newBuilder()
                .setName(domain.getName())
                .setMergePolicyType(switch (domain.getMergePolicy()) {
                    case esriMPTSumValues -> EsriTypes.MergePolicyType.esriMergePolicyTypeSumValues;
                    case esriMPTAreaWeighted -> EsriTypes.MergePolicyType.esriMergePolicyTypeAreaWeighted;
                    default -> EsriTypes.MergePolicyType.esriMergePolicyTypeDefaultValue;
                })
                .setSplitPolicyType(switch (domain.getSplitPolicy()) {
                    case esriSPTDuplicate -> EsriTypes.SplitPolicyType.esriSplitPolicyTypeDuplicate;
                    case esriSPTGeometryRatio -> EsriTypes.SplitPolicyType.esriSplitPolicyTypeGeometryRatio;
                    default -> EsriTypes.SplitPolicyType.esriSplitPolicyTypeDefaultValue;
                });
        EsriExtendedTypes.FieldType fieldType = encodeFieldType(domain.getFieldType());
        if (null != fieldType) {
            builder.setFieldType(fieldType);
        }
        if (domain instanceof GraphCodedValueDomain) {
            EsriTypes.CodedValueDomain.Builder codedValues = EsriTypes.CodedValueDomain.newBuilder();
            for (GraphCodedValue codedValue : ((GraphCodedValueDomain) domain).getCodedValues()) {
                codedValues.addCodesValues(EsriTypes.CodedValue.newBuilder().setName(codedValue.getName()).setCode(encodeValue(codedValue.getCode())));
            }
            builder.setCodedValueDomain(codedValues);
        } else if (domain instanceof GraphRangeDomain) {
            EsriTypes.RangeDomain.Builder range = EsriTypes.RangeDomain.newBuilder();
            ((GraphRangeDomain) domain).getRangeValues().forEach(value -> range.addRange(encodeValue(value)));
            builder.setRangeDomain(range);
        }
        return builder.build();
    }

    /**
     * Integers, longs, floats, doubles and strings as such; dates as uint64 epoch milliseconds.
     */
    private static EsriTypes.Value encodeValue(Object value) {
        EsriTypes.Value.Builder builder = EsriTypes.Value.newBuilder();
        if (value instanceof Integer) {
            builder.setSintValue((Integer) value);
        } else if (value instanceof Long) {
            builder.setInt64Value((Long) value);
        } else if (value instanceof Float) {
            builder.setFloatValue((Float) value);
        } else if (value instanceof Double) {
            builder.setDoubleValue((Double) value);
        } else if (value instanceof String) {
            builder.setStringValue((String) value);
        } else if (value instanceof Instant) {
            builder.setUint64Value(((Instant) value).toEpochMilli());
        }
        return builder.build();
    }

    private static SearchTypes.SearchIndex encodeSearchIndex(ISearchIndex index) {
        SearchTypes.SearchIndex.Builder builder = SearchTypes.SearchIndex.newBuilder()
                .setName(index.getName())
                .setSupportedCategory(switch (index.getSupportedTypeCategory()) {
                    case ENTITY -> EsriGraphTypes.esriNamedTypeCategory.esriTypeEntity;
                    case RELATIONSHIP -> EsriGraphTypes.esriNamedTypeCategory.esriTypeRelationship;
                    case BOTH -> EsriGraphTypes.esriNamedTypeCategory.esriTypeBoth;
                });
        for (SearchAnalyzer analyzer : index.getAnalyzers()) {
            builder.addAnalyzers(SearchTypes.SearchAnalyzer.newBuilder().setName(analyzer.getName()));
        }
        index.getSearchProperties().forEach((typeName, properties) -> builder.putSearchProperties(typeName,
                SearchTypes.SearchIndexProperties.newBuilder().addAllPropertyNames(properties.getPropertyNames()).build()));
        return builder.build();
    }
}
