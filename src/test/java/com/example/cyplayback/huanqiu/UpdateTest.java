/*
 * Checks the self-update flow against ServiceServer, whose offered version setUpdate switches.
 * First, version 1, the app's own, must bring no UpdateDialog. Then version 1's bytes are planted
 * under version 2's file name, version 2 is offered and a forced EPG init must fetch it over them,
 * show UpdateDialog and start an install of that file through the FileProvider authority. The
 * After hook offers version 1 again so later tests see no update.
 */
package com.example.cyplayback.huanqiu;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.linklib.utils.Utils;
import com.xx.playback.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import app.epg.EpgManager;
import service.ServiceServer;
import widget.UpdateDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Update: a newer APK on the update list replaces a stale one, is checked on disk and installed from UpdateDialog. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTestBase {
    private static final String APKS = "http://data.tvback.example/update/";
    private static final String PKG = "com.xx.playback";

    @After
    public void offerNothing() {
        ServiceServer.setUpdate(PKG, 1);
    }

    @Test
    public void newerVersionIsFetchedOverAStaleApkCheckedAndOfferedForInstall() throws Exception {
        ServiceServer.setUpdate(PKG, 1); // the app's own versionCode: not newer
        byte[] staleApk;
        // Fetched before the request-log mark is taken, so this test's own download never counts
        // as the app's.
        try (InputStream in = new URL(APKS + "playback-1.apk").openStream()) {
            staleApk = in.readAllBytes();
        }
        int from = ServiceServer.requests().size();
        launchPaid(30);
        // Both requests must be seen first, so the missing UpdateDialog shows that version 1 is
        // not newer, not that the check has not yet run.
        waitFor("the update list and a heartbeat", () -> since(from).contains("GET " + APKS + "update.json")
                && since(from).contains("POST http://api.tvback.example/api/service 1-1-3"));
        assertFalse(openDialog() instanceof UpdateDialog);

        File apk = new File(Utils.getRootPath(activity), "playback-2.apk");
        Files.write(apk.toPath(), staleApk);
        ServiceServer.setUpdate(PKG, 2);
        EpgManager.getInstance().startInitTaskForce(activity, true);
        waitFor("the update dialog", () -> openDialog() instanceof UpdateDialog);
        Dialog dialog = openDialog();
        assertEquals(activity.getString(R.string.self_check_update_tips),
                ((TextView) dialog.findViewById(R.id.update_tips)).getText().toString());
        // The stale file must now hold version 2, which only a check of its contents can
        // establish, since its name was already right.
        assertEquals(2, Utils.getDiskApkPackageInfo(activity, apk.getPath()).versionCode);
        assertTrue(since(from).contains("GET " + APKS + "playback-2.apk"));
        assertFalse(since(from).contains("GET " + APKS + "playback-1.apk"));

        dialog.findViewById(R.id.update_install).performClick();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(FileProvider.getUriForFile(activity, PKG + ".fileProvider", apk), install.getData());
    }

    /**
     * Only requests made after the mark; it is empty when none came, and a mark past the size
     * throws IndexOutOfBoundsException.
     */
    private static List<String> since(int from) {
        List<String> all = ServiceServer.requests();
        return all.subList(from, all.size());
    }
}
