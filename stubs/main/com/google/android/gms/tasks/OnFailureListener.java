package com.google.android.gms.tasks;

/** Stand-in for Google Play services' task listener: the Play services app can't run here. */
public interface OnFailureListener {

    void onFailure(Exception e);
}
