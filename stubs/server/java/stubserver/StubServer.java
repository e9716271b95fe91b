// Stand-in app server (stubs/server): not part of the app; see StubServer and the README.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the coach app's server, which can't be had (part of stubs/, not the app). It keeps
 * its state in memory and answers, on one port, by the request's host (the app reaches it as an
 * HTTP proxy, through the JVM's http.proxyHost/http.proxyPort):
 * <ul>
 * <li>the app's API ({@code http://www.app-host.example:80/action/...}, or any other host) by path
 * and {@code action};</li>
 * <li>Qiniu's form upload ({@code http://upload.qiniup.com/}: token, key, file), for tokens it issued;</li>
 * <li>stored files, by key, at {@code media.example}, {@code uploads.example} and {@code cdn-bucket.example}.</li>
 * </ul>
 * Start: {@code java -cp DIR stubserver.StubServer PORT}; in a test {@code StubServer.start(0)}.
 */
public final class StubServer {

    /** The seeded coach account. */
    public static final String COACH_MOBILE = "13800000000", COACH_PASSWORD = "123456";
    /** Seeded members: one bound to the seeded coach a month ago, one bound yesterday, one not bound. */
    public static final int BOUND_MEMBER = 10001, NEW_MEMBER = 10002, FREE_MEMBER = 10003;
    private static final List<String> FILE_HOSTS = Arrays.asList("media.example", "uploads.example", "cdn-bucket.example");
    private static final String UPLOAD_HOST = "upload.qiniup.com";
    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");

    private final HttpServer http;
    private final Api api = new Api();

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last verify code sent to the mobile, or null. */
    public String verifyCode(String mobile) {
        synchronized (api) {
            return api.lastCode.get(mobile);
        }
    }

    /** The version that the update check answers. */
    public void setAppVersion(int code, String name) {
        synchronized (api) {
            api.versionCode = code;
            api.versionName = name;
        }
    }

    /** A stored file by its key or its URL, or null. */
    public byte[] file(String keyOrUrl) {
        synchronized (api) {
            return api.files.get(keyOrUrl.replaceFirst("^https?://[^/]+/", ""));
        }
    }

    /** The feedback texts received so far. */
    public List<String> feedback() {
        synchronized (api) {
            return new ArrayList<>(api.feedback);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("[stub-server] listening on 127.0.0.1:" + s.port() + "; use it as the HTTP proxy."
                + " Seeded coach: " + COACH_MOBILE + " / " + COACH_PASSWORD);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json;charset=UTF-8";
        byte[] out;
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/+", "");
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            form(uri.getRawQuery(), params);
            body(ex, params, files);
            synchronized (api) {
                if (FILE_HOSTS.contains(host)) {
                    out = api.files.get(path);
                    if (out == null) {
                        status = 404;
                        out = new byte[0];
                    } else {
                        type = mime(path);
                    }
                } else if (host.equals(UPLOAD_HOST)) {
                    String token = params.get("token");
                    byte[] file = files.get("file");
                    // A token passes only if it is in api.tokens. Qiniu also checks a token's
                    // signature, deadline and bucket scope, but the stub checks nothing else about
                    // the token.
                    if (token == null || !api.tokens.contains(token)) {
                        status = 401;
                        out = json(Api.obj("error", "bad token"));
                    } else if (file == null) {
                        status = 400;
                        out = json(Api.obj("error", "no file"));
                    } else {
                        // As with Qiniu, a form without a key stores the file under its hash, and
                        // the reply carries both key and hash. This hash is the hex form of
                        // Api.digest, though, not the etag string that Qiniu returns.
                        String hash = Api.hex(Api.digest(file));
                        String key = params.containsKey("key") ? params.get("key") : hash;
                        api.files.put(key, file);
                        out = json(Api.obj("key", key, "hash", hash));
                    }
                } else {
                    Api.Req r = new Api.Req(params, files);
                    r.coach = api.coach(cookie(ex, "JSESSIONID"));
                    Map<String, Object> answer = api.call(path, r);
                    if (r.opened != null) {
                        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + api.open(r.opened) + "; Path=/; HttpOnly");
                    }
                    out = json(answer);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = json(Api.fail("服务器错误"));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    private static byte[] json(Map<String, Object> m) {
        return Json.write(m).getBytes(StandardCharsets.UTF_8);
    }

    private static String mime(String key) {
        String k = key.toLowerCase();
        if (k.endsWith(".png")) return "image/png";
        if (k.endsWith(".jpg") || k.endsWith(".jpeg")) return "image/jpeg";
        if (k.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        }
        return null;
    }

    private static void form(String text, Map<String, String> params) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) {
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
    }

    /** Reads an url-encoded or multipart body into the parameters; file parts go to files. */
    private static void body(HttpExchange ex, Map<String, String> params, Map<String, byte[]> files) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] b = readAll(ex.getRequestBody());
        if (ct == null || b.length == 0) return;
        if (ct.toLowerCase().contains("x-www-form-urlencoded")) {
            form(new String(b, StandardCharsets.UTF_8), params);
            return;
        }
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!ct.toLowerCase().startsWith("multipart/") || !m.find()) return;
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(b, delim, start);
            int headEnd = indexOf(b, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher name = NAME.matcher(head);
            if (name.find()) {
                if (head.contains("filename=")) files.put(name.group(1), data);
                else params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
