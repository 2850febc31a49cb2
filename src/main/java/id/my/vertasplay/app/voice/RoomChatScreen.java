/*
 * Shows and sends the text chat of one voice room. onShow starts a 10-second poller and a
 * live-update listener that both call load, which fetches the room's messages, records the newest
 * id in the shared LATEST map and, while the screen is visible, stores it as the room's seen id in
 * prefs. The first visible load after each onShow counts newer messages from other users to place
 * an unread chip and jump to it. render rebuilds the thread only when a list signature changes or
 * a bottom scroll is forced, and send posts the composer text and reloads.
 */
package id.my.vertasplay.app.voice;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import id.my.vertasplay.app.App;
import id.my.vertasplay.app.VoiceCues;
import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Live;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Poller;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.ChatKit;
import id.my.vertasplay.app.ui.ChatTheme;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Obrolan ruang suara bersama peserta room, sehingga kanal suara tidak hanya bisa didengar tapi juga dibaca/balas. */
public class RoomChatScreen extends Screen {
    /**
     * Poll interval in milliseconds while the screen is shown.
     */
    private static final long PULL_MS = 10_000;

    // Id pesan terbaru per ruang, untuk penanda belum dibaca.
    private static final Map<Long, Long> LATEST = new ConcurrentHashMap<>();
    /**
     * Room id read from args in build; load does nothing while it is zero or negative.
     */
    private long room;
    /**
     * Last fetched messages; null until the first successful load, which render shows as the
     * loading placeholder.
     */
    private JSONArray items;
    /**
     * Signature of the last rendered list; an empty value forces the next render to redraw.
     */
    private String lastSig = "";
    private String draft = "";

    /**
     * Lets other voice code record a room's newest message id so unread can answer without this
     * screen being open.
     */
    static void noteLatest(long roomId, long messageId) {
        LATEST.put(roomId, messageId);
    }

    /**
     * True only when a newest id is known and exceeds the stored seen id; with no pref, seen is 0,
     * so any known message counts. Example: latest 42, seen 40 gives true.
     */
    static boolean unread(long roomId) {
        Long latest = LATEST.get(roomId);
        return latest != null && latest > Prefs.lng("vrc_seen_" + roomId, 0);
    }

    static {
        // Each key is followed by its Indonesian and then its English text.
        Strings.addAll("vrc.hint", "Kirim pesan ke ruang ini…", "Message this room…",
                "vrc.empty", "Belum ada pesan. Obrolan ruang hilang otomatis setelah 24 jam.",
                "No messages yet. Room chat disappears after 24 hours.",
                "vrc.loading", "Memuat obrolan…", "Loading chat…");
    }

    private ScrollView scroll;
    /**
     * Column inside scroll that holds day chips, the unread chip and bubbles; render returns early
     * while it is null, before build.
     */
    private LinearLayout thread;

    private ChatKit.Composer composer;
    /**
     * Starting theme only; build replaces it with the voice chat theme.
     */
    private ChatTheme theme = ChatTheme.get("vertas");

    /** Hitungan belum-dibaca & pesan pertama yang belum dibaca — chip "Belum dibaca" + lompat otomatis. */
    private int unreadCount;
    /**
     * Lowest unread message id from other users, 0 when none; render puts the unread chip just
     * before that message.
     */
    private long unreadFrom;
    /**
     * unreadPending lets only the first visible load after onShow compute unread state; jumpUnread
     * makes render scroll to the chip once.
     */
    private boolean unreadPending, jumpUnread;

    /**
     * Polls call load(false), so they neither force a scroll to bottom nor show errors.
     */
    private final Poller poller = new Poller(PULL_MS, () -> load(false));
    /**
     * Skips fetching on live events while the screen is not visible.
     */
    private final Runnable live = () -> {
        if (isVisible())
            load(false);
    };

    @Override
    public boolean tabs() {
        return false;
    }

    @Override
    protected View build(Context ctx) {
        room = Json.num(args, "room_id");
        LinearLayout root = root(ctx);
        root.addView(Ui.header(this, "🔊 " + Json.str(args, "name"), true), Ui.lpw(Ui.WRAP));

        scroll = Ui.scroll(ctx, thread = Ui.pad(Ui.col(ctx), 0, 8, 0, 8));
        theme = ChatTheme.of("voice");

        // List+composer dibungkus container berlatar wallpaper tema obrolan.
        LinearLayout center = Ui.col(ctx);
        center.setBackground(theme.wallpaper(ctx));
        center.addView(scroll, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
        root.addView(center, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
        // The draft key includes the room id, so each room keeps its own unsent text; input is
        // capped at 500 characters.
        composer = new ChatKit.Composer(ctx, Strings.t("vrc.hint"), 500).theme(theme).draft("room_chat_" + room);
        composer.onSend(this::send);
        center.addView(composer, Ui.lpw(Ui.WRAP));
        // Clearing the signature makes this render redraw even if items were kept from an earlier
        // build.
        lastSig = "";
        render(true);
        return root;
    }

    @Override
    public void onShow() {
        unreadPending = true; // tangkap "belum dibaca" dulu, baru tandai terbaca di load pertama
        unreadFrom = 0;
        // load(true) scrolls to the bottom and shows a snack on failure, unlike poll loads.
        load(true);
        poller.start();
        Live.listen(live);
    }

    @Override
    public void onHide() {
        poller.stop();
        Live.unlisten(live);
    }

    @Override
    public void onDestroy() {
        poller.stop();
        Live.unlisten(live);
    }

    private void load(boolean toBottom) {
        // Returns silently when offline; the poller tries again on its next tick.
        if (!Net.online() || room <= 0)
            return;
        Api.get("/api/voice-chat?room=" + room, new Api.Cb(this) {
            @Override
            public void ok(JSONObject r) {
                items = Json.arr(r, "items");
                // Belum-dibaca ruang voice disimpan sebagai id terakhir terlihat di pref.
                long newest = 0;
                // Takes the maximum id over all items rather than the last one, so item order does
                // not matter; an empty list leaves 0.
                for (JSONObject it : Json.list(items))
                    newest = Math.max(newest, Json.num(it, "id"));
                // Updated even when hidden, so unread reflects background polls.
                LATEST.put(room, newest);
                if (isVisible()) {
                    long seen = Prefs.lng("vrc_seen_" + room, 0);
                    long me = AppState.userId();
                    if (unreadPending) {
                        unreadPending = false;
                        unreadFrom = 0;
                        unreadCount = 0;
                        // Sentinel 0 = kunjungan pertama: baseline saja, ruang baru bukan "belum dibaca".
                        if (seen > 0)
                            for (JSONObject it : Json.list(items)) {
                                long id = Json.num(it, "id");
                                // The user's own messages never count as unread.
                                if (id > seen && Json.num(it, "user_id") != me) {
                                    unreadCount++;
                                    // Keeps the smallest unread id; with seen 40 and others' ids
                                    // 41 and 43, unreadCount is 2 and unreadFrom is 41.
                                    if (unreadFrom == 0 || id < unreadFrom)
                                        unreadFrom = id;
                                }
                            }
                        jumpUnread = unreadCount > 0;
                    }
                    // Seen moves to newest on every visible load, so later loads in this visit add
                    // no unread; the chip remains because unreadFrom is reset only on the next
                    // onShow.
                    Prefs.putLng("vrc_seen_" + room, newest);
                }
                render(toBottom);
            }

            @Override
            public void fail(Exception e) {
                // Only loads started by opening or sending report errors.
                if (toBottom)
                    Ui.snack(Api.message(e));
            }
        });
    }

    private void render(boolean toBottom) {
        if (thread == null)
            return;
        // Built from item count, last item's id and unread start; 5 items ending at id 91 with
        // unread from 88 give "5:91|u88".
        String sig = items == null ? ""
                : items.length() + ":" + (items.length() > 0 ? Json.str(items.optJSONObject(items.length() - 1), "id") : "")
                + "|u" + unreadFrom;
        if (sig.equals(lastSig) && !toBottom)
            return;
        // Measured before the views are cleared, so the previous scroll position decides whether
        // to follow new messages.
        boolean pinned = toBottom || ChatKit.nearBottom(scroll);
        lastSig = sig;

        Context ctx = ctx();
        thread.removeAllViews();
        if (items == null) {
            thread.addView(Ui.empty(ctx, null, Strings.t("vrc.loading")));
            return;
        }
        if (items.length() == 0) {
            thread.addView(Ui.empty(ctx, null, Strings.t("vrc.empty")));
            return;
        }

        // Pemisah hari + gelembung lewat ChatKit bersama.
        long me = AppState.userId();
        // Last day that got a chip; a chip is added whenever the day string changes, and empty day
        // strings get none.
        String day = null;
        View seam = null;
        for (JSONObject it : Json.list(items)) {
            String d = Strings.day(it.opt("created_at"));
            if (!d.isEmpty() && !d.equals(day)) {
                thread.addView(ChatKit.dayChip(ctx, d, theme));
                day = d;
            }
            if (unreadFrom > 0 && Json.num(it, "id") == unreadFrom) {
                seam = ChatKit.unreadChip(ctx, unreadCount, theme);
                thread.addView(seam);
            }
            ChatKit.Msg m = new ChatKit.Msg();
            m.messageId = Json.str(it, "id");
            m.mine = Json.num(it, "user_id") == me;
            // display_name, fallback username.
            String dn = Json.str(it, "display_name");
            m.name = dn.isEmpty() ? Json.str(it, "username")
                    : dn;
            m.avatar = Json.str(it, "avatar");
            m.owner = "owner".equals(Json.str(it, "role"));
            m.time = Strings.clock(it.opt("created_at"));
            m.raw = Json.str(it, "body");
            thread.addView(ChatKit.bubble(ctx, m, true, actions, theme));
        }
        // The unread jump wins over staying pinned and happens only once per visit.
        if (seam != null && jumpUnread) {
            jumpUnread = false;
            final View s = seam;
            // Posted so layout has given the chip its position; scrolls to 60dp above it, never
            // below zero.
            scroll.post(() -> scroll.scrollTo(0, Math.max(0, s.getTop() - Ui.dp(60))));
        } else if (pinned)
            ChatKit.toBottom(scroll); // tetap di bawah bila sebelumnya sudah di bawah
    }

    /**
     * Reply sets the composer's reply target; the menu action copies the message's parsed text to
     * the clipboard.
     */
    private final ChatKit.Actions actions = new ChatKit.Actions() {
        @Override
        public void reply(ChatKit.Msg m) {
            composer.setReply(m);
        }

        @Override
        public void menu(ChatKit.Msg m) {
            Ui.copy(ctx(), "pesan", m.parsed().text);
        }
    };

    private void send() {
        String body = composer.body();
        // The text check uses composer.text() while body() is what gets sent; nothing is posted
        // when the text is empty or the network guard fails.
        if (composer.text().isEmpty() || !Net.guard("mengirim pesan"))
            return;
        composer.busy(true);
        Api.post("/api/voice-chat/send", Json.of("room_id", room, "body", body), new Api.Cb(this) {
            @Override
            public void ok(JSONObject r) {
                // On success the composer and draft are cleared, the sent cue plays and a reload
                // scrolls to the bottom.
                composer.clear();
                draft = "";
                VoiceCues.sent(App.I);
                load(true);
            }

            @Override
            public void done() {
                // Runs after the request finishes, so the composer leaves its busy state.
                composer.busy(false);
            }
        });
    }

}
