/*
 * Runs a client's login-and-heartbeat cycle against a rotating set of API hosts and reports each
 * outcome to registered OnActListener callbacks. init must run once first. startInit and its
 * variants then submit an InitTask to a shared ten-thread pool; it builds a signed REGCls,
 * serializes it with the Gson version chosen in buildRequestJson, and replays cached responses or
 * posts them over HTTP in a loop until login fails or the task is cancelled. Side jobs on the same
 * pool measure ping loss, look up the public IP and upload a log file over FTP, while update
 * downloads run on a separate twenty-thread pool keyed by package name. A LifecycleListener ties
 * the network receiver and stopAll to the first started and last stopped activity, and release
 * tears everything down for good.
 */
package link;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.linklib.R;
import com.linklib.data.Dev;
import com.linklib.data.HttpResult;
import com.linklib.data.Params;
import com.linklib.data.PingHelper;
import com.linklib.data.REGCls;
import com.linklib.data.RelativeAppHelper;
import com.linklib.data.UpdateApp;
import com.linklib.data.UsrInfo;
import com.linklib.interfaces.OnActListener;
import com.linklib.interfaces.OnSpeedListener;
import com.linklib.utils.AppAdapter;
import com.linklib.utils.CYUtil;
import com.linklib.utils.FileLog;
import com.linklib.utils.HostUtil;
import com.linklib.utils.MLog;
import com.linklib.utils.OKHttpUtils;
import com.linklib.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.login.LoginParser;
import androidx.collection.ArrayMap;
import okhttp3.Response;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPReply;

/**
 * The constructor is protected, so instances come only from subclasses or this package. All
 * mutable state here is shared between caller threads and pooled tasks; only the three atomic
 * flags and a few methods are synchronized.
 */
public class LinkManager {

    private static final String TAG = LinkManager.class.getSimpleName();

    /**
     * usrInfo, hostUtil and dev are process-wide singletons that InitTask reads and writes through
     * this manager; release nulls them.
     */
    private UsrInfo usrInfo;
    private HostUtil hostUtil;
    private Dev dev;
    /**
     * Every notifying loop uses actListenerCount as its bound rather than the list size, so
     * addActListener and delActListener must keep the count and the list in step.
     */
    private List<OnActListener> actListeners;
    private List<OnSpeedListener> speedListeners;
    /**
     * Moves only when the matching list actually changes, which keeps it equal to that list's
     * size.
     */
    private int actListenerCount;
    private int speedListenerCount;
    private boolean inited;
    /**
     * Futures of the single-instance background jobs; each start method cancels the previous
     * future before storing the new one.
     */
    private Future<?> initTask, pubIpFuture, heartTask, feedbackFuture, downloadTask;
    /**
     * mainExecutor runs init, ping, public-IP and feedback tasks on ten threads; downloadExecutor
     * runs update downloads on twenty threads.
     */
    private ExecutorService mainExecutor, downloadExecutor;
    private NetChangeReceiver netReceiver;
    private LifecycleListener lifecycleListener;
    /**
     * Keyed by UpdateApp package name and paired with downloadTasks, so a second request for the
     * same package can check whether the earlier task is still running.
     */
    private ArrayMap<String, Future<DownloadUpdateTask>> downloadFutures = new ArrayMap<>();
    private ArrayMap<String, DownloadUpdateTask> downloadTasks = new ArrayMap<>();
    private FeedBackLogTask feedbackTask;
    private AppAdapter appAdapter;
    /**
     * release sets these to null; afterwards the setters ignore calls and isLoginOK, isHeartOK and
     * isInitRunning report false.
     */
    private AtomicBoolean loginOK, heartOK, initRunning;

    protected LinkManager() {
        usrInfo = UsrInfo.Ins();
        hostUtil = HostUtil.Ins();
        dev = Dev.Ins();
        actListeners = new ArrayList<>();
        speedListeners = new ArrayList<>();
        mainExecutor = Executors.newFixedThreadPool(10);
        downloadExecutor = Executors.newFixedThreadPool(20);
        // Both the receiver and the lifecycle callbacks hold this manager so they can start and
        // stop its tasks.
        netReceiver = new NetChangeReceiver(this);
        lifecycleListener = new LifecycleListener(this);
        appAdapter = AppAdapter.getInstance();

        loginOK = new AtomicBoolean(false);

        heartOK = new AtomicBoolean(false);

        initRunning = new AtomicBoolean(false);
    }

    /**
     * Tears the manager down permanently. It unregisters the callbacks and the receiver, cancels
     * the download futures and releases their tasks, shuts both pools down with interruption, and
     * nulls every shared object. Both executors end up null, so no task can be submitted after
     * this call.
     */
    public void release(Context context) {
        // lifecycleListener is nulled inside this block, so the callbacks and the receiver are
        // unregistered only on the first call.
        if (lifecycleListener != null) {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleListener);
            // Uses the application context because registerNetReceiver registered the receiver on
            // the application context.
            unregNetReceiver(context.getApplicationContext());
            lifecycleListener.release();
            lifecycleListener = null;
        }

        if (speedListeners != null) {
            speedListeners.clear();
            speedListeners = null;
        }


        if (downloadFutures != null) {
            Set<String> downFutKeys = downloadFutures.keySet();
            for (String key : downFutKeys) {
                Future<?> future = downloadFutures.get(key);
                if (future != null) future.cancel(true);
            }
            downloadFutures.clear();
            downloadFutures = null;
        }

        if (downloadTasks != null) {
            Set<String> downTskKeys = downloadTasks.keySet();
            for (String key : downTskKeys) {
                DownloadUpdateTask update = downloadTasks.get(key);
                if (update != null) update.release();
            }
            downloadTasks.clear();
            downloadTasks = null;
        }

        if (speedListeners != null) {
            speedListeners.clear();
            speedListeners = null;
        }

        if (mainExecutor != null) {
            // shutdownNow interrupts running tasks. A sleeping InitTask then leaves through its
            // catch and finally blocks, which release its references.
            mainExecutor.shutdownNow();
            mainExecutor = null;
        }

        if (downloadExecutor != null) {
            downloadExecutor.shutdownNow();
            downloadExecutor = null;
        }

        // Runs while loginOK still exists, so it is cleared to false before the atomic is nulled
        // below; it also drops the initTask reference.
        stopInitTask(true);

        cancelDownloadTask();

        if (usrInfo != null) {
            usrInfo.release();
            usrInfo = null;
        }

        if (hostUtil != null) {
            hostUtil.release();
            hostUtil = null;
        }

        // From here on the atomics are null. setLoginOK, setHeartOK and setInitRunning return
        // early, and the getters yield false.
        heartOK = null;

        loginOK = null;

        initRunning = null;

        dev = null;

        if (actListeners != null) {
            actListeners.clear();
            actListeners = null;
        }

        if (appAdapter != null) {
            appAdapter.release();
            appAdapter = null;
        }

        OKHttpUtils.getIns().release();

        RelativeAppHelper.Ins().release();
    }

    /**
     * Listens for the connectivity broadcast. LifecycleListener calls this when the first activity
     * starts; a null context or receiver makes it a no-op.
     */
    private void registerNetReceiver(Context context) {
        if (context == null) return;

        if (netReceiver == null) return;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(netReceiver, filter);
    }

    /**
     * Android throws when the receiver is not registered; the exception is swallowed, so a second
     * call, or a call before any registration, has no effect.
     */
    private void unregNetReceiver(Context context) {
        MLog.d(TAG, "unRegReceiver");
        if (context == null) return;

        try {
            context.unregisterReceiver(netReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Synchronized together with setHeartOK and setInitRunning on this manager. The null check
     * covers pooled tasks that call in after release.
     */
    private synchronized void setLoginOK(boolean isOK) {
        if (loginOK == null) return;
        loginOK.set(isOK);
    }

    private synchronized void setHeartOK(boolean ok) {
        if (heartOK == null) return;
        heartOK.set(ok);
    }

    /**
     * heartOK holds whatever loginParser.isNeedPay() last returned in InitTask; NetChangeReceiver
     * starts init only while it is false.
     */
    private boolean isHeartOK() {
        if (heartOK == null) return false;
        return heartOK.get();
    }

    /**
     * While true, startInitTaskWithAccount refuses to submit a new InitTask after cancelling the
     * old one.
     */
    public synchronized void setInitRunning(boolean running) {
        if (initRunning == null) return;
        initRunning.set(running);
    }

    /**
     * Starts the loop with the stored account and keeps any existing task; returns true only when
     * a task was already present.
     */
    public synchronized boolean startInit(Context context) {
        MLog.d(TAG, "startInitTask");
        return startInitTaskForce(context, false);
    }

    /**
     * Throws if init has not run. If a task exists and forceStop is false, it returns true and
     * does nothing. Otherwise it cancels any existing task (clearing loginOK) and submits a new
     * one unless initRunning is set. Example: with no task and initRunning false, a call submits a
     * task and returns false. Empty usr or ps make the task fall back to the stored credentials.
     */
    public synchronized boolean startInitTaskWithAccount(Context context, String usr, String ps, boolean forceStop) {
        MLog.d(TAG, "startInitTask " + initTask + " " + forceStop);
        if (!inited)
            throw new IllegalArgumentException("must first call init method");

        // initTask is cleared only by stopInitTask. InitTask calls it on its device-type shortcut,
        // 1-1-9 and failed-login exits; after any other exit, only forceStop replaces the task.
        if (initTask != null && !forceStop) return true;

        // Passing true also clears loginOK, so isLoginOK reads false until the new task logs in.
        stopInitTask(true);

        if (isInitRunning()) return false;

        initTask = mainExecutor.submit(new InitTask(this, context, usr, ps));
        return false;
    }

    public synchronized boolean startInitTaskForce(Context context, boolean forceStop) {
        MLog.d(TAG, "startInitTask forceStop=" + forceStop);
        return startInitTaskWithAccount(context, "", "", forceStop);
    }


    /**
     * Runs the request loop on a pooled thread. running turns false only in release, which runs in
     * the finally block. The loop therefore ends by return, by an exception, or by cancellation
     * interrupting one of its sleeps.
     */
    private static class InitTask implements Runnable {

        private LinkManager linkManager;
        private Context context;
        private boolean running;
        private String usr, ps;
        /**
         * Ping helpers for the current API host and for the probe host. They are replaced on every
         * pass and released in destroyPings.
         */
        private PingHelper curPing, dnsPing;

        public InitTask(LinkManager linkManager, Context context, String usr, String ps) {
            this.linkManager = linkManager;
            running = true;
            this.usr = usr;
            this.ps = ps;
            this.context = context;
        }

        @Override
        public void run() {
            // The starting method. Device type 17177173 replaces it before the loop, and an
            // expired token resets newSerReqMethod to it.
            String oldSerReqMethod = "1-1-2", newSerReqMethod;
            int serReqRetryCount;
            String jsonStr;
            Params params;
            com.linklib.data.System system;
            REGCls regCls;
            StringBuilder msg;
            int apiHostCount;

            String oldLoginPath, oldHeartPath, oldSerReqLoginData, oldSerReqHeartData;
            // While true, the loop replays cached responses instead of calling the server. It is
            // cleared after the first heartbeat pass, on any expiry and on failure, so the cache
            // feeds at most one 1-1-2 and one 1-1-3 pass.
            boolean localDataOK;
            // true only for the round right after a successful login, so that round skips the token check
            boolean loginJustDone = false;
            try {
                // Cleared first so NetChangeReceiver treats the manager as unconfirmed until a
                // parsed response sets it again.
                linkManager.setHeartOK(false);
                linkManager.dev.checkHardware(context);
                // hostUtil must be initialized with the inner host before the loop asks it for API
                // hosts or switches between them.
                linkManager.hostUtil.init(context, linkManager.dev.getInnerHost());
                linkManager.usrInfo.reset();
                linkManager.usrInfo.readUserInfo(context);
                // Empty arguments fall back to the credentials just read from storage.
                if (TextUtils.isEmpty(usr)) usr = linkManager.usrInfo.getUsrID();
                if (TextUtils.isEmpty(ps)) ps = linkManager.usrInfo.getUsrPS();
                params = new Params();
                params.setDevice_id(linkManager.usrInfo.getUsrMAC());
                params.setSn(linkManager.usrInfo.getUsrSN());
                params.setVersion(linkManager.dev.getVerCode());
                params.setHardware(linkManager.dev.getHardware());
                system = new com.linklib.data.System();
                system.setFrom(linkManager.dev.getAppID());
                system.setVersion("V1");
                regCls = new REGCls();
                regCls.setSystem(system);
                regCls.setParams(params);

                // The device type, set in init, can bypass the server entirely or change the first
                // method.
                int devType = linkManager.dev.getDevType();

                switch (devType) {
                    // For this device type the server is never contacted. loginOK is set, the
                    // package name fills the SN, token, password and ID, and listeners get onAct
                    // with a null message. The task then clears its own initTask reference without
                    // touching loginOK and returns.
                    case 17177171:
                        String payFakeName = context.getPackageName();
                        linkManager.setLoginOK(true);
                        linkManager.usrInfo.setUsrSN(payFakeName);
                        linkManager.usrInfo.setUsrTOKEN(payFakeName);
                        linkManager.usrInfo.setUsrPS(payFakeName);
                        linkManager.usrInfo.setUsrID(payFakeName);
                        for (int i = 0; i < linkManager.actListenerCount; i++) {
                            OnActListener listener = linkManager.actListeners.get(i);
                            if (listener == null) continue;
                            listener.onAct(linkManager.isLoginOK(), null);
                        }
                        linkManager.stopInitTask(false);
                        return;

                    // Falls out of the switch without a break; only the starting method changes.
                    case 17177173:
                        oldSerReqMethod = "1-1-9";
                }

                // Number of host switches allowed on failure. It is reset to the full host count
                // after every pass that is not switched away.
                apiHostCount = linkManager.hostUtil.getApiHostNum();
                newSerReqMethod = oldSerReqMethod;
                LoginParser loginParser = new LoginParser(context, TextUtils.isEmpty(usr) ? linkManager.usrInfo.getUsrID() : usr,
                        TextUtils.isEmpty(ps) ? linkManager.usrInfo.getUsrPS() : ps);
                oldLoginPath = linkManager.usrInfo.getCacheLoginPath(context);
                oldHeartPath = linkManager.usrInfo.getCacheHeartPath(context);
                oldSerReqLoginData = Utils.getFileContentForPath(oldLoginPath);
                oldSerReqHeartData = Utils.getFileContentForPath(oldHeartPath);
                // Replay needs both cached files to be non-empty; if either is missing, every
                // request is live.
                localDataOK = !TextUtils.isEmpty(oldSerReqLoginData) && !TextUtils.isEmpty(oldSerReqHeartData);

                // Both cached responses are parsed once, then loginParser.reset() runs, so the
                // loop's first replay parses them again starting from that state.
                if (localDataOK) {
                    loginParser.parseLoginResponse(oldSerReqLoginData, "1-1-2");
                    loginParser.parseLoginResponse(oldSerReqHeartData, "1-1-3");
                    loginParser.reset();
                }

                // LifecycleListener removes this flag on the first activity start. The next run
                // here then drops the cached notice text, duration and image URLs and stores the
                // flag again.
                String appInitedKey = context.getString(R.string.app_inited);
                if (!linkManager.appAdapter.getB(appInitedKey)) {
                    linkManager.appAdapter.remove(context.getString(R.string.notice_text));
                    linkManager.appAdapter.remove(context.getString(R.string.notice_duration));
                    linkManager.appAdapter.remove(context.getString(R.string.cache_img_urls));
                    linkManager.appAdapter.saveB(appInitedKey, true);
                }

                // When hostUtil reports no data API hosts, replay is allowed only if a host
                // confirmed by an earlier login was cached under cache_spec_api_hosts.
                if (linkManager.hostUtil.getApiHostsNoDataApi()) {
                    String cacheDataApiHost = linkManager.appAdapter.getStr(context.getString(R.string.cache_spec_api_hosts));
                    if (TextUtils.isEmpty(cacheDataApiHost)) localDataOK = false;
                }

                if (localDataOK)
                    MLog.d(TAG, "have oldSerReqLoginData and oldSerReqHeartData, parse it");

                // Each pass sends one request. It sends 1-1-2 until a login succeeds, then 1-1-3
                // repeatedly with a sleep of loginParser.getTimeOffset() between passes; 1-1-9
                // runs once. A continue inside the switch below jumps to the running check and
                // starts a new pass.
                do {
                    boolean tokenExpired = linkManager.usrInfo.tokenExpired();
                    // Skipped right after a successful 1-1-2, so the fresh token is not judged by
                    // stale expiry state. Otherwise an expired token deletes both cache files,
                    // clears loginOK and restarts from the first method with live requests.
                    if (tokenExpired && !loginJustDone) {
                        linkManager.setLoginOK(false);
                        Utils.deleteFilePath(oldLoginPath);
                        Utils.deleteFilePath(oldHeartPath);
                        newSerReqMethod = oldSerReqMethod;
                        localDataOK = false;
                    }
                    loginJustDone = false;

                    // genS returns the signature at index 0 and the timestamp at index 1. Both are
                    // regenerated every pass together with a fresh nonce and the current token.
                    String[] sarr = CYUtil.genS(newSerReqMethod);
                    params.setClient_id(linkManager.usrInfo.getUsrID());
                    params.setPassword(loginParser.getPassword());
                    system.setTime(sarr[1]);
                    system.setSign(sarr[0]);
                    system.setNonce(Utils.genNonceStr());
                    params.setToken(linkManager.usrInfo.getUsrTOKEN());
                    regCls.setMethod(newSerReqMethod);
                    // Serialized after every field is set; the inner retry loop below resends this
                    // same JSON.
                    jsonStr = linkManager.buildRequestJson(newSerReqMethod, regCls);

                    serReqRetryCount = 0;

                    // Old pings are released before new ones start, so the logs and the loss check
                    // refer to this pass's host.
                    destroyPings();
                    String apiHost = linkManager.hostUtil.getCurApiHost();

                    MLog.d(TAG, "apiHost = " + apiHost);

                    curPing = linkManager.startPingTask(apiHost);
                    // The probe host comes from the system property linklib.dns.ping, with a fixed
                    // default. A loss of exactly 100 on it later swaps the failure message for
                    // net_bad.
                    dnsPing = linkManager.startPingTask(System.getProperty("linklib.dns.ping", "8.8.8.8"));

                    HttpResult result = null;
                    String valStr = "";
                    int code;
                    // At most four attempts (counter 0 to 3) while the result text is empty.
                    do {
                        // Replayed results carry Integer.MAX_VALUE as their code and the cached
                        // file body for 1-1-2 or 1-1-3; other methods get no cached text.
                        if (localDataOK) {
                            result = new HttpResult();
                            result.setCode(Integer.MAX_VALUE);
                            int methodNum;
                            switch (newSerReqMethod) {
                                case "1-1-2":
                                    methodNum = 0;
                                    break;

                                case "1-1-3":
                                    methodNum = 1;
                                    break;

                                default:
                                    methodNum = -1;
                                    break;
                            }
                            switch (methodNum) {
                                case 0:
                                    result.setResult(oldSerReqLoginData);
                                    break;

                                case 1:
                                    result.setResult(oldSerReqHeartData);
                                    break;
                            }
                        } else {
                            // Live request to the current API host with the serialized JSON.
                            result = OKHttpUtils.getIns().getJsonUrlStrNew(apiHost, jsonStr);
                        }
                        valStr = result.getResult();
                        serReqRetryCount++;
                    } while (TextUtils.isEmpty(valStr) && serReqRetryCount <= 3);
                    code = result.getCode();

                    msg = new StringBuilder();
                    msg.append(String.format(Locale.getDefault(), "ipaddr=%s %s\nhost=%s\nmethod=%s\ncode:%d\nerr:%s\nvalStr=%s",
                            linkManager.usrInfo.getIpStr(), linkManager.usrInfo.getAddStr(), apiHost, newSerReqMethod, code,
                            result.getErrMsg(), valStr));
                    MLog.dWithLog(TAG, msg.toString());
                    // An empty or error body first logs the output of both pings, and the time
                    // this takes is measured.
                    if (TextUtils.isEmpty(valStr) || Utils.jsonIsErr(valStr)) {
                        long curT = System.currentTimeMillis();
                        printPingQueues();
                        long endSleepT = System.currentTimeMillis() - curT;
                        MLog.d(TAG, "endSleepT = " + endSleepT);
                        // While switch budget remains and the code is at most 602, the thread
                        // sleeps for what is left of 7 seconds and moves to the next host. For
                        // example, 200 ms of ping logging gives a 6800 ms sleep. Replayed results
                        // carry Integer.MAX_VALUE, so they never switch hosts.
                        if (--apiHostCount >= 0 && code <= 602) {
                            long sleep = 7000L - endSleepT;
                            sleep = Math.max(sleep, 0L);
                            MLog.eWithLog(TAG, "server data empty, sleep " + sleep);
                            Thread.sleep(sleep);
                            linkManager.hostUtil.switchNextApiHost();
                            continue;
                        }
                        // With no budget left or a higher code, the response, even if empty, still
                        // goes through the parser below.
                        MLog.eWithLog(TAG, "server data empty, timeout, needn't retry");
                    }

                    // Reached only when the pass was not switched away, so the next failure again
                    // has the full host budget.
                    apiHostCount = linkManager.hostUtil.getApiHostNum();

                    switch (newSerReqMethod) {
                        // After a 1-1-3 reply, the parse result sets loginOK and isNeedPay sets
                        // heartOK. On success the host may be pinned and cached, a live body is
                        // written to the heart cache file, and each listener gets notice, image
                        // and token callbacks.
                        case "1-1-3":
                            linkManager.setLoginOK(loginParser.parseLoginResponse(valStr, newSerReqMethod));
                            linkManager.setHeartOK(loginParser.isNeedPay());
                            if (linkManager.isLoginOK()) {
                                //api host 找到
                                if (linkManager.hostUtil.getApiHostsNoDataApi()) {
                                    // With no separate data API hosts, the API host that answered
                                    // also serves data, and it is cached for later replay checks.
                                    linkManager.hostUtil.setHostForCurApi(apiHost);
                                    String curDataApiHost = apiHost;
                                    linkManager.appAdapter.saveStr(context.getString(R.string.cache_spec_api_hosts), curDataApiHost);
                                }

                                //第一次用接口拿到数据后才保存到文件
                                if (!TextUtils.isEmpty(valStr) && !localDataOK) {
                                    Utils.saveFileContentForPath(oldHeartPath, valStr);
                                }

                                for (int i = 0; i < linkManager.actListenerCount; i++) {
                                    OnActListener listener = linkManager.actListeners.get(i);
                                    if (listener == null) continue;
                                    if (loginParser.isNoticeChanged())
                                        listener.onInfo(loginParser.getNoticeText(), loginParser.getNoticeDuration());
                                    if (loginParser.isImgUpdated())
                                        listener.onImg(linkManager.appAdapter.getSysImgUrls(context));

                                    listener.onToken();
                                }
                            }

                            // An expired token or a failed parse goes back to 1-1-2 with a live
                            // request on the next pass.
                            if (loginParser.isTokenExpired() || !linkManager.isLoginOK()) {
                                newSerReqMethod = "1-1-2";
                                localDataOK = false;
                                continue;
                            }
                            // Aligns the data host with the current API host, then waits the
                            // parser's interval before the next heartbeat. Clearing localDataOK
                            // makes every later pass live.
                            linkManager.hostUtil.syncApiAndDataHost(linkManager.hostUtil.getCurApiHost());
                            Thread.sleep(loginParser.getTimeOffset());
                            localDataOK = false;
                            break;

                        // After a 1-1-2 reply, success caches a live body, may pin the host, and
                        // switches the next pass to 1-1-3, with loginJustDone shielding that pass
                        // from the expiry reset. A failure where usrInfo.isNeedPS() is true waits
                        // 30 seconds and retries 1-1-2 without notifying listeners.
                        case "1-1-2":
                            linkManager.setLoginOK(loginParser.parseLoginResponse(valStr, newSerReqMethod));
                            linkManager.setHeartOK(loginParser.isNeedPay());
                            if (linkManager.isLoginOK()) {
                                if (!TextUtils.isEmpty(valStr) && !localDataOK) {
                                    Utils.saveFileContentForPath(oldLoginPath, valStr);
                                }

                                if (linkManager.hostUtil.getApiHostsNoDataApi()) {
                                    linkManager.hostUtil.setHostForCurApi(apiHost);
                                    String curDataApiHost = apiHost;
                                    linkManager.appAdapter.saveStr(context.getString(R.string.cache_spec_api_hosts), curDataApiHost);
                                }
                                newSerReqMethod = "1-1-3";
                                loginJustDone = true;
                            } else {
                                if (linkManager.usrInfo.isNeedPS()) {
                                    MLog.dWithLog(TAG, "isNeedPS, login again");
                                    Thread.sleep(30 * 1000L);
                                    continue;
                                }
                            }
                            // Listeners hear both success and failure. When the probe shows 100
                            // percent loss, the parser message becomes net_bad. no_act_tips
                            // combines the user ID, SN, parser code, the message joined to the
                            // HTTP code, the MAC and the hardware.
                            for (int i = 0; i < linkManager.actListenerCount; i++) {
                                OnActListener listener = linkManager.actListeners.get(i);
                                if (listener == null) continue;
                                if (null != dnsPing && dnsPing.getLossPkgNum() == 100)
                                    loginParser.setMessage(context.getString(R.string.net_bad));
                                String act = context.getString(R.string.no_act_tips, linkManager.usrInfo.getUsrID(), linkManager.usrInfo.getUsrSN(),
                                        loginParser.getCode(), loginParser.getMessage() + "-" + result.getCode(),
                                        linkManager.usrInfo.getUsrMAC(), linkManager.dev.getHardware());
                                listener.onAct(linkManager.isLoginOK(), act);
                                if (loginParser.isNoticeChanged())
                                    listener.onInfo(loginParser.getNoticeText(), loginParser.getNoticeDuration());
                                if (loginParser.isImgUpdated())
                                    listener.onImg(linkManager.appAdapter.getSysImgUrls(context));
                            }
                            break;

                        // 1-1-9 is a one-shot request. Success caches the body; failure appends
                        // this pass's request summary to login_log_name.log. Listeners are
                        // notified, every update app is queued, and the task clears its initTask
                        // reference. A successful login ends the task here; a failure goes on to
                        // the failure handling below.
                        case "1-1-9":
                            linkManager.setLoginOK(loginParser.parseLoginResponse(valStr, newSerReqMethod));
                            linkManager.setHeartOK(loginParser.isNeedPay());
                            if (linkManager.isLoginOK()) {
                                if (!TextUtils.isEmpty(valStr) && !localDataOK) {
                                    Utils.saveFileContentForPath(oldLoginPath, valStr);
                                }
                            } else {
                                FileLog fileLog = new FileLog(context, "login_log_name.log", 0);
                                fileLog.writeLog(msg.toString());
                                fileLog.release();
                            }
                            for (int i = 0; i < linkManager.actListenerCount; i++) {
                                OnActListener listener = linkManager.actListeners.get(i);
                                if (listener == null) continue;
                                String act = context.getString(R.string.no_act_tips, linkManager.usrInfo.getUsrID(), linkManager.usrInfo.getUsrSN(),
                                        loginParser.getCode(), loginParser.getMessage() + "-" + result.getCode(),
                                        linkManager.usrInfo.getUsrMAC(), linkManager.dev.getHardware());
                                listener.onAct(linkManager.isLoginOK(), act);
                                if (loginParser.isNoticeChanged())
                                    listener.onInfo(loginParser.getNoticeText(), loginParser.getNoticeDuration());
                                if (loginParser.isImgUpdated())
                                    listener.onImg(linkManager.appAdapter.getSysImgUrls(context));
                            }
                            // These downloads run on the download pool, so clearing the init task
                            // right after does not stop them.
                            List<UpdateApp> stbUpdateApps = loginParser.getUpdateApps();
                            int stbUpdateAppNum = stbUpdateApps == null ? 0 : stbUpdateApps.size();
                            MLog.d(TAG, "updateAppNum=" + stbUpdateAppNum);
                            for (int i = 0; i < stbUpdateAppNum; i++) {
                                linkManager.startDownloadUpdate(context, stbUpdateApps.get(i));
                            }
                            linkManager.stopInitTask(false);
                            if (linkManager.isLoginOK()) return;
                            break;
                    }
                    // After every pass that leaves loginOK true, all update apps from the parser
                    // are queued. startDownloadUpdate skips packages whose earlier task is still
                    // running, so repeated heartbeats do not stack downloads.
                    if (linkManager.isLoginOK()) {
                        List<UpdateApp> updateApps = loginParser.getUpdateApps();
                        int updateAppNum = updateApps == null ? 0 : updateApps.size();
                        UpdateApp updateApp;
                        for (int i = 0; i < updateAppNum; i++) {
                            updateApp = updateApps.get(i);
                            linkManager.startDownloadUpdate(context, updateApp);
                        }
                    } else {
                        // Any pass that ends with loginOK false and was not retried starts the FTP
                        // log upload and tells listeners. It then deletes both cache files so the
                        // next run is live, clears loginOK and the task reference, and exits.
                        linkManager.startFeedbackTask(context);
                        msg.setLength(0);
                        msg.append(context.getString(R.string.feedback_start_tips));
                        for (int i = 0; i < linkManager.actListenerCount; i++) {
                            OnActListener listener = linkManager.actListeners.get(i);
                            if (listener == null) continue;
                            listener.onFeedBackLogNotify(msg.toString());
                        }
                        Utils.deleteFilePath(oldLoginPath);
                        Utils.deleteFilePath(oldHeartPath);
                        linkManager.stopInitTask(true);
                        return;
                    }
                } while (running);
                Thread.sleep(1);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                release();
            }
        }

        /**
         * Each helper is read in its own try block, so a null helper (from an empty host) does not
         * stop the other from being logged.
         */
        private void printPingQueues() {
            try {
                String queuePing = curPing.getQueue();
                if (!TextUtils.isEmpty(queuePing))
                    MLog.dWithLog(TAG, String.format("%s", queuePing));
            } catch (Exception ex) {
            }

            try {
                String queuePing = dnsPing.getQueue();
                if (!TextUtils.isEmpty(queuePing))
                    MLog.dWithLog(TAG, String.format("%s", queuePing));
            } catch (Exception ex) {
            }
        }

        /**
         * Releases both helpers, ignoring failures, and nulls them so a later call or
         * printPingQueues sees no stale result.
         */
        private void destroyPings() {
            try {
                if (curPing != null) curPing.release();
            } catch (Exception ex) {
            }

            try {
                if (dnsPing != null) dnsPing.release();
            } catch (Exception ex) {
            }

            curPing = dnsPing = null;
        }

        /**
         * Runs from the finally block on every exit. Nulling the references means the finished
         * task holds neither the manager nor the context.
         */
        public void release() {
            running = false;
            destroyPings();
            context = null;
            linkManager = null;
        }
    }

    /**
     * Null and duplicate listeners are ignored, so speedListenerCount moves only when the list
     * changes.
     */
    public void addSpeedListener(OnSpeedListener listener) {
        if (listener == null || speedListeners == null) return;
        if (speedListeners.contains(listener)) return;
        speedListeners.add(listener);
        speedListenerCount++;
    }

    /**
     * The count drops only if the listener was actually present.
     */
    public void delSpeedListener(OnSpeedListener listener) {
        if (listener == null || speedListeners == null) return;
        if (speedListeners.contains(listener)) {
            speedListeners.remove(listener);
            speedListenerCount--;
        }
    }

    /**
     * The count drops only if the listener was actually present, which keeps notifying loops
     * within bounds.
     */
    public void delActListener(OnActListener listener) {
        if (listener == null || actListeners == null) return;
        if (actListeners.contains(listener)) {
            actListeners.remove(listener);
            actListenerCount--;
        }
    }

    /**
     * Null and duplicate listeners are ignored, so one listener never receives the same callback
     * twice.
     */
    public void addActListener(OnActListener listener) {
        if (listener == null || actListeners == null) return;
        if (actListeners.contains(listener)) return;
        actListeners.add(listener);
        actListenerCount++;
    }

    /**
     * Releases the task first, so a run already in progress loses its manager and context
     * references, then interrupts the future.
     */
    public void cancelFeedbackTask() {
        if (feedbackTask != null) {
            feedbackTask.release();
            feedbackTask = null;
        }
        if (feedbackFuture != null) {
            feedbackFuture.cancel(true);
            feedbackFuture = null;
        }
    }

    /**
     * Tries sendLogFile up to four times (count 3 down to 0) and stops at the first success. It
     * then sends the feedback text plus feedback_ok or feedback_bad to every listener, followed by
     * blank lines.
     */
    private static class FeedBackLogTask implements Runnable {
        private LinkManager linkManager;
        private Context context;

        public FeedBackLogTask(LinkManager linkManager, Context context) {
            this.linkManager = linkManager;
            this.context = context;
        }

        public void release() {
            this.linkManager = null;
            this.context = null;
        }

        @Override
        public void run() {
            int count = 3;
            boolean flog;
            String resultStr;
            try {
                do {
                    flog = sendLogFile(context);
                    if (flog) break;
                    count--;
                } while (count >= 0);

                resultStr = String.format("%s %s\n\n\n\n",
                        context.getString(R.string.feedback),
                        flog ? context.getString(R.string.feedback_ok) : context.getString(R.string.feedback_bad)
                );
                OnActListener listener;
                for (int i = 0; i < linkManager.actListenerCount; i++) {
                    listener = linkManager.actListeners.get(i);
                    if (listener == null) continue;
                    listener.onFeedBackLogNotify(resultStr);
                }
                Thread.sleep(1);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                release();
            }
        }
    }

    /**
     * Replaces any upload in progress. Only the application context is kept, so the task never
     * holds an activity.
     */
    public void startFeedbackTask(Context context) {
        cancelFeedbackTask();
        feedbackTask = new FeedBackLogTask(this, context.getApplicationContext());
        feedbackFuture = mainExecutor.submit(feedbackTask);

    }

    /**
     * Uploads dream_log.txt, the file writeLog appends to, to a fixed FTP server in binary mode.
     * The remote name joins app ID, user ID, MAC, a full timestamp from Utils.genGMT8_FullTime and
     * the file name with hyphens. Returns true only when storeFile succeeds; a null context, a
     * negative connect reply, a refused login or any exception gives false.
     */
    public static boolean sendLogFile(Context context) {
        if (context == null) return false;
        FTPClient ftpClient = new FTPClient();
        FTPClientConfig conf = new FTPClientConfig();
        conf.setLenientFutureDates(false);
        ftpClient.configure(conf);
        InputStream inputStream = null;
        boolean flog = false;
        try {
            ftpClient.connect("logs.example");
            // The server's greeting must be a positive completion reply before logging in.
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) return false;
            if (!ftpClient.login("YOUR_USER", "YOUR_PASSWORD")) return false;
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            // In passive mode the client opens the data connection to the server, which works from
            // behind NAT.
            ftpClient.enterLocalPassiveMode();
            File file = new File(Utils.getRootPath(context), "dream_log.txt");
            inputStream = new FileInputStream(file);
            Dev dev = Dev.Ins();
            UsrInfo usrInfo = UsrInfo.Ins();
            String ftpFileName = String.format("%s-%s-%s-%s-%s",
                    dev.getAppID(), usrInfo.getUsrID(), usrInfo.getUsrMAC(),
                    Utils.genGMT8_FullTime(), file.getName());
            flog = ftpClient.storeFile(ftpFileName, inputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closing runs even when the stream or session was never opened; each step swallows
            // its own failure so the later ones still run.
            try {
                inputStream.close();
            } catch (Exception e) {
            }
            try {
                ftpClient.logout();
            } catch (Exception e) {
            }
            try {
                ftpClient.disconnect();
            } catch (Exception e) {
            }
        }
        return flog;
    }

    /**
     * Appends one entry with time, package, version code and content to dream_log.txt under
     * Utils.getRootPath. Once the file exceeds 2,000,000 bytes it is deleted and recreated empty
     * before the append, so the log restarts rather than growing without limit. Write errors are
     * logged and swallowed.
     */
    public static void writeLog(Context context, String content) {
        if (context == null) return;
        File file = new File(Utils.getRootPath(context), "dream_log.txt");
        if (file.length() > 2000000L) {
            file.delete();
            try {
                file.createNewFile();
            } catch (Exception ex) {
            }
        }
        FileOutputStream outputStream = null;
        try {
            StringBuilder builder = new StringBuilder();
            String pkg = context.getPackageName();
            builder.append("\n")
                    .append("\ntime: ").append(Utils.genGMT8_FullTime())
                    .append("\napp: ").append(pkg)
                    .append("\nversion: ").append(Utils.getVerCode(context, pkg))
                    .append("\nlog: ").append(content);
            content = builder.toString();
            // Opened in append mode, so entries accumulate until the size check above resets the
            // file.
            outputStream = new FileOutputStream(file, true);
            outputStream.write(content.getBytes());
            outputStream.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
            MLog.e(TAG, "wLog error");
        } finally {
            try {
                outputStream.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reacts only to CONNECTIVITY_ACTION while the network is available. It refreshes the public
     * IP and, when heartOK is false, calls startInit, which keeps any existing InitTask.
     */
    private static class NetChangeReceiver extends BroadcastReceiver {

        private LinkManager linkManager;

        public NetChangeReceiver(LinkManager linkManager) {
            this.linkManager = linkManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (linkManager == null) return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
                return;
            if (Utils.isNetAvailable(context)) {
                linkManager.startPubIpTask(context);
                if (!linkManager.isHeartOK()) {
                    MLog.d(TAG, "onReceive startInitTask");
                    linkManager.startInit(context);
                }
            }
        }
    }

    /**
     * Utils.getPubIPInfo gives the location text at index 0 and the IP at index 1. Each is
     * persisted only when usrInfo accepts it, and listeners get onPubIpAddOver afterwards. A short
     * array or missing context ends in the catch without any notification.
     */
    private static class PubIpTask implements Runnable {
        private LinkManager linkManager;
        private Context context;

        public PubIpTask(LinkManager linkManager, Context context) {
            this.linkManager = linkManager;
            this.context = context;
        }

        public void release() {
            this.linkManager = null;
            this.context = null;
        }

        @Override
        public void run() {
            try {
                String[] ipinfo = Utils.getPubIPInfo();
                UsrInfo usrInfo = UsrInfo.Ins();

                usrInfo.setIpStr(ipinfo[1]);
                usrInfo.setAddStr(ipinfo[0]);
                AppAdapter appAdapter = AppAdapter.getInstance();
                if (usrInfo.ipIsOK())
                    appAdapter.saveStr(context.getString(R.string.uip), usrInfo.getIpStr());
                if (usrInfo.addrIsOK())
                    appAdapter.saveStr(context.getString(R.string.uaddr), usrInfo.getAddStr());
                for (int i = 0; i < linkManager.actListenerCount; i++) {
                    OnActListener listener = linkManager.actListeners.get(i);
                    if (listener == null) continue;
                    listener.onPubIpAddOver();
                }
                Thread.sleep(1);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                release();
            }
        }
    }

    /**
     * Returns null after release, or when the token has expired and expiry is not ignored.
     * Otherwise it adds the user ID and token headers when they are non-empty, and the API key
     * only when expiry is ignored. Example: an empty ID, a non-empty token and
     * ignoreTokenExpiration false give a map with just the token header. A map with nothing in it
     * is returned as null.
     */
    public Map<String, String> getInnerHeaders(Context context, boolean ignoreTokenExpiration) {
        if (usrInfo == null) return null;
        if (!ignoreTokenExpiration && usrInfo.tokenExpired()) {
            MLog.e(TAG, "reqInnerHeaders tokenExpired");
            return null;
        }

        Map<String, String> headers = new ArrayMap<>();
        boolean ok = false;
        try {
            String usrID = null, usrTOKEN = null;
            usrID = usrInfo.getUsrID();
            usrTOKEN = usrInfo.getUsrTOKEN();
            if (!TextUtils.isEmpty(usrID)) {
                headers.put(context.getString(R.string.http_headers_userid), usrInfo.getUsrID());
                ok = true;
            }

            if (!TextUtils.isEmpty(usrTOKEN)) {
                headers.put(context.getString(R.string.http_headers_usertoken), usrInfo.getUsrTOKEN());
                ok = true;
            }

            // CYUtil.genXak stores a generated key in usrInfo, which is then read back for the
            // header.
            if (ignoreTokenExpiration) {
                CYUtil.genXak(usrInfo);
                headers.put(context.getString(R.string.http_headers_xapikey), usrInfo.getXak());
                ok = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            MLog.e(TAG, "reqInnerHeaders err: " + ex.getMessage());
        }
        MLog.d(TAG, "reqInnerHeaders over");
        return ok ? headers : null;
    }

    /**
     * Runs ping -c 4 against the bare host name from helper.getHost(). It stores the full output
     * in the helper's queue and the parsed loss percentage in lossPkgNum, then marks the helper as
     * not running.
     */
    private static class PingTask implements Runnable {

        private LinkManager linkManager;

        private PingHelper helper;

        public PingTask(LinkManager linkManager, PingHelper helper) {
            this.linkManager = linkManager;
            this.helper = helper;
        }

        public void release() {
            helper = null;
            linkManager = null;
        }

        @Override
        public void run() {
            String host = "";
            Process process = null;
            BufferedReader bufferedReader = null;
            // holds the host until the ping output has been read
            String queuePing = "";
            try {
                host = helper.getHost();
                queuePing = host;

                int start = 0;
                if (host.startsWith("http://")) start = "http://".length();
                else if (host.startsWith("https://")) start = "https://".length();
                char[] chars = host.toCharArray();
                int len = chars.length;
                StringBuilder hostBuilder = new StringBuilder();
                for (int i = start; i < len; i++) {
                    if (chars[i] == ':' || chars[i] == '/') break;
                    hostBuilder.append(chars[i]);
                }
                host = hostBuilder.toString().trim();
                queuePing = host;

                MLog.d(TAG, "PingHostTask " + host);
                // An empty host records ping null and skips the command; the finally block still
                // stores the queue and clears running.
                if (TextUtils.isEmpty(host)) {
                    queuePing = "ping null";
                    return;
                }
                StringBuilder builder = new StringBuilder();
                List<String> resultList = new ArrayList<>();
                String execStr = String.format("\nping -c 4 %s\n", host);
                process = Runtime.getRuntime().exec(execStr);
                // Waits for the command to exit before any output is read.
                process.waitFor();
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String s;
                builder.setLength(0);
                builder.append("\n").append(execStr);
                while ((s = bufferedReader.readLine()) != null) {
                    MLog.d(TAG, "PingHostTask result: " + s);
                    builder.append("\t").append(s).append("\n");
                    resultList.add(s);
                }
                queuePing = builder.toString();
                if (TextUtils.isEmpty(queuePing)) queuePing = "ping null";

                builder.setLength(0);
                int resultNum = resultList.size();
                // Scans lines from the end for the summary containing packet loss, splits it on
                // commas and keeps the digits before '%'. For 4 packets transmitted, 3 received,
                // 25% packet loss, the field 25% packet loss yields 25.
                for (int i = resultNum - 1; i >= 0; i--) {
                    s = resultList.get(i);
                    if (TextUtils.isEmpty(s)) continue;
                    if (s.contains("packet loss")) {
                        String[] split = s.split(",");
                        for (String s0 : split) {
                            if (s0.contains("packet loss")) {
                                chars = s0.toCharArray();
                                len = chars.length;
                                for (int i1 = 0; i1 < len; i1++) {
                                    if (chars[i1] == '%') break;
                                    if (chars[i1] >= '0' && chars[i1] <= '9') {
                                        builder.append(chars[i1]);
                                    }
                                }
                            }
                        }
                    }
                }
                // 100 is the default when no summary is found or its digits do not parse; InitTask
                // treats exactly 100 on the probe host as a dead network.
                int lossPkgNum = 100;
                if (builder.length() > 0) {
                    try {
                        lossPkgNum = Integer.parseInt(builder.toString());
                    } catch (Exception ex) {
                        lossPkgNum = 100;
                    }
                }
                helper.setLossPkgNum(lossPkgNum);
                MLog.d(TAG, "lossPkgNum = " + lossPkgNum);
                Thread.sleep(1);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (process != null) process.destroy();
                } catch (Exception ignore) {

                }
                try {
                    bufferedReader.close();
                } catch (Exception ignore) {

                }

                // Runs on every exit, including the early return and exceptions, so readers of the
                // helper always see running turn false.
                if (helper != null) {
                    try {
                        helper.setQueue(queuePing);
                    } catch (Exception ignore) {
                    }
                    helper.setRunning(false);
                }

                release();
            }
        }
    }

    /**
     * Returns null for an empty host, which printPingQueues and destroyPings tolerate. running is
     * set before submission, so the flag never reads false before the task starts.
     */
    private PingHelper startPingTask(String host) {
        if (TextUtils.isEmpty(host)) return null;
        PingHelper pingHelper = new PingHelper();
        pingHelper.setRunning(true);
        pingHelper.setHost(host);
        pingHelper.setTask(submitTask(new PingTask(this, pingHelper)));
        return pingHelper;
    }

    /**
     * Submits to mainExecutor, so these jobs share the ten threads with InitTask and the feedback
     * upload.
     */
    public Future<?> submitTask(Runnable task) {
        return task == null ? null : mainExecutor.submit(task);
    }

    /**
     * Cancels any earlier lookup first, so only one PubIpTask result is pending at a time.
     */
    private void startPubIpTask(Context context) {
        cancelPubIpTask();
        pubIpFuture = submitTask(new PubIpTask(this, context));
    }

    private void cancelPubIpTask() {
        if (pubIpFuture != null) {
            pubIpFuture.cancel(true);
            pubIpFuture = null;
        }
    }

    /**
     * Builds a signed request from stored user data for requests sent outside InitTask. Returns
     * null if the ID, password, SN, token or MAC is empty. Method 1-1-31 also sets app ID 104. The
     * signature and timestamp come from CYUtil.genS(method) at index 0 and 1.
     */
    public REGCls buildRegCls(String method) {
        REGCls regCls = new REGCls();
        String usrID = usrInfo.getUsrID();
        String usrPS = usrInfo.getUsrPS();
        String usrSN = usrInfo.getUsrSN();
        String usrTOKEN = usrInfo.getUsrTOKEN();
        String usrMAC = usrInfo.getUsrMAC();
        if (TextUtils.isEmpty(usrID) || TextUtils.isEmpty(usrPS)
                || TextUtils.isEmpty(usrSN) || TextUtils.isEmpty(usrTOKEN) || TextUtils.isEmpty(usrMAC)) {
            return null;
        }
        Params params = new Params();
        params.setClient_id(usrID);
        params.setPassword(usrPS);
        params.setSn(usrSN);
        params.setToken(usrTOKEN);
        params.setHardware(dev.getHardware());
        params.setVersion(dev.getVerCode());
        params.setDevice_id(usrMAC);
        if (method.equals("1-1-31")) {
            params.setApp_id("104");
        }
        com.linklib.data.System system = new com.linklib.data.System();
        system.setFrom(dev.getAppID());
        system.setVersion("V1");
        system.setNonce(Utils.genNonceStr());
        regCls.setMethod(method);
        regCls.setSystem(system);
        regCls.setParams(params);
        String[] strArr = CYUtil.genS(method);
        regCls.getSystem().setTime(strArr[1]);
        regCls.getSystem().setSign(strArr[0]);
        return regCls;
    }

    /**
     * Returns an empty string when buildRegCls fails; otherwise it returns the body from the
     * current API host of the HostUtil singleton.
     */
    public String requestMethod(String method) {
        REGCls regCls = buildRegCls(method);
        if (regCls == null) {
            MLog.d(TAG, String.format("method=%s usrInfo data member null -> %s", method, usrInfo));
            return "";
        }
        String jsonStr = buildRequestJson(method, regCls);
        String valStr = OKHttpUtils.getIns().getJsonUrlStr(HostUtil.Ins().getCurApiHost(), jsonStr);
        MLog.d(TAG, String.format("method=%s valStr -> %s", method, valStr));
        return valStr;
    }

    /**
     * Runs once per manager; later calls are ignored, even with different arguments. It registers
     * the lifecycle callbacks, prepares the HTTP and storage helpers, and copies the configuration
     * into Dev and UsrInfo. It must precede startInitTaskWithAccount, which throws otherwise.
     */
    public synchronized void init(Context context, String hostNamesFileName, String appid, String appKey, String usrInfoName
            , String provider, String contentTag, boolean showTips, int devType) {
        if (!inited) {
            Application application = (Application) context.getApplicationContext();
            application.registerActivityLifecycleCallbacks(lifecycleListener);
            OKHttpUtils.getIns().initNetTools(application);
            appAdapter.init(application);
            dev.setInnerHost(hostNamesFileName);
            dev.setDevType(devType);
            dev.setAppID(appid);
            dev.setAppKey(appKey);
            dev.setProvider(provider);
            dev.setContentTag(contentTag);
            dev.setShowTips(showTips);
            usrInfo.setConfName(usrInfoName);
            MLog.init(application);

            inited = true;
        }
    }

    /**
     * Downloads one update APK into the root path and notifies listeners with onUpdate once a file
     * there is at least the required version.
     */
    private static class DownloadUpdateTask implements Runnable {
        private UpdateApp app;
        private Context context;
        private LinkManager linkManager;
        private boolean running;

        public DownloadUpdateTask(UpdateApp app, Context context, LinkManager linkManager) {
            this.app = app;
            this.context = context;
            this.linkManager = linkManager;
            this.running = true;
        }

        public void release() {
            this.context = null;
            this.running = false;
            this.app = null;
            this.linkManager = null;
        }

        @Override
        public void run() {
            String url = null;
            String fileName = null;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                url = app.getUrl();
                if (TextUtils.isEmpty(url)) return;

                // Relative URLs are joined to the current data host with a single slash, so host H
                // and either a/b.apk or /a/b.apk give H/a/b.apk.
                if (!url.startsWith("http")) {
                    String format = url.startsWith("/") ? "%s%s" : "%s/%s";
                    String defHost = HostUtil.Ins().getCurDataHost();
                    url = String.format(format, defHost, url);
                }
                fileName = url.substring(url.lastIndexOf("/"));
                // The name is the text from the last '/' onward with all whitespace removed.
                fileName = String.format("%s", fileName.replaceAll("\\s", ""));
                String path = String.format("%s%s%s", Utils.getRootPath(context), File.separator, fileName);
                File file = new File(path);
                int count = 0;
                Response httpResult = null;
                // after a download the loop runs again so the saved apk is verified before notifying
                do {
                    try {
                        // An existing file is kept only if it parses as an APK whose versionCode
                        // is at least app.getVersion(); listeners then get onUpdate and the task
                        // ends. A file that fails this check is deleted and downloaded again.
                        if (file.exists()) {
                            PackageInfo pkgInfo = Utils.getDiskApkPackageInfo(context, path);
                            int diskVersion = pkgInfo == null ? 0 : pkgInfo.versionCode;
                            if (pkgInfo == null || diskVersion < app.getVersion()) {
                                file.delete();
                            } else {
                                for (int i = 0; i < linkManager.actListenerCount; i++) {
                                    OnActListener listener = linkManager.actListeners.get(i);
                                    if (listener == null) continue;
                                    listener.onUpdate(file, app.getTips());
                                }
                                return;
                            }
                        }

                        final int bufSize = 500 * 1024;
                        byte[] buffers = new byte[bufSize];

                        // Shares count with the outer loop: each null response advances it, up to
                        // three tries, so failed requests also use up the outer budget.
                        do {
                            httpResult = OKHttpUtils.getIns()
                                    .pUrl(url)
                                    .execute();
                        } while (httpResult == null && ++count < 3);

                        inputStream = httpResult.body().byteStream();

                        outputStream = new FileOutputStream(file);

                        int len = 0;
                        while ((len = inputStream.read(buffers)) > 0) {
                            outputStream.write(buffers, 0, len);
                        }
                        outputStream.flush();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        try {
                            outputStream.close();
                        } catch (Exception ex) {
                        }
                        try {
                            inputStream.close();
                        } catch (Exception ex) {
                        }
                        try {
                            httpResult.close();
                        } catch (Exception ignore) {

                        }
                    }
                    // With every request succeeding at once, passes run at count 0, 1, 2 and 3.
                    // The first downloads the file, and each later one verifies it, returning on
                    // success or downloading again, so there are at most four passes.
                    count++;
                } while (count <= 3);

                Thread.sleep(1);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                release();
            }
        }

        /**
         * Stays true until release runs, so startDownloadUpdate treats a task as busy from
         * creation until it finishes or the manager releases it.
         */
        public boolean isRunning() {
            return running;
        }
    }


    public void cancelHeartTask() {
        if (heartTask != null) {
            heartTask.cancel(true);
            heartTask = null;
        }
    }

    public void cancelDownloadTask() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    /**
     * Interrupts every download future but leaves both map entries in place.
     */
    private void cancelDownloadFutures() {
        if (downloadFutures == null || downloadFutures.isEmpty()) return;
        Set<String> keys = downloadFutures.keySet();
        Future<?> future;
        for (String key : keys) {
            future = downloadFutures.get(key);
            if (future != null) future.cancel(true);
        }
    }

    /**
     * Keyed by package name. A task that is still running is left alone. Otherwise the old task is
     * released, its future is cancelled, and a new task is submitted and recorded in both maps.
     */
    public void startDownloadUpdate(Context context, UpdateApp app) {
        String key = app.getPackageName();
        DownloadUpdateTask tmp = null;
        boolean taskIsRunning = false;
        try {
            tmp = downloadTasks.get(key);
        } catch (Exception ex) {
        }
        if (tmp != null) taskIsRunning = tmp.isRunning();
        if (!taskIsRunning) {
            if (tmp != null) {
                tmp.release();
                downloadTasks.remove(key);
            }
            Future<DownloadUpdateTask> tmpFuture = downloadFutures.get(key);
            if (tmpFuture != null) {
                tmpFuture.cancel(true);
                downloadFutures.remove(key);
            }
            DownloadUpdateTask update
                    = new DownloadUpdateTask(app, context, this);
            Future future
                    = downloadExecutor.submit(update);
            downloadTasks.put(key, update);
            downloadFutures.put(key, future);
        }
    }

    private String buildRequestJson(String method, REGCls request) {
        int devtype = dev.getDevType();
        String json = null;
        com.google.gson.Gson gson;
        switch (devtype) {
            case 17177172:
                gson = new com.google.gson.GsonBuilder().setVersion(2d).create();
                break;

            case 17177173:
                gson = new com.google.gson.GsonBuilder().setVersion(2d).create();
                break;

            default:
                switch (method) {
                    case "1-1-2":
                        // Example: a stored ID and password select version 1.2; if either is
                        // empty, 1.1 is used.
                        boolean usrPSMAC = !TextUtils.isEmpty(usrInfo.getUsrID()) &&
                                !TextUtils.isEmpty(usrInfo.getUsrPS());
                        gson = usrPSMAC ? new com.google.gson.GsonBuilder().setVersion(1.2d).create() :
                                new com.google.gson.GsonBuilder().setVersion(1.1d).create();
                        break;

                    case "1-1-6":
                        gson = new com.google.gson.GsonBuilder().setVersion(1.4d).create();
                        break;

                    case "1-1-13":
                    case "1-1-30":
                        gson = new com.google.gson.GsonBuilder().setVersion(1.5d).create();
                        break;

                    case "1-1-31":
                        gson = new com.google.gson.GsonBuilder().setVersion(1.6d).create();
                        break;

                    default:
                        gson = new com.google.gson.GsonBuilder().setVersion(1.3d).create();
                }
        }
        json = gson.toJson(request);
        return json;
    }

    public int getActListenerCount() {
        return actListenerCount;
    }

    /**
     * Returns the live list, not a copy; pooled tasks index it with actListenerCount.
     */
    public List<OnActListener> getActListeners() {
        return actListeners;
    }

    public boolean isInitRunning() {
        return initRunning == null ? false : initRunning.get();
    }

    /**
     * Counts started activities to detect when the app enters and leaves the foreground. The first
     * start registers the connectivity receiver; the last stop unregisters it and calls stopAll.
     */
    private static class LifecycleListener implements Application.ActivityLifecycleCallbacks {

        private LinkManager linkManager;

        /**
         * Becomes true on the first foreground entry, so the app_inited flag is removed only once
         * per listener.
         */
        private boolean inited;

        private WeakReference<Activity> topActivity;

        /**
         * startCount rises in onActivityStarted and falls in onActivityStopped for tracked
         * activities; crossing zero triggers the register and stop actions.
         */
        private AtomicInteger startCount, activeCount;

        private CopyOnWriteArrayList<Activity> activities;

        public LifecycleListener(LinkManager linkManager) {
            this.linkManager = linkManager;
            this.inited = false;
            topActivity = null;
            this.startCount = new AtomicInteger(0);
            this.activeCount = new AtomicInteger(0);
            activities = new CopyOnWriteArrayList<>();
        }

        public void release() {
            activities.clear();
            linkManager = null;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (topActivity != null)
                topActivity = new WeakReference<>(activity);

            activities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Activities not seen in onActivityCreated are added here so their stop is counted.
            if (activities.indexOf(activity) < 0)
                activities.add(activity);
            // Zero started activities means the app is just entering the foreground.
            if (startCount.get() <= 0) {
                if (!inited) {
                    if (linkManager.appAdapter != null)
                        linkManager.appAdapter.remove(activity.getString(R.string.app_inited));
                    inited = true;
                }

                if (linkManager != null)
                    linkManager.registerNetReceiver(activity.getApplicationContext());
            }
            startCount.incrementAndGet();
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            MLog.d(TAG, "onActivityStopped " + activity);
            // Untracked activities are not decremented, which keeps the counter matched to starts.
            if (activities.indexOf(activity) < 0) return;
            // The unregister call sits in a try because linkManager may already be null after
            // release.
            if (startCount.decrementAndGet() <= 0) {
                try {
                    linkManager.unregNetReceiver(activity.getApplicationContext());
                } catch (Exception ignore) {
                }

                if (linkManager != null)
                    linkManager.stopAll(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activities.indexOf(activity) >= 0) activities.remove(activity);
        }
    }

    /**
     * Cancels feedback, init (clearing loginOK), heart and download work but keeps the executors,
     * so init can start again later. LifecycleListener calls it when the last activity stops.
     */
    public void stopAll(Context context) {
        cancelFeedbackTask();
        stopInitTask(true);
        cancelHeartTask();
        cancelDownloadTask();
        cancelDownloadFutures();
    }

    public boolean isLoginOK() {
        return loginOK == null ? false : loginOK.get();
    }

    /**
     * updateState decides whether loginOK is cleared; InitTask passes false on exits where its
     * login result should stay visible. Cancelling interrupts the running task and clears the
     * reference, so startInit can submit a new one.
     */
    public synchronized void stopInitTask(boolean updateState) {
        if (updateState) setLoginOK(false);

        if (initTask != null) {
            initTask.cancel(true);
            initTask = null;
        }
    }
}
