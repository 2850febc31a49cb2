/*
 * Keeps the messages picked in one chat, keyed by message id in the order they were picked. It
 * turns them into a selection bar and a "Lainnya" menu whose actions reply, copy, star, forward,
 * translate or show read info, and most of them empty the selection first. The host supplies the
 * chat key, context and callbacks, and selection or translation changes end in host.changed(),
 * after which the chat redraws and calls decorate on each bubble. Starred messages live in one
 * JSON array per signed-in user in Prefs, matched by chat key plus message id, and a static set
 * caches those pairs until the stored string changes.
 */
package id.my.vertasplay.app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.messages.ContactPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pilih banyak pesan di satu chat (chat publik atau pesan pribadi) dan aksinya: balas, salin,
 * simpan (bintang), hapus, edit, sematkan, teruskan, bagikan, terjemahkan, info dibaca. Juga
 * banner pesan tersemat dan simpanan "Pesan disimpan" per pengguna (Prefs).
 */
public final class MsgSelect {

    static {
        // Each group of three is a key followed by its two language texts, registered once when
        // the class loads.
        Strings.addAll(
            "Pesan disimpan", "Pesan disimpan", "Saved messages",
            "Simpan pesan", "Simpan pesan", "Save message",
            "Batal simpan", "Batal simpan", "Unsave",
            "ms.saved", "Pesan disimpan.", "Message saved.",
            "ms.unsaved", "Pesan batal disimpan.", "Message removed from saved.",
            "ms.pinned", "Pesan disematkan.", "Message pinned.",
            "ms.unpinned", "Sematan pesan dilepas.", "Message unpinned.",
            "Terjemahkan", "Terjemahkan", "Translate",
            "menerjemahkan pesan", "menerjemahkan pesan", "translate messages",
            "meneruskan pesan", "meneruskan pesan", "forward messages",
            "Info pesan", "Info pesan", "Message info",
            "Terkirim", "Terkirim", "Sent");
    }

    /** Chat yang memakai pilihan ini. */
    public interface Host {
        Context ctx();
        /** "public" atau "dm_<id>". */
        String chatKey();
        String chatLabel();
        /** Pilihan/simpanan/terjemahan berubah: gambar ulang. */
        void changed();
        void reply(ChatKit.Msg m);
        void edit(ChatKit.Msg m);
        void delete(List<ChatKit.Msg> msgs);
        /** Chat 1-ke-1: tampilkan info dibaca. */
        boolean receipts();
        boolean canReply();
        boolean canPin();
        /**
         * Read each time the menu opens, to choose between the pin and unpin label and the value
         * passed to pin.
         */
        boolean isPinned(ChatKit.Msg m);
        void pin(ChatKit.Msg m, boolean pin);
    }

    private final Host host;
    /** id pesan → pesan terpilih (versi gambar terakhir), urut saat dipilih. */
    private final Map<String, ChatKit.Msg> picked = new LinkedHashMap<>();
    /** id pesan → terjemahan yang sedang ditampilkan. */
    private final Map<String, String> translations = new HashMap<>();

    public MsgSelect(Host host) { this.host = host; }

    // ---------------------------------------------------------------- pilihan

    public boolean active() { return !picked.isEmpty(); }

    /**
     * Most actions call this before doing their work, so the selection bar goes away even when the
     * work finishes later in a callback.
     */
    public void clear() {
        picked.clear();
        host.changed();
    }

    /**
     * Map.remove returns null only when the id was absent, so one call both picks and unpicks; a
     * message with an empty id can never be picked.
     */
    public void toggle(ChatKit.Msg m) {
        if (m == null || m.messageId.isEmpty()) return;
        if (picked.remove(m.messageId) == null) picked.put(m.messageId, m);
        host.changed();
    }

    public boolean has(String messageId) { return picked.containsKey(messageId); }

    /** Isi tanda pilihan, bintang dan terjemahan sebelum bubble digambar. */
    public void decorate(ChatKit.Msg m) {
        // Marks the bubble before it is drawn, so the selected flag follows the map rather than
        // any older value on the message object.
        m.selected = picked.containsKey(m.messageId);
        // Keep the freshest copy, so actions see the latest text and read state.
        if (m.selected) picked.put(m.messageId, m);
        // Saved entries are looked up as "chatKey|messageId", e.g. "public|42", against the cached
        // set, so no JSON is parsed per bubble unless the stored list changed.
        m.saved = savedIds().contains(host.chatKey() + "|" + m.messageId);
        String tr = translations.get(m.messageId);
        m.translation = tr == null ? "" : tr;
    }

    public void hideTranslation(ChatKit.Msg m) {
        // Redraws only when a translation was actually shown for this message.
        if (m != null && translations.remove(m.messageId) != null) host.changed();
    }

    /** Tanda keadaan untuk kunci render layar. */
    public String sig() {
        // Built from the picked ids in order, the hash of the stored saved list and the
        // translation map, so a change to any of the three gives the screen a new render key in
        // the usual case.
        return picked.keySet() + "|" + savedRaw().hashCode() + "|" + translations.hashCode();
    }

    /**
     * A copy, because actions call clear() before or while they use the list; a live view of
     * picked would already be empty by then.
     */
    private List<ChatKit.Msg> list() { return new ArrayList<>(picked.values()); }

    // ---------------------------------------------------------------- bilah pilihan

    /** Bilah pengganti header chat selama ada pesan terpilih. */
    public View bar(Context c) {
        List<ChatKit.Msg> msgs = list();
        // Reply and the single-message menu items need exactly one pick; with two or more this
        // stays null.
        ChatKit.Msg one = msgs.size() == 1 ? msgs.get(0) : null;

        LinearLayout bar = Ui.pad(Ui.row(c), 4, 0, 4, 0);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setMinimumHeight(Ui.dp(56));
        bar.addView(Ui.iconButton(c, "close", Strings.t("Batal"), this::clear));
        TextView cnt = Ui.text(c, Strings.t("dm.selected", msgs.size()), 18, Theme.TEXT, true);
        cnt.setPadding(Ui.dp(6), 0, 0, 0);
        bar.addView(cnt, Ui.weight(1));

        if (one != null && host.canReply())
            bar.addView(Ui.iconButton(c, "reply", Strings.t("Balas"), () -> { clear(); host.reply(one); }));
        bar.addView(Ui.iconButton(c, "copy", Strings.t("Salin"), () -> copy(msgs)));
        // The star button saves when any picked message is unsaved and unsaves when all are. For
        // example, with 3 picked and 2 already saved, it saves all three, and star() drops the two
        // old entries first.
        boolean allSaved = allSaved(msgs);
        bar.addView(Ui.iconButton(c, "star", Strings.t(allSaved ? "Batal simpan" : "Simpan pesan"),
            () -> star(msgs, !allSaved)));
        bar.addView(Ui.iconButton(c, "trash", Strings.t("Hapus"), () -> host.delete(msgs)));
        bar.addView(Ui.iconButton(c, "more", Strings.t("Lainnya"), () -> more(msgs)));
        return bar;
    }

    /** Aksi lain di menu "Lainnya". */
    private void more(List<ChatKit.Msg> msgs) {
        ChatKit.Msg one = msgs.size() == 1 ? msgs.get(0) : null;
        // The labels and their actions are parallel lists, so Ui.choose can hand back an index
        // into both.
        List<String> items = new ArrayList<>();
        List<Runnable> acts = new ArrayList<>();
        if (one != null && ChatKit.editable(one)) {
            items.add(Strings.t("Edit pesan"));
            acts.add(() -> { clear(); host.edit(one); });
        }
        if (one != null && host.canPin()) {
            boolean pinned = host.isPinned(one);
            items.add(Strings.t(pinned ? "Lepas sematan" : "Sematkan"));
            acts.add(() -> { clear(); host.pin(one, !pinned); });
        }
        items.add(Strings.t("Teruskan ke…"));
        acts.add(() -> forward(msgs));
        boolean allShown = true;
        // The translate item turns into "hide" only when every picked message already shows a
        // translation; hiding removes them all and redraws through clear().
        for (ChatKit.Msg m : msgs) if (!translations.containsKey(m.messageId)) allShown = false;
        items.add(Strings.t(allShown ? "Sembunyikan terjemahan" : "Terjemahkan"));
        acts.add(allShown ? () -> {
            for (ChatKit.Msg m : msgs) translations.remove(m.messageId);
            clear();
        } : () -> translate(msgs));
        // Read info is offered only for a single own message in a chat where the host reports
        // receipts.
        if (one != null && one.mine && host.receipts()) {
            items.add(Strings.t("Info pesan"));
            acts.add(() -> info(one));
        }
        Ui.choose(host.ctx(), null, items, i -> acts.get(i).run());
    }

    private void copy(List<ChatKit.Msg> msgs) {
        StringBuilder b = new StringBuilder();
        // One message copies its bare text; several become "name: text" lines. For example, two
        // picks give "Ana: hi\nBudi: yo".
        if (msgs.size() == 1) b.append(msgs.get(0).parsed().text);
        else for (ChatKit.Msg m : msgs) {
            if (b.length() > 0) b.append('\n');
            b.append(m.name).append(": ").append(m.parsed().text);
        }
        Ui.copy(host.ctx(), Strings.t("Pesan"), b.toString());
        clear();
    }

    // ---------------------------------------------------------------- teruskan & bagikan

    private void forward(List<ChatKit.Msg> msgs) {
        List<String> items = new ArrayList<>();
        List<Runnable> acts = new ArrayList<>();
        List<String> bodies = new ArrayList<>();
        // Bodies are built before any action runs, from the list snapshot taken when the menu
        // opened.
        for (ChatKit.Msg m : msgs) bodies.add(ChatKit.forwardBody(m));
        // Forwarding to the public chat is left out when the chat is already the public one.
        if (!"public".equals(host.chatKey())) {
            items.add(Strings.t("Teruskan ke Chat Publik"));
            acts.add(() -> {
                // When the network guard fails, the selection stays, so the user can retry.
                if (!Net.guard("meneruskan pesan")) return;
                clear();
                send("/api/community/send", null, bodies, 0);
            });
        }
        items.add(Strings.t("Teruskan ke kontak lain"));
        acts.add(() -> ContactPicker.pick(host.ctx(), Strings.t("Teruskan ke…"), contact -> {
            if (!Net.guard("meneruskan pesan")) return;
            clear();
            // The contact's numeric id becomes recipient_id in each posted body.
            send("/api/messages/send", Json.num(contact, "id"), bodies, 0);
        }));
        items.add(Strings.t("Bagikan ke aplikasi lain"));
        acts.add(() -> {
            // Shared texts are joined with a blank line between messages and carry no sender
            // names.
            StringBuilder b = new StringBuilder();
            for (ChatKit.Msg m : msgs) {
                if (b.length() > 0) b.append("\n\n");
                b.append(m.parsed().text);
            }
            clear();
            ChatKit.shareToApps(host.ctx(), b.toString());
        });
        Ui.choose(host.ctx(), Strings.t("Teruskan ke…"), items, i -> acts.get(i).run());
    }

    /** Kirim satu per satu supaya urutannya tetap; kabari sekali di akhir. */
    private static void send(String path, Long to, List<String> bodies, int i) {
        // Recursion replaces a loop: the next post starts only from the previous one's ok
        // callback, so messages arrive in picked order, and the snack shows once after the last.
        if (i >= bodies.size()) { Ui.snack(Strings.t("Pesan diteruskan.")); return; }
        // With no recipient the body alone is posted; otherwise recipient_id goes with it.
        JSONObject body = to == null ? Json.of("body", bodies.get(i))
            : Json.of("recipient_id", to, "body", bodies.get(i));
        Api.post(path, body, new Api.Cb() {
            @Override public void ok(JSONObject d) { send(path, to, bodies, i + 1); }
        });
    }

    // ---------------------------------------------------------------- terjemahan

    private void translate(List<ChatKit.Msg> msgs) {
        // Requests go out in parallel, one per message, so translations may appear in any order,
        // each triggering its own redraw.
        if (!Net.guard("menerjemahkan pesan")) return;
        clear();
        for (ChatKit.Msg m : msgs) {
            String text = m.parsed().text;
            // Whitespace-only texts send no request and keep no translation.
            if (text.trim().isEmpty()) continue;
            // Captured in a local so the callback stores the result under the right message after
            // the loop has moved on.
            String id = m.messageId;
            // The target language is the app's current interface language.
            Api.post("/api/translate", Json.of("text", text, "to", Strings.lang()), new Api.Cb() {
                @Override public void ok(JSONObject d) {
                    String out = Json.str(d, "text");
                    // An empty answer leaves any earlier state untouched rather than showing a
                    // blank translation.
                    if (out.isEmpty()) return;
                    translations.put(id, out);
                    host.changed();
                }
            });
        }
    }

    // ---------------------------------------------------------------- info dibaca

    private void info(ChatKit.Msg m) {
        Context c = host.ctx();
        LinearLayout box = Ui.pad(Ui.col(c), 22, 8, 22, 4);
        box.addView(Ui.text(c, Strings.t("Terkirim"), 13, Theme.MUTED, true));
        box.addView(Ui.body(c, Strings.when(m.at)));
        // Counted as read when a read time exists or readState is 1; the time line below appears
        // only in the first case.
        boolean read = !m.readAt.isEmpty() || m.readState == 1;
        Ui.add(box, Ui.text(c, Strings.t(read ? "Dilihat" : "Belum dilihat"), 13, Theme.MUTED, true), 14);
        if (!m.readAt.isEmpty()) box.addView(Ui.body(c, Strings.when(m.readAt)));
        // The selection is cleared before the dialog opens, so the chat behind it redraws without
        // the bar.
        clear();
        Ui.info(c, Strings.t("Info pesan"), box);
    }

    // ---------------------------------------------------------------- pesan disimpan

    private boolean allSaved(List<ChatKit.Msg> msgs) {
        Set<String> ids = savedIds();
        for (ChatKit.Msg m : msgs) if (!ids.contains(host.chatKey() + "|" + m.messageId)) return false;
        // An empty selection counts as not all saved, so the star button then reads "Simpan
        // pesan".
        return !msgs.isEmpty();
    }

    private void star(List<ChatKit.Msg> msgs, boolean save) {
        JSONArray all = saved();
        JSONArray out = new JSONArray();
        Set<String> drop = new HashSet<>();
        for (ChatKit.Msg m : msgs) drop.add(m.messageId);
        String chat = host.chatKey();
        // Drop the selected ones first, so saving again never makes a duplicate.
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.optJSONObject(i);
            // Non-object entries are dropped, as are entries of this chat whose id is picked; an
            // entry with the same id in another chat stays.
            if (e == null || (chat.equals(e.optString("chat")) && drop.contains(e.optString("id")))) continue;
            out.put(e);
        }
        // New entries are appended, keeping the array oldest first, and each keeps a copy of the
        // chat label, sender, text and time.
        if (save) for (ChatKit.Msg m : msgs) {
            out.put(Json.of("chat", chat, "label", host.chatLabel(), "name", m.name,
                "text", m.parsed().text, "at", m.at, "id", m.messageId));
        }
        store(out);
        Ui.snack(Strings.t(save ? "ms.saved" : "ms.unsaved"));
        clear();
    }

    /**
     * One key per user id, so each account on the device has its own saved list.
     */
    private static String savedKey() { return "ms_saved_" + AppState.userId(); }

    /**
     * A missing value reads as "[]", an empty list.
     */
    private static String savedRaw() { return Prefs.str(savedKey(), "[]"); }

    private static void store(JSONArray a) { Prefs.putStr(savedKey(), a.toString()); }

    /**
     * Starts null, so the first savedIds call always builds the set.
     */
    private static String idsRaw;
    private static Set<String> ids = new HashSet<>();

    /** "chat|id" semua pesan yang disimpan, dihitung ulang hanya bila simpanannya berubah. */
    private static Set<String> savedIds() {
        String raw = savedRaw();
        // Comparing the whole raw string decides whether the cache is stale; any store() that
        // changes the text forces a rebuild on the next call.
        if (!raw.equals(idsRaw)) {
            Set<String> s = new HashSet<>();
            for (JSONObject e : Json.list(saved())) s.add(e.optString("chat") + "|" + e.optString("id"));
            ids = s;
            idsRaw = raw;
        }
        return ids;
    }

    /** Semua pesan yang disimpan pengguna ini, yang lama lebih dulu. */
    public static JSONArray saved() {
        // A value that does not parse as a JSON array reads as an empty list.
        try { return new JSONArray(savedRaw()); } catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Removes every entry matching both chat key and id, skips non-objects, and rewrites the whole
     * list; no snack or redraw happens here.
     */
    public static void unsave(String chatKey, String messageId) {
        JSONArray all = saved();
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.optJSONObject(i);
            if (e == null) continue;
            if (e.optString("chat").equals(chatKey) && e.optString("id").equals(messageId)) continue;
            out.put(e);
        }
        store(out);
    }

    // ---------------------------------------------------------------- banner sematan

    /** Bar di bawah header: pesan yang disematkan; ketuk = lompat, tombol lepas hanya bila onUnpin ada. */
    public static View pinBanner(Context c, ChatTheme theme, String name, String body,
                                 Runnable onTap, Runnable onUnpin) {
        // Without a chat theme the app's primary color is used for the icon and label.
        int accent = theme == null ? Theme.PRIMARY : theme.accent();
        // Right padding shrinks from 14 to 4 when the close button sits at the end.
        LinearLayout row = Ui.pad(Ui.row(c), 14, 6, onUnpin == null ? 14 : 4, 6);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(Ui.dp(52));
        row.setBackgroundColor(Theme.BG);
        ImageView pin = Ui.icon(c, "pin", 18, accent);
        LinearLayout.LayoutParams pl = Ui.lp(Ui.dp(18), Ui.dp(18));
        pl.rightMargin = Ui.dp(12);
        row.addView(pin, pl);

        LinearLayout words = Ui.col(c);
        words.addView(Ui.text(c, Strings.t("Pesan disematkan"), 12, accent, true));
        // Newlines become spaces so the body fits the single ellipsized line below.
        String text = ChatKit.parse(body).text.replace('\n', ' ');
        // The "name: " prefix is added only for a non-empty name.
        TextView line = Ui.text(c, (name == null || name.isEmpty() ? "" : name + ": ") + text,
            14, Theme.TEXT, false);
        line.setSingleLine(true);
        line.setEllipsize(TextUtils.TruncateAt.END);
        words.addView(line);
        row.addView(words, Ui.weight(1));

        if (onUnpin != null) row.addView(Ui.iconButton(c, "close", Strings.t("Lepas sematan"), onUnpin));
        // The row responds to taps only when onTap is given.
        if (onTap != null) Ui.clickable(row, onTap);
        return row;
    }
}
