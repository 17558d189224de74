/*
 * Stand-in for the AMap location SDK (not served): not the real location service. The "fix" is a
 * city taken from a setting: the Java system property "amap.city", else the default
 * SharedPreferences key "amap_city", both of the form "<cityCode>,<cityName>" (e.g. "010,北京市";
 * a code or a name alone is completed from assets/citys_gd.txt). With no setting there is no fix
 * and the listener is never called.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives the city set for the stand-in to a listener, on the main thread.
 */
public class LocationManagerProxy {

    private static final String CITY_PROPERTY = "amap.city";
    private static final String CITY_PREFERENCE = "amap_city";
    private static final String CITY_ASSET = "citys_gd.txt";

    private final Context mContext;

    private LocationManagerProxy(Context context) {
        mContext = context.getApplicationContext();
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    /**
     * Posts one fix for the set city to the main looper; does nothing when no city is set.
     * The interval and distance have no effect here.
     */
    public void requestLocationData(String provider, long minTime, float minDistance,
                                    final AMapLocationListener listener) {
        final AMapLocation location = readCity(provider);
        if (location == null || listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLocationChanged(location);
            }
        });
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
        String code = parts[0].trim();
        String name = parts.length > 1 ? parts[1].trim() : "";

        // The app's city list decides the names that go with the codes.
        JSONArray cities = readCityList();
        if (cities != null) {
            JSONObject byCode = null;
            JSONObject byName = null;
            String wantedName = name.length() > 0 ? name : code;
            for (int i = 0; i < cities.size(); i++) {
                JSONObject city = cities.getJSONObject(i);
                if (byCode == null && code.equals(city.getString("code"))) {
                    byCode = city;
                }
                if (byName == null && wantedName.equals(city.getString("name"))) {
                    byName = city;
                }
            }
            JSONObject match = byCode != null ? byCode : byName;
            if (match != null) {
                code = match.getString("code");
                name = match.getString("name");
            }
        }
        return new AMapLocation(provider, code, name);
    }

    /**
     * The JSON list of {code, name} in assets/citys_gd.txt, or null when it is missing or unreadable.
     */
    private JSONArray readCityList() {
        InputStream in = null;
        try {
            in = mContext.getAssets().open(CITY_ASSET);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return JSON.parseArray(out.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
