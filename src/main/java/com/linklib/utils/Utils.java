/*
 * Static helpers that share no state: UTF-8 file reading and writing, a JSON shape check,
 * connectivity and Handler messaging, and package version lookups. They also cover the storage
 * root, time stamps and a public-IP lookup that feeds OKHttpUtils into IpLocation. File writes
 * create missing parent folders and report failures only through MLog, so callers get no error
 * signal.
 */
package com.linklib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import app.login.IpLocation;

/** File, JSON, network, message and package helpers. */
public class Utils {

    /** The file's text, or "" when it can't be read. */
    public static String getFileContentForPath(String path) {
        try {
            // Reads the whole file at once, and a missing file or a bad path ends in the catch.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "";
        }
    }

    public static void saveFileContentForPath(String path, String content) {
        writeFile(new File(path), content, false);
    }

    private static void writeFile(File file, String content, boolean append) {
        File dir = file.getParentFile();
        // The result of mkdirs is ignored. If it fails, the FileOutputStream below throws and the
        // failure is logged.
        if (dir != null && !dir.exists()) dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            // Null content still creates or truncates the file, leaving it empty.
            out.write(content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            MLog.e("Utils", "write " + file + ": " + ex.getMessage());
        }
    }

    public static void deleteFilePath(String path) {
        // The result of delete() is ignored, so a missing or undeletable file passes silently.
        if (!TextUtils.isEmpty(path)) new File(path).delete();
    }

    /** 16 random hex digits. */
    public static String genNonceStr() {
        // Removing the four dashes leaves the 32 hex digits of a random UUID. substring keeps the
        // first 16, which include the UUID's fixed version digit.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /** True when the text is not a JSON object or array. */
    public static boolean jsonIsErr(String str) {
        try {
            JsonElement e = JsonParser.parseString(str);
            // A bare number or string parses but is neither an object nor an array, so it counts
            // as an error. Null input throws and also gives true.
            return !(e.isJsonObject() || e.isJsonArray());
        } catch (Exception ex) {
            return true;
        }
    }

    public static boolean isNetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // isConnected is false for a network that exists but is still connecting.
        return info != null && info.isConnected();
    }

    public static void sendMsg(Handler handler, int what) {
        if (handler != null) handler.sendEmptyMessage(what);
    }

    public static void sendMsg(Handler handler, Object obj, int what) {
        // Message.obtain sets the handler as the target and carries obj, so the receiver reads it
        // from msg.obj.
        if (handler != null) handler.sendMessage(Message.obtain(handler, what, obj));
    }

    /** versionCode of an installed package, or 0. */
    public static int getVerCode(Context context, String pkg) {
        try {
            // A package that is not installed throws NameNotFoundException, which gives 0.
            return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Package info of an APK file, or null when it is not a readable APK. A copy at a new path is
     * parsed: the Robolectric host caches parsed APKs by path, so a file rewritten in place would
     * still answer with its old contents.
     */
    public static PackageInfo getDiskApkPackageInfo(Context context, String path) {
        File copy = null;
        try {
            copy = File.createTempFile("apk", ".apk", context.getCacheDir());
            Files.copy(new File(path).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return context.getPackageManager().getPackageArchiveInfo(copy.getPath(), 0);
        } catch (Exception ex) {
            return null;
        } finally {
            // The temp copy is deleted on success and failure alike, after getPackageArchiveInfo
            // has finished with it. copy stays null if createTempFile itself failed.
            if (copy != null) copy.delete();
        }
    }

    /** The app's external files dir, or its files dir. */
    public static String getRootPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        // Falls back to internal storage when no external directory is given or it can't be
        // created.
        if (dir == null || (!dir.exists() && !dir.mkdirs())) dir = context.getFilesDir();
        return dir.getAbsolutePath();
    }

    /** Now as yyyyMMddHHmmss in GMT+8. */
    public static String genGMT8_FullTime() {
        // Locale.US keeps the digits ASCII, and the fixed zone gives the same 14 digits on every
        // device, whatever its own time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(new Date());
    }

    public static void saveDataToSD(Context context, String name, String content) {
        writeFile(new File(getRootPath(context), name), content, false);
    }

    /** {place text, ip} from the public IP service. */
    public static String[] getPubIPInfo() {
        IpLocation location = new IpLocation();
        // Blocks the calling thread for the HTTP call, up to the client's timeouts.
        location.parse(OKHttpUtils.getIns().getUrlStr("http://ip-api.com/json"));
        String ip = location.getIp();
        // A null IP is replaced by "", so callers can use index 1 without a null check.
        return new String[]{location.getLocationText(), ip == null ? "" : ip};
    }
}
