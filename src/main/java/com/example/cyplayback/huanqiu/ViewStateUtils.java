/*
 * One static helper that marks a view as the chosen item of a row.
 */
package com.example.cyplayback.huanqiu;

import android.view.View;

public class ViewStateUtils {
    /**
     * Keeps v as the chosen item of its row: selected and, when keep is true, focused, so D-pad
     * keys reach it (the week row hands focus to the chosen day this way).
     */
    public static void keepState(View v, boolean keep) {
        if (v == null) {
            return;
        }
        // Selection always follows keep, so passing false clears the mark but leaves focus where
        // it is.
        v.setSelected(keep);
        if (keep) {
            v.setFocusableInTouchMode(true);
            v.requestFocus();
        }
    }
}
