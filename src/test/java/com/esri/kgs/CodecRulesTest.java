/*
 * Checks the rules of the protocol buffer decoders and of the graph value encoder. On the decoder
 * side, it covers default values and geometry types on properties, domain definitions, spatial
 * references, search type filters, bind variables and datum transformations. On the encoder side,
 * it checks how numbers and strings are packed into the smallest form that keeps every value
 * exact. Decoder failures are checked by log code, often on the cause, because some errors arrive
 * wrapped in a generic decode error.
 */
package com.esri.kgs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.protobuf.EsriTypesOuterClass.EsriTypes;
import com.esri.arcgis.protobuf.extendedtypes.EsriExtendedTypes;
import com.esri.arcgis.protobuf.graph.DataModelTypes;
import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.arcgis.protobuf.graph.SearchQueryRequest;
import com.esri.core.geometry.CompositeGeographicTransformation;
import com.esri.core.geometry.SpatialReference;
import com.esri.kgs.common.exception.CommonException;
import com.esri.kgs.common.exception.esriCommonLogCode;
import com.esri.kgs.core.decode.DataModelPBFDecoder;
import com.esri.kgs.core.decode.QueryPBFDecoder;
import com.esri.kgs.core.encode.GraphValuePBFEncoder;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.datamodel.types.GraphCodedValueDomain;
import com.esri.kgs.datamodel.types.esriPrimitiveGeometryType;
import com.esri.kgs.graph.driver.graph.types.GraphArrayValue;
import com.esri.kgs.graph.driver.graph.types.GraphPrimitiveValue;
import com.esri.kgs.graph.driver.graph.types.IGraphValue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class CodecRulesTest {

    /**
     * Returns Object because the codes come from two enum types, the knowledge service codes and
     * the common codes, and assertEquals compares them with equals.
     */
    private static Object code(Throwable e) {
        return ((CommonException) e).getLogCode();
    }

    /**
     * Builds a property named p of the given field type. A call with no defaults gives a property
     * without a default value.
     */
    private static DataModelTypes.GraphProperty.Builder property(EsriExtendedTypes.FieldType fieldType, EsriGraphTypes.PrimitiveValue... defaults) {
        return DataModelTypes.GraphProperty.newBuilder().setName("p").setFieldType(fieldType).addAllDefaultValue(List.of(defaults));
    }

    @Test
    void defaultValuesMustMatchThePropertyType() throws Exception {
        EsriGraphTypes.PrimitiveValue five = EsriGraphTypes.PrimitiveValue.newBuilder().setSint64Value(5).build();
        // The same sint64 5 decodes to a Long for an integer field and to an Integer for a small
        // integer field, as the boxed 5L and 5 in the assertions require.
        assertEquals(5L, DataModelPBFDecoder.decodeGraphProperty(property(EsriExtendedTypes.FieldType.esriFieldTypeInteger, five).build()).getDefaultValue().getValue());
        assertEquals(5, DataModelPBFDecoder.decodeGraphProperty(property(EsriExtendedTypes.FieldType.esriFieldTypeSmallInteger, five).build()).getDefaultValue().getValue());

        // A number default on a string field fails with PBF_GENERIC_DECODE_ERROR, and its cause
        // carries the type mismatch code.
        KnowledgeServiceException mismatch = assertThrows(KnowledgeServiceException.class,
                () -> DataModelPBFDecoder.decodeGraphProperty(property(EsriExtendedTypes.FieldType.esriFieldTypeString, five).build()));
        assertEquals(esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_ERROR, code(mismatch));
        assertEquals(esriCommonLogCode.DATAMODEL_EDIT_DEFAULT_VALUE_TYPE_MISMATCH, code(mismatch.getCause()));
        // 3,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647), so a small integer field cannot
        // hold it and it is refused with the same mismatch cause.
        EsriGraphTypes.PrimitiveValue huge = EsriGraphTypes.PrimitiveValue.newBuilder().setSint64Value(3_000_000_000L).build();
        assertEquals(esriCommonLogCode.DATAMODEL_EDIT_DEFAULT_VALUE_TYPE_MISMATCH, code(assertThrows(KnowledgeServiceException.class,
                () -> DataModelPBFDecoder.decodeGraphProperty(property(EsriExtendedTypes.FieldType.esriFieldTypeSmallInteger, huge).build())).getCause()));
        // Two defaults form an array, which is refused directly with its own code rather than as a
        // cause.
        assertEquals(esriKnowledgeServiceLogCode.DATAMODEL_EDIT_DEFAULT_ARRAY_NOT_SUPPORTED, code(assertThrows(KnowledgeServiceException.class,
                () -> DataModelPBFDecoder.decodeGraphProperty(property(EsriExtendedTypes.FieldType.esriFieldTypeInteger, five, five).build()))));
    }

    @Test
    void geometryFieldTypes() throws Exception {
        // The builder is reused, and each setGeometryType call replaces the value set before it.
        DataModelTypes.GraphProperty.Builder geometry = property(EsriExtendedTypes.FieldType.esriFieldTypeGeometry);
        // An envelope geometry type on a geometry field is stored as a polygon.
        assertEquals(esriPrimitiveGeometryType.esriGeometryPolygon, DataModelPBFDecoder.decodeGraphProperty(
                geometry.setGeometryType(EsriTypes.GeometryType.esriGeometryTypeEnvelope).build()).getGeometryInfo().getGeometryType());
        assertEquals(esriKnowledgeServiceLogCode.DATAMODEL_FIELD_TYPE_NOT_SUPPORTED, code(assertThrows(KnowledgeServiceException.class,
                () -> DataModelPBFDecoder.decodeGraphProperty(geometry.setGeometryType(EsriTypes.GeometryType.esriGeometryTypeMultipatch).build()))));
        // On a non-geometry field the geometry type is ignored, even an unsupported one, and no
        // geometry info is produced.
        assertNull(DataModelPBFDecoder.decodeGraphProperty(property(EsriExtendedTypes.FieldType.esriFieldTypeString)
                .setGeometryType(EsriTypes.GeometryType.esriGeometryTypeMultipatch).build()).getGeometryInfo());
    }

    @Test
    void domainRules() throws Exception {
        // The base builder has neither a range part nor a coded value part. Each case below works
        // on a clone, so every case starts from this same base.
        EsriTypes.Domain.Builder domain = EsriTypes.Domain.newBuilder().setName("d").setFieldType(EsriExtendedTypes.FieldType.esriFieldTypeInteger);
        assertEquals(esriKnowledgeServiceLogCode.PBF_INVALID_DOMAIN_DEFINITION, code(assertThrows(KnowledgeServiceException.class,
                () -> DataModelPBFDecoder.decodeDomain(domain.build()))));
        // A range with only one value has the wrong list size.
        assertEquals(esriKnowledgeServiceLogCode.PBF_INVALID_RANGE_DOMAIN_LIST_SIZE, code(assertThrows(KnowledgeServiceException.class,
                () -> DataModelPBFDecoder.decodeDomain(domain.clone().setRangeDomain(EsriTypes.RangeDomain.newBuilder()
                        .addRange(EsriTypes.Value.newBuilder().setSintValue(1))).build()))));
        // A string bound in an integer range is refused, and the message names the bad value.
        KnowledgeServiceException text = assertThrows(KnowledgeServiceException.class, () -> DataModelPBFDecoder.decodeDomain(domain.clone()
                .setRangeDomain(EsriTypes.RangeDomain.newBuilder().addRange(EsriTypes.Value.newBuilder().setStringValue("low"))
                        .addRange(EsriTypes.Value.newBuilder().setSintValue(9))).build()));
        assertEquals(esriKnowledgeServiceLogCode.PBF_INVALID_RANGE_VALUE_TYPE, code(text));
        assertTrue(text.getMessage().contains("low"));
        // A boolean code on an integer domain is refused, and the message again shows the value.
        KnowledgeServiceException bool = assertThrows(KnowledgeServiceException.class, () -> DataModelPBFDecoder.decodeDomain(domain.clone()
                .setCodedValueDomain(EsriTypes.CodedValueDomain.newBuilder().addCodesValues(EsriTypes.CodedValue.newBuilder().setName("yes")
                        .setCode(EsriTypes.Value.newBuilder().setBoolValue(true)))).build()));
        assertEquals(esriKnowledgeServiceLogCode.PBF_INVALID_CODED_VALUE_TYPE, code(bool));
        assertTrue(bool.getMessage().contains("true"));
        // A uint64 code on this integer domain is expected to decode as an Instant of that many
        // epoch milliseconds.
        GraphCodedValueDomain dates = (GraphCodedValueDomain) DataModelPBFDecoder.decodeDomain(domain.clone().setCodedValueDomain(
                EsriTypes.CodedValueDomain.newBuilder().addCodesValues(EsriTypes.CodedValue.newBuilder().setName("epoch")
                        .setCode(EsriTypes.Value.newBuilder().setUint64Value(86400000L)))).build());
        assertEquals(Instant.ofEpochMilli(86400000L), dates.getCodedValues().get(0).getCode());
    }

    @Test
    void queryDecoderRules() throws Exception {
        // When both WKT and a WKID are set, the WKT text is used.
        assertEquals("GEOGCS[\"x\"]", QueryPBFDecoder.decodeSpatialReference(EsriTypes.SpatialReference.newBuilder()
                .setWkt("GEOGCS[\"x\"]").setWkid(3857).build()).getText());
        // The vertical coordinate system id is kept on the decoded reference.
        SpatialReference composite = QueryPBFDecoder.decodeSpatialReference(EsriTypes.SpatialReference.newBuilder().setWkid(3857).setVcsWkid(5703).build());
        assertEquals(5703, composite.getVcsWkid());
        // An empty spatial reference decodes to null.
        assertNull(QueryPBFDecoder.decodeSpatialReference(EsriTypes.SpatialReference.getDefaultInstance()));
        // The unspecified category cannot be turned into a filter and is refused.
        assertEquals(esriKnowledgeServiceLogCode.SEARCH_UNSUPPORTED_NAMED_TYPE_CAT, code(assertThrows(KnowledgeServiceException.class,
                () -> QueryPBFDecoder.decodeNamedObjectTypeFilter(SearchQueryRequest.GraphSearchRequest.esriNamedTypeCategory.esriTypeUnspecified))));

        // A point with hasZ and three coordinates, one value per axis.
        EsriGraphTypes.AnyValue pointZ = EsriGraphTypes.AnyValue.newBuilder().setPrimitiveValue(EsriGraphTypes.PrimitiveValue.newBuilder()
                .setGeometryValue(EsriGraphTypes.GeometryValue.newBuilder().setGeometry(EsriGraphTypes.GeometryValue.EsriDefaultGeometry.newBuilder()
                        .setHasZ(true).addCoords(1).addCoords(2).addCoords(3)))).build();
        // A geometry with Z as a bind variable is refused, and the code is found on the cause.
        KnowledgeServiceException zm = assertThrows(KnowledgeServiceException.class, () -> QueryPBFDecoder.decodeBindVariables(Map.of("g", pointZ), Optional.empty()));
        assertEquals(esriKnowledgeServiceLogCode.PBF_BIND_VARIABLE_GEOM_ZM_NOT_SUPPORTED, code(zm.getCause()));

        // An empty datum transformation decodes to null. A WKID with direction REVERSE yields a
        // composite transformation, and an unknown direction yields an invalid request error on
        // the cause.
        assertNull(QueryPBFDecoder.decodeDatumTransform(EsriTypes.DatumTransformation.getDefaultInstance()));
        assertTrue(QueryPBFDecoder.decodeDatumTransform(EsriTypes.DatumTransformation.newBuilder()
                .setWkid(1188).setTransformDirection("REVERSE").build()) instanceof CompositeGeographicTransformation);
        KnowledgeServiceException direction = assertThrows(KnowledgeServiceException.class, () -> QueryPBFDecoder.decodeDatumTransform(
                EsriTypes.DatumTransformation.newBuilder().setWkid(1188).setTransformDirection("sideways").build()));
        assertEquals(esriKnowledgeServiceLogCode.PBF_INVALID_REQUEST, code(direction.getCause()));
    }

    /**
     * Wraps each value as a primitive graph value and encodes the whole list as one array value.
     * The encoder receives null as its constructor argument.
     */
    private static EsriGraphTypes.AnyValue encodeArray(Object... values) throws Exception {
        List<IGraphValue> elements = new ArrayList<>();
        for (Object value : values) {
            elements.add(GraphPrimitiveValue.of(value));
        }
        return new GraphValuePBFEncoder(null).encodePbfAnyValue(new GraphArrayValue(elements)).build();
    }

    @Test
    void valueEncoderPicksTheSmallestLosslessForm() throws Exception {
        // Whole doubles are packed as int64. 0.5 and 1.25 are exact in float, so they are packed
        // as floats. 0.1 has no exact float form, so that array stays double. The whole float 7.0
        // becomes an int32.
        assertEquals(List.of(1L, -2L), encodeArray(1.0, -2.0).getDoubleCompressedAsInt64Array().getValueList());
        assertEquals(List.of(0.5f, 1.25f), encodeArray(0.5, 1.25).getDoubleCompressedAsFloatArray().getValueList());
        assertEquals(List.of(0.1, 2.0), encodeArray(0.1, 2.0).getDoubleArray().getValueList());
        assertEquals(List.of(7), encodeArray(7.0f).getFloatCompressedAsInt32Array().getValueList());
        // Both strings parse as UUIDs, the braced upper-case one and the bare lower-case one
        // alike, so each is stored as 16 bytes, 32 in total.
        assertEquals(32, encodeArray("{6B29FC40-CA47-1067-B31D-00DD010662DA}", "6b29fc40-ca47-1067-b31d-00dd010662db").getUuidArray().size());
        // A single string that is not a UUID keeps the whole array as strings.
        assertEquals(List.of("a", "{not-a-uuid}"), encodeArray("a", "{not-a-uuid}").getStringArray().getValueList());
        // A single double follows the same rule outside an array: 3.0 becomes the int64 3.
        EsriGraphTypes.PrimitiveValue single = new GraphValuePBFEncoder(null).encodePbfAnyValue(GraphPrimitiveValue.of(3.0)).getPrimitiveValue();
        assertEquals(3L, single.getDoubleCompressedAsInt64());
        // A null value is encoded as a null tag instead of failing.
        assertEquals(EsriGraphTypes.PrimitiveValue.ValueTypeCase.NULL_TAG,
                new GraphValuePBFEncoder(null).encodePbfAnyValue(null).getPrimitiveValue().getValueTypeCase());
    }
}
