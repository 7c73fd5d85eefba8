/*
 * Stand-in for the geometry library, written from how this project calls it; it is not the
 * library itself. It holds only what the callers use.
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads geometries and datum transformations from their JSON form. A geometry is
 * {"x", "y"[, "z"][, "m"]} for a point, or "points", "paths" or "rings" of coordinate arrays
 * [x, y[, z][, m]] with "hasZ" and "hasM" flags; "spatialReference" holds "wkid" (and "vcsWkid")
 * or "wkt". A datum transformation is {"wkid"} or {"wkt"}, with an optional "transformForward".
 */
public final class OperatorImportFromJson {

    private static final OperatorImportFromJson instance = new OperatorImportFromJson();

    private OperatorImportFromJson() {
    }

    public static OperatorImportFromJson local() {
        return instance;
    }

    public Geometry execute(JsonParserReader reader) {
        JSONObject json = reader.getJSONObject();
        SpatialReference spatialReference = importSpatialReference(json.optJSONObject("spatialReference"));
        if (json.has("x")) {
            boolean hasZ = json.has("z");
            boolean hasM = json.has("m");
            double[] point = {json.getDouble("x"), json.getDouble("y"), json.optDouble("z", 0), json.optDouble("m", 0)};
            List<List<double[]>> parts = new ArrayList<>();
            parts.add(new ArrayList<>(List.of(point)));
            return new Geometry(Geometry.POINT, hasZ, hasM, parts, spatialReference);
        }
        boolean hasZ = json.optBoolean("hasZ");
        boolean hasM = json.optBoolean("hasM");
        if (json.has("points")) {
            List<List<double[]>> parts = new ArrayList<>();
            parts.add(readPoints(json.getJSONArray("points"), hasZ, hasM));
            return new Geometry(Geometry.MULTIPOINT, hasZ, hasM, parts, spatialReference);
        }
        String key = json.has("paths") ? "paths" : "rings";
        if (!json.has(key)) {
            throw new IllegalArgumentException("not a geometry: " + json);
        }
        List<List<double[]>> parts = new ArrayList<>();
        JSONArray jsonParts = json.getJSONArray(key);
        for (int i = 0; i < jsonParts.length(); i++) {
            parts.add(readPoints(jsonParts.getJSONArray(i), hasZ, hasM));
        }
        return new Geometry(key.equals("paths") ? Geometry.POLYLINE : Geometry.POLYGON, hasZ, hasM, parts, spatialReference);
    }

    public DatumTransformation importDatumTransformation(JsonParserReader reader, Object progressTracker) {
        JSONObject json = reader.getJSONObject();
        boolean reverse = !json.optBoolean("transformForward", true);
        return json.has("wkid")
                ? CompositeGeographicTransformation.create(json.getInt("wkid"), reverse)
                : CompositeGeographicTransformation.create(json.getString("wkt"), reverse);
    }

    private static List<double[]> readPoints(JSONArray jsonPoints, boolean hasZ, boolean hasM) {
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < jsonPoints.length(); i++) {
            JSONArray coordinates = jsonPoints.getJSONArray(i);
            int mIndex = hasZ ? 3 : 2;
            points.add(new double[]{coordinates.getDouble(0), coordinates.getDouble(1),
                    hasZ ? coordinates.getDouble(2) : 0, hasM ? coordinates.getDouble(mIndex) : 0});
        }
        return points;
    }

    private static SpatialReference importSpatialReference(JSONObject json) {
        if (null == json) {
            return null;
        }
        if (json.has("wkid")) {
            return SpatialReference.create(json.getInt("wkid"), json.optInt("vcsWkid"));
        }
        return json.has("wkt") ? SpatialReference.create(json.getString("wkt")) : null;
    }
}
