/*
 * Builds a white, full-width popup in code, with a title above a body text. It is shown at the top
 * of the anchor view's window, and a runnable posted on the anchor view dismisses it 3000 ms
 * later. Each call creates a new popup, so calls made close together stack their tips.
 */
package util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Explains at the top of the screen what a permission is used for while the system asks for it.
 */
public class PermissionHelper {

    public static void showTip(Activity activity, View anchorView, String title, String text) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // These paddings are raw pixels, not dp, so the tip looks tighter on denser screens.
        layout.setPadding(32, 24, 32, 24);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.DKGRAY);
        layout.addView(titleView);
        layout.addView(textView);
        final PopupWindow tip = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // No background drawable is set on this popup, only the outside-touchable flag.
        tip.setOutsideTouchable(true);
        tip.showAtLocation(anchorView, Gravity.TOP, 0, 0);
        // The delayed dismiss targets this popup instance, even if another tip was shown after it.
        anchorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                tip.dismiss();
            }
        }, 3000);
    }
}
