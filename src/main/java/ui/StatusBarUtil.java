package ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * Draws the screens under a status bar of the given colour; each screen's title bar view is then
 * sized to the status bar height.
 */
public class StatusBarUtil {

    public static void setStatusBar(Activity activity, int color) {
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        // Keeps the existing flags and adds layout-fullscreen and layout-stable, so content draws
        // behind the status bar with fixed insets.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // Takes a colour value, not a resource id.
        window.setStatusBarColor(color);
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's own dimension. It returns 0 when that resource isn't found.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * dark: dark icons on a light status bar.
     */
    public static void setStatusBarMode(boolean dark, Activity activity) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Only the light-status-bar flag changes; flags set by setStatusBar stay.
        decor.setSystemUiVisibility(dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
