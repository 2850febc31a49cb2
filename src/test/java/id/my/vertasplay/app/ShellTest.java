/*
 * Drives the app's outer shell end to end against the backend that AppTest starts. It covers
 * start-up on the first tab, the bottom tabs with their badges and back handling, the offline
 * banner, cached data at an offline start, presence dots and the guided tour. Each test launches,
 * acts through taps and the test server, then waits on routes, texts or app state. Two helpers
 * read the view tree: texts flattens every TextView's text, and dot draws the first PresenceDot to
 * read its fill colour.
 */
package id.my.vertasplay.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Session;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.PresenceDot;
import id.my.vertasplay.app.ui.Tour;
import id.my.vertasplay.stub.Backend;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ShellTest extends AppTest {

    /**
     * These are the ARGB fill colours a dot draws. GREEN shows once a user is known active; GREY
     * shows while the device is offline or before another user's presence has been fetched.
     */
    private static final int GREEN = 0xFF23A55A, GREY = 0xFF80848E;

    /**
     * idle() runs the main looper's queued work, so the tab switch has landed before the caller's
     * next check.
     */
    private void tab(int i) {
        Navigator.tabItem(i).performClick();
        idle();
    }

    /** Every text shown inside v. */
    private static String texts(View v) {
        // Each text ends with a newline and children are read depth first, so a tab item with
        // badge 1 reads "1\nNotifikasi\n".
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The colour of the first presence dot inside v as it draws now, or 0 if there is none. */
    private static int dot(View v) {
        if (v instanceof PresenceDot) {
            Canvas cv = new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
            v.draw(cv);
            return shadowOf(cv).getDrawnCircle(1).paint.getColor();   // after the ring
        }
        int c = 0;
        // The loop stops at the first non-zero colour, so the first dot in depth-first order wins.
        if (v instanceof ViewGroup) for (int i = 0; c == 0 && i < ((ViewGroup) v).getChildCount(); i++)
            c = dot(((ViewGroup) v).getChildAt(i));
        return c;
    }

    @Test public void startSignedInOnTheFirstTabAskingForNotificationsOnce() {
        launchAs("budi");
        assertEquals("community", current().route);
        waitForText("Pilih channel untuk masuk");
        // The first screen asks for POST_NOTIFICATIONS. After pause and resume, the last request
        // must be the very same object, so no second prompt was raised.
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        controller.pause().resume();
        assertSame(asked, shadowOf(act).getLastRequestedPermission());
    }

    @Test public void tabsBadgesAndBack() {
        launchAs("budi");
        // A notification sent to budi on the server must surface as badge 1 on tab 3 once the
        // account tab is open.
        server.notify(server.user("budi").id, Backend.o("title", "Halo", "body", "Selamat datang"));
        tab(4);
        waitForRoute("account");
        waitUntil(() -> texts(Navigator.tabItem(3)).equals("1\nNotifikasi\n"));
        tap("Pengaturan");
        waitForRoute("account/settings");
        // Tapping the already active tab pops it back to its root.
        tab(4);
        waitForRoute("account");
        tap("Pengaturan");
        back();
        waitForRoute("account");
        // Back from the root of a tab other than the first switches to tab 0 instead of leaving
        // the app.
        back();
        assertEquals(0, Navigator.tab());
        waitForRoute("community");
        back();   // nothing left to go back to: the task moves to the background
        assertEquals("community", current().route);
    }

    @Test public void offlineBannerGuardAndBackOnline() {
        Backend.User u = server.addUser("budi", "rahasia-sekali", null, null);
        online(false);
        launch();
        waitForText("Offline — tidak terhubung ke internet");
        type(0, "budi");
        type(1, "rahasia-sekali");
        tap("Masuk");
        // While offline, the login is refused on the device and the route stays on auth/login.
        // Going online then hides the banner without a relaunch.
        waitForText("Kamu sedang offline. Sambungkan ke internet untuk masuk.");
        assertEquals("auth/login", current().route);
        online(true);
        assertNull(find("Offline — tidak terhubung ke internet"));
        tap("Masuk");
        waitUntil(() -> AppState.userId() == u.id);
    }

    @Test public void startOfflineShowsLastDataThenRefreshes() {
        Backend.User u = server.addUser("budi", "rahasia-sekali", "budi@mail.example", null);
        // A saved session lets the app start signed in while offline and show cached data labelled
        // as such. Reconnecting must drop that label and pick up the notification sent in the
        // meantime.
        Session.set(server.session(u));
        online(false);
        launch();
        waitForText("Offline — tidak terhubung ke internet");
        waitForText("Data terakhir (offline)");
        server.notify(u.id, Backend.o("title", "Halo", "body", "Selamat datang"));
        online(true);
        waitUntil(() -> AppState.userId() == u.id && find("Data terakhir (offline)") == null);
        waitUntil(() -> texts(Navigator.tabItem(3)).startsWith("1\n"));
    }

    @Test public void presenceDots() throws Exception {
        launchAs("budi");
        Backend.User me = server.user("budi"), sari = server.addUser("sari", "rahasia-sekali", null, null);
        // The server records budi as active once the app is in front.
        waitUntil(() -> "active".equals(me.presence));
        tab(4);
        waitForRoute("account");
        assertEquals(GREEN, dot(act.getWindow().getDecorView()));   // my own dot is known locally
        online(false);
        assertEquals(GREY, dot(act.getWindow().getDecorView()));
        online(true);
        // Sari opens the app on her own phone.
        assertEquals(200, as(sari, "/api/presence", "state", "active").optInt("http"));
        tab(2);
        tap("Semua pemain");
        waitForText("sari");
        View row = find("sari");
        while (dot(row) == 0) row = (View) row.getParent();
        assertEquals(GREY, dot(row));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));   // a new face is asked about soon
        // Takes a final copy of row, since the lambda cannot capture a variable that the loop
        // reassigns.
        View r = row;
        waitUntil(() -> dot(r) == GREEN);
        // Pausing the activity must report idle presence to the server.
        controller.pause();
        waitUntil(() -> "idle".equals(me.presence));
    }

    @Test public void replayTheTourFromAccount() {
        launchAs("budi");
        tab(4);
        tap("Panduan aplikasi");
        waitForText("Selamat datang, budi! 🎉");
        // The tour counts eight steps, and back pressed mid-tour ends it on the community tab.
        tap("Mulai panduan");
        waitForText("Semua channel server ada di sini");
        waitForText("1/8");
        tap("Lanjut");
        waitForText("Kabar resmi dari owner.");
        back();
        assertFalse(Tour.active());
        assertEquals("community", current().route);
    }
}
