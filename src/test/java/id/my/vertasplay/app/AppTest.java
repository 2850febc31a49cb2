package id.my.vertasplay.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Session;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.PresenceDot;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Tour;
import id.my.vertasplay.stub.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Drives the app as a user would: the stand-in backend runs on a loopback port, the app's api_base
 * points at it, MainActivity starts as a device would start it, and tests type, tap and read.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity act;

    @Before public void startServer() throws Exception {
        server = Backend.start(0);
        Prefs.putStr("api_base", server.url());
        Field click = id.my.vertasplay.app.ui.Ui.class.getDeclaredField("lastClick");   // tap debounce
        click.setAccessible(true); click.setLong(null, Long.MIN_VALUE / 2);
    }

    @After public void stopAll() throws Exception {
        if (act != null) {
            // The app's calls answer while the screens still have their activity; then the screens
            // end, so an answer still on its way is dropped instead of drawn without an activity.
            settle();
            Navigator.showAuth(null);
            idle();
        }
        Tour.finish();   // process state, like the Navigator below
        Tour.pending = false;
        if (controller != null) controller.pause().stop().destroy();
        AppState.clearLocal();
        idle();
        // The Navigator is process state: a new test starts a new process.
        Field mode = Navigator.class.getDeclaredField("mode");
        mode.setAccessible(true); mode.setInt(null, -1);
        for (String f : new String[] {"auth", "stacks"}) {
            Field s = Navigator.class.getDeclaredField(f);
            s.setAccessible(true);
            Object v = s.get(null);
            if (v instanceof List) ((List<?>) v).clear();
            else for (List<?> l : (List<?>[]) v) l.clear();
        }
        // So is the presence poll: a call cut off by the test's end would leave it "loading" for good.
        for (String f : new String[] {"loading", "scheduled"}) {
            Field b = PresenceDot.class.getDeclaredField(f);
            b.setAccessible(true); b.setBoolean(null, false);
        }
        server.stop();
    }

    /** Another user's own call (a GET without fields, else a POST of them); "http" holds the status. */
    protected JSONObject as(Backend.User u, String path, Object... kv) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
            c.setRequestProperty("Authorization", "Bearer " + server.session(u));
            if (kv.length > 0) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(Backend.o(kv).toString().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put("http", c.getResponseCode());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app as the launcher would. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        act = controller.get();
        idle();
        return act;
    }

    /** Starts the app already signed in as a new user of that name. */
    protected MainActivity launchAs(String username) {
        Session.set(server.session(server.addUser(username, "rahasia-sekali", username + "@mail.example", null)));
        launch();
        waitUntil(() -> AppState.userId() != 0);
        return act;
    }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Runs the main looper, its clock keeping pace with real time (a tap's action runs 110 ms
     * later), until the condition holds; background calls finish meanwhile.
     */
    protected void waitUntil(BooleanSupplier c) {
        long start = System.currentTimeMillis(), last = start;
        while (true) {
            long now = System.currentTimeMillis();
            // At most 100 ms a look, so a stalled machine doesn't rush the app's timers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(now - last, 100)));
            last = now;
            if (c.getAsBoolean()) return;
            if (now - start > 15_000) fail("timed out; the screen shows:\n" + screen());
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Waits until the app's calls have answered. */
    protected void settle() {
        int[] calm = {0};   // idle for ten looks in a row: a call just handed over has started by then
        waitUntil(() -> (((ThreadPoolExecutor) Api.IO).getActiveCount() == 0 ? ++calm[0] : (calm[0] = 0)) >= 10);
    }

    protected void waitForText(String s) { waitUntil(() -> find(s) != null); }

    protected Screen current() { return Navigator.current(); }

    protected void waitForRoute(String route) {
        waitUntil(() -> current() != null && route.equals(current().route));
    }

    /** Root views the user sees: the latest dialog if one shows, else the activity window. */
    protected List<View> roots() {
        List<View> r = new ArrayList<>();
        r.add(act.getWindow().getDecorView());
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) r.add(0, d.getWindow().getDecorView());
        return r;
    }

    /** Every shown text, one per line. */
    protected String screen() {
        StringBuilder b = new StringBuilder();
        for (View r : roots()) collect(r, v -> { if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n'); });
        return b.toString();
    }

    protected static void collect(View v, java.util.function.Consumer<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.accept(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The first shown TextView whose text equals s, else the first that contains it. */
    protected TextView find(String s) {
        List<TextView> hits = new ArrayList<>();
        for (View r : roots()) collect(r, v -> {
            if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().contains(s))
                hits.add((TextView) v);
        });
        for (TextView t : hits) if (t.getText().toString().equals(s)) return t;
        return hits.isEmpty() ? lastSnack(s) : hits.get(0);
    }

    /** The last snack, if it read s: on a busy machine it may have timed out before a look. */
    private static TextView lastSnack(String s) {
        try {
            Field f = Navigator.class.getDeclaredField("snackView");
            f.setAccessible(true);
            TextView v = (TextView) f.get(null);
            return v != null && v.getText().toString().contains(s) ? v : null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the app's clock on (a row's tap runs 110 ms later; taps within 350 ms are ignored). */
    protected static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Taps the first shown text that can be tapped, or the clickable view around it (exact text first). */
    protected void tap(String s) {
        waitUntil(() -> tappable(s) != null);
        tappable(s).performClick();
        later(400);   // the ripple lands
    }

    private View tappable(String s) {
        for (boolean exact : new boolean[] {true, false}) {
            List<View> hits = new ArrayList<>();
            for (View r : roots()) collect(r, v -> {
                if (v instanceof TextView && !(v instanceof EditText)) {
                    String t = ((TextView) v).getText().toString();
                    if (exact ? t.equals(s) : t.contains(s)) hits.add(v);
                }
            });
            for (View v : hits)
                for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
                    if (p.hasOnClickListeners()) return p;
        }
        return null;
    }

    /** The first shown view with that description (icon buttons, marks), or null. */
    protected View described(String desc) { return described(desc, false); }

    private View described(String desc, boolean tappable) {
        List<View> hits = new ArrayList<>();
        for (View r : roots()) collect(r, v -> {
            if (desc.contentEquals(String.valueOf(v.getContentDescription())) && (!tappable || v.hasOnClickListeners()))
                hits.add(v);
        });
        return hits.isEmpty() ? null : hits.get(0);
    }

    /** Taps the shown view with that description. */
    protected void tapDesc(String desc) {
        waitUntil(() -> described(desc, true) != null);
        described(desc, true).performClick();
        later(400);
    }

    /** Picks an item of the list dialog that shows (exact label first). */
    protected void choose(String label) {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (boolean exact : new boolean[] {true, false})
            for (int i = 0; i < l.getAdapter().getCount(); i++) {
                String item = String.valueOf(l.getAdapter().getItem(i));
                if (exact ? item.equals(label) : item.contains(label)) {
                    l.performItemClick(null, i, i);
                    later(400);
                    return;
                }
            }
        fail("no item " + label + " in the dialog");
    }

    protected void back() { act.onBackPressed(); later(400); }

    /** A photo in the device's storage, as a gallery hands it over. */
    protected File photo(String name) throws Exception {
        File f = new File(act.getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f;
    }

    /** Long-presses the view showing that text. */
    protected void longPress(String s) {
        waitForText(s);
        View v = find(s);
        while (v != null && !v.isLongClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        assertNotNull("nothing to long-press at " + s, v);
        v.performLongClick();
        idle();
    }

    /** The shown text fields in order. */
    protected List<EditText> fields() {
        List<EditText> out = new ArrayList<>();
        for (View r : roots()) collect(r, v -> { if (v instanceof EditText) out.add((EditText) v); });
        return out;
    }

    protected void type(int index, String text) {
        waitUntil(() -> fields().size() > index);
        fields().get(index).setText(text);
        idle();
    }

    /** Presses a button of the latest dialog (AlertDialog.BUTTON_POSITIVE and so on). */
    protected void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Ticks (or unticks) the first shown checkbox. */
    protected void tick() {
        List<View> boxes = new ArrayList<>();
        for (View r : roots()) collect(r, v -> { if (v instanceof CheckBox) boxes.add(v); });
        boxes.get(0).performClick();
        idle();
    }

    /** Turns the device's network off or on; the app hears it as the platform would tell it. */
    protected void online(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
            if (on) cb.onAvailable(ShadowNetwork.newInstance(1)); else cb.onLost(ShadowNetwork.newInstance(1));
        idle();
    }

    /** Answers the photo or file picker the app just opened with this file, as the user picking it. */
    protected void pick(java.io.File f) {
        org.robolectric.shadows.ShadowActivity.IntentForResult i = shadowOf(act).getNextStartedActivityForResult();
        assertNotNull("no picker is open", i);
        shadowOf(act).receiveResult(i.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(f)));
        idle();
    }
}
