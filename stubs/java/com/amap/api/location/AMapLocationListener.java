/*
 * Stand-in for the AMap location SDK (not served): the location comes from a setting, not the real
 * service. See LocationManagerProxy.
 */
package com.amap.api.location;

import android.location.LocationListener;

/**
 * Receives the fixes that {@link LocationManagerProxy#requestLocationData} asked for.
 */
public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation location);
}
