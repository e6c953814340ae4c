package com.bytedance.sdk.openadsdk;

import android.app.Activity;

/**
 * Stand-in for the full-screen video ad of ByteDance's ad SDK: only the members WallActivity calls.
 * Nothing here loads an ad, so the app never holds one.
 */
public interface TTFullScreenVideoAd {

    void showFullScreenVideoAd(Activity activity, TTAdConstant.RitScenes scenes, String scene);

    void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener);

    interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }
}
