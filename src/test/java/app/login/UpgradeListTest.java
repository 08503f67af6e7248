/*
 * Checks which upgrade offers LoginParser builds from the "app" object of a login answer. Each
 * case wraps that object in a full answer, parses it, and turns getUpdateApps into sorted "package
 * version url[ tips]" strings, so the order of entries in the answer does not matter. The first
 * test installs a package through Robolectric's package manager shadow and swaps in its own
 * configured package and tip arrays. The second test keeps the app's real resources and exercises
 * the single upgrade_version/upgrade_url tag, alone and next to an upgrade list.
 */
package app.login;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.res.Resources;

import com.linklib.R;
import com.linklib.data.UpdateApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The upgrade entries of a login answer (LoginParser): what is offered, at which version, url and tips. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeListTest {
    /**
     * Entries naming this package are compared with the running app's own version, so only
     * versions above 1 are offered for it.
     */
    private static final String SELF = "com.xx.playback"; // versionCode 1

    @Test
    public void listOffersNewerVersionsOfTheAppAndOfTheConfiguredPackagesAtTheirVersion() {
        Application app = RuntimeEnvironment.getApplication();
        // Installed at version 3, so an offer for it must be at least 4: '4' is offered in the
        // first answer and '3' is dropped in the second.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.other.installed";
        installed.versionCode = 3;
        shadowOf(app.getPackageManager()).installPackage(installed);
        // "-0": offered whether installed or not, "-1": only when installed
        Context ctx = withArrays(app, new String[]{"com.other.always-0", "com.other.installed-1", "com.other.absent-1"},
                new String[]{"always tip", "installed tip", "absent tip"});

        // Worked through: com.other.absent is marked "-1" and not installed, so it is dropped;
        // com.unknown is not in the configured array, so it is dropped; SELF at 2 beats its 1;
        // installed at 4 beats its 3. After sorting, "com.other.always" comes first.
        assertEquals(Arrays.asList("com.other.always 2 /u/always-2.apk",
                "com.other.installed 4 /u/installed-4.apk", SELF + " 2 /u/p-2.apk"),
                parse(ctx, "{'upgrade':["
                        + "{'packagename':'com.other.installed','version':'4','url':'/u/installed-4.apk'},"
                        + "{'packagename':'com.other.absent','version':'9','url':'/u/absent-9.apk'},"
                        + "{'packagename':'com.unknown','version':'9','url':'/u/unknown-9.apk'},"
                        + "{'packagename':'" + SELF + "','version':'2','url':'/u/p-2.apk'},"
                        + "{'packagename':'com.other.always','version':'2','url':'/u/always-2.apk'}]}", false));
        // not newer than installed (the app's 1, the package's 3): not offered
        assertEquals(Arrays.asList("com.other.always 2 /u/always-2.apk"), parse(ctx, "{'upgrade':["
                + "{'packagename':'com.other.installed','version':'3','url':'/u/installed-3.apk'},"
                + "{'packagename':'" + SELF + "','version':'1','url':'/u/p-1.apk'},"
                + "{'packagename':'com.other.always','version':'2','url':'/u/always-2.apk'}]}", false));
        // left out of the list (the app), or listed without a url: not offered
        assertEquals(Arrays.asList("com.other.installed 4 /u/installed-4.apk"), parse(ctx, "{'upgrade':["
                + "{'packagename':'com.other.installed','version':'4','url':'/u/installed-4.apk'},"
                + "{'packagename':'com.other.always','version':'2','url':''}]}", false));
    }

    @Test
    public void singleUpdateTagOffersTheAppUnlessTheListDoesOrItIsNotNewer() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The default tip that an offer for the app carries when the answer has no upgrade_notes.
        String tips = ctx.getString(R.string.self_check_update_tips);
        String tag = "'upgrade_version':'2','upgrade_url':'/u/p-2.apk'";

        // With upgrade_notes present, the notes replace the default tip.
        assertEquals(Arrays.asList(SELF + " 2 /u/p-2.apk Fixes"), parse(ctx, "{" + tag + ",'upgrade_notes':'Fixes'}", true));
        assertEquals(Arrays.asList(SELF + " 2 /u/p-2.apk " + tips), parse(ctx, "{" + tag + "}", true));
        // A list entry for the app itself wins over the tag: version 3 and its url are offered
        // instead of the tag's 2.
        assertEquals(Arrays.asList(SELF + " 3 /u/p-3.apk " + tips), parse(ctx, "{" + tag
                + ",'upgrade':[{'packagename':'" + SELF + "','version':'3','url':'/u/p-3.apk'}]}", true));
        // a list that names only another package leaves the tag to the app
        assertEquals(Arrays.asList(SELF + " 2 /u/p-2.apk " + tips), parse(ctx, "{" + tag
                + ",'upgrade':[{'packagename':'com.other','version':'3','url':'/u/o-3.apk'}]}", true));
        // The tag's version 1 equals the app's version, so nothing is offered.
        assertEquals(Collections.emptyList(), parse(ctx, "{'upgrade_version':'1','upgrade_url':'/u/p-1.apk'}", true));
        // A version with no upgrade_url offers nothing.
        assertEquals(Collections.emptyList(), parse(ctx, "{'upgrade_version':'2'}", true));
    }

    /** The offered entries as "package version url[ tips]", sorted. */
    private static List<String> parse(Context ctx, String app, boolean tips) {
        // The two empty strings only fill the constructor; only the parsed upgrade entries are
        // read afterwards.
        LoginParser parser = new LoginParser(ctx, "", "");
        parser.parseLoginResponse("{'code':0,'msg':'OK','data':{'app':" + app + "}}", "1-1-2");
        List<String> offered = new ArrayList<>();
        for (UpdateApp a : parser.getUpdateApps()) {
            offered.add(a.getPackageName() + " " + a.getVersion() + " " + a.getUrl() + (tips ? " " + a.getTips() : ""));
        }
        // Sorting makes the comparison independent of the order in which the parser collects the
        // entries.
        Collections.sort(offered);
        return offered;
    }

    /** The app's context with other key_need_check_update arrays. */
    private static Context withArrays(Context base, String[] packages, String[] tips) {
        Resources real = base.getResources();
        // A Resources subclass on the same assets, metrics and configuration, so every lookup
        // except the two arrays falls through to the real resources.
        Resources res = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                if (id == R.array.key_need_check_update_packages) return packages;
                if (id == R.array.key_need_check_update_tips) return tips;
                return super.getStringArray(id);
            }
        };
        // Only getResources is replaced; the package manager still comes from the base, so the
        // shadow-installed package stays visible to the parser.
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }
}
