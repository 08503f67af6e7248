/*
 * Lazily created singleton with no state.
 */
package com.linklib.data;

/** Singleton for apps related to this one; the callers only release it. */
public class RelativeAppHelper {
    private static RelativeAppHelper instance;

    public static synchronized RelativeAppHelper Ins() {
        if (instance == null) instance = new RelativeAppHelper();
        return instance;
    }

    public void release() {
        synchronized (RelativeAppHelper.class) {
            // Only the current instance clears the field, so releasing a stale object does not
            // drop a newer one; the next Ins then builds a new one.
            if (instance == this) instance = null;
        }
    }
}
