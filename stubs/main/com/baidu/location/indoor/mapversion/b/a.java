package com.baidu.location.indoor.mapversion.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Baidu location SDK's store of indoor building maps, which the SDK downloads and
 * no registry here serves. A building reaches it through a(id, building, geoMap), as a download
 * would; the last one handed in is the base building, whose local frame the filter works in.
 */
public class a {

    private static final a instance = new a();

    private final Map<String, d> buildings = new HashMap<>();
    private final Map<String, double[][]> geoMaps = new HashMap<>();
    private d base;

    public static a a() {
        return instance;
    }

    public synchronized void a(String buildingId, d building, double[][] geoMap) {
        buildings.put(buildingId, building);
        geoMaps.put(buildingId, geoMap);
        base = building;
    }

    public synchronized d b(String buildingId) {
        return buildings.get(buildingId);
    }

    public synchronized double[][] c(String buildingId) {
        return geoMaps.get(buildingId);
    }

    public synchronized d c() {
        return base;
    }

    /** A building's extent: a and b its width and height in metres, d and f its west longitude and
     * south latitude, g and h its map's columns and rows. */
    public static class b {
        public double a;
        public double b;
        public double d;
        public double f;
        public double g;
        public double h;
    }

    /**
     * A building: its map h (rows of cells, each cellSize c metres square) laid from its south-west
     * corner. a(lng) and b(lat) give local metres east and north of that corner, c and d turn them
     * back into latitude and longitude.
     */
    public static class d {

        private static final double EARTH_RADIUS = 6378137.0D;

        public final short[][] h;
        public final b g = new b();
        public final double c;

        public d(double west, double south, double cellSize, short[][] map) {
            h = map;
            c = cellSize;
            g.d = west;
            g.f = south;
            g.h = map.length;
            g.g = map[0].length;
            g.a = g.g * cellSize;
            g.b = g.h * cellSize;
        }

        /** The coordinate type in which the map is wanted; this stand-in keeps the one given. */
        public void a(String coorType) {
        }

        public b a() {
            return g;
        }

        public double a(double lng) {
            return Math.toRadians(lng - g.d) * EARTH_RADIUS * Math.cos(Math.toRadians(g.f));
        }

        public double b(double lat) {
            return Math.toRadians(lat - g.f) * EARTH_RADIUS;
        }

        public double c(double north) {
            return g.f + Math.toDegrees(north / EARTH_RADIUS);
        }

        public double d(double east) {
            return g.d + Math.toDegrees(east / (EARTH_RADIUS * Math.cos(Math.toRadians(g.f))));
        }
    }
}
