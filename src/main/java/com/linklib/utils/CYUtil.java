/*
 * Builds the MD5 values a request needs from the app key in Dev, and deletes the login and
 * heartbeat caches whose paths UsrInfo gives. Dev must have its app key set first; a null key is
 * hashed as the text "null".
 */
package com.linklib.utils;

import android.content.Context;

import com.linklib.data.Dev;
import com.linklib.data.UsrInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Request signing and the x-api-key. */
public class CYUtil {

    /** {sign, time}: time in seconds, sign = md5 hex of method + time + app key. */
    public static String[] genS(String method) {
        String time = String.valueOf(System.currentTimeMillis() / 1000L);
        // For example, method "login" at time 1000 hashes "login1000" followed by the key, so the
        // order of the parts matters.
        return new String[]{md5(method + time + Dev.Ins().getAppKey()), time};
    }

    /** Sets the user's x-api-key: md5 hex of id + token + app key. */
    public static void genXak(UsrInfo usrInfo) {
        // The id and token are joined in that order; a null part enters the hash as "null".
        usrInfo.setXak(md5(usrInfo.getUsrID() + usrInfo.getUsrTOKEN() + Dev.Ins().getAppKey()));
    }

    /** Deletes the cached login and heartbeat answers. */
    public static void clear(Context context) {
        UsrInfo usrInfo = UsrInfo.Ins();
        Utils.deleteFilePath(usrInfo.getCacheLoginPath(context));
        Utils.deleteFilePath(usrInfo.getCacheHeartPath(context));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            // b & 0xff turns the signed byte into 0..255, so %02x gives two hex digits per byte,
            // 32 in all.
            for (byte b : digest) builder.append(String.format("%02x", b & 0xff));
            return builder.toString();
        } catch (Exception ex) {
            // A failure gives an empty string rather than an exception.
            return "";
        }
    }
}
