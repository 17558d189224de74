/*
 * Lists every question category held by the application as a checkable list, pre-checked from the
 * account's followed categories, and saves the checked set when Done is pressed. Check state lives
 * in FocusCategoryListAdapter's static isSelected map keyed by category id. Row clicks toggle the
 * checkbox and write into that map, and getCheckedString reads it back. It extends
 * ActionBarActivity directly, so BaseActivity's theme, orientation and analytics hooks do not run
 * here.
 */
package com.ixvofen.askteacher.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.adapter.FocusCategoryListAdapter;
import com.ixvofen.askteacher.database.AccountDBTask;
import com.ixvofen.askteacher.entity.QuestionType;
import com.ixvofen.askteacher.entity.UserEntity;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.utils.AccountHttpUtils;
import com.ixvofen.askteacher.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FocusCategorySelectorActivity extends ActionBarActivity {
    private ListView lv_category_selector;
    private FocusCategoryListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_selector);
        initToolBar();
        initView();
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_activity_category_selectory));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    private void initView() {
        Map<Integer, QuestionType> map = CarMasterApplication.getInstance().getNest();
        // Row positions index this list, so it must be the same list passed to the adapter; its
        // order is whatever the map's values() iteration yields.
        final List<QuestionType> mapValuesList = new ArrayList<QuestionType>(map.values());

        adapter = new FocusCategoryListAdapter(this, mapValuesList,CarMasterApplication.getAccount().getFollow_category());

        lv_category_selector = (ListView) findViewById(R.id.lv_category_selector);
        lv_category_selector.setAdapter(adapter);
        lv_category_selector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Relies on the adapter having stored a ViewHolder as each row view's tag.
                FocusCategoryListAdapter.ViewHolder holder = (FocusCategoryListAdapter.ViewHolder) view.getTag();
                holder.cb.toggle();
                FocusCategoryListAdapter.getIsSelected().put(mapValuesList.get(position).getId(),holder.cb.isChecked());
                if (holder.cb.isChecked()) {
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_category_selectory, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_done) {
            AppLogger.i("用户选择：" + adapter.getCheckedString());
            // With a non-empty selection, Done writes it to the in-memory account, persists it
            // through AccountDBTask, refreshes the application's account, sends it to the server,
            // then closes. Otherwise a toast is shown and the screen stays open.
            if(adapter.getCheckedString()!=null&&adapter.getCheckedString().length()>0){
                UserEntity user = CarMasterApplication.getAccount();
                user.setFollow_category(adapter.getCheckedString());
                AccountDBTask.addOrUpdateAccount(user);
                CarMasterApplication.updateAccount();
                AccountHttpUtils.updateExpertInfo(getApplicationContext(),adapter.getCheckedString());
                CarMasterApplication.finishActivity(this);
            }else {
                ToastUtils.showShort("您还没有关注城市");
            }

            return true;
        }
        if(id == android.R.id.home){
            CarMasterApplication.finishActivity(this);
        }

        return super.onOptionsItemSelected(item);
    }
}
