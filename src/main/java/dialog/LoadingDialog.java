/*
 * Loading indicator shown in the caller's theme; taps outside it do not close it.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;

import com.bralerix.wallpaper.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
    }
}
