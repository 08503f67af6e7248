/*
 * Exercises a paid account's main screen: the channel list, the seven-day week row and the
 * programme list for the chosen channel and day. start() logs in with 30 days and waits until the
 * week row has seven buttons with the first one activated. Helpers read list rows as joined text,
 * read the first programme's start timestamp, find the focused view after idling, and count scan
 * requests on the server. Channel names, programmes and the data request path come from
 * ServiceServer's fixed data.
 */
package com.example.cyplayback.huanqiu;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.data.EpgObj;
import com.linklib.data.UsrInfo;
import com.xx.playback.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.epg.EpgManager;
import playback.adapter.ChalAdapter;
import service.ServiceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Channels, channel change, day change, D-pad, translator and rescan. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest extends AppTestBase {
    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday (1) maps to index 0 and Saturday (7) to index
     * 6.
     */
    private static final int[] SELECTORS = {R.drawable.tv_back_sunday_selector, R.drawable.tv_back_monday_selector,
            R.drawable.tv_back_tuesday_selector, R.drawable.tv_back_wenesday_seletor,
            R.drawable.tv_back_thuresday_selector, R.drawable.tv_back_friday_selector,
            R.drawable.tv_back_saturday_selector};
    private ListView chals, epgs;
    private RecyclerView week;

    private void start() {
        launchPaid(30);
        chals = activity.findViewById(R.id.tv_back_list);
        epgs = activity.findViewById(R.id.tv_back_videos);
        week = activity.findViewById(R.id.week_root_v);
        // Filled lists alone do not mean the week row is built, so this waits for all seven
        // buttons and the first one's activation.
        waitFor("the week row", () -> week.getChildCount() == 7 && week.getChildAt(0).isActivated());
    }

    @Test
    public void loginFillsChannelsWeekRowAndChannel0ProgrammesForToday() {
        start();
        String[] names = {"1 News", "2 Sports", "3 Movies", "4 Kids"};
        // Uses laid-out children, so all four channel rows must fit on screen.
        assertEquals(names.length, chals.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], row(chals, i));
        }
        Calendar day = Calendar.getInstance();
        // Button i shows the date i days before today: i = 0 is today, i = 1 is yesterday.
        for (int i = 0; i < 7; i++, day.add(Calendar.DATE, -1)) {
            View b = week.getChildAt(i);
            assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(day.getTime()), ((TextView) b).getText().toString());
            // For example, on a Wednesday DAY_OF_WEEK is 4, which selects index 3, the Wednesday
            // selector.
            assertEquals(SELECTORS[day.get(Calendar.DAY_OF_WEEK) - 1], shadowOf(b.getBackground()).getCreatedFromResId());
            assertEquals(i == 0, b.isActivated());
        }
        assertSame(chals, focused());
        assertEquals(0, chals.getSelectedItemPosition());
        // The programme file is requested under the date text shown on the first week button.
        assertTrue(ServiceServer.requests().contains("GET http://data.tvback.example/dvr/mt9txb8x/epg/news/"
                + ((TextView) week.getChildAt(0)).getText() + ".json"));
        assertEquals(8, epgs.getCount());
        assertEquals("00:00-06:00 Night News", row(epgs, 0));
        // The first programme starts at today's local midnight in seconds.
        assertEquals(midnight(0), startOfFirst());
    }

    @Test
    public void aDpadMoveOrAClickOnAChannelLoadsItsProgrammesForToday() {
        start();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        waitFor("sports", () -> "00:00-08:00 Match Replay".equals(row(epgs, 0)));
        // A day click keeps the current channel, so sports stays loaded, now for day 3.
        week.getChildAt(3).performClick();
        waitFor("sports of day 3", () -> midnight(3).equals(startOfFirst()));
        chals.performItemClick(chals.getChildAt(2), 2, 2);
        waitFor("movies", () -> "00:00-02:30 Late Movie".equals(row(epgs, 0)));
        // A channel click resets the day to today and reactivates the first week button.
        assertEquals(midnight(0), startOfFirst());
        assertTrue(week.getChildAt(0).isActivated());
    }

    @Test
    public void aClickOnOrFocusMovingToADayLoadsThatDaysProgrammes() {
        start();
        week.getChildAt(2).performClick();
        waitFor("day 2", () -> midnight(2).equals(startOfFirst()));
        assertTrue(week.getChildAt(2).isSelected());
        // Focus alone, without a click, loads that day.
        week.getChildAt(5).requestFocus();
        waitFor("day 5", () -> midnight(5).equals(startOfFirst()));
        assertEquals("00:00-06:00 Night News", row(epgs, 0));
    }

    @Test
    public void keysMoveFocusBetweenAreasAndTheShadowFollowsThePlayer() {
        start();
        // This view is visible only while the player area holds focus.
        View shadow = activity.findViewById(R.id.video_shadow);
        View day0 = week.getChildAt(0);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSame(day0, focused());
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertSame(activity.findViewById(R.id.tv_back_video), focused());
        assertEquals(View.VISIBLE, shadow.getVisibility());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertSame(day0, focused());
        assertEquals(View.GONE, shadow.getVisibility());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertSame(epgs, focused());
        press(KeyEvent.KEYCODE_DPAD_DOWN); // UP from the second row stays in the list
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertSame(epgs, focused());
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertSame(day0, focused());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(chals, focused());
        // RIGHT then UP puts focus on the player; LEFT from there goes to the channels and hides
        // the shadow again.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(chals, focused());
        assertEquals(View.GONE, shadow.getVisibility());
    }

    @Test
    public void theTranslatorsMessage4RescansAnEmptyChannelList() {
        start();
        int scans = scans();
        ((ChalAdapter) chals.getAdapter()).setChals(null);
        EpgManager.getInstance().initTranslator(activity, MainActivity.myHandler);
        // Exactly one more scan request, and the list is refilled with the four channels.
        waitFor("a rescan", () -> scans() == scans + 1 && chals.getChildCount() == 4);
        assertEquals("1 News", row(chals, 0));
    }

    @Test
    public void message4ScansNeitherAFullListNorWhileAScanIsPendingNorWithAnExpiredToken() throws Exception {
        start();
        int scans = scans();
        // With a full list, message 4 sends no scan.
        UiUtil.sendMessage(MainActivity.myHandler, 4);
        settle();
        assertEquals(scans, scans());
        ((ChalAdapter) chals.getAdapter()).setChals(null);
        UiUtil.sendMessage(MainActivity.myHandler, 4);
        // Runs the handler so the first scan is already pending when the second message arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // a second message 4 (login and heartbeat each send one) queued before the scan's result
        UiUtil.sendMessage(MainActivity.myHandler, 4);
        // Real time for the background scan to reach the server.
        Thread.sleep(1000);
        waitFor("the rescan shown", () -> chals.getChildCount() == 4);
        settle();
        // The second message found a scan pending, so the two messages produced a single scan.
        assertEquals(scans + 1, scans());
        assertEquals(7, week.getChildCount());
        ((ChalAdapter) chals.getAdapter()).setChals(null);
        // Rewrites the first dash-enclosed number in the token to 1, which the test treats as an
        // expired token; with it, message 4 sends no scan and the list stays empty.
        UsrInfo.Ins().setUsrTOKEN(UsrInfo.Ins().getUsrTOKEN().replaceFirst("-\\d+-", "-1-"));
        UiUtil.sendMessage(MainActivity.myHandler, 4);
        settle();
        assertEquals(scans + 1, scans());
        assertEquals(0, chals.getCount());
    }

    /**
     * Pumps the main looper for one second of wall time, letting any late answers be handled
     * before counting.
     */
    private static void settle() {
        long end = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > end);
    }

    private View focused() {
        // Runs queued work first so that pending focus changes have been applied.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getWindow().getDecorView().findFocus();
    }

    private void press(int key) {
        // Sends both halves of the key press, so handlers listening on either down or up events
        // see it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String startOfFirst() {
        // Returns null when the list is empty, so a waitFor comparison against midnight keeps
        // waiting instead of throwing.
        return epgs.getCount() == 0 ? null : ((EpgObj) epgs.getItemAtPosition(0)).getPlayTimestamp();
    }

    /** The texts of a list row, joined by a space. */
    private static String row(ListView list, int i) {
        // A row that is not laid out gives null, which yields an empty string.
        ViewGroup g = (ViewGroup) list.getChildAt(i);
        StringBuilder s = new StringBuilder();
        for (int c = 0; g != null && c < g.getChildCount(); c++) {
            if (g.getChildAt(c) instanceof TextView) {
                s.append(s.length() > 0 ? " " : "").append(((TextView) g.getChildAt(c)).getText());
            }
        }
        return s.toString();
    }

    private static int scans() {
        int n = 0;
        for (String r : ServiceServer.requests()) {
            if (r.endsWith(" 1-1-8")) n++;
        }
        return n;
    }

    /**
     * Today's date moved back by back days, in local time.
     */
    private static String midnight(int back) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -back);
        // set leaves the milliseconds untouched; the division by 1000 drops them, giving whole
        // seconds as a decimal string, the same form getPlayTimestamp returns.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
        return String.valueOf(c.getTimeInMillis() / 1000);
    }
}
