/*
 * Smooths a stream of location fixes. a(BDLocation) records each fix, and a(b) computes a
 * correction that pulls the smoothed point e toward the latest fix using the current residual, the
 * running sum of residuals and the previous change in residual. a(listener) starts a Handler loop
 * by posting o; each step of z applies that correction and hands the published fixes to the
 * listener. z reads e, k, b, c and the listener directly. b() clears the filter state so that the
 * next fix restarts it.
 */
package com.baidu.location.indoor;

import android.location.Location;
import android.os.Handler;

import com.baidu.location.BDLocation;

public class y {

    /**
     * z publishes a fix only after more than this many milliseconds have passed since k.
     */
    long b = 450L;  // 定位间隔
    a a;            // linstener
    BDLocation c;   // 最后位置

    // 最近一次传入的定位坐标（纬度, 经度）
    private b latest;

    // 平滑后的坐标
    b e;
    private b previousResidual = new b();
    private b g = new b();
    private b lastResidual = new b();
    private b residualSum = new b();

    /**
     * Separate copy of the fixes, which a(BDLocation) either jumps to the new fix or averages with
     * it.
     */
    BDLocation j = null;
    /**
     * Time of the last published fix; it is -1 until the first publish, so the first check always
     * passes, and b() resets it to -1.
     */
    long k = -1L;
    private boolean running = false;
    Handler m = new Handler();
    private Runnable n = new z(this);
    Runnable o = new aa(this);

    // 根据当前定位与平滑坐标的差值计算本次的修正量
    b a(b smoothed) {
        if (latest == null || smoothed == null)
            return null;
        b residual = latest.a(smoothed);

        residualSum = residualSum.b(residual);

        // This must run before previousResidual and lastResidual shift, so it is the previous
        // residual change, not the current one.
        b difference = lastResidual.a(previousResidual);

        previousResidual = new b(lastResidual);

        lastResidual = new b(residual);

        b proportional = residual.a(0.2D);
        b integral = residualSum.a(0.01D);
        b derivative = difference.a(-0.02D);

        return proportional.b(integral).b(derivative);

    }

    /**
     * Does nothing unless the loop is running; otherwise it removes pending posts of o and clears
     * the filter state.
     */
    public void a() {
        if (!running)
            return;

        running = false;

        m.removeCallbacks(o);

        b();
    }

    /**
     * Starts the loop that publishes smoothed fixes to listener.
     */
    public void a(a listener) {
        // A second call while running is ignored, so the first listener stays attached.
        if (running)
            return;

        a = listener;

        running = true;

        m.post(o);
    }

    public void a(long ms) {
        this.b = ms;
    }

    public synchronized void a(BDLocation loc) {
        double lat = loc.getLatitude();
        double lng = loc.getLongitude();

        c = loc;

        latest = new b(lat, lng);

        // The first fix after a reset seeds the smoothed point, so the first residual is zero.
        if (e == null) {
            e = new b(lat, lng);
        }

        if (j == null) {
            j = new BDLocation(loc);
        } else {
            double lat1 = j.getLatitude();
            double lng1 = j.getLongitude();
            double lat2 = loc.getLatitude();
            double lng2 = loc.getLongitude();

            float[] result = new float[2];
            Location.distanceBetween(lat1, lng1, lat2, lng2, result);
            // 相距超过10米直接采用新位置，否则取两点的中点
            if (result[0] > 10.0f) {
                j.setLatitude(lat2);
                j.setLongitude(lng2);
            } else {
                j.setLatitude((lat1 + lat2) / 2D);
                j.setLongitude((lng1 + lng2) / 2D);
            }
        }

    }

    public void b() {
        k = -1L;
        e = null;
        latest = null;
        previousResidual = new b();
        g = new b();
        lastResidual = new b();
        residualSum = new b();
    }

    public boolean c() {
        return running;
    }

    class b {
        public double a;
        public double b;

        public b() {
            a = 0.0D;
            b = 0.0D;
        }

        public b(double x, double y) {
            this.a = x;
            this.b = y;
        }

        public b(b v) {
            a = v.a;
            b = v.b;
        }

        public b a(double s) {
            return new b(a * s, b * s);
        }

        public b a(b v) {
            return new b(a - v.a, b - v.b);
        }

        public b b(b v) {
            return new b(a + v.a, b + v.b);
        }

        /**
         * True only when both components are non-zero and strictly below d in magnitude; an exact
         * zero in either component makes it false.
         */
        public boolean b(double d) {
            double ax = Math.abs(a);
            double ay = Math.abs(b);
            return ax > 0.0D && ax < d && ay > 0.0D && ay < d;
        }
    }

    public static interface a {
        public abstract void a(BDLocation loc);
    }
}
