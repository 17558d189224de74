/*
 * Stand-in for the AMap location SDK (not served): the location comes from a setting, not the real
 * service. See LocationManagerProxy.
 */
package com.amap.api.location;

import android.location.Location;

/**
 * A fix with the city it lies in. The stand-in has no coordinates (latitude and longitude are 0).
 */
public class AMapLocation extends Location {

    private final String mCityCode;
    private final String mCity;
    private final AMapLocException mException;

    AMapLocation(String provider, String cityCode, String city) {
        super(provider);
        mCityCode = cityCode;
        mCity = city;
        mException = new AMapLocException(0);
    }

    /** The city code, as in assets/citys_gd.txt (e.g. "010"). */
    public String getCityCode() {
        return mCityCode;
    }

    /** The city name (e.g. "北京市"). */
    public String getCity() {
        return mCity;
    }

    public AMapLocException getAMapException() {
        return mException;
    }
}
