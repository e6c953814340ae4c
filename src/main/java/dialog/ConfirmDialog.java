/*
 * Confirm-or-cancel prompt. Both views route to the same onClick, which dismisses the dialog first
 * and then tells the listener which view was tapped, passing the dialog itself.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.bralerix.wallpaper.R;

/**
 * Asks before the account is unregistered.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    public interface ConfirmListener {
        void onConfirm(Dialog dialog);

        void onCancel(Dialog dialog);
    }

    private final ConfirmListener listener;

    public ConfirmDialog(Context context, ConfirmListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_confirm);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // Any click other than tv_confirm counts as cancel; tv_cancel is the only other view wired
        // to this listener.
        if (v.getId() == R.id.tv_confirm) {
            listener.onConfirm(this);
        } else {
            listener.onCancel(this);
        }
    }
}
