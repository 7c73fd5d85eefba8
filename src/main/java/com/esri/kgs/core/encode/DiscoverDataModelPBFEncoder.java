/*
 * Converts a graph driver's discovery result into the protobuf discover-data-model response. The
 * public encodeDiscoverResponse is the entry point. It walks down through entity types,
 * relationship types and search indexes, and from each type into its properties, data types,
 * geometry info and field indexes, and from each search index into its analyzers and per-type
 * search properties, building protobuf messages from the leaves up. Most methods catch any
 * exception, log it at SEVERE with the service name and rethrow a KnowledgeServiceException tagged
 * with the protobuf message name, so a deep failure is logged and wrapped once per nesting level.
 * The only state is the request properties fixed at construction.
 */
package com.esri.kgs.core.encode;

import com.esri.arcgis.protobuf.EsriTypesOuterClass;
import com.esri.arcgis.protobuf.graph.DataModelTypes;
import com.esri.arcgis.protobuf.graph.DiscoverDataModelResponse;
import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.arcgis.protobuf.graph.NativeDataModelTypes;
import com.esri.arcgis.protobuf.graph.SearchTypes;
import com.esri.kgs.common.exception.KGSExceptionUtils;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.datamodel.types.EndPoints;
import com.esri.kgs.datamodel.types.GeometryInfo;
import com.esri.kgs.datamodel.types.IGraphIndex;
import com.esri.kgs.datamodel.types.SearchAnalyzer;
import com.esri.kgs.datamodel.types.SearchIndex;
import com.esri.kgs.datamodel.types.SearchPropertySet;
import com.esri.kgs.datamodel.types.esriNamedTypeCategory;
import com.esri.kgs.datamodel.types.esriPrimitiveGeometryType;
import com.esri.kgs.graph.driver.discovery.DiscoverResponse;
import com.esri.kgs.graph.driver.discovery.types.NativeDataType;
import com.esri.kgs.graph.driver.discovery.types.NativeEntityType;
import com.esri.kgs.graph.driver.discovery.types.NativeFieldIndex;
import com.esri.kgs.graph.driver.discovery.types.NativeGraphProperty;
import com.esri.kgs.graph.driver.discovery.types.NativeNamedType;
import com.esri.kgs.graph.driver.discovery.types.NativeRelationshipType;
import com.esri.kgs.graph.driver.discovery.types.NativeSearchIndex;
import com.esri.kgs.graph.driver.request.RequestProperties;
import com.esri.kgs.util.ThrowingFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Encodes internal driver discovery response structures into protobuf/PBF
 * format.
 *
 * <p>This encoder is responsible for converting the {@link DiscoverResponse}
 * domain object (entity types, relationship types, search indexes) into the
 * {@link DiscoverDataModelResponse.GraphDiscoverDataModelResponse} protobuf
 * message. It handles the full object graph including entity/relationship
 * types, properties, data type info, geometry info, indexes, and search
 * index configurations.
 */
public final class DiscoverDataModelPBFEncoder {

  /**
   * One logger shared by every instance; each catch block writes its failure here at SEVERE level
   * before rethrowing.
   */
  private static final Logger LOGGER = Logger.getLogger(DiscoverDataModelPBFEncoder.class.getName());

  /**
   * Read only inside the catch blocks, to put the service name into log messages; it plays no part
   * in the encoded output.
   */
  private final RequestProperties requestProperties;

  /**
   * Keeps the request properties; nothing else is stored, so one instance can encode any number of
   * responses one after another.
   */
  public DiscoverDataModelPBFEncoder(RequestProperties requestProperties) {
    this.requestProperties = requestProperties;
  }

  /**
   * Encodes a {@link DiscoverResponse} into protobuf
   * {@link DiscoverDataModelResponse.GraphDiscoverDataModelResponse}.
   *
   * @param response the source discovery response
   * @return the protobuf-encoded response message
   * @throws KnowledgeServiceException if encoding fails
   */
  public DiscoverDataModelResponse.GraphDiscoverDataModelResponse encodeDiscoverResponse(DiscoverResponse response) throws KnowledgeServiceException {
    // Everything below runs inside this try, so an exception already wrapped by a lower level is
    // caught and wrapped once more here.
    try {
      return DiscoverDataModelResponse
          .GraphDiscoverDataModelResponse
          .newBuilder()
          .setDiscoverResult(encodeDiscoverResult(response))
          .build();
    } catch (Exception exception) {
      // The message is logged before wrapping, so a failure in, say, encodeAnalyzer is logged
      // seven times on its way up: encodeAnalyzer, encodeAnalyzers, encodeSearchIndexInfo,
      // encodeNativeSearchIndex, encodeSearchIndexes, encodeDiscoverResult, then here.
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          DiscoverDataModelResponse.GraphDiscoverDataModelResponse.class.getSimpleName());
    }
  }

  /**
   * Encodes the internal {@link DiscoverResponse} domain result into the
   * protobuf {@link DiscoverDataModelResponse.GraphDiscoverDataModelResult}
   * sub-message, including all discovered entity types, relationship types,
   * and search indexes.
   *
   * @param response the source discovery response
   * @return the protobuf discovery result
   * @throws KnowledgeServiceException if encoding fails
   */
  private DiscoverDataModelResponse.GraphDiscoverDataModelResult encodeDiscoverResult(final DiscoverResponse response) throws KnowledgeServiceException {
    // The three lists are encoded in builder order: entity types, then relationship types, then
    // search indexes. The first failure stops the whole result. A null list from the response
    // fails at its stream() call and is reported from the matching list encoder.
    try {
      return DiscoverDataModelResponse
          .GraphDiscoverDataModelResult
          .newBuilder()
          .addAllDiscoveredEntityTypes(encodeEntityTypes(response.getNativeEntityTypes()))
          .addAllDiscoveredRelationshipTypes(encodeRelationshipTypes(response.getNativeRelTypes()))
          .addAllDiscoveredSearchIndexes(encodeSearchIndexes(response.getNativeSearchIndexes()))
          .build();
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          DiscoverDataModelResponse.GraphDiscoverDataModelResult.class.getSimpleName());
    }
  }

  /**
   * Produces one protobuf entity type per input, in input order; an empty input list gives an
   * empty output list.
   */
  private List<NativeDataModelTypes.NativeEntityType> encodeEntityTypes(final List<NativeEntityType> entityTypes) throws KnowledgeServiceException {
    try {
      // ThrowingFunction.unchecked lets the checked-throwing encodeEntityType be used as a stream
      // mapper; whatever it throws still lands in the catch below.
      return entityTypes.stream()
          .map(ThrowingFunction.unchecked(this::encodeEntityType))
          .collect(Collectors.toList());
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          NativeDataModelTypes.NativeEntityType.class.getSimpleName());
    }
  }

  /**
   * Same shape as encodeEntityTypes: one output per relationship type, same order, empty in gives
   * empty out.
   */
  private List<NativeDataModelTypes.NativeRelationshipType> encodeRelationshipTypes(final List<NativeRelationshipType> inputRelationshipTypes) throws KnowledgeServiceException {
    try {
      return inputRelationshipTypes.stream()
          .map(ThrowingFunction.unchecked(this::encodeRelationshipType))
          .collect(Collectors.toList());
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          NativeDataModelTypes.NativeRelationshipType.class.getSimpleName());
    }
  }

  /**
   * An entity type carries nothing beyond its named-type part, so only setEntity is filled.
   */
  private NativeDataModelTypes.NativeEntityType encodeEntityType(final NativeEntityType inputEntityType) throws KnowledgeServiceException {
    try {
      return NativeDataModelTypes
          .NativeEntityType
          .newBuilder()
          .setEntity(encodeNamedType(inputEntityType))
          .build();
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          NativeDataModelTypes.NativeEntityType.class.getSimpleName());
    }
  }

  /**
   * A relationship adds its end points to the shared named-type part; if getEndPoints() returns
   * null, the message simply has no end points.
   */
  private NativeDataModelTypes.NativeRelationshipType encodeRelationshipType(final NativeRelationshipType inputRelationshipType) throws KnowledgeServiceException {
    try {
      return NativeDataModelTypes
          .NativeRelationshipType
          .newBuilder()
          .setRelationship(encodeNamedType(inputRelationshipType))
          .addAllNativeEndPoints(encodeEndPoints(inputRelationshipType.getEndPoints()))
          .build();
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          NativeDataModelTypes.NativeRelationshipType.class.getSimpleName());
    }
  }

  /**
   * Turns the origin-to-destinations map into one flat list with an EndPoint for each
   * origin/destination pair; it has no try/catch, so its exceptions are handled by
   * encodeRelationshipType.
   */
  private List<DataModelTypes.EndPoint> encodeEndPoints(final EndPoints inputEndPoints) {
    final List<DataModelTypes.EndPoint> nativeEndPoints = new ArrayList<>();

    // Null end points are treated as "none" rather than an error, giving an empty list.
    if (null == inputEndPoints) {
      return nativeEndPoints;
    }

    // For example, {Person: [Company, City], Company: [City]} yields three end points:
    // Person→Company, Person→City and Company→City. Output order follows the map's iteration
    // order, and an origin with an empty destination collection contributes nothing.
    inputEndPoints.getEndPointsMap().forEach((originEntityType, destinationEntityTypes) -> {
      destinationEntityTypes.stream()
          .map(destinationEntityType -> DataModelTypes
              .EndPoint
              .newBuilder()
              .setOriginEntityType(originEntityType)
              .setDestinationEntityType(destinationEntityType)
              .build())
          .forEach(nativeEndPoints::add);
    });

    return nativeEndPoints;
  }

  /**
   * Shared by entity and relationship types: name, properties and field indexes. Protobuf builders
   * throw NullPointerException for a null string, so a null name ends up as the encoding
   * exception.
   */
  private NativeDataModelTypes.NativeNamedType encodeNamedType(final NativeNamedType namedType) throws KnowledgeServiceException {
    try {
      return NativeDataModelTypes
          .NativeNamedType
          .newBuilder()
          .setName(namedType.getName())
          .addAllProperties(encodeNativeProperties(namedType.getProperties()))
          .addAllIndexes(encodeFieldIndexes(namedType.getIndexes()))
          .build();
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          NativeDataModelTypes.NativeNamedType.class.getSimpleName());
    }
  }

  /**
   * Maps each property to a protobuf property with its name, not-null flag, all of its data types
   * and zero or one geometry info entry, keeping input order.
   */
  private List<NativeDataModelTypes.NativeGraphProperty> encodeNativeProperties(final List<NativeGraphProperty> nativeProperties) throws KnowledgeServiceException {
    try {
      return nativeProperties
          .stream()
          .map(ThrowingFunction.unchecked((NativeGraphProperty prop) -> NativeDataModelTypes
              .NativeGraphProperty
              .newBuilder()
              .setName(prop.getName())
              .setNotNullable(prop.notNullable())
              .addAllDataTypes(encodeDataTypes(prop.getDataTypes()))
              .addAllGeometryInfo(encodeGeometryInfo(prop.getGeometryInfo()))
              .build()))
          .collect(Collectors.toList());
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          NativeDataModelTypes.NativeGraphProperty.class.getSimpleName());
    }
  }

  /**
   * One NativeDataTypeInfo per data type in input order; a property with several data types keeps
   * all of them.
   */
  private List<NativeDataModelTypes.NativeDataTypeInfo> encodeDataTypes(final List<NativeDataType> dataTypes) throws KnowledgeServiceException {
    try {
      return dataTypes.stream()
          .map(ThrowingFunction.unchecked(this::encodeDataType))
          .collect(Collectors.toList());
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          NativeDataModelTypes.NativeDataTypeInfo.class.getSimpleName());
    }
  }

  /**
   * Each info message wraps just the converted enum value.
   */
  private NativeDataModelTypes.NativeDataTypeInfo encodeDataType(final NativeDataType dataType) throws KnowledgeServiceException {
    try {
      return NativeDataModelTypes
          .NativeDataTypeInfo.newBuilder()
          .setDataType(toProtoDataType(dataType))
          .build();
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          NativeDataModelTypes.NativeDataTypeInfo.class.getSimpleName());
    }
  }

  /**
   * One-to-one mapping from the driver's data type to the protobuf enum. Any constant not listed
   * falls to the default and is sent as esriNativeDataType_UNSPECIFIED instead of failing.
   */
  private NativeDataModelTypes.NativeDataType toProtoDataType(final NativeDataType dataType) {
    // A switch on a null enum throws NullPointerException, which surfaces through encodeDataType's
    // catch.
    return switch (dataType) {
      case STRING -> NativeDataModelTypes.NativeDataType.esriNativeDataTypeString;
      case FLOAT -> NativeDataModelTypes.NativeDataType.esriNativeDataTypeFloat;
      case DOUBLE -> NativeDataModelTypes.NativeDataType.esriNativeDataTypeDouble;
      case LONG -> NativeDataModelTypes.NativeDataType.esriNativeDataTypeLong;
      case BOOL -> NativeDataModelTypes.NativeDataType.esriNativeDataTypeBool;
      case BLOB -> NativeDataModelTypes.NativeDataType.esriNativeDataTypeBlob;
      case DATE -> NativeDataModelTypes.NativeDataType.esriNativeDataTypeDate;
      case TIMESTAMP -> NativeDataModelTypes.NativeDataType.esriNativeDataTypeTimestamp;
      case TEMPORAL -> NativeDataModelTypes.NativeDataType.esriNativeDataTypeTemporal;
      case GEOMETRY -> NativeDataModelTypes.NativeDataType.esriNativeDataTypeGeometry;
      case ARRAY -> NativeDataModelTypes.NativeDataType.esriNativeDataTypeArray;
      case OBJECT -> NativeDataModelTypes.NativeDataType.esriNativeDataTypeObject;
      default -> NativeDataModelTypes.NativeDataType.esriNativeDataType_UNSPECIFIED;
    };
  }

  /**
   * Returns a list so the result can be passed straight to the repeated geometry field: empty when
   * there is no geometry, otherwise exactly one element.
   */
  private List<NativeDataModelTypes.NativeGeometryInfo> encodeGeometryInfo(final GeometryInfo geometryInfo) throws KnowledgeServiceException {
    try {
      // A property without geometry has null geometry info; returning an empty list adds no
      // geometry entry.
      if (null == geometryInfo) {
        return new ArrayList<>();
      }

      // List.of gives an immutable single-element list; it is only read by addAllGeometryInfo, so
      // immutability does not matter here.
      return List.of(
          NativeDataModelTypes
              .NativeGeometryInfo
              .newBuilder()
              .setHasZ(geometryInfo.hasZ())
              .setHasM(geometryInfo.hasM())
              .setGeometryType(toProtoGeometryType(geometryInfo.getGeometryType()))
              .build());
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          NativeDataModelTypes.NativeGeometryInfo.class.getSimpleName());
    }
  }

  /**
   * Maps the four primitive geometry kinds (point, polyline, polygon, multipoint) to their
   * protobuf counterparts.
   */
  private EsriTypesOuterClass.EsriTypes.GeometryType toProtoGeometryType(final esriPrimitiveGeometryType geometryType) {
    // Preset so that any geometry type not handled by the switch keeps UNRECOGNIZED.
    EsriTypesOuterClass.EsriTypes.GeometryType protoGeometryType = EsriTypesOuterClass.EsriTypes.GeometryType.UNRECOGNIZED;

    // The switch has no default branch, so unlisted constants fall through with the preset value;
    // a null type throws NullPointerException here.
    switch (geometryType) {
      case esriGeometryPoint:
        protoGeometryType = EsriTypesOuterClass.EsriTypes.GeometryType.esriGeometryTypePoint;
        break;
      case esriGeometryPolyline:
        protoGeometryType = EsriTypesOuterClass.EsriTypes.GeometryType.esriGeometryTypePolyline;
        break;
      case esriGeometryPolygon:
        protoGeometryType = EsriTypesOuterClass.EsriTypes.GeometryType.esriGeometryTypePolygon;
        break;
      case esriGeometryMultiPoint:
        protoGeometryType = EsriTypesOuterClass.EsriTypes.GeometryType.esriGeometryTypeMultipoint;
        break;
    }

    return protoGeometryType;
  }

  /**
   * One protobuf field index per driver index, in input order; empty in gives empty out.
   */
  private List<NativeDataModelTypes.NativeFieldIndex> encodeFieldIndexes(final List<NativeFieldIndex> indexes) throws KnowledgeServiceException {
    try {
      return indexes.stream()
          .map(ThrowingFunction.unchecked(this::encodeFieldIndex))
          .collect(Collectors.toList());
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          NativeDataModelTypes.NativeFieldIndex.class.getSimpleName());
    }
  }

  /**
   * Wraps the converted graph index as the single field of NativeFieldIndex.
   */
  private NativeDataModelTypes.NativeFieldIndex encodeFieldIndex(final NativeFieldIndex index) throws KnowledgeServiceException {
    try {
      return NativeDataModelTypes
          .NativeFieldIndex
          .newBuilder()
          .setFieldIndex(encodeGraphIndex(index.getGraphIndex()))
          .build();
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          NativeDataModelTypes.NativeFieldIndex.class.getSimpleName());
    }
  }

  /**
   * Copies name, uniqueness, sort direction and description; the field names are flattened into
   * one string.
   */
  private EsriTypesOuterClass.EsriTypes.FieldIndex encodeGraphIndex(final IGraphIndex index) throws KnowledgeServiceException {
    try {
      // Field names are joined with commas and no spaces: ["name", "age"] becomes "name,age", a
      // single field stays as it is, and an empty collection gives "". A null name or description
      // is rejected by the builder and reported as the encoding exception.
      return EsriTypesOuterClass.EsriTypes.FieldIndex
          .newBuilder()
          .setName(index.getName())
          .setFields(StringUtils.join(index.getFieldNames(), ","))
          .setIsUnique(index.isUnique())
          .setIsAscending(index.isAscending())
          .setDescription(index.getDescription())
          .build();
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          EsriTypesOuterClass.EsriTypes.FieldIndex.class.getSimpleName());
    }
  }

  /**
   * One protobuf search index per input, in input order; an empty list yields none.
   */
  private List<NativeDataModelTypes.NativeSearchIndex> encodeSearchIndexes(final List<NativeSearchIndex> searchIndexes) throws KnowledgeServiceException {
    try {
      return searchIndexes
          .stream()
          .map(ThrowingFunction.unchecked(this::encodeNativeSearchIndex))
          .collect(Collectors.toList());
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          NativeDataModelTypes.NativeSearchIndex.class.getSimpleName());
    }
  }

  /**
   * The native wrapper holds only the converted search index info.
   */
  private NativeDataModelTypes.NativeSearchIndex encodeNativeSearchIndex(final NativeSearchIndex searchIndex) throws KnowledgeServiceException {
    try {
      return NativeDataModelTypes
          .NativeSearchIndex
          .newBuilder()
          .setSearchIndex(encodeSearchIndexInfo(searchIndex.getSearchIndex()))
          .build();
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          NativeDataModelTypes.NativeSearchIndex.class.getSimpleName());
    }
  }

  /**
   * Builds the search index from four parts: name, which kinds of named type it covers, its
   * analyzers, and its searched properties keyed by type name.
   */
  private SearchTypes.SearchIndex encodeSearchIndexInfo(final SearchIndex searchIndex) throws KnowledgeServiceException {
    try {
      return SearchTypes.SearchIndex.newBuilder()
          .setName(searchIndex.getName())
          .setSupportedCategory(toProtoNamedTypeCategory(searchIndex.getSupportedTypeCategory()))
          .addAllAnalyzers(encodeAnalyzers(searchIndex.getAnalyzers()))
          .putAllSearchProperties(encodeSearchProperties(searchIndex.getSearchProperties()))
          .build();
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          SearchTypes.SearchIndex.class.getSimpleName());
    }
  }

  /**
   * ENTITY, RELATIONSHIP and BOTH map directly; any other constant becomes esriType_UNSPECIFIED. A
   * null category throws NullPointerException, which is caught in encodeSearchIndexInfo.
   */
  private EsriGraphTypes.esriNamedTypeCategory toProtoNamedTypeCategory(final esriNamedTypeCategory supportedTypeCategory) {
    return switch (supportedTypeCategory) {
      case ENTITY -> EsriGraphTypes.esriNamedTypeCategory.esriTypeEntity;
      case RELATIONSHIP -> EsriGraphTypes.esriNamedTypeCategory.esriTypeRelationship;
      case BOTH -> EsriGraphTypes.esriNamedTypeCategory.esriTypeBoth;
      default -> EsriGraphTypes.esriNamedTypeCategory.esriType_UNSPECIFIED;
    };
  }

  /**
   * The input is a Set, so the order of analyzers in the repeated field follows the set's
   * iteration order, not any sort.
   */
  private List<SearchTypes.SearchAnalyzer> encodeAnalyzers(final Set<SearchAnalyzer> analyzers) throws KnowledgeServiceException {
    try {
      return analyzers
          .stream()
          .map(ThrowingFunction.unchecked(this::encodeAnalyzer))
          .collect(Collectors.toList());
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          SearchTypes.SearchAnalyzer.class.getSimpleName());
    }
  }

  /**
   * Only the analyzer's name is carried over into the protobuf message.
   */
  private SearchTypes.SearchAnalyzer encodeAnalyzer(final SearchAnalyzer analyzer) throws KnowledgeServiceException {
    try {
      return SearchTypes.SearchAnalyzer.newBuilder()
          .setName(analyzer.getName())
          .build();
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          SearchTypes.SearchAnalyzer.class.getSimpleName());
    }
  }

  /**
   * Converts each type name's property set into a SearchIndexProperties message holding that set's
   * property names, keyed by the same type name.
   */
  private Map<String, SearchTypes.SearchIndexProperties> encodeSearchProperties(final Map<String, SearchPropertySet> searchProperties) throws KnowledgeServiceException {
    try {
      // Keys come from the source map, so no type name can be added twice; the map is later merged
      // into the builder with putAllSearchProperties.
      final Map<String, SearchTypes.SearchIndexProperties> encodedSearchProperties = new HashMap<>();

      // For example, {"Person": {name, email}} becomes "Person" →
      // SearchIndexProperties(propertyNames: name, email). A null property set or null name throws
      // inside the lambda and is reported by the catch below.
      searchProperties.forEach((typeName, searchPropertySet) -> {
        encodedSearchProperties.put(
            typeName,
            SearchTypes.SearchIndexProperties
                .newBuilder()
                .addAllPropertyNames(searchPropertySet.getPropertyNames())
                .build());
      });

      // An empty input map returns an empty map, leaving the search index with no searched
      // properties.
      return encodedSearchProperties;
    } catch (Exception exception) {
      LOGGER.severe(KGSExceptionUtils.loggableMessage(exception, requestProperties.getServiceName()));
      throw new KnowledgeServiceException(
          esriKnowledgeServiceLogCode.DISCOVERY_GENERIC_ENCODING_ERROR,
          exception,
          SearchTypes.SearchIndexProperties.class.getSimpleName());
    }
  }

}
