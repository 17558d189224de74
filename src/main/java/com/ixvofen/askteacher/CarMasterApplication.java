/*
 * Process-wide state holder created before any screen. onCreate sets up the image loader and the
 * push service, then loads the signed-in account from the database. The account and unread state
 * are static fields that any screen can read. The unread entity is read lazily from shared
 * preferences as JSON and written back on every set. Opened activities live in one static list
 * that is locked on the list itself. The two question-category maps are rebuilt together under the
 * instance lock, so getNest and getFlat always hand out a matching pair.
 */
package com.ixvofen.askteacher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.igexin.sdk.PushManager;
import com.ixvofen.askteacher.database.AccountDBTask;
import com.ixvofen.askteacher.database.QuestionTypeDBTask;
import com.ixvofen.askteacher.entity.QuestionType;
import com.ixvofen.askteacher.entity.QuestionTypeDBEntity;
import com.ixvofen.askteacher.entity.UnreadEntity;
import com.ixvofen.askteacher.entity.UserEntity;
import com.ixvofen.askteacher.support.settinghelper.SharedPreferenceHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用：缓存登录账号、未读消息、打开的页面和问题分类
 */
public class CarMasterApplication extends Application {

    /**
     * Set in onCreate. getContext and getUnreadEntity return or use null until the application has
     * been created.
     */
    private static CarMasterApplication instance;
    // 登录的账号，未登录时为 null
    private static UserEntity account;
    // 未读消息（红点），保存在偏好 "red_point" 中
    private static UnreadEntity unreadEntity;
    private static final String KEY_RED_POINT = "red_point";

    /**
     * Shared by the instance method setActivity and the static finishActivity, so every access
     * locks on this list rather than on the application.
     */
    private static final List<Activity> activityList = new ArrayList<Activity>();
    /**
     * MainActivity sets this in onResume and clears it in onPause only while it still holds
     * itself, so a later activity's value is not wiped.
     */
    private Activity currentRunningActivity;

    // 问题分类：nest 为大类（服务器顺序），flat 为全部分类（含小类）
    // null 表示尚未从数据库构建
    private Map<Integer, QuestionType> nest;
    private Map<Integer, QuestionType> flat;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        PushManager.getInstance().initialize(this);
        // Loads the account right away, so getAccount and checkUserIsLogin answer correctly before
        // any screen asks.
        updateAccount();
    }

    public static CarMasterApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * 登录的账号，未登录时为 null
     */
    public static UserEntity getAccount() {
        return account;
    }

    /**
     * 从数据库重新读取账号
     */
    public static void updateAccount() {
        List<UserEntity> accountList = AccountDBTask.getAccountList();
        // Only the first stored row counts as the signed-in account; an empty table means signed
        // out.
        account = accountList.isEmpty() ? null : accountList.get(0);
    }

    public static void removeAccount() {
        // Clears only the in-memory copy. The database row is untouched, so a later updateAccount
        // loads it again.
        account = null;
    }

    public String getToken() {
        // Both "no account" and "account without a token" yield an empty string, never null.
        if (account == null || account.getToken() == null) {
            return "";
        }
        return account.getToken();
    }

    public boolean checkUserIsLogin() {
        return account != null;
    }

    public static UnreadEntity getUnreadEntity() {
        // Preferences are read only while the cached value is null. An empty or unparsable stored
        // string leaves it null, so the next call tries again.
        if (unreadEntity == null && instance != null) {
            String json = SharedPreferenceHelper.getSharedPreferences(instance, KEY_RED_POINT, "");
            if (!TextUtils.isEmpty(json)) {
                try {
                    unreadEntity = JSON.parseObject(json, UnreadEntity.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return unreadEntity;
    }

    public static void setUnreadEntity(UnreadEntity entity) {
        unreadEntity = entity;
        // A null entity is stored as the empty string, which getUnreadEntity treats as nothing
        // saved.
        SharedPreferenceHelper.setEditor(instance, KEY_RED_POINT,
                entity == null ? "" : JSON.toJSONString(entity));
    }

    /**
     * 记录打开的页面
     */
    public void setActivity(Activity activity) {
        synchronized (activityList) {
            // 顺便丢掉已经结束的页面
            for (int i = activityList.size() - 1; i >= 0; i--) {
                if (activityList.get(i).isFinishing()) {
                    activityList.remove(i);
                }
            }
            // The contains check stops an activity that registers twice from being listed twice.
            if (!activityList.contains(activity)) {
                activityList.add(activity);
            }
        }
    }

    /**
     * 结束页面并不再记录它
     */
    public static void finishActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (activityList) {
            activityList.remove(activity);
        }
        // Calling finish only when not already finishing lets this be used on an activity that is
        // already closing.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    public Activity getCurrentRunningActivity() {
        return currentRunningActivity;
    }

    public void setCurrentRunningActivity(Activity activity) {
        currentRunningActivity = activity;
    }

    /**
     * 大类，按服务器给出的顺序，以 id 为键
     */
    public synchronized Map<Integer, QuestionType> getNest() {
        if (nest == null) {
            // Rebuilding fills both maps, so the first call to either getter also prepares the
            // other.
            updateCategories();
        }
        return nest;
    }

    /**
     * 全部分类（大类和小类），以 id 为键
     */
    public synchronized Map<Integer, QuestionType> getFlat() {
        if (flat == null) {
            updateCategories();
        }
        return flat;
    }

    /**
     * 从保存的分类重建 nest 和 flat（保存新分类后调用）；没有保存分类时两者为空
     */
    public synchronized void updateCategories() {
        QuestionTypeDBEntity entity = QuestionTypeDBTask.getQuestionTypeDBEntity();
        Map<Integer, QuestionType> newNest = new LinkedHashMap<Integer, QuestionType>();
        Map<Integer, QuestionType> newFlat = new LinkedHashMap<Integer, QuestionType>();
        // Starts as an empty list. A missing row or blank JSON then produces two empty maps
        // instead of leaving them null, which would trigger a rebuild on every getter call.
        List<QuestionType> categories = Collections.emptyList();
        if (entity != null && !TextUtils.isEmpty(entity.getCategory_json())) {
            try {
                categories = JSON.parseArray(entity.getCategory_json(), QuestionType.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Guards against parseArray yielding null; the maps then stay empty.
        if (categories != null) {
            for (QuestionType category : categories) {
                newNest.put(category.getId(), category);
                addToFlat(newFlat, category);
            }
        }
        // Assigning fresh maps instead of clearing the old ones leaves maps already returned to
        // callers unchanged.
        nest = newNest;
        flat = newFlat;
    }

    /**
     * Depth-first, with each parent put before its children. For category 1 with children 5 and 6,
     * the flat order is 1, 5, 6. A repeated id keeps its first position but holds the later
     * object.
     */
    private static void addToFlat(Map<Integer, QuestionType> map, QuestionType category) {
        map.put(category.getId(), category);
        if (category.getChildren() != null) {
            for (QuestionType child : category.getChildren()) {
                addToFlat(map, child);
            }
        }
    }
}
