/*
 * Stand-in for the app's backend (stubs/server), written from the app's calls
 * (survey/api.md, Model/Api/ApiClient.kt). This file: the HTTP side on the JDK's
 * com.sun.net.httpserver. Every API call is answered with HTTP 200 and the envelope
 * {code, data, msg} (data is JSON text or a plain string); uploaded files are served by
 * GET /files/<id>.<ext> (a query string after it is ignored). State lives in memory only:
 * users, projects, tweets, discussions, teams, chats, notifications, files and orders are
 * gone when it stops. No mail goes out: the password-reset code is printed to stdout.
 *
 * Alone:      java -cp <classes>:fastjson-1.2.83.jar goalsome.server.GoalsomeServer 8080
 * In-process: String base = GoalsomeServer.start(0); ... GoalsomeServer.stop();
 */
package goalsome.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the in-memory backend over HTTP, with handle as the single entry point: it takes the
 * current Api under the class lock, then drops the request unanswered when offline, sends GET
 * files/ paths to serveFile (looked up by the numeric id before the first dot), or builds an
 * Api.Req from the path, Host header, X-GOALSOME-ID and X-GOALSOME-TOKEN, query string and a form,
 * multipart or raw body. Api.handle runs while holding that Api's lock, so calls run one at a
 * time. Its result becomes code 0, an Api.Fail gives its own code and message, and any other
 * RuntimeException gives code 1. Each start builds a fresh Store and Api.
 */
public final class GoalsomeServer {
    private static HttpServer server;
    private static ExecutorService executor;
    private static Store store;
    private static Api api;
    private static volatile boolean offline;

    private GoalsomeServer() {
    }

    /** While offline, every request's connection is closed unanswered, as when the network is down. */
    public static void setOffline(boolean value) {
        offline = value;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        System.out.println("[goalsome-stub] listening on " + start(port));
    }

    /**
     * Starts the stand-in on 127.0.0.1 (port 0 picks a free one) with an empty memory and
     * returns its base URL, e.g. "http://127.0.0.1:43121/". A running instance is stopped first.
     */
    public static synchronized String start(int port) throws IOException {
        stop();
        store = new Store();
        api = new Api(store);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", GoalsomeServer::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return baseUrl();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public static synchronized String baseUrl() {
        return server == null ? null : "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The memory of the running instance (tables of JSONObjects), for tests running in-process. */
    public static synchronized Store store() {
        return store;
    }

    /** Configuration answered by user/appVersion; versionCode 0 never prompts an upgrade. */
    public static synchronized JSONObject appVersion() {
        return api.appVersion;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Api current;
        synchronized (GoalsomeServer.class) {
            current = api;
        }
        try {
            if (offline) return;
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            if (path.startsWith("files/") && "GET".equalsIgnoreCase(ex.getRequestMethod())) {
                serveFile(ex, current, path.substring("files/".length()));
                return;
            }
            Api.Req req = new Api.Req();
            req.path = path;
            req.base = "http://" + (ex.getRequestHeaders().getFirst("Host") != null
                    ? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + server.getAddress().getPort()) + "/";
            req.headerId = ex.getRequestHeaders().getFirst("X-GOALSOME-ID");
            req.headerToken = ex.getRequestHeaders().getFirst("X-GOALSOME-TOKEN");
            parseUrlEncoded(ex.getRequestURI().getRawQuery(), req.params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String lower = type == null ? "" : type.toLowerCase();
            if (lower.startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8), req.params);
            } else if (lower.startsWith("multipart/")) {
                parseMultipart(body, type, req);
            } else if (body.length > 0) {
                req.upload = body;
                req.uploadType = type;
            }
            JSONObject envelope = new JSONObject(true);
            try {
                Object data;
                synchronized (current) {
                    data = current.handle(req);
                }
                envelope.put("code", 0);
                if (data != null) {
                    envelope.put("data", data instanceof String ? data
                            : JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect));
                }
                envelope.put("msg", "成功");
            } catch (Api.Fail f) {
                envelope.put("code", f.code);
                envelope.put("msg", f.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                envelope.put("code", 1);
                envelope.put("msg", "参数有误: " + e);
            }
            byte[] out = JSON.toJSONString(envelope).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(ex, 200, out);
        } finally {
            ex.close();
        }
    }

    private static void serveFile(HttpExchange ex, Api current, String name) throws IOException {
        JSONObject file = null;
        int dot = name.indexOf('.');
        try {
            long id = Long.parseLong(dot >= 0 ? name.substring(0, dot) : name);
            synchronized (current) {
                file = current.db.get("files", id);
            }
        } catch (NumberFormatException ignored) {
            // not a file id: answered as not found below
        }
        if (file == null) {
            send(ex, 404, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", file.getString("contentType"));
        send(ex, 200, (byte[]) file.get("_bytes"));
    }

    private static void send(HttpExchange ex, int status, byte[] out) throws IOException {
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    static void parseUrlEncoded(String raw, Map<String, String> into) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
            String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "";
            into.put(key, value);
        }
    }

    /** Text parts become params; the first part with a file name (else the first non-text part) is the upload. */
    private static void parseMultipart(byte[] body, String type, Api.Req req) {
        String boundary = null;
        for (String piece : type.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) boundary = piece.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nonText = null;
        String nonTextType = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = Math.max(start, next - 2);
            String headers = "";
            int contentStart = start + 2;
            if (!(start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n')) {
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0 || headerEnd > end) break;
                headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                contentStart = headerEnd + 4;
            }
            byte[] content = Arrays.copyOfRange(body, Math.min(contentStart, end), end);
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            String partType = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) partType = line.substring(13).trim();
            }
            if (filename != null && req.upload == null) {
                req.upload = content;
                req.uploadType = partType;
            } else if (partType != null && !partType.toLowerCase().startsWith("text/")) {
                if (nonText == null) {
                    nonText = content;
                    nonTextType = partType;
                }
            } else if (name != null) {
                req.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        if (req.upload == null && nonText != null) {
            req.upload = nonText;
            req.uploadType = nonTextType;
        }
    }

    private static String headerParam(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[;\\s]" + key + "=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE)
                .matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
