/*
 * Singleton holding two host lists and the index of the current entry in each. init loads both
 * lists from the cached JSON, handleServerHosts replaces them from a login answer and caches it,
 * and the switch and sync methods move the indexes; all of these lock on the instance. AppAdapter
 * must be initialised before init, or the cached lists read as empty. Each index stays inside its
 * list, or at 0 when the list is empty.
 */
package com.linklib.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linklib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * API hosts (the init host first) and data hosts; the data host at index i goes with the API
 * host at index i. Hosts from the login answer are cached in AppAdapter as JSON arrays.
 */
public class HostUtil {
    private static HostUtil instance;

    private final List<String> apiHosts = new ArrayList<>();
    private final List<String> dataHosts = new ArrayList<>();
    /**
     * Kept so that every rebuild of the API list puts this host back at the front.
     */
    private String innerHost;
    /**
     * Indexes into apiHosts and dataHosts. The getters check for an empty list, so 0 on an empty
     * list is harmless.
     */
    private int curApi, curData;

    public static synchronized HostUtil Ins() {
        if (instance == null) instance = new HostUtil();
        return instance;
    }

    public synchronized void init(Context context, String innerHost) {
        this.innerHost = innerHost;
        AppAdapter adapter = AppAdapter.getInstance();
        setApiHosts(readList(adapter.getStr(context.getString(R.string.cache_api_hosts))));
        setDataHosts(readList(adapter.getStr(context.getString(R.string.cache_data_hosts))));
    }

    private static List<String> readList(String json) {
        List<String> list = new ArrayList<>();
        try {
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
                String host = e.getAsString();
                // Empty names and repeats are dropped, so ["a","","a","b"] gives [a, b]. Text that
                // is not an array gives an empty list, and an element that cannot be read ends the
                // loop, keeping the names before it.
                if (!TextUtils.isEmpty(host) && !list.contains(host)) list.add(host);
            }
        } catch (Exception ignore) {
        }
        return list;
    }

    /** Puts the init host first, then the given ones; keeps the current API host selected. */
    private void setApiHosts(List<String> hosts) {
        // The current host is remembered by name, because its index can change when the list is
        // rebuilt.
        String cur = curApi < apiHosts.size() ? apiHosts.get(curApi) : null;
        apiHosts.clear();
        if (!TextUtils.isEmpty(innerHost)) apiHosts.add(innerHost);
        for (String host : hosts) if (!apiHosts.contains(host)) apiHosts.add(host);
        // indexOf gives -1 when the host is gone or was null, and max turns that into 0, the init
        // host. For example, current b in [init, a, b] with new list [c, b] gives [init, c, b] and
        // index 2.
        curApi = Math.max(apiHosts.indexOf(cur), 0);
    }

    private void setDataHosts(List<String> hosts) {
        dataHosts.clear();
        dataHosts.addAll(hosts);
        // The index is kept while it is still in range and otherwise goes back to 0; an empty list
        // also gives 0.
        if (curData >= dataHosts.size()) curData = 0;
    }

    public synchronized int getApiHostNum() {
        return apiHosts.size();
    }

    public synchronized String getCurApiHost() {
        return apiHosts.isEmpty() ? "" : apiHosts.get(curApi);
    }

    public synchronized void switchNextApiHost() {
        // The index wraps around, so with 3 hosts index 2 moves to 0.
        if (!apiHosts.isEmpty()) curApi = (curApi + 1) % apiHosts.size();
    }

    /** True when no data host is known. */
    public synchronized boolean getApiHostsNoDataApi() {
        return dataHosts.isEmpty();
    }

    /** Uses the given (API) host as the data host too. */
    public synchronized void setHostForCurApi(String host) {
        if (TextUtils.isEmpty(host)) return;
        // A new host is added at the end, so earlier indexes keep their pairing with the API
        // hosts.
        if (!dataHosts.contains(host)) dataHosts.add(host);
        curData = dataHosts.indexOf(host);
    }

    /** Selects the data host paired with the given API host, or the first one. */
    public synchronized void syncApiAndDataHost(String apiHost) {
        int index = apiHosts.indexOf(apiHost);
        // An API host not in the list, or whose index has no data host, falls back to data host 0.
        // For example, API [init, a] with data [d0] selects d0 for host a.
        curData = index >= 0 && index < dataHosts.size() ? index : 0;
    }

    public synchronized String getCurDataHost() {
        return dataHosts.isEmpty() ? "" : dataHosts.get(curData);
    }

    /** Reads data.hosts.api[] and data.hosts.data[] of a login answer and caches them. */
    public synchronized void handleServerHosts(Context context, JsonObject data) {
        JsonObject hosts = JsonHelper.getAsObject(data, "hosts");
        if (hosts == null) return;
        AppAdapter adapter = AppAdapter.getInstance();
        JsonArray api = JsonHelper.getAsArray(hosts, "api");
        // A missing or empty array keeps the current list and cache, so a partial answer never
        // wipes out known hosts.
        if (api != null && api.size() > 0) {
            setApiHosts(readList(api.toString()));
            // The raw array is cached, including any empty names or repeats; readList filters them
            // again on the next init.
            adapter.saveStr(context.getString(R.string.cache_api_hosts), api.toString());
        }
        JsonArray arr = JsonHelper.getAsArray(hosts, "data");
        if (arr != null && arr.size() > 0) {
            setDataHosts(readList(arr.toString()));
            adapter.saveStr(context.getString(R.string.cache_data_hosts), arr.toString());
        }
    }

    public void release() {
        synchronized (this) {
            apiHosts.clear();
            dataHosts.clear();
            // The lists and indexes are reset under the instance lock before the singleton is
            // unhooked, so a holder of this object gets "" from the getters.
            curApi = curData = 0;
        }
        synchronized (HostUtil.class) {
            if (instance == this) instance = null;
        }
    }
}
