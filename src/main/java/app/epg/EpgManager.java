/*
 * Keeps one shared manager that builds a channel list, a seven-day date strip and a guide cache
 * keyed by channel and then by date. It runs its network jobs as tasks through the inherited
 * submitTask: an update check, a country lookup, translator setup, the channel scan and per-day
 * guide fetches. startScan hands off to the parent's startInit. scanChalList clears the cache,
 * rebuilds dates and channels, and tells the parent's act listeners the data is ready. updateEpg
 * relies on the cache that a scan creates: it fetches a day's guide only when that day is missing,
 * then passes the result to every guide listener.
 */
package app.epg;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.data.Chal;
import com.data.ChalDate;
import com.data.EpgObj;
import com.forcetech.android.videoplayer.AppMain;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.googletranslationer.db.GoogleTranslationer;
import com.linklib.data.UpdateApp;
import com.linklib.interfaces.OnActListener;
import com.linklib.utils.HostUtil;
import com.linklib.utils.JsonHelper;
import com.linklib.utils.MLog;
import com.linklib.utils.OKHttpUtils;
import com.linklib.utils.Utils;
import com.xx.playback.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import chalparser.ChalParser;
import androidx.collection.ArrayMap;
import epgparser.EpgParser;
import link.LinkManager;
import listener.OnEpgListener;

public class EpgManager extends LinkManager {
    private static final String TAG = EpgManager.class.getSimpleName();

    private List<OnEpgListener> epgListeners;
    /**
     * Moves in step with epgListeners through add and delete, because the guide task loops up to
     * this count rather than the list size.
     */
    private int epgListenerCount;
    /**
     * Hold the latest task of each kind, so a new update check or translator setup cancels the
     * previous run first.
     */
    private Future<?> scanChalFuture, updateFuture, translatorFuture;
    public Future<?> locationFuture;

    /**
     * Set by scanChalList and cleared in the scan task's clearRefs, so calling scanChalList again
     * while a scan is running does nothing.
     */
    private boolean scanning;

    /**
     * True only when the last scan parsed at least one channel and filled the date strip.
     */
    private boolean hasChalData;

    private boolean autoScan;

    /**
     * Maps channel to date string to parsed guide entries; each scan replaces it with an empty
     * map.
     */
    private ArrayMap<String, ArrayMap<String, SparseArray<EpgObj>>> epgCache;
    private SparseArray<Chal> chalList;
    private SparseArray<ChalDate> chalDates;
    /**
     * chalCount comes from the channel parser; every scan sets dateCount to 7.
     */
    private int chalCount, dateCount;

    private static EpgManager instance;

    private EpgManager() {
        scanning = false;
        epgListeners = new ArrayList<>();
        epgListenerCount = 0;
    }

    /**
     * Creates the instance lazily; the second null check inside the lock stops two threads that
     * both saw null from each building one.
     */
    public static EpgManager getInstance() {
        if (instance == null) {
            synchronized (EpgManager.class) {
                if (instance == null) {
                    instance = new EpgManager();
                }
            }
        }
        return instance;
    }

    /**
     * Cancels with interruption allowed and drops the handle; when nothing is pending it does
     * nothing.
     */
    private void cancelUpdateFuture() {
        if (updateFuture != null) {
            if (updateFuture != null) {
                updateFuture.cancel(true);
                updateFuture = null;
            }
        }
    }

    private void cancelTranslatorFuture() {
        if (translatorFuture != null) {
            if (translatorFuture != null) {
                translatorFuture.cancel(true);
                translatorFuture = null;
            }
        }
    }

    /**
     * Runs the parent release first, then empties and nulls the listener list and all channel,
     * date and guide data, so listeners must not be added after this call.
     */
    @Override
    public void release(Context cx) {
        super.release(cx);
        if (epgListeners != null) {
            epgListeners.clear();
            epgListeners = null;
        }
        if (chalList != null) {
            chalList.clear();
            chalList = null;
        }
        if (chalDates != null) {
            chalDates.clear();
            chalDates = null;
        }
        if (epgCache != null) {
            epgCache.clear();
            epgCache = null;
        }
    }

    public void addOnEpgListener(final OnEpgListener epgListener) {
        if (epgListener != null) {
            // Null and already-registered listeners (compared with equals) are ignored, so the
            // count stays equal to the list size.
            if (epgListeners.indexOf(epgListener) < 0) {
                epgListeners.add(epgListener);
                epgListenerCount++;
            }
        }
    }

    public void delOnEpgListener(final OnEpgListener epgListener) {
        if (epgListener != null) {
            // Only a listener that is present is removed, so the count never drops below the list
            // size.
            if (epgListeners.indexOf(epgListener) >= 0) {
                epgListeners.remove(epgListener);
                epgListenerCount--;
            }
        }
    }

    public void checkUpdate(Context ctx) {
        cancelUpdateFuture();
        // Any earlier update check is interrupted before the new one is submitted.
        updateFuture = submitTask(new UpdateCheckTask(this, ctx));
    }

    public void requestCountry(Handler handler) {
        cancelLocationFuture();
        // Posts to the given handler; an earlier lookup still pending is cancelled first.
        locationFuture = submitTask(new CountryLookupTask(handler));
    }

    public void initTranslator(Context ctx, Handler handler) {
        cancelTranslatorFuture();
        translatorFuture = submitTask(new TranslatorInitTask(this, ctx, handler));
    }

    public void scanChalList() {
        if (!scanning) {
            scanning = true;
            scanChalFuture = submitTask(new ScanChalListTask(this));
        }
    }

    public void cancelLocationFuture() {
        if (locationFuture != null) {
            if (locationFuture != null) {
                locationFuture.cancel(true);
                locationFuture = null;
            }
        }
    }

    /**
     * No handle is kept, so each call runs to the end and notifies listeners even if a later
     * request came in after it.
     */
    public void updateEpg(String channel, String date) {
        MLog.d(TAG, "updateEpg " + channel + " " + date);
        submitTask(new EpgUpdateTask(this, channel, date));
    }

    /**
     * Initialises the shared translator and posts message 4 to the handler only if it then reports
     * itself initialised; on failure the error is printed and nothing is posted.
     */
    private static class TranslatorInitTask implements Runnable {
        private EpgManager epgManager;
        private Context context;
        private Handler handler;

        public TranslatorInitTask(EpgManager epgManager, Context ctx, Handler handler) {
            this.epgManager = epgManager;
            this.handler = handler;
            this.context = ctx;
        }

        public void clearRefs() {
            handler = null;
            context = null;
            epgManager = null;
        }

        @Override
        public void run() {
            try {
                GoogleTranslationer.Ins().init(context, true, false);
                if (GoogleTranslationer.Ins().isInited()) {
                    Utils.sendMsg(handler, 4);
                }
                // An interrupt from cancelTranslatorFuture that has arrived by this point throws
                // here and lands in the catch.
                Thread.sleep(1);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                clearRefs();
            }
        }
    }

    /**
     * Downloads a listed build of this app when the server lists a higher version code for it.
     */
    private static class UpdateCheckTask implements Runnable {
        private EpgManager epgManager;
        private Context context;

        public UpdateCheckTask(EpgManager epgManager, Context ctx) {
            this.epgManager = epgManager;
            this.context = ctx;
        }

        public void clearRefs() {
            context = null;
            epgManager = null;
        }

        @Override
        public void run() {
            try {
                String jsonStr = null;
                { // 读取升级信息
                    int retry = 0;
                    // Re-reads the current data host on every pass and stops at the first
                    // non-empty reply; retry runs 0 to 3, so there are at most four attempts.
                    do {
                        String url = HostUtil.Ins().getCurDataHost();
                        String reqUrl = String.format(context.getString(R.string.update_conf_fmt), url);
                        jsonStr = OKHttpUtils.getIns().getUrlStr(reqUrl);
                        if (!TextUtils.isEmpty(jsonStr)) break;
                        retry++;
                    } while (retry <= 3);
                }
                // If every attempt came back empty, this throws, and the outer catch ends the task
                // without starting a download.
                JsonArray jsonArray = JsonParser.parseString(jsonStr).getAsJsonArray();
                if (jsonArray == null) return;

                { // 开始下载
                    String curPackageName = AppMain.getAppCtx().getPackageName();
                    int version = Utils.getVerCode(AppMain.getAppCtx(), curPackageName);
                    int size = jsonArray.size();
                    for (int i = 0; i < size; i++) {
                        JsonObject jsonItem = jsonArray.get(i).getAsJsonObject();
                        String package_name = JsonHelper.getAsString(jsonItem, "package_name");
                        String update_url = JsonHelper.getAsString(jsonItem, "update_url");
                        int ver = JsonHelper.getAsInt(jsonItem, "version");
                        // Only an entry for this app's own package with a non-empty URL and a
                        // strictly higher version starts a download. For example, with 12
                        // installed, an entry for 13 downloads and an entry for 12 does not.
                        if (!TextUtils.isEmpty(update_url) && !TextUtils.isEmpty(package_name) && package_name.equals(curPackageName) && ver > version) {
                            // The inner try lets one failing entry leave the later entries still
                            // checked.
                            try {
                                UpdateApp updateApp = new UpdateApp();
                                updateApp.setPackageName(package_name.trim());
                                updateApp.setUrl(update_url.trim());
                                updateApp.setVersion(ver);
                                epgManager.startDownloadUpdate(AppMain.getAppCtx(), updateApp);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                clearRefs();
            }
        }
    }

    /**
     * Fetches this device's location as JSON from a public IP lookup service and posts the country
     * code to the handler with message code 5.
     */
    public static class CountryLookupTask implements Runnable {
        private Handler handler;
        /**
         * Kept as fields, so they still hold the raw reply and the code after run returns.
         */
        String result = null;
        String countryCode = null;

        public CountryLookupTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                OkHttpClient client = new OkHttpClient();
                Request httpReq = new Request.Builder()
                        .url("https://api.myip.la/en?json")
                        .build();
                // 调度请求任务
                result = client.newCall(httpReq).execute().body().string();

                // getString returns the nested location object as JSON text, which is parsed again
                // to read country_code; a missing key throws, and nothing is posted.
                JSONObject jsonObject = new JSONObject(result);
                String location = jsonObject.getString("location");
                JSONObject jsonObject2 = new JSONObject(location);
                countryCode = jsonObject2.getString("country_code");

                Utils.sendMsg(handler, countryCode, 5);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                clearRefs();
            }
        }

        public void clearRefs() {
            handler = null;
        }
    }

    /**
     * An inner class, so it reads the outer epgCache and listener list directly; its own
     * epgManager field serves only as a guard on entry.
     */
    private class EpgUpdateTask implements Runnable {
        private EpgManager epgManager;
        private String channel;
        private String date;

        public EpgUpdateTask(EpgManager epgManager, String channel, String date) {
            this.epgManager = epgManager;
            this.channel = channel;
            this.date = date;
        }

        @Override
        public void run() {
            if (epgManager == null)
                return;

            SparseArray<EpgObj> epgArray = null;
            if (!TextUtils.isEmpty(channel) && !TextUtils.isEmpty(date)) {
                ArrayMap<String, SparseArray<EpgObj>> monthArray = epgCache.get(channel);
                // A channel with no map, or with an empty map, gets a fresh empty map.
                int cmSize = monthArray == null ? 0 : monthArray.size();
                if (cmSize <= 0) {
                    epgCache.put(channel, new ArrayMap<String, SparseArray<EpgObj>>());
                    monthArray = epgCache.get(channel);
                }
                epgArray = monthArray.get(date);
                // -1 marks a date never fetched. A cached empty array (size 0) counts as a hit and
                // is not fetched again.
                int eaSize = epgArray == null ? -1 : epgArray.size();
                if (eaSize < 0) {
                    String url = HostUtil.Ins().getCurDataHost();
                    // The request path joins the current data host, the channel and the date, with
                    // the date used as the file name.
                    String epgUrl = String.format("%s/dvr/mt9txb8x/epg/%s/%s.json", url, channel, date);
                    String datas = OKHttpUtils.getIns().getJsonUrlStr(epgUrl, getInnerHeaders(AppMain.getAppCtx(), false), null);
                    EpgParser epgParser = new EpgParser();
                    epgParser.parse(datas);
                    // Stores whatever the parser produced, even an empty result, so later calls
                    // for this day are served from the cache.
                    monthArray.put(date, epgParser.getEpgs());
                    epgArray = epgParser.getEpgs();
                }
            }
            // When the channel or date is empty, epgArray stays null and listeners receive null.
            int count = epgListenerCount;
            for (int i = 0; i < count; i++) {
                epgListeners.get(i).onEpgData(epgArray);
            }
            epgManager = null;
        }
    }

    /**
     * Rebuilds the shared channel and date data, then notifies the parent's act listeners.
     */
    private static class ScanChalListTask implements Runnable {
        private EpgManager epgManager;

        public ScanChalListTask(EpgManager epgManager) {
            this.epgManager = epgManager;
        }

        public void clearRefs() {
            if (epgManager != null) {
                epgManager.scanning = false;
            }
            epgManager = null;
        }

        @Override
        public void run() {
            try {
                if (epgManager.epgCache != null) {
                    epgManager.epgCache.clear();
                }
                if (epgManager.chalList != null) {
                    epgManager.chalList.clear();
                }
                // A fresh cache means every guide after a scan is fetched again.
                epgManager.epgCache = new ArrayMap<String, ArrayMap<String, SparseArray<EpgObj>>>();// key=channel

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
                Calendar calendar = Calendar.getInstance();

                epgManager.chalDates = new SparseArray<ChalDate>();
                { // 添加今天的
                    ChalDate chalDate = new ChalDate();
                    int wd = calendar.get(Calendar.DAY_OF_WEEK);
                    // DAY_OF_WEEK runs 1 (Sunday) to 7, so weekId runs 0 to 6.
                    chalDate.setWeekId(wd - 1);
                    chalDate.setDate(sdf.format(calendar.getTime()));
                    epgManager.chalDates.put(0, chalDate);
                }
                { // 添加前6天的
                    // Index 0 is today, and each later index steps back one more day, so index 6
                    // is six days before today.
                    int ids = 1;
                    for (int i = ids; i < 7; i++) {
                        calendar.add(Calendar.DATE, -1);
                        ChalDate chalDate = new ChalDate();
                        int wd = calendar.get(Calendar.DAY_OF_WEEK);
                        chalDate.setWeekId(wd - 1);
                        chalDate.setDate(sdf.format(calendar.getTime()));
                        epgManager.chalDates.put(i, chalDate);
                    }
                    epgManager.dateCount = 7;
                }
                // Asks the parent for the channel data; a non-empty reply is also saved to a file
                // before the parsed channels are stored.
                String valStr = EpgManager.getInstance().requestMethod("1-1-8");
                ChalParser chalParser = new ChalParser();
                chalParser.parse(valStr);
                if (!TextUtils.isEmpty(valStr)) {
                    Utils.saveDataToSD(AppMain.getAppCtx(), "chalList.txt", valStr);
                }
                if (epgManager != null) {
                    epgManager.chalList = chalParser.getChals();
                    epgManager.chalCount = chalParser.getCount();
                    // Both counts must be positive, so a reply with no channels leaves hasChalData
                    // false.
                    epgManager.hasChalData = epgManager.chalCount > 0 && epgManager.dateCount > 0;

                    // Uses the parent's act listener list and count, not the guide listeners.
                    int count = epgManager.getActListenerCount();
                    List<OnActListener> listeners = epgManager.getActListeners();
                    for (int i = 0; i < count; i++) {
                        listeners.get(i).onGetDataOver();
                    }
                }
                chalParser.release();
                Thread.sleep(1);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike, so scanning is always reset and a new scan
                // can start.
                clearRefs();
            }
        }
    }

    /**
     * Returns the live array, which the next scan replaces.
     */
    public SparseArray<Chal> getChalList() {
        return chalList;
    }

    public SparseArray<ChalDate> getChalDates() {
        return chalDates;
    }

    public boolean hasChalData() {
        return hasChalData;
    }

    public void setAutoScan(boolean autoScan) {
        this.autoScan = autoScan;
    }

    /**
     * Starts the login task, which the channel scan follows. Without auto-scan it needs a network.
     */
    public void startScan(Context ctx) {
        if (autoScan || Utils.isNetAvailable(ctx)) {
            startInit(ctx);
        }
    }

    /**
     * Ready means the parent reports a successful login.
     */
    public boolean isReady() {
        return isLoginOK();
    }
}
