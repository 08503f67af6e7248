/*
 * Tracks the stopped state of an activity through its lifecycle in one protected flag.
 */
package com.example.cyplayback.huanqiu;

import android.app.Activity;

/**
 * Base of the app's activities: records whether the activity was stopped, so a subclass can tell
 * a restart (read before super.onStart()) from the first start.
 */
public class BaseActivity extends Activity {
    /** True after onStop until the next onStart. */
    protected boolean execStoped;

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared after super.onStart(), so a subclass override that reads execStoped before
        // calling super still sees true on a restart.
        execStoped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        execStoped = true;
    }
}
