/*
 * The asset is parsed once into cityList, and the list adapter mirrors its order, so a tapped
 * position indexes straight back into it. The toolbar title depends on the boolean extra
 * "location_city".
 */
package com.ixvofen.askteacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.entity.GDCityEntiry;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks one city from assets/citys_gd.txt; a tap returns RESULT_OK with the extras "city_code"
 * and "city_name" and closes.
 */
public class FocusCitySelectorNewActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Never null after initData. It stays empty when the asset is missing or its JSON is bad,
     * which gives an empty list on screen.
     */
    private List<GDCityEntiry> cityList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_focus_city_selector_new);

        initToolBar();
        initData();
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // 从首页过来时是切换所在城市
        if (getIntent().getBooleanExtra("location_city", false)) {
            toolbar.setTitle(getString(R.string.title_activity_location_city_selector));
        } else {
            toolbar.setTitle(getString(R.string.title_activity_user_city_selector));
        }
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    private void initData() {
        try {
            // An unreadable asset or invalid JSON is only logged, leaving cityList null for the
            // fallback below.
            InputStream is = getResources().getAssets().open("citys_gd.txt");
            String cityString = StringUtils.inputStream2String(is);
            cityList = JSON.parseArray(cityString, GDCityEntiry.class);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (cityList == null) {
            cityList = new ArrayList<GDCityEntiry>();
        }

        // Names are copied in cityList order, so adapter position i is cityList.get(i).
        List<String> cityNames = new ArrayList<String>();
        for (GDCityEntiry city : cityList) {
            cityNames.add(city.getName());
        }
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cityNames));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position matches cityList because the adapter holds the same items in the same order,
        // with no header rows added.
        GDCityEntiry city = cityList.get(position);
        AppLogger.i("选择城市：" + city.getName() + " " + city.getCode());
        Intent intent = new Intent();
        intent.putExtra("city_code", city.getCode());
        intent.putExtra("city_name", city.getName());
        // The result is set before finishing so it reaches the caller's onActivityResult.
        // MainActivity reads "city_code" and "city_name" from it.
        setResult(RESULT_OK, intent);
        CarMasterApplication.finishActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes without setting a result, so the caller gets the default
            // cancelled result with no extras.
            CarMasterApplication.finishActivity(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
