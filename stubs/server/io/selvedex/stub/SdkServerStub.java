/*
 * Each exchange is recorded under the instance lock, and its answer is chosen in a fixed order: a
 * file for a GET of exactly its path, then a set answer, then the built-in endpoints, then "{}".
 * After that, every pending await call is woken to check its condition again. Tests call start
 * once, hold answers, files, config, campaigns, histories or deeplinks, drive the SDK, and then
 * read requests, events or actionHistories, with reset between cases. The attribution answer looks
 * back through the recorded bulk uploads, so it depends on what was uploaded earlier in the same
 * case.
 */
package io.selvedex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's servers: an HTTPS server on 127.0.0.1:443 (or the loopback address in
 * stub.server.address) that keeps every request it gets and answers from what it holds. GET .../sdk.config/{appKey}/config.json returns the held
 * config; POST /api/v6/event/bulk/{appKey} keeps the events and answers success; POST
 * IN_APP_MESSAGE_PATH answers the held in-app message campaigns; POST USERS_PATH... keeps and
 * answers user profiles, ATTRIBUTION_PATH answers from the uploaded first_open; POST
 * ACTION_HISTORY_LIST_PATH answers the held action-history rows, which DELETE ACTION_HISTORY_PATH...
 * forgets; POST DEFERRED_DEEPLINK_PATH answers the deeplink held for the device's adid; any other path
 * answers the answer set for it, or "{}". The JVM reaches it through jdk.net.hosts.file (the
 * SDK's host names mapped to 127.0.0.1) and javax.net.ssl.trustStore (this server's
 * certificate), both made at build time in target/stub-server.
 */
public class SdkServerStub {
    /** The hosts the SDK's live endpoints name (PushBridge.applyServerEndpoints). */
    public static final String[] HOSTS = {
            "ap2.event.analytics.example", "iam-api.gf.tracker.example", "gdpr.tracker.example",
            "web-api.ap2.gf.analytics.example", "static.tracker.example", "ap2.sdk.analytics.example"};
    public static final int PORT = 443;
    public static final String EVENT_BULK_PATH = "/api/v6/event/bulk/";
    public static final String CONFIG_PATH = "/sdk.config/";
    /** users/profile (get), users/profile/update and users/ci/update. */
    public static final String USERS_PATH = "/api/v1/users/";
    public static final String ATTRIBUTION_PATH = "/api/v1/attribution/";
    public static final String IN_APP_MESSAGE_PATH = "/api/v7/inappmessage/campaigns/get";
    /** POST: a query of the held action-history rows. */
    public static final String ACTION_HISTORY_LIST_PATH = "/api/v6/ActionHistory/List";
    /** DELETE {appKey}/{device|user}/{id}, with /{historyId}/{timestamp} for one row. */
    public static final String ACTION_HISTORY_PATH = "/api/v6/actionhistory/";
    /** POST {appKey}: the first_open of a device, answered with the deeplink held for its adid. */
    public static final String DEFERRED_DEEPLINK_PATH = "/api/v6/deferred-deeplink2/";
    /**
     * No pause, no all-stop, no blocked event, no sampling: S3ConfigHandler keeps its defaults
     * for the coded keys that are left out.
     */
    public static final String DEFAULT_CONFIG = "{\"white\":[],\"eventSamplings\":{\"eventProbabilities\":{}}}";

    /** One request as the server got it, with its body decoded the way the SDK encoded it. */
    public static final class Received {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        /** Header names are matched without case. */
        public final Map<String, List<String>> headers;
        /** The body as sent. */
        public final String rawBody;
        /** The body as text: Base64 undone for application/octet-stream, else rawBody. */
        public final String body;
        public final int status;

        Received(String method, String host, String path, String query, Map<String, List<String>> headers,
                 String rawBody, String body, int status) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.rawBody = rawBody;
            this.body = body;
            this.status = status;
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** The body as a JSON object, or null when it is empty or not one. */
        public JSONObject json() {
            try {
                return body.isEmpty() ? null : new JSONObject(body);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return method + " https://" + host + path + (query == null ? "" : "?" + query) + " -> " + status
                    + (body.isEmpty() ? "" : "\n" + body);
        }
    }

    private static final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private final List<Received> requests = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final Map<String, Answer> answers = new TreeMap<>();
    /** The properties the users endpoints set, per "appkey/user_id" (CI ones under "appkey/user_id/ci"). */
    private final Map<String, JSONObject> profiles = new TreeMap<>();
    private final Map<String, byte[]> files = new TreeMap<>();
    private final List<CountDownLatch> waiters = new ArrayList<>();
    private String config = DEFAULT_CONFIG;
    private final List<JSONObject> campaigns = new ArrayList<>();
    private final List<JSONObject> actionHistories = new ArrayList<>();
    /** The deferred deeplink answers ({"deeplink", "result"}) per device adid. */
    private final Map<String, JSONObject> deferredDeeplinks = new TreeMap<>();
    private HttpsServer server;
    private ExecutorService executor;
    private Thread shutdownHook;
    private boolean verbose;

    /** Binds 127.0.0.1:443 (or stub.server.address) with the key store named by stub.server.keystore. */
    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        final SSLContext sslContext = serverContext();
        final InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(address()), PORT);
        final HttpsServer[] created = new HttpsServer[1];
        final IOException[] failure = new IOException[1];
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "sdk-server-stub");
            thread.setDaemon(true);
            return thread;
        });
        // The server's dispatcher thread takes the daemon state of the thread that starts it, so
        // it is started from a daemon thread and never keeps the JVM alive.
        Thread starter = new Thread(() -> {
            try {
                created[0] = HttpsServer.create(address, 0);
                created[0].setHttpsConfigurator(new HttpsConfigurator(sslContext));
                created[0].createContext("/", this::handle);
                created[0].setExecutor(executor);
                created[0].start();
            } catch (IOException e) {
                failure[0] = e;
            }
        }, "sdk-server-stub-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null || created[0] == null) {
            executor.shutdownNow();
            throw new IOException("Cannot bind " + address + " (port 443 needs root or"
                    + " CAP_NET_BIND_SERVICE, and no other server on it)", failure[0]);
        }
        server = created[0];
        shutdownHook = new Thread(this::stopServer, "sdk-server-stub-stop");
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /** The loopback address the server binds, and the SDK's host names resolve to. */
    public static String address() {
        return System.getProperty("stub.server.address", "127.0.0.1");
    }

    public synchronized void stop() {
        stopServer();
        if (shutdownHook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException e) {
                // the JVM is already shutting down and runs the hook itself
            }
            shutdownHook = null;
        }
    }

    private synchronized void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
            executor.shutdownNow();
        }
    }

    /** Every request received since the start or the last reset, oldest first. */
    public synchronized List<Received> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests whose path starts with pathPrefix. */
    public synchronized List<Received> requests(String pathPrefix) {
        List<Received> found = new ArrayList<>();
        for (Received request : requests) {
            if (request.path.startsWith(pathPrefix)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Every event ("evts" item) of the bulk uploads answered with success, oldest first. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    /** The config.json served to every app key. */
    public synchronized void setConfig(String configJson) {
        config = configJson;
    }

    /**
     * Answers requests whose path starts with pathPrefix with status and body, in place of the
     * built-in answer; the longest matching prefix wins. For the bulk path, events are kept only
     * under a 2xx answer, as a server that took them would.
     */
    public synchronized void setAnswer(String pathPrefix, int status, String body) {
        answers.put(pathPrefix, new Answer(status, body));
    }

    /** Serves these bytes (an image that a push names, say) to a GET of exactly this path. */
    public synchronized void setFile(String path, byte[] body) {
        files.put(path, body);
    }

    /** Forgets requests, events and answers and restores the default config. */
    public synchronized void reset() {
        requests.clear();
        events.clear();
        answers.clear();
        profiles.clear();
        files.clear();
        config = DEFAULT_CONFIG;
        campaigns.clear();
        actionHistories.clear();
        deferredDeeplinks.clear();
    }

    /** Holds an in-app message campaign (one item of "in_app_messages"); the campaign path serves the held ones. */
    public synchronized void addCampaign(JSONObject campaign) {
        campaigns.add(campaign);
    }

    /** Holds an action-history row (one item of "histories"), as the server keeps one per message it sent. */
    public synchronized void addActionHistory(JSONObject history) {
        actionHistories.add(history);
    }

    /** The action-history rows held now, oldest first. */
    public synchronized List<JSONObject> actionHistories() {
        return new ArrayList<>(actionHistories);
    }

    /** Waits until at least count requests with a path starting with pathPrefix have arrived. */
    public boolean awaitRequests(String pathPrefix, int count, long timeoutMillis) throws InterruptedException {
        return await(() -> requests(pathPrefix).size() >= count, timeoutMillis);
    }

    /** Waits until at least count events have been kept. */
    public boolean awaitEvents(int count, long timeoutMillis) throws InterruptedException {
        return await(() -> events().size() >= count, timeoutMillis);
    }

    private interface Condition {
        boolean holds();
    }

    private boolean await(Condition condition, long timeoutMillis) throws InterruptedException {
        // java.time's clock is the machine's: under Robolectric, System.nanoTime in test classes
        // reads the paused test clock.
        long deadline = Clock.systemUTC().millis() + timeoutMillis;
        while (true) {
            CountDownLatch latch = new CountDownLatch(1);
            synchronized (this) {
                if (condition.holds()) {
                    return true;
                }
                waiters.add(latch);
            }
            long left = deadline - Clock.systemUTC().millis();
            if (left <= 0 || !latch.await(left, TimeUnit.MILLISECONDS)) {
                synchronized (this) {
                    waiters.remove(latch);
                    return condition.holds();
                }
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] raw;
            try (InputStream in = exchange.getRequestBody()) {
                raw = in.readAllBytes();
            }
            String rawBody = new String(raw, StandardCharsets.UTF_8);
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey(), Collections.unmodifiableList(new ArrayList<>(header.getValue())));
            }
            String body = decode(rawBody, headers);
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host != null && host.endsWith(":" + PORT)) {
                host = host.substring(0, host.length() - (":" + PORT).length());
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();

            int status;
            String answer;
            byte[] file;
            List<JSONObject> accepted = new ArrayList<>();
            Received received;
            synchronized (this) {
                Answer set = answerFor(path);
                file = "GET".equals(method) ? files.get(path) : null;
                if (file != null) {
                    status = 200;
                    answer = null;
                } else if (set != null) {
                    status = set.status;
                    answer = set.body;
                } else if ("GET".equals(method) && path.contains(CONFIG_PATH) && path.endsWith("/config.json")) {
                    status = 200;
                    answer = config;
                } else if ("POST".equals(method) && (path.startsWith(USERS_PATH) || path.startsWith(ATTRIBUTION_PATH))) {
                    answer = path.startsWith(USERS_PATH) ? profileAnswer(path, body) : attributionAnswer(body);
                    status = answer == null ? 400 : 200;
                } else if ("POST".equals(method) && path.equals(IN_APP_MESSAGE_PATH)) {
                    status = 200;
                    answer = campaignsAnswer(body);
                } else if ("POST".equals(method) && path.equals(ACTION_HISTORY_LIST_PATH)) {
                    status = 200;
                    answer = historiesAnswer(body);
                } else if ("DELETE".equals(method) && path.startsWith(ACTION_HISTORY_PATH)) {
                    status = 200;
                    answer = "{}";
                    deleteHistories(path);
                } else if ("POST".equals(method) && path.startsWith(DEFERRED_DEEPLINK_PATH)) {
                    status = 200;
                    answer = deferredDeeplinkAnswer(body);
                } else {
                    status = 200;
                    answer = "{}";
                }
                if ("POST".equals(method) && path.startsWith(EVENT_BULK_PATH) && status >= 200 && status < 300) {
                    accepted = eventsOf(body);
                }
                received = new Received(method, host, path, query, Collections.unmodifiableMap(headers),
                        rawBody, body, status);
                requests.add(received);
                events.addAll(accepted);
                for (CountDownLatch latch : waiters) {
                    latch.countDown();
                }
                waiters.clear();
            }
            if (verbose) {
                System.out.println(received + "\n");
            }

            byte[] out = file != null ? file : answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", file != null ? "application/octet-stream" : "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Holds the deeplink an ad click left for the device with this adid, and the attribution result code. */
    public synchronized void setDeferredDeeplink(String adid, String deeplink, int result) {
        try {
            deferredDeeplinks.put(adid, new JSONObject().put("deeplink", deeplink).put("result", result));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The answer held for the body's common.identity.adid, or "{}" when none is. */
    private String deferredDeeplinkAnswer(String body) {
        JSONObject identity = null;
        try {
            identity = new JSONObject(body).getJSONObject("common").optJSONObject("identity");
        } catch (JSONException e) {
            // not JSON: nothing is held for it
        }
        JSONObject held = identity == null ? null : deferredDeeplinks.get(identity.optString("adid"));
        return held == null ? "{}" : held.toString();
    }

    /** The held rows whose type is one of the query's condition.action_type, as {"histories": [...]}. */
    private String historiesAnswer(String body) {
        JSONArray histories = new JSONArray();
        JSONObject condition = null;
        try {
            condition = new JSONObject(body).optJSONObject("condition");
        } catch (JSONException e) {
            // not JSON: no row matches
        }
        JSONArray types = condition == null ? null : condition.optJSONArray("action_type");
        for (JSONObject history : actionHistories) {
            for (int i = 0; types != null && i < types.length(); i++) {
                if (types.optString(i).equals(history.optString("type"))) {
                    histories.put(history);
                    break;
                }
            }
        }
        return "{\"histories\":" + histories + "}";
    }

    /** {appKey}/{kind}/{id} forgets every held row; {appKey}/{kind}/{id}/{historyId}/{timestamp} that one. */
    private void deleteHistories(String path) {
        String[] parts = path.substring(ACTION_HISTORY_PATH.length()).split("/");
        actionHistories.removeIf(history -> parts.length < 5 || (history.optString("id").equals(parts[3])
                && String.valueOf(history.optLong("timestamp")).equals(parts[4])));
    }

    private Answer answerFor(String path) {
        Answer found = null;
        int foundLength = -1;
        for (Map.Entry<String, Answer> entry : answers.entrySet()) {
            if (path.startsWith(entry.getKey()) && entry.getKey().length() > foundLength) {
                found = entry.getValue();
                foundLength = entry.getKey().length();
            }
        }
        return found;
    }

    /**
     * HttpRequest sends application/octet-stream bodies as the Base64 of the JSON text, and the
     * JSON endpoints (GDPR, in-app message, action history, users/profile, users/ci) as raw JSON.
     */
    static String decode(String rawBody, Map<String, List<String>> headers) {
        List<String> type = headers.get("Content-Type");
        if (type == null || type.isEmpty()
                || !type.get(0).toLowerCase(Locale.ENGLISH).startsWith("application/octet-stream")) {
            return rawBody;
        }
        try {
            return new String(Base64.getDecoder().decode(rawBody.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return rawBody;
        }
    }

    /**
     * The campaign answer as the SDK reads it: {"data": {status, checksum, minutes_to_expiry,
     * in_app_messages}}. The checksum is taken from the held campaigns; a request that already
     * has it gets "unchanged", and with none held the no-campaign checksum. An expiry of 0
     * minutes lets every fetch ask again.
     */
    private String campaignsAnswer(String body) {
        try {
            String checksum = campaigns.isEmpty() ? "__no_active_campaign__"
                    : Integer.toHexString(campaigns.toString().hashCode());
            JSONObject sent = new JSONObject(body.isEmpty() ? "{}" : body).optJSONObject("in_app_message");
            boolean unchanged = sent != null && checksum.equals(sent.optString("checksum"));
            JSONObject data = new JSONObject().put("status", unchanged ? "unchanged" : "changed")
                    .put("checksum", checksum).put("minutes_to_expiry", 0);
            if (!unchanged) {
                data.put("in_app_messages", new JSONArray(campaigns));
            }
            return new JSONObject().put("data", data).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * users/profile/update and users/ci/update keep the sent "properties" / "user_ci_properties"
     * under the app key and user id; users/profile answers the held properties that
     * "property_names" asks for, under result_data.properties. A body that is not JSON gets null.
     */
    private String profileAnswer(String path, String body) {
        try {
            JSONObject sent = new JSONObject(body);
            boolean ci = path.endsWith("/ci/update");
            JSONObject held = profiles.computeIfAbsent(sent.optString("appkey") + "/" + sent.optString("user_id")
                    + (ci ? "/ci" : ""), user -> new JSONObject());
            JSONObject answer = new JSONObject().put("result_code", 0).put("result_msg", "success");
            if (path.endsWith("/users/profile")) {
                JSONObject properties = new JSONObject();
                JSONArray names = sent.optJSONArray("property_names");
                for (int i = 0; names != null && i < names.length(); i++) {
                    properties.putOpt(names.getString(i), held.opt(names.getString(i)));
                }
                return answer.put("result_data", new JSONObject().put("properties", properties)).toString();
            }
            JSONObject values = sent.getJSONObject(ci ? "user_ci_properties" : "properties");
            JSONArray keys = values.names();
            for (int i = 0; keys != null && i < keys.length(); i++) {
                held.put(keys.getString(i), values.get(keys.getString(i)));
            }
            return answer.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The attribution of the sent adid, with the sent namespace: ORGANIC (1) and the install time
     * when a first_open of that adid was uploaded here (the stand-in knows no campaigns), else
     * NO_CONVERSION (-1).
     */
    private String attributionAnswer(String body) {
        try {
            JSONObject sent = new JSONObject(body);
            JSONObject answer = new JSONObject().put("result", -1).put("adid", sent.opt("adid"))
                    .put("namespace", sent.opt("namespace"));
            for (Received received : requests) {
                JSONObject bulk = received.path.startsWith(EVENT_BULK_PATH) && received.status < 300 ? received.json() : null;
                if (bulk == null || !sent.optString("adid").equals(
                        bulk.optJSONObject("common").optJSONObject("identity").optString("adid"))) {
                    continue;
                }
                for (JSONObject event : eventsOf(received.body)) {
                    JSONObject param = event.optJSONObject("param");
                    if (param != null && "string:first_open".equals(param.optString("abx:open_type"))) {
                        return answer.put("result", 1).put("install_datetime", event.optString("event_datetime")).toString();
                    }
                }
            }
            return answer.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** The bulk body is {"common": {...}, "evts": [event, ...]}. */
    private static List<JSONObject> eventsOf(String body) {
        List<JSONObject> found = new ArrayList<>();
        try {
            JSONArray evts = new JSONObject(body).optJSONArray("evts");
            for (int i = 0; evts != null && i < evts.length(); i++) {
                JSONObject event = evts.optJSONObject(i);
                if (event != null) {
                    found.add(event);
                }
            }
        } catch (JSONException e) {
            // not JSON: the request is kept, with no events
        }
        return found;
    }

    /** The server's key and certificate, generated by keytool at build time. */
    private static SSLContext serverContext() throws IOException {
        String path = System.getProperty("stub.server.keystore", "target/stub-server/server.p12");
        char[] password = System.getProperty("stub.server.keystore.password", "stubpass").toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            // The TLS that the JVM has first: Conscrypt under Robolectric, else the JDK's own.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            // The JDK's TLS sets up its tables on its first engine and cannot do it once
            // Conscrypt is the first provider, as Robolectric makes it for each test; so it is
            // done now, under the providers the server started with.
            context.createSSLEngine();
            return context;
        } catch (IOException e) {
            throw new IOException("Cannot read the stub's key store " + path + " (mvn generate-test-resources makes it)", e);
        } catch (Exception e) {
            throw new IOException("Cannot set up TLS from " + path, e);
        }
    }

    /**
     * Runs the server by hand until the JVM is stopped, printing each request. An optional
     * argument names a file whose JSON is served as config.json.
     */
    public static void main(String[] args) throws Exception {
        SdkServerStub stub = new SdkServerStub();
        stub.verbose = true;
        if (args.length > 0) {
            stub.setConfig(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        }
        stub.start();
        System.out.println("SDK server stub on https://" + address() + ":" + PORT + " for " + String.join(", ", HOSTS));
        new CountDownLatch(1).await();
    }
}
