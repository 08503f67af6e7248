/*
 * Null-tolerant wrappers for sending handler messages and moving view focus, so callers can pass a
 * handler or view that may already be gone.
 */
package com.example.cyplayback.huanqiu;

import android.os.Handler;
import android.view.View;

public class UiUtil {
    /** Sends an empty message; a null handler (activity gone) is ignored. */
    public static void sendMessage(Handler handler, int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    public static void removeFocus(View v) {
        // A null view is skipped quietly.
        if (v != null) {
            v.clearFocus();
        }
    }

    /**
     * @param force also make the view focusable (in touch mode too) first, so the request cannot
     *              fail on a view that is not focusable yet
     */
    public static void requestFocus(View v, boolean force) {
        if (v == null) {
            return;
        }
        if (force) {
            // Both flags are set so that the request also succeeds in touch mode, where a view
            // that is focusable only by keys would refuse focus.
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
        }
        v.requestFocus();
    }
}
