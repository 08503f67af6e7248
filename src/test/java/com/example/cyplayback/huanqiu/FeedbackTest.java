/*
 * Tests how reports reach the user and the service: a refused login uploads the log file to a
 * local FTP server and announces the result; a lost DNS ping while the service cannot be reached
 * produces the net_bad message; and a login's notice, contact line and images are stored in
 * AppAdapter and reported to listeners in order. listen() records each listener callback as a
 * string in events, which the tests then filter or compare.
 */
package com.example.cyplayback.huanqiu;

import android.widget.TextView;

import com.linklib.data.Dev;
import com.linklib.data.UsrInfo;
import com.linklib.listeners.OnSimpleActListener;
import com.linklib.utils.AppAdapter;
import com.linklib.utils.Utils;
import com.xx.playback.R;

import org.apache.ftpserver.FtpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import app.epg.EpgManager;
import service.LogFtpServer;
import service.ServiceServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Log upload and the network-bad message; notice, contact and images. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends AppTestBase {
    /**
     * Copy-on-write so callbacks can add entries while a waitFor condition streams over the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private void listen() {
        EpgManager.getInstance().addActListener(new OnSimpleActListener() {
            @Override public void onAct(boolean ok, String msg) { events.add("act " + ok); }
            @Override public void onInfo(String text, long duration) { events.add("info " + text + " " + duration); }
            @Override public void onImg(List<String> urls) { events.add("img " + urls); }
            @Override public void onToken() { events.add("token"); }
            @Override public void onFeedBackLogNotify(String msg) { events.add("feedback " + msg); }
        });
    }

    @Test
    public void refusedLoginUploadsTheLogByFtpAndAnnouncesIt() throws Exception {
        // A fresh temporary directory serves as the FTP home.
        File home = Files.createTempDirectory("ftp").toFile();
        FtpServer ftp = LogFtpServer.start(home);
        try {
            listen();
            launch();
            // The expected prefix joins the feedback title and its success text.
            String ok = "feedback " + activity.getString(R.string.feedback) + " " + activity.getString(R.string.feedback_ok);
            waitFor("the upload result", () -> events.stream().anyMatch(e -> e.startsWith(ok)));
            // other runs on this machine may upload here too
            String head = Dev.Ins().getAppID() + "-" + UsrInfo.Ins().getUsrID() + "-" + UsrInfo.Ins().getUsrMAC() + "-";
            File[] sent = home.listFiles((dir, name) -> name.startsWith(head));
            assertEquals(1, sent.length);
            // The name is the head, fourteen digits, then "-dream_log.txt".
            assertTrue(sent[0].getName(), sent[0].getName().matches(Pattern.quote(head) + "\\d{14}-dream_log\\.txt"));
            // The local log must hold the login request and be byte-for-byte identical to the
            // uploaded copy.
            byte[] log = Files.readAllBytes(new File(Utils.getRootPath(activity), "dream_log.txt").toPath());
            assertTrue(new String(log).contains("method=1-1-2"));
            assertArrayEquals(log, Files.readAllBytes(sent[0].toPath()));
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void lostDnsPingSaysTheNetworkIsBad() throws Exception {
        // A host name that cannot resolve, so the ping fails.
        System.setProperty("linklib.dns.ping", "nonexistent.invalid");
        // unreachable service: each connection is dropped after a moment, so that (as in real life)
        // the failed request does not end before the ping
        try (ServerSocket dead = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread dropper = new Thread(() -> {
                try {
                    // Each connection is held for 200 ms and then closed; the loop ends when
                    // closing the server socket makes accept throw.
                    while (true) try (Socket s = dead.accept()) {
                        Thread.sleep(200);
                    }
                } catch (Exception closed) {
                }
            });
            // Daemon, so the dropper never keeps the JVM alive.
            dropper.setDaemon(true);
            dropper.start();
            // Points the http.proxyPort property at the dropping socket.
            System.setProperty("http.proxyPort", String.valueOf(dead.getLocalPort()));
            launch();
            waitFor("the refusal", () -> openDialog() != null);
            String message = ((TextView) openDialog().findViewById(android.R.id.message)).getText().toString();
            assertTrue(message, message.startsWith(activity.getString(R.string.net_bad)));
        } finally {
            // Restarts the local service and restores the reachable ping host for the tests that
            // follow.
            ServiceServer.start();
            System.setProperty("linklib.dns.ping", "127.0.0.1");
        }
    }

    @Test
    public void heartbeatNoticeAndImagesAreStoredAndReportedWhenTheyChange() {
        listen();
        ServiceServer.setTokenLifetime(122);
        try {
            launchPaid(30);
            // Two token events mean that two heartbeats have been answered.
            waitFor("a second heartbeat", () -> events.stream().filter("token"::equals).count() >= 2);
        } finally {
            ServiceServer.setTokenLifetime(7200);
        }
        // launchPaid's refused login adds feedback entries; removing them leaves only the sequence
        // the test checks.
        events.removeIf(e -> e.startsWith("feedback "));
        String img = "http://data.tvback.example/img/live-";
        List<String> urls = Arrays.asList(img + "1.png", img + "2.png");
        String notice = "Welcome to TV Back, catch up on the last seven days";
        // Order: refused login, accepted login, notice with its duration of 30000, the image list,
        // then one token per heartbeat.
        assertEquals(Arrays.asList("act false", "act true", "info " + notice + " 30000", "img " + urls, "token", "token"),
                events.subList(0, 6));
        AppAdapter adapter = AppAdapter.getInstance();
        assertEquals(notice, adapter.getStr(activity.getString(R.string.notice_text)));
        assertEquals(30000, adapter.getLong(activity.getString(R.string.notice_duration)));
        assertEquals("Service line: 400-800-1234", adapter.getStr(activity.getString(R.string.contact_key)));
        assertEquals(urls, adapter.getSysImgUrls(activity));
    }
}
