/*
 * Connects Java indoor positioning to the native library in IndoorJni. a(String) loads a
 * building's map data from the b.a singleton and hands its raster and geo map to native code. The
 * two public a(...) overloads send observations to native code and map the returned coordinates
 * back through the current base building. b() and c() initialise and reset the native state. Every
 * native call runs while nativeLock is held, and every public method first checks a(), returning
 * false, null or nothing when the native side is unavailable.
 */
package com.baidu.location.indoor.mapversion.a;

import android.os.Build;

import com.baidu.location.BDLocation;
import com.baidu.location.indoor.f;
import com.baidu.location.indoor.m;
import com.baidu.location.indoor.mapversion.IndoorJni;
import com.baidu.location.indoor.mapversion.b.a.d;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class a {

    // 对原生接口的调用需串行执行
    private static Lock nativeLock = new ReentrantLock();

    /**
     * True only when IndoorJni.a is set and the API level is above KITKAT (19), so API 20 or
     * newer; every other method here returns early when this is false.
     */
    public static boolean a() {
        return IndoorJni.a && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    /**
     * Returns false when native code is unavailable or when the building or the base building is
     * missing. Otherwise it returns true, even if a native call throws, because the exception is
     * only printed.
     */
    public static synchronized boolean a(String buildingId) {
        if (!a()) {
            return false;
        }

        d building = com.baidu.location.indoor.mapversion.b.a.a().b(buildingId);
        double[][] shortPs = com.baidu.location.indoor.mapversion.b.a.a().c(buildingId);
        if (building == null) {
            return false;
        }
        building.a("gcj02");
        short[][] rdnt = building.h;
        double widthPs = building.a().a;
        double heightPs = building.a().b;
        d buildingBase = com.baidu.location.indoor.mapversion.b.a.a().c();
        if (buildingBase == null) {
            return false;
        }
        // The offset passed to native code is the base building's projection, through its a and b
        // methods, of this building's negated a().d and a().f values.
        double offx = buildingBase.a(-building.a().d);
        double offy = buildingBase.b(-building.a().f);

        // Both setters run under one lock acquisition, so no other native call from this class can
        // run between loading the raster and loading the geo map.
        nativeLock.lock();
        try {
            IndoorJni.setPfRdnt(buildingId, rdnt,
                    widthPs, heightPs,
                    (int) building.g.g, (int) building.g.h,
                    offx, offy,
                    building.c);
            IndoorJni.setPfGeoMap(shortPs, buildingId, (int) building.g.g, (int) building.g.h);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            nativeLock.unlock();
        }

        return true;
    }

    /**
     * Passes one BLE fix to native code after replacing a null or empty building id with "unknow".
     * The result keeps its twelve -1 entries when native code is unavailable or the call throws.
     */
    private static double[] a(double locatedx,
                              double locatedy,
                              double locatedr, double locatedFloor,
                              String buildingId, String floor,
                              long timeLane,
                              int bleSignalCount, String indoor_spid) {
        double[] res = new double[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        if (!a()) {
            return res;
        }

        if (buildingId == null || "".equals(buildingId)) {
            buildingId = "unknow";
        }

        nativeLock.lock();
        try {
            res = IndoorJni.setPfBle(locatedx, locatedy,
                    locatedr, locatedFloor, buildingId, floor, timeLane,
                    bleSignalCount, indoor_spid);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            nativeLock.unlock();
        }

        return res;
    }

    /**
     * Forwards checkRes, offsetRad, indoorSpid and the current time to setPfDr. Returns null when
     * native code is unavailable, and the all -1 array when no base building is loaded.
     */
    public static synchronized double[] a(String floor, double floorAcc, double checkRes, double offsetRad, String indoorSpid) {
        if (!a()) {
            return null;
        }
        d buildingBase = com.baidu.location.indoor.mapversion.b.a.a().c();
        double[] res = new double[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

        if (buildingBase != null) {
            nativeLock.lock();

            try {
                res = IndoorJni.setPfDr(checkRes, offsetRad, indoorSpid, System.currentTimeMillis());
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                nativeLock.unlock();
            }

            // Elements 1 and 2 are mapped back through the base building's c and d only when
            // element 0 is 0; otherwise they are returned exactly as native code left them.
            if (res[0] == 0) {
                res[1] = buildingBase.c(res[1]);
                res[2] = buildingBase.d(res[2]);
            }
        }

        return res;
    }


    /**
     * Projects the fix's longitude and latitude into the base building's frame through a and b. It
     * then sends the result either to the BLE helper when the flag is set, or to setPfWf
     * otherwise. Returns null when native code is unavailable, and twelve -1 values when no base
     * building is loaded.
     */
    public static synchronized double[] a(boolean isGpsInfoExit, BDLocation bdLoc) {
        if (!a()) {
            return null;
        }
        d buildingBase = com.baidu.location.indoor.mapversion.b.a.a().c();
        double[] res = new double[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        if (buildingBase != null) {
            double x1 = buildingBase.a(bdLoc.getLongitude());
            double y1 = buildingBase.b(bdLoc.getLatitude());

            if (isGpsInfoExit) {
                String floor = m.b(2);
                if (floor != null && !"".equals(floor)) {
                    // Keeps only the text before the first underscore, so "F3_x" becomes "F3". A
                    // value starting with "_" yields an empty string, which the next check turns
                    // into "unknow".
                    floor = floor.split("_")[0];
                }
                if (floor == null || "".equals(floor)) {
                    floor = "unknow";
                }
                String spid = f.a().e();
                if (spid == null || "".equals(spid)) {
                    spid = "unknow";
                }
                floor.toUpperCase();
                int signalSize = m.a(2);
                String indoorBuildingid = bdLoc.getBuildingName();
                if (indoorBuildingid == null || "".equals(indoorBuildingid)) {
                    indoorBuildingid = "unknown";
                }
                // Arguments bind to the helper by position: accuracy goes to locatedFloor, floor
                // to buildingId, spid to floor, and the building name to indoor_spid.
                res = a(x1, y1, bdLoc.getRadius(), bdLoc.getAcc(),
                        floor, spid, System.currentTimeMillis(), signalSize, indoorBuildingid);

                if (res[0] == 0) {
                    res[1] = buildingBase.c(res[1]);
                    res[2] = buildingBase.d(res[2]);
                }

            } else {
                // Without BLE data, the projected position is sent to setPfWf together with the
                // constant 8 and the current time.
                nativeLock.lock();
                try {
                    res = IndoorJni.setPfWf(x1, y1, 8, System.currentTimeMillis());
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    nativeLock.unlock();
                }

                if (res[0] == 0) {
                    res[1] = buildingBase.c(res[1]);
                    res[2] = buildingBase.d(res[2]);
                }
            }
        }
        return res;
    }

    /**
     * Initialises the native state under the lock; any Throwable is printed and swallowed.
     */
    public static void b() {
        if (!a()) {
            return;
        }

        nativeLock.lock();

        try {
            IndoorJni.initPf();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            nativeLock.unlock();
        }
    }

    /**
     * Resets the native state under the lock; any Throwable is printed and swallowed.
     */
    public static void c() {
        if (!a()) {
            return;
        }

        nativeLock.lock();

        try {
            IndoorJni.resetPf();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            nativeLock.unlock();
        }
    }

}
