/*
 * Shows spinner or horizontal progress dialogs that a touch outside cannot close, and can send the
 * back key of any dialog to a callback. The caller keeps the returned dialog to update or dismiss
 * it.
 */
package x.y.z.manager;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class DialogManager {

    public static ProgressDialog showProgressDialog(Context context, String msg) {
        return show(context, msg, ProgressDialog.STYLE_SPINNER);
    }

    public static ProgressDialog showProgressHorizontalDialog(Context context, String msg) {
        return show(context, msg, ProgressDialog.STYLE_HORIZONTAL);
    }

    private static ProgressDialog show(Context context, String msg, int style) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(style);
        dialog.setMessage(msg);
        // The back key still cancels the dialog unless setDialogOnBackKey is applied.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * 返回键不再关闭对话框, 而是交给 onBackKey (可为 null)
     */
    public static void setDialogOnBackKey(Dialog dialog, final DialogInterface.OnKeyListener onBackKey) {
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    // Other keys return false, so the dialog handles them as usual.
                    return false;
                }
                if (onBackKey != null) {
                    // onBackKey gets the raw event, so it can check the key action itself; its
                    // return value is ignored.
                    onBackKey.onKey(dialog, keyCode, event);
                }
                // Returning true consumes the key, which keeps the dialog from being cancelled.
                return true;
            }
        });
    }
}
