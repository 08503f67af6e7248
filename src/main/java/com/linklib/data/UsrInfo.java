/*
 * Single in-memory record of the account, the session and the device identity, shared through Ins.
 * readUserInfo must run once with a Context before the ids are used. It loads the conf file, and
 * when either id is missing (first use, or a lost file) it makes a new sn and mac and writes them
 * back. Session fields are filled through setters and read by tokenExpired. delUserInfo,
 * clearOldUsrInfo and reset each drop a different depth of the state.
 */
package com.linklib.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linklib.utils.JsonHelper;
import com.linklib.utils.Utils;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * The account (id, password, token) and device ids (sn, mac) of this install, kept in the file
 * named by confName in the app's files dir as {"id":..,"ps":..,"sn":..,"mac":..}.
 * The sn and mac are made once, on the first read, and kept.
 */
public class UsrInfo {
    private static UsrInfo instance;

    /**
     * The base file name is also the prefix of the two cache files, so changing it before
     * readUserInfo moves all three.
     */
    private String confName = "usr_info";
    private String usrID, usrPS, usrSN, usrMAC, usrTOKEN;
    private String expire, msgStr, xak;
    private long expireTimeStamp, sysTime;
    private boolean needPay, needPS;
    /**
     * These start empty rather than null, so ipIsOK and addrIsOK are false until they are set;
     * reset leaves them as they are.
     */
    private String ipStr = "", addStr = "";

    public static synchronized UsrInfo Ins() {
        if (instance == null) instance = new UsrInfo();
        return instance;
    }

    public void setConfName(String confName) {
        // A null or empty name is ignored, and the previous name is kept.
        if (!TextUtils.isEmpty(confName)) this.confName = confName;
    }

    private File confFile(Context context) {
        return new File(context.getFilesDir(), confName);
    }

    /** Loads id, password, sn and mac from the file; makes and stores sn and mac when missing. */
    public synchronized void readUserInfo(Context context) {
        // Without a Context nothing is read, and the fields keep their values.
        if (context == null) return;
        JsonObject obj = readConf(context);
        // A missing or unreadable file leaves the fields as they were. Right after reset they are
        // null, so new ids follow.
        if (obj != null) {
            usrID = JsonHelper.getAsString(obj, "id");
            usrPS = JsonHelper.getAsString(obj, "ps");
            usrSN = JsonHelper.getAsString(obj, "sn");
            usrMAC = JsonHelper.getAsString(obj, "mac");
        }
        // Both ids are made together even when only one is missing, which keeps sn equal to "SN"
        // followed by mac.
        if (TextUtils.isEmpty(usrMAC) || TextUtils.isEmpty(usrSN)) {
            // Twelve upper-case hex characters from a random UUID. For example, a UUID starting
            // 3f2a9c1b-7d4e gives 3F2A9C1B7D4E, and sn becomes SN3F2A9C1B7D4E.
            usrMAC = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase(Locale.US);
            usrSN = "SN" + usrMAC;
            // The ids are written at once, so the same ones come back on every later start.
            writeUserInfo(context);
        }
    }

    private JsonObject readConf(Context context) {
        String str = Utils.getFileContentForPath(confFile(context).getAbsolutePath());
        // Empty content counts the same as a missing file.
        if (TextUtils.isEmpty(str)) return null;
        try {
            return JsonParser.parseString(str).getAsJsonObject();
        } catch (Exception ex) {
            // Text that is not a JSON object is treated like a missing file.
            return null;
        }
    }

    public synchronized void writeUserInfo(Context context) {
        if (context == null) return;
        JsonObject obj = new JsonObject();
        // Gson stores a null field as JSON null, so the key stays in the file.
        obj.addProperty("id", usrID);
        obj.addProperty("ps", usrPS);
        obj.addProperty("sn", usrSN);
        obj.addProperty("mac", usrMAC);
        // This replaces the whole file with these four keys only; the token is never stored.
        Utils.saveFileContentForPath(confFile(context).getAbsolutePath(), obj.toString());
    }

    /** Removes the account from the file; the device ids stay. */
    public synchronized void delUserInfo(Context context) {
        if (context == null) return;
        // Without a readable file there is nothing to remove.
        JsonObject obj = readConf(context);
        if (obj == null) return;
        // The id and password in memory are untouched; clearOldUsrInfo drops those.
        obj.remove("id");
        obj.remove("ps");
        Utils.saveFileContentForPath(confFile(context).getAbsolutePath(), obj.toString());
    }

    /** Forgets the account held in memory (id, password, token, expiry). */
    public synchronized void clearOldUsrInfo(Context context) {
        // Device ids, message, flags and server time stay, unlike with reset.
        usrID = usrPS = usrTOKEN = xak = null;
        expire = null;
        expireTimeStamp = 0;
    }

    /** Clears the in-memory state except the public ip and place. */
    public synchronized void reset() {
        // This also drops sn and mac, so the next readUserInfo reloads them from the file or makes
        // new ones.
        usrID = usrPS = usrSN = usrMAC = usrTOKEN = null;
        expire = msgStr = xak = null;
        expireTimeStamp = sysTime = 0;
        needPay = needPS = false;
    }

    public void release() {
        // Fields are cleared before the singleton is unhooked, so a caller still holding this
        // object sees an empty record.
        reset();
        synchronized (UsrInfo.class) {
            // Only the current instance clears the field, so a stale object cannot drop a newer
            // one.
            if (instance == this) instance = null;
        }
    }

    /** True without a token or when its second "-" part (expiry in seconds) is not after now. */
    public boolean tokenExpired() {
        // The token is read once, so a concurrent setUsrTOKEN cannot change it between the checks.
        String token = usrTOKEN;
        if (TextUtils.isEmpty(token)) return true;
        // For a token x-500-y, parts[1] is 500 seconds, which becomes 500000 ms and is long past,
        // so the token counts as expired.
        String[] parts = token.split("-");
        if (parts.length < 2) return true;
        try {
            // An expiry equal to the current time already counts as expired.
            return Long.parseLong(parts[1]) * 1000L <= java.lang.System.currentTimeMillis();
        } catch (NumberFormatException ex) {
            // A second part that is not a number also counts as expired.
            return true;
        }
    }

    public String getCacheLoginPath(Context context) {
        // Both cache paths come from confName, so they follow a changed name.
        return new File(context.getFilesDir(), confName + "_login.cache").getAbsolutePath();
    }

    public String getCacheHeartPath(Context context) {
        return new File(context.getFilesDir(), confName + "_heart.cache").getAbsolutePath();
    }

    public boolean ipIsOK() {
        return !TextUtils.isEmpty(ipStr);
    }

    public boolean addrIsOK() {
        return !TextUtils.isEmpty(addStr);
    }

    public String getUsrID() {
        return usrID;
    }

    public void setUsrID(String usrID) {
        this.usrID = usrID;
    }

    public String getUsrPS() {
        return usrPS;
    }

    public void setUsrPS(String usrPS) {
        this.usrPS = usrPS;
    }

    public String getUsrSN() {
        return usrSN;
    }

    public void setUsrSN(String usrSN) {
        this.usrSN = usrSN;
    }

    public String getUsrMAC() {
        return usrMAC;
    }

    public String getUsrTOKEN() {
        return usrTOKEN;
    }

    public void setUsrTOKEN(String usrTOKEN) {
        this.usrTOKEN = usrTOKEN;
    }

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public void setExpireTimeStamp(long expireTimeStamp) {
        this.expireTimeStamp = expireTimeStamp;
    }

    public void setSysTime(long sysTime) {
        this.sysTime = sysTime;
    }

    public void setMsgStr(String msgStr) {
        this.msgStr = msgStr;
    }

    public void setNeedPay(boolean needPay) {
        this.needPay = needPay;
    }

    public boolean isNeedPS() {
        return needPS;
    }

    public void setNeedPS(boolean needPS) {
        this.needPS = needPS;
    }

    public String getXak() {
        return xak;
    }

    public void setXak(String xak) {
        this.xak = xak;
    }

    public String getIpStr() {
        return ipStr;
    }

    public void setIpStr(String ipStr) {
        this.ipStr = ipStr;
    }

    public String getAddStr() {
        return addStr;
    }

    public void setAddStr(String addStr) {
        this.addStr = addStr;
    }

    @Override
    public String toString() {
        // The text includes the token but not the password, xak, ip or place.
        return String.format("[id=%s sn=%s mac=%s token=%s expire=%s/%d sysTime=%d needPay=%b needPS=%b msg=%s]",
                usrID, usrSN, usrMAC, usrTOKEN, expire, expireTimeStamp, sysTime, needPay, needPS, msgStr);
    }
}
