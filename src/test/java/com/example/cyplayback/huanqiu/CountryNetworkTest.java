/*
 * Tests how MainActivity reacts to a country code posted to its handler as message 5, and to
 * connectivity broadcasts. The place configured on ServiceServer feeds the lookup that follows a
 * login; the after-test hook clears it. chinaDialog finds a shown dialog with the close_china
 * text, userDays reads the activity's private field by reflection, and count tallies server
 * requests by their suffix.
 */
package com.example.cyplayback.huanqiu;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.linklib.R;
import com.linklib.listeners.OnSimpleActListener;
import com.linklib.utils.AppAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import app.epg.EpgManager;
import service.ServiceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Country check, network change. */
@RunWith(RobolectricTestRunner.class)
public class CountryNetworkTest extends AppTestBase {
    /** No place for the next test: the lookup after its login then fails and posts no message 5. */
    @After
    public void clearPlace() {
        ServiceServer.setPlace(null, null, null, null);
    }

    @Test
    public void theLookupAfterLoginPostsTheCountry() {
        // Set before login, so the lookup that runs after login returns CN and posts it.
        ServiceServer.setPlace("China", "CN", "Beijing", "Beijing");
        launchPaid(1080);
        waitFor("the dialog of the looked-up country", () -> chinaDialog() != null);
        assertFalse(shadowOf(chinaDialog()).isCancelable());
    }

    @Test
    public void chinaWithAtLeast1080DaysGetsTheDialogThatCannotBeCancelled() {
        launchPaid(1080);
        // The dialog depends on the days from the login, so this waits until the activity has
        // stored them before posting codes.
        waitFor("the days left from the login", () -> userDays() == 1080);
        // A non-CN code shows nothing, even with 1080 days.
        postCountry("US");
        assertNull(chinaDialog());
        postCountry("CN");
        Dialog dialog = chinaDialog();
        assertNotNull(dialog);
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void chinaWithFewerDaysGetsNoDialog() {
        launchPaid(30);
        waitFor("the days left from the login", () -> userDays() == 30);
        postCountry("CN");
        assertNull(chinaDialog());
    }

    @Test
    public void networkChangeStoresThePublicPlaceAndTheLastStopEndsEveryTask() {
        // A short token lifetime makes heartbeats come within the test; it is restored in finally
        // so later tests keep the normal lifetime.
        ServiceServer.setTokenLifetime(122);
        try {
            launchPaid(30);
            Context app = RuntimeEnvironment.getApplication();
            // Set after login, so only the lookup triggered by the broadcast below sees this
            // place.
            ServiceServer.setPlace("China", "CN", "Guangdong", "Shenzhen");
            AtomicBoolean over = new AtomicBoolean();
            EpgManager.getInstance().addActListener(new OnSimpleActListener() {
                @Override
                public void onPubIpAddOver() {
                    over.set(true);
                }
            });
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor("the public IP", over::get);
            // The public IP is loopback because the lookup is answered by the local server.
            assertEquals("127.0.0.1", AppAdapter.getInstance().getStr(app.getString(R.string.uip)));
            // The stored address joins country, region and city with spaces.
            assertEquals("China Guangdong Shenzhen", AppAdapter.getInstance().getStr(app.getString(R.string.uaddr)));

            // Stops while the heartbeat sleeps: under Robolectric a SharedPreferences apply() waits for
            // the disk write and clears the interrupt that stopAll sends, so an answer being handled
            // would keep the task alive.
            int beats = count(" 1-1-3");
            waitFor("a heartbeat", () -> count(" 1-1-3") > beats);
            // Waiting 700 ms after a fresh heartbeat places the stop while the heartbeat task is
            // between answers.
            idle(700);
            controller.pause().stop();
            int stoppedBeats = count(" 1-1-3");
            int lookups = count("/json");
            // A broadcast after the last stop must start neither a lookup nor a new task.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Five seconds of real time without a new heartbeat or lookup show that every task
            // ended.
            idle(5000);
            assertEquals(stoppedBeats, count(" 1-1-3"));
            assertEquals(lookups, count("/json"));
        } finally {
            ServiceServer.setTokenLifetime(7200);
        }
    }

    @Test
    public void networkChangeLogsInAgainAfterAFailedLogin() {
        launchRefused();
        // An empty user name with a wrong password; the service refuses it with its wrong user
        // name or password message.
        EpgManager.getInstance().startInitTaskWithAccount(activity, "", "wrong", true);
        waitFor("the wrong password's refusal", () -> openDialog() != null && ((TextView) openDialog()
                .findViewById(android.R.id.message)).getText().toString().contains("用户名或密码错误"));
        int logins = count(" 1-1-2");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // After a failed login, a connectivity broadcast alone starts another login request.
        waitFor("a new login", () -> count(" 1-1-2") > logins);
    }

    /** The shown dialog with the close_china message, or null. */
    private Dialog chinaDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d.isShowing() && message != null
                    && activity.getString(com.xx.playback.R.string.close_china).contentEquals(message.getText())) {
                return d;
            }
        }
        return null;
    }

    private int userDays() {
        try {
            Field days = MainActivity.class.getDeclaredField("userDays");
            days.setAccessible(true);
            return days.getInt(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void postCountry(String code) {
        // The country code travels as the message object of message 5; idling then runs the
        // handler at once.
        MainActivity.myHandler.obtainMessage(5, code).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("time to pass", () -> System.currentTimeMillis() > end);
    }

    /**
     * Counts every recorded request ending in the given suffix, from the server's start.
     */
    private static int count(String suffix) {
        int n = 0;
        for (String r : ServiceServer.requests()) {
            if (r.endsWith(suffix)) n++;
        }
        return n;
    }
}
