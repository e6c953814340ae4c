/*
 * Dialog pinned to the bottom of the window with three actions. Each click is routed by view id to
 * the matching ActionListener method.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.bralerix.wallpaper.R;

/**
 * Share / save / set-as-wallpaper choices for a picture, at the bottom of the screen.
 */
public class ActionDialog extends Dialog implements View.OnClickListener {

    public interface ActionListener {
        void onShare();

        void onSave();

        void onSetWallpaper();
    }

    /**
     * Must be set before the dialog can be clicked, since onClick calls it directly.
     */
    private ActionListener listener;

    public ActionDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_action);
        getWindow().setGravity(Gravity.BOTTOM);
        findViewById(R.id.tv_share).setOnClickListener(this);
        findViewById(R.id.tv_save).setOnClickListener(this);
        findViewById(R.id.tv_set_wallpaper).setOnClickListener(this);
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_share) {
            listener.onShare();
        } else if (v.getId() == R.id.tv_save) {
            listener.onSave();
        } else {
            // Reached only through tv_set_wallpaper, the one other view given this click listener.
            listener.onSetWallpaper();
        }
    }
}
