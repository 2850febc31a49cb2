/*
 * Shows a one-to-one direct message conversation with the peer whose id comes from the screen args
 * under "with". build creates the views and draws the cached messages at once. onShow starts
 * polling and the Live listeners; each load then replaces the message list, refreshes the pinned
 * banner, plays a cue for new incoming messages, counts unread messages once, redraws and marks
 * messages read. Outgoing replies first go into a static per-peer outbox, so pending or failed
 * replies outlive this screen until the server accepts them. render skips redrawing when a
 * signature string matches lastSig, so any change that only affects presentation clears lastSig
 * first. Search mode, multi-select through MsgSelect and the overflow menu all reuse the same
 * header container and the same redraw path.
 */
package id.my.vertasplay.app.messages;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import id.my.vertasplay.app.App;
import id.my.vertasplay.app.MainActivity;
import id.my.vertasplay.app.VoiceCues;
import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.ApiException;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Live;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Poller;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.notifications.Notifier;
import id.my.vertasplay.app.ui.ChatKit;
import id.my.vertasplay.app.ui.ChatTheme;
import id.my.vertasplay.app.ui.MsgSelect;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.PresenceDot;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.TypingDots;
import id.my.vertasplay.app.ui.Ui;
import id.my.vertasplay.app.voice.VoiceScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Chat pribadi dengan satu lawan bicara. */
public class ThreadScreen extends Screen {

    /**
     * Peer user id, read from args in build; load does nothing while it is zero or negative.
     */
    private long with;
    /**
     * Server messages stored newest-first, from the cache or the last load; render treats null as
     * still loading.
     */
    private JSONArray items;
    /**
     * Containers that are emptied and refilled in place by renderHead, renderBars and render.
     */
    private LinearLayout headBox, bars, thread, blockBar;
    private ScrollView scroll;
    private ChatKit.Composer composer;
    /**
     * Signature of the last drawn content; setting it to "" forces the next render to redraw even
     * if the data is unchanged.
     */
    private String draft = "", lastSig = "";
    private ChatTheme theme = ChatTheme.get("vertas");
    /**
     * searching swaps the header for the search bar; jumpUnread is a one-shot flag that makes the
     * first render after opening scroll to the unread divider.
     */
    private boolean searching, jumpUnread;
    private int unreadCount;
    private TextView counter;
    private String query = "";
    /**
     * Ids of messages whose displayed text contains the query, ordered oldest to newest; cur
     * indexes into this list and is -1 when there is no current match.
     */
    private final java.util.List<String> matches = new java.util.ArrayList<>();
    private int cur = -1;
    /**
     * Message id to bubble view, cleared and refilled on every render; search scrolling and jumpTo
     * look views up here, and pending outbox bubbles are not added.
     */
    private final Map<String, View> shown = new HashMap<>();

    /** keadaan pilihan banyak pesan */
    private MsgSelect select;

    /**
     * Reloads without scrolling on each tick; started in onShow and stopped in onHide and
     * onDestroy.
     */
    private final Poller poller = new Poller(12000, () -> load(false));
    /** pembaruan dari Live -> tarik pesan baru dari server */
    private final Runnable live = () -> { if (isVisible()) load(false); };
    /** status mengetik berubah -> gambar ulang bar atas dan isi */
    private final Runnable typingChanged = () -> { if (isVisible() && !searching) { renderHead(); render(false); } };

    @Override public boolean tabs() { return false; }

    /** Balasan yang BELUM sampai ke server. Bertahan walau layar ditutup.
     *  Disimpan per lawan bicara. */
    private static final Map<Long, java.util.List<Out>> OUTBOX = new java.util.HashMap<>();
    /**
     * Returns the list for the current peer, creating and storing it on first use, so it must run
     * after build has set with.
     */
    private java.util.List<Out> outbox() {
        java.util.List<Out> l = OUTBOX.get(with);
        if (l == null) { l = new ArrayList<>(); OUTBOX.put(with, l); }
        return l;
    }

    /** satu balasan keluar yang masih menunggu terkirim (-2), atau gagal (-3) */
    private static final class Out {
        /**
         * "out-" plus System.nanoTime(); it doubles as the temporary bubble's messageId, which is
         * how failed() finds the entry again.
         */
        final String key;
        final String body;
        /** waktu balasan dibuat */
        final long at = System.currentTimeMillis();
        /**
         * Starts as SENDING; deliver sets FAILED when offline or when the request fails, and "Coba
         * lagi" sets it back to SENDING.
         */
        int state = ChatKit.Msg.SENDING;
        Out(String k, String b) { key = k; body = b; }
    }

    /** id pesan masuk terbaru dari lawan bicara; -1 = belum diketahui */
    private long lastIncoming = -1;

    /** pendengar aksi pada balon */
    private final ChatKit.Actions actions = new ChatKit.Actions() {
        // A failed pending bubble opens the retry/delete dialog, a sending one ignores the tap,
        // and every other bubble, including incoming ones whose readState is never set, toggles
        // selection.
        @Override public void menu(ChatKit.Msg m) {
            if (m.readState == ChatKit.Msg.FAILED) failed(m);
            else if (m.readState != ChatKit.Msg.SENDING) select.toggle(m);
        }
        // Replying is disabled while the peer is blocked.
        @Override public void reply(ChatKit.Msg m) { if (!DmState.blocked(with)) composer.setReply(m); }
        @Override public boolean selecting() { return select != null && select.active(); }
        @Override public void hideTranslation(ChatKit.Msg m) { select.hideTranslation(m); }
        // The voice screen reads the static pendingJoin after the navigator opens tab 1 with
        // "voice".
        @Override public void joinVoice(long id) {
            VoiceScreen.pendingJoin = id;
            Navigator.openInTab(1, "voice", null);
        }
        // If no outbox entry for the current peer has this key, for example because it was already
        // delivered, the dialog is not shown.
        @Override public void failed(ChatKit.Msg m) {
            // balasan keluar yang gagal: pilih coba lagi atau hapus
            Out o = null;
            for (Out x : outbox()) if (x.key.equals(m.messageId)) o = x;
            if (o == null) return;
            java.util.List<String> items = new java.util.ArrayList<>();
            items.add(t("Coba lagi"));
            items.add(t("Hapus pesan"));
            Out fail = o;
            // Choice 0 retries the same entry after redrawing it as sending and scrolling down;
            // any other choice drops it from the outbox and redraws.
            Ui.choose(ctx(), t("Gagal terkirim"), items, i -> {
                if (i == 0) {
                    fail.state = ChatKit.Msg.SENDING;
                    render(true);
                    deliver(fail);
                } else {
                    outbox().remove(fail);
                    render(false);
                }
            });
        }
    };

    /**
     * Falls back to "…" until the contact is known; load fetches contacts and rebuilds once the
     * peer appears.
     */
    private String name() {
        JSONObject c = Contacts.find(with);
        return c == null ? "…" : Contacts.name(c);
    }

    /** pesan yang disembunyikan di perangkat ini (dm_hidden_<id>) */
    private String hiddenKey() { return "dm_hidden_" + AppState.userId(); }
    /**
     * Parses the JSON array stored in prefs and returns a new mutable set; a parse error yields an
     * empty set. askDelete adds to this set and writes it back.
     */
    private java.util.Set<String> hidden() {
        java.util.Set<String> set = new java.util.HashSet<>();
        try {
            JSONArray a = new JSONArray(Prefs.str(hiddenKey(), "[]"));
            for (int i = 0; i < a.length(); i++) set.add(a.optString(i));
        } catch (Exception e) { /* anggap belum ada */ }
        return set;
    }

    /**
     * items and select are only created when null, so a rebuild, for example after a theme change,
     * keeps the loaded messages and the current selection.
     */
    @Override protected View build(Context c) {
        with = Json.num(args, "with");
        if (items == null) items = Cache.arr("dm_" + with);
        if (select == null) select = new MsgSelect(selHost);

        LinearLayout page = root(c);
        page.addView(headBox = Ui.col(c));
        page.addView(bars = Ui.col(c));

        scroll = Ui.scroll(c, thread = Ui.pad(Ui.col(c), 0, 8, 0, 8));
        // The theme is read per chat key "dm_" + peer id, so each conversation can have its own
        // wallpaper and colours.
        theme = ChatTheme.of("dm_" + with);
        LinearLayout body = Ui.col(c);
        body.setBackground(theme.wallpaper(c));
        body.addView(scroll, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
        page.addView(body, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));

        (composer = new ChatKit.Composer(c, t("dm.hint"), 2000).theme(theme).draft("dm_" + with))
                    .onSend(this::send);
        // kabari lawan bicara saat mulai atau berhenti mengetik
        composer.edit.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c2) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c2) {}
            // Non-blank text sends a typing ping; text that is blank after trimming sends a stop.
            @Override public void afterTextChanged(android.text.Editable s) {
                typingPing(s.toString().trim().isEmpty());
            }
        });
        body.addView(composer, Ui.lpw(Ui.WRAP));
        blockBar = Ui.pad(Ui.col(c), 20, 14, 20, 16);
        page.addView(blockBar, Ui.lpw(Ui.WRAP));

        lastSig = "";   // data dari cache - wajib di-render walau sama dengan kunci lama
        renderHead();
        renderBars();
        // tampilkan isi cache dulu sebelum jaringan menjawab
        render(true);
        return page;
    }

    /** Kasih tahu lawan bicara kita sedang mengetik - paling sering 3 detik sekali,
     *  hanya kalau layar ini dan aplikasi di depan. stop = berhenti mengetik. */
    private long typingPingAt;
    /**
     * Throttles typing pings: with keystrokes at 0, 1000 and 3500 ms, only the ones at 0 and 3500
     * reach the server. A start ping needs this screen and the app in front, while a stop ping is
     * sent even when hidden; both need the network.
     */
    private void typingPing(boolean stop) {
        if (DmState.blocked(with)) return;
        if ((!stop && (!isVisible() || !MainActivity.visible)) || !Net.online()) return;
        long now = System.currentTimeMillis();
        if (!stop && now - typingPingAt < 3000) return;
        // "berhenti" tanpa ketikan sebelumnya tidak perlu dikirim
        if (stop && typingPingAt == 0) return;
        // Clearing to 0 on stop also lets the next keystroke ping at once instead of waiting out
        // the 3-second window.
        typingPingAt = stop ? 0 : now;
        org.json.JSONObject body = stop ? Json.of("to", with, "stop", true) : Json.of("to", with);
        // Both results are ignored; a lost ping only affects the peer's indicator.
        Api.post("/api/messages/typing", body, new Api.Cb() {
            public void ok(JSONObject r) {}
            public void fail(Exception e) {}
        });
    }

    /**
     * unreadPending makes the first successful load count unread messages before markRead changes
     * them; load(true) also scrolls to the bottom.
     */
    @Override public void onShow() {
        // hitung pesan belum dibaca sekali saat layar dibuka
        unreadPending = true;
        unreadFrom = 0; unreadCount = 0;
        load(true);
        poller.start();
        DmState.load(this, this::renderBars);
        Live.listen(live);
        Live.listenTyping(typingChanged);
        // Telling Notifier which chat is open, and clearing its notifications, happens each time
        // the screen is shown.
        Notifier.openChat = with;
        Notifier.clearConversation(App.I, with); // hapus notifikasi percakapan ini
    }

    @Override public void onHide() {
        poller.stop();
        Live.unlisten(live);
        Live.unlistenTyping(typingChanged);
        // lastIncoming is reset so that the first load after reopening only records a baseline and
        // plays no sound for messages that arrived while away.
        typingPing(true); // berhenti mengetik begitu layar tak lagi di depan
        lastIncoming = -1; // patokan bunyi diambil ulang saat dibuka lagi
        // openChat is only cleared if it still points at this peer, so another chat's screen that
        // already claimed it is left alone.
        if (Notifier.openChat == with) Notifier.openChat = 0;
    }

    @Override public void onDestroy() { poller.stop(); Live.unlisten(live); }

    /**
     * Back first clears a selection, then cancels a pending reply or edit, then leaves search;
     * false lets the caller handle back normally.
     */
    @Override public boolean onBack() {
        if (select != null && select.active()) { select.clear(); return true; }
        if (composer != null && composer.editing() != null) { composer.clearReply(); return true; }
        if (searching) { exitSearch(); return true; }
        return false;
    }

    /** bar atas normal, bar cari, atau bar pilihan banyak - bergantian di field yang sama */
    private void renderHead() {
        // Called before build has created the views in some paths, so it returns quietly until
        // headBox exists.
        if (headBox == null) return;
        Context c = ctx();
        headBox.removeAllViews();

        // Selection mode shows the MsgSelect bar instead of the normal or search header.
        if (select != null && select.active()) {
            headBox.addView(select.bar(c));
            headBox.addView(Ui.divider(c));
            return;
        }

        LinearLayout head = Ui.pad(Ui.row(c), 4, 6, 4, 6);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setMinimumHeight(Ui.dp(56));

        if (!searching) {
            JSONObject peer = Contacts.find(with);
            String title = name();
            head.addView(Ui.iconButton(c, "back", t("Kembali"), () -> close()));

            // avatar + nama; ketuk untuk membuka profil
            LinearLayout mid = Ui.row(c);
            mid.setGravity(Gravity.CENTER_VERTICAL);
            mid.addView(PresenceDot.wrap(c, Ui.avatar(c, peer == null ? null : Json.str(peer, "avatar"), null, title, 36),
                    36, with));
            LinearLayout word = Ui.col(c);
            word.setPadding(Ui.dp(10), 0, Ui.dp(8), 0);
            word.addView(Ui.h3(c, title));
            // While the peer is typing, the typing label replaces the role or username subtitle.
            if (Live.isTyping(with)) {
                // lawan bicara sedang mengetik -> sebut di bawah nama
                TextView wrote = Ui.small(c, t("sedang mengetik…"));
                wrote.setTextColor(Theme.TAB_PILL_ICON);
                word.addView(wrote);
            } else if (peer != null)
                word.addView(Ui.small(c, "owner".equals(Json.str(peer, "role"))
                    ? t("Owner komunitas") : "@" + Json.str(peer, "username")));
            mid.addView(word, Ui.weight(1));
            Ui.clickable(mid, this::openProfile);
            mid.setContentDescription(t("Lihat profil"));
            head.addView(mid, Ui.weight(1));
            // A muted chat shows a bell-off icon, which is one reason renderBars redraws the
            // header after DmState changes.
            if (DmState.muted(with))
                head.addView(Ui.icon(c, "bell_off", 18, Theme.MUTED), Ui.lp(Ui.dp(18), Ui.dp(18)));

            // masukan jadi ikon; aksi lain di menu tiga-titik
            head.addView(Ui.iconButton(c, "feedback", t("fb.title"),
                () -> open("help/feedback", Json.of("screen", "chat pribadi", "with", with))));
            head.addView(Ui.iconButton(c, "more", t("Lainnya"), this::menu));
        } else {
            head.addView(Ui.iconButton(c, "close", t("Tutup"), this::exitSearch));
            android.widget.EditText edit = new android.widget.EditText(c);
            edit.setHint(t("dm.search.hint"));
            edit.setTextColor(Theme.TEXT);
            edit.setHintTextColor(Theme.MUTED);
            edit.setTextSize(16);
            edit.setSingleLine(true);
            edit.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            edit.setBackground(null);
            edit.setText(query);
            edit.setSelection(query.length());
            edit.addTextChangedListener(new android.text.TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int cc) {}
                public void onTextChanged(CharSequence s, int a, int b, int cc) {}
                public void afterTextChanged(android.text.Editable s) {
                    // The search runs on every text change; the keyboard search action below only
                    // hides the keyboard.
                    query = s.toString();
                    runSearch();
                }
            });
            edit.setOnEditorActionListener((v, a, e) -> { Ui.hideKeyboard(v); return true; });
            head.addView(edit, Ui.weight(1));
            // A new counter view is created on each search-header redraw, and updateCounter at the
            // end fills it for the current query.
            counter = Ui.small(c, "");
            counter.setPadding(Ui.dp(6), 0, Ui.dp(2), 0);
            head.addView(counter);
            head.addView(Ui.iconButton(c, "chevron_up", t("Sebelumnya"), () -> step(-1)));
            head.addView(Ui.iconButton(c, "chevron_down", t("Berikutnya"), () -> step(1)));
            // kolom cari langsung fokus dan keyboard muncul
            edit.post(() -> {
                edit.requestFocus();
                android.view.inputmethod.InputMethodManager im = c.getSystemService(android.view.inputmethod.InputMethodManager.class);
                if (im != null) im.showSoftInput(edit, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
            });
            updateCounter();
        }

        headBox.addView(head);
        headBox.addView(Ui.divider(c));
    }

    /** Strip di atas pesan: timer chat, pesan yang disematkan, dan bar blokir
     *  yang menggantikan kolom ketik. */
    private void renderBars() {
        // Returns quietly until build has created the bars container.
        if (bars == null) return;
        Context c = ctx();
        bars.removeAllViews();
        long sec = DmState.timer(with);
        // The timer strip only appears for a positive timer; tapping it opens the timer chooser.
        if (sec > 0) {
            LinearLayout row = Ui.pad(Ui.row(c), 16, 8, 16, 8);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundColor(Theme.SURFACE);
            row.addView(Ui.icon(c, "timer", 16, Theme.MUTED), Ui.lp(Ui.dp(16), Ui.dp(16)));
            // Shows "Kamu" when the signed-in user set the timer, otherwise the peer's name.
            String who = DmState.timerBy(with) == AppState.userId() ? t("Kamu") : name();
            TextView lbl = Ui.small(c, t("dm.timer.on", DmState.timerLabel(sec), who));
            lbl.setPadding(Ui.dp(8), 0, 0, 0);
            row.addView(lbl, Ui.weight(1));
            Ui.clickable(row, this::chooseTimer);
            bars.addView(row);
        }
        final JSONObject pin = this.pinned;
        if (pin != null) {
            final long pinId = Json.num(pin, "id");
            String who = Json.num(pin, "sender_id") == AppState.userId() ? t("Kamu") : name();
            // The banner jumps to the pinned message when tapped; the unpin action is passed as
            // null while blocked, so it is not offered.
            bars.addView(MsgSelect.pinBanner(c, theme, who, Json.str(pin, "body"),
                () -> jumpTo(String.valueOf(pinId)),
                DmState.blocked(with) ? null : () -> setPin(pinId, false)));
            bars.addView(Ui.divider(c));
        }
        // Blocking hides the composer and shows the block bar with an unblock button; unblocking
        // reverses both.
        final boolean blocked = DmState.blocked(with);
        composer.setVisibility(blocked ? View.GONE : View.VISIBLE);

        blockBar.removeAllViews();
        blockBar.setVisibility(blocked ? View.VISIBLE : View.GONE);
        if (blocked) {
            blockBar.addView(Ui.divider(c));
            TextView note = Ui.muted(c, t("dm.blockbar", name()));
            note.setGravity(Gravity.CENTER);
            Ui.add(blockBar, note, 12);
            Ui.add(blockBar, Ui.outline(c, t("Buka blokir"), () -> setBlocked(false)), 10);
        }
        if (!searching) renderHead();   // pin/blokir berubah -> state menu berubah
    }

    /** pesan yang disematkan dan tanda tangannya, untuk tahu kapan bar perlu digambar ulang */
    private JSONObject pinned;
    /**
     * Signature of the current pin as id plus body hash, for example id 42 with body "hi" gives
     * "42:3329"; only a change in either one redraws the bars.
     */
    private String pinSig = "";
    /**
     * Does nothing offline or without a peer id; the optional focus arg is forwarded so the server
     * can include that message.
     */
    private void load(boolean scrollBottom) {
        if (!Net.online() || with <= 0) return;
        String focus = Json.str(args, "focus");   // pesan yang perlu disorot
        Api.get("/api/messages?with=" + with
            + (focus.isEmpty() ? "" : "&focus=" + Api.q(focus)),
            new Api.Cb(this) {
            public void ok(JSONObject r) {
                // The whole list is replaced and cached, so pending outbox entries are the only
                // messages kept outside it.
                items = Json.arr(r, "items");
                Cache.put("dm_" + with, items);

                JSONObject p = r.optJSONObject("pinned");
                String sig = p == null ? "" : Json.str(p, "id") + ":" + Json.str(p, "body").hashCode();
                if (!sig.equals(pinSig)) { pinSig = sig; pinned = p; renderBars(); }

                // bunyi kalau ada pesan MASUK BARU dari lawan bicara sejak tarikan
                // terakhir, selama layar dan aplikasi di depan
                long newestFromOther = 0;
                for (JSONObject m : Json.list(items))
                    if (Json.num(m, "sender_id") == with)
                        newestFromOther = Math.max(newestFromOther, Json.num(m, "id"));
                if (lastIncoming >= 0 && newestFromOther > lastIncoming
                        && isVisible() && MainActivity.visible)
                    VoiceCues.chat(App.I);
                if (isVisible()) lastIncoming = newestFromOther;

                // pesan belum dibaca: hitung begitu percakapan terbuka, sebelum ditandai dibaca
                if (unreadPending && isVisible()) {
                    unreadPending = false;
                    long me = AppState.userId();
                    unreadFrom = 0; unreadCount = 0;
                    for (JSONObject m : Json.list(items)) {
                        if (Json.num(m, "recipient_id") != me || Json.bool(m, "is_read")) continue;
                        unreadCount++;
                        long id = Json.num(m, "id");
                        if (unreadFrom == 0 || id < unreadFrom) unreadFrom = id;
                    }
                    jumpUnread = unreadCount > 0;
                }

                // recheck is false so a poll keeps the same current match if it still exists.
                if (searching) collectMatches(false);
                // Scrolling is suppressed in search mode so the view stays on the current match.
                render(scrollBottom && !searching);
                markRead();
            }
            // Only loads that asked to scroll, on show and after sending, report errors; silent
            // poll failures wait for the next tick.
            public void fail(Exception e) { if (scrollBottom) Ui.snack(Api.message(e)); }
        });
        // kontak baru: kalau belum ada di daftar, ambil nama aslinya sekalian
        if (Contacts.find(with) == null)
            Api.get("/api/contacts", new Api.Cb(this) {
                public void ok(JSONObject r) {
                    Contacts.setAll(Json.arr(r, "items"));
                    if (Contacts.find(with) != null) rebuild();
                }
                public void fail(Exception e) {}
            });
    }

    /** tandai pesan lawan bicara yang belum dibaca sebagai sudah dibaca */
    private void markRead() {
        // Marks read only when this screen and the app are both in front, and posts only if some
        // message addressed to me is unread; success refreshes the app-wide unread counts.
        if (!isVisible() || !MainActivity.visible) return; // baru kalau benar-benar di depan mata
        long me = AppState.userId();
        boolean any = false;
        for (JSONObject m : Json.list(items))
            if (Json.num(m, "recipient_id") == me && !Json.bool(m, "is_read")) { any = true; break; }
        if (!any) return;
        Api.post("/api/messages/read", Json.of("sender_id", with), new Api.Cb(this) {
            public void ok(JSONObject r) { AppState.refresh(); } // perbarui angka belum dibaca
            public void fail(Exception e) {}
        });
    }

    /** id pesan belum dibaca paling lama (letak pembatas), dan perlu-tidaknya dihitung ulang */
    private long unreadFrom;
    private boolean unreadPending;

    /**
     * Builds a signature from the item count, the newest id, the read count, outbox keys and
     * states, typing, the divider id, the edit and read times, and the selection. For example, 3
     * items with newest id "88" and 2 read start as "3:88:2".
     */
    private void render(boolean scrollDown) {
        if (thread == null) return;

        // tanda tangan isi; sama dengan sebelumnya = tak perlu gambar ulang
        int readCount = 0;
        if (items != null)
            for (JSONObject m : Json.list(items))
                if (Json.bool(m, "is_read")) readCount++;
        String sig = items == null ? "" : items.length() + ":"
                + (items.length() > 0 ? Json.str(items.optJSONObject(0), "id") : "") + ":" + readCount;
        for (Out o : outbox()) sig += "|" + o.key + o.state;
        sig += (Live.isTyping(with) ? "|typing" : "") + "|u" + unreadFrom;
        if (items != null) { int ed = 0; for (JSONObject m : Json.list(items)) ed += Json.str(m, "edited_at").hashCode() + Json.str(m, "read_at").length(); sig += "|e" + ed; }
        if (select != null) sig += "|s" + select.sig();
        if (sig.equals(lastSig) && !scrollDown) return;   // polling tak perlu menggambar ulang
        // posisi gulir dibaca sebelum isi digambar ulang
        boolean snap = (scrollDown || ChatKit.nearBottom(scroll)) && !searching;
        lastSig = sig;
        Context c = ctx();
        thread.removeAllViews();
        shown.clear();

        if (items == null) {
            thread.addView(Ui.empty(c, "clock", t("dm.loading")));
            return;
        }
        if (items.length() == 0) {
            thread.addView(Ui.empty(c, "chat", t("dm.empty")));
            return;
        }
        long me = AppState.userId();
        // items tersimpan terbaru-dulu; digambar dari belakang supaya kronologis
        java.util.List<JSONObject> all = Json.list(items);

        String focus = Json.str(args, "focus");     // pesan yang perlu disorot
        // Messages hidden with "Hapus untuk saya" are skipped in the drawn thread, so the day
        // chips reflect only visible messages.
        java.util.Set<String> gone = hidden();
        JSONObject peer = Contacts.find(with);
        String peerName = peer == null ? "" : Contacts.name(peer);
        // Id of the current search match, which gets a stronger highlight than the other matches.
        String current = (searching && cur >= 0 && cur < matches.size()) ? matches.get(cur) : null;

        View jump = null;
        View focused = null;
        String lastDay = null;
        // Walks the list from its end because items are stored newest-first, so bubbles are added
        // oldest to newest.
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject m = all.get(i);
            // "Hapus untuk saya" cuma sembunyi di perangkat ini
            if (gone.contains(Json.str(m, "id"))) continue;
            String day = Strings.day(m.opt("created_at"));
            // A day chip is added whenever the day changes from the previous drawn message; an
            // empty day string adds no chip.
            if (!day.isEmpty() && !day.equals(lastDay)) {
                thread.addView(ChatKit.dayChip(c, day, theme));
                lastDay = day;
            }
            // pembatas pesan belum dibaca
            if (unreadFrom > 0 && Json.num(m, "id") == unreadFrom && !searching) {
                jump = ChatKit.unreadChip(c, unreadCount, theme);
                thread.addView(jump);
            }
            ChatKit.Msg msg = new ChatKit.Msg();
            msg.messageId = Json.str(m, "id");
            msg.mine = Json.num(m, "sender_id") == me;
            msg.name = msg.mine ? AppState.displayName()
                                : (peerName.isEmpty() ? Json.str(m, "sender") : peerName);
            msg.time = Strings.clock(m.opt("created_at"));
            msg.raw = Json.str(m, "body");
            msg.at = Json.str(m, "created_at");
            msg.editedAt = Json.str(m, "edited_at");
            msg.readAt = Json.str(m, "read_at");
            // Only own messages get a read state: 1 if read, 0 if not; incoming messages keep the
            // default.
            if (msg.mine) msg.readState = Json.bool(m, "is_read") ? 1 : 0;
            select.decorate(msg);
            View bubble = ChatKit.bubble(c, msg, false, actions, theme);
            if (searching && matches.contains(msg.messageId))
                bubble.setBackgroundColor(Theme.WARNING & 0x00FFFFFF
                        | (msg.messageId.equals(current) ? 0x55000000 : 0x1E000000));
            else if (focus.equals("message-" + msg.messageId)) {
                bubble.setBackgroundColor(Theme.WARNING & 0x00FFFFFF | 0x22000000);
                focused = bubble;
            }
            shown.put(msg.messageId, bubble);
            thread.addView(bubble);
        }

        // balasan keluar yang masih menunggu jaringan atau sudah gagal
        for (Out o : outbox()) {
            if (!t("Hari ini").equals(lastDay)) {
                thread.addView(ChatKit.dayChip(c, t("Hari ini"), theme));
                lastDay = t("Hari ini");
            }
            ChatKit.Msg m = new ChatKit.Msg();
            m.messageId = o.key;
            m.mine = true;
            m.name = AppState.displayName();
            m.time = Strings.t(o.state == ChatKit.Msg.FAILED ? "Gagal terkirim" : "Mengirim…");
            m.raw = o.body;
            m.readState = o.state;
            thread.addView(ChatKit.bubble(c, m, false, actions, theme));
        }

        // indikator mengetik di bawah pesan terakhir
        if (Live.isTyping(with) && !searching) {
            LinearLayout indRow = Ui.pad(Ui.row(c), 12, 4, 12, 4);
            FrameLayout b = new FrameLayout(c);
            b.setBackground(Ui.shape(theme.otherBg, 14, 0, 0));
            b.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(12));
            b.addView(new TypingDots(c, theme.sub(false)), new FrameLayout.LayoutParams(Ui.dp(34), Ui.dp(14)));
            b.setContentDescription(t("sedang mengetik…"));
            indRow.addView(b);
            thread.addView(indRow);
        }

        // Scroll priority: search follows the current match; then the one-shot unread jump with a
        // 60 dp margin; then the focused message with an 80 dp margin, but only on a scrolling
        // load; otherwise the view snaps to the bottom if asked or if it was already near the
        // bottom.
        if (searching) { scrollToCurrent(); return; }   // mode cari: tetap ikut pilihan
        if (jump != null && jumpUnread) {               // sekali saja setelah membuka percakapan
            jumpUnread = false;
            final View target = jump;
            scroll.post(() -> scroll.scrollTo(0, Math.max(0, target.getTop() - Ui.dp(60))));
            return;
        }
        if (focused != null && scrollDown) {            // pesan yang diminta disorot
            final View target = focused;
            scroll.post(() -> scroll.smoothScrollTo(0, Math.max(0, target.getTop() - Ui.dp(80))));
            // Removing the arg also stops load from sending focus to the server again.
            args.remove("focus");   // jangan sorot ulang tiap kali kembali
            return;
        }
        if (snap) ChatKit.toBottom(scroll);
    }

    /* ---------------- Cari pesan / loncat ke hasil ---------------- */

    private void startSearch() {
        searching = true;
        query = "";
        matches.clear();
        cur = -1;
        renderHead();
    }

    private void exitSearch() {
        searching = false;
        query = "";
        matches.clear();
        cur = -1;
        if (headBox != null) Ui.hideKeyboard(headBox);
        renderHead();
        // Highlights do not change the content signature, so it is cleared to force the redraw
        // without them.
        lastSig = "";   // sorotan hasil cari harus hilang
        render(false);
    }

    /** Cari di pesan yang sudah dimuat, pada teks yang tampil.
     *  recheck = query berubah, mulai lagi dari hasil terakhir. */
    private void collectMatches(boolean recheck) {
        String was = cur >= 0 && cur < matches.size() ? matches.get(cur) : null;
        matches.clear();
        String q = query.trim().toLowerCase(java.util.Locale.ROOT);
        if (!q.isEmpty()) {
            if (items != null) {
                java.util.List<JSONObject> all = Json.list(items);
                java.util.Set<String> gone = hidden();
                for (int i = all.size() - 1; i >= 0; i--) {   // tampil: lama -> baru
                    JSONObject m = all.get(i);
                    String id = Json.str(m, "id");
                    if (gone.contains(id)) continue;
                    String shown = ChatKit.parse(Json.str(m, "body")).text.toLowerCase(java.util.Locale.ROOT);
                    if (shown.contains(q)) matches.add(id);
                }
            }
        }
        // cari baru mulai dari hasil terbaru = terakhir; kalau tidak, tetap di hasil yang sama
        if (matches.isEmpty()) cur = -1;
        else if (recheck || was == null || !matches.contains(was)) cur = matches.size() - 1;
        else cur = matches.indexOf(was);
        updateCounter();
    }

    /**
     * A query change restarts from the newest match and forces a redraw, since highlights are not
     * part of the signature.
     */
    private void runSearch() { collectMatches(true); lastSig = ""; render(false); }

    /**
     * Clamps rather than wraps: with 3 matches and cur at 2, stepping +1 stays at 2.
     */
    private void step(int by) {
        if (matches.isEmpty()) return;
        cur = Math.max(0, Math.min(matches.size() - 1, cur + by));
        updateCounter();
        lastSig = "";   // warna sorotan pindah, jadi isi berubah
        render(false);
    }

    /**
     * Shows for example "2/5" for the second of five matches, the no-result text for zero, and
     * nothing for a blank query.
     */
    private void updateCounter() {
        if (counter == null) return;
        if (query.trim().isEmpty()) { counter.setText(""); return; }
        counter.setText(matches.isEmpty() ? t("dm.search.none")
            : ((cur + 1) + "/" + matches.size()));
    }

    /**
     * Uses the shown map filled by the render that just finished, so it must be called after the
     * bubbles are added.
     */
    private void scrollToCurrent() {
        if (cur < 0 || cur >= matches.size()) return;
        View v = shown.get(matches.get(cur));
        if (v != null) scroll.post(() -> scroll.smoothScrollTo(0, Math.max(0, v.getTop() - Ui.dp(80))));
    }

    /* ---------------- menu lainnya ---------------- */

    private void menu() {
        // Labels and actions are kept in parallel lists so the chosen index runs the matching
        // action; the timer entry is left out while blocked, which shifts the later positions.
        java.util.List<String> items = new java.util.ArrayList<>();
        java.util.List<Runnable> acts = new java.util.ArrayList<>();
        boolean blk = DmState.blocked(with), mute = DmState.muted(with);

        items.add(t("Lihat profil"));  acts.add(this::openProfile);
        items.add(t("Cari"));            acts.add(this::startSearch);
        items.add(t("Pesan disimpan"));  acts.add(() -> open("messages/saved", Json.of("chat", "dm_" + with)));
        // After a theme is picked, the signature is cleared and the screen rebuilt so the new
        // wallpaper and bubble colours apply.
        items.add(t("ct.title"));        acts.add(() -> ChatTheme.pick(ctx(), "dm_" + with, () -> { lastSig = ""; rebuild(); }));
        if (!blk) { items.add(t("Timer chat") + " · " + DmState.timerLabel(DmState.timer(with)));
                    acts.add(this::chooseTimer); }
        items.add(t(mute ? "Bunyikan notifikasi" : "Bisukan notifikasi"));
        acts.add(() -> setMuted(!mute));
        items.add(t("Bersihkan chat"));             acts.add(this::askClear);
        items.add(t(blk ? "Buka blokir" : "Blokir")); acts.add(() -> { if (blk) setBlocked(false); else askBlock(); });

        Ui.choose(ctx(), null, items, i -> acts.get(i).run());
    }

    private void openProfile() {
        open("messages/profile", Json.of("id", with, "from_thread", true));
    }

    /**
     * Marks the current choice with a check; choosing the same value or failing the network guard
     * sends nothing. Success reloads DmState, which redraws the timer strip.
     */
    private void chooseTimer() {
        long cur = DmState.timer(with);
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (long s : DmState.TIMER_CHOICES)
            labels.add((s == cur ? "✓  " : "     ") + DmState.timerLabel(s));
        Ui.choose(ctx(), t("Timer chat"), labels, i -> {
            long sec = DmState.TIMER_CHOICES[i];
            if (sec == cur || !Net.guard("mengubah chat")) return;
            Api.post("/api/dm/timer", Json.of("with", with, "seconds", sec), new Api.Cb(this) {
                @Override public void ok(JSONObject r) {
                    Ui.snack(sec == 0 ? t("dm.timer.off")
                        : t("dm.timer.set", DmState.timerLabel(sec)) + " " + t("dm.timer.info"));
                    DmState.load(ThreadScreen.this, ThreadScreen.this::renderBars);
                }
            });
        });
    }

    /**
     * The prefs endpoint takes a list of peer ids; this sends a list holding only the current
     * peer, then reloads DmState so the bell icon updates.
     */
    private void setMuted(boolean on) {
        if (!Net.guard("mengubah chat")) return;
        Api.post("/api/dm/prefs", Json.of("ids", new org.json.JSONArray().put(with), "muted", on), new Api.Cb(this) {
            public void ok(JSONObject r) {
                Ui.snack(t(on ? "dm.muted" : "dm.unmuted"));
                DmState.load(ThreadScreen.this, ThreadScreen.this::renderBars);
            }
        });
    }

    /**
     * On success the list is emptied locally and in the cache right away, search is closed, and
     * the app-wide counts are refreshed.
     */
    private void askClear() {
        Ui.confirm(ctx(), t("dm.clear.title"), t("dm.clear.body", name()),
            t("Bersihkan"), true, () -> {
            if (!Net.guard("mengubah chat")) return;
            Api.post("/api/dm/clear", Json.of("ids", new org.json.JSONArray().put(with)), new Api.Cb(this) {
                public void ok(JSONObject r) {
                    items = new org.json.JSONArray();
                    Cache.put("dm_" + with, items);
                    if (searching) exitSearch();
                    lastSig = "";
                    render(true);
                    Ui.snack(t("dm.cleared"));
                    AppState.refresh();
                }
            });
        });
    }

    private void askBlock() {
        Ui.confirm(ctx(), t("dm.block.title", name()), t("dm.block.body", name()),
            t("Blokir"), true, () -> setBlocked(true));
    }

    /**
     * Success reloads DmState, and its renderBars callback swaps the composer and the block bar.
     */
    private void setBlocked(boolean on) {
        if (!Net.guard("mengubah chat")) return;
        Api.post("/api/dm/block", Json.of("with", with, "blocked", on), new Api.Cb(this) {
            public void ok(JSONObject r) {
                Ui.snack(on ? t("dm.blocked", name()) : t("dm.unblocked"));
                DmState.load(ThreadScreen.this, ThreadScreen.this::renderBars);
            }
        });
    }

    private void deleteForAll(java.util.List<ChatKit.Msg> selected) {
        Ui.confirm(ctx(), t("Hapus untuk semua orang"), t("dm.delall.body"),
            t("Hapus"), true, () -> {
            if (!Net.guard("menghapus pesan")) return;
            select.clear();
            // Counts outstanding requests; the thread is reloaded when the counter reaches zero.
            // Ids that aren't numbers are counted off without a request.
            final int[] left = {selected.size()};
            // Example: 3 selected with one non-numeric id counts down 3 to 2 at once, and the two
            // requests' done callbacks take it to 0, which triggers a single reload.
            Runnable settled = () -> { if (--left[0] <= 0) { lastSig = ""; load(false); } };
            for (ChatKit.Msg m : selected) {
                long id; try { id = Long.parseLong(m.messageId); } catch (NumberFormatException e) { settled.run(); continue; }
                Api.post("/api/messages/delete", Json.of("id", id), new Api.Cb(this) {
                    public void ok(JSONObject r) { }
                    public void done() { settled.run(); }
                    public void fail(Exception e) {
                        // A 404 carrying the server's "API tidak ditemukan" message gets its own
                        // text; every other error shows the server message.
                        Ui.snack(e instanceof ApiException && ((ApiException) e).status == 404 && Api.message(e).contains("API tidak ditemukan")
                            ? t("dm.delall.server") : Api.message(e));
                    }
                });
            }
        });
    }

    /* ---------------- kirim ---------------- */

    private void send() {
        // sedang mengedit: simpan ubahan, JANGAN kirim pesan baru
        if (composer.editing() != null) { saveEdit(); return; }

        String body = composer.body();
        // Nothing is sent, and the composer is not cleared, when its text is empty.
        if (composer.text().isEmpty()) return;
        composer.clear();
        draft = "";

        // Optimistis: balasan langsung muncul di layar sambil menunggu server
        Out pending = new Out("out-" + System.nanoTime(), body);
        outbox().add(pending);
        render(true);
        deliver(pending);
    }

    /** kirim SATU balasan keluar. Dipanggil dari send() dan dari tombol "Coba lagi". */
    private void deliver(Out pending) {
        final String body = pending.body;
        final long to = with;   // balasan ini milik lawan bicara WAKTU DIKIRIM,
                                // bukan milik kontak yang terbuka nanti kalau sudah pindah
        if (!Net.online()) {
            // tandai gagal supaya bisa dicoba lagi
            pending.state = ChatKit.Msg.FAILED;
            render(false);
            return;
        }
        Api.post("/api/messages/send", Json.of("recipient_id", to, "body", body), new Api.Cb() {
            public void ok(JSONObject r) {
                java.util.List<Out> q = OUTBOX.get(to);   // bukan outbox(): layar bisa sudah pindah
                if (q != null) q.remove(pending);
                VoiceCues.sent(App.I);
                Contacts.save(to);
                // ganti balasan sementara dengan pesan asli dari server
                if (alive()) load(true);
                AppState.refresh();
            }
            public void fail(Exception e) {
                pending.state = ChatKit.Msg.FAILED;
                if (!alive()) return;   // layar sudah pindah; antrean tetap dirawat
                Ui.snack(Api.message(e));
                render(false);
                DmState.load(ThreadScreen.this, ThreadScreen.this::renderBars); // blokir bisa berubah dari sini
            }
        });
    }

    /** lompat ke satu pesan - untuk banner pin yang terketuk */
    private void jumpTo(String messageId) {
        View target = shown.get(messageId);
        if (target == null) { Ui.snack(t("dm.pin.old")); return; }
        scroll.post(() -> scroll.smoothScrollTo(0, Math.max(0, target.getTop() - Ui.dp(80))));
        // Flashes the bubble with the accent colour at alpha 0x40 and clears it after 1400 ms,
        // unless the message is selected by then.
        target.setBackgroundColor(theme.accent() & 0x00FFFFFF | 0x40000000);
        target.postDelayed(() -> {
            // kalau pesan ini sedang dipilih, biarkan warna pilihannya
            if (select != null && select.has(messageId)) return;
            target.setBackgroundColor(0);
        }, 1400);
    }

    /**
     * Sends id 0 to unpin; success reloads so the new pin and its signature reach the banner.
     */
    private void setPin(long id, boolean on) {
        if (!Net.guard("mengubah chat")) return;
        // id 0 = lepas pin
        Api.post("/api/messages/pin", Json.of("with", with, "id", on ? id : 0), new Api.Cb(this) {
            public void ok(JSONObject r) { Ui.snack(t(on ? "ms.pinned" : "ms.unpinned")); load(false); }
        });
    }

    /**
     * Text equal to the displayed text of the original just closes edit mode without a request;
     * otherwise the composer stays busy until the request finishes either way.
     */
    private void saveEdit() {
        ChatKit.Msg target = composer.editing();
        String body = composer.text();
        if (target == null || body.isEmpty()) return;
        // tidak ada perubahan: tutup saja tanpa mengirim
        if (body.equals(target.parsed().text)) { composer.clearReply(); return; }
        if (!Net.guard("mengubah pesan")) return;
        composer.busy(true);
        // ChatKit.editedBody combines the original raw body with the new text to form the body the
        // server stores.
        Api.post("/api/messages/edit", Json.of("id", Long.parseLong(target.messageId), "body", ChatKit.editedBody(target.raw, body)), new Api.Cb(this) {
            public void ok(JSONObject r) { composer.clearReply(); draft = ""; lastSig = ""; load(false); }
            public void done() { composer.busy(false); }
        });
    }

    /**
     * "Hapus untuk saya" is always offered; "Hapus untuk semua orang" is added only when every
     * selected message is mine.
     */
    private void askDelete(java.util.List<ChatKit.Msg> selected) {
        boolean allMine = true;
        for (ChatKit.Msg m : selected) if (!m.mine) allMine = false;
        java.util.List<String> items = new java.util.ArrayList<>();
        java.util.List<Runnable> acts = new java.util.ArrayList<>();

        items.add(t("Hapus untuk saya"));
        acts.add(() -> {
            // Adds the ids to the per-user hidden set in prefs; render and search skip them from
            // then on, and nothing is sent to the server.
            java.util.Set<String> gone = hidden();
            for (ChatKit.Msg m : selected) gone.add(m.messageId);
            Prefs.putStr(hiddenKey(), new org.json.JSONArray(gone).toString());
            select.clear();
            lastSig = "";
            render(false);
        });
        if (allMine) {
            items.add(t("Hapus untuk semua orang"));
            acts.add(() -> deleteForAll(selected));
        }
        // The title is singular for one message and uses the count otherwise.
        Ui.choose(ctx(), selected.size() == 1 ? t("Hapus pesan?")
            : t("dm.del.n", selected.size()), items, i -> acts.get(i).run());
    }

    /** keadaan obrolan ini dan aksinya untuk MsgSelect */
    private final MsgSelect.Host selHost = new MsgSelect.Host() {
        @Override public String chatKey()  { return "dm_" + with; }
        @Override public String chatLabel() { return name(); }
        @Override public Context ctx()      { return ThreadScreen.this.ctx(); }
        // A change after the screen is gone is ignored; otherwise the header and thread are
        // redrawn with the signature cleared, since selection alone may not change it.
        @Override public void changed() {
            if (!alive()) return;
            renderHead();
            // pilihan berubah tanpa isi pesan berubah - kunci lama dibuang supaya tetap digambar ulang
            lastSig = "";
            render(false);
        }
        @Override public boolean canReply() { return !DmState.blocked(with); } // tidak membalas kalau diblokir
        @Override public void reply(ChatKit.Msg m) { composer.setReply(m); }
        @Override public void edit(ChatKit.Msg m)  { if (!DmState.blocked(with)) composer.setEdit(m); }
        @Override public void delete(java.util.List<ChatKit.Msg> m) { askDelete(m); }
        @Override public boolean canPin()   { return !DmState.blocked(with); }
        @Override public boolean isPinned(ChatKit.Msg m) {
            return pinned != null && Json.str(pinned, "id").equals(m.messageId);
        }
        @Override public void pin(ChatKit.Msg message, boolean pin) {
            // Only numeric ids are pinned; a local outbox key fails to parse and is ignored.
            try { ThreadScreen.this.setPin(Long.parseLong(message.messageId), pin); }
            catch (NumberFormatException ignore) { /* id lokal, belum ada di server */ }
        }
        // Read receipts are shown in this one-to-one chat.
        @Override public boolean receipts() { return true; }  // obrolan 1-ke-1
    };
}
