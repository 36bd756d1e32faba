package com.baidu.location.indoor;

import com.baidu.location.BDLocation;

class z implements Runnable {
    final y a;

    z(y smoother) {
        a = smoother;
    }

    public void run() {
        y.b delta = a.a(a.e);
        if (delta != null && a.a != null) {
            a.e = a.e.b(delta);
            long current = System.currentTimeMillis();
            // This publishes only if the step is not under 2e-6 on both axes and more than b ms
            // have passed since the last publish.
            if (!delta.b(2E-006D) && current - a.k > a.b) {
                BDLocation location = new BDLocation(a.c);
                location.setLatitude(a.e.a);
                location.setLongitude(a.e.b);
                a.a.a(location);
                a.k = current;
            }
        }

        a.m.postDelayed(a.o, 450L);
    }
}
