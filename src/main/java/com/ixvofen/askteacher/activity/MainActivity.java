/*
 * Hosts the two main tabs and, on every creation, runs a three-step startup sync with the server:
 * categories, then server settings, then the car master list. Each step's handler starts the next
 * step whether its request succeeded, failed or returned bad data. The last step tells each
 * attached tab fragment that implements LaunchListener that startup is done. Results from child
 * screens (city choice, camera, gallery) arrive in onActivityResult and are routed by request code
 * either to saving the city or to caching and uploading an avatar. Tab switching goes through the
 * nested TabManager, kept in a static field so fragments can reach it.
 */
package com.ixvofen.askteacher.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.client.AsyncHttpHeaderClient;
import com.ixvofen.askteacher.database.AccountDBTask;
import com.ixvofen.askteacher.database.CarMasterDBTask;
import com.ixvofen.askteacher.database.QuestionTypeDBTask;
import com.ixvofen.askteacher.entity.MessageEntity;
import com.ixvofen.askteacher.entity.QuestionTypeDBEntity;
import com.ixvofen.askteacher.entity.UserEntity;
import com.ixvofen.askteacher.fragment.ConvertUriToCachePathAsyncTaskFragment;
import com.ixvofen.askteacher.fragment.HomePageFragment;
import com.ixvofen.askteacher.fragment.MineFragment;
import com.ixvofen.askteacher.fragment.MineFragmentRoot;
import com.ixvofen.askteacher.listener.LaunchListener;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.support.settinghelper.SharedPreferenceHelper;
import com.ixvofen.askteacher.utils.AccountHttpUtils;
import com.ixvofen.askteacher.utils.SettingHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 主页面：“首页”和“我的”两个标签，启动时与服务器同步分类、设置和车师傅列表
 */
public class MainActivity extends ActionBarActivity {

    /**
     * Each tag is also the visible tab text and the fragment tag used to find restored fragments.
     */
    public static final String TAB_HOME = "首页";
    public static final String TAB_MINE = "我的";
    private static final String API_HOST = "http://askedu.api.askteacher.example";
    /**
     * Each key is copied from the setting reply into SettingHelper; a missing key is stored as an
     * empty string.
     */
    private static final String[] SETTING_KEYS = {"find_school", "find_teacher", "teacher_communication"};

    /**
     * 切换标签的 Fragment；MineFragmentRoot 通过它切到“我的”
     */
    public static TabManager mTabManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registers with the application's activity list so finishActivity can remove it later.
        CarMasterApplication.getInstance().setActivity(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Tabs must be added before onTabChanged so restored fragments are found and hidden first.
        // The saved tag then decides which tab shows, defaulting to the home tab on a fresh start.
        mTabManager = new TabManager(this, R.id.realtabcontent);
        mTabManager.addTab(TAB_HOME, (TextView) findViewById(R.id.tab_home), HomePageFragment.class);
        mTabManager.addTab(TAB_MINE, (TextView) findViewById(R.id.tab_mine), MineFragmentRoot.class);
        String tab = savedInstanceState == null ? null : savedInstanceState.getString("tab");
        mTabManager.onTabChanged(tab == null ? TAB_HOME : tab);

        // Starts the sync chain; steps two and three run from the HTTP callbacks, not from here.
        syncCategory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CarMasterApplication.getInstance().setCurrentRunningActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears only its own entry, so an activity that resumed in between keeps its value.
        if (CarMasterApplication.getInstance().getCurrentRunningActivity() == this) {
            CarMasterApplication.getInstance().setCurrentRunningActivity(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can reopen the same tab after recreation.
        outState.putString("tab", mTabManager.getCurrentTag());
    }

    /**
     * 同步第 1 步：问题分类，版本变化时保存
     */
    private void syncCategory() {
        QuestionTypeDBEntity stored = QuestionTypeDBTask.getQuestionTypeDBEntity();
        // A missing row or version becomes the empty string, so any non-empty version from the
        // server counts as new and is saved.
        final String storedVersion = stored == null || stored.getCategory_version() == null
                ? "" : stored.getCategory_version();
        RequestParams params = new RequestParams();
        params.put("version", storedVersion);
        AsyncHttpHeaderClient.newInstance().post(API_HOST + "/category/list", params, new SyncHandler() {
            @Override
            void onData(String data) {
                JSONObject object = JSON.parseObject(data);
                String version = object.getString("version");
                String categoryJson = object.getString("category");
                // Example: stored version "3", server replies version "4" with a category array,
                // so the row is replaced and the category maps rebuilt. A reply with version "3",
                // or one missing either field, changes nothing.
                if (version != null && categoryJson != null && !version.equals(storedVersion)) {
                    QuestionTypeDBTask.addOrUpdateQuestionType(new QuestionTypeDBEntity(version, categoryJson));
                    // Must follow the database write, because updateCategories reads the stored
                    // row back.
                    CarMasterApplication.getInstance().updateCategories();
                    AppLogger.i("分类已更新，版本：" + version);
                }
            }

            @Override
            void next() {
                syncSetting();
            }
        });
    }

    /**
     * 同步第 2 步：服务器设置（精彩问答的三个链接）
     */
    private void syncSetting() {
        AsyncHttpHeaderClient.newInstance().post(API_HOST + "/setting/get", null, new SyncHandler() {
            @Override
            void onData(String data) {
                JSONObject object = JSON.parseObject(data);
                for (String key : SETTING_KEYS) {
                    String value = object.getString(key);
                    // Every key is written on each successful reply, so a key the server drops is
                    // cleared rather than kept.
                    SettingHelper.setEditor(MainActivity.this, key, value == null ? "" : value);
                }
            }

            @Override
            void next() {
                syncCarMaster();
            }
        });
    }

    /**
     * 同步第 3 步：车师傅列表，然后通知显示中的页面
     */
    private void syncCarMaster() {
        AsyncHttpHeaderClient.newInstance().post(API_HOST + "/user/car_master", null, new SyncHandler() {
            @Override
            void onData(String data) {
                // The data string is stored as received, before HomePageFragment.setupListView
                // runs, so that setup comes after the write.
                CarMasterDBTask.addOrUpdateCarMasterList(data);
                HomePageFragment.setupListView(MainActivity.this);
            }

            @Override
            void next() {
                notifyLaunch();
            }
        });
    }

    private void notifyLaunch() {
        // The chain can finish after the user has left; a finishing activity skips notifying its
        // fragments.
        if (isFinishing()) {
            return;
        }
        for (Fragment fragment : mTabManager.getFragments()) {
            // Only fragments that exist, are attached and have a view are notified. A tab never
            // opened has no fragment in getFragments.
            if (fragment instanceof LaunchListener && fragment.isAdded() && fragment.getView() != null) {
                ((LaunchListener) fragment).onLaunch();
            }
        }
    }

    /**
     * 解析 MessageEntity 回复，result 为 true 时把 data 交给 onData；无论成败最后调用 next
     */
    private abstract class SyncHandler extends AsyncHttpResponseHandler {

        /**
         * A JSONException thrown here is caught in onSuccess, so the chain still advances.
         */
        abstract void onData(String data) throws JSONException;

        abstract void next();

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            try {
                String content = new String(bytes, "UTF-8");
                AppLogger.i("启动同步：" + content);
                MessageEntity message = JSON.parseObject(content, MessageEntity.class);
                // Bytes are decoded as UTF-8. A false result or empty data skips onData, with
                // nothing beyond the log line above.
                if (message != null && message.getResult() && !TextUtils.isEmpty(message.getData())) {
                    onData(message.getData());
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Placed outside the try so an encoding or JSON error still moves on to the next step.
            next();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            AppLogger.i("启动同步失败：" + statusCode);
            next();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case HomePageFragment.LOCATION_CITY:
                // Only the "city_name" extra is checked, not resultCode. The city selector sets
                // both extras together with RESULT_OK.
                if (data != null && data.hasExtra("city_name")) {
                    updateSelectedCity(data.getStringExtra("city_code"), data.getStringExtra("city_name"));
                }
                break;
            case MineFragment.CAMERA_SHOOT:
                // The camera case reads the stored MineFragment.imageFileUri and ignores the
                // intent. The gallery cases below take the URI from the returned data.
                if (resultCode == RESULT_OK && MineFragment.imageFileUri != null) {
                    cacheAvatar(MineFragment.imageFileUri);
                }
                break;
            case MineFragment.PIC_RESULT:
            case MineFragment.PIC_RESULT_KK:
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    cacheAvatar(data.getData());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 保存选择的城市；登录的账号还没有城市时也作为账号的城市上传
     */
    private void updateSelectedCity(String cityCode, String cityName) {
        // Null code or name is stored as an empty string, so the preference always holds a string.
        SharedPreferenceHelper.setEditor(this, "city_code", cityCode == null ? "" : cityCode);
        SharedPreferenceHelper.setEditor(this, "city_name", cityName == null ? "" : cityName);
        // The database write comes before updateAccount, which replaces the application's account
        // with the row read back; only then is the city sent to the server.
        if (CarMasterApplication.getInstance().checkUserIsLogin() && !TextUtils.isEmpty(cityCode)) {
            UserEntity user = CarMasterApplication.getAccount();
            if (user.getCity() == null || user.getCity().length() == 0) {
                user.setCity(cityCode);
                AccountDBTask.addOrUpdateAccount(user);
                CarMasterApplication.updateAccount();
                AccountHttpUtils.updateUserCity(cityCode);
            }
        }
        // Runs for every result, signed in or not, so the home page shows the chosen name even
        // when the account is left alone.
        HomePageFragment.updateCity(cityName);
    }

    /**
     * 把拍照或相册的图片复制到缓存目录，再作为头像上传
     */
    private void cacheAvatar(Uri uri) {
        ConvertUriToCachePathAsyncTaskFragment fragment = ConvertUriToCachePathAsyncTaskFragment.newInstance(uri);
        fragment.setOnCacheSuccessListener(new ConvertUriToCachePathAsyncTaskFragment.OnCacheSuccessListener() {
            @Override
            public void onCacheSucceed(String filePath) {
                MineFragment.updateAvatar("file://" + filePath);
            }
        });
        // Added without a container, as a fragment with no view. commitAllowingStateLoss lets this
        // run from onActivityResult even after state was saved.
        getSupportFragmentManager().beginTransaction().add(fragment, "").commitAllowingStateLoss();
    }

    /**
     * 标签切换：每个标签一个 Fragment，切换时隐藏旧的、显示（必要时先添加）新的。
     * 标签栏是布局里的两个 TextView（tab_home、tab_mine）
     */
    public static class TabManager implements TabHost.OnTabChangeListener {
        /**
         * mTabs keeps insertion order. getFragments reports fragments in that order, and selection
         * flags are updated in that order too.
         */
        private final ActionBarActivity mActivity;
        private final int mContainerId;
        private final Map<String, TabInfo> mTabs = new LinkedHashMap<String, TabInfo>();
        /**
         * The tab currently shown; null until the first onTabChanged.
         */
        private TabInfo mLastTab;

        static final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final TextView tabView;
            /**
             * Created on first selection, or taken from the fragment manager after a restore.
             */
            private Fragment fragment;

            TabInfo(String tag, Class<?> clss, TextView tabView) {
                this.tag = tag;
                this.clss = clss;
                this.tabView = tabView;
            }
        }

        TabManager(ActionBarActivity activity, int containerId) {
            mActivity = activity;
            mContainerId = containerId;
        }

        void addTab(final String tag, TextView tabView, Class<?> clss) {
            TabInfo info = new TabInfo(tag, clss, tabView);
            // 恢复状态时 Fragment 已经存在：先隐藏，由 onTabChanged 决定显示哪个
            info.fragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
            // Every restored fragment is hidden here. onTabChanged later shows the selected one in
            // a transaction committed after this one, so the two apply in that order.
            if (info.fragment != null && !info.fragment.isHidden()) {
                mActivity.getSupportFragmentManager().beginTransaction().hide(info.fragment).commit();
            }
            mTabs.put(tag, info);
            tabView.setText(tag);
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks reuse onTabChanged, so a tab click and a restore follow the same
                    // path.
                    onTabChanged(tag);
                }
            });
        }

        String getCurrentTag() {
            return mLastTab == null ? null : mLastTab.tag;
        }

        List<Fragment> getFragments() {
            List<Fragment> list = new ArrayList<Fragment>();
            for (TabInfo info : mTabs.values()) {
                if (info.fragment != null) {
                    list.add(info.fragment);
                }
            }
            return list;
        }

        @Override
        public void onTabChanged(String tabId) {
            TabInfo newTab = mTabs.get(tabId);
            // An unknown tag is ignored, leaving the current tab and the action bar unchanged.
            if (newTab == null) {
                return;
            }
            // Reselecting the current tab skips the transaction but still refreshes the selected
            // state and the action bar below.
            if (mLastTab != newTab) {
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                if (mLastTab != null && mLastTab.fragment != null) {
                    ft.hide(mLastTab.fragment);
                }
                if (newTab.fragment == null) {
                    // Fragment.instantiate needs a public no-argument constructor on the tab
                    // class. The tag passed to add is what addTab looks up after a restore.
                    newTab.fragment = Fragment.instantiate(mActivity, newTab.clss.getName());
                    ft.add(mContainerId, newTab.fragment, newTab.tag);
                } else {
                    ft.show(newTab.fragment);
                }
                mLastTab = newTab;
                // commitAllowingStateLoss lets a switch that arrives after state saving go through
                // instead of throwing.
                ft.commitAllowingStateLoss();
            }
            for (TabInfo info : mTabs.values()) {
                // Only the view of newTab ends up selected; every other tab view is cleared.
                info.tabView.setSelected(info == newTab);
            }
            // “我的”页面有自己的 Toolbar
            ActionBar actionBar = mActivity.getSupportActionBar();
            if (actionBar != null) {
                if (TAB_MINE.equals(tabId)) {
                    actionBar.hide();
                } else {
                    actionBar.show();
                }
            }
        }
    }
}
