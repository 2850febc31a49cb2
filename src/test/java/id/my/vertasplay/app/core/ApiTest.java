/*
 * Runs Api directly against a Backend server with no screens. Login stores a session that later
 * calls send, server errors reach fail with their status and text, a 401 ends the session, and a
 * destroyed owner screen gets no callbacks. Callbacks record their name and thread in events, and
 * waitUntil pumps the main looper until a condition holds.
 */
package id.my.vertasplay.app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.stub.Backend;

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

/** Api's own rules against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private Backend server;
    /**
     * Entries are the callback name plus ' main' or ' other', by the thread it ran on.
     */
    private final List<String> events = new ArrayList<>();
    private Exception failed;

    @Before public void start() throws Exception {
        server = Backend.start(0);
        server.addUser("budi", "rahasia-sekali", "budi@mail.example", null);
        // Points Api at this server; clearing the session makes every test start signed out.
        Prefs.putStr("api_base", server.url());
        Session.clear();
    }

    @After public void stop() { server.stop(); }

    @Test public void sessionHeaderIsKeptAndSentAsBearer() throws Exception {
        Api.post("/api/login", Json.of("username", "budi", "password", "rahasia-sekali"), cb(null));
        waitUntil(() -> events.contains("done main"));
        // ok then done, both on the main thread, and no fail.
        assertEquals(List.of("ok main", "done main"), events);
        assertTrue(Session.loggedIn());
        // The bootstrap carries the user only for a session, on a JSON call and on a raw download alike.
        assertEquals("budi", Json.str(Json.obj(Api.getSync("/api/bootstrap"), "user"), "username"));
        JSONObject raw = new JSONObject(new String(Api.bytes("/api/bootstrap"), StandardCharsets.UTF_8));
        assertEquals("budi", Json.str(Json.obj(raw, "user"), "username"));
    }

    @Test public void errorTextReachesFail() {
        Api.post("/api/login", Json.of("username", "budi", "password", "keliru-sekali"), cb(null));
        waitUntil(() -> events.contains("done main"));
        assertEquals("fail main", events.get(0));
        // A wrong password gets 400, and Api.message returns the server's text.
        assertEquals(400, ((ApiException) failed).status);
        assertEquals("Akun atau kata sandi salah.", Api.message(failed));
    }

    @Test public void unauthorizedEndsTheSession() {
        Session.set(server.session(server.user("budi")));
        server.endSessions(server.user("budi").id, "");      // signed out elsewhere
        Api.get("/api/bootstrap", cb(null));
        waitUntil(() -> events.contains("done main"));
        // The 401 clears the session as well as reaching fail.
        assertFalse(Session.loggedIn());
        assertEquals(401, ((ApiException) failed).status);
    }

    @Test public void deadScreenGetsNothing() throws Exception {
        Screen s = new Screen() { @Override protected android.view.View build(android.content.Context c) { return null; } };
        // destroy is not public, so reflection calls it to turn s into a dead screen.
        java.lang.reflect.Method destroy = Screen.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(s);
        Api.get("/api/bootstrap", cb(s));
        // The ownerless call gives a point to wait for.
        Api.get("/api/bootstrap", cb(null));
        waitUntil(() -> events.contains("done main"));
        // Twenty more passes of at least 10 ms each give any late callback for the dead screen
        // time to show up.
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

    /**
     * Fails after 10 s of real time. Each pass runs pending main-looper tasks and sleeps 10 ms,
     * and the condition is checked only after a pass, so even a true condition costs one pass.
     */
    private static void waitUntil(BooleanSupplier c) {
        long end = System.currentTimeMillis() + 10_000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        } while (!c.getAsBoolean());
    }
}
