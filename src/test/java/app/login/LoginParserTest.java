/*
 * Feeds LoginParser hand-built answers and checks its flags, message, token timing and notice
 * handling. It also checks the shared singletons the parser updates: UsrInfo for the user id and
 * password state, and AppAdapter's preferences for the notice. setUp prepares those singletons
 * before each test and tearDown releases them, so no login state leaks from one test into the
 * next.
 */
package app.login;

import android.app.Application;

import com.linklib.R;
import com.linklib.data.Dev;
import com.linklib.data.UsrInfo;
import com.linklib.utils.AppAdapter;
import com.linklib.utils.HostUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules LoginParser applies to login and heartbeat answers. */
@RunWith(RobolectricTestRunner.class)
public class LoginParserTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LoginParser parser;

    @Before
    public void setUp() {
        AppAdapter.getInstance().init(app);
        // The content tag picks the notice list that the notice test reads, data.app.notice.live.
        Dev.Ins().setContentTag("live");
        UsrInfo.Ins().readUserInfo(app);
        parser = new LoginParser(app, "", "");
    }

    @After
    public void tearDown() {
        AppAdapter.getInstance().release();
        UsrInfo.Ins().release();
        HostUtil.Ins().release();
    }

    private static String answer(int code, String client, String app) {
        // Builds the envelope with the code, msg "m" followed by the code, and data holding client
        // and app objects whose members are spliced in as raw text, so code 1001 gives msg m1001.
        return "{\"code\":" + code + ",\"msg\":\"m" + code + "\",\"data\":{\"client\":{" + client + "},\"app\":{" + app + "}}}";
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void resultCodes() {
        assertTrue(parser.parseLoginResponse(answer(0, "\"client_id\":\"7\",\"password\":\"pw\"", ""), "1-1-2"));
        assertEquals("7", UsrInfo.Ins().getUsrID());

        assertFalse(parser.parseLoginResponse(answer(10016, "", ""), "1-1-2"));
        assertTrue(parser.isNeedPay());
        assertEquals("m10016", parser.getMessage());

        for (int code : new int[]{1003, 10015}) {
            // Logs in first, so each expiry code is seen clearing a stored user id.
            parser.parseLoginResponse(answer(0, "\"client_id\":\"7\",\"password\":\"pw\"", ""), "1-1-2");
            assertFalse(parser.parseLoginResponse(answer(code, "", ""), "1-1-2"));
            assertTrue(parser.isTokenExpired());
            assertFalse(parser.isNeedPay());
            assertNull(UsrInfo.Ins().getUsrID());
            assertEquals("", parser.getPassword());
            assertTrue(UsrInfo.Ins().isNeedPS());
        }

        assertFalse(parser.parseLoginResponse(answer(1001, "", ""), "1-1-2"));
        assertFalse(parser.isNeedPay());
        assertFalse(parser.isTokenExpired());
    }

    @Test
    public void tokenExpiryAgainstServerTimeWithTwoMinuteMargin() {
        // The token's second dash-separated field carries the expiry in seconds, and time is the
        // server clock.
        String fmt = "\"time\":\"%d\",\"token\":\"7-%d-n-d-s\"";
        long now = now();
        assertTrue(parser.parseLoginResponse(answer(0, String.format(fmt, now, now + 3600), ""), "1-1-3"));
        assertFalse(parser.isTokenExpired());
        // A lifetime of one hour gives 3,600,000 ms minus a 120,000 ms margin, which is 3,480,000.
        // The 2,000 ms tolerance covers the seconds the test takes.
        assertEquals(3600000 - 120000, parser.getTimeOffset(), 2000);

        parser.parseLoginResponse(answer(0, String.format(fmt, now, now + 60), ""), "1-1-3");
        assertFalse(parser.isTokenExpired());
        // A 60 s lifetime is shorter than the margin, yet the offset stays the full 60,000 ms and
        // the token still counts as valid.
        assertEquals(60000, parser.getTimeOffset(), 2000);

        // the server's clock is ahead of the device: its time counts
        parser.parseLoginResponse(answer(0, String.format(fmt, now + 7200, now + 3600), ""), "1-1-3");
        assertTrue(parser.isTokenExpired());
    }

    @Test
    public void noticeIsStoredWhenChangedAndRemovedWhenAbsent() {
        String notice = "\"notice\":{\"live\":[{\"txt\":\"%s\",\"time\":\"30\"}]}";
        String key = app.getString(R.string.notice_text);
        parser.parseLoginResponse(answer(0, "", String.format(notice, "A")), "1-1-3");
        assertTrue(parser.isNoticeChanged());
        assertEquals("A", AppAdapter.getInstance().getStr(key));
        // The notice time is in seconds, so "30" gives 30,000 ms.
        assertEquals(30000, parser.getNoticeDuration());

        parser.parseLoginResponse(answer(0, "", String.format(notice, "A")), "1-1-3");
        assertFalse(parser.isNoticeChanged());

        parser.parseLoginResponse(answer(0, "", String.format(notice, "B")), "1-1-3");
        assertTrue(parser.isNoticeChanged());
        assertEquals("B", parser.getNoticeText());

        parser.parseLoginResponse(answer(0, "", ""), "1-1-3");
        assertTrue(parser.isNoticeChanged());
        assertEquals("", parser.getNoticeText());
        // The stored notice key is removed from the linklib preferences, not just emptied.
        assertFalse(app.getSharedPreferences("linklib", 0).contains(key));
    }

    @Test
    public void unusableAnswersAreRefusedWithTheirMessage() {
        assertFalse(parser.parseLoginResponse("<html><head><title>502 Bad Gateway</title></head><body></body></html>", "1-1-2"));
        // For an HTML error page, the page title becomes the message.
        assertEquals("502 Bad Gateway", parser.getMessage());
        assertFalse(parser.parseLoginResponse("", "1-1-2"));
        // JNULL marks empty input, and JFmtErr marks input that fails to parse as JSON.
        assertEquals("JNULL", parser.getMessage());
        assertFalse(parser.parseLoginResponse("{\"code\":0,", "1-1-2"));
        assertEquals("JFmtErr", parser.getMessage());
    }
}
