/*
 * Base for the app's screens. Before super.onCreate it sets the entry animation, locks portrait
 * orientation and picks the dark or light theme from the "dark_theme?" default preference, then
 * registers itself with the application object. While resumed it is the application's current
 * running activity and reports to Umeng analytics.
 */
package com.ixvofen.askteacher.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("NewApi")
public class BaseActivity extends SwipeBackActionBarActivity {
    protected Activity mInstance = null;
    
    protected boolean isDarkTheme = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.push_left_in, R.anim.in_stable);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 设置不能横屏操作
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        isDarkTheme = sp.getBoolean("dark_theme?", false);
        // The theme is set before super.onCreate so that subclasses inflating their layout
        // afterwards get the chosen theme.
        if (isDarkTheme) {
            setTheme(R.style.Theme_AppTheme_Dark);
        } else {
            setTheme(R.style.Theme_AppTheme);
        }

        mInstance = this;
        CarMasterApplication.getInstance().setActivity(this);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Cleared only while the field still points here, so a registration made by another
        // activity is not wiped.
        if (CarMasterApplication.getInstance().getCurrentRunningActivity() == this) {
            CarMasterApplication.getInstance().setCurrentRunningActivity(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        CarMasterApplication.getInstance().setCurrentRunningActivity(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
        overridePendingTransition(R.anim.in_stable, R.anim.push_left_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.finish();
        overridePendingTransition(R.anim.in_stable, R.anim.push_left_out);
    }

    /**
     * Posted with a 1 ms delay on a Handler for the calling thread's looper. Below Honeycomb (API
     * 11) recreate() does not exist, so the activity is finished and restarted with its own
     * intent.
     */
    public void recreateActivity() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // 11
                    finish();
                    startActivity(getIntent());
                } else {
                    BaseActivity.this.recreate();
                }
            }
        }, 1);
    }

}
