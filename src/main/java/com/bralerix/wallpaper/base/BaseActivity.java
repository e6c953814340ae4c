/*
 * Common base for the app's activities. onCreate registers the activity with ActivityCollector,
 * sets the subclass's layout and fixes the orientation from portrait. It then calls initViews
 * before handleIntent, so subclasses can find their views before acting on intent data. The class
 * also offers title-bar sizing and hide/show fragment switching. On restart it may open
 * SplashActivity and keeps the AdManager whose active flag onStop clears.
 */
package com.bralerix.wallpaper.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bralerix.wallpaper.WallPagerApplication;
import com.bralerix.wallpaper.activity.SplashActivity;

import manager.ActivityCollector;

import manager.AdManager;

import util.DateUtils;

import ui.StatusBarUtil;

public abstract class BaseActivity extends AppCompatActivity {
    public Activity activity;
    public AdManager adManager;
    public Context context;
    public Fragment currentFragment;
    public final String tag = getClass().getSimpleName();
    public boolean portrait = true;

    public abstract int getLayoutId();

    public abstract void handleIntent();

    public abstract void initViews();

    public void finishAllActivities() {
        ActivityCollector.finishAll();
    }

    /**
     * Sets the view tvResId to full width and exactly the status bar's height after StatusBarUtil
     * styles the bar with paddingResId; for example, a 24dp status bar gives a 24dp-tall strip.
     */
    public void adjustTitleBar(int tvResId, int paddingResId) {
        StatusBarUtil.setStatusBar(this, paddingResId);
        TextView titleBar = findViewById(tvResId);
        ViewGroup.LayoutParams lp = titleBar.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = StatusBarUtil.getStatusBarHeight(this);
        titleBar.setLayoutParams(lp);
    }

    /**
     * Every resource fetch resets the configuration to defaults, so settings such as the user's
     * font scale do not resize this activity's text.
     */
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * The current fragment is hidden rather than removed, so its state survives. The new fragment
     * is added the first time and only shown after that. When currentFragment is null, nothing is
     * committed and newFragment is only recorded.
     */
    public void switchFragment(Fragment newFragment, int container) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!(this.currentFragment == null || this.currentFragment == newFragment)) {
            if (!newFragment.isAdded()) {
                transaction.hide(this.currentFragment).add(container, newFragment).commitAllowingStateLoss();
            } else {
                transaction.hide(this.currentFragment).show(newFragment).commitAllowingStateLoss();
            }
        }
        this.currentFragment = newFragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        this.activity = this;
        ActivityCollector.addActivity(this);
        setContentView(getLayoutId());
        if (!this.portrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        initViews();
        handleIntent();
    }

    public void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }

    public void onRestart() {
        super.onRestart();
        Log.e("kelmor", "onRestart");
        this.adManager = AdManager.getInstance();
        // The splash screen opens only when the clock is past a fixed cutoff and no splash is
        // already showing.
        if (System.currentTimeMillis() > DateUtils.dateToSeconds("yyyy-MM-dd", "2025-02-27") * 1000L && !WallPagerApplication.isSplashShowing()) {
            startActivity(new Intent(this, SplashActivity.class));
        }
    }

    public void onStop() {
        super.onStop();
        if (this.adManager != null) {
            this.adManager.active = false;
        }
    }
}
