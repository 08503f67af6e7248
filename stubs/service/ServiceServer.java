/*
 * Stands in for the app's service: the API host (login 1-1-2 or 1-1-9, heartbeat 1-1-3, channels 1-1-8),
 * the data host (EPG, streams, update list and APKs) and the public-IP host. One in-process HTTP
 * server on a loopback port; the JVM's http proxy properties send every plain-http URL to it.
 * The country host (https://api.myip.la, mapped to 127.0.0.1 by the test hosts file) is an HTTPS
 * server on 127.0.0.1:443 with the key store of the properties service.tls.keystore/password.
 */
package service;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServiceServer {
    private static final String DATA_HOST = "http://data.tvback.example";
    private static final String EPG_PATH = "/dvr/mt9txb8x/epg/";
    /** Channel id, name and the day's schedule template ("HH:mm name" items, sorted). */
    private static final String[][] CHANNELS = {
            {"news", "News", "00:00 Night News|06:00 Morning News|09:00 World Report|12:00 Noon News"
                    + "|14:00 Business Hour|18:00 Evening News|20:00 Prime Report|22:00 Late News"},
            {"sports", "Sports", "00:00 Match Replay|08:00 Sports Desk|10:00 Football Live"
                    + "|13:00 Tennis|16:00 Basketball|19:00 Sports Tonight|21:00 Highlights"},
            {"movies", "Movies", "00:00 Late Movie|02:30 Classic Cinema|10:00 Family Movie"
                    + "|14:00 Matinee|18:00 Behind the Scenes|20:00 Prime Movie|22:30 Night Thriller"},
            {"kids", "Kids", "00:00 Lullabies|07:00 Cartoon Morning|09:00 Learn and Play"
                    + "|12:00 Story Time|15:00 Animal World|18:00 Bedtime Tales|20:00 Quiet Night"}};
    private static final String CONTACT = "Service line: 400-800-1234";
    private static final String NOTICE = "Welcome to TV Back, catch up on the last seven days";
    private static final String NOTICE_SECONDS = "30";
    private static final Pattern EPG = Pattern.compile("/([^/]+)/(\\d{4}\\.\\d{2}\\.\\d{2})\\.json");
    private static final Pattern APK = Pattern.compile("/update/([^/]+)\\.apk");

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer server;
    private static final Map<String, Account> accounts = new HashMap<>(); // by client id
    private static final Map<String, Account> devices = new HashMap<>(); // by device id
    private static final Map<String, Long> paidUntil = new HashMap<>(); // client id -> expiry sec
    private static final Set<String> tokens = new HashSet<>();
    private static final Map<String, Integer> updates = new LinkedHashMap<>(); // package -> version
    private static final Map<String, byte[]> apks = new HashMap<>();
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static long tokenLifetime = 7200;
    private static String[] place;

    private static class Account {
        final String id, password;
        final long created;

        Account(String id, String password, long created) {
            this.id = id;
            this.password = password;
            this.created = created;
        }
    }

    private ServiceServer() {
    }

    /** Starts the server once, points http.proxyHost/http.proxyPort at it and returns its port. */
    public static synchronized int start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "service");
                    t.setDaemon(true);
                    return t;
                }));
                serve(server);
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
            try {
                char[] password = System.getProperty("service.tls.password", "").toCharArray();
                KeyStore keys = KeyStore.getInstance(new File(System.getProperty("service.tls.keystore")), password);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, password);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(tls));
                https.setExecutor(server.getExecutor());
                serve(https);
            } catch (Exception e) {
                System.err.println("service: no HTTPS on 127.0.0.1:443 (" + e + ")");
            }
        }
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    private static void serve(HttpServer s) throws InterruptedException {
        s.createContext("/", ServiceServer::handle);
        // the dispatcher thread takes its daemon flag from the thread that starts it
        Thread starter = new Thread(s::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /** Marks the account paid for daysLeft more days (0 or less: expired now). */
    public static synchronized void setPaid(String clientId, int daysLeft) {
        paidUntil.put(clientId, now() + Math.max(daysLeft, 0) * 86400L);
    }

    public static synchronized void setTokenLifetime(long seconds) {
        tokenLifetime = seconds;
    }

    /** Puts packageName at version on the update list and the login's upgrade entries. */
    public static synchronized void setUpdate(String packageName, int version) {
        updates.put(packageName, version);
    }

    /**
     * The place the public-IP and country answers report; without it (or with a null country)
     * they fail (private range).
     */
    public static synchronized void setPlace(String country, String countryCode, String region, String city) {
        place = country == null ? null : new String[]{country, countryCode, region, city};
    }

    /**
     * The requests so far, oldest first: "METHOD uri", and for the API also the API method,
     * e.g. "POST http://api.tvback.example/api/service 1-1-3".
     */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "" : uri.getPath();
            String line = ex.getRequestMethod() + " " + uri;
            if ("POST".equals(ex.getRequestMethod()) && path.equals("/api/service")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject req = JsonParser.parseString(body).getAsJsonObject();
                String method = str(req, "method");
                requests.add(line + " " + method);
                JsonElement params = req.get("params");
                String host = uri.getHost() == null ? "127.0.0.1" : uri.getHost();
                sendJson(ex, 200, api(method, params != null && params.isJsonObject()
                        ? params.getAsJsonObject() : new JsonObject(), host));
                return;
            }
            requests.add(line);
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", new byte[0]);
            } else if (path.startsWith(EPG_PATH)) {
                epg(ex, path.substring(EPG_PATH.length() - 1));
            } else if (path.equals("/update/update.json")) {
                sendJson(ex, 200, updateList());
            } else if (path.startsWith("/update/")) {
                byte[] apk = apk(path);
                send(ex, apk == null ? 404 : 200, "application/vnd.android.package-archive",
                        apk == null ? new byte[0] : apk);
            } else if (path.equals("/json")) {
                sendJson(ex, 200, publicIp(ex.getRemoteAddress().getAddress().getHostAddress()));
            } else if (path.equals("/en")) {
                sendJson(ex, 200, country(ex.getRemoteAddress().getAddress().getHostAddress()));
            } else {
                stream(ex, path, uri.getQuery());
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static synchronized Map<String, Object> api(String method, JsonObject params, String host) {
        long now = now();
        String device = str(params, "device_id");
        Account acc;
        switch (String.valueOf(method)) {
            case "1-1-9": // the login of the other device type
            case "1-1-2":
                String clientId = str(params, "client_id");
                if (clientId.isEmpty()) {
                    acc = devices.get(device);
                    if (acc == null) {
                        acc = new Account(String.valueOf(10000001 + accounts.size()),
                                String.format("%06d", RANDOM.nextInt(1000000)), now);
                        accounts.put(acc.id, acc);
                        devices.put(device, acc);
                    }
                } else {
                    acc = accounts.get(clientId);
                    if (acc == null || !acc.password.equals(str(params, "password"))) {
                        return result(1001, "用户名或密码错误", null);
                    }
                }
                return loginAnswer(acc, device, host, now);
            case "1-1-3":
                acc = tokenAccount(str(params, "token"), now);
                return acc == null ? result(10018, "token invalid", null) : loginAnswer(acc, device, host, now);
            case "1-1-8":
                if (tokenAccount(str(params, "token"), now) == null) {
                    return result(10018, "token invalid", null);
                }
                List<Object> chals = new ArrayList<>();
                for (int i = 0; i < CHANNELS.length; i++) {
                    chals.add(map("id", String.valueOf(i + 1), "name", CHANNELS[i][1],
                            "channel_id", CHANNELS[i][0], "url", channelUrl(CHANNELS[i])));
                }
                return result(0, "OK", chals);
            default:
                return result(1002, "unknown method " + method, null);
        }
    }

    /** The account of a token this server issued that has not expired yet, else null. */
    private static Account tokenAccount(String token, long now) {
        String[] parts = token.split("-");
        if (!tokens.contains(token) || parts.length != 5 || Long.parseLong(parts[1]) <= now) return null;
        return accounts.get(parts[0]);
    }

    private static Map<String, Object> loginAnswer(Account acc, String device, String host, long now) {
        Long paid = paidUntil.get(acc.id);
        long expiry = paid == null ? acc.created : paid;
        Map<String, Object> client = map("client_id", acc.id, "password", acc.password,
                "duration", String.valueOf(Math.max(0, (expiry - now + 86399) / 86400)),
                "expire_time", String.valueOf(expiry), "time", String.valueOf(now));
        Map<String, Object> data = map("app", app(), "client", client,
                "hosts", map("api", list("http://" + host + "/api/service"), "data", list(DATA_HOST)));
        if (expiry <= now) {
            String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(expiry * 1000));
            return result(10016, "服务到期(到期时间 " + at + ")", data);
        }
        String head = acc.id + "-" + (now + tokenLifetime) + "-" + Long.toHexString(RANDOM.nextLong())
                + "-" + device.replaceAll("[^A-Za-z0-9]", "");
        String token = head + "-" + Integer.toHexString(head.hashCode());
        tokens.add(token);
        client.put("token", token);
        return result(0, "OK", data);
    }

    private static Map<String, Object> app() {
        List<Object> upgrade = new ArrayList<>();
        for (Map.Entry<String, Integer> e : updates.entrySet()) {
            upgrade.add(map("packagename", e.getKey(), "version", String.valueOf(e.getValue()),
                    "url", apkPath(e.getKey(), e.getValue())));
        }
        Map<String, Object> app = map("contact", CONTACT,
                "notice", map("live", list(map("txt", NOTICE, "time", NOTICE_SECONDS))),
                "img", map("live", list(DATA_HOST + "/img/live-1.png", DATA_HOST + "/img/live-2.png")),
                "upgrade", upgrade);
        if (!updates.isEmpty()) {
            Map.Entry<String, Integer> first = updates.entrySet().iterator().next();
            app.put("upgrade_version", String.valueOf(first.getValue()));
            app.put("upgrade_url", apkPath(first.getKey(), first.getValue()));
            app.put("upgrade_notes", "Version " + first.getValue() + " is ready");
        }
        return app;
    }

    /** rest is "/<channel>/<yyyy.MM.dd>.json". */
    private static void epg(HttpExchange ex, String rest) throws IOException {
        Matcher m = EPG.matcher(rest);
        String[] chal = m.matches() ? channel(m.group(1)) : null;
        Date day = null;
        if (chal != null) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd");
            f.setLenient(false);
            try {
                day = f.parse(m.group(2));
            } catch (ParseException ignored) {
            }
        }
        if (day == null) {
            sendJson(ex, 404, result(404, "not found", new ArrayList<>()));
            return;
        }
        String[] items = chal[2].split("\\|");
        long[] starts = new long[items.length + 1];
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < items.length; i++) {
            c.setTime(day);
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(items[i].substring(0, 2)));
            c.set(Calendar.MINUTE, Integer.parseInt(items[i].substring(3, 5)));
            starts[i] = c.getTimeInMillis() / 1000;
        }
        c.setTime(day);
        c.add(Calendar.DATE, 1);
        starts[items.length] = c.getTimeInMillis() / 1000;
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        List<Object> data = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            data.add(map("name", items[i].substring(6),
                    "start", hm.format(new Date(starts[i] * 1000)), "end", hm.format(new Date(starts[i + 1] * 1000)),
                    "start_ts", String.valueOf(starts[i]), "end_ts", String.valueOf(starts[i + 1])));
        }
        sendJson(ex, 200, result(0, "OK", data));
    }

    /** A channel's stream for starttime..endtime: a short playlist if the range is a valid past one. */
    private static void stream(HttpExchange ex, String path, String query) throws IOException {
        String[] chal = null;
        for (String[] c : CHANNELS) {
            if (channelUrl(c).equals(path)) chal = c;
        }
        long start = 0, end = 0;
        for (String kv : query == null ? new String[0] : query.split("&")) {
            String[] p = kv.split("=", 2);
            try {
                if (p[0].equals("starttime")) start = Long.parseLong(p[1]);
                if (p[0].equals("endtime")) end = Long.parseLong(p[1]);
            } catch (RuntimeException ignored) {
            }
        }
        if (chal == null || start <= 0 || start >= end || end > now()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:" + (end - start) + "\n#EXTINF:" + (end - start)
                + ",\n/vod/" + chal[0] + "/" + start + ".ts\n#EXT-X-ENDLIST\n";
        send(ex, 200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
    }

    private static synchronized List<Object> updateList() {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : updates.entrySet()) {
            list.add(map("package_name", e.getKey(), "update_url", apkPath(e.getKey(), e.getValue()),
                    "version", e.getValue()));
        }
        return list;
    }

    /** The APK of an update entry, made with aapt on first request, or null. */
    private static synchronized byte[] apk(String path) throws IOException, InterruptedException {
        if (!APK.matcher(path).matches()) return null;
        String pkg = null;
        int version = 0;
        for (Map.Entry<String, Integer> e : updates.entrySet()) {
            if (apkPath(e.getKey(), e.getValue()).equals(path)) {
                pkg = e.getKey();
                version = e.getValue();
            }
        }
        if (pkg == null) return null;
        String key = pkg + "-" + version;
        if (!apks.containsKey(key)) {
            File dir = Files.createTempDirectory("service-apk").toFile();
            File manifest = new File(dir, "AndroidManifest.xml");
            File out = new File(dir, "out.apk");
            Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"" + pkg + "\" android:versionCode=\"" + version + "\" android:versionName=\""
                    + version + "\">\n<application/>\n</manifest>\n").getBytes(StandardCharsets.UTF_8));
            Process p = new ProcessBuilder(Arrays.asList("/usr/bin/aapt", "package", "-f", "-M", manifest.getPath(),
                    "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()))
                    .redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("aapt: " + log);
            apks.put(key, Files.readAllBytes(out.toPath()));
            out.delete();
            manifest.delete();
            dir.delete();
        }
        return apks.get(key);
    }

    private static synchronized Map<String, Object> publicIp(String ip) {
        if (place == null) return map("status", "fail", "message", "private range", "query", ip);
        return map("status", "success", "country", place[0], "countryCode", place[1],
                "regionName", place[2], "city", place[3], "query", ip);
    }

    /** The country host's answer to GET /en?json. */
    private static synchronized Map<String, Object> country(String ip) {
        if (place == null) return map("ip", ip, "error", "no location for this address");
        return map("ip", ip, "location", map("country_code", place[1], "country_name", place[0]));
    }

    private static String[] channel(String id) {
        for (String[] c : CHANNELS) {
            if (c[0].equals(id)) return c;
        }
        return null;
    }

    private static String channelUrl(String[] chal) {
        return "/live/" + chal[0] + ".m3u8";
    }

    private static String apkPath(String pkg, int version) {
        return "/update/" + pkg.substring(pkg.lastIndexOf('.') + 1) + "-" + version + ".apk";
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static Map<String, Object> result(int code, String msg, Object data) {
        Map<String, Object> r = map("code", code, "msg", msg);
        if (data != null) r.put("data", data);
        return r;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
