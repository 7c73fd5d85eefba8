/*
 * Converts graph query responses decoded from protobuf into org.json objects and arrays. A caller
 * turns the result header into JSON first, then passes each result frame together with the
 * header's transform so that every row is appended to a shared array. decodeAnyValue is the hub of
 * the recursion: it dispatches on the value's oneof case, and the entity, relationship, object and
 * array decoders call back into it for nested values. Every JSON key and exception argument is
 * built at runtime by decodeString from a string table filled in the static initializer, and each
 * result is cached after first use. Each method logs any failure and rethrows it as
 * KnowledgeServiceException.
 */
package com.esri.kgs.core.decode;

import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.arcgis.protobuf.graph.QueryResponse;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorExportToGeoJson;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.graph.driver.exception.GraphValueException;
import com.esri.kgs.graph.driver.exception.esriGraphDriverLogCode;
import com.esri.kgs.graph.driver.graph.types.GraphTransform;
import com.esri.kgs.util.Utils;
import com.google.protobuf.ByteString;

import java.util.Optional;
import java.util.logging.Logger;

import org.apache.commons.lang.NullArgumentException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static members, and the private constructor below stops instantiation, so all state lives
 * in the static fields and is shared by every caller.
 */
public final class ToJsonPBFDecoder {
	/**
	 * Every catch block in the class logs the exception message at severe level before wrapping
	 * it, so one failure deep in a nested value is logged once by each method it passes through.
	 */
	private static final Logger logger = Logger.getLogger(ToJsonPBFDecoder.class.getName());
	private ToJsonPBFDecoder() {
	}
	/**
	 * A single local GeoJSON export operator shared by every call; only decodePrimitiveValue's
	 * GEOMETRY_VALUE branch uses it.
	 */
	private static final OperatorExportToGeoJson geoJsonExporter = OperatorExportToGeoJson.local();
	/**
	 * Public key-name constants. Within this class only ID is referenced, by decodeNullArray; the
	 * methods here build their JSON keys through decodeString instead.
	 */
	public static final String ERROR = "error";
	public static final String ERROR_CODE = "errorCode";
	public static final String ERROR_MESSAGE = "errorMessage";
	public static final String ENTITY_VALUE = "entityValue";
	public static final String RELATIONSHIP_VALUE = "relationshipValue";
	public static final String PATH_VALUE = "pathValue";
	public static final String ENTITIES = "entities";
	public static final String RELATIONSHIPS = "relationships";
	public static final String LABEL = "label";
	public static final String TYPE = "type";
	public static final String PROPERTIES = "properties";
	public static final String VALUES = "values";
	public static final String ID = "";
	public static final String ORIGIN_ID = "originId";
	public static final String DEST_ID = "destinationId";
	public static final String DATA_MODEL_TIMESTAMP = "dataModelTimestamp";
	public static final String TRANSFORM = "transform";
	public static final String FIELD_NAMES = "fieldNames";
	public static final String SCALE = "scale";
	public static final String X_SCALE = "xScale";
	public static final String Y_SCALE = "yScale";
	public static final String M_SCALE = "mScale";
	public static final String Z_SCALE = "zScale";
	public static final String TRANSLATE = "translate";
	public static final String X_TRANSLATE = "xTranslate";
	public static final String Y_TRANSLATE = "yTranslate";
	public static final String M_TRANSLATE = "mTranslate";
	public static final String Z_TRANSLATE = "zTranslate";

	/**
	 * Builds one JSON object from the header holding the data-model timestamp, a nested transform
	 * object with scale and translate sub-objects, the ordered field names and, when present, an
	 * error object. A null header raises NullArgumentException, which this method's own catch
	 * turns into KnowledgeServiceException, so callers only ever see the latter.
	 */
	public static JSONObject decodeGraphQueryResultHeader(QueryResponse.GraphQueryResultHeader resultHeader) throws KnowledgeServiceException {
		try {
			if (null == resultHeader) {
				// Thrown inside the try on purpose: the catch below logs it and wraps it with the
				// generic decode error code.
				throw new NullArgumentException(decodeString(25599,31100));
			}

			JSONObject responseObj = new JSONObject();

			/* add dataModelTimestamp */
			responseObj.put(decodeString(25565,4307), resultHeader.getDataModelTimestamp());

			/* generate _transform_ object */
			JSONObject transformObj = new JSONObject();
			// The scale object holds four components: x, y, m and z. If the header's transform or
			// scale is unset, the generated protobuf getters return default instances, so zeros
			// are written and no exception occurs.
			JSONObject scaleObj = new JSONObject();

			scaleObj.put(decodeString(25569,23618), resultHeader.getTransform().getScale().getXScale());
			scaleObj.put(decodeString(25540,9751), resultHeader.getTransform().getScale().getYScale());
			scaleObj.put(decodeString(25553,-24223), resultHeader.getTransform().getScale().getMScale());
			scaleObj.put(decodeString(25562,-23301), resultHeader.getTransform().getScale().getZScale());
			transformObj.put(decodeString(25589,15090), scaleObj);

			// Translate mirrors scale, with the same four x, y, m and z components and the same
			// default-instance behaviour when the field is unset.
			JSONObject translateObj = new JSONObject();
			translateObj.put(decodeString(25591,-27739), resultHeader.getTransform().getTranslate().getXTranslate());
			translateObj.put(decodeString(25560,8977), resultHeader.getTransform().getTranslate().getYTranslate());
			translateObj.put(decodeString(25588,-5661), resultHeader.getTransform().getTranslate().getMTranslate());
			translateObj.put(decodeString(25541,6400), resultHeader.getTransform().getTranslate().getZTranslate());
			transformObj.put(decodeString(25543,2608), translateObj);

			responseObj.put(decodeString(25563,-6852), transformObj);

			/*
			 * iterate over field names
			 */
			JSONArray fieldNames = new JSONArray();
			// Names are copied in protobuf order, so index i here matches index i of every row's
			// values array built by decodeGraphQueryRow. A header with no field names produces an
			// empty array rather than a missing key.
			for (int i = 0; i < resultHeader.getFieldNamesCount(); i++) {
				fieldNames.put(resultHeader.getFieldNames(i));
			}
			responseObj.put(decodeString(25559,-11200), fieldNames);

			/* add error if one exists */
			if (resultHeader.hasError()) {
				// decodeError only returns null for a null argument, and hasError guarantees a
				// value here. The error key is left out entirely when the header has no error.
				JSONObject errorObj = decodeError(resultHeader.getError());
				responseObj.put(decodeString(25536,20444), errorObj);
			}
			return responseObj;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			// The decoded string passed as the argument identifies which decoder failed; each
			// method passes its own string id and modulus pair.
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25571,-11067) });
		}
	}

	/**
	 * Appends decoded rows to the caller's decodedValues array and returns nothing, so the caller
	 * owns and reads the accumulated array. A null frame is a no-op. A frame carrying an error
	 * contributes only its error object and none of its rows.
	 */
	public static void decodeGraphQueryResultFrame(EsriGraphTypes.Transform transform, QueryResponse.GraphQueryResultFrame resultFrame, JSONArray decodedValues) throws KnowledgeServiceException {
		try {
			if (null == resultFrame) {
				return;
			}

			if (null == decodedValues) {
				decodedValues = new JSONArray();
			}
			/* check for potential error */
			if (resultFrame.hasError()) {
				JSONObject errorObj = decodeError(resultFrame.getError());
				decodedValues.put(errorObj);
				return;
			}

			for (int i = 0; i < resultFrame.getRowsCount(); i++) {
				// The protobuf transform is converted by QueryPBFDecoder, and ofNullable maps a
				// null result to an empty Optional, so geometry decoding further down gets an
				// empty transform instead of a null reference.
				decodedValues.put(decodeGraphQueryRow(resultFrame.getRows(i), Optional.ofNullable(QueryPBFDecoder.decodePBFTransform(transform))));
			}

			return;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25556,-15602) });
		}
	}

	/**
	 * Returns null for a null error, otherwise an object with exactly two entries: the code and
	 * the message. Both decodeGraphQueryResultHeader and decodeGraphQueryResultFrame use it, so
	 * header-level and frame-level errors have the same JSON shape.
	 */
	public static JSONObject decodeError(EsriGraphTypes.Error error) throws KnowledgeServiceException {
		try {
			if (null == error) {
				return null;
			}

			JSONObject errorObj = new JSONObject();

			/* error code */
			errorObj.put(decodeString(25598,14796), error.getErrorCode());
			/* error message */
			errorObj.put(decodeString(25583,-10065), error.getErrorMessage());

			return errorObj;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25561,7568) });
		}
	}

	/**
	 * Wraps one row as an object whose single entry is an array of decoded cell values, in the
	 * same order as the header's field names.
	 */
	private static JSONObject decodeGraphQueryRow(QueryResponse.GraphQueryRow row, Optional<GraphTransform> optionalGraphTransform) throws KnowledgeServiceException {
		try {
			if (null == row) {
				return null;
			}

			JSONObject rowObj = new JSONObject();
			JSONArray valuesArr = new JSONArray();
			for (int i = 0; i < row.getValuesCount(); i++) {
				valuesArr.put(decodeAnyValue(row.getValues(i), optionalGraphTransform));
			}
			rowObj.put(decodeString(25592,10613), valuesArr);

			return rowObj;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25586,17046) });
		}
	}

	/**
	 * Central dispatcher, reached from rows, from nested properties and from any-value arrays.
	 * Each oneof case goes to its decoder with the same optional transform. UNKNOWN_VALUE holds
	 * another AnyValue and is decoded by recursion. Any case not listed, including an unset oneof,
	 * falls to default and the method returns null.
	 */
	public static Object decodeAnyValue(EsriGraphTypes.AnyValue anyValue, Optional<GraphTransform> optionalGraphTransform) throws KnowledgeServiceException {
		try {
			if (null == anyValue) {
				return null;
			}
			switch (anyValue.getAnyValueTypeCase()) {
			case PRIMITIVE_VALUE:
				return decodePrimitiveValue(anyValue.getPrimitiveValue(), optionalGraphTransform);
			case ARRAY_VALUE:
				return decodeArrayValue(anyValue.getArrayValue(), optionalGraphTransform);
			case OBJECT_VALUE:
				return decodeObjectValue(anyValue.getObjectValue(), optionalGraphTransform);
			case ENTITY_VALUE:
				return decodeEntityValue(anyValue.getEntityValue(), optionalGraphTransform);
			case RELATIONSHIP_VALUE:
				return decodeRelationshipValue(anyValue.getRelationshipValue(), optionalGraphTransform);
			case PATH_VALUE:
				return decodePathValue(anyValue.getPathValue(), optionalGraphTransform);
			case UNKNOWN_VALUE:
				// Recursion depth follows the nesting in the message, so a chain of unknown values
				// wrapping unknown values goes one stack frame deeper per level.
				return decodeAnyValue(anyValue.getUnknownValue(), optionalGraphTransform);
			default:
				break;

			}
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25580,20994) });
		}

		// Reached only when the switch breaks out of the default branch, because every listed case
		// returns.
		return null;
	}

	/**
	 * Produces an outer object with one key whose value is an inner object holding label,
	 * properties and id. Property values and the id go through decodeAnyValue, so they can
	 * themselves be nested entities, arrays or geometries.
	 */
	private static JSONObject decodeEntityValue(EsriGraphTypes.EntityValue entityValue, Optional<GraphTransform> optionalGraphTransform) throws KnowledgeServiceException {
		try {
			if (null == entityValue) {
				return null;
			}

			JSONObject entityObj = new JSONObject();
			JSONObject entityValueObj = new JSONObject();

			/* properties */
			JSONObject propObj = new JSONObject();
			for (EsriGraphTypes.KeyValuePair pair : entityValue.getPropertiesList()) {
				// JSONObject.put replaces an existing key, so if two property pairs share a key
				// the later pair in the list wins.
				propObj.put(pair.getKey(), decodeAnyValue(pair.getValue(), optionalGraphTransform));
			}

			entityValueObj.put(decodeString(25595,-4545), entityValue.getLabel());
			entityValueObj.put(decodeString(25590,21656), propObj);
			// The id is an AnyValue rather than a fixed type, so it may come out as a string, a
			// number or a UUID string depending on its oneof case.
			entityValueObj.put(decodeString(25555,-1441), decodeAnyValue(entityValue.getId(), optionalGraphTransform));

			entityObj.put(decodeString(25587,16519), entityValueObj);

			return entityObj;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25579,12441) });
		}
	}

	/**
	 * Same wrapping scheme as decodeEntityValue, but the inner object holds type, properties, id,
	 * origin id and destination id. The three ids are each decoded independently through
	 * decodeAnyValue.
	 */
	private static JSONObject decodeRelationshipValue(EsriGraphTypes.RelationshipValue relationshipValue, Optional<GraphTransform> optionalGraphTransform) throws KnowledgeServiceException {
		try {
			if (null == relationshipValue) {
				return null;
			}

			JSONObject relationshipObj = new JSONObject();
			JSONObject relationshipValueObj = new JSONObject();

			/* properties */
			JSONObject propObj = new JSONObject();
			for (EsriGraphTypes.KeyValuePair pair : relationshipValue.getPropertiesList()) {
				// As with entities, a duplicate property key overwrites the earlier value.
				propObj.put(pair.getKey(), decodeAnyValue(pair.getValue(), optionalGraphTransform));
			}

			relationshipValueObj.put(decodeString(25557,-8372), relationshipValue.getType());
			relationshipValueObj.put(decodeString(25567,-7298), propObj);
			relationshipValueObj.put(decodeString(25578,-27655), decodeAnyValue(relationshipValue.getId(), optionalGraphTransform));
			relationshipValueObj.put(decodeString(25594,4617), decodeAnyValue(relationshipValue.getOriginId(),
					optionalGraphTransform));
			relationshipValueObj.put(decodeString(25552,-31612), decodeAnyValue(relationshipValue.getDestId(), optionalGraphTransform));

			relationshipObj.put(decodeString(25575,-28389), relationshipValueObj);

			return relationshipObj;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25593,-5967) });
		}
	}

	/**
	 * Builds two separate ordered arrays: decoded entities, and decoded relationships. They are
	 * not interleaved, so a consumer must pair them by position or by the ids inside each
	 * relationship. Each element keeps its own outer wrapper object from decodeEntityValue or
	 * decodeRelationshipValue.
	 */
	private static JSONObject decodePathValue(EsriGraphTypes.PathValue pathValue, Optional<GraphTransform> optionalGraphTransform) throws KnowledgeServiceException {
		try {
			if (null == pathValue) {
				return null;
			}

			JSONObject pathObj = new JSONObject();
			JSONObject pathValueObj = new JSONObject();

			JSONArray entitiesArr = new JSONArray();
			for (int i = 0; i < pathValue.getEntitiesCount(); i++) {
				entitiesArr.put(decodeEntityValue(pathValue.getEntities(i), optionalGraphTransform));
			}
			pathValueObj.put(decodeString(25566,32467), entitiesArr);

			JSONArray relationshipsArr = new JSONArray();
			for (int i = 0; i < pathValue.getRelationshipsCount(); i++) {
				relationshipsArr.put(decodeRelationshipValue(pathValue.getRelationships(i), optionalGraphTransform));
			}
			pathValueObj.put(decodeString(25572,-750), relationshipsArr);

			pathObj.put(decodeString(25558,-32337), pathValueObj);

			return pathObj;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25597,-32279) });
		}
	}

	/**
	 * Maps a scalar oneof to a Java value that JSONObject or JSONArray can hold. Compressed
	 * numeric variants are only cast to the wider type; no scale or offset is applied here.
	 * Geometry is the only branch that uses the optional transform. An unset or unknown case
	 * returns null.
	 */
	private static Object decodePrimitiveValue(EsriGraphTypes.PrimitiveValue primitiveValue, Optional<GraphTransform> optionalGraphTransform) throws KnowledgeServiceException {
		try {
			if (null == primitiveValue) {
				return null;
			}

			switch (primitiveValue.getValueTypeCase()) {
			case STRING_VALUE:
				return primitiveValue.getStringValue();
			case FLOAT_VALUE:
				return primitiveValue.getFloatValue();
			case FLOAT_COMPRESSED_AS_INT32:
				// A plain int-to-float conversion: a stored 7 becomes 7.0f. Integers above 2^24 in
				// magnitude may round, because float has a 24-bit significand.
				return (float)primitiveValue.getFloatCompressedAsInt32();
			case DOUBLE_VALUE:
				return primitiveValue.getDoubleValue();
			case DOUBLE_COMPRESSED_AS_FLOAT:
				return (double)primitiveValue.getDoubleCompressedAsFloat();
			case DOUBLE_COMPRESSED_AS_INT64:
				// Long-to-double conversion; values beyond 2^53 in magnitude lose precision, so
				// 2^53 + 1 becomes 2^53.
				return (double)primitiveValue.getDoubleCompressedAsInt64();
			case SINT64_VALUE:
				return primitiveValue.getSint64Value();
			case BOOL_VALUE:
				return primitiveValue.getBoolValue();
			case BLOB_VALUE:
				// Blob bytes are never emitted; every blob is replaced by the same fixed decoded
				// string.
				return decodeString(25581,-469);
			case UUID_VALUE:
				// The 16-byte protobuf UUID is formatted as a string by Utils, so the output does
				// not depend on the byte-level layout.
				return Utils.getEsriUUIDString(primitiveValue.getUuidValue().toByteArray());
			case GEOMETRY_VALUE:
				// The geometry is decoded with the row's optional transform applied. It is then
				// exported as a GeoJSON string and re-parsed, so it lands in the output as a
				// nested JSONObject instead of a string.
				Geometry geometry = GraphValuePBFDecoder.decodePbfGeometry(primitiveValue.getGeometryValue(),
						optionalGraphTransform);
				return new JSONObject(geoJsonExporter.execute(geometry));
			case DATETIME_VALUE:
				// The datetime is passed through as the raw protobuf value with no conversion.
				return primitiveValue.getDatetimeValue();
			default:
				break;
			}
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25576,-11489) });
		}

		return null;
	}

	/**
	 * Dispatches on the array oneof. Only ANY_VALUE_ARRAY forwards the transform, since only it
	 * can contain geometries. Compressed arrays keep their stored element type: int32-compressed
	 * floats are emitted as ints, and int64-compressed doubles as longs. This differs from the
	 * scalar branch in decodePrimitiveValue, which casts. An unset or unknown case returns null.
	 */
	private static JSONArray decodeArrayValue(EsriGraphTypes.ArrayValue arrayValue, Optional<GraphTransform> optionalGraphTransform) throws KnowledgeServiceException {
		try {
			if (null == arrayValue) {
				return null;
			}

			switch (arrayValue.getArrayTypeCase()) {
			case ANY_VALUE_ARRAY:
				return decodeAnyValueArray(arrayValue.getAnyValueArray(), optionalGraphTransform);
			case FLOAT_ARRAY:
				return decodeFloatArray(arrayValue.getFloatArray());
			case FLOAT_COMPRESSED_AS_INT32_ARRAY:
				return decodeInt32Array(arrayValue.getFloatCompressedAsInt32Array());
			case DOUBLE_ARRAY:
				return decodeDoubleArray(arrayValue.getDoubleArray());
			case DOUBLE_COMPRESSED_AS_FLOAT_ARRAY:
				// Reuses decodeFloatArray because the double-compressed-as-float payload is itself
				// a FloatArray, so its elements come out as floats.
				return decodeFloatArray(arrayValue.getDoubleCompressedAsFloatArray());
			case SINT64_ARRAY:
				return decodeInt64Array(arrayValue.getSint64Array());
			case DOUBLE_COMPRESSED_AS_INT64_ARRAY:
				return decodeInt64Array(arrayValue.getDoubleCompressedAsInt64Array());
			case BOOL_ARRAY:
				return decodeBoolArray(arrayValue.getBoolArray());
			case NULL_ARRAY:
				return decodeNullArray(arrayValue.getNullArray());
			case BLOB_ARRAY:
				JSONArray blobArray = new JSONArray();
				// Whatever number of blobs the message holds, the result is a one-element array
				// containing the fixed decoded string.
				blobArray.put(decodeString(25582,9979));
				return blobArray;
			case UUID_ARRAY:
				return decodeUuidArray(arrayValue.getUuidArray());
			case STRING_ARRAY:
				return decodeStringArray(arrayValue.getStringArray());
			default:
				break;
			}
		}

		catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25554,-28571) });
		}

		return null;
	}

	/**
	 * Decodes each element through decodeAnyValue in order, so elements can be mixed types or
	 * further nested arrays and objects.
	 */
	private static JSONArray decodeAnyValueArray(EsriGraphTypes.AnyValueArray anyValueArray, Optional<GraphTransform> optionalGraphTransform) throws KnowledgeServiceException {
		try {
			if (null == anyValueArray) {
				return null;
			}

			JSONArray arr = new JSONArray();
			for (int i = 0; i < anyValueArray.getValuesCount(); i++) {
				arr.put(decodeAnyValue(anyValueArray.getValues(i), optionalGraphTransform));
			}

			return arr;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25584,-17620) });
		}
	}

	/**
	 * Turns a key/value list into a JSONObject, decoding each value recursively. The later of two
	 * pairs with the same key wins, because put replaces.
	 */
	private static JSONObject decodeObjectValue(EsriGraphTypes.ObjectValue objectValue, Optional<GraphTransform> optionalGraphTransform) throws KnowledgeServiceException {
		try {
			if (null == objectValue) {
				return null;
			}

			JSONObject valueObj = new JSONObject();
			for (EsriGraphTypes.KeyValuePair pair : objectValue.getPropertiesList()) {
				valueObj.put(pair.getKey(), decodeAnyValue(pair.getValue(), optionalGraphTransform));
			}
			return valueObj;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25564,15737) });
		}
	}

	/**
	 * Copies the packed float values in order. An empty FloatArray yields an empty JSON array, and
	 * null yields null. The typed-array helpers below follow the same pattern.
	 */
	private static JSONArray decodeFloatArray(EsriGraphTypes.FloatArray floatArray) throws KnowledgeServiceException {
		try {
			if (null == floatArray) {
				return null;
			}
			JSONArray arr = new JSONArray();
			for (int i = 0; i < floatArray.getValueCount(); i++) {
				arr.put(floatArray.getValue(i));
			}
			return arr;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25577,27206) });
		}
	}

	/**
	 * Used for the int32-compressed float array, so the JSON output holds the stored integers, not
	 * floats.
	 */
	private static JSONArray decodeInt32Array(EsriGraphTypes.Int32Array int32Array) throws KnowledgeServiceException {
		try {
			if (null == int32Array) {
				return null;
			}
			JSONArray arr = new JSONArray();
			for (int i = 0; i < int32Array.getValueCount(); i++) {
				arr.put(int32Array.getValue(i));
			}
			return arr;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25568,-28781) });
		}
	}

	private static JSONArray decodeDoubleArray(EsriGraphTypes.DoubleArray doubleArray) throws KnowledgeServiceException {
		try {
			if (null == doubleArray) {
				return null;
			}
			JSONArray arr = new JSONArray();
			for (int i = 0; i < doubleArray.getValueCount(); i++) {
				arr.put(doubleArray.getValue(i));
			}
			return arr;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25542,-6870) });
		}
	}

	/**
	 * Shared by SINT64_ARRAY and DOUBLE_COMPRESSED_AS_INT64_ARRAY, so both emit long values
	 * unchanged.
	 */
	private static JSONArray decodeInt64Array(EsriGraphTypes.Int64Array int64Array) throws KnowledgeServiceException {
		try {
			if (null == int64Array) {
				return null;
			}
			JSONArray arr = new JSONArray();
			for (int i = 0; i < int64Array.getValueCount(); i++) {
				arr.put(int64Array.getValue(i));
			}
			return arr;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25585,-29647) });
		}
	}

	private static JSONArray decodeBoolArray(EsriGraphTypes.BoolArray boolArray) throws KnowledgeServiceException {
		try {
			if (null == boolArray) {
				return null;
			}
			JSONArray arr = new JSONArray();
			for (int i = 0; i < boolArray.getValueCount(); i++) {
				arr.put(boolArray.getValue(i));
			}
			return arr;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25574,-31166) });
		}
	}

	/**
	 * A null array carries only a length. The result has that many copies of the ID constant: a
	 * length of 3 gives three entries, and a length of 0 or less gives an empty array.
	 */
	private static JSONArray decodeNullArray(EsriGraphTypes.NullArray nullArray) throws KnowledgeServiceException {
		try {
			if (null == nullArray) {
				return null;
			}
			JSONArray arr = new JSONArray();
			for (int i = 0; i < nullArray.getLength(); i++) {
				arr.put(ToJsonPBFDecoder.ID);
			}
			return arr;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25596,32496) });
		}
	}

	/**
	 * The ByteString is a packed concatenation of 16-byte UUIDs. The length check rejects anything
	 * that is not a whole number of UUIDs, which guarantees the inner loop never reads past the
	 * end. For example, 48 bytes give three UUID strings, 20 bytes are rejected with
	 * GraphValueException, and 0 bytes give an empty array.
	 */
	private static JSONArray decodeUuidArray(ByteString uuidBytes) throws KnowledgeServiceException {
		try {
			if (null == uuidBytes) {
				return null;
			}
			try {
				if (uuidBytes.size() % 16 != 0) {
					throw new GraphValueException(esriGraphDriverLogCode.SERIALIZE_ERROR_PBF_INVALID_BYTE_STRING_FOR_UUID_ARRAY);
				}
			} catch (Exception e) {
				throw e;
			}
			ByteString.ByteIterator it = uuidBytes.iterator();
			JSONArray uuidArray = new JSONArray();
			while (it.hasNext()) {
				// A fresh 16-byte buffer per UUID is needed because Utils.getEsriUUIDString
				// receives the array itself; reusing one buffer would let a later iteration
				// overwrite bytes still referenced by an earlier call.
				byte[] guidBytes = new byte[16];
				for (int i = 0; i < 16; i++) {
					guidBytes[i] = it.nextByte();
				}
				uuidArray.put(Utils.getEsriUUIDString(guidBytes));
			}
			return uuidArray;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25573,-10811) });
		}
	}

	/**
	 * Copies the strings in their protobuf order; a null array gives null.
	 */
	private static JSONArray decodeStringArray(EsriGraphTypes.StringArray stringArray) throws KnowledgeServiceException {
		try {
			if (null == stringArray) {
				return null;
			}
			JSONArray arr = new JSONArray();
			for (int i = 0; i < stringArray.getValueCount(); i++) {
				arr.put(stringArray.getValue(i));
			}
			return arr;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_TO_JSON_ERROR, e,
					new Object[] { decodeString(25570,29736) });
		}
	}	
	/**
	 * Holds 53 still-encoded strings filled once by the static initializer. decodeString reads
	 * these entries and never writes to them.
	 */
	private static final String[] decodedStrings;
	/**
	 * Lazily filled, parallel to decodedStrings: slot k stays null until decodeString first
	 * decodes entry k, then keeps the interned result for all later calls.
	 */
	private static final String[] decodedStringCache;

	static {
		String[] table = new String[53];
		// count is the next free table slot; it rises by one per chunk across both blobs, and the
		// total must not exceed the 53 slots of table.
		int count = 0;
		String blob = "";
		int blobLength = blob.length();
		int chunkLength = 10;
		// pos starts at -1 because the loop pre-increments it. For the first chunk that yields
		// index 0. For every later chunk it steps past the length character read at the end of the
		// previous pass.
		int pos = -1;
		boolean lastBlob = false;
		// two blobs of length-prefixed chunks, each chunk masked with a repeating 7-value key
		while (true) {
			pos++;
			char[] chunk = blob.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chunk.length; j++) {
				int mask;
				// The mask depends only on the character's position within its chunk, restarting
				// at every chunk. Index 8, for example, gives 8 % 7 = 1 and so mask 108.
				switch (j % 7) {
					case 0: mask = 35; break;
					case 1: mask = 108; break;
					case 2: mask = 118; break;
					case 3: mask = 111; break;
					case 4: mask = 55; break;
					case 5: mask = 32; break;
					default: mask = 22; break;
				}
				chunk[j] = (char) (chunk[j] ^ mask);
			}
			table[count++] = new String(chunk).intern();
			// After this step pos points at the character just past the chunk. That character's
			// code is the length of the next chunk, and the pre-increment at the top of the loop
			// skips over it.
			pos += chunkLength;
			if (pos < blobLength) {
				chunkLength = blob.charAt(pos);
				continue;
			}
			// When the first blob is exhausted, state is reset so the second blob is read the same
			// way with its own starting chunk length. Exhausting the second blob ends the loop.
			if (lastBlob) {
				break;
			}
			blob = "";
			blobLength = blob.length();
			chunkLength = 9;
			pos = -1;
			lastBlob = true;
		}
		// Runs after the logger and exporter initializers in textual order. Any call to
		// decodeString happens inside a method body, so it always finds both arrays ready.
		decodedStrings = table;
		decodedStringCache = new String[53];
	}

	/**
	 * Returns a table string chosen by strId and unmasked with a key derived from modulus, caching
	 * the result. strId is XORed with 25588 to get the slot: 25599 (0x63FF) XOR 25588 (0x63F4)
	 * gives 11. A slot of 53 or more would throw ArrayIndexOutOfBoundsException. A given strId
	 * must always come with the same modulus, because a cached entry is returned without looking
	 * at modulus again.
	 */
	private static String decodeString(final int strId, int modulus) {
		int strCacheId = (strId ^ 25588) &0xffff;
		if (decodedStringCache[strCacheId] == null) {
			char[] strByteArray = decodedStrings[strCacheId].toCharArray();

			int searchValue;
			// The lookup key is the low byte of the still-encoded first character, read before the
			// loop below changes strByteArray[0]; the value it selects offsets both key bytes.
			switch ((int)strByteArray[0] & 0xff) {
				case 0: searchValue = 249; break;
				case 1: searchValue = 141; break;
				case 2: searchValue = 111; break;
				case 3: searchValue = 156; break;
				case 4: searchValue = 95; break;
				case 5: searchValue = 99; break;
				case 6: searchValue = 71; break;
				case 7: searchValue = 131; break;
				case 8: searchValue = 92; break;
				case 9: searchValue = 157; break;
				case 10: searchValue = 247; break;
				case 11: searchValue = 148; break;
				case 12: searchValue = 102; break;
				case 13: searchValue = 198; break;
				case 14: searchValue = 190; break;
				case 15: searchValue = 0; break;
				case 16: searchValue = 1; break;
				case 17: searchValue = 116; break;
				case 18: searchValue = 129; break;
				case 19: searchValue = 224; break;
				case 20: searchValue = 122; break;
				case 21: searchValue = 176; break;
				case 22: searchValue = 162; break;
				case 23: searchValue = 217; break;
				case 24: searchValue = 146; break;
				case 25: searchValue = 88; break;
				case 26: searchValue = 42; break;
				case 27: searchValue = 235; break;
				case 28: searchValue = 240; break;
				case 29: searchValue = 60; break;
				case 30: searchValue = 170; break;
				case 31: searchValue = 25; break;
				case 32: searchValue = 200; break;
				case 33: searchValue = 239; break;
				case 34: searchValue = 252; break;
				case 35: searchValue = 191; break;
				case 36: searchValue = 43; break;
				case 37: searchValue = 37; break;
				case 38: searchValue = 19; break;
				case 39: searchValue = 164; break;
				case 40: searchValue = 94; break;
				case 41: searchValue = 96; break;
				case 42: searchValue = 155; break;
				case 43: searchValue = 48; break;
				case 44: searchValue = 211; break;
				case 45: searchValue = 215; break;
				case 46: searchValue = 244; break;
				case 47: searchValue = 134; break;
				case 48: searchValue = 187; break;
				case 49: searchValue = 61; break;
				case 50: searchValue = 55; break;
				case 51: searchValue = 49; break;
				case 52: searchValue = 207; break;
				case 53: searchValue = 16; break;
				case 54: searchValue = 229; break;
				case 55: searchValue = 15; break;
				case 56: searchValue = 185; break;
				case 57: searchValue = 214; break;
				case 58: searchValue = 4; break;
				case 59: searchValue = 31; break;
				case 60: searchValue = 120; break;
				case 61: searchValue = 113; break;
				case 62: searchValue = 219; break;
				case 63: searchValue = 251; break;
				case 64: searchValue = 180; break;
				case 65: searchValue = 166; break;
				case 66: searchValue = 167; break;
				case 67: searchValue = 64; break;
				case 68: searchValue = 203; break;
				case 69: searchValue = 216; break;
				case 70: searchValue = 199; break;
				case 71: searchValue = 59; break;
				case 72: searchValue = 8; break;
				case 73: searchValue = 21; break;
				case 74: searchValue = 53; break;
				case 75: searchValue = 117; break;
				case 76: searchValue = 66; break;
				case 77: searchValue = 109; break;
				case 78: searchValue = 46; break;
				case 79: searchValue = 208; break;
				case 80: searchValue = 159; break;
				case 81: searchValue = 84; break;
				case 82: searchValue = 123; break;
				case 83: searchValue = 81; break;
				case 84: searchValue = 245; break;
				case 85: searchValue = 115; break;
				case 86: searchValue = 110; break;
				case 87: searchValue = 57; break;
				case 88: searchValue = 143; break;
				case 89: searchValue = 3; break;
				case 90: searchValue = 202; break;
				case 91: searchValue = 144; break;
				case 92: searchValue = 51; break;
				case 93: searchValue = 24; break;
				case 94: searchValue = 6; break;
				case 95: searchValue = 220; break;
				case 96: searchValue = 56; break;
				case 97: searchValue = 74; break;
				case 98: searchValue = 172; break;
				case 99: searchValue = 175; break;
				case 100: searchValue = 226; break;
				case 101: searchValue = 75; break;
				case 102: searchValue = 138; break;
				case 103: searchValue = 108; break;
				case 104: searchValue = 248; break;
				case 105: searchValue = 121; break;
				case 106: searchValue = 7; break;
				case 107: searchValue = 189; break;
				case 108: searchValue = 147; break;
				case 109: searchValue = 152; break;
				case 110: searchValue = 139; break;
				case 111: searchValue = 201; break;
				case 112: searchValue = 151; break;
				case 113: searchValue = 205; break;
				case 114: searchValue = 118; break;
				case 115: searchValue = 93; break;
				case 116: searchValue = 136; break;
				case 117: searchValue = 149; break;
				case 118: searchValue = 14; break;
				case 119: searchValue = 140; break;
				case 120: searchValue = 13; break;
				case 121: searchValue = 153; break;
				case 122: searchValue = 242; break;
				case 123: searchValue = 18; break;
				case 124: searchValue = 232; break;
				case 125: searchValue = 132; break;
				case 126: searchValue = 161; break;
				case 127: searchValue = 194; break;
				case 128: searchValue = 65; break;
				case 129: searchValue = 54; break;
				case 130: searchValue = 254; break;
				case 131: searchValue = 86; break;
				case 132: searchValue = 41; break;
				case 133: searchValue = 12; break;
				case 134: searchValue = 119; break;
				case 135: searchValue = 228; break;
				case 136: searchValue = 246; break;
				case 137: searchValue = 28; break;
				case 138: searchValue = 9; break;
				case 139: searchValue = 44; break;
				case 140: searchValue = 184; break;
				case 141: searchValue = 27; break;
				case 142: searchValue = 204; break;
				case 143: searchValue = 112; break;
				case 144: searchValue = 127; break;
				case 145: searchValue = 87; break;
				case 146: searchValue = 181; break;
				case 147: searchValue = 223; break;
				case 148: searchValue = 107; break;
				case 149: searchValue = 135; break;
				case 150: searchValue = 158; break;
				case 151: searchValue = 241; break;
				case 152: searchValue = 133; break;
				case 153: searchValue = 145; break;
				case 154: searchValue = 68; break;
				case 155: searchValue = 89; break;
				case 156: searchValue = 10; break;
				case 157: searchValue = 186; break;
				case 158: searchValue = 124; break;
				case 159: searchValue = 168; break;
				case 160: searchValue = 178; break;
				case 161: searchValue = 22; break;
				case 162: searchValue = 210; break;
				case 163: searchValue = 197; break;
				case 164: searchValue = 212; break;
				case 165: searchValue = 195; break;
				case 166: searchValue = 213; break;
				case 167: searchValue = 230; break;
				case 168: searchValue = 62; break;
				case 169: searchValue = 72; break;
				case 170: searchValue = 142; break;
				case 171: searchValue = 36; break;
				case 172: searchValue = 78; break;
				case 173: searchValue = 34; break;
				case 174: searchValue = 222; break;
				case 175: searchValue = 160; break;
				case 176: searchValue = 165; break;
				case 177: searchValue = 2; break;
				case 178: searchValue = 225; break;
				case 179: searchValue = 91; break;
				case 180: searchValue = 193; break;
				case 181: searchValue = 58; break;
				case 182: searchValue = 45; break;
				case 183: searchValue = 103; break;
				case 184: searchValue = 50; break;
				case 185: searchValue = 238; break;
				case 186: searchValue = 169; break;
				case 187: searchValue = 126; break;
				case 188: searchValue = 97; break;
				case 189: searchValue = 80; break;
				case 190: searchValue = 26; break;
				case 191: searchValue = 98; break;
				case 192: searchValue = 179; break;
				case 193: searchValue = 11; break;
				case 194: searchValue = 40; break;
				case 195: searchValue = 114; break;
				case 196: searchValue = 106; break;
				case 197: searchValue = 236; break;
				case 198: searchValue = 243; break;
				case 199: searchValue = 177; break;
				case 200: searchValue = 38; break;
				case 201: searchValue = 182; break;
				case 202: searchValue = 5; break;
				case 203: searchValue = 163; break;
				case 204: searchValue = 237; break;
				case 205: searchValue = 250; break;
				case 206: searchValue = 30; break;
				case 207: searchValue = 188; break;
				case 208: searchValue = 234; break;
				case 209: searchValue = 192; break;
				case 210: searchValue = 90; break;
				case 211: searchValue = 137; break;
				case 212: searchValue = 183; break;
				case 213: searchValue = 82; break;
				case 214: searchValue = 233; break;
				case 215: searchValue = 76; break;
				case 216: searchValue = 150; break;
				case 217: searchValue = 35; break;
				case 218: searchValue = 39; break;
				case 219: searchValue = 227; break;
				case 220: searchValue = 20; break;
				case 221: searchValue = 154; break;
				case 222: searchValue = 171; break;
				case 223: searchValue = 32; break;
				case 224: searchValue = 29; break;
				case 225: searchValue = 125; break;
				case 226: searchValue = 206; break;
				case 227: searchValue = 128; break;
				case 228: searchValue = 218; break;
				case 229: searchValue = 255; break;
				case 230: searchValue = 253; break;
				case 231: searchValue = 209; break;
				case 232: searchValue = 105; break;
				case 233: searchValue = 67; break;
				case 234: searchValue = 69; break;
				case 235: searchValue = 77; break;
				case 236: searchValue = 130; break;
				case 237: searchValue = 33; break;
				case 238: searchValue = 104; break;
				case 239: searchValue = 23; break;
				case 240: searchValue = 173; break;
				case 241: searchValue = 101; break;
				case 242: searchValue = 174; break;
				case 243: searchValue = 73; break;
				case 244: searchValue = 196; break;
				case 245: searchValue = 83; break;
				case 246: searchValue = 100; break;
				case 247: searchValue = 17; break;
				case 248: searchValue = 63; break;
				case 249: searchValue = 79; break;
				case 250: searchValue = 70; break;
				case 251: searchValue = 52; break;
				case 252: searchValue = 231; break;
				case 253: searchValue = 47; break;
				case 254: searchValue = 85; break;
				default: searchValue = 221; break;
			}

			// The low byte of modulus minus searchValue, wrapped into 0..255, seeds the key for
			// even positions. Masking makes negative moduli work: -24223 & 0xffff is 41313
			// (0xA161), so the low byte is 97.
			int shifter = (modulus & 0xff) - searchValue;
			if (shifter < 0) {
				shifter += 256;
			}

			// The second byte of modulus seeds the key for odd positions; in the example above
			// that byte is 0xA1, or 161. Each seed then has searchValue subtracted and is wrapped
			// into 0..255.
			int shifter2 = ((modulus & 0xffff) >>> 8) - searchValue;
			if (shifter2 < 0) {
				shifter2 += 256;
			}

			for (int i = 0; i < strByteArray.length; ++i) {
				if ((i % 2) == 0) {
					strByteArray[i] ^= shifter;
					// The key is rotated right by 3 within 8 bits (0x01 becomes 0x20), then mixed
					// with the character just unmasked. Each output character therefore depends on
					// all earlier ones at the same parity, so positions must be processed strictly
					// in order.
					shifter = ((shifter >>> 3 | shifter << 5) ^ strByteArray[i]) & 0xff;
				} else {
					strByteArray[i] ^= shifter2;
					shifter2 = ((shifter2 >>> 3 | shifter2 << 5) ^ strByteArray[i]) & 0xff;
				}
			}
			// Interning means repeated keys share one String instance. The cache slot is written
			// without synchronization, so two threads may both decode the same entry and store
			// equal strings.
			decodedStringCache[strCacheId] = new String(strByteArray).intern();
		}
		return decodedStringCache[strCacheId];
	}
}
