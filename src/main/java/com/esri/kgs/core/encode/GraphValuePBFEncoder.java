/*
 * Converts graph query values (primitives, arrays, objects, entities, relationships and paths)
 * into protobuf builders for a query response, and builds the response header and error messages.
 * The public encodePbfAnyValue dispatches on each value's type tag to a private overload, and
 * every composite overload calls back into it for its children, so nesting is handled by
 * recursion. Typed arrays get packed forms: doubles and floats are narrowed when every element
 * allows it, and strings become one UUID byte blob when every string converts. The quantization
 * parameters fixed at construction feed both the header transform and every geometry export.
 */
package com.esri.kgs.core.encode;

import com.esri.arcgis.protobuf.EsriTypesOuterClass;
import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.arcgis.protobuf.graph.QueryResponse;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorExportToProtocolBuffer;
import com.esri.core.geometry.ProtocolBufferGeometryBuilder;
import com.esri.core.geometry.QuantizationParameters;
import com.esri.core.geometry.SpatialReference;
import com.esri.kgs.datamodel.types.IGraphDataModel;
import com.esri.kgs.graph.driver.Util.GraphDriverUtils;
import com.esri.kgs.graph.driver.exception.GraphValueException;
import com.esri.kgs.graph.driver.graph.types.GraphArrayValue;
import com.esri.kgs.graph.driver.graph.types.GraphEntityValue;
import com.esri.kgs.graph.driver.graph.types.GraphObjectValue;
import com.esri.kgs.graph.driver.graph.types.GraphPathValue;
import com.esri.kgs.graph.driver.graph.types.GraphPrimitiveValue;
import com.esri.kgs.graph.driver.graph.types.GraphRelationshipValue;
import com.esri.kgs.graph.driver.graph.types.IGraphPrimitiveValue;
import com.esri.kgs.graph.driver.graph.types.IGraphValue;
import com.esri.kgs.graph.driver.graph.types.esriGraphPrimitiveType;
import com.esri.kgs.util.Utils;
import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Each call creates fresh builders, and the only instance state is the final quantization field,
 * so one encoder can serve any number of encode calls.
 */
public final class GraphValuePBFEncoder {

    /**
     * One export operator is shared by every instance. The quantization that differs between
     * encoders is passed in on each call from encodePbfGeometry, not held by the operator.
     */
    private static final OperatorExportToProtocolBuffer operatorExportToProtocolBuffer = OperatorExportToProtocolBuffer.local();
    /**
     * Read only by the constructor, to build default quantization parameters when none are given.
     */
    private final static SpatialReference m_spRef = Utils.getSpatialReference(4326);

    /**
     * Never null after construction. The header transform and every geometry export both read it,
     * so the transform sent to a client and the quantized coordinates come from the same
     * parameters.
     */
    private final QuantizationParameters quantizationParameters;


    /**
     * Used for tracking value array compatibility to compress values
     */
    private enum CompressionLevel {
        none,               // no compression can be used
        intCompression,     // int can be used
        floatCompression,   // float can be used
        longCompression     // long can be used
    }

    /**
     * The constructor
     * @param quantizationParameters The requested quantization parameters
     */
    public GraphValuePBFEncoder(QuantizationParameters quantizationParameters){
        // A null argument falls back to default output parameters built from m_spRef with the flag
        // false. A non-null argument is stored as given, not copied.
        this.quantizationParameters = quantizationParameters!=null? quantizationParameters : GraphDriverUtils.createDefaultOutputQuantizationParameters(m_spRef, false);
    }

    /**
     * Creates a graph query result header
     * @param responseHeaderFields The list of response header fields
     * @param dataModel The data model used for the query
     * @return The graph query result header builder
     */
    public QueryResponse.GraphQueryResultHeader.Builder encodePBFGraphQueryResultHeader(List<String> responseHeaderFields, IGraphDataModel dataModel) {
        QueryResponse.GraphQueryResultHeader.Builder gqrBuilder = QueryResponse.GraphQueryResultHeader.newBuilder();
        // dataModel must be non-null, and its last-updated time is copied into the header
        // unchanged.
        gqrBuilder.setDataModelTimestamp(dataModel.getLastUpdatedTime());

        // The transform is derived from the same field encodePbfGeometry uses, which ties the
        // header's transform to the coordinates this encoder writes.
        EsriGraphTypes.Transform.Builder transformBuilder = GraphDriverUtils.createPbfTransformBuilder(quantizationParameters);
        gqrBuilder.setTransform(transformBuilder);

        // Field names keep list order and any duplicates. A null list throws NullPointerException
        // when the loop starts.
        for (String field : responseHeaderFields) {
            gqrBuilder.addFieldNames(field);
        }

        return gqrBuilder;
    }

    /**
     * Converts graph value to pbf any value builder
     * @param graphValue The graph value to convert
     * @return The pbf builder
     * @throws GraphValueException
     */
    public EsriGraphTypes.AnyValue.Builder encodePbfAnyValue(IGraphValue graphValue) throws GraphValueException {

        // A null value becomes the same null-tag primitive that unknown tags get, so this method
        // never returns null. The requireNonNull calls in the composite encoders therefore never
        // fire on its result.
        if(null == graphValue){
            return createPbfNullTagBuilder();
        }

        // Each case casts to the concrete class so that overload resolution picks the matching
        // private encoder. A value whose tag and class disagree throws ClassCastException at the
        // cast.
        switch (graphValue.getType()) {

            // An error is encoded exactly like a null value, a primitive whose null tag is false,
            // so a reader cannot tell the two apart.
            case esriGraphValueTypeError: {
                EsriGraphTypes.PrimitiveValue.Builder pbfPrimitiveValueBuilderTemp = EsriGraphTypes.PrimitiveValue.newBuilder();
                pbfPrimitiveValueBuilderTemp.setNullTag(false);

                EsriGraphTypes.AnyValue.Builder pbfAVPrimitiveTemp = EsriGraphTypes.AnyValue.newBuilder();
                pbfAVPrimitiveTemp.setPrimitiveValue(pbfPrimitiveValueBuilderTemp);

                return pbfAVPrimitiveTemp;
            }

            case esriGraphValueTypePrimitive: {
                GraphPrimitiveValue primitiveValue = (GraphPrimitiveValue) graphValue;
                // The static type picks the primitive overload instead of recursing into this
                // method.
                return encodePbfAnyValue(primitiveValue);
            }

            case esriGraphValueTypeArray: {
                GraphArrayValue graphArrayValue = (GraphArrayValue) graphValue;
                return encodePbfAnyValue(graphArrayValue);
            }

            case esriGraphValueTypeObject: {
                GraphObjectValue graphObjectValue = (GraphObjectValue) graphValue;
                return encodePbfAnyValue(graphObjectValue);
            }

            case esriGraphValueTypeEntity: {
                GraphEntityValue entity = (GraphEntityValue) graphValue;
                return encodePbfAnyValue(entity);
            }

            case esriGraphValueTypeRelationship: {
                GraphRelationshipValue relationship = (GraphRelationshipValue) graphValue;
                return encodePbfAnyValue(relationship);
            }

            case esriGraphValueTypePath: {
                GraphPathValue graphPathValue = (GraphPathValue) graphValue;
                return encodePbfAnyValue(graphPathValue);
            }
        }
        // Reached for any tag without a case above, giving the null-tag value rather than an
        // exception.
        return createPbfNullTagBuilder();
    }

    /**
     * Encodes an error
     * @param errorCode The error code
     * @param errorMessage The error message
     * @return A pbf builder
     */
    public static EsriGraphTypes.Error.Builder encodePbfError(int errorCode, String errorMessage) {
        // Static, so it can be called without an encoder. Protobuf setters reject null, so a null
        // errorMessage throws NullPointerException.
        EsriGraphTypes.Error.Builder pbfErrorBuilder = EsriGraphTypes.Error.newBuilder();
        pbfErrorBuilder.setErrorCode(errorCode);
        pbfErrorBuilder.setErrorMessage(errorMessage);
        return pbfErrorBuilder;
    }

    // translate a primitive graph value to a pbf any value builder
    private EsriGraphTypes.AnyValue.Builder encodePbfAnyValue(IGraphPrimitiveValue primitiveValue) throws GraphValueException {

        // create a pbf PrimitiveValue builder
        EsriGraphTypes.PrimitiveValue.Builder pbfPrimitiveValueBuilder = EsriGraphTypes.PrimitiveValue.newBuilder();

        // Each branch sets exactly one field of the primitive. A primitive type with no case here
        // leaves the builder empty, and the result then carries no value field at all.
        switch (primitiveValue.getPrimitiveType()) {
            case NULL: {
                // This is the same null marker that createPbfNullTagBuilder and the error case
                // write.
                pbfPrimitiveValueBuilder.setNullTag(false);
                break;
            }
            case BOOLEAN:
                boolean boolVal = primitiveValue.getBoolean();
                pbfPrimitiveValueBuilder.setBoolValue(boolVal);
                break;

            case INT: {
                int intVal = primitiveValue.getInt();
                // The int widens into the signed 64-bit field, so after encoding an INT is
                // indistinguishable from a LONG.
                pbfPrimitiveValueBuilder.setSint64Value(intVal);
                break;
            }
            case LONG: {
                long lngVal = primitiveValue.getLong();
                pbfPrimitiveValueBuilder.setSint64Value(lngVal);
                break;
            }
            case DOUBLE: {
                double dblVal = primitiveValue.getDouble();
                // The choice of double representation is left to Utils.SetCompressedDouble, which
                // writes straight into the builder.
                Utils.SetCompressedDouble(pbfPrimitiveValueBuilder, dblVal);
                break;
            }
            case FLOAT: {
                float fVal = primitiveValue.getFloat();
                // When the helper accepts the float, the int cast drops any fraction. For example,
                // 7.0f would be written as 7 in the int32 field. Otherwise the float is sent
                // unchanged.
                if (Utils.canCompressFloatAsInt32(fVal)) {
                    pbfPrimitiveValueBuilder.setFloatCompressedAsInt32((int) fVal);
                } else {
                    pbfPrimitiveValueBuilder.setFloatValue(fVal);
                }
                break;
            }
            case BYTESTRING: {
                ByteString byteString = primitiveValue.getByteString();
                // The bytes pass through unchanged as the blob field.
                pbfPrimitiveValueBuilder.setBlobValue(byteString);
                break;
            }
            case STRING: {
                String strVal = primitiveValue.getString();
                // A string may go out as UUID bytes instead of text, depending on its format; the
                // helper decides.
                setPrimitiveValueFromString(pbfPrimitiveValueBuilder, strVal);
                break;
            }
            case DATE: {
                Instant dateVal = primitiveValue.getDate();
                // toEpochMilli keeps millisecond precision only and drops any finer part of the
                // Instant. A null date throws here.
                pbfPrimitiveValueBuilder.setDatetimeValue(dateVal.toEpochMilli());
                break;
            }
            case GEOMETRY: {
                Geometry geoVal = primitiveValue.getGeometry();
                // The geometry is quantized with this encoder's parameters. The geometry builder
                // is built when it is set into the primitive.
                pbfPrimitiveValueBuilder.setGeometryValue(encodePbfGeometry(geoVal));
                break;
            }
        }

        // create a pbf AnyValue content
        EsriGraphTypes.AnyValue.Builder pbfAVPrimitive = EsriGraphTypes.AnyValue.newBuilder();
        // Setting a builder builds it at this point, so the primitive is fixed when it is added.
        pbfAVPrimitive.setPrimitiveValue(pbfPrimitiveValueBuilder);

        return pbfAVPrimitive;
    }

    // apply logic of uuid property to a pbf primitive value builder
    private static void setPrimitiveValueFromString(EsriGraphTypes.PrimitiveValue.Builder pbfPrimitiveValueBuilder, String strVal) {

        // check if string follows the uuid format
        if (Utils.hasUUIDFormat(strVal)) {
            // The format check can pass while conversion still fails. The catch sends that case as
            // plain text, so the string is always written in one form or the other.
            try {
                // convert to uuid bytes
                byte[] uuidBytes = Utils.getUUIDFromString(strVal);
                // copyFrom copies the array, so the message keeps no reference to uuidBytes.
                pbfPrimitiveValueBuilder.setUuidValue(ByteString.copyFrom(uuidBytes));
            } catch (Exception e) {
                // set as string value
                pbfPrimitiveValueBuilder.setStringValue(strVal);
            }
        } else {
            // set as string value
            pbfPrimitiveValueBuilder.setStringValue(strVal);
        }
    }

    // loop over value array and track compatibility of double compressions
    private static CompressionLevel canCompressAllDoubleValues(GraphArrayValue graphArrayValue) throws GraphValueException {

        // The level starts at the narrowest setting and only widens: int to float or long, float
        // to long, and any level to none, which returns at once. An empty array stays at int and
        // encodes as an empty Int64 array.
        CompressionLevel level = CompressionLevel.intCompression;

        for (int i = 0; i < graphArrayValue.getSize(); i++) {

            // The cast assumes every element is a primitive. This method is reached only when the
            // array reports DOUBLE as its element type.
            IGraphPrimitiveValue primValue = (IGraphPrimitiveValue) graphArrayValue.getValue(i);
            double dblVal = primValue.getDouble();

            // Both checks are computed for every element, because each level below needs a
            // different one of them.
            boolean canCompressAsFloat = Utils.canCompressDoubleAsFloat(dblVal);
            boolean canCompressAsLong = Utils.canCompressDoubleAsLong(dblVal);

            if (level == CompressionLevel.intCompression) {
                // The level stays at int only if the value passes both checks and lies within
                // -1048576..1048575. Example: take 3.0 then 2000000.0, both passing both checks.
                // The second is out of range, so the level moves to float. Had it passed only the
                // long check, the level would move to long.
                if (canCompressAsFloat && canCompressAsLong && (dblVal >= -1048576) && (dblVal <= 1048575)) {
                    // int compression is still possible
                } else if (canCompressAsFloat) {
                    level = CompressionLevel.floatCompression;
                } else if (canCompressAsLong) {
                    level = CompressionLevel.longCompression;
                } else {
                    return CompressionLevel.none;
                }

            } else if (level == CompressionLevel.floatCompression) {
                if (canCompressAsFloat) {
                    // float compression is still possible
                } else if (canCompressAsLong) {
                    level = CompressionLevel.longCompression;
                } else {
                    return CompressionLevel.none;
                }
            } else {
                // only long compression is possible, verify if certain value can be compressed as long, if not return no compression support
                if (!canCompressAsLong) {
                    return CompressionLevel.none;
                }
            }
        }

        // Example: [1.0, 2.0] stays at int if both values pass both checks. Adding one value that
        // passes only the long check yields long.
        return level;
    }

    // translate a graph double array value to a pbf any value builder
    private static EsriGraphTypes.AnyValue.Builder encodePbfAnyValueFromDoubleArray(GraphArrayValue graphArrayValue) throws GraphValueException {

        // optimise double array
        CompressionLevel level = canCompressAllDoubleValues(graphArrayValue);
        // The int and long levels share one encoding. Each double is cast to long and sent in the
        // same Int64 field, so the int level's narrower range does not change the output here.
        switch (level) {
            case intCompression:
            case longCompression: {
                // use compressed int compression or long compression
                EsriGraphTypes.Int64Array.Builder int64Array = EsriGraphTypes.Int64Array.newBuilder();

                for (int i = 0; i < graphArrayValue.getSize(); i++) {
                    IGraphPrimitiveValue primValue = (IGraphPrimitiveValue) graphArrayValue.getValue(i);
                    // The long cast drops any fraction, for example 5.0 becomes 5. The array is
                    // read a second time here after the compatibility scan.
                    int64Array.addValue((long) primValue.getDouble());
                }

                EsriGraphTypes.AnyValue.Builder pbfAVArray = EsriGraphTypes.AnyValue.newBuilder();
                pbfAVArray.setDoubleCompressedAsInt64Array(int64Array.build());
                return pbfAVArray;
            }
            case floatCompression: {
                EsriGraphTypes.FloatArray.Builder floatArray = EsriGraphTypes.FloatArray.newBuilder();

                for (int i = 0; i < graphArrayValue.getSize(); i++) {
                    IGraphPrimitiveValue primValue = (IGraphPrimitiveValue) graphArrayValue.getValue(i);
                    // The float cast rounds each double to the nearest float value.
                    floatArray.addValue((float) primValue.getDouble());
                }

                EsriGraphTypes.AnyValue.Builder pbfAVArray = EsriGraphTypes.AnyValue.newBuilder();
                pbfAVArray.setDoubleCompressedAsFloatArray(floatArray.build());
                return pbfAVArray;
            }
            // Reached only for the none level, and every value goes out as a full double.
            default: {  // no compression
                EsriGraphTypes.DoubleArray.Builder doubleArrayValueBuilder = EsriGraphTypes.DoubleArray.newBuilder();

                for (int i = 0; i < graphArrayValue.getSize(); i++) {
                    IGraphPrimitiveValue primValue = (IGraphPrimitiveValue) graphArrayValue.getValue(i);
                    doubleArrayValueBuilder.addValue(primValue.getDouble());
                }

                EsriGraphTypes.AnyValue.Builder pbfAVArray = EsriGraphTypes.AnyValue.newBuilder();
                pbfAVArray.setDoubleArray(doubleArrayValueBuilder.build());
                return pbfAVArray;
            }
        }
    }

    // loop over value array and check if float values can be compressed
    private static boolean canCompressAllFloatValues(GraphArrayValue graphArrayValue) throws GraphValueException {

        // The scan stops at the first float the helper rejects. An empty array returns true and so
        // encodes as an empty int32 array.
        for (int i = 0; i < graphArrayValue.getSize(); i++) {
            IGraphPrimitiveValue primValue = (IGraphPrimitiveValue) graphArrayValue.getValue(i);

            float fVal = primValue.getFloat();
            if (!Utils.canCompressFloatAsInt32(fVal)) {
                return false;
            }
        }
        return true;
    }

    // translate a graph float array value to pbf any value builder
    private static EsriGraphTypes.AnyValue.Builder encodePbfAnyValueFromFloatArray(GraphArrayValue graphArrayValue) throws GraphValueException {

        if (canCompressAllFloatValues(graphArrayValue)) {

            EsriGraphTypes.Int32Array.Builder int32ArrayValueBuilder = EsriGraphTypes.Int32Array.newBuilder();
            for (int i = 0; i < graphArrayValue.getSize(); i++) {
                IGraphPrimitiveValue primValue = (IGraphPrimitiveValue) graphArrayValue.getValue(i);
                // The int cast drops any fraction of a float the helper accepted, so 3.0f becomes
                // 3.
                int32ArrayValueBuilder.addValue((int) primValue.getFloat());
            }

            EsriGraphTypes.AnyValue.Builder pbfAVArray = EsriGraphTypes.AnyValue.newBuilder();
            pbfAVArray.setFloatCompressedAsInt32Array(int32ArrayValueBuilder.build());
            return pbfAVArray;

        } else {
            EsriGraphTypes.FloatArray.Builder floatArrayValueBuilder = EsriGraphTypes.FloatArray.newBuilder();
            for (int i = 0; i < graphArrayValue.getSize(); i++) {
                IGraphPrimitiveValue primValue = (IGraphPrimitiveValue) graphArrayValue.getValue(i);
                floatArrayValueBuilder.addValue(primValue.getFloat());
            }

            EsriGraphTypes.AnyValue.Builder pbfAVArray = EsriGraphTypes.AnyValue.newBuilder();
            pbfAVArray.setFloatArray(floatArrayValueBuilder.build());
            return pbfAVArray;
        }
    }

    // loop over value array and check if strings can be compressed as UUIDs
    private static ArrayList<byte[]> canCompressAllStringsAsUUIDArray(GraphArrayValue graphArrayValue) throws GraphValueException {

        // Converted bytes are collected during the check, so on success the caller reuses them
        // instead of parsing again. A null return signals the plain string path.
        ArrayList<byte[]> bytesList = new ArrayList<>();
        for (int i = 0; i < graphArrayValue.getSize(); i++) {
            IGraphPrimitiveValue primValue = (IGraphPrimitiveValue) graphArrayValue.getValue(i);
            String strVal = primValue.getString();
            // One non-UUID string sends the whole array as plain text. UUID and text entries are
            // never mixed in one array.
            if (!Utils.hasUUIDFormat(strVal)) {
                return null;
            }

            try {
                // try to convert string to uuid bytes
                byte[] uuidBytes = Utils.getUUIDFromString(strVal);
                bytesList.add(uuidBytes);
            } catch (Exception e) {
                // could not be converted, will use string array instead
                return null;
            }
        }
        // An empty array returns an empty list, not null, so it encodes as an empty UUID blob.
        return bytesList;
    }

    // translate a graph string array value to pbf any value builder
    private static EsriGraphTypes.AnyValue.Builder encodePbfAnyValueFromStringArray(GraphArrayValue graphArrayValue) throws GraphValueException {

        ArrayList<byte[]> bytesList = canCompressAllStringsAsUUIDArray(graphArrayValue);
        if (null != bytesList) {
            // if all strings could be converted convert to byteString
            byte[] mergeBytes = mergeByteArrays(bytesList);
            EsriGraphTypes.AnyValue.Builder pbfAVArray = EsriGraphTypes.AnyValue.newBuilder();
            pbfAVArray.setUuidArray(ByteString.copyFrom(mergeBytes));
            return pbfAVArray;

        } else {
            EsriGraphTypes.StringArray.Builder stringArrayValueBuilder = EsriGraphTypes.StringArray.newBuilder();
            for (int i = 0; i < graphArrayValue.getSize(); i++) {

                IGraphPrimitiveValue primValue = (IGraphPrimitiveValue) graphArrayValue.getValue(i);
                // Fallback path: every string is written as text, including any that would have
                // converted.
                stringArrayValueBuilder.addValue(primValue.getString());
            }

            EsriGraphTypes.AnyValue.Builder pbfAVArray = EsriGraphTypes.AnyValue.newBuilder();
            pbfAVArray.setStringArray(stringArrayValueBuilder.build());
            return pbfAVArray;
        }
    }

    // concatenate all byte arrays into one
    private static byte[] mergeByteArrays(ArrayList<byte[]> byteArrays){
        // Sizing the buffer to the exact total first means put never overflows. For example,
        // arrays of 16 and 16 bytes give one 32-byte array with the first array's bytes first.
        int totalBytes = byteArrays.stream().mapToInt(bytes -> bytes.length).sum();
        ByteBuffer mergedBB = ByteBuffer.allocate(totalBytes);
        for(byte[] bytes:byteArrays){
            mergedBB.put(bytes);
        }
        // array() returns the heap buffer's backing array, which is exactly totalBytes long
        // because allocate used that size.
        return mergedBB.array();
    }

    // translate a graph geometry array value to pbf any value builder
    private EsriGraphTypes.AnyValue.Builder encodePbfAnyValueFromGeometryArray(GraphArrayValue graphArrayValue) throws GraphValueException {

        EsriGraphTypes.GeometryArray.Builder geometryArrayValueBuilder = EsriGraphTypes.GeometryArray.newBuilder();
        // Each geometry is exported on its own with this encoder's quantization. Nothing is packed
        // across elements.
        for (int i = 0; i < graphArrayValue.getSize(); i++) {
            IGraphPrimitiveValue primValue = (IGraphPrimitiveValue) graphArrayValue.getValue(i);

            Geometry graphGeoVal = primValue.getGeometry();
            geometryArrayValueBuilder.addValue(encodePbfGeometry(graphGeoVal));
        }

        EsriGraphTypes.AnyValue.Builder pbfAVArray = EsriGraphTypes.AnyValue.newBuilder();
        pbfAVArray.setGeometryArray(geometryArrayValueBuilder.build());

        return pbfAVArray;
    }


    // translate a graph array value to a pbf any value builder
    private EsriGraphTypes.AnyValue.Builder encodePbfAnyValue(GraphArrayValue graphArrayValue) throws GraphValueException {

        // A null Optional and an empty one both mean the element type is unknown, and the array
        // takes the generic path at the end.
        Optional<esriGraphPrimitiveType> arrayElementDataTypeOpt = graphArrayValue.getArrayElementType();
        if (arrayElementDataTypeOpt != null && arrayElementDataTypeOpt.isPresent()) {

            // Only element types with a case below get a packed form. DATE, BYTESTRING and any
            // other type hit the default case and fall through to the generic per-element
            // encoding.
            switch (arrayElementDataTypeOpt.get()) {
                case NULL: {
                    EsriGraphTypes.NullArray.Builder nullArrayValueBuilder = EsriGraphTypes.NullArray.newBuilder();
                    // A null array carries only its length, with no element data.
                    nullArrayValueBuilder.setLength(graphArrayValue.getSize());

                    EsriGraphTypes.AnyValue.Builder pbfAVArray = EsriGraphTypes.AnyValue.newBuilder();
                    pbfAVArray.setNullArray(nullArrayValueBuilder.build());

                    return pbfAVArray;
                }
                case BOOLEAN: {
                    EsriGraphTypes.BoolArray.Builder boolArrayValueBuilder = EsriGraphTypes.BoolArray.newBuilder();
                    for (int i = 0; i < graphArrayValue.getSize(); i++) {
                        IGraphPrimitiveValue primValue = (IGraphPrimitiveValue) graphArrayValue.getValue(i);
                        boolArrayValueBuilder.addValue(primValue.getBoolean());
                    }
                    EsriGraphTypes.AnyValue.Builder pbfAVArray = EsriGraphTypes.AnyValue.newBuilder();
                    pbfAVArray.setBoolArray(boolArrayValueBuilder.build());

                    return pbfAVArray;
                }
                case INT: {
                    EsriGraphTypes.Int64Array.Builder pbfInt64ArrayValueBuilder = EsriGraphTypes.Int64Array.newBuilder();
                    for (int i = 0; i < graphArrayValue.getSize(); i++) {
                        IGraphPrimitiveValue primValue = (IGraphPrimitiveValue) graphArrayValue.getValue(i);
                        // Int elements widen into the same Sint64 array that longs use, so the two
                        // element types look alike after encoding.
                        pbfInt64ArrayValueBuilder.addValue(primValue.getInt());
                    }
                    EsriGraphTypes.AnyValue.Builder pbfAVArray = EsriGraphTypes.AnyValue.newBuilder();
                    pbfAVArray.setSint64Array(pbfInt64ArrayValueBuilder.build());

                    return pbfAVArray;
                }
                case LONG: {
                    EsriGraphTypes.Int64Array.Builder pbfInt64ArrayValueBuilder = EsriGraphTypes.Int64Array.newBuilder();
                    for (int i = 0; i < graphArrayValue.getSize(); i++) {
                        IGraphPrimitiveValue primValue = (IGraphPrimitiveValue) graphArrayValue.getValue(i);
                        pbfInt64ArrayValueBuilder.addValue(primValue.getLong());
                    }
                    EsriGraphTypes.AnyValue.Builder pbfAVArray = EsriGraphTypes.AnyValue.newBuilder();
                    pbfAVArray.setSint64Array(pbfInt64ArrayValueBuilder.build());

                    return pbfAVArray;
                }
                case DOUBLE:
                    return encodePbfAnyValueFromDoubleArray(graphArrayValue);

                case FLOAT:
                    return encodePbfAnyValueFromFloatArray(graphArrayValue);

                case STRING:
                    return encodePbfAnyValueFromStringArray(graphArrayValue);

                case GEOMETRY:
                    return encodePbfAnyValueFromGeometryArray(graphArrayValue);
                default:
                    break;

            }
        }

        // not optimised variant
        EsriGraphTypes.ArrayValue.Builder pbfArrayValueBuilder = EsriGraphTypes.ArrayValue.newBuilder();
        // Generic path: each element is encoded through the public dispatcher, so mixed or nested
        // arrays keep full per-element types, at the cost of one AnyValue per element.
        for (int i = 0; i < graphArrayValue.getSize(); i++) {

            IGraphValue value = graphArrayValue.getValue(i);
            pbfArrayValueBuilder.addValues(Objects.requireNonNull(encodePbfAnyValue(value)));
        }

        EsriGraphTypes.AnyValue.Builder pbfAVArray = EsriGraphTypes.AnyValue.newBuilder();
        pbfAVArray.setArrayValue(pbfArrayValueBuilder);

        return pbfAVArray;
    }

    // translate a graph object value to a pbf any value builder
    private EsriGraphTypes.AnyValue.Builder encodePbfAnyValue(GraphObjectValue graphObjectValue) throws GraphValueException {

        // create a pbf ObjectValue builder
        EsriGraphTypes.ObjectValue.Builder pbfObjValueBuilder = EsriGraphTypes.ObjectValue.newBuilder();

        // loop the propertyMap
        Iterator<Map.Entry<String, IGraphValue>> itObj = graphObjectValue.getIterator();
        // Properties are added in the iterator's order. A repeated key overwrites the earlier
        // value, because the protobuf map keeps one entry per key.
        while (itObj.hasNext()) {

            // get the current map element
            Map.Entry<String, IGraphValue> mapElement = itObj.next();

            // get the data for the current map element
            String key = mapElement.getKey();
            IGraphValue value = mapElement.getValue();

            // add the propertyMap element key and value to the propertyMap map in the pbf object value
            pbfObjValueBuilder.putProperties(key, Objects.requireNonNull(encodePbfAnyValue(value)).build());
        }

        EsriGraphTypes.AnyValue.Builder pbfAVObj = EsriGraphTypes.AnyValue.newBuilder();
        pbfAVObj.setObjectValue(pbfObjValueBuilder);
        return pbfAVObj;
    }

    // translate a graph entity value to a pbf any value builder
    private EsriGraphTypes.AnyValue.Builder encodePbfAnyValue(GraphEntityValue entity) throws GraphValueException {

        // create the pbf entity object builder
        EsriGraphTypes.EntityValue.Builder pbfEntityValueBuilder = EsriGraphTypes.EntityValue.newBuilder();

        // set the label of the entity object
        pbfEntityValueBuilder.setLabel(entity.getLabel());

        // loop the propertyMap
        Iterator<Map.Entry<String, IGraphValue>> itEntity = entity.getIterator();
        // Properties follow the same rules as object properties: iterator order, the last value
        // wins for a repeated key, and recursive encoding.
        while (itEntity.hasNext()) {

            // get the current map element
            Map.Entry<String, IGraphValue> mapElement = itEntity.next();

            // get the data for the current map element
            String key = mapElement.getKey();
            IGraphValue value = mapElement.getValue();

            // add the propertyMap element key and value to the propertyMap map in the pbf entity object
            pbfEntityValueBuilder.putProperties(key, Objects.requireNonNull(encodePbfAnyValue(value)).build());
        }

        EsriGraphTypes.AnyValue.Builder pbfAVEntity = EsriGraphTypes.AnyValue.newBuilder();
        pbfAVEntity.setEntityValue(pbfEntityValueBuilder);
        return pbfAVEntity;
    }

    // translate a graph relationship value to a pbf any value builder
    private EsriGraphTypes.AnyValue.Builder encodePbfAnyValue(GraphRelationshipValue relationship) throws GraphValueException {

        // create a pbf relationship object builder
        EsriGraphTypes.RelationshipValue.Builder pbfRelationshipValueBuilder = EsriGraphTypes.RelationshipValue.newBuilder();
        // The relationship's label is written into the type field of the relationship message.
        pbfRelationshipValueBuilder.setType(relationship.getLabel());

        Iterator<Map.Entry<String, IGraphValue>> itRel = relationship.getIterator();
        // Properties are encoded recursively, exactly as for entities.
        while (itRel.hasNext()) {

            // get the current map element
            Map.Entry<String, IGraphValue> mapElement = itRel.next();

            String key = mapElement.getKey();
            IGraphValue value = mapElement.getValue();

            // add the propertyMap element key and value to the propertyMap map in the pbf relationship object
            pbfRelationshipValueBuilder.putProperties(key, Objects.requireNonNull(encodePbfAnyValue(value)).build());
        }

        EsriGraphTypes.AnyValue.Builder pbfAVRelationship = EsriGraphTypes.AnyValue.newBuilder();
        pbfAVRelationship.setRelationshipValue(pbfRelationshipValueBuilder);
        return pbfAVRelationship;
    }

    // translate a graph path value to a pbf any value builder
    private EsriGraphTypes.AnyValue.Builder encodePbfAnyValue(GraphPathValue graphPathValue) throws GraphValueException {

        EsriGraphTypes.PathValue.Builder pbfPathValueBuilder = EsriGraphTypes.PathValue.newBuilder();

        // add entities to the path
        for (int i = 0; i < graphPathValue.getEntityCount(); i++) {

            IGraphValue value = graphPathValue.getEntity(i);
            // Each element is encoded through the dispatcher and only its entity message is kept.
            // An element that is not an entity yields the default entity message, because a
            // protobuf oneof getter returns the default when another case is set.
            pbfPathValueBuilder.addEntities(Objects.requireNonNull(encodePbfAnyValue(value)).getEntityValue());
        }

        // add relationships to the path
        for (int i = 0; i < graphPathValue.getRelationshipCount(); i++) {

            IGraphValue value = graphPathValue.getRelationship(i);
            // Same as for entities: only the relationship message is kept from each encoded
            // element.
            pbfPathValueBuilder.addRelationships(Objects.requireNonNull(encodePbfAnyValue(value)).getRelationshipValue());
        }

        EsriGraphTypes.AnyValue.Builder pbfAVPath = EsriGraphTypes.AnyValue.newBuilder();
        pbfAVPath.setPathValue(pbfPathValueBuilder);
        return pbfAVPath;
    }


    // create a ProtocolBuffer geometry builder which wraps a GeometryValue.Builder
    private static ProtocolBufferGeometryBuilder createPbfGeometryBuilderWrapper(EsriGraphTypes.GeometryValue.Builder geomValueBuilder) {

        // Adapter through which the export operator writes into a GeometryValue builder.
        // Coordinates and part lengths are appended to the nested geometry builder, and the
        // operator's type code is mapped to the protobuf enum.
        return new ProtocolBufferGeometryBuilder() {

            final EsriGraphTypes.GeometryValue.Builder stub = geomValueBuilder;

            public void addCoords(long val) {
                // getGeometryBuilder returns the nested builder held inside the GeometryValue
                // builder, so each append lands in the message that encodePbfGeometry returns.
                stub.getGeometryBuilder().addCoords(val);
            }

            public void addLengths(int val) {
                stub.getGeometryBuilder().addLengths(val);
            }

            public void setGeometryType(int geometryType) {

                EsriTypesOuterClass.EsriTypes.GeometryType stubGeomType;
                // This maps the operator's integer geometry codes to the pbf enum. Any code not
                // listed is written as a number outside the enum, which a reader sees as
                // UNRECOGNIZED, rather than throwing.
                switch (geometryType) {

                    case 1607: // polyline
                        stubGeomType = EsriTypesOuterClass.EsriTypes.GeometryType.esriGeometryTypePolyline;
                        break;
                    case 33: // point
                        stubGeomType = EsriTypesOuterClass.EsriTypes.GeometryType.esriGeometryTypePoint;
                        break;
                    case 1736: // polygon
                        stubGeomType = EsriTypesOuterClass.EsriTypes.GeometryType.esriGeometryTypePolygon;
                        break;
                    case 550: // multipoint
                        stubGeomType = EsriTypesOuterClass.EsriTypes.GeometryType.esriGeometryTypeMultipoint;
                        break;
                    case 33289: // multipatch
                        stubGeomType = EsriTypesOuterClass.EsriTypes.GeometryType.esriGeometryTypeMultipatch;
                        break;
                    default:
                        stub.setGeometryTypeValue(-1);
                        return;
                }

                // Reached only for the mapped codes. The default branch returns before this line,
                // so its raw value is not overwritten.
                stub.setGeometryType(stubGeomType);
            }
        };
    }

    // encode an ESRI geometry
    public EsriGraphTypes.GeometryValue.Builder encodePbfGeometry(Geometry esriGeometry) {

        // The hasM and hasZ flags are set before export, so the operator's callbacks only add
        // coordinates, lengths and the type on top of them. A null geometry throws here, before
        // export.
        EsriGraphTypes.GeometryValue.Builder pbfDefaultGeometryBuilder = EsriGraphTypes.GeometryValue.newBuilder().setGeometry(
                EsriGraphTypes.GeometryValue.EsriDefaultGeometry.newBuilder()
                        .setHasM(esriGeometry.hasM())
                        .setHasZ(esriGeometry.hasZ())
                        .build());

        int exportFlag = 0;
        // The shared operator uses this instance's quantization parameters, so every geometry from
        // one encoder is quantized the same way as the header transform.
        operatorExportToProtocolBuffer.execute(exportFlag, esriGeometry, quantizationParameters, createPbfGeometryBuilderWrapper(pbfDefaultGeometryBuilder), null);
        // The builder is returned unbuilt so that callers embed it. setGeometryValue and addValue
        // build it when it is inserted.
        return pbfDefaultGeometryBuilder;
    }

    // create a builder indicating null
    private static EsriGraphTypes.AnyValue.Builder createPbfNullTagBuilder() {
        // Same shape as the NULL primitive case and the error case: a primitive whose null tag is
        // false.
        EsriGraphTypes.PrimitiveValue.Builder pbfPrimitiveValueBuilder = EsriGraphTypes.PrimitiveValue.newBuilder();
        pbfPrimitiveValueBuilder.setNullTag(false);
        EsriGraphTypes.AnyValue.Builder pbfAVPrimitive = EsriGraphTypes.AnyValue.newBuilder();
        pbfAVPrimitive.setPrimitiveValue(pbfPrimitiveValueBuilder);
        return pbfAVPrimitive;
    }
}
