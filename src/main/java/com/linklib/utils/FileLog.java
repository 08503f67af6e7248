/*
 * Keeps one output stream open from construction to release and writes UTF-8 lines to it.
 */
package com.linklib.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** A log file in Utils.getRootPath; mode 0 appends to it, any other mode starts it empty. */
public class FileLog {
    private FileOutputStream out;

    public FileLog(Context context, String name, int mode) {
        try {
            // The second argument is append, and only mode 0 gives true. If opening fails, the
            // error is only logged, out stays null and writeLog does nothing.
            out = new FileOutputStream(new File(Utils.getRootPath(context), name), mode == 0);
        } catch (IOException ex) {
            MLog.e("FileLog", "open " + name + ": " + ex.getMessage());
        }
    }

    /** Appends the text and a line end. */
    public void writeLog(String text) {
        if (out == null) return;
        try {
            out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException ex) {
            MLog.e("FileLog", "write: " + ex.getMessage());
        }
    }

    public void release() {
        try {
            if (out != null) out.close();
        } catch (IOException ignore) {
        }
        // out is nulled after close, so later writes and a second release do nothing.
        out = null;
    }
}
