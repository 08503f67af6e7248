/*
 * Covers start and login against ServiceServer: the permission request before any traffic, a new
 * account's refusal, a paid account's cached answers and heartbeats, and a login under a different
 * device type. Requests are matched by their suffix, " 1-1-2" for a login and " 1-1-3" for a
 * heartbeat.
 */
package com.example.cyplayback.huanqiu;

import android.Manifest;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.linklib.data.Dev;
import com.linklib.data.UsrInfo;
import com.xx.playback.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

import app.epg.EpgManager;
import service.ServiceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and login, refused login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void asksForItsPermissionsAndLogsInOnceGranted() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO};
        // Overrides the base class's grant so the launch must ask for permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(perms);
        // Request count before launch, so only requests made after it are checked.
        int from = ServiceServer.requests().size();
        launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(perms), Arrays.asList(asked.requestedPermissions));
        waitFor("a moment", () -> true);
        // No request is sent while the permissions are denied.
        assertEquals(from, ServiceServer.requests().size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        // Zeros mean granted for all three, which lets the login start.
        activity.onRequestPermissionsResult(asked.requestCode, perms, new int[]{0, 0, 0});
        waitFor("the login answer", () -> openDialog() != null);
        // The first request after the grant is the login.
        assertTrue(ServiceServer.requests().get(from).endsWith(" 1-1-2"));
    }

    @Test
    public void newAccountIsRefusedWithTheServiceMessageWithoutItsDetails() {
        launch();
        waitFor("the refusal", () -> openDialog() != null);
        Dialog dialog = openDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The service's own text heads the message, and no "(" shows that its details are left
        // out.
        assertTrue(message, message.startsWith("服务到期-200"));
        assertFalse(message, message.contains("("));
        assertFalse(EpgManager.getInstance().isReady());
    }

    @Test
    public void paidAccountLogsInCachesTheAnswersAndBeatsBeforeTheTokenExpires() {
        // A short token lifetime makes the next heartbeat due within waitFor's limit.
        ServiceServer.setTokenLifetime(122);
        launchPaid(30);
        assertTrue(EpgManager.getInstance().isReady());
        assertFalse(UsrInfo.Ins().tokenExpired());
        assertTrue(new File(UsrInfo.Ins().getCacheLoginPath(activity)).exists());
        assertTrue(new File(UsrInfo.Ins().getCacheHeartPath(activity)).exists());
        int beats = heartbeats();
        waitFor("a second heartbeat", () -> heartbeats() > beats);
        ServiceServer.setTokenLifetime(7200);
    }

    @Test
    public void deviceOfTheOtherTypeLogsInWithItsMethodAndKeepsTheLogin() {
        launchRefused();
        ServiceServer.setPaid(UsrInfo.Ins().getUsrID(), 30);
        // Switches the device type before the forced login; the test then expects a request ending
        // in " 1-1-9" instead of the usual login suffix.
        Dev.Ins().setDevType(17177173);
        EpgManager.getInstance().startInitTaskForce(activity, true);
        ListView chals = activity.findViewById(R.id.tv_back_list);
        waitFor("the channels", () -> chals.getCount() > 0);
        assertTrue(ServiceServer.requests().stream().anyMatch(r -> r.endsWith(" 1-1-9")));
        assertTrue(EpgManager.getInstance().isReady());
        // The login answer is cached for this device type too.
        assertTrue(new File(UsrInfo.Ins().getCacheLoginPath(activity)).exists());
    }

    private static int heartbeats() {
        int n = 0;
        for (String r : ServiceServer.requests()) {
            if (r.endsWith(" 1-1-3")) n++;
        }
        return n;
    }
}
