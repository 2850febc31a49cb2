/*
 * Shows the signed-in user's notifications as cards grouped under month headings, drawing first
 * from the cached copy and then refreshing from the server on show, on a 12000 interval while
 * visible, and after each action. A long-press switches to selection mode: the header becomes a
 * bar with a count, a select-all box and a menu to mark the checked rows read or delete them. The
 * fields data, selected and selecting are shared by the header and the list, so changes to the
 * selection redraw both. When the server lacks the bulk mark or delete endpoints, each id is
 * posted to the open endpoint, and deleted ids go into a per-user hide-set in Prefs.
 */
package id.my.vertasplay.app.notifications;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.ApiException;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Poller;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsScreen extends Screen {
    /**
     * Starts from the cached response so the list can draw before the first request returns;
     * render treats null as still loading.
     */
    private JSONObject data = Cache.obj("notifications");
    /**
     * Both stay null until build runs, which is why renderHead and render return early when they
     * are null.
     */
    private LinearLayout list, headBox;
    /**
     * Ids of checked cards; only meaningful while selecting is true, and cleared whenever
     * selection mode is entered fresh or left.
     */
    private final Set<Long> selected = new HashSet<>();
    /**
     * Runs load on a 12000 interval between start in onShow and stop in onHide or onDestroy.
     */
    private final Poller poller = new Poller(12000, this::load);
    private boolean selecting;

    /**
     * Places the header container above a scroll view, then draws both parts at once from whatever
     * data already holds.
     */
    @Override protected View build(Context c) {
        LinearLayout root = root(c);
        headBox = Ui.col(c);
        root.addView(headBox, Ui.lpw(ViewGroup.LayoutParams.WRAP_CONTENT));
        list = Ui.pad(Ui.col(c), 14, 4, 14, 24);
        ScrollView sc = Ui.scroll(c, list);
        sc.setBackgroundColor(pageBg());
        // Zero height with weight 1 lets the scroll view take all the space left below the header.
        root.addView(sc, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
        renderHead();
        render();
        return root;
    }

    // Page background by theme.
    private static int pageBg() { return Theme.dark ? Theme.BG : 0xFFF0F2F5; }

    @Override public void onShow() {
        load();
        poller.start();
        // Only an "open" argument above zero opens a notification; the key is removed before
        // opening, so a later onShow does not open it again.
        long open = Json.num(args, "open");
        if (open > 0) {
            args.remove("open");                    // open once
            openItem(open);                         // mirror the in-app tap
        }
    }
    /**
     * Stopping the poller here means no background loads run while the screen is hidden or
     * destroyed.
     */
    @Override public void onHide() { poller.stop(); }
    @Override public void onDestroy() { poller.stop(); }

    /** Back exits select mode instead of leaving the screen. */
    @Override public boolean onBack() {
        if (selecting) { exitSelect(); return true; }
        // Outside selection mode, false lets the normal back handling leave the screen.
        return false;
    }

    // ── Header: normal, or select-all mode ────────────────────────
    private void renderHead() {
        // Guards calls that arrive before build has created headBox.
        if (headBox == null) return;
        android.content.Context c = ctx();
        headBox.removeAllViews();

        // Normal mode shows only the title with a settings button and a mark-all-read button.
        if (!selecting) {
            headBox.addView(Ui.header(this, t("Notifikasi"), false,
                Ui.iconButton(c, "settings", t("Pengaturan notifikasi"),
                    () -> open("account/notifications")),
                Ui.iconButton(c, "check", t("Tandai semua dibaca"),
                    this::readAll)));
            return;
        }

        // Selection bar, left to right: close, count title, select-all box, overflow menu.
        LinearLayout bar = Ui.pad(Ui.row(c), 4, 0, 4, 0);
        bar.setMinimumHeight(Ui.dp(56));
        bar.addView(Ui.iconButton(c, "close", t("Batal"), this::exitSelect));

        // The count is filled into the nt.selected format, e.g. three selected ids show as "3
        // selected".
        TextView title = Ui.text(c, t("nt.selected", selected.size()),
            18, Theme.TEXT, true);
        title.setPadding(Ui.dp(6), 0, 0, 0);
        bar.addView(title, Ui.weight(1));

        CheckBox all = new CheckBox(c);
        all.setText(t("Pilih semua"));
        all.setTextColor(Theme.TEXT);
        all.setButtonTintList(ColorStateList.valueOf(Theme.TEXT));
        // The visible ids are captured once per header draw; the checkbox listener works on this
        // snapshot, not on later data.
        List<Long> visible = visibleIds();
        // Checked only when every visible id is selected; the emptiness test is needed because
        // containsAll on an empty list is always true.
        all.setChecked(!visible.isEmpty() && selected.containsAll(visible));
        all.setOnClickListener(v -> {
            // Unchecking clears the whole selection; unlike toggle, this leaves selecting on, so
            // the bar stays with a zero count.
            if (all.isChecked()) selected.addAll(visible);
            else selected.clear();
            renderHead();
            render();
        });
        bar.addView(all);

        bar.addView(Ui.iconButton(c, "more", t("Lainnya"), this::actionsMenu));
        headBox.addView(bar);
        headBox.addView(Ui.divider(c));
    }

    private void exitSelect() {
        selecting = false;
        selected.clear();
        renderHead();
        render();
    }

    /** Tiga titik mode pilih: aksi atas item yang dicentang. */
    private void actionsMenu() {
        // With nothing checked the menu does nothing.
        if (selected.isEmpty()) return;
        List<String> items = new ArrayList<>();
        items.add(t("Tandai sudah dibaca"));
        items.add(t("Hapus notifikasi"));
        // Choice 0 marks read, any other choice asks for confirmation and then deletes. Both get a
        // copy of the selection, because finishAction clears selected while the fallback loops may
        // still be reading the ids on a background thread.
        Ui.choose(ctx(), t("nt.selected", selected.size()), items, i -> {
            if (i == 0) markRead(new ArrayList<>(selected));
            else Ui.confirm(ctx(), t("Hapus notifikasi"),
                t("nt.del.q", selected.size()), t("Hapus"), true,
                () -> delete(new ArrayList<>(selected)));
        });
    }

    // ── Items ─────────────────────────────────────────────────────
    // Device-local hide-set, used when the server lacks
    // /api/notifications/delete.
    private String hiddenKey() {
        // Keyed by user id so the hidden ids of different accounts on one device stay apart.
        return "notif_hidden_" + AppState.userId();
    }

    /**
     * Reads a JSON array of id strings; a missing value defaults to an empty array, and a stored
     * value that fails to parse yields an empty set instead of an error.
     */
    private Set<String> hidden() {
        Set<String> out = new HashSet<>();
        try {
            JSONArray a = new JSONArray(Prefs.str(hiddenKey(), "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        } catch (Exception ignored) {}
        return out;
    }

    /** IDs of the rows actually on screen (messages excluded, hide-set applied). */
    private List<Long> visibleIds() {
        // Applies the same two filters as render, in the same order, so select-all covers exactly
        // the cards on screen.
        List<Long> out = new ArrayList<>();
        Set<String> h = hidden();
        for (JSONObject n : Json.list(Json.arr(data, "items"))) {
            if (h.contains(Json.str(n, "id"))) continue;
            if (isMessage(n)) continue;
            out.add(Json.num(n, "id"));
        }
        return out;
    }

    private static boolean isMessage(JSONObject n) {
        return NotifSettings.isMessage(Json.str(n, "target_kind"),
            Json.str(n, "title"));
    }

    /**
     * Offline, only redraws from the current data. Online, a success replaces data, saves it to
     * the cache and passes it to Notifier.seen.
     */
    private void load() {
        if (!Net.online()) { render(); return; }
        Api.get("/api/notifications", new Api.Cb(this) {
            @Override public void ok(JSONObject res) {
                data = res;
                Cache.put("notifications", res);
                Notifier.seen(res);
                // Skipping the redraw keeps the cards and the select-all snapshot stable while the
                // user is checking rows; the next render after selection ends uses the new data.
                if (!selecting) render();   // never redraw mid-selection
            }
            @Override public void fail(Exception e) {
                render();       // show whatever's cached
            }
        });
    }

    /**
     * Rebuilds the list from scratch. A month heading is added whenever a row's month differs from
     * the previous shown row's, so rows dated March, March, February get two headings. Rows of one
     * month share a heading only when they are adjacent.
     */
    private void render() {
        if (list == null) return;
        android.content.Context c = ctx();
        list.removeAllViews();
        if (data == null) {
            list.addView(Ui.empty(c, null, t("nt.loading")));
            return;
        }
        String lastMonth = null;
        int shown = 0;
        Set<String> h = hidden();
        for (JSONObject n : Json.list(Json.arr(data, "items"))) {
            if (h.contains(Json.str(n, "id"))) continue;    // hidden locally
            if (isMessage(n)) continue;        // messages excluded
            shown++;
            String month = Strings.month(n.opt("created_at"));
            if (!month.equals(lastMonth)) {
                TextView head = Ui.text(c, month, 15, Theme.MUTED, false);
                // The first heading gets 10 dp of top padding, and later headings get 18 dp to
                // separate the groups.
                head.setPadding(Ui.dp(4), Ui.dp(shown == 1 ? 10 : 18), 0, Ui.dp(10));
                list.addView(head);
                lastMonth = month;
            }
            LinearLayout.LayoutParams lp = Ui.lpw(ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = Ui.dp(12);
            list.addView(card(c, n), lp);
        }
        // shown counts rows after filtering, so items that are all hidden or all messages still
        // show the empty text.
        if (shown == 0) {
            list.addView(Ui.empty(c, null, t("nt.empty")));
        }
    }

    /** Announcement body by id, else by title; '' when unavailable. */
    private static String announcementBody(String targetId, String title) {
        // Returns the trimmed body of the first boot announcement whose id matches a non-empty
        // targetId, otherwise of the first whose trimmed title equals title.
        List<JSONObject> anns = Json.list(Json.arr(AppState.boot(), "announcements"));
        if (!targetId.isEmpty()) for (JSONObject a : anns)
            if (targetId.equals(Json.str(a, "id")))
                return Json.str(a, "body").trim();
        for (JSONObject a : anns)
            if (title.equals(Json.str(a, "title").trim()))
                return Json.str(a, "body").trim();
        return "";
    }

    /** [label, icon, color] keyed by the row's type. */
    private static String[] category(JSONObject n) {
        // Announcements use the notification's own title as the pill label; any type not listed
        // falls to the account category.
        String title = Json.str(n, "title");
        switch (NotifSettings.typeOf(Json.str(n, "target_kind"), title)) {
            case NotifSettings.T_OWN:
                return new String[]{Strings.t("nt.cat.owner"), "shield", "purple"};
            case NotifSettings.T_ANN:
                return new String[]{title, "announce", "blue"};
            case NotifSettings.T_REP:
                return new String[]{Strings.t("nt.cat.report"), "flag", "orange"};
            default:
                return new String[]{Strings.t("nt.cat.account"), "user", "green"};
        }
    }

    /**
     * Maps the colour names from category to theme-dependent ARGB values; any other name, "green"
     * included, takes the default pair.
     */
    private static int catColor(String c) {
        boolean d = Theme.dark;
        switch (c) {
            case "blue":   return d ? 0xFF8AB4F8 : 0xFF0B57D0;
            case "orange": return d ? 0xFFF6B26B : 0xFFB45309;
            case "purple": return d ? 0xFFC4B5FD : 0xFF6D28D9;
            default:       return d ? 0xFF7DDC9B : 0xFF188038;
        }
    }

    /**
     * The fill depends first on selection and then on read state; only read, unselected cards get
     * a 1-width border, and the others get colour 0.
     */
    private View card(android.content.Context c, JSONObject n) {
        long id = Json.num(n, "id");
        boolean read = Json.bool(n, "is_read");
        boolean sel = selected.contains(id);
        String cat = NotifSettings.typeOf(Json.str(n, "target_kind"),
            Json.str(n, "title"));
        boolean ann = NotifSettings.T_ANN.equals(cat);

        LinearLayout card = Ui.col(c);
        card.setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(16), Ui.dp(14));
        int fill = sel ? (Theme.dark ? 0xFF2A3A55 : 0xFFC9DAF8)
            : (read ? (Theme.dark ? 0xFF1E1F22 : 0xFFFFFFFF)
                    : (Theme.dark ? 0xFF14233A : 0xFFE3EDFD));
        card.setBackground(Ui.shape(fill, 18,
            read && !sel ? (Theme.dark ? 0xFF2B2D31 : 0xFFE6E8EC) : 0, 1));

        // The whole card is the touch target.
        Ui.clickable(card, () -> {
            // In selection mode a tap toggles the card; otherwise it opens the notification on the
            // server.
            if (selecting) toggle(id);
            else openItem(id);
        });
        // A long-press outside selection mode starts a fresh selection before toggling this card.
        // Inside the mode it just toggles. Returning true consumes the press.
        card.setOnLongClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            if (!selecting) {
                selecting = true;
                selected.clear();
            }
            toggle(id);
            return true;     // consumed
        });

        // Top row: ✓ select box · coloured category pill · unread dot
        LinearLayout top = Ui.row(c);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // The square check box is drawn only in selection mode, filled and ticked when this card
        // is selected.
        if (selecting) {
            FrameLayout box = new FrameLayout(c);
            box.setBackground(Ui.shape(sel ? Theme.PRIMARY : 0, 11,
                Theme.FIELD, sel ? 0 : 1.5f));
            if (sel) {
                box.addView(Ui.icon(c, "check", 16, Theme.ON_PRIMARY),
                    new FrameLayout.LayoutParams(Ui.dp(16), Ui.dp(16),
                        Gravity.CENTER));
            }
            LinearLayout.LayoutParams bp = Ui.lp(Ui.dp(22), Ui.dp(22));
            bp.rightMargin = Ui.dp(10);
            top.addView(box, bp);
        }
        String[] catDef = category(n);
        int cc = catColor(catDef[2]);
        LinearLayout pill = Ui.row(c);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(Ui.dp(10), Ui.dp(5), Ui.dp(12), Ui.dp(5));
        pill.setBackground(Ui.shape(Theme.dark ? 0x1FFFFFFF : 0xFFEDEFF3, 12, 0, 0));
        pill.addView(Ui.icon(c, catDef[1], 15, cc), Ui.lp(Ui.dp(15), Ui.dp(15)));
        TextView pl = Ui.text(c, catDef[0], 13, cc, true);
        pl.setPadding(Ui.dp(6), 0, 0, 0);
        pl.setSingleLine(true);
        pl.setEllipsize(TextUtils.TruncateAt.END);
        pill.addView(pl);
        top.addView(pill, new LinearLayout.LayoutParams(Ui.WRAP, Ui.WRAP));
        // A zero-width spacer with weight 1 pushes the unread dot to the right edge.
        top.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1));
        if (!read) {
            View dot = new View(c);
            dot.setBackground(Ui.shape(0xFFE53935, 5, 0, 0));
            top.addView(dot, Ui.lp(Ui.dp(10), Ui.dp(10)));
        }
        card.addView(top);

        String body = Json.str(n, "body").trim();
        String title = Json.str(n, "title");
        if (ann && !body.isEmpty()) {       // "Judul\nIsi": first line is the title
            int nl = body.indexOf('\n');
            // For example, the body "Maintenance\nServer down tonight" gives the title
            // "Maintenance" and the body "Server down tonight". The body "Maintenance" alone gives
            // the same title and an empty body, which is then looked up.
            title = nl < 0 ? body : body.substring(0, nl).trim();
            body = nl < 0 ? "" : body.substring(nl + 1).trim();
            if (body.isEmpty()) {           // fall back to the announcement's body
                body = announcementBody(Json.str(n, "target_id"), title);
            }
        }
        TextView t = Ui.text(c, title, 17, Theme.TEXT, true);
        t.setPadding(0, Ui.dp(12), 0, 0);
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(t);

        if (!body.isEmpty()) {
            // Newlines become spaces so the two-line limit shows continuous text.
            TextView b = Ui.text(c, body.replace('\n', ' '), 14.5f, Theme.MUTED, false);
            b.setPadding(0, Ui.dp(6), 0, 0);
            b.setMaxLines(2);
            b.setEllipsize(TextUtils.TruncateAt.END);
            b.setLineSpacing(Ui.dp(2), 1);
            card.addView(b);
        }

        TextView when = Ui.text(c, Strings.ago(n.opt("created_at")), 13, Theme.MUTED, false);
        when.setPadding(0, Ui.dp(12), 0, 0);
        card.addView(when);
        return card;
    }

    private void toggle(long id) {
        // remove returns false when the id was absent, so the same call both checks and unchecks.
        if (!selected.remove(id)) selected.add(id);
        // Removing the last checked id leaves selection mode automatically.
        if (selected.isEmpty()) selecting = false;
        renderHead();
        render();
    }

    /** Opens a notification on the server, then follows its link. */
    private void openItem(long id) {
        // Stops when Net.guard refuses, passing the action label for its message.
        if (!Net.guard("membuka notifikasi")) return;
        Api.post("/api/notifications/open", Json.of("id", id), new Api.Cb() {
            @Override public void ok(JSONObject res) {
                // After the server records the open, the app state and the list are refreshed
                // before the href is followed; the server's message shows only when a link was
                // actually followed.
                AppState.refresh();
                load();
                String msg = Json.str(res, "message");
                boolean followed = Links.go(Json.str(res, "href"), true);
                if (followed && !msg.isEmpty()) Ui.snack(msg);
            }
        });
    }

    // Tandai semua terbaca beserta toast; refresh lencana dan daftar.
    private void readAll() {
        if (!Net.guard("menandai dibaca")) return;
        // An empty body asks the server to mark everything read.
        Api.post("/api/notifications/read", new JSONObject(), new Api.Cb(this) {
            @Override public void ok(JSONObject res) {
                Ui.snack(t("nt.allread"));
                AppState.refresh();
                load();
            }
        });
    }

    /** Pesan error 404 = endpoint belum ada di server, BUKAN data hilang. */
    private static boolean missingApi(Exception e) {
        // Only a 404 carrying this exact message counts as a missing endpoint; any other error,
        // other 404s included, is shown to the user.
        return e instanceof ApiException
            && ((ApiException) e).status == 404
            && Api.message(e).contains("API tidak ditemukan");
    }

    private static JSONArray ids(List<Long> ids) {
        // Wraps the id list as a JSON array for the request body.
        JSONArray a = new JSONArray();
        for (Long id : ids) a.put(id);
        return a;
    }

    /**
     * Tries the bulk endpoint first. On a missing endpoint, posts each id to the open endpoint in
     * order on the IO executor, ignoring individual failures, then returns to the UI thread.
     */
    private void markRead(List<Long> ids) {
        if (!Net.guard("menandai dibaca")) return;
        Api.post("/api/notifications/mark", Json.of("ids", ids(ids)),
            new Api.Cb(this) {
            @Override public void ok(JSONObject res) {
                finishAction(t("nt.marked"));
            }
            @Override public void fail(Exception e) {
                if (!missingApi(e)) {
                    Ui.snack(Api.message(e));
                    return;
                }
                // Old server: replay the open-one endpoint per id.
                Api.IO.execute(() -> {
                    for (long id : ids) {
                        try {
                            Api.postSync("/api/notifications/open",
                                Json.of("id", id));
                        } catch (Exception ignored) { /* best effort */ }
                    }
                    Ui.post(() -> {
                        // alive() skips the finish when the screen has gone away while the calls
                        // ran.
                        if (alive()) finishAction(t("nt.marked"));
                    });
                });
            }
        });
    }

    /**
     * Same flow as markRead with the delete endpoint; the fallback only hides the rows on this
     * device and marks them opened on the server.
     */
    private void delete(List<Long> ids) {
        if (!Net.guard("menandai dibaca")) return;
        Api.post("/api/notifications/delete", Json.of("ids", ids(ids)),
            new Api.Cb(this) {
            @Override public void ok(JSONObject res) {
                finishAction(t("nt.deleted"));
            }
            @Override public void fail(Exception e) {
                if (!missingApi(e)) {
                    Ui.snack(Api.message(e));
                    return;
                }
                // Old server has no such endpoint: hide locally and
                // mark read via /open per id.
                Set<String> h = hidden();
                for (long id : ids) h.add(String.valueOf(id));
                Prefs.putStr(hiddenKey(), new JSONArray(h).toString());
                Api.IO.execute(() -> {
                    for (long id : ids) {
                        try {
                            Api.postSync("/api/notifications/open",
                                Json.of("id", id));
                        } catch (Exception ignored) { /* best effort */ }
                    }
                    Ui.post(() -> {
                        if (alive()) finishAction(t("nt.deleted"));
                    });
                });
            }
        });
    }

    /** Toast → back to normal mode → refresh badge and list. */
    private void finishAction(String msg) {
        // Does not call render directly: with selecting now false, load redraws the list on
        // success, on failure and when offline.
        Ui.snack(msg);
        selecting = false;
        selected.clear();
        renderHead();
        AppState.refresh();
        load();
    }

    static {
        // Screen strings: key, Indonesian, English.
        Strings.addAll("Notifikasi", "Notifikasi", "Notifications",
                "nt.selected", "%d dipilih", "%d selected",
                "Pilih semua", "Pilih semua", "Select all",
                "Tandai sudah dibaca", "Tandai sudah dibaca", "Mark as read",
                "Hapus notifikasi", "Hapus notifikasi", "Delete notifications",
                "nt.del.q", "Hapus %d notifikasi?", "Delete %d notification(s)?",
                "nt.marked", "Ditandai sudah dibaca.", "Marked as read.",
                "nt.deleted", "Notifikasi dihapus.", "Notifications deleted.",
                "nt.hint", "Tekan lama untuk memilih beberapa notifikasi.",
                "Long-press to select several notifications.",
                "nt.cat.account", "Akun", "Account",
                "nt.cat.report", "Laporan", "Reports",
                "nt.cat.owner", "Owner", "Owner");
        // Label for the overflow button in the selection bar.
        Strings.add("Lainnya", "Lainnya", "More");
    }
}
