/*
 * Looks up a city's name from its code in a JSON list read from the app's assets. The list is
 * parsed on first use and kept for later calls.
 */
package com.ixvofen.askteacher.utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.ixvofen.askteacher.entity.GDCityEntiry;

import java.io.IOException;
import java.util.List;

/**
 * 城市编码与名称（assets/citys_gd.txt，JSON 列表 [{"code":"..","name":".."}]）
 */
public class GDCityUtils {

    // 读过一次后保留
    private static List<GDCityEntiry> cityList;

    /**
     * The name of the city with this code; "" for a null or unknown code.
     */
    public static String getCityNameByCode(Context context, String code) {
        if (code == null || code.length() == 0) {
            return "";
        }
        // If the list could not be loaded, every lookup falls through to "".
        List<GDCityEntiry> list = getCityList(context);
        if (list != null) {
            for (GDCityEntiry city : list) {
                // A linear scan that returns the first city with a matching code.
                if (code.equals(city.getCode())) {
                    return city.getName() == null ? "" : city.getName();
                }
            }
        }
        return "";
    }

    /**
     * Synchronized so that concurrent first calls parse the file only once.
     */
    private static synchronized List<GDCityEntiry> getCityList(Context context) {
        if (cityList == null) {
            try {
                String json = StringUtils.inputStream2String(context.getAssets().open("citys_gd.txt"));
                cityList = JSON.parseArray(json, GDCityEntiry.class);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                // not a JSON list
                e.printStackTrace();
            }
        }
        return cityList;
    }
}
