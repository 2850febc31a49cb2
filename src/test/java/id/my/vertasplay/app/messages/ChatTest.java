package id.my.vertasplay.app.messages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import id.my.vertasplay.app.AppTest;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Session;
import id.my.vertasplay.stub.Backend;
import id.my.vertasplay.stub.Backend.User;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowDialog;

/** Messages and notifications tests: the looper clock keeps pace with real time, other players act over HTTP. */
public abstract class ChatTest extends AppTest {

    /** Moves the app's clock on (a tap's action runs 110 ms later; taps within 350 ms are ignored). */
    protected static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Override protected void tap(String s) { super.tap(s); later(400); }

    @Override protected void longPress(String s) { waitForText(s); super.longPress(s); }

    /** Taps the shown view described by that text (icon buttons). */
    protected void tapDesc(String desc) {
        List<View> hit = new ArrayList<>();
        waitUntil(() -> {
            hit.clear();
            for (View r : roots()) r.findViewsWithText((ArrayList<View>) (List<?>) hit, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            hit.removeIf(v -> !v.isShown() || !v.hasOnClickListeners() || !desc.contentEquals(v.getContentDescription()));
            return !hit.isEmpty();
        });
        hit.get(0).performClick();
        later(400);
    }

    /** How many shown texts read exactly s. */
    protected int count(String s) {
        ArrayList<View> hit = new ArrayList<>();
        for (View r : roots()) r.findViewsWithText(hit, s, View.FIND_VIEWS_WITH_TEXT);
        hit.removeIf(v -> !v.isShown() || !s.contentEquals(((TextView) v).getText()));
        return hit.size();
    }

    /** Picks an item of the latest list dialog. */
    protected void choose(String label) {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (String.valueOf(l.getAdapter().getItem(i)).contains(label)) {
                l.performItemClick(null, i, i);
                later(400);
                return;
            }
        fail("no item " + label + " in the dialog");
    }

    protected void back() { act.onBackPressed(); later(400); }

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
