/*
 * Single-action dialog. Its confirm click dismisses the dialog and then passes it to the callback,
 * so the callback always sees it already closed. The content view is set in the constructor, so
 * setMessage can replace the tv_message text at any time after construction.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bralerix.wallpaper.R;

/**
 * Says why a permission is needed; confirm closes it and calls onConfirm.
 */
public class PermissionDialog extends Dialog {

    public interface ConfirmCallback {
        void onConfirm(Dialog dialog);
    }

    public PermissionDialog(Context context, final ConfirmCallback callback) {
        super(context);
        setContentView(R.layout.dialog_permission);
        findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callback.onConfirm(PermissionDialog.this);
            }
        });
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.tv_message)).setText(message);
    }
}
