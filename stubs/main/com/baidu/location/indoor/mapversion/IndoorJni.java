package com.baidu.location.indoor.mapversion;

/**
 * Stand-in for Baidu's native indoor particle filter, which no registry here serves: plain Java,
 * always available. Its estimate is the last position handed in by setPfBle or setPfWf, moved by
 * each dead-reckoning step of setPfDr. Positions are local metres, x east and y north; a result is
 * twelve slots, slot 0 is 0 with slot 1 the estimate's y and slot 2 its x, or -1 throughout while
 * there is no estimate. The building map is taken but does not bound the estimate.
 */
public class IndoorJni {

    public static boolean a = true;

    private static double[] estimate;

    public static void setPfRdnt(String buildingId, short[][] rdnt, double width, double height,
                                 int columns, int rows, double offx, double offy, double cellSize) {
    }

    public static void setPfGeoMap(double[][] geoMap, String buildingId, int columns, int rows) {
    }

    public static double[] setPfBle(double x, double y, double radius, double floorAcc,
                                    String buildingId, String floor, long time,
                                    int signalCount, String spid) {
        estimate = new double[]{x, y};
        return result();
    }

    public static double[] setPfWf(double x, double y, int radius, long time) {
        estimate = new double[]{x, y};
        return result();
    }

    /** Moves the estimate distance metres along heading, in radians clockwise from north. */
    public static double[] setPfDr(double distance, double heading, String spid, long time) {
        if (estimate != null) {
            estimate = new double[]{estimate[0] + distance * Math.sin(heading),
                    estimate[1] + distance * Math.cos(heading)};
        }
        return result();
    }

    public static void initPf() {
        estimate = null;
    }

    public static void resetPf() {
        estimate = null;
    }

    private static double[] result() {
        double[] res = new double[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        if (estimate != null) {
            res[0] = 0;
            res[1] = estimate[1];
            res[2] = estimate[0];
        }
        return res;
    }
}
