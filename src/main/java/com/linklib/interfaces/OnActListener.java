/*
 * Implementers must override all eight methods; OnSimpleActListener gives empty versions to extend
 * instead.
 */
package com.linklib.interfaces;

import java.io.File;
import java.util.List;

/** Events of the login, heartbeat, update and feedback tasks. */
public interface OnActListener {
    /** Login result; msg is the text to show when it failed. */
    void onAct(boolean ok, String msg);

    /** Notice text and how long to show it in ms (empty text cancels it). */
    void onInfo(String text, long duration);

    void onImg(List<String> urls);

    /** A heartbeat brought a valid token. */
    void onToken();

    void onFeedBackLogNotify(String msg);

    void onPubIpAddOver();

    /** A newer APK is on disk. */
    void onUpdate(File file, String tips);

    void onGetDataOver();
}
