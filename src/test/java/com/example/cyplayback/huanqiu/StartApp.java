/*
 * Runs the app's launcher activity once under Robolectric with native graphics on a 1280x720
 * landscape screen, while ServiceServer and LogFtpServer answer its network calls. start brings
 * both servers up. show then resolves the launcher activity from the manifest, grants its
 * permissions, runs it until a dialog appears or time runs out, prints the visible texts, waits
 * for a file in the FTP home and draws the screen, with any open dialog, into target/screen.png.
 * describe walks the view tree for the printout.
 */
package com.example.cyplayback.huanqiu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.apache.ftpserver.FtpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import service.LogFtpServer;
import service.ServiceServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the launcher activity of the manifest under Robolectric, with the service
 * replacement and the log upload's FTP host beside it. Prints what the screen shows, then the name
 * of the uploaded log, and writes target/screen.png. It marks no account paid, so a new account
 * ends in the service's refusal, which uploads the log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ServiceServer.start();
        // Set before the activity is built, so code reading linklib.dns.ping sees the loopback
        // host.
        System.setProperty("linklib.dns.ping", "127.0.0.1");
        // A fresh directory each run, so any file found in it later came from this run's upload.
        File home = Files.createTempDirectory("ftp").toFile();
        FtpServer ftp = LogFtpServer.start(home);
        try {
            show(home);
        } finally {
            ftp.stop();
        }
    }

    private void show(File home) throws Exception {
        // The launcher is resolved from the manifest rather than named; with several matches the
        // first is taken.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        // 4096 is PackageManager.GET_PERMISSIONS, which fills requestedPermissions, and every
        // permission listed there is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                        RuntimeEnvironment.getApplication().getPackageName(), 4096).requestedPermissions);
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible in that order.
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        // The limit is start.seconds seconds, 20 by default; -Dstart.seconds=5 gives 5000 ms.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 20) * 1000;
        // Stops once any dialog has been created. Each pass moves the looper 200 ms of virtual
        // time and sleeps 100 ms of real time, so work on other threads can post back.
        while (System.currentTimeMillis() < end && ShadowDialog.getLatestDialog() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(100);
        }
        // Runs whatever is already due without moving the clock, so the views are settled before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder("== screen of " + cls.getName() + " ==\n");
        View root = activity.getWindow().getDecorView();
        describe(root, out, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog already dismissed, hence the isShowing check.
        if (dialog != null && dialog.isShowing()) {
            out.append("== open dialog ==\n");
            describe(dialog.getWindow().getDecorView(), out, "");
        }
        System.out.println(out);
        long sent = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < sent && home.list().length == 0) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(100);
        }
        System.out.println("== log uploaded to logs.example ==\n" + String.join("\n", home.list()) + "\n");
        // Math.max keeps the bitmap at least 1x1, since createBitmap rejects a zero width or
        // height, which a view never laid out would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            // Centres the dialog over the screen. Root 1280x720 and dialog 600x400 give an offset
            // of (340, 160).
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        // Relative to the working directory; if target is missing, FileOutputStream throws
        // FileNotFoundException.
        File png = new File("target/screen.png");
        try (FileOutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("PNG written to " + png.getAbsolutePath());
    }

    /** Visible texts, one per line, and each list's rows one per line with their texts joined. */
    static void describe(View v, StringBuilder out, String indent) {
        // A view that is not VISIBLE drops out together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                out.append(indent).append(text).append('\n');
            }
        } else if (v instanceof AbsListView || v instanceof RecyclerView) {
            ViewGroup list = (ViewGroup) v;
            out.append(indent).append("[list ").append(v.getResources().getResourceEntryName(v.getId())).append("]\n");
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                describe(list.getChildAt(i), row, "");
                // trim drops the trailing newline before the others become spaces, so "a\nb\n"
                // gives "a b".
                out.append(indent).append("  - ").append(row.toString().trim().replace('\n', ' ')).append('\n');
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // The same indent is passed down, so only list rows are indented.
                describe(((ViewGroup) v).getChildAt(i), out, indent);
            }
        }
    }
}
