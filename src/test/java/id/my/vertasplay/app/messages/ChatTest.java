package id.my.vertasplay.app.messages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import id.my.vertasplay.app.AppTest;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Session;
import id.my.vertasplay.stub.Backend.User;

import java.util.ArrayList;

import org.json.JSONArray;

/** Messages and notifications tests: other players act over HTTP. */
public abstract class ChatTest extends AppTest {

    /** How many shown texts read exactly s. */
    protected int count(String s) {
        ArrayList<View> hit = new ArrayList<>();
        for (View r : roots()) r.findViewsWithText(hit, s, View.FIND_VIEWS_WITH_TEXT);
        hit.removeIf(v -> !v.isShown() || !s.contentEquals(((TextView) v).getText()));
        return hit.size();
    }

    protected User user(String name) { return server.addUser(name, "rahasia-sekali", null, null); }

    protected User me() { return server.users.get(AppState.userId()); }

    protected void send(User from, User to, String body) {
        assertTrue(as(from, "/api/messages/send", "recipient_id", to.id, "body", body).optBoolean("ok"));
    }

    /** What u sees of the chat with other, newest first. */
    protected JSONArray chat(User u, User other) {
        return as(u, "/api/messages?with=" + other.id).optJSONArray("items");
    }

    /** Starts the app signed in as u. */
    protected void signIn(User u) {
        Session.set(server.session(u));
        launch();
        waitUntil(() -> AppState.userId() == u.id);
    }

    /** Signs in as me, opens Pesan and the chat with peer from "Percakapan". */
    protected void openChat(User me, User peer) {
        signIn(me);
        tap("Pesan");
        tap(peer.username);
        waitForRoute("messages/thread");
    }
}
