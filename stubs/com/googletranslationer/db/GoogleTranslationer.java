// Stand-in for the translation library's entry point com.googletranslationer.db.GoogleTranslationer
// (not served by any registry): init only records that the translator was set up.
package com.googletranslationer.db;

import android.content.Context;

public class GoogleTranslationer {
    private static final GoogleTranslationer INSTANCE = new GoogleTranslationer();
    private volatile boolean inited;

    public static GoogleTranslationer Ins() {
        return INSTANCE;
    }

    /** Ready once given a context; the two options of the library have no effect here. */
    public void init(Context context, boolean autoDetect, boolean debug) {
        inited = context != null;
    }

    public boolean isInited() {
        return inited;
    }
}
