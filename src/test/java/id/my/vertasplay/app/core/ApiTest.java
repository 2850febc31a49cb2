package id.my.vertasplay.app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import id.my.vertasplay.app.ui.Screen;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Api's own rules against a tiny loopback server. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private HttpServer http;
    private final List<String> events = new ArrayList<>();
    private Exception failed;

    @Before public void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/login", x -> { x.getResponseHeaders().add("X-Session", "tok1"); send(x, 200, "{\"ok\":true}"); });
        http.createContext("/api/echo", x -> send(x, 200, Json.of("auth", auth(x)).toString()));
        http.createContext("/files/1", x -> send(x, 200, auth(x)));
        http.createContext("/api/bad", x -> send(x, 400, "{\"error\":\"Nama terlalu pendek\"}"));
        http.createContext("/api/gone", x -> send(x, 401, ""));
        http.start();
        Prefs.putStr("api_base", "http://127.0.0.1:" + http.getAddress().getPort());
        Session.clear();
    }

    @After public void stop() { http.stop(0); }

    @Test public void sessionHeaderIsKeptAndSentAsBearer() throws Exception {
        Api.post("/api/login", Json.of("username", "a", "password", "b"), cb(null));
        waitUntil(() -> events.contains("done main"));
        assertEquals(List.of("ok main", "done main"), events);
        assertEquals("tok1", Session.token());
        assertEquals("Bearer tok1", Json.str(Api.getSync("/api/echo"), "auth"));
        assertEquals("Bearer tok1", new String(Api.bytes("/files/1"), StandardCharsets.UTF_8));
    }

    @Test public void errorTextReachesFail() {
        Api.get("/api/bad", cb(null));
        waitUntil(() -> events.contains("done main"));
        assertEquals("fail main", events.get(0));
        assertEquals(400, ((ApiException) failed).status);
        assertEquals("Nama terlalu pendek", Api.message(failed));
    }

    @Test public void unauthorizedEndsTheSession() {
        Session.set("tok1");
        Api.get("/api/gone", cb(null));
        waitUntil(() -> events.contains("done main"));
        assertFalse(Session.loggedIn());
        assertEquals(Strings.t("err.session"), Api.message(failed));
    }

    @Test public void deadScreenGetsNothing() throws Exception {
        Screen s = new Screen() { @Override protected android.view.View build(android.content.Context c) { return null; } };
        java.lang.reflect.Method destroy = Screen.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(s);
        Api.get("/api/echo", cb(s));
        Api.get("/api/echo", cb(null));
        waitUntil(() -> events.contains("done main"));
        for (int i = 0; i < 20; i++) waitUntil(() -> true);
        assertEquals(List.of("ok main", "done main"), events);
    }

    private Api.Cb cb(Screen owner) {
        return new Api.Cb(owner) {
            @Override public void ok(JSONObject body) { events.add("ok" + where()); }
            @Override public void fail(Exception e) { failed = e; events.add("fail" + where()); }
            @Override public void done() { events.add("done" + where()); }
        };
    }

    private static String where() { return Looper.myLooper() == Looper.getMainLooper() ? " main" : " other"; }

    private static String auth(HttpExchange x) {
        String a = x.getRequestHeaders().getFirst("Authorization");
        return a == null ? "" : a;
    }

    private static void send(HttpExchange x, int status, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private static void waitUntil(BooleanSupplier c) {
        long end = System.currentTimeMillis() + 10_000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        } while (!c.getAsBoolean());
    }
}
