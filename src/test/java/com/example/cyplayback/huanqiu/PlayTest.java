/*
 * Drives the catch-up screen through its programme list (tv_back_videos), its week row and its
 * player view, then checks what the service was asked for, what the rows show and the activity's
 * private state. Each test calls launchPaid(30) from AppTestBase first and then sets the epgs
 * field that showDay and click share, so that order must hold. A click is judged three ways: by
 * counting matching GET lines in ServiceServer.requests(), by each row's text and icon, and by
 * reading activity fields through reflection. Every asynchronous step is awaited with waitFor
 * rather than asserted at once.
 */
package com.example.cyplayback.huanqiu;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.data.EpgObj;
import com.forcetech.android.videoplayer.AppMain;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.xx.playback.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import service.ServiceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play a programme, full screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest extends AppTestBase {
    /**
     * Null until a test assigns it after launchPaid, so showDay or click called earlier throws
     * NullPointerException.
     */
    private ListView epgs;

    /**
     * Day 1 is picked so that rows 1 to 3 exist. The next-programme label must follow the click:
     * row 1 names row 2, and row 2 names row 3.
     */
    @Test
    public void clickedProgrammeIsRequestedMarkedAndLabelled() {
        launchPaid(30);
        epgs = activity.findViewById(R.id.tv_back_videos);
        showDay(1);
        View loading = activity.findViewById(R.id.loading);

        EpgObj morning = (EpgObj) epgs.getItemAtPosition(1);
        View first = click(1);
        // Checked before waitFor because loading is visible only between the click and the
        // player's ready report. Once the wait ends it is GONE.
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor("the player to be ready", () -> loading.getVisibility() == View.GONE);
        assertStreamRequested(morning);
        assertMarked(first, morning, true);
        assertEquals("News", text(R.id.tv_back_current_channel));
        assertEquals(morning.getShowName(), text(R.id.tv_back_current_tv));
        assertEquals(((EpgObj) epgs.getItemAtPosition(2)).getShowName(), text(R.id.tv_back_next_tv));

        // another row takes the mark; the first gets back its icon and text
        View second = click(2);
        assertMarked(first, morning, false);
        assertMarked(second, (EpgObj) epgs.getItemAtPosition(2), true);
        assertEquals(((EpgObj) epgs.getItemAtPosition(3)).getShowName(), text(R.id.tv_back_next_tv));
    }

    /**
     * Takes the last row of the list shown at launch, with no showDay, and expects its stream to
     * fail. inErrorState turns true, loading stays visible and both resume fields stay zero
     * because nothing played.
     */
    @Test
    public void refusedStreamLeavesErrorStateAndKeepsResumePosition() {
        launchPaid(30);
        epgs = activity.findViewById(R.id.tv_back_videos);
        int last = epgs.getCount() - 1;
        EpgObj future = (EpgObj) epgs.getItemAtPosition(last);
        click(last);
        waitFor("the player error", () -> field("inErrorState").equals(true));
        assertStreamRequested(future);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(0, field("resumeWindow"));
        assertEquals(0L, field("resumePosition"));
    }

    @Test
    public void stopReleasesThePlayerStartResumesTheProgrammeAndAnotherOneStartsAtItsBeginning() {
        launchPaid(30);
        epgs = activity.findViewById(R.id.tv_back_videos);
        showDay(1);
        EpgObj morning = (EpgObj) epgs.getItemAtPosition(1);
        click(1);
        // Waits past 1000 ms so the resumePosition saved on stop is non-zero and the later
        // comparison with it means something.
        waitFor("some playback", () -> player().getCurrentPosition() > 1000);

        controller.pause().stop();
        assertNull(field("player"));
        long saved = (Long) field("resumePosition");
        // Counted before the restart, so the wait below can tell a new request from the first one.
        long requested = streamRequests(morning);
        controller.start().resume();
        // what the system's sticky connectivity broadcast does when the receiver is registered again
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the programme played again", () -> streamRequests(morning) > requested);
        // At least, not equal, because the position keeps advancing while the player is ready and
        // playing.
        assertTrue(player().getCurrentPosition() >= saved);
        showDay(2);

        click(2);
        // Exactly 0, read right after the click and before any ready report can let the position
        // advance, so a new programme must not inherit the resume point.
        assertEquals(0, player().getCurrentPosition());
    }

    /**
     * There are two routes to full screen: clicking the marked row again, or clicking the player
     * view. After one click the player only plays, so its first child is still GONE.
     */
    @Test
    public void secondClickOrPlayerClickFillsTheScreenAndBackRestoresTheDimens() {
        launchPaid(30);
        epgs = activity.findViewById(R.id.tv_back_videos);
        ViewGroup player = activity.findViewById(R.id.tv_back_video);
        click(0);
        assertEquals(View.GONE, player.getChildAt(0).getVisibility());
        click(0);
        assertFull(player);
        back();
        assertNotFull(player);

        player.performClick();
        assertFull(player);
        assertEquals(View.GONE, activity.findViewById(R.id.video_shadow).getVisibility());
        back();
        assertNotFull(player);
    }

    /** Clicks the day in the week row and waits for its programmes. */
    private void showDay(int day) {
        // The wait ends once row 0 differs from this item by equals. If two days start with equal
        // items it cannot finish, and a day not laid out in week_root_v gives a null holder.
        Object shown = epgs.getItemAtPosition(0);
        RecyclerView week = activity.findViewById(R.id.week_root_v);
        week.findViewHolderForAdapterPosition(day).itemView.performClick();
        waitFor("the programmes of day " + day, () -> !shown.equals(epgs.getItemAtPosition(0)));
    }

    /** Scrolls the row into the laid-out list and clicks it. */
    private View click(int pos) {
        // ListView children are indexed from the first visible row, so the row must be laid out
        // before getChildAt. For example, first visible 3 and pos 5 gives child 2.
        epgs.setSelection(pos);
        waitFor("row " + pos, () -> pos >= epgs.getFirstVisiblePosition() && pos <= epgs.getLastVisiblePosition());
        View row = epgs.getChildAt(pos - epgs.getFirstVisiblePosition());
        epgs.performItemClick(row, pos, pos);
        return row;
    }

    private static void assertStreamRequested(EpgObj epg) {
        assertTrue(streamRequests(epg) > 0);
    }

    /**
     * Rebuilds the exact request line for the programme, with starttime and endtime taken from its
     * timestamps in the order HlsMediaSource.Factory appends them. Only exact matches among all
     * recorded requests are counted.
     */
    private static long streamRequests(EpgObj epg) {
        String url = "GET http://data.tvback.example/live/news.m3u8?starttime=" + epg.getPlayTimestamp()
                + "&endtime=" + epg.getEndTimestamp();
        return ServiceServer.requests().stream().filter(url::equals).count();
    }

    /**
     * A marked row shows click_again_fullscreen formatted with the plain "start-end name" text and
     * the onplay icon. An unmarked one shows the plain text and huikan. The icon is compared by
     * the resource it was created from.
     */
    private void assertMarked(View row, EpgObj epg, boolean marked) {
        String plain = epg.getShowPlayTime() + "-" + epg.getShowEndTime() + " " + epg.getShowName();
        assertEquals(marked ? activity.getString(R.string.click_again_fullscreen, plain) : plain,
                ((TextView) row.findViewById(R.id.epgitem)).getText().toString());
        ImageView icon = row.findViewById(R.id.epgImg);
        assertEquals(marked ? R.drawable.onplay : R.drawable.huikan, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void assertFull(ViewGroup player) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) player.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.height);
        assertEquals(0, lp.leftMargin);
        assertEquals(0, lp.topMargin);
        // the stand-in's control view is its first child
        assertEquals(View.VISIBLE, player.getChildAt(0).getVisibility());
    }

    private static void assertNotFull(ViewGroup player) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) player.getLayoutParams();
        assertEquals(dimen(R.dimen.tv_back_video_width), lp.width);
        assertEquals(dimen(R.dimen.tv_back_video_height), lp.height);
        assertEquals(dimen(R.dimen.tv_back_video_marginLeft), lp.leftMargin);
        assertEquals(dimen(R.dimen.tv_back_video_marginTop), lp.topMargin);
        assertEquals(View.GONE, player.getChildAt(0).getVisibility());
    }

    private static int dimen(int id) {
        // The cast truncates, e.g. 412.7 px becomes 412, so the activity must size the player the
        // same way for assertNotFull to pass.
        return (int) AppMain.getAppRes().getDimension(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SimpleExoPlayer player() {
        return (SimpleExoPlayer) field("player");
    }

    /** A private field of MainActivity; nothing public shows the error state, resume point or player. */
    private Object field(String name) {
        // Names must match the activity's private fields, and a rename fails here only at run
        // time.
        return ReflectionHelpers.getField(activity, name);
    }
}
