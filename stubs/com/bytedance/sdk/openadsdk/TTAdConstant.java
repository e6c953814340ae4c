package com.bytedance.sdk.openadsdk;

/**
 * Stand-in for ByteDance's ad SDK (an ad service, not rebuilt here): only what WallActivity names.
 */
public class TTAdConstant {

    public enum RitScenes {
        GAME_GIFT_BONUS
    }
}
