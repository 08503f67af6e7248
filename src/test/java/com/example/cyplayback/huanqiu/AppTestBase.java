/*
 * Shared setup for Robolectric tests that run MainActivity against the local ServiceServer. Before
 * each test it starts the server, points the library's DNS ping at loopback and grants the app's
 * runtime permissions, so a launch goes straight to login. After each test it releases EpgManager
 * and nulls its static instance, so the next test gets a fresh singleton. Helpers launch the
 * activity, pump the main looper until a condition holds, and walk a new account through its
 * refusal and then payment, leaving the channel and programme lists filled.
 */
package com.example.cyplayback.huanqiu;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import com.linklib.data.UsrInfo;
import com.linklib.listeners.OnSimpleActListener;
import com.xx.playback.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.epg.EpgManager;
import service.ServiceServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the service replacement and MainActivity as the app joins them; releases the manager after each test. */
public abstract class AppTestBase {
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startService() {
        ServiceServer.start();
        // A reachable ping host; FeedbackTest overrides this property to reach the network-bad
        // path and restores it afterwards.
        System.setProperty("linklib.dns.ping", "127.0.0.1");
        // Granted here so launches log in at once; LoginTest denies them again to see the
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void releaseManager() throws Exception {
        // Release must come before the field is cleared, because afterwards getInstance would
        // build a new manager and the old one would never be released.
        EpgManager.getInstance().release(RuntimeEnvironment.getApplication());
        // The reflected name must match EpgManager's static field; if that field is renamed, every
        // test fails in teardown.
        Field instance = EpgManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected MainActivity launch() {
        // setup() drives the activity through create, start and resume, which starts the login.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper, which the background tasks post to, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Thirty seconds of wall time, since the answers come from real threads talking to the
        // local server.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // idleFor advances Robolectric's clock by 100 ms and runs the main-looper tasks that
            // are due, including those posted by background tasks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The real sleep gives background threads wall time to produce the next post
                // before the condition is checked again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing counts, so one that was already dismissed reads as
        // no dialog.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Starts with a new account and waits until the service's refusal has ended the login task. */
    protected MainActivity launchRefused() {
        AtomicBoolean refusalDone = new AtomicBoolean();
        // Registered before launch so that the notification sent while the login is refused cannot
        // be missed.
        EpgManager.getInstance().addActListener(new OnSimpleActListener() {
            @Override
            public void onFeedBackLogNotify(String msg) {
                refusalDone.set(true);
            }
        });
        launch();
        // The refused login task stops itself right after announcing the log upload.
        waitFor("the refusal of the new account", () -> openDialog() != null && refusalDone.get());
        // Gives the refused task time to finish stopping, so the login that callers start next
        // does not overlap it.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return activity;
    }

    /**
     * Starts with a new account, which the service refuses; marks it paid as a test may, logs in
     * again and waits for the channel list and channel 0's programmes.
     */
    protected MainActivity launchPaid(int days) {
        launchRefused();
        // Marks paid on the server the same user ID the app received at its refused login.
        ServiceServer.setPaid(UsrInfo.Ins().getUsrID(), days);
        // Forces a new init task, because the refused task has already ended and would not log in
        // again on its own.
        EpgManager.getInstance().startInitTaskForce(activity, true);
        ListView chals = activity.findViewById(R.id.tv_back_list);
        ListView epgs = activity.findViewById(R.id.tv_back_videos);
        waitFor("channels and programmes", () -> chals.getCount() > 0 && epgs.getCount() > 0);
        return activity;
    }
}
