package com.google.android.gms.location;

import android.app.Activity;

/** Stand-in for Google Play services' location entry point: the Play services app can't run here. */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
