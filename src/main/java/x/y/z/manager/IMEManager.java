/*
 * Hides or shows the soft keyboard for a given view through the system InputMethodManager.
 */
package x.y.z.manager;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class IMEManager {

    public static void closeIME(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so any view attached to the window can close the keyboard.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 视图可能还没显示 (onCreate 或对话框 show 之前), 所以延迟弹出
     */
    public static void openIME(final View view) {
        // Focus comes first so that the keyboard opens for this view.
        view.requestFocus();
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
    }
}
