/*
 * Runs one step of the smoothing loop: it moves y's smoothed point by the correction from y, and
 * publishes a copy of the last fix at that point when the correction is not tiny and y's interval
 * has passed. It then reposts o after a fixed 450 ms.
 */
package com.baidu.location.indoor;

import com.baidu.location.BDLocation;

class z implements Runnable {
    final y smoother;

    z(y smoother) {
        this.smoother = smoother;
    }

    public void run() {
        y.b delta = smoother.a(smoother.e);
        if (delta != null && smoother.a != null) {
            smoother.e = smoother.e.b(delta);
            long current = System.currentTimeMillis();
            if (!delta.b(2E-006D) && current - smoother.k > smoother.b) {
                BDLocation location = new BDLocation(smoother.c);
                location.setLatitude(smoother.e.a);
                location.setLongitude(smoother.e.b);
                smoother.a.a(location);
                smoother.k = current;
            }
        }

        smoother.m.postDelayed(smoother.o, 450L);
    }
}
