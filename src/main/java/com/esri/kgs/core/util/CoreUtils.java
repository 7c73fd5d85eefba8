/*
 * Static helpers for the service layer. They check service definitions and system databases, build
 * request properties for a data model, and read and write length-prefixed protocol buffer
 * messages, with zlib compression. writeDelimited and parseDelimitedBytes are the two halves of
 * one framing: a varint length, then the bytes.
 */
package com.esri.kgs.core.util;

import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.core.rest.resources.PortalUserInfo;
import com.esri.kgs.datamodel.exception.DataModelException;
import com.esri.kgs.graph.driver.data.access.IGraphDatabase;
import com.esri.kgs.graph.driver.request.RequestProperties;
import com.esri.kgs.util.Utils;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

public final class CoreUtils {

    private CoreUtils() {
    }

    /**
     * Refuses a service definition with a top-level property outside the legal set.
     */
    public static void validateServiceDefProperties(JSONObject serviceDefinition, Set<String> legalProperties) throws KnowledgeServiceException {
        // An empty definition passes. The first key outside the legal set throws, and later keys
        // are not checked.
        for (String property : serviceDefinition.keySet()) {
            if (!legalProperties.contains(property)) {
                // The legal names are sorted into the message so it reads the same every time; for
                // example, {b, a} gives [a, b].
                throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.UPDATE_SERVICE_DEF_ERROR_INVALID_SERVICE_DEFINITION,
                        new TreeSet<>(legalProperties).toString());
            }
        }
    }

    /**
     * Request properties for the graph of the service, with its data model, or the meta data
     * model when isMeta is set; the caller adds the databases.
     */
    public static RequestProperties.Builder buildDataModelRequestProp(PortalUserInfo userInfo, String databaseName,
                                                                      JSONObject serviceSettings, boolean isMeta) throws DataModelException {
        // A null user counts as neither admin nor owner, and full edit privilege is granted
        // exactly when the user is an admin or owner.
        boolean adminOrOwner = null != userInfo && userInfo.isAdminOrOwner();
        // Without service settings, the database name also serves as the service name. With
        // settings, adminServiceInfo must be present or getJSONObject throws, and a missing name
        // inside it gives an empty string.
        return RequestProperties.newBuilder()
                .withGraphDBName(databaseName)
                .withServiceName(null == serviceSettings ? databaseName : serviceSettings.getJSONObject("adminServiceInfo").optString("name"))
                .withDataModel(isMeta ? Utils.getSystemDB().getMetaDataModel(databaseName) : Utils.getSystemDB().getDataModel(databaseName))
                .withIsAdminOrOwner(adminOrOwner)
                .withHasFullEditPrivilege(adminOrOwner);
    }

    /**
     * As buildDataModelRequestProp, with the meta data model when the label names one of its
     * types.
     */
    public static RequestProperties.Builder buildDynamicMetaRequestProp(PortalUserInfo userInfo, String databaseName,
                                                                        JSONObject serviceSettings, String label) throws DataModelException {
        // Only the entity type names of the meta data model are compared, exactly and
        // case-sensitively. A relationship type name, or a null label, selects the regular data
        // model.
        boolean isMeta = Utils.getSystemDB().getMetaDataModel(databaseName).getEntityTypes().stream()
                .anyMatch(type -> type.getName().equals(label));
        return buildDataModelRequestProp(userInfo, databaseName, serviceSettings, isMeta);
    }

    public static void verifySystemDBType(IGraphDatabase systemDB) throws KnowledgeServiceException {
        if (null == systemDB || !Utils.isSystemDBName(systemDB.getDatabaseID())) {
            // A null database is reported with a null name in the message.
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.SYSTEM_DATABASE_INVALID,
                    null == systemDB ? null : systemDB.getDatabaseID());
        }
    }

    /**
     * Reads the next length-prefixed message, skipping zero lengths (heartbeats); null at the end
     * of the stream.
     */
    public static byte[] parseDelimitedBytes(InputStream inputStream) throws IOException {
        while (true) {
            int firstByte = inputStream.read();
            // A clean end of stream before a new length returns null. An end of stream inside a
            // body throws EOFException instead.
            if (firstByte == -1) {
                return null;
            }
            // The byte already read is the first byte of the varint, so it is passed in rather
            // than pushed back.
            int length = CodedInputStream.readRawVarint32(firstByte, inputStream);
            if (length == 0) {
                // A zero length is a heartbeat, so it is skipped. For example, the bytes 00 03 61
                // 62 63 return the three bytes 61 62 63.
                continue;
            }
            byte[] bytes = inputStream.readNBytes(length);
            if (bytes.length < length) {
                throw new EOFException("truncated message");
            }
            return bytes;
        }
    }

    public static void writeDelimited(byte[] bytes, OutputStream outputStream) throws IOException {
        // The buffer is sized exactly to the varint; a 300-byte body, for example, gets the
        // two-byte prefix AC 02.
        CodedOutputStream coded = CodedOutputStream.newInstance(outputStream, CodedOutputStream.computeUInt32SizeNoTag(bytes.length));
        coded.writeUInt32NoTag(bytes.length);
        // Flushing puts the buffered prefix on the stream before the body is written directly;
        // without it, the prefix would follow the body. An empty body writes only 00, which
        // parseDelimitedBytes skips as a heartbeat.
        coded.flush();
        outputStream.write(bytes);
    }

    public static void writeDelimitedByteString(ByteString bytes, OutputStream outputStream) throws IOException {
        writeDelimited(bytes.toByteArray(), outputStream);
    }

    /**
     * Deflates in the zlib format that Utils.decompress reads.
     */
    public static byte[] compress(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the deflater finishes the zlib stream before the buffer is read; reading it any
        // earlier would give an incomplete stream.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(bytes);
        }
        return out.toByteArray();
    }

    /**
     * The graph database name stands for the service name, which the database does not hold.
     */
    public static String getServiceNameFromGraphDB(IGraphDatabase graphDB) {
        return graphDB.getDatabaseID();
    }

    public static List<String> parseStringIntoList(String s, String delimiter) {
        // The set drops duplicates, and the list takes the set's iteration order.
        return new ArrayList<>(Utils.parseStringToSet(s, delimiter));
    }
}
