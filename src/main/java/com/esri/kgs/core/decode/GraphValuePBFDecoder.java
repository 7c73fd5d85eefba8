/*
 * Converts protobuf AnyValue trees into driver IGraphValue objects. decodeAnyValue is the entry
 * point and recurses through decode, which dispatches on the value case. Primitives go to
 * decodePrimitive, containers (array, object, entity, relationship, path) recurse into their
 * children, and typed arrays become GraphArrayValue lists of primitives through array. Geometries,
 * single or in arrays, go through decodePbfGeometry, which rebuilds Esri JSON and imports it with
 * the geometry library. The optional transform is passed unchanged down the whole tree.
 */
package com.esri.kgs.core.decode;

import com.esri.arcgis.protobuf.EsriTypesOuterClass.EsriTypes;
import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.JsonParserReader;
import com.esri.core.geometry.OperatorImportFromJson;
import com.esri.kgs.common.exception.KGSExceptionUtils;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.graph.driver.graph.types.GraphArrayValue;
import com.esri.kgs.graph.driver.graph.types.GraphEntityValue;
import com.esri.kgs.graph.driver.graph.types.GraphObjectValue;
import com.esri.kgs.graph.driver.graph.types.GraphPathValue;
import com.esri.kgs.graph.driver.graph.types.GraphPrimitiveValue;
import com.esri.kgs.graph.driver.graph.types.GraphRelationshipValue;
import com.esri.kgs.graph.driver.graph.types.GraphTransform;
import com.esri.kgs.graph.driver.graph.types.IGraphValue;
import com.esri.kgs.util.Utils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decodes protobuf values into graph driver values; the reverse of GraphValuePBFEncoder.
 * Geometries are read with the transform, or as whole coordinates without one.
 */
public final class GraphValuePBFDecoder {

    private static final Logger theLogger = Logger.getLogger(GraphValuePBFDecoder.class.getName());
    /**
     * One shared importer is used by every call to decodePbfGeometry.
     */
    private static final OperatorImportFromJson operatorImportFromJson = OperatorImportFromJson.local();

    private GraphValuePBFDecoder() {
    }

    public static IGraphValue decodeAnyValue(EsriGraphTypes.AnyValue anyValue, Optional<GraphTransform> transform) throws KnowledgeServiceException {
        try {
            return decode(anyValue, transform);
        } catch (KnowledgeServiceException e) {
            throw e;
        } catch (Exception e) {
            theLogger.severe(KGSExceptionUtils.loggableMessage(e));
            // Any other exception, for example from the JSON or geometry libraries, is logged and
            // wrapped with the generic decode code, keeping it as the cause.
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_ERROR, e, "\"AnyValue\"", "\"IGraphValue\"");
        }
    }

    private static IGraphValue decode(EsriGraphTypes.AnyValue anyValue, Optional<GraphTransform> transform) throws KnowledgeServiceException {
        switch (anyValue.getAnyValueTypeCase()) {
            case PRIMITIVE_VALUE:
                return decodePrimitive(anyValue.getPrimitiveValue(), transform);
            case ARRAY_VALUE: {
                List<IGraphValue> values = new ArrayList<>();
                for (EsriGraphTypes.AnyValue value : anyValue.getArrayValue().getValuesList()) {
                    values.add(decode(value, transform));
                }
                // Nested arrays stay nested; each child is decoded with the same recursion.
                return new GraphArrayValue(values);
            }
            case OBJECT_VALUE:
                return new GraphObjectValue(decodeProperties(anyValue.getObjectValue().getPropertiesMap(), transform));
            case ENTITY_VALUE:
                return new GraphEntityValue(anyValue.getEntityValue().getLabel(),
                        decodeProperties(anyValue.getEntityValue().getPropertiesMap(), transform));
            case RELATIONSHIP_VALUE:
                return new GraphRelationshipValue(anyValue.getRelationshipValue().getType(),
                        decodeProperties(anyValue.getRelationshipValue().getPropertiesMap(), transform));
            case PATH_VALUE: {
                List<IGraphValue> entities = new ArrayList<>();
                for (EsriGraphTypes.EntityValue entity : anyValue.getPathValue().getEntitiesList()) {
                    // Each path entity is wrapped back into an AnyValue so it reuses the
                    // ENTITY_VALUE branch and becomes a GraphEntityValue. Path relationships below
                    // are handled the same way through RELATIONSHIP_VALUE.
                    entities.add(decode(EsriGraphTypes.AnyValue.newBuilder().setEntityValue(entity).build(), transform));
                }
                List<IGraphValue> relationships = new ArrayList<>();
                for (EsriGraphTypes.RelationshipValue relationship : anyValue.getPathValue().getRelationshipsList()) {
                    relationships.add(decode(EsriGraphTypes.AnyValue.newBuilder().setRelationshipValue(relationship).build(), transform));
                }
                return new GraphPathValue(entities, relationships);
            }
            // A null array carries only a length; for example, length 3 decodes to an array of
            // three null primitives.
            case NULL_ARRAY: {
                List<Object> values = new ArrayList<>();
                for (int i = 0; i < anyValue.getNullArray().getLength(); i++) {
                    values.add(null);
                }
                return array(values);
            }
            case BOOL_ARRAY:
                return array(anyValue.getBoolArray().getValueList());
            case SINT64_ARRAY:
                return array(anyValue.getSint64Array().getValueList());
            case DOUBLE_COMPRESSED_AS_INT64_ARRAY: {
                List<Object> values = new ArrayList<>();
                // Each stored integer is only widened to double, with no scale applied, so 42
                // becomes 42.0 rather than staying a Long.
                anyValue.getDoubleCompressedAsInt64Array().getValueList().forEach(value -> values.add(value.doubleValue()));
                return array(values);
            }
            case DOUBLE_COMPRESSED_AS_FLOAT_ARRAY: {
                List<Object> values = new ArrayList<>();
                anyValue.getDoubleCompressedAsFloatArray().getValueList().forEach(value -> values.add(value.doubleValue()));
                return array(values);
            }
            case DOUBLE_ARRAY:
                return array(anyValue.getDoubleArray().getValueList());
            case FLOAT_COMPRESSED_AS_INT32_ARRAY: {
                List<Object> values = new ArrayList<>();
                // Likewise, each stored int is only widened to float, unscaled.
                anyValue.getFloatCompressedAsInt32Array().getValueList().forEach(value -> values.add(value.floatValue()));
                return array(values);
            }
            case FLOAT_ARRAY:
                return array(anyValue.getFloatArray().getValueList());
            case UUID_ARRAY: {
                byte[] bytes = anyValue.getUuidArray().toByteArray();
                List<Object> values = new ArrayList<>();
                // The UUID array is one packed byte string cut into 16-byte pieces. A trailing
                // remainder shorter than 16 bytes is skipped, so 40 bytes give two UUID strings.
                for (int offset = 0; offset + 16 <= bytes.length; offset += 16) {
                    values.add(Utils.getEsriUUIDString(Arrays.copyOfRange(bytes, offset, offset + 16)));
                }
                return array(values);
            }
            case STRING_ARRAY:
                return array(anyValue.getStringArray().getValueList());
            case GEOMETRY_ARRAY: {
                List<Object> values = new ArrayList<>();
                for (EsriGraphTypes.GeometryValue geometry : anyValue.getGeometryArray().getValueList()) {
                    values.add(decodePbfGeometry(geometry, transform));
                }
                return array(values);
            }
            // Any case not listed, including an AnyValue with nothing set, decodes to a null
            // primitive instead of failing.
            default:
                return GraphPrimitiveValue.of(null);
        }
    }

    private static Map<String, IGraphValue> decodeProperties(Map<String, EsriGraphTypes.AnyValue> pbfProperties, Optional<GraphTransform> transform)
            throws KnowledgeServiceException {
        // A LinkedHashMap keeps properties in the order the protobuf map is iterated.
        Map<String, IGraphValue> properties = new LinkedHashMap<>();
        for (Map.Entry<String, EsriGraphTypes.AnyValue> property : pbfProperties.entrySet()) {
            properties.put(property.getKey(), decode(property.getValue(), transform));
        }
        return properties;
    }

    private static GraphArrayValue array(List<?> javaValues) {
        List<IGraphValue> values = new ArrayList<>();
        javaValues.forEach(value -> values.add(GraphPrimitiveValue.of(value)));
        return new GraphArrayValue(values);
    }

    private static IGraphValue decodePrimitive(EsriGraphTypes.PrimitiveValue value, Optional<GraphTransform> transform) throws KnowledgeServiceException {
        switch (value.getValueTypeCase()) {
            case BOOL_VALUE:
                return GraphPrimitiveValue.of(value.getBoolValue());
            case SINT64_VALUE:
                return GraphPrimitiveValue.of(value.getSint64Value());
            case FLOAT_VALUE:
                return GraphPrimitiveValue.of(value.getFloatValue());
            case FLOAT_COMPRESSED_AS_INT32:
                // The stored int is cast to float unchanged; no scale factor is applied.
                return GraphPrimitiveValue.of((float) value.getFloatCompressedAsInt32());
            case DOUBLE_VALUE:
                return GraphPrimitiveValue.of(value.getDoubleValue());
            case DOUBLE_COMPRESSED_AS_FLOAT:
                // Widened to double, so the value keeps only float precision.
                return GraphPrimitiveValue.of((double) value.getDoubleCompressedAsFloat());
            case DOUBLE_COMPRESSED_AS_INT64:
                return GraphPrimitiveValue.of((double) value.getDoubleCompressedAsInt64());
            case STRING_VALUE:
                return GraphPrimitiveValue.of(value.getStringValue());
            case BLOB_VALUE:
                return GraphPrimitiveValue.of(value.getBlobValue());
            case UUID_VALUE:
                // The 16 raw bytes are turned into the UUID string form produced by Utils.
                return GraphPrimitiveValue.of(Utils.getEsriUUIDString(value.getUuidValue().toByteArray()));
            case DATETIME_VALUE:
                // The datetime is read as milliseconds since the epoch.
                return GraphPrimitiveValue.of(Instant.ofEpochMilli(value.getDatetimeValue()));
            case GEOMETRY_VALUE:
                return GraphPrimitiveValue.of(decodePbfGeometry(value.getGeometryValue(), transform));
            default:
                // An unset primitive decodes to null rather than throwing.
                return GraphPrimitiveValue.of(null);
        }
    }

    /**
     * Undoes the delta encoding and the quantization of the coordinates, then imports the geometry
     * from its JSON form.
     */
    public static Geometry decodePbfGeometry(EsriGraphTypes.GeometryValue geometryValue, Optional<GraphTransform> transform) throws KnowledgeServiceException {
        EsriGraphTypes.GeometryValue.EsriDefaultGeometry geometry = geometryValue.getGeometry();
        boolean hasZ = geometry.getHasZ();
        boolean hasM = geometry.getHasM();
        // The number of values per point, for example 4 with both Z and M, 3 with only one of
        // them, and 2 with neither.
        int dimensions = 2 + (hasZ ? 1 : 0) + (hasM ? 1 : 0);
        // The order of factors follows the coordinate layout: x, y, z, m with Z, and x, y, m
        // without Z, so the M factor sits where M lands. Without a transform, scales are 1 and
        // translates 0, so coordinates come out as the whole numbers stored.
        double[] scale = transform.map(t -> hasZ
                ? new double[]{t.getScale().getX(), t.getScale().getY(), t.getScale().getZ(), t.getScale().getM()}
                : new double[]{t.getScale().getX(), t.getScale().getY(), t.getScale().getM()}).orElse(new double[]{1, 1, 1, 1});
        double[] translate = transform.map(t -> hasZ
                ? new double[]{t.getTranslate().getX(), t.getTranslate().getY(), t.getTranslate().getZ(), t.getTranslate().getM()}
                : new double[]{t.getTranslate().getX(), t.getTranslate().getY(), t.getTranslate().getM()}).orElse(new double[4]);
        // These are running sums per dimension that undo the delta encoding. For example, 2D
        // coords [10, 20, 5, -3] with no transform give points (10, 20) and (15, 17).
        long[] current = new long[dimensions];
        List<JSONArray> points = new ArrayList<>();
        // Trailing coordinates that do not fill a whole point are ignored.
        for (int i = 0; i + dimensions <= geometry.getCoordsCount(); i += dimensions) {
            JSONArray point = new JSONArray();
            for (int d = 0; d < dimensions; d++) {
                current[d] += geometry.getCoords(i + d);
                // Each value is computed as the accumulated integer times the scale plus the
                // translate; for example, 15 * 0.5 + 100 = 107.5.
                point.put(current[d] * scale[d] + translate[d]);
            }
            points.add(point);
        }
        JSONObject json = new JSONObject().put("hasZ", hasZ).put("hasM", hasM);
        switch (geometryValue.getGeometryType()) {
            case esriGeometryTypePoint:
                // A point needs at least one decoded point; any extra points are ignored.
                if (points.isEmpty()) {
                    throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_ERROR, "\"GeometryValue\"", "\"Geometry\"");
                }
                json.put("x", points.get(0).get(0)).put("y", points.get(0).get(1));
                if (hasZ) {
                    json.put("z", points.get(0).get(2));
                }
                if (hasM) {
                    // M is always the last value of a point, at index 3 with Z and index 2
                    // without.
                    json.put("m", points.get(0).get(dimensions - 1));
                }
                break;
            case esriGeometryTypeMultipoint:
                json.put("points", new JSONArray(points));
                break;
            case esriGeometryTypePolyline:
            case esriGeometryTypePolygon: {
                JSONArray parts = new JSONArray();
                int offset = 0;
                // The lengths split the points into consecutive parts. For example, 5 points with
                // lengths [3, 2] give parts of 3 and 2 points. The end index is clamped to the
                // number of points, so a part that runs past the end is shortened.
                for (int length : geometry.getLengthsList()) {
                    parts.put(new JSONArray(points.subList(offset, Math.min(offset + length, points.size()))));
                    offset += length;
                }
                json.put(geometryValue.getGeometryType() == EsriTypes.GeometryType.esriGeometryTypePolyline
                        ? "paths" : "rings", parts);
                break;
            }
            default:
                // Any geometry type not handled above is rejected with the unsupported field type
                // code, naming the type.
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.DATAMODEL_FIELD_TYPE_NOT_SUPPORTED, geometryValue.getGeometryType());
        }
        // The rebuilt JSON text is parsed by the geometry library's importer, which builds the
        // final Geometry.
        return operatorImportFromJson.execute(JsonParserReader.createFromString(json.toString()));
    }
}
