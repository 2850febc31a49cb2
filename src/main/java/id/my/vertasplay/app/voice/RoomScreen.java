/*
 * Full-screen voice room UI: a top bar, a stage grid of members, and a draggable bottom sheet of
 * controls over a dim overlay. Data comes from two places: VoiceService callbacks in onVoice, and
 * the "list" room reply stored in model, which room() and myMember() read on every render. refresh
 * runs on show, on each 3000 ms poller tick and on roster revision changes; each reply triggers
 * renderAll. User actions go through act, which allows one request at a time and replaces model
 * with the reply. Render methods do nothing until build has created their containers.
 */
package id.my.vertasplay.app.voice;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import id.my.vertasplay.app.Compat;
import id.my.vertasplay.app.MainActivity;
import id.my.vertasplay.app.VoiceService;
import id.my.vertasplay.app.VoiceState;
import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Live;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Poller;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.messages.Contacts;
import id.my.vertasplay.app.ui.ChatKit;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Full room mode: stage, invite, room chat, audio, and settings. */
public class RoomScreen extends Screen implements VoiceService.Listener {
    /**
     * Dark palette shared by the views; END colors the leave button and MUTE_RED marks active mute
     * or deafen and the unread-chat dot.
     */
    static final int BG = 0xFF0E0F12;
    static final int PANEL = 0xFF1E1F22;
    static final int BTN = 0xFF2B2D31;
    static final int END = 0xFFDA373C;
    static final int WHITE = 0xFFFFFFFF;
    static final int MUTE_RED = 0xFFF23F43;

    /**
     * Latest room reply, holding rooms, current_room_id, self_user_id and renamable. While it is
     * null, room() returns null and the stage shows the loading text.
     */
    private JSONObject model;
    /**
     * True while an act request is in flight; further act calls are dropped until ok or fail
     * clears it.
     */
    private boolean busy;

    private LinearLayout top, extra;
    private FrameLayout stage;
    private LinearLayout head;
    private View spacer, dim;
    private Sheet sheet;
    /**
     * Seeded from VoiceService.state() so the top bar name and the mute fallback work before the
     * first onVoice callback arrives.
     */
    private VoiceState voiceState = VoiceService.state();
    /**
     * Set once any state with a nonzero appRoom arrives; only after that does appRoom 0 count as
     * having left, so a join that has not reached a room yet keeps the screen open.
     */
    private boolean seenRoom;
    /**
     * Fingerprint of the members last drawn on the stage; renderStage compares against it to skip
     * rebuilding.
     */
    private String stageSignature = "";

    static { Strings.addAll(
        "vr.invite", "Undang pemain", "Invite players",
        "vr.invite.title", "Undang ke %s", "Invite to %s",
        "vr.invite.sent", "Undangan terkirim ke %d pemain.", "Invite sent to %d players.",
        "vr.invite.none", "Pilih minimal satu pemain.", "Choose at least one player.",
        "vr.chat", "Chat ruang", "Room chat",
        "vr.speaker", "Speaker HP", "Phone speaker",
        "vr.earpiece", "Speaker telinga", "Earpiece",
        "vr.end", "Keluar ruang", "Leave room",
        "vr.settings", "Pengaturan", "Settings",
        "vr.voice.settings", "Pengaturan suara", "Voice settings",
        "vr.room.settings", "Pengaturan ruang", "Room settings",
        "vr.loading", "Memuat ruang…", "Loading room…",
        "vr.show.chat", "Tampilkan chat", "Show chat",
        "vr.deafen", "Matikan suara", "Deafen",
        "vr.output", "Keluaran audio", "Audio output",
        "vr.noise", "Peredam bising", "Noise suppression",
        "vr.noise.off", "Mati", "Off",
        "vr.noise.std", "Standar", "Standard",
        "vr.noise.strong", "Kuat", "Strong",
        "vr.more", "Pilihan lain", "More options");
    }

    /**
     * True when the sheet is pulled up; settle, onBack and the sheet's touch handling read and
     * write it.
     */
    private boolean expanded;

    /**
     * Stacks a column (top bar, stage taking the remaining weight, spacer) under a dim overlay and
     * the sheet pinned to the bottom. The spacer starts at 120dp and the sheet's layout listener
     * resizes it to the collapsed sheet height, so the stage ends where the visible controls
     * begin.
     */
    @Override protected View build(Context c) {
        FrameLayout root = new FrameLayout(c);
        root.setBackgroundColor(BG);
        LinearLayout col = Ui.col(c);

        top = Ui.pad(Ui.row(c), 6, 8, 10, 8);
        top.setGravity(Gravity.CENTER_VERTICAL);
        col.addView(top, Ui.lpw(Ui.WRAP));

        stage = new FrameLayout(c);
        col.addView(stage, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1f));

        // Leaves space for the collapsed controls.
        spacer = new View(c);
        col.addView(spacer, new LinearLayout.LayoutParams(Ui.MATCH, Ui.dp(120)));

        root.addView(col, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        // Starts transparent and gone; updateDim raises its alpha as the sheet opens, and tapping
        // it collapses the sheet with animation.
        dim = new View(c); dim.setBackgroundColor(0x99000000); dim.setAlpha(0f);
        dim.setVisibility(View.GONE);
        dim.setOnClickListener(v -> setExpanded(false, true));
        root.addView(dim, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));

        // The Sheet constructor creates head and extra, so it must run before renderAll, whose
        // renderPanel clears and fills them.
        sheet = new Sheet(c);
        root.addView(sheet, new FrameLayout.LayoutParams(Ui.MATCH, Ui.WRAP, Gravity.BOTTOM));

        // Force the stage to rebuild.
        stageSignature = "";
        renderAll();
        return root;
    }

    /**
     * Each registration made here is undone in onHide; onDestroy repeats the unregistrations but
     * leaves the bar colors alone.
     */
    @Override public void onShow() {
        VoiceService.listen(this); refresh(); poller.start(); Live.listen(live);
        darkChrome(true);
    }
    @Override public void onHide() {
        VoiceService.unlisten(this); poller.stop(); Live.unlisten(live);
        darkChrome(false);
    }
    @Override public void onDestroy() { VoiceService.unlisten(this); poller.stop(); Live.unlisten(live); }

    /** Darken status and navigation bars for room mode. */
    private void darkChrome(boolean dark) {
        // Turning dark mode off hands back to applyChrome for the app's normal bars. Turning it on
        // paints the decor view; API 30 and up set bar appearance through Compat, older versions
        // clear the light-status-bar bit from the existing flags.
        MainActivity a = Navigator.activity();
        if (a == null) return;
        if (!dark) { a.applyChrome(); return; }
        Window w = a.getWindow();
        w.getDecorView().setBackgroundColor(BG);
        if (Build.VERSION.SDK_INT >= 30) {
            Compat.lightBars(w, false);
        } else {
            w.getDecorView().setSystemUiVisibility(w.getDecorView().getSystemUiVisibility()
                & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Consumes back only to collapse an expanded sheet; returning false lets normal navigation
     * proceed.
     */
    @Override public boolean onBack() {
        if (expanded) { setExpanded(false, true); return true; }
        return false;
    }

    @Override public boolean slideUp() { return true; }
    @Override public boolean tabs() { return false; }

    /**
     * Ticks refresh every 3000 ms between onShow and onHide; live is the callback given to Live,
     * which checks room chat for the unread badge.
     */
    private final Poller poller = new Poller(3000L, this::refresh);
    private final Runnable live = this::checkChat;
    /**
     * Last roster revision a refresh was made for; starting at -1 means the first callback with
     * any other revision triggers a fetch.
     */
    private int seenRoster = -1;

    // Refetch only on roster changes.
    @Override public void onVoice(VoiceState st) {
        // Closes when the service is inactive, or when a room was seen, appRoom is now 0 and no
        // reconnect is running; e.g. active, seenRoom true, appRoom 0, reconnecting true keeps the
        // screen. Otherwise it refetches only on a new rosterRev and always re-renders, relying on
        // renderStage's signature check to avoid rebuilding the grid.
        voiceState = st;
        if (st.appRoom > 0) seenRoom = true;
        if (!st.active || (seenRoom && st.appRoom == 0 && !st.reconnecting)) {
            // Keep first joins and reconnects on screen.
            close(); return;
        }
        if (st.rosterRev != seenRoster) { seenRoster = st.rosterRev; refresh(); }
        renderAll();
    }

    private void refresh() {
        // Skips with no service or when offline. A reply replaces model whole; a failure leaves
        // the previous model and views untouched.
        VoiceService svc = VoiceService.get();
        if (svc == null || !Net.online()) return;
        svc.room("list", new JSONObject(), new Api.Cb(this) {
            @Override public void ok(JSONObject d) { model = d; renderAll(); }
            @Override public void fail(Exception e) { /* keep current render */ }
        });
    }

    private JSONObject room() {
        // Matches rooms by id against current_room_id; a missing, zero or negative current id, or
        // no matching entry, yields null.
        if (model == null) return null;
        long id = model.optLong("current_room_id", 0);
        for (JSONObject r : Json.list(model.optJSONArray("rooms"))) {
            if (r.optLong("id") == id && id > 0) return r;
        }
        return null;
    }

    /**
     * Prefers self_user_id from the reply and falls back to AppState.userId when model is null or
     * lacks it. Managers are the room's owner_id or an app-level owner.
     */
    private long myUserId() { return model == null ? AppState.userId() : model.optLong("self_user_id", AppState.userId()); }
    private boolean canManage(JSONObject r) {
        return r != null && (r.optLong("owner_id") == myUserId() || AppState.isOwner());
    }

    private JSONObject myMember() {
        // Null when there is no room or the user isn't listed; renderPanel then takes mute from
        // voiceState and treats deafen as off.
        JSONObject r = room();
        if (r == null) return null;
        for (JSONObject m : Json.list(r.optJSONArray("members"))) {
            if (m.optLong("id") == myUserId()) return m;
        }
        return null;
    }

    private void act(String op, JSONObject payload) {
        // Sends through the service when running, else POSTs to /api/voice-rooms/<op> with the
        // device id added. A successful reply becomes model, so every op is expected to answer in
        // the "list" shape. After "leave" it disconnects VoiceHub only when roomConnection is set,
        // then closes the screen. Failures show the error text as a snack.
        if (busy) return;
        VoiceService svc = VoiceService.get();
        busy = true;
        Api.Cb cb = new Api.Cb(this) {
            @Override public void ok(JSONObject d) {
                busy = false; model = d; renderAll();
                if (op.equals("leave")) {
                    if (VoiceHub.roomConnection) VoiceHub.disconnect();
                    close();
                }
            }
            @Override public void fail(Exception e) { busy = false; Ui.snack(Api.message(e)); }
        };
        if (svc != null) svc.room(op, payload, cb);
        else {
            // Fall back to a direct request when the service isn't running.
            try { payload.put("device", Prefs.device()); } catch (Exception ignore) {}
            Api.post("/api/voice-rooms/" + op, payload, cb);
        }
    }

    /**
     * Order is top bar, stage, panel; each returns early if its container has not been built.
     */
    private void renderAll() { renderTop(); renderStage(); renderPanel(); }

    // -------- Top bar: room name opens settings; actions stay available.

    private FrameLayout round(Context c, String icon, int bg, int iconColor, String desc, Runnable r) {
        // 44dp circular icon button (corner radius 22) whose tap runs r; used for the top bar.
        FrameLayout b = new FrameLayout(c);
        b.addView(Ui.icon(c, icon, 21, iconColor),
            new FrameLayout.LayoutParams(Ui.dp(21), Ui.dp(21), Gravity.CENTER));
        b.setBackground(Ui.ripple(Ui.shape(bg, 22, 0, 0)));
        b.setContentDescription(desc);
        b.setOnClickListener(v -> r.run());
        return b;
    }

    private void renderTop() {
        // Rebuilt from scratch on every call. Title comes from the model's room, else the voice
        // state's room name, else "Voice". Left to right: back chevron that closes, name pill that
        // opens settings, a weighted spacer pushing the rest right, speaker toggle, invite and
        // chat.
        if (top == null) return;
        Context c = ctx();
        top.removeAllViews();
        JSONObject room = room();
        String name = room != null ? Json.str(room, "name")
            : (voiceState.roomName.isEmpty() ? "Voice" : voiceState.roomName);
        top.addView(round(c, "chevron_down", BG, WHITE, Strings.t("Kembali"),
            this::close), Ui.lp(Ui.dp(44), Ui.dp(44)));
        // Tap the name pill to open settings; round icons handle immediate actions.
        LinearLayout pill = Ui.pad(Ui.row(c), 12, 8, 10, 8);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setBackground(Ui.ripple(Ui.shape(PANEL, 18, 0, 0)));
        pill.addView(Ui.icon(c, "volume", 18, 0xFF23A55A), Ui.lp(Ui.dp(18), Ui.dp(18)));
        TextView title = Ui.text(c, name, 15, WHITE, true);
        title.setPadding(Ui.dp(8), 0, Ui.dp(4), 0);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        // Caps the title at 150dp with an ellipsis so long room names leave room for the icons.
        title.setMaxWidth(Ui.dp(150));
        pill.addView(title);
        pill.addView(Ui.icon(c, "chevron_right", 16, 0xFFB5BAC1), Ui.lp(Ui.dp(16), Ui.dp(16)));
        pill.setOnClickListener(v -> settings());
        LinearLayout.LayoutParams pp = Ui.lp(Ui.WRAP, Ui.WRAP); pp.leftMargin = Ui.dp(4);
        top.addView(pill, pp);
        top.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1f));
        // Toggle between phone speaker and earpiece.
        boolean spk = Prefs.speaker();
        // Speaker on draws a white button with a dark icon. The tap flips the pref, tells
        // VoiceHub, and redraws only the top bar, so the panel's output row updates on the next
        // full render.
        top.addView(round(c, "volume", spk ? WHITE : PANEL, spk ? 0xFF111111 : WHITE,
            Strings.t(spk ? "vr.speaker" : "vr.earpiece"),
            () -> { Prefs.putBool("speaker", !Prefs.speaker());
                VoiceHub.settingsChanged();
                Ui.snack(Strings.t(Prefs.speaker() ? "vr.speaker" : "vr.earpiece"));
                renderTop(); }), squareLayoutParams());
        top.addView(round(c, "user_plus", PANEL, WHITE, Strings.t("vr.invite"),
            this::invite), squareLayoutParams());
        // Badge marks unread room-chat messages.
        FrameLayout chat = round(c, "private_chat", PANEL, WHITE, Strings.t("vr.chat"),
            this::openChat);
        // Unread state comes from RoomChatScreen, fed with the newest ids that checkChat reports.
        if (room != null && RoomChatScreen.unread(room.optLong("id"))) {
            View dot = new View(c);
            dot.setBackground(Ui.shape(MUTE_RED, 5, BG, 2));
            chat.addView(dot, new FrameLayout.LayoutParams(Ui.dp(12), Ui.dp(12),
                Gravity.END | Gravity.TOP));
        }
        top.addView(chat, squareLayoutParams());
    }

    private LinearLayout.LayoutParams squareLayoutParams() {
        // 44dp square with an 8dp gap before it.
        LinearLayout.LayoutParams params = Ui.lp(Ui.dp(44), Ui.dp(44));
        params.leftMargin = Ui.dp(8);
        return params;
    }

    // -------- Stage.

    // Rebuild only when roster state changes.
    private void renderStage() {
        if (stage == null) return;
        JSONObject room = room();
        List<JSONObject> members = room == null ? new ArrayList<>()
            : Json.list(room.optJSONArray("members"));
        // Signature is the room id (or "-" without a room) plus, per member, ";", id, muted,
        // deafened and name; e.g. room 7 with muted member 3 named Sam gives "7;3truefalseSam".
        // Changes to any other member field do not rebuild the stage.
        StringBuilder sig = new StringBuilder(room == null ? "-"
            : String.valueOf(room.optLong("id")));
        for (JSONObject m : members) {
            sig.append(';').append(m.optLong("id"))
                .append(Json.bool(m, "muted")).append(Json.bool(m, "deafened"))
                .append(Json.str(m, "name"));
        }
        // The child-count check makes an empty stage always draw, even when the signature matches.
        if (sig.toString().equals(stageSignature) && stage.getChildCount() > 0) return;
        stageSignature = sig.toString();
        Context c = ctx();
        stage.removeAllViews();

        if (room == null) {
            TextView t = Ui.text(c, Strings.t("vr.loading"), 14, 0xFFB5BAC1, false);
            t.setGravity(Gravity.CENTER);
            stage.addView(t, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
            return;
        }
        // Only managers get a member tap handler; null leaves members untappable. Tapping yourself
        // does nothing; other members get a confirm dialog, then "kick" with the room id captured
        // when the stage was built.
        boolean managed = canManage(room);
        // Capture the id of the room shown when the stage was built.
        long roomId = room.optLong("id");
        ScrollView scroll = new ScrollView(c);
        scroll.setFillViewport(true);
        LinearLayout col = Ui.pad(Ui.col(c), 14, 8, 14, 14);
        col.setGravity(Gravity.CENTER_VERTICAL);
        col.addView(RoomStage.grid(c, members, myUserId(),
            !managed ? null : m -> {
                if (m.optLong("id") == myUserId()) return;
                Ui.confirm(c, Strings.t("Keluarkan"),
                    Strings.t("vc.kick.q", Json.str(m, "name")), Strings.t("Keluarkan"), true,
                    () -> act("kick", Json.of("room_id", roomId,
                        "user_id", m.optLong("id"))));
            }, true));
        scroll.addView(col, new FrameLayout.LayoutParams(Ui.MATCH, Ui.WRAP));
        stage.addView(scroll, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
    }

    // -------- Bottom controls.

    // Rebuild the control row and the expanded panel.
    private void renderPanel() {
        // head holds the always-visible drag handle and four control buttons; extra holds three
        // grouped blocks revealed when the sheet is expanded. Both are cleared and refilled on
        // every render.
        if (sheet == null) return;
        Context c = ctx();
        head.removeAllViews();
        extra.removeAllViews();

        FrameLayout handleFrame = new FrameLayout(c);
        View handle = new View(c);
        handle.setBackground(Ui.shape(0xFF6D6F78, 2, 0, 0));
        handleFrame.addView(handle, new FrameLayout.LayoutParams(Ui.dp(40), Ui.dp(5),
            Gravity.CENTER));
        handleFrame.setContentDescription(Strings.t("vr.more"));
        LinearLayout.LayoutParams handleParams = Ui.lp(Ui.dp(96), Ui.dp(24));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = Ui.dp(6);
        head.addView(handleFrame, handleParams);

        LinearLayout row = Ui.row(c);
        row.setGravity(Gravity.CENTER);

        JSONObject me = myMember();
        // Mute comes from your member entry, else from the voice state; deafen is read only from
        // the member entry.
        final boolean muted = me != null ? Json.bool(me, "muted") : voiceState.muted;
        final boolean deaf = me != null && Json.bool(me, "deafened");

        // Each toggle sends the opposite of the value drawn at render time; e.g. shown muted sends
        // enabled false.
        row.addView(controlButton(c, muted ? "mic_off" : "mic", muted ? MUTE_RED : BTN,
            Strings.t(muted ? "Nyalakan mic" : "Matikan mic"),
            () -> act("mute", Json.of("enabled", !muted))), controlLayoutParams(56));

        row.addView(controlButton(c, deaf ? "headphones_off" : "headphones", deaf ? MUTE_RED : BTN,
            Strings.t(deaf ? "Nyalakan suara" : "Matikan suara"),
            () -> act("deafen", Json.of("enabled", !deaf))), controlLayoutParams(56));

        row.addView(controlButton(c, "settings", BTN, Strings.t("vr.settings"),
            this::settings), controlLayoutParams(56));

        // The leave button is 76dp wide versus 56dp for the others; act closes the screen once the
        // leave succeeds.
        row.addView(controlButton(c, "phone_off", END, Strings.t("vr.end"),
            () -> act("leave", new JSONObject())), controlLayoutParams(76));
        head.addView(row);

        JSONObject room = room();
        // Group the long list into scannable blocks.
        LinearLayout social = group(c);
        // Chat collapses the sheet instantly before opening; invite collapses with animation,
        // since its dialog shows over this screen.
        social.addView(sheetRow(c, "private_chat", Strings.t("vr.show.chat"), null, null,
            () -> { setExpanded(false, false); openChat(); }));
        social.addView(sheetRow(c, "user_plus", Strings.t("vr.invite"), null, null,
            () -> { setExpanded(false, true); invite(); }));
        extra.addView(social, groupLp(0));

        LinearLayout audio = group(c);
        audio.addView(sheetRow(c, "headphones_off", Strings.t("vr.deafen"), null, deaf,
            () -> act("deafen", Json.of("enabled", !deaf))));
        boolean outSpk = Prefs.speaker();
        audio.addView(sheetRow(c, "volume", Strings.t("vr.output"),
            Strings.t(outSpk ? "vr.speaker" : "vr.earpiece"), null, this::chooseOutput));
        audio.addView(sheetRow(c, "activity", Strings.t("vr.noise"),
            Strings.t(noiseKey()), null, this::chooseNoise));
        extra.addView(audio, groupLp(10));

        LinearLayout settings = group(c);
        settings.addView(sheetRow(c, "mic", Strings.t("vr.voice.settings"), null, null,
            () -> { setExpanded(false, false); open("voice/settings"); }));
        // The room settings row appears only for managers, reads room() again at tap time, and
        // routes changes through act.
        if (canManage(room)) {
            settings.addView(sheetRow(c, "settings", Strings.t("vr.room.settings"), null, null,
                () -> VoiceScreen.roomSettings(ctx(), room(),
                    model != null && model.optBoolean("renamable", false), this::act)));
        }
        // Voice server selector.
        settings.addView(sheetRow(c, "globe", Strings.t("vsv.title"),
            VoiceServers.active().name, null,
            () -> { setExpanded(false, false); open("voice/servers"); }));
        extra.addView(settings, groupLp(10));
        sheet.requestLayout();
    }

    /** Current suppression level: off, standard, or strong. */
    private String noiseKey() {
        // Strength 55 or above counts as strong; chooseNoise stores 35 or 65, so those read back
        // as standard and strong.
        if (!Prefs.noise()) return "vr.noise.off";
        return Prefs.strength() >= 55 ? "vr.noise.strong" : "vr.noise.std";
    }

    /** Pick phone speaker or earpiece. */
    private void chooseOutput() {
        // Index 0 is speaker and 1 earpiece, so the pref stores which == 0; both the top bar and
        // panel redraw to match.
        List<String> items = new ArrayList<>();
        items.add(Strings.t("vr.speaker"));
        items.add(Strings.t("vr.earpiece"));
        Ui.choose(ctx(), Strings.t("vr.output"), items, which -> {
            Prefs.putBool("speaker", which == 0);
            // Apply immediately.
            VoiceHub.settingsChanged();
            renderTop(); renderPanel();
        });
    }

    /** Choose suppression strength. */
    private void chooseNoise() {
        // Off clears only the noise flag and keeps the stored strength; Standard writes 35 and
        // Strong 65.
        List<String> items = new ArrayList<>();
        items.add(Strings.t("vr.noise.off"));     // 0
        items.add(Strings.t("vr.noise.std"));     // 1
        items.add(Strings.t("vr.noise.strong"));  // 2
        Ui.choose(ctx(), Strings.t("vr.noise"), items, which -> {
            Prefs.putBool("noise", which > 0);
            if (which > 0) Prefs.putNum("strength", which == 2 ? 65 : 35);
            // Apply immediately.
            VoiceHub.settingsChanged();
            renderPanel();
        });
    }

    /** One grouped rounded block. */
    private LinearLayout group(Context c) {
        // Rounded 16dp block on the button color; clipping uses the outline from that background
        // so row ripples stay inside the corners.
        LinearLayout g = Ui.col(c);
        g.setBackground(Ui.shape(BTN, 16, 0, 0));
        // Clip ripple backgrounds to rounded rows.
        g.setClipToOutline(true);
        return g;
    }
    private LinearLayout.LayoutParams groupLp(int topPx) {
        // Full-width block with a top margin given in dp; the first block uses 0.
        LinearLayout.LayoutParams lp = Ui.lpw(Ui.WRAP); lp.topMargin = Ui.dp(topPx); return lp;
    }

    /** One secondary-panel row: icon+title, plus switch/value/chevron. */
    private View sheetRow(Context c, String icon, String title, String subValue,
            Boolean toggle, Runnable onTap) {
        // Trailing part depends on the arguments: a non-null toggle draws a switch (purple track
        // with knob at the end when on, grey with knob at the start when off); otherwise an
        // optional value capped at 140dp plus a chevron. The switch is only drawn; the whole row's
        // onTap handles taps.
        LinearLayout r = Ui.row(c);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(12));
        r.setMinimumHeight(Ui.dp(54));
        r.addView(Ui.icon(c, icon, 22, 0xFFDBDEE1), Ui.lp(Ui.dp(22), Ui.dp(22)));
        TextView t = Ui.text(c, title, 15, WHITE, true);
        t.setPadding(Ui.dp(14), 0, Ui.dp(8), 0);
        r.addView(t, Ui.weight(1));
        if (toggle != null) {                       // drawn switch
            FrameLayout track = new FrameLayout(c);
            track.setBackground(Ui.shape(toggle ? 0xFF5865F2 : 0xFF4E5058, 13, 0, 0));
            View knob = new View(c);
            knob.setBackground(Ui.shape(0xFFFFFFFF, 10, 0, 0));
            FrameLayout.LayoutParams kp = new FrameLayout.LayoutParams(Ui.dp(20), Ui.dp(20),
                (toggle ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
            kp.setMargins(Ui.dp(3), 0, Ui.dp(3), 0);
            track.addView(knob, kp);
            r.addView(track, Ui.lp(Ui.dp(46), Ui.dp(26)));
        } else {
            if (subValue != null) {
                TextView v = Ui.text(c, subValue, 14, 0xFFB5BAC1, false);
                v.setSingleLine(true);
                v.setEllipsize(TextUtils.TruncateAt.END);
                v.setMaxWidth(Ui.dp(140));
                v.setPadding(0, 0, Ui.dp(6), 0);
                r.addView(v);
            }
            r.addView(Ui.icon(c, "chevron_right", 16, 0xFFB5BAC1), Ui.lp(Ui.dp(16), Ui.dp(16)));
        }
        r.setBackground(Ui.ripple(null));
        r.setOnClickListener(v -> onTap.run());
        return r;
    }

    private void setExpanded(boolean value, boolean animate) {
        // Stores the state first because settle reads expanded; before the first layout settle
        // does nothing.
        expanded = value;
        if (sheet != null) sheet.settle(animate);
    }

    private FrameLayout controlButton(Context c, String icon, int bg, String desc,
            Runnable r) {
        // Pill button 56dp tall with corner radius 28; size comes from controlLayoutParams.
        FrameLayout b = new FrameLayout(c);
        b.addView(Ui.icon(c, icon, 24, WHITE),
            new FrameLayout.LayoutParams(Ui.dp(24), Ui.dp(24), Gravity.CENTER));
        b.setBackground(Ui.ripple(Ui.shape(bg, 28, 0, 0)));
        b.setContentDescription(desc);
        b.setOnClickListener(v -> r.run());
        return b;
    }

    private LinearLayout.LayoutParams controlLayoutParams(int width) {
        // Width in dp, fixed 56dp height and 6dp side margins.
        LinearLayout.LayoutParams params = Ui.lp(Ui.dp(width), Ui.dp(56));
        params.setMargins(Ui.dp(6), 0, Ui.dp(6), 0); return params;
    }

    private void settings() {
        // Voice settings always; room settings only for managers.
        JSONObject r = room();
        List<String> items = new ArrayList<>();
        items.add(Strings.t("vr.voice.settings"));
        if (canManage(r)) items.add(Strings.t("vr.room.settings"));
        Ui.choose(ctx(), null, items, which -> {
            if (which == 0) open("voice/settings");
            else VoiceScreen.roomSettings(ctx(), r,
                model != null && model.optBoolean("renamable", false), this::act);
        });
    }

    /** Open the current room's chat. */
    private void openChat() {
        // No-op without a room; passes the room id and name to the chat screen.
        JSONObject r = room();
        if (r == null) return;
        open("voice/chat", Json.of("room_id", r.optLong("id"), "name", Json.str(r, "name")));
    }

    /** Detect a new room message to update the chat badge. */
    private void checkChat() {
        // Runs on each Live event, but only while visible, in a room and online. Takes the highest
        // item id from the room chat (0 when empty), records it, and redraws the top bar so the
        // unread dot can change.
        JSONObject r = room();
        if (!isVisible() || r == null || !Net.online()) return;
        final long rid = r.optLong("id");
        Api.get("/api/voice-chat?room=" + rid,
            new Api.Cb(this) {
                @Override public void ok(JSONObject d) {
                    long newest = 0;
                    for (JSONObject it : Json.list(Json.arr(d, "items")))
                        newest = Math.max(newest, Json.num(it, "id"));
                    RoomChatScreen.noteLatest(rid, newest);
                    renderTop();
                }
                @Override public void fail(Exception e) { /* ambient */ }
            });
    }

    private void invite() {
        // The default entry may refresh contacts once when nobody can be invited.
        invite(true);
    }

    private void invite(boolean refreshIfEmpty) {
        // Candidates are contacts whose id is not already a room member. With none, the first call
        // fetches /api/contacts, stores the list and retries once with refreshIfEmpty false unless
        // it is "[]", so it cannot loop; a still-empty list shows nothing.
        JSONObject room = room();
        if (room == null) return;
        Context c = ctx();
        JSONArray contacts = Contacts.all();
        Set<Long> inRoom = new HashSet<>();
        for (JSONObject m : Json.list(room.optJSONArray("members"))) inRoom.add(m.optLong("id"));
        List<JSONObject> candidates = new ArrayList<>();
        for (JSONObject u : Json.list(contacts)) if (!inRoom.contains(Json.num(u, "id"))) candidates.add(u);
        if (candidates.isEmpty()) {
            if (!refreshIfEmpty) return;
            // Refresh before showing an empty invite list.
            Api.get("/api/contacts",
                new Api.Cb(this) {
                    @Override public void ok(JSONObject d) {
                        Contacts.setAll(Json.arr(d, "items"));
                        if (!Json.arr(d, "items").toString().equals("[]")) invite(false);
                    }
                });
            return;
        }
        String[] names = new String[candidates.size()];
        for (int i = 0; i < candidates.size(); i++) {
            String n = Json.str(candidates.get(i), "display_name");
            // Label is the display name, or the username when the name is empty, then two spaces
            // and the handle, e.g. "Name  @user".
            names[i] = (n.isEmpty() ? Json.str(candidates.get(i), "username") : n) + "  @" + Json.str(candidates.get(i), "username");
        }
        // Selection flags indexed like candidates; the dialog's listener writes them and the
        // invite button reads them.
        final boolean[] picked = new boolean[names.length];
        final String title = Json.str(room, "name");
        final long roomId = room.optLong("id");
        new AlertDialog.Builder(c, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(Strings.t("vr.invite.title", title))
            .setMultiChoiceItems(names, picked, (d, i, ok) -> picked[i] = ok)
            .setNegativeButton(Strings.t("Batal"), null)
            .setPositiveButton(Strings.t("vr.invite"), (d, i) -> {
                // Encode a chat invite card.
                String body = ChatKit.voiceInvite(title, roomId);
                // Sends one message per picked contact, each on its own request with the reply
                // ignored, so n counts requests sent rather than deliveries; zero picks show the
                // choose-one hint.
                int n = 0;
                for (int j = 0; j < candidates.size(); j++) if (picked[j]) {
                    n++;
                    Api.post("/api/messages/send",
                        Json.of("recipient_id", Json.num(candidates.get(j), "id"),
                            "body", body),
                        new Api.Cb() {
                            @Override public void ok(JSONObject r) { }
                        });
                }
                Ui.snack(n == 0 ? Strings.t("vr.invite.none") : Strings.t("vr.invite.sent", n));
            }).show();
    }

    /** Bottom sheet with tap buttons and vertical swipes. */
    final class Sheet extends LinearLayout {
        /**
         * startT is the translation at touch down; vel is the smoothed speed in px per ms.
         */
        private float downX, downY, lastY, vel, startT;     // drag, px/ms velocity
        private long lastAt;
        private boolean dragging;
        private boolean isAnimating;
        /**
         * Translation that hides extra; -1 until the first layout, which makes settle and
         * updateDim wait.
         */
        private int maxT = -1;                      // fully closed translation
        private final int slop;

        Sheet(Context c) {
            super(c);
            setOrientation(VERTICAL);
            setPadding(Ui.dp(16), Ui.dp(6), Ui.dp(16), Ui.dp(16));
            // Round only the top corners.
            GradientDrawable bg = new GradientDrawable();
            float r = Ui.dp(26);
            // Radii pairs go top-left, top-right, bottom-right, bottom-left; only the top two are
            // rounded.
            bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
            bg.setColor(PANEL);
            setBackground(bg);
            setElevation(Ui.dp(8));
            // Clickable so touches on empty sheet area reach onTouchEvent instead of the stage
            // behind it.
            setClickable(true);
            slop = ViewConfiguration.get(c).getScaledTouchSlop();

            // Head stays visible when collapsed; extra shows when expanded.
            head = Ui.col(c);
            head.setPadding(0, 0, 0, Ui.dp(14));
            addView(head, Ui.lpw(Ui.WRAP));
            extra = Ui.col(c);
            extra.setPadding(0, 0, 0, 0);
            addView(extra, Ui.lpw(Ui.WRAP));

            // Recompute bounds on each layout.
            addOnLayoutChangeListener((v, l, t, r2, b, ol, ot, orr, ob) -> {
                // hiddenHeight is extra plus the 16dp bottom padding; e.g. sheet 400px with extra
                // 250px gives maxT 266 and a 134px spacer. The spacer relayout is posted to run
                // after the current pass. Unless a drag or animation is running, the sheet snaps
                // back to its current state so content changes keep it in place.
                int hiddenHeight = extra.getHeight() + Ui.dp(16);
                int collapsedHeight = getHeight() - hiddenHeight;
                if (spacer != null && collapsedHeight > 0 && spacer.getLayoutParams().height != collapsedHeight) {
                    spacer.getLayoutParams().height = collapsedHeight; spacer.post(spacer::requestLayout);
                }
                maxT = hiddenHeight;
                if (!dragging && !isAnimating) settle(false);
            });
        }

        /**
         * withEndAction does not run on cancel, so the animating flag is cleared here too.
         */
        private void stop() { isAnimating = false; animate().cancel(); }

        void settle(boolean animateMotion) {
            // Targets 0 when expanded and maxT when collapsed, over 240 ms, updating the dim on
            // each frame.
            if (maxT < 0) return;   // no geometry yet
            float t = expanded ? 0 : maxT;
            stop();
            if (!animateMotion) { setTranslationY(t); updateDim(); return; }
            isAnimating = true;
            animate().translationY(t).setDuration(240)
                .setInterpolator(new DecelerateInterpolator(2f))
                .setUpdateListener(a -> updateDim())
                .withEndAction(() -> { isAnimating = false; updateDim(); }).start();
        }

        private void updateDim() {
            if (dim == null || maxT <= 0) return;
            // Alpha is the open fraction, 1 minus translation over maxT, clamped; e.g. 133 of 266
            // gives 0.5. Nearly closed turns the overlay gone so taps reach the content.
            float frac = Math.max(0f, Math.min(1f, 1f - getTranslationY() / maxT));
            dim.setAlpha(frac);
            dim.setVisibility(frac > 0.01f ? View.VISIBLE : View.GONE);
        }

        private void track(MotionEvent e) {
            // Time step floored at 1 ms to avoid dividing by zero; each sample weighs 0.6 against
            // 0.4 for history, e.g. vel 1.0 then a 2.0 sample gives 1.6.
            long dt = Math.max(1, e.getEventTime() - lastAt);
            float dv = (e.getRawY() - lastY) / dt;
            vel = vel * 0.4f + dv * 0.6f;       // smoothed px/ms
            lastY = e.getRawY(); lastAt = e.getEventTime();
        }

        private void begin(MotionEvent e) {
            downX = e.getRawX(); lastY = downY = e.getRawY();
            // Resets drag state at every touch down, so each gesture starts from the sheet's
            // current translation.
            lastAt = e.getEventTime(); vel = 0; startT = getTranslationY(); dragging = false;
        }

        // Intercept vertical drags before child scrolling takes the gesture.
        @Override public boolean onInterceptTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                // Down is recorded but not taken, so buttons can still receive the tap. A move
                // counts as vertical past the touch slop and more than 1.2 times the horizontal
                // distance; then the parent is told not to intercept and later events come to
                // onTouchEvent.
                case MotionEvent.ACTION_DOWN: begin(e); return false;   // let buttons react
                case MotionEvent.ACTION_MOVE: {
                    float dy = e.getRawY() - downY, dx = e.getRawX() - downX;
                    track(e);
                    if (Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx) * 1.2f) {
                        dragging = true;
                        stop();
                        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                        return true;    // steal from children once vertical
                    }
                    return false;
                }
                default: return false;
            }
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Reached after interception or when a touch lands on no clickable child. Here any
            // move past the slop starts a drag regardless of direction, and translation follows
            // the finger from startT clamped to 0..maxT.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    begin(e);
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dy = e.getRawY() - downY;
                    track(e);
                    if (!dragging && Math.abs(dy) > slop) { dragging = true; stop(); }
                    if (dragging && maxT > 0) {
                        setTranslationY(Math.max(0, Math.min(maxT, startT + dy)));
                        updateDim();
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        // Converts velocity to dp per ms; beyond 0.35 either way the flick
                        // direction wins (negative is upward), otherwise the sheet snaps by
                        // halfway, e.g. maxT 266 and translation 100 expands.
                        float dpPerMs = vel / getResources().getDisplayMetrics().density;
                        if (dpPerMs < -0.35f) expanded = true;      // flicked up
                        else if (dpPerMs > 0.35f) expanded = false; // flicked down
                        else expanded = getTranslationY() < maxT / 2f;
                    } else if (e.getY() < Ui.dp(40) || !expanded) {
                        expanded = !expanded;                       // simple header tap
                    }
                    dragging = false;
                    settle(true);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled drag snaps by position alone; a cancel without a drag leaves the
                    // state as it was.
                    if (dragging) { expanded = getTranslationY() < maxT / 2f; dragging = false; settle(true); }
                    return true;
                default: return true;
            }
        }
    }
}
