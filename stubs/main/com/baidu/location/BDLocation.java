/*
 * Plain holder of a location fix whose package-private fields this package's LocationClient fills;
 * the copy constructor copies all seven.
 */
package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's fix, which no registry here serves: only the members that
 * this project's code calls.
 */
public class BDLocation {

    double latitude;
    double longitude;
    float radius;
    float acc;
    String buildingName;
    int locType;
    String locTypeDescription;

    public BDLocation() {
    }

    public BDLocation(BDLocation other) {
        latitude = other.latitude;
        longitude = other.longitude;
        radius = other.radius;
        acc = other.acc;
        buildingName = other.buildingName;
        locType = other.locType;
        locTypeDescription = other.locTypeDescription;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getAcc() {
        return acc;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public int getLocType() {
        return locType;
    }

    public String getLocTypeDescription() {
        return locTypeDescription;
    }
}
