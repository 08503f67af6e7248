/*
 * Two checks under Robolectric. First, the channel and EPG parsers are fed fixed JSON to show that
 * keys run from 0 and that any bad answer empties both. Second, the activity is driven through
 * channel and day clicks while ServiceServer.requests() lists the requested paths. Counting those
 * paths per channel and date shows that returning to a channel or a day reuses the earlier EPG
 * instead of fetching it again.
 */
package app.epg;

import android.util.SparseArray;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.data.Chal;
import com.data.EpgObj;
import com.example.cyplayback.huanqiu.AppTestBase;
import com.xx.playback.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import chalparser.ChalParser;
import epgparser.EpgParser;
import service.ServiceServer;

import static org.junit.Assert.assertEquals;

/** The rules that channels, channel change and day change rest on: the parsers' keys and bad input, the EPG cache per channel and date. */
@RunWith(RobolectricTestRunner.class)
public class EpgCacheTest extends AppTestBase {

    @Test
    public void parsersKeyEntriesFromZeroAndGiveNothingForBadInput() {
        ChalParser cp = new ChalParser();
        cp.parse("{\"code\":0,\"data\":[{\"id\":\"7\",\"name\":\"A\",\"channel_id\":\"a\",\"url\":\"/a\"},"
                + "{\"id\":\"9\",\"name\":\"B\",\"channel_id\":\"b\",\"url\":\"/b\"}]}");
        SparseArray<Chal> chals = cp.getChals();
        assertEquals(2, cp.getCount());
        // keyAt(1) == 1 shows the keys follow insertion order from zero and not the id field,
        // which is 9.
        assertEquals(1, chals.keyAt(1));
        assertEquals("9 B b /b", chals.get(1).getId() + " " + chals.get(1).getShowName() + " "
                + chals.get(1).getChannelId() + " " + chals.get(1).getUrl());
        EpgParser ep = new EpgParser();
        ep.parse("{\"code\":0,\"data\":[{\"name\":\"N\",\"start\":\"06:00\",\"end\":\"07:00\",\"start_ts\":\"1\","
                + "\"end_ts\":\"2\"},{\"name\":\"M\",\"start\":\"07:00\",\"end\":\"08:00\",\"start_ts\":\"2\",\"end_ts\":\"3\"}]}");
        SparseArray<EpgObj> epgs = ep.getEpgs();
        assertEquals(2, epgs.size());
        assertEquals(1, epgs.keyAt(1));
        EpgObj m = epgs.get(1);
        assertEquals("M 07:00 08:00 2 3", m.getShowName() + " " + m.getShowPlayTime() + " " + m.getShowEndTime()
                + " " + m.getPlayTimestamp() + " " + m.getEndTimestamp());
        // Covers null, empty text, HTML, a top-level array, an error answer without data and an
        // empty data list. The same parsers are reused, so each parse must also drop the earlier
        // good entries.
        for (String bad : new String[]{null, "", "<html>", "[1]", "{\"code\":10018,\"msg\":\"token invalid\"}",
                "{\"code\":404,\"data\":[]}"}) {
            cp.parse(bad);
            ep.parse(bad);
            // The input serves as the failure message, and the sum is 0 only when all three counts
            // are 0.
            assertEquals(bad, 0, cp.getCount() + cp.getChals().size() + ep.getEpgs().size());
        }
    }

    @Test
    public void theEpgOfAChannelAndDateIsFetchedOnce() {
        launchPaid(30);
        ListView chals = activity.findViewById(R.id.tv_back_list);
        ListView epgs = activity.findViewById(R.id.tv_back_videos);
        RecyclerView week = activity.findViewById(R.id.week_root_v);
        waitFor("the week row", () -> week.getChildCount() == 7);
        // Channel 1, then channel 0, then day 1 and back to day 0, so news for today is shown
        // twice but must be fetched only once.
        chals.performItemClick(chals.getChildAt(1), 1, 1);
        waitFor("sports", () -> "Match Replay".equals(first(epgs).getShowName()));
        chals.performItemClick(chals.getChildAt(0), 0, 0);
        waitFor("news", () -> "Night News".equals(first(epgs).getShowName()));
        week.getChildAt(1).performClick();
        waitFor("yesterday", () -> start(1).equals(first(epgs).getPlayTimestamp()));
        week.getChildAt(0).performClick();
        waitFor("today", () -> start(0).equals(first(epgs).getPlayTimestamp()));
        assertEquals(1, fetches("news", 0));
        assertEquals(1, fetches("news", 1));
        assertEquals(1, fetches("sports", 0));
    }

    private static EpgObj first(ListView epgs) {
        // An empty list yields a blank EpgObj, so the waiting predicates compare null without
        // throwing.
        return epgs.getCount() == 0 ? new EpgObj() : (EpgObj) epgs.getItemAtPosition(0);
    }

    private static Calendar day(int back) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -back);
        // set() leaves the milliseconds field alone. start() drops it by dividing by 1000, giving
        // local midnight in whole seconds.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
        return c;
    }

    private static String start(int back) {
        return String.valueOf(day(back).getTimeInMillis() / 1000);
    }

    private static int fetches(String chal, int back) {
        // Uses the default time zone, as day() does, giving /epg/news/ followed by the yyyy.MM.dd
        // date and .json.
        String path = "/epg/" + chal + "/" + new SimpleDateFormat("yyyy.MM.dd").format(day(back).getTime()) + ".json";
        int n = 0;
        for (String r : ServiceServer.requests()) {
            if (r.endsWith(path)) n++;
        }
        return n;
    }
}
