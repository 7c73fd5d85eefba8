/*
 * Stateless static helpers. They name the system and meta databases that belong to a graph
 * database, split delimited strings into sets, inflate compressed bytes, pick the smallest
 * lossless encoding for a double in a protobuf value, and convert global ids between braced
 * upper-case text and 16 bytes. getRandomGlobalID and getEsriUUIDString produce the same text
 * form, which hasUUIDFormat accepts.
 */
package com.esri.kgs.util;

import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.core.geometry.SpatialReference;
import com.esri.kgs.graphdb.arangodb.ArangoSystemGraphDB;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

public final class Utils {

    /**
     * Appended to a database name: getSystemDBName("kg") gives "kg_system", and isSystemDBName
     * tests for the same ending.
     */
    private static final String SYSTEM_DB_SUFFIX = "_system";
    private static final String META_DB_SUFFIX = "_meta";
    /**
     * Accepts hex digit groups of 8-4-4-4-12 in either case, with an optional brace at each end.
     * The two braces are matched independently of each other.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "^\\{?[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}}?$");

    private Utils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return null == s || s.isEmpty();
    }

    public static ArangoSystemGraphDB getSystemDB() {
        return ArangoSystemGraphDB.getInstance();
    }

    public static String getSystemDBName(String databaseName) {
        return databaseName + SYSTEM_DB_SUFFIX;
    }

    public static boolean isSystemDBName(String databaseName) {
        // False for null. The test is case-sensitive and looks only at the ending, so both
        // "x_system" and "_system" count as system names.
        return null != databaseName && databaseName.endsWith(SYSTEM_DB_SUFFIX);
    }

    public static String getMetaDBName(String databaseName) {
        return databaseName + META_DB_SUFFIX;
    }

    /**
     * Splits on the delimiter, trims each part and drops empty ones; the set keeps the order of
     * the parts and can be added to.
     */
    public static Set<String> parseStringToSet(String s, String delimiter) {
        Set<String> result = new LinkedHashSet<>();
        if (isNullOrEmpty(s)) {
            return result;
        }
        // Pattern.quote makes the delimiter literal, so "." or "|" split on that character and are
        // not read as a regex. For example, " a, b,,a " split on "," gives the set [a, b].
        for (String part : s.split(Pattern.quote(delimiter))) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * Inflates the zlib format that CoreUtils.compress writes.
     */
    public static byte[] decompress(byte[] bytes) throws IOException {
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes))) {
            // Reads until the end of the inflated data. Input that is not valid zlib data makes
            // the read throw a ZipException, which is an IOException.
            return in.readAllBytes();
        }
    }

    public static SpatialReference getSpatialReference(int wkid) {
        return SpatialReference.create(wkid);
    }

    public static long currentUTCTimeMillis() {
        return System.currentTimeMillis();
    }

    public static String getRandomGlobalID() {
        // Version 4 random UUID, in upper case and wrapped in braces, in the same form that
        // getEsriUUIDString writes.
        return "{" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + "}";
    }

    /**
     * Writes the double in the smallest lossless form: as a long, else as a float, else as is.
     */
    public static void SetCompressedDouble(EsriGraphTypes.PrimitiveValue.Builder builder, double value) {
        // The order of the checks matters. An integral value such as 3.0 goes as a long; 0.5 is
        // not integral but is exact as a float; 0.1 fits neither and is written in full.
        // Infinities go as a float and NaN as a full double.
        if (canCompressDoubleAsLong(value)) {
            builder.setDoubleCompressedAsInt64((long) value);
        } else if (canCompressDoubleAsFloat(value)) {
            builder.setDoubleCompressedAsFloat((float) value);
        } else {
            builder.setDoubleValue(value);
        }
    }

    public static boolean canCompressFloatAsInt32(float value) {
        // True for finite floats with no fractional part, for example 7.0f but not 7.5f or NaN.
        return !Float.isNaN(value) && !Float.isInfinite(value) && value == (float) (int) value
                && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE;
    }

    public static boolean canCompressDoubleAsFloat(double value) {
        // True when narrowing to float and widening back gives the same double, for example 0.5 or
        // 0.25 but not 0.1. Infinities pass and NaN does not.
        return !Double.isNaN(value) && (double) (float) value == value;
    }

    public static boolean canCompressDoubleAsLong(double value) {
        // The limit of 2^53 keeps the value in the range where every integer is exact in a double,
        // and the cast back rejects fractions. For example, 42.0 passes, while 42.5 and 2^53 do
        // not.
        return !Double.isNaN(value) && !Double.isInfinite(value) && Math.abs(value) < (1L << 53) && (double) (long) value == value;
    }

    public static boolean hasUUIDFormat(String value) {
        return null != value && UUID_PATTERN.matcher(value).matches();
    }

    /**
     * The 16 bytes of the UUID, most significant first; braces around the text are allowed.
     */
    public static byte[] getUUIDFromString(String value) {
        // When the text starts with a brace, the first and last characters are removed.
        // UUID.fromString then parses the five hex groups and throws IllegalArgumentException on
        // malformed text.
        String text = value.startsWith("{") ? value.substring(1, value.length() - 1) : value;
        UUID uuid = UUID.fromString(text);
        // Big-endian layout: the most significant 64 bits fill bytes 0 to 7 and the least
        // significant bits fill bytes 8 to 15, the same layout getEsriUUIDString reads back.
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    /**
     * The global id text, in braces and upper case, of 16 UUID bytes.
     */
    public static String getEsriUUIDString(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Reads two big-endian longs, so the array needs at least 16 bytes. Fewer bytes throw
        // BufferUnderflowException, and any extra bytes are ignored.
        return "{" + new UUID(buffer.getLong(), buffer.getLong()).toString().toUpperCase(Locale.ROOT) + "}";
    }
}
