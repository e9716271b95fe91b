/*
 * Tests OkHttpManager against a JDK HttpServer on a free local port. The handler stores the
 * method, raw query, content type, cookie and body of each request in fields, and answers with the
 * status and body the test set beforehand. Each test adjusts answer or status, sends a request
 * built by request(), and reads back what the server saw. Recorder captures which callback ran and
 * whether it ran on the main looper. Its await() idles that looper while the network work
 * proceeds, since the callbacks are asserted to arrive there.
 */
package x.y.z.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class OkHttpManagerTest {
    private HttpServer server;
    private String domain;
    private Context context;
    // what the server saw last
    private String method, query, contentType, body, cookie;
    // what the server answers
    private int status = 200;
    private String answer = "{\"type\":true}";

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, read back into domain after start(); a backlog
        // of 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                method = exchange.getRequestMethod();
                query = exchange.getRequestURI().getRawQuery();
                contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                cookie = exchange.getRequestHeaders().getFirst("Cookie");
                body = read(exchange.getRequestBody());
                // Only login paths set a session cookie, which the cookie test relies on.
                if (exchange.getRequestURI().getPath().endsWith("login.jsp")) {
                    exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=abc123; Path=/");
                }
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                // A fixed length equal to the byte count, so the client reads the whole answer
                // without chunked encoding.
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        domain = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read() returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private OkHttpManager request(String path) {
        return OkHttpManager.newInstance(context).domain(domain).tag("TEST").path(path);
    }

    /** Records which callback ran, with what, and on which thread. */
    private static class Recorder implements OkHttpManager.Callback {
        String called;
        OkHttpManager.Result result;
        boolean onMain;

        @Override
        public void success(OkHttpManager.Result result) {
            record("success", result);
        }

        @Override
        public void failure(OkHttpManager.Result result) {
            record("failure", result);
        }

        void record(String which, OkHttpManager.Result r) {
            called = which;
            result = r;
            // Records the thread at call time so tests can assert the callbacks reach the main
            // thread.
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }

        Recorder await() throws InterruptedException {
            // Up to 1000 rounds of idling and 10 ms sleeps allow about ten seconds; callbacks
            // posted to the paused main looper run only when it is idled, so without that call
            // called would stay null.
            for (int i = 0; i < 1000 && called == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    @Test
    public void getSendsParametersInQueryAndAnswersOnMainThread() throws Exception {
        Recorder r = new Recorder();
        request("action/coachjson/coach_account.jsp").action("getInfo")
                .put("member_id", 7).put("name", "张 三").put("skipped", null).get(r);
        assertEquals("success", r.await().called);
        assertTrue(r.onMain);
        assertEquals("GET", method);
        assertEquals("action=getInfo&member_id=7&name=%E5%BC%A0%20%E4%B8%89", query);
        assertTrue(r.result.jsonObject(false).getBoolean("type"));
    }

    @Test
    public void postSendsFormOrMultipartWithFile() throws Exception {
        Recorder r = new Recorder();
        request("action/coachjson/member.jsp").action("save").put("summary", "好").post(r);
        assertEquals("success", r.await().called);
        assertEquals("POST", method);
        // A POST sends the parameters in the body, so the URL carries no query.
        assertNull(query);
        assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
        assertEquals("action=save&summary=%E5%A5%BD", body);

        File file = new File(context.getCacheDir(), "head.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write("JPEGDATA".getBytes(StandardCharsets.UTF_8));
        out.close();
        r = new Recorder();
        // Putting a File turns the POST into multipart, with each parameter its own part and the
        // file sent under its own file name.
        request("action/coachjson/uppagepost.jsp").put("file_num", 1).put("file", file).post(r);
        assertEquals("success", r.await().called);
        assertTrue(contentType.startsWith("multipart/form-data"));
        // A form part's value follows the blank line after its headers and ends with CRLF.
        assertTrue(body.contains("name=\"file_num\"") && body.contains("\r\n\r\n1\r\n"));
        assertTrue(body.contains("name=\"file\"; filename=\"head.jpg\"") && body.contains("JPEGDATA"));
    }

    @Test
    public void badAnswersAndServerDownGiveNullOrFailure() throws Exception {
        // A JSON array is still a successful HTTP answer, but jsonObject(false) gives null because
        // it is not an object.
        answer = "[1,2]";
        Recorder r = new Recorder();
        request("a.jsp").get(r);
        assertEquals("success", r.await().called);
        assertNull(r.result.jsonObject(false));

        // With status 500 the last callback recorded must be failure, and the exception the
        // recorder throws must not escape to the looper that await() idles.
        status = 500;
        answer = "{\"type\":true}";
        // an exception thrown by a screen's callback is caught by the manager
        r = new Recorder() {
            @Override
            void record(String which, OkHttpManager.Result result) {
                super.record(which, result);
                throw new IllegalStateException("thrown by the screen");
            }
        };
        request("a.jsp").get(r);
        assertEquals("failure", r.await().called);

        // With the server stopped the connection fails; the failure must still arrive on the main
        // thread, with hasNetwork() true and no JSON.
        server.stop(0);
        r = new Recorder();
        request("a.jsp").post(r);
        assertEquals("failure", r.await().called);
        assertTrue(r.onMain);
        assertTrue(r.result.hasNetwork());
        assertNull(r.result.jsonObject(false));
    }

    @Test
    public void sessionCookieOutlivesRestartAndGoesWithClearedPreferences() throws Exception {
        Recorder r = new Recorder();
        // The login answer sets the cookie, so this first request goes without one.
        request("action/userjson/login.jsp").action("checkCoachLogin").get(r);
        r.await();
        assertNull(cookie);

        // a new instance stands for the app started again: only the preferences are kept
        r = new Recorder();
        // The cookie set by the login answer must come back on a later, separate request.
        request("action/coachjson/coach_account.jsp").get(r);
        r.await();
        assertEquals("JSESSIONID=abc123", cookie);

        // logout clears the default preferences
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
        // Once the default preferences are cleared, no cookie is sent any more.
        r = new Recorder();
        request("action/coachjson/coach_account.jsp").get(r);
        r.await();
        assertNull(cookie);
    }
}
