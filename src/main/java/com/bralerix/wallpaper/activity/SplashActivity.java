package com.bralerix.wallpaper.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bralerix.wallpaper.MainActivity;
import com.bralerix.wallpaper.R;
import com.bralerix.wallpaper.WallPagerApplication;
import com.bralerix.wallpaper.base.BaseActivity;

/**
 * The launcher screen; BaseActivity also shows it over a screen the user comes back to.
 */
public class SplashActivity extends BaseActivity {

    /**
     * The handler runs on the main looper, so the delayed step can start activities and finish.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public void initViews() {
        // This flag is cleared again in onDestroy.
        WallPagerApplication.splashShowing = true;
    }

    @Override
    public void handleIntent() {
        // The splash stays up for 2000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Started by the launcher: go on to the home screen. Shown over a returning
                // screen: just uncover it.
                if (isTaskRoot()) {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                }
                finish();
            }
        }, 2000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending step, so a splash closed before 2 s never starts MainActivity
        // afterwards.
        handler.removeCallbacksAndMessages(null);
        WallPagerApplication.splashShowing = false;
    }
}
