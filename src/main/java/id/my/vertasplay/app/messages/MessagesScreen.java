/*
 * Shows the private-message inbox as a list of contacts, merged with the recent message feed and
 * each chat's pin and mute state, and filtered by the search text and the "Percakapan"/"Semua
 * pemain" chips. load() fetches contacts, messages and DmState separately, and each reply calls
 * render(), which rebuilds every row from scratch. While the screen is visible, a 15-second poller
 * and the Live listeners call load() or render(); onHide removes them again. A long press enters
 * selection mode, and the selected ids drive the header's pin, mute and delete actions, which post
 * to the server and then refresh. The "+" dialog lets the user pick any contact and open a thread
 * with them.
 */
package id.my.vertasplay.app.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Drafts;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Live;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Poller;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.notifications.Notifier;
import id.my.vertasplay.app.ui.ChatKit;
import id.my.vertasplay.app.ui.PhotoPopup;
import id.my.vertasplay.app.ui.PresenceDot;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Inbox. Polls while visible. */
public class MessagesScreen extends Screen {

    /** "Percakapan" (DM sederhana) vs "Semua pemain" (siapa pun bisa dichat). */
    private boolean recentOnly = true;
    /**
     * Created in build(); paintChips() dereferences both, so it must not run before build().
     */
    private TextView chipRecent, chipAll;

    // ── Mode pilih / tombol tambah ──
    private boolean selecting;
    /**
     * Holds the ids of the chosen chats, with no duplicates and in the order they were chosen.
     * toggle() leaves selection mode as soon as this set becomes empty, so it is non-empty
     * whenever selecting is true after a toggle.
     */
    private final Set<Long> selected = new LinkedHashSet<>();
    /**
     * Null until build() runs; renderHead() returns early while it is null.
     */
    private LinearLayout headBox;
    /**
     * Kept as a field so a rebuilt view can restore the search text through sb.value(query).
     */
    private String query = "";

    /**
     * Null before build(); render() checks for this and does nothing.
     */
    private LinearLayout list;
    /**
     * Seeded from the "dm_recent" cache so the first render, or an offline one, shows the last
     * known messages; load() replaces it whole.
     */
    private JSONArray recent = Cache.arr("dm_recent");

    /**
     * Calls load() every 15_000 ms while started; onShow starts it, and onHide and onDestroy stop
     * it.
     */
    private final Poller poller = new Poller(15_000L, this::load);
    /**
     * Live pushes can arrive while the screen is hidden, so the isVisible() check avoids network
     * loads nobody will see.
     */
    private final Runnable live = () -> { if (isVisible()) load(); };
    private long lastIncoming = -1;

    // Indikator mengetik: render ulang saat status mengetik berubah.
    private final Runnable typingChanged = () -> { if (isVisible()) render(); };
    /**
     * The order matters: headBox must exist before renderHead(), both chips before paintChips(),
     * and list before render(). The list scroll gets height 0 with weight 1, so it fills whatever
     * height the header and search area leave.
     */
    @Override protected View build(Context c) {
        LinearLayout root = root(c);

        root.addView(headBox = Ui.col(c), Ui.lpw(ViewGroup.LayoutParams.WRAP_CONTENT));
        renderHead();

        // Pencarian percakapan.
        LinearLayout search = Ui.pad(Ui.col(c), 20, 10, 20, 6);
        Ui.SearchBox sb = Ui.search(c, t("dm.search"));
        sb.value(query);
        // Every edit stores the new text and rebuilds the whole list straight away, with no
        // debounce.
        sb.edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int d) { }
            public void onTextChanged(CharSequence s, int a, int b, int d) { }
            public void afterTextChanged(Editable s) {
                query = s.toString();
                render();
            }
        });
        search.addView(sb);

        LinearLayout chips = Ui.row(c);
        chips.setPadding(0, Ui.dp(12), 0, 0);
        chipRecent = chip(c, t("Percakapan"), true);
        chipAll    = chip(c, t("Semua pemain"), false);
        chips.addView(chipRecent);
        LinearLayout.LayoutParams chipParams = Ui.lp(Ui.WRAP, Ui.WRAP);
        chipParams.leftMargin = Ui.dp(8);
        chips.addView(chipAll, chipParams);
        search.addView(chips);
        root.addView(search);

        root.addView(Ui.scroll(c, list = Ui.col(c)), new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
        paintChips();
        render();
        return root;
    }

    /**
     * Each chip is fixed to one mode; a tap sets recentOnly to it, recolours both chips and
     * refilters the list.
     */
    private TextView chip(Context c, String label, boolean forRecent) {
        TextView chipView = Ui.text(c, label, 14, Theme.TEXT, true);
        chipView.setPadding(Ui.dp(14), Ui.dp(7), Ui.dp(14), Ui.dp(8));
        chipView.setOnClickListener(v -> { recentOnly = forRecent; paintChips(); render(); });
        return chipView;
    }

    /**
     * The active chip is filled with PRIMARY and has a border width of 0; the inactive one uses
     * the BG fill with a 1-wide FIELD border. Each mode always gives the two chips opposite
     * styles.
     */
    private void paintChips() {
        chipRecent.setTextColor(recentOnly ? Theme.ON_PRIMARY : Theme.TEXT);
        chipRecent.setBackground(Ui.shape(recentOnly ? Theme.PRIMARY : Theme.BG, 18, Theme.FIELD, recentOnly ? 0 : 1));
        chipAll.setTextColor(!recentOnly ? Theme.ON_PRIMARY : Theme.TEXT);
        chipAll.setBackground(Ui.shape(!recentOnly ? Theme.PRIMARY : Theme.BG, 18, Theme.FIELD, recentOnly ? 1 : 0));
    }

    /**
     * Loads once immediately, because the poller's first tick would otherwise come only after 15
     * seconds. Notifier.listOpen stays true until onHide.
     */
    @Override public void onShow() {
        load();
        poller.start();
        Live.listen(live);
        Notifier.listOpen = true;
        Live.listenTyping(typingChanged);
    }

    /**
     * Back first leaves selection mode and consumes the event; returning false lets the default
     * back handling run.
     */
    @Override public boolean onBack() {
        if (selecting) {
            exitSelect();
            return true;
        }
        return false;
    }

    /** Header-nya berganti rupa antara browsing dan mode pilih. */
    private void renderHead() {
        if (headBox == null) return;
        Context c = ctx();
        headBox.removeAllViews();
        if (!selecting) {
            headBox.addView(Ui.header(this, t("Pesan pribadi"), false,
                    Ui.iconButton(c, "plus", t("Tambah kontak"), this::picker)));
            return;
        }
        LinearLayout bar = Ui.pad(Ui.row(c), 4, 0, 4, 0);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setMinimumHeight(Ui.dp(56));
        bar.addView(Ui.iconButton(c, "close", t("Batal"), this::exitSelect));

        TextView cnt = Ui.text(c, t("dm.selected", selected.size()), 18, Theme.TEXT, true);
        cnt.setPadding(Ui.dp(6), 0, 0, 0);
        bar.addView(cnt, Ui.weight(1));

        // Both flags are computed once per header build, and the button lambdas capture them. The
        // header must therefore be rebuilt after every change to the selection, which toggle() and
        // exitSelect() do.
        boolean pinnedAll = allSelected(true), mutedAll = allSelected(false);
        bar.addView(Ui.iconButton(c, "pin", t(pinnedAll ? "Lepas sematan" : "Sematkan"),
                () -> setPref("pinned", !pinnedAll)));
        bar.addView(Ui.iconButton(c, mutedAll ? "bell" : "bell_off",
                t(mutedAll ? "Bunyikan" : "Bisukan"), () -> setPref("muted", !mutedAll)));
        bar.addView(Ui.iconButton(c, "trash", t("Hapus chat"), this::askDelete));

        headBox.addView(bar);
        headBox.addView(Ui.divider(c));
    }

    /** True kalau semua yang terpilih sudah pinned/muted → aksinya jadi "lepas/bunyikan". */
    private boolean allSelected(boolean pinned) {
        if (selected.isEmpty()) return false;
        for (long id : selected) if (pinned ? !DmState.pinned(id) : !DmState.muted(id)) return false;
        return true;
    }

    private void exitSelect() {
        selecting = false;
        selected.clear();
        renderHead();
        render();
    }

    /**
     * remove() returns false when the id was absent, and only then is it added. Example:
     * selected={5}, toggle(5) removes 5, the set is empty, so selecting becomes false.
     */
    private void toggle(long id) {
        if (!selected.remove(id)) selected.add(id);
        if (selected.isEmpty()) selecting = false;   // kosong → keluar dari mode pilih
        renderHead();
        render();
    }

    /** Popup tap-foto di tab Pesan. */
    private void photoPopup(JSONObject c, long id) {
        // Captured when the popup opens; the mute action sends the opposite of this value, even if
        // the state changes while the popup is shown.
        final boolean muted = DmState.muted(id);
        List<PhotoPopup.Action> actions = new ArrayList<>();
        actions.add(new PhotoPopup.Action("private_chat", t("Chat"), () -> openThread(id)));
        actions.add(new PhotoPopup.Action("user", t("Lihat profil"), () ->
                open("messages/profile", Json.of("id", id))));
        actions.add(new PhotoPopup.Action(muted ? "bell" : "bell_off",
                t(muted ? "Nyalakan notifikasi" : "Bisukan"), () -> {
            // Net.guard returning false stops the action before any request is sent.
            if (!Net.guard("mengubah chat")) return;
            Api.post("/api/dm/prefs", Json.of("ids", DmState.ids(Collections.singletonList(id)),
                    "muted", !muted), new Api.Cb(this) {
                @Override public void ok(JSONObject r) {
                    Ui.snack(t(!muted ? "dm.muted" : "dm.unmuted"));
                    // Only DmState is reloaded, then the list is redrawn, so the bell icon
                    // reflects the new mute state.
                    DmState.load(MessagesScreen.this, () -> render());
                }
            });
        }));
        PhotoPopup.show(ctx(), Json.str(c, "avatar"), null, Contacts.name(c), actions);
    }

    /**
     * Posts the given key ("pinned" or "muted") with one value for every selected chat. Nothing is
     * sent while the selection is empty.
     */
    private void setPref(String key, boolean value) {
        if (selected.isEmpty() || !Net.guard("mengubah chat")) return;
        Api.post("/api/dm/prefs",
                Json.of("ids", DmState.ids(new ArrayList<>(selected)), key, value),
                new Api.Cb(this) {
                    @Override public void ok(JSONObject r) {
                        Ui.snack(t("pinned".equals(key)
                                ? (value ? "dm.pinned" : "dm.unpinned")
                                : (value ? "dm.muted" : "dm.unmuted")));
                        // The selection is cleared only on success; if the request fails, the user
                        // keeps the chosen chats and can retry.
                        selecting = false;
                        selected.clear();
                        renderHead();
                        DmState.load(MessagesScreen.this, () -> render());
                    }
                });
    }

    private void askDelete() {
        if (selected.isEmpty()) return;
        // Copied before the dialog opens, so the confirmed delete uses exactly the ids counted in
        // its title.
        final List<Long> ids = new ArrayList<>(selected);
        Ui.confirm(ctx(), t("dm.del.title", ids.size()), t("dm.del.body"), t("Hapus"), true, () -> {
            if (!Net.guard("mengubah chat")) return;
            Api.post("/api/dm/clear",
                    Json.of("ids", DmState.ids(ids), "unpin", true),
                    new Api.Cb(this) {
                        @Override public void ok(JSONObject r) {
                            Contacts.unsave(ids);
                            // Each thread's cache is overwritten with an empty array, so an opened
                            // thread does not show the deleted messages from cache.
                            for (long id : ids) Cache.put("dm_" + id, new JSONArray());
                            Ui.snack(t("dm.deleted"));
                            selecting = false;
                            selected.clear();
                            renderHead();
                            // Uses load() rather than render(), because the recent feed must be
                            // fetched again after messages are cleared.
                            load();
                        }
                    });
        });
    }

    @Override public void onHide() { poller.stop(); Live.unlisten(live); lastIncoming = -1;
        Notifier.listOpen = false; Live.unlistenTyping(typingChanged); }
    /**
     * Stops polling and live updates when the screen is torn down.
     */
    @Override public void onDestroy() { poller.stop(); Live.unlisten(live); }

    /**
     * Offline, it renders from cached contacts and messages. Online, it starts three independent
     * requests, and each reply redraws on its own, so one load can render up to three times.
     * Failed requests are ignored and the previous data stays.
     */
    private void load() {
        if (!Net.online()) { render(); return; }

        Api.get("/api/contacts", new Api.Cb(this) {
            @Override public void ok(JSONObject r) { Contacts.setAll(Json.arr(r, "items")); render(); }
            @Override public void fail(Exception e) { }
        });
        Api.get("/api/messages", new Api.Cb(this) {
            @Override public void ok(JSONObject r) {
                recent = Json.arr(r, "items");
                Cache.put("dm_recent", recent);
                render();
            }
            @Override public void fail(Exception e) { }
        });
        DmState.load(this, this::render);
    }

    /** Ringkasan per pasangan: pesan terakhir + berapa yang belum dibaca. */
    private Map<Long, Last> summary() {
        // Groups the feed by the other user: the sender unless the sender is me. The first message
        // met for each user becomes msg, so "last" depends on the feed's order. Example: me=1,
        // feed [{sender 2, recipient 1, unread}, {sender 1, recipient 2}] gives {2: first message,
        // unread=1}.
        Map<Long, Last> s = new HashMap<>();
        long me = AppState.userId();
        for (JSONObject m : Json.list(recent)) {
            long other = Json.num(m, "sender_id") == me
                    ? Json.num(m, "recipient_id") : Json.num(m, "sender_id");
            Last l = s.get(other);
            if (l == null) { l = new Last(); l.msg = m; s.put(other, l); }
            if (Json.num(m, "recipient_id") == me && !Json.bool(m, "is_read")) l.unread++;
        }
        return s;
    }

    private void render() {
        if (list == null) return;
        final Context c = ctx();
        list.removeAllViews();

        final Map<Long, Last> summary = summary();
        final Set<Long> saved = Contacts.saved();
        // Trimmed and lower-cased with Locale.ROOT so the match does not change with the device
        // locale.
        final String q = query.trim().toLowerCase(Locale.ROOT);

        List<JSONObject> shown = new ArrayList<>();
        for (JSONObject p : Json.list(Contacts.all())) {
            long id = Json.num(p, "id");
            // "Percakapan" = sudah pernah kirim/terima ATAU sudah disimpan.
            if (recentOnly && !summary.containsKey(id) && !saved.contains(id)) continue;
            // A contact stays if the query is a substring of its display name or of its username.
            if (!q.isEmpty()
                    && !Contacts.name(p).toLowerCase(Locale.ROOT).contains(q)
                    && !Json.str(p, "username").toLowerCase(Locale.ROOT).contains(q)) continue;
            shown.add(p);
        }
        // Yang disematkan di atas; lainnya menurut pesan terakhir.
        if (recentOnly) {
            // Pinned chats come before unpinned ones. Within each group, a higher id of the last
            // message sorts first, and chats with no message use -1, so they sink to the end.
            // Example: last ids 40 and 55 give Long.compare(55, 40) > 0, so the chat at 55 comes
            // first.
            shown.sort((a, b) -> {
                boolean pa = DmState.pinned(Json.num(a, "id")), pb = DmState.pinned(Json.num(b, "id"));
                if (pa != pb) return pa ? -1 : 1;
                Last la = summary.get(Json.num(a, "id")), lb = summary.get(Json.num(b, "id"));
                long ta = la == null ? -1 : Json.num(la.msg, "id");
                long tb = lb == null ? -1 : Json.num(lb.msg, "id");
                return Long.compare(tb, ta);
            });
        }

        // A query takes priority: it shows "dm.nomatch" with the search icon. Otherwise the
        // message depends on the current chip.
        if (shown.isEmpty()) {
            list.addView(Ui.empty(c, q.isEmpty() ? "private_chat" : "search",
                    t(!q.isEmpty() ? "dm.nomatch"
                            : recentOnly ? "dm.norecent" : "dm.none")));
            return;
        }
        long me = AppState.userId();

        for (JSONObject contact : shown) {
            final long id = Json.num(contact, "id");
            final Last last = summary.get(id);
            final boolean picked = selected.contains(id);

            // Baris: avatar + (di mode pilih) tanda centang, nama, pesan terakhir.
            LinearLayout row = Ui.pad(Ui.row(c), 20, 12, 16, 12);
            row.setMinimumHeight(Ui.dp(72));
            // Keeps TEXT's RGB and replaces its alpha with 0x14, because & binds tighter than |.
            // Example: 0xFF202020 becomes 0x14202020, a faint tint.
            if (picked) row.setBackgroundColor(Theme.TEXT & 0x00FFFFFF | 0x14000000);

            // Foto 46dp dengan bulatan presensi, atau tanda centang saat dipilih.
            FrameLayout picCell = new FrameLayout(c);
            ImageView av = Ui.avatar(c, Json.str(contact, "avatar"), null, Contacts.name(contact), 46);
            picCell.addView(av, new FrameLayout.LayoutParams(Ui.dp(46), Ui.dp(46)));
            // Mode pilih mengganti indikator presensi dengan tanda centang.
            if (!picked) PresenceDot.attach(picCell, 46, id, Theme.BG);
            if (picked) {
                FrameLayout badge = new FrameLayout(c);
                badge.setBackground(Ui.shape(Theme.PRIMARY, 11, Theme.BG, 2));
                badge.addView(Ui.icon(c, "check", 13, Theme.ON_PRIMARY), new FrameLayout.LayoutParams(
                        Ui.dp(13), Ui.dp(13), Gravity.CENTER));
                // A 22dp round check badge pinned to the bottom-end corner of the 46dp photo.
                picCell.addView(badge, new FrameLayout.LayoutParams(Ui.dp(22), Ui.dp(22),
                        Gravity.END | Gravity.BOTTOM));
            }
            // Tap foto: di mode pilih memilih baris, selain itu buka popup.
            av.setOnClickListener(x -> {
                // In selection mode a photo tap selects like a row tap; otherwise it opens the
                // photo popup.
                if (selecting) toggle(id); else photoPopup(contact, id);
            });
            av.setContentDescription(t("Lihat profil"));
            row.addView(picCell, Ui.lp(Ui.dp(46), Ui.dp(46)));

            LinearLayout texts = Ui.col(c);
            texts.setPadding(Ui.dp(14), 0, Ui.dp(8), 0);
            // The name is bold only when the chat has unread messages.
            texts.addView(Ui.text(c, Contacts.name(contact), 16, Theme.TEXT, last != null && last.unread > 0));

            // Baris pratinjau: ganti jadi "sedang mengetik…"; kalau tak ada yang mengetik
            // dan kolom komposer belum terkirim, pamerkan draf alih-alih pesan terakhir.
            CharSequence second = last != null
                    ? (Json.num(last.msg, "sender_id") == me ? t("Kamu: ") : "")
                        + ChatKit.parse(Json.str(last.msg, "body")).text.replace('\n', ' ')
                    : ("owner".equals(Json.str(contact, "role")) ? t("Owner")
                        : "@" + Json.str(contact, "username"));
            boolean typing = Live.isTyping(id);
            String draft = Drafts.get("dm_" + id).trim();
            if (!typing && !draft.isEmpty()) {
                SpannableString s = new SpannableString(
                        t("Draf: ") + draft.replace('\n', ' '));
                // Only the "Draf: " prefix is coloured green; the span ends at that prefix's
                // length.
                s.setSpan(new ForegroundColorSpan(
                        Theme.dark ? 0xFF4ADE80 : 0xFF1E8E3E), 0, t("Draf: ").length(),
                        0);
                second = s;
            }
            if (typing) second = t("sedang mengetik…");
            TextView prev = Ui.muted(c, second);
            if (typing) prev.setTextColor(Theme.TAB_PILL_ICON);
            prev.setSingleLine(true);
            prev.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(prev);
            row.addView(texts, Ui.weight(1));

            LinearLayout meta = Ui.col(c);
            meta.setGravity(Gravity.END);
            // Ikon bisu dan waktu dalam satu baris.
            LinearLayout metaRow = Ui.row(c);
            metaRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            if (DmState.muted(id))
                metaRow.addView(Ui.icon(c, "bell_off", 14, Theme.MUTED), Ui.lp(Ui.dp(14), Ui.dp(14)));
            if (last != null) {
                TextView time = Ui.small(c, Strings.when(last.msg.opt("created_at")));
                time.setPadding(Ui.dp(4), 0, 0, 0);
                metaRow.addView(time);
            }
            // The meta row is added only when it holds the mute icon or a time, so it leaves no
            // gap when empty.
            if (metaRow.getChildCount() > 0) meta.addView(metaRow);
            // Pin hanya tampil saat tidak ada hitungan belum dibaca.
            if (recentOnly && DmState.pinned(id) && (last == null || last.unread == 0)) {
                LinearLayout.LayoutParams pp = Ui.lp(Ui.dp(16), Ui.dp(16));
                pp.gravity = Gravity.END;
                pp.topMargin = Ui.dp(6);
                meta.addView(Ui.icon(c, "pin", 16, Theme.MUTED), pp);
            }
            // The unread counter replaces the pin icon; see the condition above.
            if (last != null && last.unread > 0) {
                TextView n = Ui.counter(c, last.unread);
                LinearLayout.LayoutParams np = Ui.lp(Ui.WRAP, Ui.WRAP);
                np.gravity = Gravity.END;
                np.topMargin = Ui.dp(4);
                meta.addView(n, np);
            }
            row.addView(meta);

            // In selection mode a tap toggles the row; otherwise it opens the thread, which also
            // saves the contact.
            Ui.clickable(row, () -> {
                if (selecting) toggle(id); else openThread(id);
            });
            // Tekan lama masuk mode pilih sekaligus memilih.
            row.setOnLongClickListener(x -> {
                x.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                // The first long press starts a fresh selection, clearing any leftovers. If
                // selection mode is already on, a long press toggles, so it can also unselect a
                // picked row.
                if (!selecting) { selecting = true; selected.clear(); }
                toggle(id);
                return true;
            });
            // Tekan lama pada foto sama dengan tekan lama pada baris.
            av.setOnLongClickListener(x -> row.performLongClick());

            list.addView(row);
        }
    }

    /**
     * Per-chat summary: the message used as the preview, and how many messages sent to me are
     * unread.
     */
    private static final class Last { JSONObject msg; int unread; }

    /**
     * Saving keeps the contact in "Percakapan" even before any message exists.
     */
    private void openThread(long with) {
        Contacts.save(with);   // tetap tampil di "Percakapan"
        open("messages/thread", Json.of("with", with));
    }

    /** "+" → pilih pemain untuk memulai chat. */
    private void picker() {
        // Lists every contact, filtered by its own search box, and opening a row starts a thread.
        Context c = ctx();
        JSONArray users = Contacts.all();
        // With no contacts cached, an offline guard aborts. Otherwise the dialog opens even when
        // empty, and the contacts are fetched below.
        if (users.length() == 0 && !Net.guard("memuat kontak")) return;

        LinearLayout body = Ui.pad(Ui.col(c), 8, 4, 8, 0);
        Ui.SearchBox sb = Ui.search(c, t("dm.search"));
        // A padded wrapper is added first, and the search box goes inside it as its child 0.
        body.addView(Ui.pad(Ui.col(c), 14, 0, 14, 8));
        ((LinearLayout) body.getChildAt(0)).addView(sb);

        LinearLayout mount = Ui.col(c);
        // The results scroll in a fixed 360dp height, so the dialog does not resize as the filter
        // changes.
        body.addView(Ui.scroll(c, mount), Ui.lpw(Ui.dp(360)));

        // A one-element array lets the row lambdas reach the dialog, which is created only after
        // the first draw. Rows read dlg[0] only when tapped, and by then it has been assigned.
        final AlertDialog[] dlg = new AlertDialog[1];
        Runnable draw = () -> {
            mount.removeAllViews();
            String q = sb.text().trim().toLowerCase(Locale.ROOT);
            int shown = 0;
            for (JSONObject p : Json.list(Contacts.all())) {
                if (!q.isEmpty()
                        && !Contacts.name(p).toLowerCase(Locale.ROOT).contains(q)
                        && !Json.str(p, "username").toLowerCase(Locale.ROOT).contains(q)) continue;
                shown++;
                final long id = Json.num(p, "id");

                LinearLayout row = Ui.pad(Ui.row(c), 14, 8, 14, 8);
                row.addView(Ui.avatar(c, Json.str(p, "avatar"), null, Contacts.name(p), 36));
                LinearLayout texts = Ui.col(c);
                texts.setPadding(Ui.dp(12), 0, 0, 0);
                texts.addView(Ui.body(c, Contacts.name(p)));
                texts.addView(Ui.small(c, "@" + Json.str(p, "username")));
                row.addView(texts, Ui.weight(1));
                // Switches to the "Percakapan" chip so the contact, now saved by openThread, is
                // visible when the user returns.
                Ui.clickable(row, () -> { dlg[0].dismiss(); recentOnly = true; paintChips(); openThread(id); });
                mount.addView(row);
            }
            // The empty state is shown both when no contact matches and when the list is still
            // loading.
            if (shown == 0) mount.addView(Ui.empty(c, "users", t("dm.pick.empty")));
        };
        sb.edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int d) { }
            public void onTextChanged(CharSequence s, int a, int b, int d) { }
            public void afterTextChanged(Editable s) { draw.run(); }
        });
        draw.run();

        dlg[0] = Ui.custom(c, t("Tambah kontak"), body, null, null);
        // An empty contact list is fetched here while the dialog is already showing, and the
        // picker is drawn again when it arrives.
        if (users.length() == 0) Api.get("/api/contacts", new Api.Cb(this) {   // kalau daftar belum ada, tarik dulu
            // Updates the contact store, the inbox list and the open picker in one go.
            @Override public void ok(JSONObject r) { Contacts.setAll(Json.arr(r, "items")); render(); draw.run(); }
            @Override public void fail(Exception e) { }
        });
    }
}
