/*
 * Process-wide settings singleton. Ins creates it lazily under the class lock, the setters store
 * the values given at startup, and checkHardware fills the two values read from the system.
 * Nothing is persisted, so every process start must set the values again; fields that are not set
 * stay null, 0 or false.
 */
package com.linklib.data;

import android.content.Context;
import android.os.Build;

/** Device and application settings given at init, plus the hardware name and version code. */
public class Dev {
    private static Dev instance;

    private String innerHost, appID, appKey, provider, contentTag, hardware;
    private int devType, verCode;
    private boolean showTips;

    public static synchronized Dev Ins() {
        if (instance == null) instance = new Dev();
        return instance;
    }

    /** Fills the hardware name from Build and the app's version code from the PackageManager. */
    public void checkHardware(Context context) {
        // Manufacturer and model are joined by a space, and trim removes the edge space when one
        // side is empty, so an empty model gives the manufacturer alone.
        hardware = String.format("%s %s", Build.MANUFACTURER, Build.MODEL).trim();
        try {
            // versionCode is the integer version from the manifest; it is deprecated on newer API
            // levels but still filled.
            verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ex) {
            // A failed lookup leaves 0, so callers cannot tell a failure from a version code of 0.
            verCode = 0;
        }
    }

    public String getHardware() {
        return hardware;
    }

    public int getVerCode() {
        return verCode;
    }

    public String getInnerHost() {
        return innerHost;
    }

    public void setInnerHost(String innerHost) {
        this.innerHost = innerHost;
    }

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getContentTag() {
        return contentTag;
    }

    public void setContentTag(String contentTag) {
        this.contentTag = contentTag;
    }

    public void setShowTips(boolean showTips) {
        this.showTips = showTips;
    }
}
