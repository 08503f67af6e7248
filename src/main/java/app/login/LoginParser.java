/*
 * Parses a login server response and applies its effects to shared state: the UsrInfo singleton,
 * values stored through AppAdapter, and the host list in HostUtil. parseLoginResponse first resets
 * the per-response state. It then turns an empty reply, an HTML error page or malformed JSON into
 * a message, or reads code, msg and the "data" object. The data object is handled in a fixed
 * order: app tags (contact, notice, images, upgrade list, own upgrade), then client credentials
 * and token timing, then server hosts. applyResultCode always runs last and its result is
 * returned, while the getters expose flags and values gathered during the parse.
 */
package app.login;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linklib.R;
import com.linklib.data.Dev;
import com.linklib.data.UpdateApp;
import com.linklib.data.UsrInfo;
import com.linklib.utils.AppAdapter;
import com.linklib.utils.CYUtil;
import com.linklib.utils.HostUtil;
import com.linklib.utils.JsonHelper;
import com.linklib.utils.MLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import androidx.collection.ArrayMap;

public class LoginParser {
    private final static String TAG = LoginParser.class.getSimpleName();

    /**
     * Stays -1 unless a JSON body supplies a code, and -1 falls into the default branch of
     * applyResultCode.
     */
    private int code;
    private String message;
    /**
     * Milliseconds until token expiry, less a two-minute margin when more than two minutes remain;
     * 0 when no server time or valid token came in.
     */
    private long timeOffset; //单位毫秒

    /**
     * Reloaded from storage by reset, so saveNotice compares each new notice against the last
     * persisted one rather than against the last response.
     */
    private String noticeText;  // "" null取消通知，否则值有效
    private long noticeDuration; // >=0 时有效
    /**
     * Set by saveNotice when the text or duration differs from the stored values, or when no text
     * was stored.
     */
    private boolean noticeChanged;

    private boolean imgHaveUpdate;

    private boolean tokenExpired;
    private boolean needPay;

    /**
     * Starts as the caller's credentials, is replaced by non-empty server-reported values, and is
     * cleared on codes 1003 and 10015; applyResultCode copies the pair into UsrInfo only when both
     * are non-empty.
     */
    private String clientId;
    private String password;

    private List<UpdateApp> updateApps;//保存要更新的apk

    private Context context;
    private AppAdapter adapter;
    private SimpleDateFormat dateFormatter;

    /**
     * adapter and context are assigned before reset, because reset reads the stored notice through
     * them.
     */
    public LoginParser(Context ctx, String clientId, String password) {
        this.code = -1;
        this.context = ctx;
        this.adapter = AppAdapter.getInstance();
        this.dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.updateApps = new ArrayList<>();
        reset();
        this.clientId = clientId;
        this.password = password;
    }

    /**
     * Runs parseUpgradeList before handleSingleUpdateTag: the list is cleared and rebuilt first,
     * and only then is the own package added from the single-upgrade keys, if no equal entry is
     * already there. A null app still reaches parseUpgradeList, which clears the list before
     * returning.
     */
    private void handleAppTag(JsonObject data,String tag) {
        if (data == null) return;
        JsonObject app= JsonHelper.getAsObject(data,"app");
        handleContactTag(app);
        handleNoticeTag(app,tag);
        handleImgTag(app,tag);
        parseUpgradeList(app);
        handleSingleUpdateTag(app);
    }

    /**
     * Unparseable or missing expire_time stores 0 as the expiry. Empty client_id, password or
     * duration values leave the current ones in place.
     */
    private void handleClientTag(JsonObject data){
        if(data==null) return;

        JsonObject client = JsonHelper.getAsObject(data,"client");
        if(client==null) return;

        String expireTimeStamp = JsonHelper.getAsString(client,"expire_time");
        String reportClientId = JsonHelper.getAsString(client,"client_id");
        String reportClientPwd =  JsonHelper.getAsString(client,"password");
        String duration = JsonHelper.getAsString(client,"duration");
        String reportTokenStr =  JsonHelper.getAsString(client,"token");

        MLog.d(TAG,"expireTime = "+expireTimeStamp);
        MLog.d(TAG,"duration = "+duration);

        long localOnServerTimeDev = JsonHelper.getAsLong(client,"time"); // server time in seconds

        UsrInfo usrInfo = UsrInfo.Ins();
        try{
            usrInfo.setExpireTimeStamp(Long.parseLong(expireTimeStamp));
        }catch (Exception e){
            usrInfo.setExpireTimeStamp(0);
        }

        if(!TextUtils.isEmpty(reportClientId)) clientId = reportClientId;
        if(!TextUtils.isEmpty(reportClientPwd)) password = reportClientPwd;
        if(!TextUtils.isEmpty(duration))  usrInfo.setExpire(duration);

        // token has 5 "-" separated parts, the second one is its expiry time in seconds
        if(TextUtils.isEmpty(reportTokenStr)) {
            usrInfo.setUsrTOKEN("");
        }else{
            usrInfo.setUsrTOKEN(reportTokenStr);
            // Without a server time the token is kept, but timeOffset and tokenExpired keep their
            // reset values (0 and false).
            if(localOnServerTimeDev==0) return;

            String[] tokens = reportTokenStr.split("-");

            if(tokens.length!=5) return;

            // Server time arrives in seconds. Taking the later of the server and device clocks
            // means a device clock running behind cannot lengthen the token's remaining time.
            long localOnServerTime = new Date(localOnServerTimeDev*1000L).getTime();
            long devTimeMillis = System.currentTimeMillis();
            long curTimeMillis = Math.max(devTimeMillis, localOnServerTime);

            Date tokenTime = new Date(Long.parseLong(tokens[1])*1000L);

            MLog.d(TAG,"tokenTime "+dateFormatter.format(tokenTime));
            MLog.d(TAG,"ser Time "+dateFormatter.format(new Date(localOnServerTime)));
            MLog.d(TAG,"dev Time "+devTimeMillis);
            MLog.d(TAG,"cur Time "+curTimeMillis);

            // Example: token expiry 1000 s, current time 700000 ms gives an offset of 300000 ms,
            // which is cut to 180000. With a current time of 900000 ms the offset is 100000 ms and
            // stays as is, while an offset of 0 or less marks the token expired.
            timeOffset = tokenTime.getTime() - curTimeMillis;
            tokenExpired = (timeOffset <= 0);
            if (!tokenExpired && timeOffset > 120000)
                timeOffset -= 120000;

            usrInfo.setSysTime(curTimeMillis);
        }
    }

    /**
     * Overwrites the stored contact value on every response that carries an app object.
     */
    private void handleContactTag(JsonObject app){
        if(app ==null ) return;
        String key = context.getString(R.string.contact_key);
        String contact = JsonHelper.getAsString(app,"contact");
        adapter.saveStr(key,contact);
    }

    /**
     * A node tag of "1-1-2" skips image handling, as it does notice handling. The device content
     * tag picks which array under "img" applies.
     */
    private void handleImgTag(JsonObject app,String tag){
        if(app==null) return;

        if(!TextUtils.isEmpty(tag) && tag.equals("1-1-2")) return;

        String prodTag = Dev.Ins().getContentTag();
        JsonObject data = JsonHelper.getAsObject(app,"img");
        if(data==null) return;

        JsonArray img = JsonHelper.getAsArray(data,prodTag);
        int size = img==null ? 0 : img.size();

        if(size<=0) return;

        // Example: cached [a, b] and server [a, a, c] give urls [a, c]. Duplicates and empty
        // entries are dropped, c is new, so the whole cache is replaced with [a, c]. When every
        // server URL is already cached, nothing is written.
        List<String> cacheUrls = adapter.getSysImgUrls(context);
        List<String> urls = new ArrayList<>(size);

        int indexSize = cacheUrls==null ? 0 : cacheUrls.size();

        for (int i = 0; i < size; i++) {
            String url = img.get(i).getAsString();

            if(TextUtils.isEmpty(url) || urls.indexOf(url)>=0) continue;

            if(indexSize<=0 || cacheUrls.indexOf(url)<0) imgHaveUpdate = true;

            urls.add(url);

        }

        if (imgHaveUpdate) {
            adapter.cacheSysImgUrls(context, urls);
        }
    }

    private void handleNoticeTag(JsonObject app,String tag) {
        if (app == null) return;

        if(!TextUtils.isEmpty(tag) && tag.equals("1-1-2")) return;

        String prodTag = Dev.Ins().getContentTag();
        JsonObject data = JsonHelper.getAsObject(app, "notice");

        // A missing notice object, a missing or empty array for the content tag, or an empty text
        // all go through saveNotice("", 0), which removes a stored notice.
        if (data == null) {
            saveNotice("", 0);
            return;
        }

        JsonArray arr = JsonHelper.getAsArray(data, prodTag);
        int size = arr == null ? 0 : arr.size();

        if (size <= 0) {
            saveNotice("", 0);
            return;
        }

        JsonObject jobj = arr.get(0).getAsJsonObject();
        String txt = JsonHelper.getAsString(jobj, "txt");

        if (TextUtils.isEmpty(txt)) {
            saveNotice("", 0);
            return;
        }

        // The duration arrives in seconds and is stored in milliseconds. A missing or unparseable
        // value gives 0.
        String time = JsonHelper.getAsString(jobj, "time");
        long dur = 0;
        try {
            dur = Long.parseLong(time) * 1000;
        } catch (Exception ignored) {
        }

        saveNotice(txt, dur);
    }

    /**
     * Example: stored "hi" for 5000 ms and a new "hi" for 5000 ms changes nothing and writes
     * nothing. When no text was stored, the call always counts as a change, so an empty notice
     * still removes the key and writes duration 0.
     */
    private void saveNotice(String txt, long dur) {
        String key = context.getString(R.string.notice_text);
        String keyDur = context.getString(R.string.notice_duration);
        if (TextUtils.isEmpty(noticeText) || !txt.equals(noticeText) || noticeDuration != dur) {
            noticeChanged = true;
            noticeText = txt;
        }
        if (noticeChanged) {
            if (TextUtils.isEmpty(noticeText)) {
                adapter.remove(key);
                noticeDuration = 0;
            } else {
                adapter.saveStr(key, noticeText);
                noticeDuration = dur;
            }
            adapter.saveLong(keyDur, noticeDuration);
        }
    }

    /**
     * Codes 0, 10012, 10017 and 10020 let the caller continue. Code 1003 or 10015 wipes the stored
     * user data and credentials, marks the token expired and asks for a password. Code 10016 sets
     * the need-pay flags. Every other code, including -1 from an empty, HTML or malformed reply,
     * stops the caller.
     */
    private boolean applyResultCode(){
        boolean breakBusinessLogic = false;
        UsrInfo sInfo = UsrInfo.Ins();
        sInfo.setMsgStr(message);
        switch (code) {
            default:
                sInfo.setNeedPay(false);
                sInfo.setNeedPS(false);
                breakBusinessLogic = true;
                break;
            case 0:
            case 10012:
            case 10017:
            case 10020:
                sInfo.setNeedPay(false);
                sInfo.setNeedPS(false);
                break;
            case 1003:
            case 10015:
                sInfo.setNeedPay(false);
                CYUtil.clear(context);
                sInfo.clearOldUsrInfo(context);
                sInfo.reset();
                sInfo.delUserInfo(context);
                sInfo.readUserInfo(context);
                sInfo.setNeedPS(true);
                breakBusinessLogic = true;
                tokenExpired = true;
                password = "";
                clientId = "";
                break;
            case 10016:
                sInfo.setNeedPay(true);
                sInfo.setNeedPS(false);
                breakBusinessLogic = true;
                needPay = true;
                break;
        }

        // For device type 17177171 nothing is written back to UsrInfo storage.
        if (Dev.Ins().getDevType() != 17177171) {
            if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(password)) {
                sInfo.setUsrID(clientId);
                sInfo.setUsrPS(password);
            }
            sInfo.writeUserInfo(context);
        }

        return !breakBusinessLogic;
    }

    /**
     * Compares the installed version code of the own package with upgrade_version. Only when the
     * server version is higher does it add an entry with the server version, URL and notes,
     * falling back to a default tip when the notes are empty. Parse or package lookup failures are
     * ignored, so no entry is added.
     */
    private void handleSingleUpdateTag(JsonObject app) {
        if (app == null) return;
        UpdateApp self = new UpdateApp();
        self.setPackageName(context.getPackageName());

        if (this.updateApps.contains(self)) return;

        String upgradeVer = JsonHelper.getAsString(app, "upgrade_version");
        String upgradeUrl = JsonHelper.getAsString(app, "upgrade_url");
        String upgradeTips = JsonHelper.getAsString(app, "upgrade_notes");

        if (TextUtils.isEmpty(upgradeVer) || TextUtils.isEmpty(upgradeUrl)) return;

        try {
            int netVer = Integer.parseInt(upgradeVer);

            self.setVersion(context.getPackageManager().getPackageInfo(self.getPackageName(), 0).versionCode);

            if (self.getVersion() < netVer) {
                if (TextUtils.isEmpty(upgradeTips)) {
                    upgradeTips = context.getString(R.string.self_check_update_tips);
                }
                self.setTips(upgradeTips);
                self.setUrl(upgradeUrl);
                self.setVersion(netVer);
                this.updateApps.add(self);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Candidates are the own package plus configured "package-flag" strings. Flag 0 always makes a
     * package a candidate, and flag 1 only when it is installed. Tips come from the parallel tip
     * array by index, with the own-package tip as fallback, and a package that is not installed
     * starts at version 0. Server entries then raise a candidate's version and set its URL. Only
     * candidates that end up with a URL are kept.
     */
    private void parseUpgradeList(JsonObject app){
        if(this.updateApps==null) return;
        this.updateApps.clear();

        if(app==null) return;

        JsonArray upgradeList = JsonHelper.getAsArray(app,"upgrade");
        int size = upgradeList==null ? 0 : upgradeList.size();

        if(size==0) return;

        Resources res = context.getResources();
        String[] packageArr = res.getStringArray(R.array.key_need_check_update_packages);
        String[] tipArr = res.getStringArray(R.array.key_need_check_update_tips);
        String self_tip = res.getString(R.string.self_check_update_tips);

        int packageArrcount = packageArr==null ? 0:packageArr.length;
        int tipArrCount = tipArr==null ? 0: tipArr.length;

        PackageManager pm = context.getPackageManager();
        ArrayMap<String, UpdateApp> temps = new ArrayMap<>();

        String appPackageName = context.getPackageName(); //apk包名
        try{
            PackageInfo selfPackage = pm.getPackageInfo(appPackageName,0);

            UpdateApp selfUpdateApp = new UpdateApp();
            selfUpdateApp.setPackageName(appPackageName);
            selfUpdateApp.setVersion(selfPackage.versionCode);
            selfUpdateApp.setTips(self_tip);

            temps.put(appPackageName,selfUpdateApp);
        }catch (Exception ignored){
        }

        //默认更新列表
        for(int i=0;i<packageArrcount;++i){
            String infoStr = packageArr[i];

            // Compares the whole configured string, flag included, with the own package name.
            if(TextUtils.isEmpty(infoStr) || infoStr.equals(appPackageName)) continue;

            String[] info = infoStr.split("-");
            if(info.length<2) continue;

            String checkPackageName = info[0];

            PackageInfo checkPackage = null;
            int localVer = 0;
            try{
                checkPackage = pm.getPackageInfo(checkPackageName,0);
                localVer = checkPackage.versionCode;
            }catch (PackageManager.NameNotFoundException e){
            }

            UpdateApp udapp = null;
            //info[1] 0=无论是否安装默认更新 1=安装才更新
            if(info[1].equals("0") || (info[1].equals("1") && checkPackage!=null)){
                udapp = new UpdateApp();
                udapp.setPackageName(checkPackageName);
                udapp.setTips(i<tipArrCount ? tipArr[i] : self_tip);
                udapp.setVersion(localVer);
                MLog.d(TAG,"add packageName="+checkPackageName);
                temps.put(checkPackageName,udapp);
            }
        }

        for(int i=0;i<size;++i){
            JsonObject updateApp = upgradeList.get(i).getAsJsonObject();
            String packageName = JsonHelper.getAsString(updateApp,"packagename");
            UpdateApp udapp = temps.get(packageName);
            if(udapp==null) continue;

            String version = JsonHelper.getAsString(updateApp,"version");
            int remoteVer = 0;
            try{
                remoteVer = Integer.parseInt(version);
            }catch (Exception ingnore){

            }

            // Example: local version 5 and server "7" with a URL gives an entry at version 7. A
            // server version of 5, or an unparseable one (treated as 0), drops the candidate.
            // Server packages that are not candidates are ignored.
            if(remoteVer<=udapp.getVersion()){
                temps.remove(packageName);
                continue;
            }

            String url = JsonHelper.getAsString(updateApp,"url");
            // A candidate without a URL stays in temps but is skipped at the end, because its URL
            // was never set.
            if(TextUtils.isEmpty(url)) continue;

            udapp.setUrl(url);
            udapp.setVersion(remoteVer);
        }

        Set<String> packageNames = temps.keySet();
        Iterator<String> iterator = packageNames.iterator();
        while(iterator.hasNext()){
            UpdateApp uapp = temps.get(iterator.next());
            if (!TextUtils.isEmpty(uapp.getUrl())) this.updateApps.add(uapp);
        }

        MLog.d(TAG,"updateApps="+updateApps);
    }

    public void clearUpdateApps(){
        if(updateApps!=null) updateApps.clear();
    }

    /**
     * Returns applyResultCode's verdict: true means the caller may continue. All flags and lists
     * reflect only this response, because reset runs first.
     */
    public boolean parseLoginResponse(String response,String nodeTag) {
        reset();

        if (TextUtils.isEmpty(response)) {
            message = "JNULL";
            return applyResultCode();
        }

        // an HTML error page carries its message in the title
        String key = "<head><title>";
        // Example: "<head><title>502 Bad Gateway</title></head>" sets the message to "502 Bad
        // Gateway". When the opening key is missing, indexOf gives -1, so i is the key length
        // minus one, and the check relies on j.
        int i = response.indexOf(key) + key.length();
        int j = response.indexOf("</title>" + "</head>");
        if (i > 0 && j - i > 0) {
            message = response.substring(i, j);
            return applyResultCode();
        }

        JsonObject body = null;
        try {
            body = JsonParser.parseString(response).getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e(TAG, "LoginParser parse: " + e.getMessage());
        }

        if (body == null) {
            message = "JFmtErr";
            return applyResultCode();
        }

        code = JsonHelper.getAsInt(body, "code");
        message = JsonHelper.getAsString(body,"msg");

        JsonObject data = JsonHelper.getAsObject(body,"data");
        // Without a data object, only code and msg are applied and credentials, hosts and updates
        // are left untouched.
        if(data!=null) {
            handleAppTag(data,nodeTag);
            handleClientTag(data);
            handleServerHosts(data);
        }

        return applyResultCode();
    }

    /**
     * Clears per-response flags and the update list and sets code back to -1. The notice text and
     * duration are reloaded from storage, and clientId and password are left as they are.
     */
    public void reset(){
        clearUpdateApps();
        imgHaveUpdate = false;
        noticeChanged = false;
        tokenExpired = false;
        needPay = false;

        code = -1;
        message = null;
        noticeDuration = adapter == null ? -1 : adapter.getLong(context.getString(R.string.notice_duration));
        timeOffset = 0;
        noticeText = adapter == null ? "" : adapter.getStr(context.getString(R.string.notice_text));
    }

    private void handleServerHosts(JsonObject data) {
        HostUtil.Ins().handleServerHosts(context, data);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message){
        this.message = message;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public long getNoticeDuration() {
        return noticeDuration;
    }

    public String getNoticeText() {
        return noticeText;
    }

    /**
     * Returns the live list, which the next reset or parse clears and refills.
     */
    public List<UpdateApp> getUpdateApps(){
        return updateApps;
    }

    /**
     * After codes 1003 or 10015 this is "", otherwise it is the server-reported password or the
     * one passed to the constructor.
     */
    public String getPassword() {
        return password;
    }

    public boolean isImgUpdated() {
        return imgHaveUpdate;
    }

    public boolean isNeedPay(){
        return needPay;
    }

    public boolean isTokenExpired(){
        return tokenExpired;
    }

    public boolean isNoticeChanged() {
        return noticeChanged;
    }
}
