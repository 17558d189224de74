/*
 * Lets the user pick cities from a JSON list in the citys_gd.txt asset and returns the chosen city
 * codes as one comma-separated string. cityArrayStr carries the incoming selection from the
 * "city_array_str" extra to the adapter. Done reads back the ListView's own checked positions
 * through getListCheckedItemIds. The result goes to the caller under "check_array" with result
 * code SELECT_CITY. The "single_select" extra changes only the toolbar title; the list still
 * allows multiple choices.
 */
package com.ixvofen.askteacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.adapter.FocusCityAdapter;
import com.ixvofen.askteacher.entity.GDCityEntiry;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FocusCitySelectorActivity extends BaseActivity {
    /**
     * Result code the caller matches to read "check_array".
     */
    public static final int SELECT_CITY = 39270;
    private ListView listView;
    private List<GDCityEntiry> cityList;

    /**
     * Starts empty, so with no extra the adapter gets an empty selection string.
     */
    private String cityArrayStr = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_focus_city_selector);

        initToolBar();
        initData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("city_array_str",cityArrayStr);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        cityArrayStr = savedInstanceState.getString("city_array_str");
    }

    private void initView(List<GDCityEntiry> cityList){
        listView = (ListView) findViewById(R.id.list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final FocusCityAdapter adapter = new FocusCityAdapter(getApplicationContext(), cityList,cityArrayStr,listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In CHOICE_MODE_MULTIPLE the ListView toggles the row's checked state itself;
                // this only asks the adapter to redraw rows so they reflect it.
                adapter.notifyDataSetChanged();
            }
        });
    }


    private void initData() {
        if(getIntent().hasExtra("city_array_str")){
            cityArrayStr = getIntent().getStringExtra("city_array_str");
        }

        try {
            // An IOException from a missing or unreadable asset is only printed, and a null or
            // empty parse skips initView. Either way listView stays null and Done does nothing.
            InputStream is         = getResources().getAssets().open("citys_gd.txt");
            String      cityString = StringUtils.inputStream2String(is);
            cityList = JSON.parseArray(cityString, GDCityEntiry.class);
            if(null != cityList&&cityList.size()>0){
                initView(cityList);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if(getIntent().hasExtra("single_select")){
            toolbar.setTitle(getString(R.string.title_activity_user_city_selector));
        }else {
            toolbar.setTitle(getString(R.string.title_activity_focus_city_selector));
        }

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_focus_city_selector, menu);
        return true;
    }

    protected String[] getListCheckedItemIds() {
        // Sized for the case of every row checked, then trimmed. With 5 rows and rows 1 and 3
        // checked, count ends at 2 and a 2-element copy holding those codes in list order is
        // returned. With all rows checked no copy is made.
        String[] itemIds = new String[listView.getCount()];
        int count = 0;
        for (int i = 0; i < listView.getCount(); i++) {
            if (listView.isItemChecked(i)&&cityList!=null) {
                itemIds[count++] = cityList.get(i).getCode();
            }
        }
        if (count != listView.getCount()) {
            String[] tmpIds = new String[count];
            System.arraycopy(itemIds, 0, tmpIds, 0, count);
            itemIds = tmpIds;
        }
        return itemIds;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_done) {
            if(listView!=null){
                String result = "";
                String[] checkArray = getListCheckedItemIds();
                AppLogger.i("选中总数的长度：" + checkArray.length);
                for (int i = 0; i < checkArray.length; i++) {
                    result+= checkArray[i] + ",";
                }
                // Strips the trailing comma, so codes a and b give "a,b"; with nothing checked the
                // result stays "" and is still returned.
                if (result.length() > 0) {
                    result = result.substring(0, result.length() - 1);
                }
                cityArrayStr = result;
                AppLogger.i("选中的内容：" + result);

                Intent intent = new Intent();
                intent.putExtra("check_array",result);
                setResult(SELECT_CITY,intent);
                CarMasterApplication.finishActivity(this);
            }

            return true;
        }
        if (id == android.R.id.home) {
            CarMasterApplication.finishActivity(this);
        }
        return super.onOptionsItemSelected(item);
    }


}
