/*
 * Full-width popup that forwards clicks on its one wired view to the caller's listener. Showing it
 * through showAtLocation first sets the owning activity's window alpha to 0.5. The layout is
 * inflated with no parent, so its size comes from the MATCH_PARENT width and WRAP_CONTENT height
 * passed to super. The last super argument makes the popup focusable.
 */
package dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.bralerix.wallpaper.R;

/**
 * WeChat login popup. Its button U0 goes to the listener the screen hands in; the screen behind
 * is dimmed while it shows.
 */
public class LoginPopup extends PopupWindow {

    private final Activity activity;

    public LoginPopup(Activity activity, View.OnClickListener listener) {
        super(LayoutInflater.from(activity).inflate(R.layout.popup_login, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.activity = activity;
        getContentView().findViewById(R.id.U0).setOnClickListener(listener);
        // The transparent background and outside-touchable flag together let a tap outside the
        // popup close it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // The activity window is dimmed before super shows the popup, so the change takes effect
        // as the popup opens.
        setBackgroundAlpha(activity, 0.5f);
        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * Copies the window's current attributes, changes only alpha and writes them back; 1 means
     * fully opaque and 0.5 half transparent.
     */
    public void setBackgroundAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }
}
