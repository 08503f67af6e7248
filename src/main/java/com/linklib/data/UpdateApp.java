/*
 * Describes one app to fetch: its package, download url, version number and tips text. Its
 * identity is the package name alone.
 */
package com.linklib.data;

import android.text.TextUtils;

/** An app to update; two entries are equal when they name the same package. */
public class UpdateApp {
    private String packageName;
    private String url;
    private int version;
    private String tips;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    @Override
    public boolean equals(Object o) {
        // Version, url and tips are ignored, so a set keeps one entry per package; two entries
        // whose package names are both null are equal.
        return o instanceof UpdateApp && TextUtils.equals(packageName, ((UpdateApp) o).packageName);
    }

    @Override
    public int hashCode() {
        // Matches equals: only the package name counts, and a null name hashes to 0.
        return packageName == null ? 0 : packageName.hashCode();
    }

    @Override
    public String toString() {
        // Text for logs only; a null field prints as "null".
        return "[" + packageName + " v" + version + " " + url + "]";
    }
}
