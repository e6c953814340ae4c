/*
 * Sets up process-wide state: it starts Fresco and registers the WeChat API once at launch. It
 * holds the flag that SplashActivity raises in initViews and clears in onDestroy. It also resolves
 * the content host from preferences.
 */
package com.bralerix.wallpaper;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import util.PrefsUtil;

public class WallPagerApplication extends Application {

    public static boolean splashShowing = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco must be initialised before any of its views are inflated, which is why it happens
        // here in onCreate.
        Fresco.initialize(this);
        for (String appId : new String[]{"YOUR_WECHAT_APP_ID", "YOUR_WX_APP_ID"}) {
            WXAPIFactory.createWXAPI(this, appId, true).registerApp(appId);
        }
    }

    /**
     * True while SplashActivity is on screen.
     */
    public static boolean isSplashShowing() {
        return splashShowing;
    }

    /**
     * Where the pictures, emoji and videos are served from: prefs "wall_data" "host".
     */
    public static String getHost(Context context) {
        // Falls back to the built-in default host when "host" was never saved under "wall_data".
        return (String) PrefsUtil.get(context, "wall_data", "host", "http://203.0.113.10:18040");
    }
}
