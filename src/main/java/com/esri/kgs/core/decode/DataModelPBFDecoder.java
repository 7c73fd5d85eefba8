/*
 * Converts protobuf-encoded graph data model messages into the service's data model objects:
 * entity, meta entity and relationship types, properties, indexes, domains, search indexes and
 * default values. Type decoders build a schema through decodeNamedObjectSchema, which runs each
 * property through decodeGraphProperty; that in turn maps field and geometry enums and decodes the
 * default value list. Domains go either through decodeDomain, which fails on malformed input, or
 * through decodePartialDomain, which falls back to an unknown type and empty values. Search
 * indexes need an already decoded data model to classify each named type. Every method is static,
 * and the only shared state is a logger.
 */
package com.esri.kgs.core.decode;

import com.esri.arcgis.protobuf.EsriTypesOuterClass;
import com.esri.arcgis.protobuf.extendedtypes.EsriExtendedTypes;
import com.esri.arcgis.protobuf.graph.DataModelTypes;
import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.arcgis.protobuf.graph.QueryDataModelResponse;
import com.esri.arcgis.protobuf.graph.SearchTypes;
import com.esri.kgs.common.exception.KGSExceptionUtils;
import com.esri.kgs.common.exception.esriCommonLogCode;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.core.util.CoreUtils;
import com.esri.kgs.datamodel.exception.DataModelException;
import com.esri.kgs.datamodel.types.EntityTypeDefinition;
import com.esri.kgs.datamodel.types.GeometryInfo;
import com.esri.kgs.datamodel.types.GraphCodedValue;
import com.esri.kgs.datamodel.types.GraphCodedValueDomain;
import com.esri.kgs.datamodel.types.GraphDataModel;
import com.esri.kgs.datamodel.types.GraphDefaultValue;
import com.esri.kgs.datamodel.types.GraphIndex;
import com.esri.kgs.datamodel.types.GraphNamedObjectSchema;
import com.esri.kgs.datamodel.types.GraphProperty;
import com.esri.kgs.datamodel.types.GraphRangeDomain;
import com.esri.kgs.datamodel.types.IEntityTypeDefinition;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.datamodel.types.IGraphDomain;
import com.esri.kgs.datamodel.types.IGraphIndex;
import com.esri.kgs.datamodel.types.IMetaEntityTypeDefinition;
import com.esri.kgs.datamodel.types.IRelationshipTypeDefinition;
import com.esri.kgs.datamodel.types.ISearchIndex;
import com.esri.kgs.datamodel.types.RelationshipTypeDefinition;
import com.esri.kgs.datamodel.types.SearchAnalyzer;
import com.esri.kgs.datamodel.types.SearchIndex;
import com.esri.kgs.datamodel.types.SearchPropertySet;
import com.esri.kgs.datamodel.types.esriGraphNamedObjectType;
import com.esri.kgs.datamodel.types.esriGraphNamedObjectTypeRole;
import com.esri.kgs.datamodel.types.esriMergePolicyType;
import com.esri.kgs.datamodel.types.esriNamedTypeCategory;
import com.esri.kgs.datamodel.types.esriPrimitiveGeometryType;
import com.esri.kgs.datamodel.types.esriPrimitivePropertyType;
import com.esri.kgs.datamodel.types.esriSplitPolicyType;
import com.esri.kgs.util.Utils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This class provides methods to decode protobuf-encoded data model components
 * back to POJOs.
 */
public final class DataModelPBFDecoder {

  /**
   * Used only by decodeDefaultValue, to log the cause before it is rethrown as a generic decode
   * error.
   */
  private static final Logger theLogger = Logger.getLogger(DataModelPBFDecoder.class.getName());

  /**
   * Only the named object part of the message is read. Values the message does not carry are
   * filled in here: 0L, the current UTC time in milliseconds and a new random global ID. Decoding
   * the same message twice therefore gives two definitions that differ in the last two values.
   */
  public static IEntityTypeDefinition decodeEntityType(DataModelTypes.EntityType pbfEntityDefinition) throws KnowledgeServiceException {
    DataModelTypes.NamedObjectType pbfNamedObjectType = pbfEntityDefinition.getEntity();
    return new EntityTypeDefinition(
        pbfNamedObjectType.getName(),
        pbfNamedObjectType.getAlias(),
        decodeNamedObjectRole(pbfNamedObjectType.getRole()),
        decodeNamedObjectSchema(pbfNamedObjectType),
        pbfNamedObjectType.getStrict(),
        0l,
        Utils.currentUTCTimeMillis(),
        Utils.getRandomGlobalID());
  }

  /**
   * A meta entity type is decoded as an entity type is.
   */
  public static IMetaEntityTypeDefinition decodeMetaEntityType(DataModelTypes.MetaEntityType pbfMetaEntityType) throws KnowledgeServiceException {
    // The meta entity's named object is wrapped in a new EntityType message so the entity decoder
    // can be reused. The cast holds because decodeEntityType always builds an
    // EntityTypeDefinition, and that class must be assignable to IMetaEntityTypeDefinition for
    // this return to compile.
    return (EntityTypeDefinition) decodeEntityType(DataModelTypes.EntityType.newBuilder().setEntity(pbfMetaEntityType.getEntity()).build());
  }

  /**
   * An unspecified category covers both entities and relationships; the search properties must
   * name types of the data model.
   */
  public static ISearchIndex decodeSearchIndex(SearchTypes.SearchIndex pbfSearchIndex, IGraphDataModel dataModel) throws KnowledgeServiceException {
    // Analyzers are rebuilt from their names alone, in message order.
    List<SearchAnalyzer> analyzers = new ArrayList<>();
    for (SearchTypes.SearchAnalyzer pbfAnalyzer : pbfSearchIndex.getAnalyzersList()) {
      analyzers.add(new SearchAnalyzer(pbfAnalyzer.getName()));
    }
    // Only the explicit entity and relationship categories map to ENTITY and RELATIONSHIP. Any
    // other value, including unset or unrecognized ones, becomes BOTH. The search properties are
    // checked against dataModel, so one unknown type name aborts the whole index.
    return SearchIndex.newBuilder()
        .withName(pbfSearchIndex.getName())
        .withSupportedTypeCategory(pbfSearchIndex.getSupportedCategory() == EsriGraphTypes.esriNamedTypeCategory.esriTypeEntity ? esriNamedTypeCategory.ENTITY
            : pbfSearchIndex.getSupportedCategory() == EsriGraphTypes.esriNamedTypeCategory.esriTypeRelationship ? esriNamedTypeCategory.RELATIONSHIP
            : esriNamedTypeCategory.BOTH)
        .addAllAnalyzers(analyzers)
        .putAllSearchProperties(decodeSearchPropertiesMap(pbfSearchIndex.getSearchPropertiesMap(), dataModel))
        .build();
  }

  /**
   * Each named type name must be an entity or relationship type of the data model, which tells
   * the kind of the property set.
   */
  public static Map<String, SearchPropertySet> decodeSearchPropertiesMap(Map<String, SearchTypes.SearchIndexProperties> pbfSearchProperties,
      IGraphDataModel dataModel) throws KnowledgeServiceException {
    // A LinkedHashMap keeps the entries in the order the message map is iterated.
    Map<String, SearchPropertySet> searchProperties = new LinkedHashMap<>();
    for (Map.Entry<String, SearchTypes.SearchIndexProperties> entry : pbfSearchProperties.entrySet()) {
      String typeName = entry.getKey();
      esriGraphNamedObjectType namedObjectType;
      // Entity types are searched before relationship types, so a name present in both lists is
      // classified as ENTITY. Each key costs a linear scan of the type lists.
      if (dataModel.getEntityTypes().stream().anyMatch(type -> type.getName().equals(typeName))) {
        namedObjectType = esriGraphNamedObjectType.ENTITY;
      } else if (dataModel.getRelationshipTypes().stream().anyMatch(type -> type.getName().equals(typeName))) {
        namedObjectType = esriGraphNamedObjectType.RELATIONSHIP;
      } else {
        // One unknown name aborts the decode, and no partially filled map is returned.
        throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.NAMED_TYPE_NOT_FOUND, typeName);
      }
      // Property names are copied into a LinkedHashSet, which drops repeats and keeps first-seen
      // order; for example ["a","b","a"] becomes {a,b}.
      searchProperties.put(typeName, new SearchPropertySet(typeName, namedObjectType, new LinkedHashSet<>(entry.getValue().getPropertyNamesList())));
    }
    return searchProperties;
  }

  /**
   * The name, alias, role, schema and strict flag are decoded exactly as for entity types, and the
   * same 0L, current time and random ID are filled in. The origin and destination lists are copied
   * into new ArrayLists rather than wrapping the message's lists.
   */
  public static IRelationshipTypeDefinition decodeRelationshipType(DataModelTypes.RelationshipType pbfRelTypeDef) throws KnowledgeServiceException {
    DataModelTypes.NamedObjectType pbfNamedObjectType = pbfRelTypeDef.getRelationship();
    List<String> originEntities = new ArrayList<>(pbfRelTypeDef.getOriginEntityTypesList());
    List<String> destEntities = new ArrayList<>(pbfRelTypeDef.getDestEntityTypesList());
    return new RelationshipTypeDefinition(
        pbfNamedObjectType.getName(),
        pbfNamedObjectType.getAlias(),
        decodeNamedObjectRole(pbfNamedObjectType.getRole()),
        decodeNamedObjectSchema(pbfNamedObjectType),
        pbfNamedObjectType.getStrict(),
        originEntities,
        destEntities,
        0l,
        Utils.currentUTCTimeMillis(),
        Utils.getRandomGlobalID(),
        pbfRelTypeDef.getStrictOrigin(),
        pbfRelTypeDef.getStrictDest());
  }

  /**
   * Each supported protobuf field type maps to the enum constant of the same name. Any other value
   * is rejected with DATAMODEL_FIELD_TYPE_NOT_SUPPORTED, which carries the offending value.
   */
  public static esriPrimitivePropertyType decodePropertyType(EsriExtendedTypes.FieldType fieldType) throws KnowledgeServiceException {
    switch (fieldType) {
      case esriFieldTypeOID:
        return esriPrimitivePropertyType.esriFieldTypeOID;
      case esriFieldTypeGlobalID:
        return esriPrimitivePropertyType.esriFieldTypeGlobalID;
      case esriFieldTypeString:
        return esriPrimitivePropertyType.esriFieldTypeString;
      case esriFieldTypeInteger:
        return esriPrimitivePropertyType.esriFieldTypeInteger;
      case esriFieldTypeDouble:
        return esriPrimitivePropertyType.esriFieldTypeDouble;
      case esriFieldTypeDate:
        return esriPrimitivePropertyType.esriFieldTypeDate;
      case esriFieldTypeGUID:
        return esriPrimitivePropertyType.esriFieldTypeGUID;
      case esriFieldTypeSingle:
        return esriPrimitivePropertyType.esriFieldTypeSingle;
      case esriFieldTypeSmallInteger:
        return esriPrimitivePropertyType.esriFieldTypeSmallInteger;
      case esriFieldTypeGeometry:
        return esriPrimitivePropertyType.esriFieldTypeGeometry;
      case esriFieldTypeBlob:
        return esriPrimitivePropertyType.esriFieldTypeBlob;
      default:
        throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.DATAMODEL_FIELD_TYPE_NOT_SUPPORTED, fieldType);
    }
  }

  /**
   * Envelopes are decoded as polygons, so an envelope geometry type does not survive a decode as
   * an envelope. Unlisted geometry types are rejected with the same field-type error code that
   * decodePropertyType uses.
   */
  public static esriPrimitiveGeometryType decodeGeometryType(EsriTypesOuterClass.EsriTypes.GeometryType pbfGeomType) throws KnowledgeServiceException {
    switch (pbfGeomType) {
      case esriGeometryTypeEnvelope:
      case esriGeometryTypePolygon:
        return esriPrimitiveGeometryType.esriGeometryPolygon;
      case esriGeometryTypePoint:
        return esriPrimitiveGeometryType.esriGeometryPoint;
      case esriGeometryTypeMultipoint:
        return esriPrimitiveGeometryType.esriGeometryMultiPoint;
      case esriGeometryTypePolyline:
        return esriPrimitiveGeometryType.esriGeometryPolyline;
      default:
        throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.DATAMODEL_FIELD_TYPE_NOT_SUPPORTED, pbfGeomType);
    }
  }

  /**
   * Properties are decoded in message order, and the first unsupported property aborts the whole
   * schema.
   */
  private static GraphNamedObjectSchema decodeNamedObjectSchema(DataModelTypes.NamedObjectType pbfNamedObjectType) throws KnowledgeServiceException {
    List<DataModelTypes.GraphProperty> pbfProps = pbfNamedObjectType.getPropertiesList();
    List<GraphProperty> properties = new ArrayList<>();
    for ( DataModelTypes.GraphProperty pbfProp : pbfProps ) {
      properties.add(decodeGraphProperty(pbfProp));
    }
    List<IGraphIndex> indexes = decodeGraphIndexes(pbfNamedObjectType.getFieldIndexesList());
    return new GraphNamedObjectSchema(properties, indexes);
  }

  /**
   * Keeps message order; an empty index list yields an empty list, not null.
   */
  public static List<IGraphIndex> decodeGraphIndexes(List<EsriTypesOuterClass.EsriTypes.FieldIndex> pbfIndexes) {
    List<IGraphIndex> indexes = new ArrayList<>();
    for ( EsriTypesOuterClass.EsriTypes.FieldIndex pbfIndex : pbfIndexes ) {
      indexes.add(decodeGraphIndex(pbfIndex));
    }
    return indexes;
  }

  /**
   * The index's fields arrive as one comma-separated string and are split into a list by
   * CoreUtils.parseStringIntoList.
   */
  public static IGraphIndex decodeGraphIndex(EsriTypesOuterClass.EsriTypes.FieldIndex pbfIndex) {
    return new GraphIndex(pbfIndex.getName(),
        CoreUtils.parseStringIntoList(pbfIndex.getFields(), ","), pbfIndex.getIsUnique(), pbfIndex.getIsAscending(), pbfIndex.getDescription());
  }

  public static GraphProperty decodeGraphProperty(DataModelTypes.GraphProperty pbfGraphProperty) throws KnowledgeServiceException {
    // The property type is decoded first because both the geometry info and the default value
    // depend on it.
    esriPrimitivePropertyType propertyType = decodePropertyType(pbfGraphProperty.getFieldType());
    // Geometry info is built only for geometry properties; for any other type the geometry type,
    // hasZ and hasM in the message are ignored and null is passed.
    GeometryInfo geomInfo = (propertyType == esriPrimitivePropertyType.esriFieldTypeGeometry)
                            ? new GeometryInfo(decodeGeometryType(pbfGraphProperty.getGeometryType()),
                                               pbfGraphProperty.getHasZ(), pbfGraphProperty.getHasM())
                            : null;
    // The message stores the negative flags notVisible, notEditable and notNullable, which are
    // inverted here. An unset protobuf boolean reads as false, so a property decodes as visible,
    // editable and nullable unless the message says otherwise.
    return new GraphProperty(
        pbfGraphProperty.getName(),
        pbfGraphProperty.getAlias(),
        propertyType,
        !pbfGraphProperty.getNotVisible(),
        pbfGraphProperty.getDomain(),
        !pbfGraphProperty.getNotEditable(),
        pbfGraphProperty.getIsSystemMaintained(),
        pbfGraphProperty.getRequired(),
        decodeDefaultValues(pbfGraphProperty.getDefaultValueList(), propertyType),
        !pbfGraphProperty.getNotNullable(),
        pbfGraphProperty.getSearchable(),
        geomInfo);
  }

  /**
   * A repeated field is used for the default value, but only zero or one entry is accepted.
   */
  public static GraphDefaultValue<?> decodeDefaultValues(List<EsriGraphTypes.PrimitiveValue> defaultValues, esriPrimitivePropertyType type)
      throws KnowledgeServiceException {
    // No entries means the property has no default, and null is returned.
    if ( defaultValues.isEmpty() ) {
      return null;
    }
    if ( defaultValues.size() == 1 ) {
      EsriGraphTypes.PrimitiveValue val = defaultValues.get(0);
      return decodeDefaultValue( val, type);
    }
    // Two or more entries are rejected with DATAMODEL_EDIT_DEFAULT_ARRAY_NOT_SUPPORTED.
    throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.DATAMODEL_EDIT_DEFAULT_ARRAY_NOT_SUPPORTED);
  }

  /**
   * The strict domain decoder: any failure in the field type, coded values or range propagates to
   * the caller.
   */
  public static IGraphDomain decodeDomain(EsriTypesOuterClass.EsriTypes.Domain pbfDomain) throws KnowledgeServiceException {
    // The coded value domain is checked first, so a message with both parts set decodes as a coded
    // value domain.
    if ( pbfDomain.hasCodedValueDomain() ) {
      return new GraphCodedValueDomain(
          pbfDomain.getName(),
          decodePropertyType(pbfDomain.getFieldType()),
          decodeMergePolicy(pbfDomain.getMergePolicyType()),
          decodeSplitPolicy(pbfDomain.getSplitPolicyType()),
          decodeCodedValueDomain(pbfDomain.getCodedValueDomain()));
    } else if ( pbfDomain.hasRangeDomain() ) {
      return new GraphRangeDomain(
          pbfDomain.getName(),
          decodePropertyType(pbfDomain.getFieldType()),
          decodeMergePolicy(pbfDomain.getMergePolicyType()),
          decodeSplitPolicy(pbfDomain.getSplitPolicyType()),
          decodeRangeDomain(pbfDomain.getRangeDomain()));
    }
    // A message with neither domain part set is rejected.
    throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_INVALID_DOMAIN_DEFINITION);
  }

  /**
   * A lenient counterpart of decodeDomain that never throws for bad field types or values. It
   * keeps whatever can be decoded and substitutes an unknown type or an empty value list for the
   * rest.
   */
  public static IGraphDomain decodePartialDomain(EsriTypesOuterClass.EsriTypes.Domain pbfDomain) {
    String name = pbfDomain.getName();
    // Starts as unknown and stays unknown if the field type is unsupported.
    esriPrimitivePropertyType propertyType = esriPrimitivePropertyType.esriFieldTypeUnknown;
    try {
      propertyType = decodePropertyType(pbfDomain.getFieldType());
    } catch (Exception e){
      //here it is OK, propertyType stays unknown
    }
    // Anything without a range domain is treated as coded. If the coded value part is also unset,
    // the protobuf getter returns an empty default message, and the result is an empty list.
    if ( pbfDomain.hasRangeDomain() ) {
      List<Object> rangeValues = new ArrayList<>();
      // The list is assigned only after a full successful decode. A wrong-sized range or a bad
      // value therefore leaves the list empty rather than half filled.
      try {
        rangeValues = decodeRangeDomain(pbfDomain.getRangeDomain());
      } catch (Exception e) {
        //same here, range values stay empty
      }
      return new GraphRangeDomain(
          name,
          propertyType,
          decodeMergePolicy(pbfDomain.getMergePolicyType()),
          decodeSplitPolicy(pbfDomain.getSplitPolicyType()),
          rangeValues);
    } else {
      ArrayList<GraphCodedValue> codedValues = new ArrayList<>();
      // As with ranges, the first invalid coded value discards all of them, leaving the empty
      // list.
      try {
        codedValues = decodeCodedValueDomain(pbfDomain.getCodedValueDomain());
      } catch (Exception e) {
        //same here, coded values stay empty
      }
      return new GraphCodedValueDomain(
          name,
          propertyType,
          decodeMergePolicy(pbfDomain.getMergePolicyType()),
          decodeSplitPolicy(pbfDomain.getSplitPolicyType()),
          codedValues);
    }
  }

  /**
   * Never throws: unknown or unset policies become esriMPTUnspecified.
   */
  private static esriMergePolicyType decodeMergePolicy(EsriTypesOuterClass.EsriTypes.MergePolicyType mergePolicyType) {
    switch(mergePolicyType) {
      case esriMergePolicyTypeDefaultValue:
        return esriMergePolicyType.esriMPTDefaultValue;
      case esriMergePolicyTypeAreaWeighted:
        return esriMergePolicyType.esriMPTAreaWeighted;
      case esriMergePolicyTypeSumValues:
        return esriMergePolicyType.esriMPTSumValues;
      default:
        return esriMergePolicyType.esriMPTUnspecified;
    }
  }

  /**
   * Never throws: unknown or unset policies become esriSPTUnspecified.
   */
  private static esriSplitPolicyType decodeSplitPolicy(EsriTypesOuterClass.EsriTypes.SplitPolicyType splitPolicyType) {
    switch(splitPolicyType) {
      case esriSplitPolicyTypeGeometryRatio:
        return esriSplitPolicyType.esriSPTGeometryRatio;
      case esriSplitPolicyTypeDuplicate:
        return esriSplitPolicyType.esriSPTDuplicate;
      case esriSplitPolicyTypeDefaultValue:
        return esriSplitPolicyType.esriSPTDefaultValue;
      default:
        return esriSplitPolicyType.esriSPTUnspecified;
    }
  }

  /**
   * Decodes the codes in message order; the first unsupported code aborts the list.
   */
  private static ArrayList<GraphCodedValue> decodeCodedValueDomain(EsriTypesOuterClass.EsriTypes.CodedValueDomain pbfCodedValueDomain)
      throws KnowledgeServiceException {
    ArrayList<GraphCodedValue> codedValues = new ArrayList<>();
    for (EsriTypesOuterClass.EsriTypes.CodedValue codedValue : pbfCodedValueDomain.getCodesValuesList()){
      codedValues.add(decodeCodedValue(codedValue));
    }
    return codedValues;
  }

  private static List<Object> decodeRangeDomain(EsriTypesOuterClass.EsriTypes.RangeDomain pbfRangeDomain) throws KnowledgeServiceException {
    // A range must hold exactly two values; both empty and three-element lists are rejected.
    if ( pbfRangeDomain.getRangeList().size() != 2 ) {
      throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_INVALID_RANGE_DOMAIN_LIST_SIZE);
    }
    // Position 0 is the minimum and position 1 the maximum, and the result keeps that order.
    int minIndex = 0;
    int maxIndex = 1;
    List<Object> rangeValues = new ArrayList<>();
    rangeValues.add(decodeRangeValue(pbfRangeDomain.getRange(minIndex)));
    rangeValues.add(decodeRangeValue(pbfRangeDomain.getRange(maxIndex)));
    return rangeValues;
  }

  /**
   * Signed and 64-bit integers, floats, doubles and strings are kept as they are. A UINT64 code is
   * read as epoch milliseconds and becomes an Instant.
   */
  private static GraphCodedValue decodeCodedValue(EsriTypesOuterClass.EsriTypes.CodedValue codedValue) throws KnowledgeServiceException {
    EsriTypesOuterClass.EsriTypes.Value value = codedValue.getCode();
    String invalidCodedValue = null;
    switch (value.getValueTypeCase()) {
      case SINT_VALUE:
        return new GraphCodedValue(codedValue.getName(),value.getSintValue());
      case INT64_VALUE:
        return new GraphCodedValue(codedValue.getName(),value.getInt64Value());
      case FLOAT_VALUE:
        return new GraphCodedValue(codedValue.getName(),value.getFloatValue());
      case DOUBLE_VALUE:
        return new GraphCodedValue(codedValue.getName(),value.getDoubleValue());
      case STRING_VALUE:
        return new GraphCodedValue(codedValue.getName(),value.getStringValue());
      case UINT64_VALUE:
        return new GraphCodedValue(codedValue.getName(),Instant.ofEpochMilli((value.getUint64Value())));
      // UINT, SINT64 and BOOL fall through on purpose. Each later case fills the text only if it
      // is still null, so the error carries the value read by the first matching case; for example
      // a uint code 7 reports "7".
      case UINT_VALUE:
        invalidCodedValue = String.valueOf(value.getUintValue());
      case SINT64_VALUE:
        invalidCodedValue = (null == invalidCodedValue) ? String.valueOf(value.getSint64Value()) : invalidCodedValue;
      case BOOL_VALUE:
        invalidCodedValue = (null == invalidCodedValue) ? String.valueOf(value.getBoolValue()) : invalidCodedValue;
      default:
          break;
     }

    // An unset or unlisted value case reports an empty string in the error.
    invalidCodedValue = (null == invalidCodedValue) ? "" : invalidCodedValue;
    throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_INVALID_CODED_VALUE_TYPE, invalidCodedValue);
  }

  /**
   * Unlike coded values, string values are not accepted for a range bound, and only numbers and
   * UINT64 timestamps pass.
   */
  private static Object decodeRangeValue(EsriTypesOuterClass.EsriTypes.Value pbfValue) throws KnowledgeServiceException {
    String invalidRangeValue = null;
    switch (pbfValue.getValueTypeCase()) {
      case SINT_VALUE:
        return pbfValue.getSintValue();
      case INT64_VALUE:
        return pbfValue.getInt64Value();
      case FLOAT_VALUE:
        return pbfValue.getFloatValue();
      case DOUBLE_VALUE:
        return pbfValue.getDoubleValue();
      case STRING_VALUE:
        // STRING, UINT, SINT64 and BOOL fall through to one break, so only the first matching
        // case's value is kept for the error message.
        invalidRangeValue = pbfValue.getStringValue();
      case UINT_VALUE:
        invalidRangeValue = (null == invalidRangeValue) ? String.valueOf(pbfValue.getUintValue()) : invalidRangeValue;
      case SINT64_VALUE:
        invalidRangeValue = (null == invalidRangeValue) ? String.valueOf(pbfValue.getSint64Value()) : invalidRangeValue;
      case BOOL_VALUE:
        invalidRangeValue = (null == invalidRangeValue) ? String.valueOf(pbfValue.getBoolValue()) : invalidRangeValue;
        break;
      case UINT64_VALUE:
        // A UINT64 bound is read as epoch milliseconds; for example 0 becomes
        // 1970-01-01T00:00:00Z.
        return Instant.ofEpochMilli((pbfValue.getUint64Value()));
      default:
        break;
    }
    invalidRangeValue = (null == invalidRangeValue) ? "" : invalidRangeValue;
    throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_INVALID_RANGE_VALUE_TYPE, invalidRangeValue);
  }

  /**
   * Only the strict flag is taken from the message. Every other constructor argument is null or
   * -1L, so types, domains and indexes must be set on the result separately.
   */
  public static IGraphDataModel decodeDataModel(QueryDataModelResponse.GraphDataModel pbfDataModel) {
    return new GraphDataModel(
        null,
        -1L,
        -1L,
        null,
        pbfDataModel.getStrict(),
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null);
  }

  /**
   * Only provenance and document have their own roles. Every other value, including unset, becomes
   * regular.
   */
  private static esriGraphNamedObjectTypeRole decodeNamedObjectRole(DataModelTypes.esriGraphNamedObjectRole role) {
    switch (role) {
      case esriGraphNamedObjectProvenance:
        return esriGraphNamedObjectTypeRole.provenance;
      case esriGraphNamedObjectDocument:
        return esriGraphNamedObjectTypeRole.document;
      default:
        return esriGraphNamedObjectTypeRole.regular;
    }
  }

  /**
   * Checks the value's kind against the property type before wrapping it. Every exception raised
   * inside the try block, including DataModelException mismatches and the
   * KnowledgeServiceException for UUID and geometry values, is logged and rethrown as
   * PBF_GENERIC_DECODE_ERROR with the original exception as the cause.
   */
  private static GraphDefaultValue<?> decodeDefaultValue(EsriGraphTypes.PrimitiveValue val, esriPrimitivePropertyType type) throws KnowledgeServiceException {
    // Primitive Default Value Types
    // * Boolean
    // * Date (DATETIME)
    // * Double
    // * NACompressedDouble
    // * String
    // * Integer (SINT64)
    // * Float
    // * NACompressedFloat
    // * NACompressedInteger
    if ( null == val ) {
      // A null value yields no default, the same as an empty default list.
      return null;
    }
    try {
      switch (val.getValueTypeCase()) {
        case STRING_VALUE:
          if ( type != esriPrimitivePropertyType.esriFieldTypeString ) {
            throw new DataModelException(esriCommonLogCode.DATAMODEL_EDIT_DEFAULT_VALUE_TYPE_MISMATCH,
                esriPrimitivePropertyType.esriFieldTypeString, type);
          }
          return new GraphDefaultValue<>(val.getStringValue());
        case FLOAT_VALUE:
          if ( type != esriPrimitivePropertyType.esriFieldTypeSingle ) {
            throw new DataModelException(esriCommonLogCode.DATAMODEL_EDIT_DEFAULT_VALUE_TYPE_MISMATCH,
                esriPrimitivePropertyType.esriFieldTypeSingle, type);
          }
          return new GraphDefaultValue<>(val.getFloatValue());
        // The compressed int32 is widened to float, so 3 becomes 3.0f.
        case FLOAT_COMPRESSED_AS_INT32: // Same as Float
          if ( type != esriPrimitivePropertyType.esriFieldTypeSingle ) {
            throw new DataModelException(esriCommonLogCode.DATAMODEL_EDIT_DEFAULT_VALUE_TYPE_MISMATCH,
                esriPrimitivePropertyType.esriFieldTypeSingle, type);
          }
          return new GraphDefaultValue<>((float) val.getFloatCompressedAsInt32());
        case DOUBLE_VALUE:
          if ( type != esriPrimitivePropertyType.esriFieldTypeDouble ) {
            throw new DataModelException(esriCommonLogCode.DATAMODEL_EDIT_DEFAULT_VALUE_TYPE_MISMATCH,
                esriPrimitivePropertyType.esriFieldTypeDouble, type);
          }
          return new GraphDefaultValue<>(val.getDoubleValue());
        case DOUBLE_COMPRESSED_AS_FLOAT: // Same as Double
          if ( type != esriPrimitivePropertyType.esriFieldTypeDouble ) {
            throw new DataModelException(esriCommonLogCode.DATAMODEL_EDIT_DEFAULT_VALUE_TYPE_MISMATCH,
                esriPrimitivePropertyType.esriFieldTypeDouble, type);
          }
          // The compressed float is widened to double.
          return new GraphDefaultValue<>((double) val.getDoubleCompressedAsFloat());
        case DOUBLE_COMPRESSED_AS_INT64: // Same as Double
          if ( type != esriPrimitivePropertyType.esriFieldTypeDouble ) {
            throw new DataModelException(esriCommonLogCode.DATAMODEL_EDIT_DEFAULT_VALUE_TYPE_MISMATCH,
                esriPrimitivePropertyType.esriFieldTypeDouble, type);
          }
          // The compressed int64 is converted to double, so 5 becomes 5.0. Magnitudes above 2^53
          // may not be exact after the conversion.
          return new GraphDefaultValue<>((double) val.getDoubleCompressedAsInt64());
        case SINT64_VALUE:
          // An SINT64 value is allowed for both small integer and integer properties, and the
          // error names integer as the expected type.
          if ((type != esriPrimitivePropertyType.esriFieldTypeSmallInteger) && (type != esriPrimitivePropertyType.esriFieldTypeInteger)) {
            throw new DataModelException(esriCommonLogCode.DATAMODEL_EDIT_DEFAULT_VALUE_TYPE_MISMATCH,
                esriPrimitivePropertyType.esriFieldTypeInteger, type);
          }
          long longValue = val.getSint64Value();
          if (type == esriPrimitivePropertyType.esriFieldTypeSmallInteger) {
            // For small integers the value must fit in an int; for example 42 becomes Integer 42,
            // while 3000000000 exceeds 2147483647 and is rejected as a type mismatch.
            if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
              return new GraphDefaultValue<>((int) longValue);
            } else {
              throw new DataModelException(esriCommonLogCode.DATAMODEL_EDIT_DEFAULT_VALUE_TYPE_MISMATCH,
                  esriPrimitivePropertyType.esriFieldTypeInteger, type);
            }
          } else {
            // Integer properties keep the full 64-bit value as a Long.
            return new GraphDefaultValue<>(val.getSint64Value());
          }
        case BOOL_VALUE:
          // Booleans are accepted for any property type; no type check is made here.
          return new GraphDefaultValue<>(val.getBoolValue());
        case DATETIME_VALUE:
          if ( type != esriPrimitivePropertyType.esriFieldTypeDate ) {
            throw new DataModelException(esriCommonLogCode.DATAMODEL_EDIT_DEFAULT_VALUE_TYPE_MISMATCH,
                esriPrimitivePropertyType.esriFieldTypeDate, type);
          }
          // The datetime is read as epoch milliseconds and wrapped as an Instant.
          return new GraphDefaultValue<>(Instant.ofEpochMilli(val.getDatetimeValue()));
        case UUID_VALUE:
        case GEOMETRY_VALUE:
          // UUID and geometry defaults are refused, and the catch block below rewraps this error
          // as a generic decode error.
          throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.DATAMODEL_EDIT_INVALID_DEFAULT_VALUE_TYPE,
                                              val.getValueTypeCase().toString());
        default:
          // An unset value case or any unlisted kind silently gives no default instead of an
          // error.
          return null;
      }
    } catch (Exception e) {
      // The cause is logged at severe level before it is replaced by the generic exception that
      // the caller sees.
      theLogger.severe(KGSExceptionUtils.loggableMessage(e));
      throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_ERROR, e, "\"AnyValue\"", "\"GraphDefaultValue\"");
    }
  }

}
