/*
 * Stand-in for the AMap location SDK (not served): not the real location service. The "fix" is a
 * city taken from a setting: the Java system property "amap.city", else the default
 * SharedPreferences key "amap_city", both of the form "<cityCode>,<cityName>" (e.g. "010,北京市").
 * With no setting there is no fix and the listener is never called.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

/**
 * Gives the city set for the stand-in to a listener, on the main thread.
 */
public class LocationManagerProxy {

    private static final String CITY_PROPERTY = "amap.city";
    private static final String CITY_PREFERENCE = "amap_city";

    private final Context mContext;
    private AMapLocationListener mListener;

    private LocationManagerProxy(Context context) {
        mContext = context.getApplicationContext();
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    /**
     * Posts one fix for the set city to the main looper, given to the listener unless it was removed by
     * then; does nothing when no city is set. The interval and distance have no effect here.
     */
    public void requestLocationData(String provider, long minTime, float minDistance,
                                    final AMapLocationListener listener) {
        final AMapLocation location = readCity(provider);
        mListener = listener;
        if (location == null || listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener == listener) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }

    /** The listener gets no more fixes. */
    public void removeUpdates(AMapLocationListener listener) {
        if (mListener == listener) {
            mListener = null;
        }
    }

    /** Releases the proxy; it gives no more fixes. */
    public void destroy() {
        mListener = null;
    }

    /**
     * The stand-in has no GPS: the setting is the only source either way.
     */
    public void setGpsEnable(boolean enable) {
    }

    private AMapLocation readCity(String provider) {
        String setting = System.getProperty(CITY_PROPERTY);
        if (setting == null || setting.trim().length() == 0) {
            setting = PreferenceManager.getDefaultSharedPreferences(mContext).getString(CITY_PREFERENCE, null);
        }
        if (setting == null || setting.trim().length() == 0) {
            return null;
        }
        String[] parts = setting.split(",", 2);
        return new AMapLocation(provider, parts[0].trim(), parts.length > 1 ? parts[1].trim() : "");
    }
}
