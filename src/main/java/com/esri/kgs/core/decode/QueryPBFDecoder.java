package com.esri.kgs.core.decode;

import com.esri.arcgis.protobuf.EsriTypesOuterClass.EsriTypes;
import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.arcgis.protobuf.graph.QueryRequest;
import com.esri.arcgis.protobuf.graph.SearchQueryRequest;
import com.esri.core.geometry.CompositeGeographicTransformation;
import com.esri.core.geometry.DatumTransformation;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.JsonParserReader;
import com.esri.core.geometry.OperatorImportFromJson;
import com.esri.core.geometry.QuantizationParameters;
import com.esri.core.geometry.SpatialReference;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.graph.driver.Util.GraphDriverUtils;
import com.esri.kgs.graph.driver.graph.types.GraphScale;
import com.esri.kgs.graph.driver.graph.types.GraphTransform;
import com.esri.kgs.graph.driver.graph.types.GraphTranslate;
import com.esri.kgs.graph.driver.graph.types.IGraphValue;
import com.esri.kgs.graph.driver.graph.types.esriFeatureEncoding;
import com.esri.kgs.graph.driver.graph.types.esriNamedTypeCategory;
import com.esri.kgs.graph.driver.graph.types.esriSpatialRel;
import com.esri.kgs.graph.driver.query.GraphQuery;
import com.esri.kgs.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import static com.esri.kgs.common.exception.KGSExceptionUtils.loggableMessage;
import static com.esri.kgs.core.exception.esriKnowledgeServiceLogCode.DATUM_TRANSFORM_NO_EXIST;
import static com.esri.kgs.core.exception.esriKnowledgeServiceLogCode.PBF_BIND_VARIABLE_GEOM_ZM_NOT_SUPPORTED;
import static com.esri.kgs.core.exception.esriKnowledgeServiceLogCode.PBF_GENERIC_DECODE_ERROR;
import static com.esri.kgs.core.exception.esriKnowledgeServiceLogCode.PBF_INVALID_REQUEST;
import static com.esri.kgs.core.exception.esriKnowledgeServiceLogCode.SEARCH_UNSUPPORTED_NAMED_TYPE_CAT;

/**
 * Provides utility functions to decode query-related value/types from Google Protocol Buffer(PBF) definitions to respective Graph driver's
 * so that it can be further processed by the drivers.
 *
 * In this class, query-related constructs include bind variables, spatial relation, spatial reference, datum transformation,
 * quantization parameters, envelope, transform, named object type filter and feature encoding.
 *
 *
 */
public final class QueryPBFDecoder {
    private final static Logger theLogger = Logger.getLogger(QueryPBFDecoder.class.getName());
    private static final OperatorImportFromJson operatorImportFromJson = OperatorImportFromJson.local();
    
    private QueryPBFDecoder() {}

    /**
     * Decode a graph query request from a stream into a {@link GraphQuery} with its bind
     * variables; geometry bind variables are read with the request's input transform.
     *
     * @param inputStream Stream holding one {@link QueryRequest.GraphQueryRequest}
     * @return Decoded {@link GraphQuery} instance
     * @throws KnowledgeServiceException
     */
    public static GraphQuery decodeGraphQueryFromStream(InputStream inputStream) throws KnowledgeServiceException {
        final QueryRequest.GraphQueryRequest pbfRequest;
        try {
            pbfRequest = QueryRequest.GraphQueryRequest.parseFrom(inputStream);
        } catch (IOException e) {
            theLogger.severe(loggableMessage(e));
            throw new KnowledgeServiceException(PBF_GENERIC_DECODE_ERROR, e, "\"GraphQueryRequest\"", "\"GraphQuery\"");
        }
        var graphQuery = new GraphQuery(pbfRequest.getOpenCypherQuery());
        graphQuery.setBindParameters(decodeBindVariables(pbfRequest.getBindParametersMap(),
                Optional.ofNullable(decodePBFTransform(pbfRequest.getInputTransform()))));
        return graphQuery;
    }

    /**
    * Decode a map of bind variables/AnyValue pairs into
    * a Java Map<String, IGraphValue> instance. This method uses {@link GraphValuePBFDecoder} to decode the value part
    * of the entries.
    *
    * @param pbfBindVars Map of bind variables/AnyValue pairs
    * @param optionalGraphTransform (Optional) transform for geometry param(s)
    * @return Decoded Java Map<String, IGraphValue> instance
    * @throws KnowledgeServiceException
    */
    public static Map<String, IGraphValue> decodeBindVariables(Map<String, EsriGraphTypes.AnyValue> pbfBindVars,
                                                                Optional<GraphTransform> optionalGraphTransform) throws KnowledgeServiceException {
        try {
            var bindVars = new HashMap<String, IGraphValue>();
            // Each value is checked before decoding, so one geometry bind variable with M or Z
            // fails the whole map.
            for(Map.Entry<String, EsriGraphTypes.AnyValue> entry : pbfBindVars.entrySet()) {
                var candidateGeom = entry.getValue();
                if(candidateGeom.hasPrimitiveValue()) {
                    validateGeomBindValue(candidateGeom.getPrimitiveValue());
                }
                bindVars.put(entry.getKey(),
                        GraphValuePBFDecoder.decodeAnyValue(entry.getValue(), optionalGraphTransform));
            }

            // An empty input map gives an empty, mutable map.
            return bindVars;

        } catch (Exception e) {
            theLogger.severe(loggableMessage(e));
            // Any failure, including a ZM geometry rejection, surfaces as PBF_GENERIC_DECODE_ERROR
            // with the original exception as cause.
            throw new KnowledgeServiceException(PBF_GENERIC_DECODE_ERROR, e,
                "\"pbfBindVars\"", "\"BindVariables\"");
        }
    }

    /**
    * Decode a {@link EsriTypes.SpatialReference} instance into a Java {@link SpatialReference} instance. This
    * method decodes the {@link EsriTypes.SpatialReference} instance using the following precedence to choose which
    * field contains the valid spatial reference to use:
    * 1. wkt (if not empty) has the highest precedence
    * 2. wkid > 0 with vcsWkid > 0 (composite spatial reference)
    * 3. wkid > 0
    *
    * @param pbfSpatialReference {@link EsriTypes.SpatialReference} instance
    * @return Decoded {@link SpatialReference} instance
    * @throws KnowledgeServiceException
    */
    public static SpatialReference decodeSpatialReference(EsriTypes.SpatialReference pbfSpatialReference)
                                                                                  throws KnowledgeServiceException {
        try {
            // Stays null when there is no usable wkt and wkid is 0 or negative; callers must
            // accept a null spatial reference.
            SpatialReference spatRef = null;
            // A whitespace-only wkt is skipped so wkid can still be used.
            if(pbfSpatialReference.getWkt() != null &&
               !pbfSpatialReference.getWkt().isEmpty() &&
               !pbfSpatialReference.getWkt().isBlank()) {
                spatRef = SpatialReference.create(pbfSpatialReference.getWkt());

            } else if(pbfSpatialReference.getWkid() > 0 &&
                        pbfSpatialReference.getVcsWkid() > 0) {
                // A positive vcsWkid is only honoured together with a positive wkid.
                spatRef = SpatialReference.create(pbfSpatialReference.getWkid(), pbfSpatialReference.getVcsWkid());

            } else if(pbfSpatialReference.getWkid() > 0){
                spatRef = SpatialReference.create(pbfSpatialReference.getWkid());
            }

            return spatRef;

        } catch (Exception e) {
            theLogger.severe(loggableMessage(e));
            // Unlike the bind-variable and transform decoders, the cause is not attached here; it
            // is only logged.
            throw new KnowledgeServiceException(PBF_GENERIC_DECODE_ERROR, "\"EsriTypes.SpatialReference\"", "\"SpatialReference\"");
        }
    }

    /**
    * Decode a {@link EsriTypes.esriSpatialRel} instance into a Java {@link esriSpatialRel} instance.
    *
    * @param pbfSpatialRel {@link EsriTypes.esriSpatialRel} instance
    * @return Decoded {@link esriSpatialRel} instance
    * @throws KnowledgeServiceException
    */
    public static esriSpatialRel decodeSpatialRelation(EsriTypes.esriSpatialRel pbfSpatialRel)
                                                                               throws KnowledgeServiceException {
        try {
            switch(pbfSpatialRel) {
                case esriSpatialRelContains:
                    return esriSpatialRel.CONTAINS;
                case esriSpatialRelCrosses:
                    return esriSpatialRel.CROSSES;
                case esriSpatialRelEnvelopeIntersects:
                    return esriSpatialRel.ENVELOPE_INTERSECTS;
                case esriSpatialRelIndexIntersects:
                    return esriSpatialRel.INDEX_INTERSECTS;
                case esriSpatialRelOverlaps:
                    return esriSpatialRel.OVERLAPS;
                case esriSpatialRelTouches:
                    return esriSpatialRel.TOUCHES;
                case esriSpatialRelWithin:
                    return esriSpatialRel.WITHIN;
                default:
                    // Any unlisted value, including unrecognized ones, falls back to INTERSECTS
                    // rather than failing.
                    return esriSpatialRel.INTERSECTS;
            }

        } catch (Exception e) {
            theLogger.severe(loggableMessage(e));
            throw new KnowledgeServiceException(PBF_GENERIC_DECODE_ERROR, "\"EsriTypes.esriSpatialRel\"",
                "\"esriSpatialRel\"");
        }
    }

    /**
    * Decode a {@link SearchQueryRequest.GraphSearchRequest.esriNamedTypeCategory} into a Java {@link esriNamedTypeCategory} instance.
    *
    * @param namedTypeCategory {@link SearchQueryRequest.GraphSearchRequest.esriNamedTypeCategory} instance
    * @return Decoded {@link esriNamedTypeCategory} instance
    * @throws KnowledgeServiceException
    */
    public static esriNamedTypeCategory decodeNamedObjectTypeFilter(SearchQueryRequest.GraphSearchRequest.esriNamedTypeCategory namedTypeCategory)
                                                                                          throws KnowledgeServiceException {
        switch(namedTypeCategory) {
            case esriTypeRelationship:
                return esriNamedTypeCategory.RELATIONSHIP;
            case esriTypeEntity:
                return esriNamedTypeCategory.ENTITY;
            case esriTypeBoth:
                return esriNamedTypeCategory.BOTH;
            default:
                // Unlike spatial relations and feature encodings, an unknown category is rejected
                // instead of defaulted.
                throw new KnowledgeServiceException(SEARCH_UNSUPPORTED_NAMED_TYPE_CAT, namedTypeCategory);
        }
    }

    /**
    * Decode a {@link EsriTypes.esriFeatureEncoding} instance into a Java {@link esriFeatureEncoding} instance.
    *
    * @param pbfFeatureEncoding {@link EsriTypes.esriFeatureEncoding} instance
    * @return Decoded {@link esriFeatureEncoding} instance
    */
    public static esriFeatureEncoding decodeFeatureEncoding(EsriTypes.esriFeatureEncoding pbfFeatureEncoding) {
        switch(pbfFeatureEncoding) {
            case esriCompressedShapeBuffer:
                return esriFeatureEncoding.COMPRESSED_SHAPE_BUFFER;
            case esriDefault:
                return esriFeatureEncoding.DEFAULT;
            default:
                // Unlisted encodings map to UNSPECIFIED rather than raising an error.
                return esriFeatureEncoding.UNSPECIFIED;
        }
    }
    
    /**
     * Decode a {@link EsriTypes.DatumTransformation} instance into a Java {@link DatumTransformation} instance.
     *
     * @param pbfDatumTransform {@link EsriTypes.DatumTransformation} instance
     * @return Decoded {@link DatumTransformation} instance
     */
     public static DatumTransformation decodeDatumTransform(EsriTypes.DatumTransformation pbfDatumTransform)
                                                                            throws KnowledgeServiceException {
         try {
        	 // An all-default message serializes to zero bytes, so an absent datum transformation
        	 // yields null instead of an auto-selected one.
        	 if(pbfDatumTransform.getSerializedSize() == 0) {
        		 return null;
        	 }
        	 int wkid             = pbfDatumTransform.getWkid();
             String  wkt          = pbfDatumTransform.getWkt();
             String  transformJSON= pbfDatumTransform.getTransformJson();
             SpatialReference fromSpatRef = decodeSpatialReference(pbfDatumTransform.getFromSR());
             SpatialReference toSpatRef   = decodeSpatialReference(pbfDatumTransform.getToSR());
             
             // Precedence is wkid, then wkt, then transform JSON, then auto-selection from
             // fromSR/toSR; only the first non-empty source is used.
             if(wkid > 0) {
            	 boolean reverseTransform = decodeTransformDirection(pbfDatumTransform.getTransformDirection());
                 return CompositeGeographicTransformation.create(wkid, reverseTransform);
             }else if(!Utils.isNullOrEmpty(wkt)) {
            	 boolean reverseTransform = decodeTransformDirection(pbfDatumTransform.getTransformDirection());
                 return CompositeGeographicTransformation.create(wkt, reverseTransform);
             }else if(!Utils.isNullOrEmpty(transformJSON)) {
            	 // A transform read from JSON ignores the transform direction field, unlike the
            	 // wkid and wkt branches.
            	 return operatorImportFromJson.importDatumTransformation(JsonParserReader.createFromString(transformJSON),null);
             }else  if(fromSpatRef == null || toSpatRef == null) {
                 return null;    
            }else {
            	//autoselect if fromSR and toSR are provided
            	boolean reverseTransform = decodeTransformDirection(pbfDatumTransform.getTransformDirection());
            	// In reverse direction the source and destination are swapped before the lookup,
            	// so the returned transformation runs from toSR to fromSR.
            	SpatialReference sourceSR = fromSpatRef;
            	SpatialReference destSR   = toSpatRef;
            	    	if(reverseTransform) {
            	    		sourceSR = toSpatRef;
            	    		destSR   = fromSpatRef;
            	    	}
            	    	// Only the first candidate is requested and kept; an empty result list
            	    	// becomes null and is reported below.
            	    	CompositeGeographicTransformation transform = (CompositeGeographicTransformation)CompositeGeographicTransformation.queryGTList(sourceSR, 
                                destSR, null, 1, true).stream().findFirst().orElse(null);
            	    	if(null == transform) {
            	    		 // The error reports the ids as given in the request, not the swapped
            	    		 // pair.
            	    		 throw new KnowledgeServiceException(DATUM_TRANSFORM_NO_EXIST, fromSpatRef.getID(), toSpatRef.getID());
                            
                        }
             
                        return transform;
            }

         } catch (Exception e) {
             // Every failure, including DATUM_TRANSFORM_NO_EXIST and an invalid direction, is
             // rewrapped here as PBF_GENERIC_DECODE_ERROR with the original as cause.
             theLogger.severe(loggableMessage(e));
             throw new KnowledgeServiceException(PBF_GENERIC_DECODE_ERROR, e,
                 "\"EsriTypes.DatumTransformation\"", "\"DatumTransformation\"");
         }
     }
     
    /**
    * Decode a {@link EsriGraphTypes.QuantizationParameters} instance into a Java {@link QuantizationParameters} instance.
    *
    * @param pbfQuantizationParameters {@link EsriGraphTypes.QuantizationParameters} instance
    * @return Decoded {@link QuantizationParameters} instance
    * @throws KnowledgeServiceException
    */
    public static QuantizationParameters decodeQuantizationParameters(EsriGraphTypes.QuantizationParameters pbfQuantizationParameters,
                                                                               SpatialReference outputSpatialReference) 
                                                                               throws KnowledgeServiceException {
        try {
            // An edit-mode request ignores its tolerance and extent and uses the default output
            // quantization.
            if(pbfQuantizationParameters == null ||
               pbfQuantizationParameters.toByteString().isEmpty() ||
               pbfQuantizationParameters.getMode() == EsriGraphTypes.QuantizationParameters.QuantizeMode.edit) {

                //empty or edit-mode pbf buffer: default quantization for the output spatial reference, or none without one
                return (outputSpatialReference == null ? null :
                        GraphDriverUtils.createDefaultOutputQuantizationParameters(outputSpatialReference, false));
            }

            var quantizationParams = new QuantizationParameters();
            // X and Y quantization come from the request tolerance and extent; an absent extent
            // decodes as an all-zero envelope.
            quantizationParams.xyTransform = GraphDriverUtils.generateTransform(
                                                        pbfQuantizationParameters.getTolerance(),
                                                        decodeEnvelope(pbfQuantizationParameters.getExtent()));

            // Without an output spatial reference, M and Z shift and scale keep the
            // QuantizationParameters defaults.
            if(outputSpatialReference != null) {
                var precisionDescriptor = outputSpatialReference.getPrecisionDescriptor();
                double mScale = precisionDescriptor.getGridUnitsM();
                double zScale = precisionDescriptor.getGridUnitsZ();
                double mTranslate = precisionDescriptor.getFalseM();
                double zTranslate = precisionDescriptor.getFalseZ();

                // Shifts are the negated false origins, so a falseZ of -100000 becomes shiftZ
                // 100000.
                quantizationParams.shiftM = -mTranslate;
                quantizationParams.shiftZ = -zTranslate;
                quantizationParams.scaleM = mScale;
                quantizationParams.scaleZ = zScale;
            }


            return quantizationParams;

        } catch (Exception e) {
            theLogger.severe(loggableMessage(e));
            throw new KnowledgeServiceException(PBF_GENERIC_DECODE_ERROR, "\"EsriTypes.QuantizationParameters\"",
                                                    "\"QuantizationParameters\"");
        }
    }

    /**
    * Decode a {@link EsriTypes.Envelope} instance into a Java {@link Envelope} instance.
    *
    * @param pbfExtent {@link EsriTypes.Envelope} instance
    * @return Decoded {@link Envelope} instance
    * @throws KnowledgeServiceException
    */
    public static Envelope decodeEnvelope(EsriTypes.Envelope pbfExtent) throws KnowledgeServiceException {
        try {
            return new Envelope(
                pbfExtent.getXMin(),
                pbfExtent.getYMin(),
                pbfExtent.getXMax(),
                pbfExtent.getYMax());

        } catch (Exception e) {
            theLogger.severe(loggableMessage(e));
            throw new KnowledgeServiceException(PBF_GENERIC_DECODE_ERROR, "\"EsriTypes.Envelope\"", "\"Envelope\"");
        }
    }

    /**
    * Decode a {@link EsriGraphTypes.Transform} instance into a Java {@link GraphTransform} instance.
    *
    * @param pbfTransform {@link EsriGraphTypes.Transform} instance
    * @return Decoded {@link GraphTransform} instance
    * @throws KnowledgeServiceException
    */
    public static GraphTransform decodePBFTransform(EsriGraphTypes.Transform pbfTransform) throws KnowledgeServiceException {
        try {
            // An all-default transform message is treated as no transform rather than a zero
            // scale.
            if(null == pbfTransform || pbfTransform.toByteString().isEmpty()) {
                return null;
            }

            // Absent scale or translate sub-messages read as zeros, since protobuf getters return
            // default instances.
            var graphScale = new GraphScale(pbfTransform.getScale().getXScale(),
                                            pbfTransform.getScale().getYScale(),
                                            pbfTransform.getScale().getMScale(),
                                            pbfTransform.getScale().getZScale());
            var graphTranslate = new GraphTranslate(
                                        pbfTransform.getTranslate().getXTranslate(),
                                        pbfTransform.getTranslate().getYTranslate(),
                                        pbfTransform.getTranslate().getMTranslate(),
                                        pbfTransform.getTranslate().getZTranslate());

            return new GraphTransform(graphScale, graphTranslate);

        } catch (Exception e) {
            theLogger.severe(loggableMessage(e));
            throw new KnowledgeServiceException(PBF_GENERIC_DECODE_ERROR, e, "\"Transform\"", "\"GraphTransform\"");
        }
    }

    /**
    * Decode a transform direction string into a boolean (true - reverse, false - forward).
    * This method throws a {@link KnowledgeServiceException} if the {@code transformDirection} string
    * is neither {@code forward} nor {@code reverse} string.
    *
    * @param transformDirection Transform direction (one of "forward" or "reverse")
    * @return True if {@code transformDirection} is "reverse", false if {@code transformDirection} is "forward"
    * (case-insensitive)
    * @throws KnowledgeServiceException - thrown when {@code transformDirection} string is neither "forward" or
    "reverse"
    */
    private static boolean decodeTransformDirection(String transformDirection) throws KnowledgeServiceException {
        // Matching is case-insensitive; null or any other text, including an empty string, is
        // rejected.
        if("forward".equalsIgnoreCase(transformDirection)) {
            return false;

        } else if("reverse".equalsIgnoreCase(transformDirection)) {
            return true;
        }

        throw new KnowledgeServiceException(PBF_INVALID_REQUEST);
    }

    // Geometry bind variables with M or Z values are rejected
    private static void validateGeomBindValue(EsriGraphTypes.PrimitiveValue primVal) throws KnowledgeServiceException {
        // Non-geometry primitive values pass unchecked.
        if(!primVal.hasGeometryValue()) {
            return;
        }

        var geometry = primVal.getGeometryValue().getGeometry();
        if(!geometry.getHasM() && !geometry.getHasZ()) {
            return;
        }

        throw new KnowledgeServiceException(PBF_BIND_VARIABLE_GEOM_ZM_NOT_SUPPORTED);
    }
}
