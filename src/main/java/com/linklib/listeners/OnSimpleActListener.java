/*
 * Lets a caller react to a few events by overriding only those; every event that is not overridden
 * is dropped silently.
 */
package com.linklib.listeners;

import com.linklib.interfaces.OnActListener;

import java.io.File;
import java.util.List;

/** OnActListener that ignores every event; subclasses override what they need. */
public class OnSimpleActListener implements OnActListener {
    @Override
    public void onAct(boolean ok, String msg) {
    }

    @Override
    public void onInfo(String text, long duration) {
    }

    @Override
    public void onImg(List<String> urls) {
    }

    @Override
    public void onToken() {
    }

    @Override
    public void onFeedBackLogNotify(String msg) {
    }

    @Override
    public void onPubIpAddOver() {
    }

    /**
     * The file is ignored too, so a subclass that wants the update must override this method.
     */
    @Override
    public void onUpdate(File file, String tips) {
    }

    @Override
    public void onGetDataOver() {
    }
}
