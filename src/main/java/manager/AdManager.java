package manager;

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

/**
 * The app's ad state. Nothing in the app loads an ad, so fullScreenVideoAd stays null.
 */
public class AdManager {

    /**
     * A single instance is created when the class loads. All state lives in its public fields.
     */
    private static final AdManager INSTANCE = new AdManager();

    public boolean active;
    public boolean isLoaded;
    public TTFullScreenVideoAd fullScreenVideoAd;

    public static AdManager getInstance() {
        return INSTANCE;
    }
}
