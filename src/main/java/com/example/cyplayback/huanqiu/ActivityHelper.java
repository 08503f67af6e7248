/*
 * Holds one static step for an activity's window; call it once per activity, since the flag then
 * stays set on that window.
 */
package com.example.cyplayback.huanqiu;

import android.app.Activity;
import android.view.WindowManager;

public class ActivityHelper {
    /** A playback screen: keeps the screen on while the activity is shown. */
    public static void init(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
