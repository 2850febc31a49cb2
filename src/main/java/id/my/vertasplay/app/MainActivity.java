/*
 * The app's only Activity: it builds the screen as a column of offline banner, content stack and
 * tab bar, and adds a splash over it on a fresh launch. It hands the content and overlay
 * containers to the process-wide Navigator, routes intents, touches and back presses to it, and
 * pads the column by the window insets. onResume and onPause switch foreground work on and off:
 * the refresh poller, live-event and unread watchers, network listening, and the switch between
 * live and background notification. It also runs the file-picker, activity-result and permission
 * requests, holding one pending callback for each until the system answers.
 */
package id.my.vertasplay.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Live;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Poller;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Session;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.core.Updater;
import id.my.vertasplay.app.notifications.InstantService;
import id.my.vertasplay.app.notifications.Notifier;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.PresenceDot;
import id.my.vertasplay.app.ui.TabBar;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The whole shell: offline banner above the content host, the tab bar
 * below. Result callbacks for pickers and permissions live here because
 * an Activity owns both APIs.
 */
public final class MainActivity extends Activity {

    /**
     * Request codes let onActivityResult and onRequestPermissionsResult tell the three kinds of
     * request apart.
     */
    private static final int REQ_PICK = 41, REQ_PERM = 42, REQ_RESULT = 43;

    private FrameLayout root, content, overlay;
    private LinearLayout frame;
    private TextView offlineBar;
    private TabBar tabBar;

    /**
     * Each pending callback holds one request at a time; starting another request of the same kind
     * before the answer replaces the earlier callback.
     */
    private Consumer<List<Uri>> pickCallback;
    private Consumer<Boolean> permCallback;
    private Consumer<Intent> resultCallback;

    private final Net.Listener netListener = this::onNet;
    /**
     * Static and volatile so code outside this Activity, on any thread, can see whether the UI is
     * in the foreground; set in onResume and cleared in onPause.
     */
    public static volatile boolean visible;
    /**
     * Started in onResume only when logged in and stopped in onPause, so refreshes run only while
     * the screen is shown.
     */
    private final Poller refresher = new Poller(30_000, AppState::refresh);
    /* Foreground notification: poll on live events and whenever the unread
     * count rises. */
    private int lastUnread = -1;
    private final Runnable liveNotify = () -> Notifier.pollAsync(this);
    /**
     * Only an increase over a known baseline polls: 2 → 3 polls, 3 → 1 does not but lowers the
     * baseline to 1.
     */
    private final AppState.Listener unreadWatch = () -> {
        int u = AppState.unreadMessages();
        if (lastUnread >= 0 && u > lastUnread && Session.loggedIn()) Notifier.pollAsync(this);
        lastUnread = u;
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Window w = getWindow();
        // Both branches let content draw under the system bars; applyInsets then pads the column
        // so it clears them.
        if (Build.VERSION.SDK_INT >= 30) Compat.edgeToEdge(w);
        else w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);

        root = new FrameLayout(this);
        frame = Ui.col(this);                                  // padding = insets
        offlineBar = Ui.text(this, Strings.t("offline.banner"), 12, Color.WHITE, true);
        offlineBar.setGravity(Gravity.CENTER);
        offlineBar.setPadding(Ui.dp(12), Ui.dp(5), Ui.dp(12), Ui.dp(6));
        frame.addView(offlineBar, Ui.lpw(Ui.WRAP));

        FrameLayout stack = new FrameLayout(this);
        content = new FrameLayout(this);
        overlay = new FrameLayout(this);
        stack.addView(content, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        stack.addView(overlay, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        // Height 0 with weight 1 gives the content stack all the space left between the banner and
        // the tab bar.
        frame.addView(stack, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));

        tabBar = new TabBar(this);
        frame.addView(tabBar, Ui.lpw(Ui.WRAP));
        root.addView(frame, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        // A non-null saved state means the Activity is being recreated, as after rotation, so the
        // splash is skipped.
        if (saved == null) root.addView(splash(), new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        setContentView(root);

        root.setOnApplyWindowInsetsListener((v, insets) -> {
            applyInsets(insets);
            // Returning the insets unconsumed leaves them for child views too.
            return insets;
        });
        applyChrome();
        Navigator.attach(this, content, overlay, tabBar);

        /* Rotation recreates the Activity but the Navigator is process
         * state: only build a shell when it hasn't started yet. */
        if (!Navigator.started()) {
            // Logged in: open the main shell on tab 0 and load data; otherwise show the auth
            // screen.
            if (Session.loggedIn()) { Navigator.showMain(0); AppState.refresh(); }
            else Navigator.showAuth(null);
        }
        // Launch intents, such as one from a notification, can carry a tab and route to open.
        handleIntent(getIntent());
    }

    /* First-frame splash over the shell: logo and wordmark fade in, then the
     * whole view fades out and removes itself. */
    private View splash() {
        FrameLayout s = new FrameLayout(this);
        s.setBackgroundColor(Theme.BG);
        s.setClickable(true);                                  // swallows touches while shown
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_logo_full);
        s.addView(logo, new FrameLayout.LayoutParams(Ui.dp(96), Ui.dp(96), Gravity.CENTER));
        LinearLayout attr = Ui.col(this);
        attr.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView from = Ui.text(this, Strings.t("splash.from"), 13, Theme.MUTED, false);
        TextView brand = Ui.text(this, "Example Co", 18, Theme.TEXT, true);
        brand.setLetterSpacing(0.06f);
        attr.addView(from); attr.addView(brand);
        FrameLayout.LayoutParams ap = new FrameLayout.LayoutParams(Ui.WRAP, Ui.WRAP,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ap.bottomMargin = Ui.dp(64);
        s.addView(attr, ap);
        /* Logo scales up from 82% and fades in over 320 ms; the wordmark
         * follows after 120 ms; at 700 ms the splash fades out over 220 ms. */
        logo.setAlpha(0f); logo.setScaleX(0.82f); logo.setScaleY(0.82f);
        attr.setAlpha(0f);
        DecelerateInterpolator io = new DecelerateInterpolator(1.6f);
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(320)
                .setInterpolator(io).start();
        attr.animate().alpha(1f).setStartDelay(120).setDuration(320).start();

        // After 700 ms the splash fades out over 220 ms and then detaches itself, so it no longer
        // sits in the tree taking touches.
        s.postDelayed(() -> s.animate().alpha(0f).setDuration(220)
                .withEndAction(() -> {
                    // The instanceof test also covers a null parent, when the view is already
                    // detached.
                    if (s.getParent() instanceof ViewGroup) ((ViewGroup) s.getParent()).removeView(s);
                }).start(), 700);
        return s;
    }

    private void applyInsets(WindowInsets in) {
        int l, t, r, b;
        if (Build.VERSION.SDK_INT >= 30) {
            int[] i = Compat.insets(in);
            // Compat.insets returns top, right, bottom, left, which is why the indices look out of
            // order.
            t = i[0]; r = i[1]; b = i[2]; l = i[3];
        } else {
            t = in.getSystemWindowInsetTop();
            b = in.getSystemWindowInsetBottom();
            l = in.getSystemWindowInsetLeft();
            r = in.getSystemWindowInsetRight();
        }
        // Only the column is padded; root stays full-bleed so the splash and the backgrounds cover
        // the area behind the bars.
        frame.setPadding(l, t, r, b);
    }

    /**
     * Re-applies theme colours, banner text and bar appearance; onCreate calls it, and a theme or
     * language change needs it too.
     */
    public void applyChrome() {
        root.setBackgroundColor(Theme.BG);
        frame.setBackgroundColor(Theme.BG);
        offlineBar.setBackgroundColor(Theme.OFFLINE_BG);
        offlineBar.setText(Strings.t("offline.banner"));
        offlineBar.setVisibility(Net.online() ? View.GONE : View.VISIBLE);
        tabBar.rebuild();
        View decor = getWindow().getDecorView();
        boolean light = !Theme.dark;
        if (Build.VERSION.SDK_INT >= 30) {
            Compat.lightBars(getWindow(), light);               // insets controller owns it
        } else {
            int f = decor.getSystemUiVisibility();
            // Before API 30 only the light-status-bar flag is toggled, and the other visibility
            // flags are kept.
            decor.setSystemUiVisibility(Theme.dark
                    ? f & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : f | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        getWindow().getDecorView().setBackgroundColor(Theme.BG);
    }

    private void onNet(boolean online) {
        offlineBar.setVisibility(online ? View.GONE : View.VISIBLE);
        // Coming back online triggers a refresh, but only when logged in.
        if (online && Session.loggedIn()) AppState.refresh();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        // Navigator sees every touch before the view tree does, and the event still goes on as
        // normal.
        Navigator.touch(e);
        return super.dispatchTouchEvent(e);
    }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        Navigator.resume();
        AppState.recoverSession();
        PresenceDot.report(true);
        // Resetting the baseline before listening means unread messages that arrived while away do
        // not count as a rise on the first update.
        lastUnread = AppState.unreadMessages();
        AppState.listen(unreadWatch);
        /* In the foreground the background notifier stops and the live
         * client takes over. */
        Notifier.stopBackground();
        if (Session.loggedIn()) {
            Live.setForeground(true);
            Live.listen(liveNotify);
            InstantService.sync(this);
        }
        Net.listen(netListener);
        Net.recheck();
        // Applies the current network state at once instead of waiting for the listener to report
        // a change.
        onNet(Net.online());
        Updater.maybeCheck(this);
        if (Session.loggedIn()) {
            refresher.start();
            Notifier.schedule(this);
            if (Build.VERSION.SDK_INT >= 33 && !Prefs.bool("asked_notif", false)) {
                // The flag is stored before asking, so the prompt appears at most once whatever
                // the user answers; the result is ignored.
                Prefs.putBool("asked_notif", true);              // ask once, then leave the user be
                permission(android.Manifest.permission.POST_NOTIFICATIONS, ok -> {});
            }
        }
    }

    @Override protected void onPause() {
        visible = false;
        Navigator.pause();
        PresenceDot.report(false);
        AppState.unlisten(unreadWatch);
        /* Backgrounding hands notifications over to the background notifier. */
        Live.setForeground(false);
        Live.unlisten(liveNotify);
        if (Session.loggedIn()) Notifier.startBackground(this);
        refresher.stop();
        Net.unlisten(netListener);
        super.onPause();
    }

    @Override protected void onDestroy() {
        Navigator.detach(this);
        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Intents are acted on only when logged in and when Navigator.mode() is 1; otherwise they
        // are dropped.
        if (intent == null || !Session.loggedIn() || Navigator.mode() != 1) return;
        String route = intent.getStringExtra("route");
        int tab = intent.getIntExtra("tab", -1);
        if (tab < 0) return;
        JSONObject args = null;
        try {
            String raw = intent.getStringExtra("args");
            if (raw != null) args = new JSONObject(raw);
        } catch (Exception ignored) {}
        Navigator.openInTab(tab, route, args);
        // Removing the tab extra keeps the same intent from opening the route again when onCreate
        // calls handleIntent(getIntent()) after recreation.
        intent.removeExtra("tab");
    }

    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // The theme follows system configuration changes such as switching night mode.
        Theme.systemChanged();
    }

    @Override public void onBackPressed() {
        // When Navigator has nothing left to pop, the task goes to the background and the Activity
        // is kept.
        if (!Navigator.back()) moveTaskToBack(true);
    }

    /* --- activity-result callbacks ------------------- */

    public void pick(String mime, boolean multiple, Consumer<List<Uri>> cb) {
        // The callback is stored before launching, because the answer comes later through
        // onActivityResult.
        pickCallback = cb;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT).setType(mime)
                .addCategory(Intent.CATEGORY_OPENABLE);
        // With multiple selection the results come back as ClipData, which onActivityResult reads
        // first.
        if (multiple) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(Intent.createChooser(i, null), REQ_PICK);
        } catch (Exception e) {
            Ui.snack(Strings.t("err.generic"));
        }
    }

    public void result(Intent i, Consumer<Intent> cb) {
        resultCallback = cb;
        try {
            startActivityForResult(i, REQ_RESULT);
        } catch (Exception e) {
            // A launch that fails produces no result, so the callback is cleared right away.
            resultCallback = null;
            Ui.snack(Strings.t("err.generic"));
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Result requests fire only on RESULT_OK, and the callback is cleared in every case so it
        // never runs twice.
        if (req == REQ_RESULT) {
            Consumer<Intent> cb = resultCallback;
            resultCallback = null;
            if (cb != null && res == RESULT_OK) cb.accept(data);
            return;
        }
        if (req != REQ_PICK || pickCallback == null) return;
        Consumer<List<Uri>> cb = pickCallback;
        pickCallback = null;
        List<Uri> uris = new ArrayList<>();
        if (res == RESULT_OK && data != null) {
            // Multi-select results come as ClipData items; a single pick comes through getData.
            if (data.getClipData() != null)
                for (int i = 0; i < data.getClipData().getItemCount(); i++)
                    uris.add(data.getClipData().getItemAt(i).getUri());
            else if (data.getData() != null) uris.add(data.getData());
        }
        if (!uris.isEmpty()) cb.accept(uris);   // cancel: nothing fires
    }

    public void permission(String perm, Consumer<Boolean> cb) {
        // A null permission or one already granted answers true at once, synchronously, without a
        // prompt.
        if (perm == null || checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
            cb.accept(true);
            return;
        }
        permCallback = cb;
        requestPermissions(new String[]{perm}, REQ_PERM);
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        super.onRequestPermissionsResult(req, perms, results);
        if (req != REQ_PERM || permCallback == null) return;
        Consumer<Boolean> cb = permCallback;
        permCallback = null;
        // An empty results array (an interrupted request) counts as denied.
        cb.accept(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
    }
}
