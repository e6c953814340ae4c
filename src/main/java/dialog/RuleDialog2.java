/*
 * Single-button dialog built from dialog_rule. Confirm dismisses it and then hands it to the
 * listener. No cancel listener is set, so closing it any other way calls nothing.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.bralerix.wallpaper.R;

/**
 * The membership rule; confirm closes it and calls onConfirm.
 */
public class RuleDialog2 extends Dialog {

    public interface RuleDialogListener {
        void onConfirm(Dialog dialog);
    }

    public RuleDialog2(Context context, final RuleDialogListener listener) {
        super(context);
        setContentView(R.layout.dialog_rule);
        findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onConfirm(RuleDialog2.this);
            }
        });
    }
}
