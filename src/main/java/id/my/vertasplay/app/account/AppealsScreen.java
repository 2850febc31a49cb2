/*
 * Shows the user's bans, taken from AppState.membership(), and their appeal history, fetched from
 * /api/appeals. Appeals start from the cached "appeals" copy so the history can appear before the
 * network answers, and load() replaces and re-caches it. While shown, the screen listens to
 * AppState and runs a poller that reloads appeals and refreshes AppState. onHide and onDestroy
 * both unregister and stop polling. render() rebuilds both lists from whatever data is current.
 */
package id.my.vertasplay.app.account;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Poller;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.List;

import org.json.JSONObject;

/** Ban state and the user's own appeals. */
public class AppealsScreen extends Screen implements AppState.Listener {
    static {
        Strings.addAll(
            "ap.eyebrow", "Tinjauan keputusan", "Decision review",
            "ap.intro", "Lihat penjelasan keputusan dan ajukan peninjauan dengan bukti yang relevan.", "See the reason for decisions and request a review with relevant evidence.",
            "Akun pemain", "Akun pemain", "Player account",
            "ap.duration", "Durasi: %s", "Duration: %s",
            "Permanen", "Permanen", "Permanent",
            "ap.ends", " · Berakhir %s", " · Ends %s",
            "ap.reviewing", "Bandingmu sedang diperiksa owner.", "The owner is reviewing your appeal.",
            "Ajukan banding", "Ajukan banding", "Submit an appeal",
            "ap.nobans", "Tidak ada ban aktif pada akunmu.", "There are no active bans on your account.",
            "Riwayat banding", "Riwayat banding", "Appeal history",
            "ap.loading", "Memuat banding…", "Loading appeals…",
            "ap.empty", "Belum ada pengajuan banding.", "No appeals yet.",
            "Banding atas keputusan ban", "Banding atas keputusan ban", "Appeal against a ban",
            "ap.banreason", "Alasan ban: %s", "Ban reason: %s",
            "Bukti keputusan", "Bukti keputusan", "Decision evidence");
    }
    private LinearLayout bans, history;
    /**
     * If nothing is cached this is null, and render then shows the loading placeholder in the
     * history section.
     */
    private JSONObject appeals = Cache.obj("appeals");

    /**
     * Each poll tick does both jobs: it reloads the appeals list and refreshes AppState, which
     * carries the bans.
     */
    private final Poller poller = new Poller(12_000, () -> { load(); AppState.refresh(); });

    @Override protected View build(Context c) {
        LinearLayout root = root(c);
        LinearLayout body = Ui.scaffold(this, root, t("Ban & Banding"), true);

        body.addView(Parts.head(c, t("ap.eyebrow"), t("Ban & Banding"), t("ap.intro")));
        bans = Ui.col(c);
        Ui.add(body, bans, 18);
        body.addView(Ui.space(c, 26));
        body.addView(Parts.section(c, t("Riwayat banding"), "file"));
        history = Ui.col(c);
        Ui.add(body, history, 8);
        render();
        return root;
    }

    /**
     * The listener is registered before refresh, so the state change caused by this refresh
     * reaches onState and re-renders the bans.
     */
    @Override public void onShow() { AppState.listen(this); load(); AppState.refresh(); poller.start(); }
    @Override public void onHide() { AppState.unlisten(this); poller.stop(); }

    @Override public void onDestroy() { AppState.unlisten(this); poller.stop(); }

    /**
     * Updates that arrive while hidden are ignored. onShow calls load, which renders again anyway.
     */
    @Override public void onState() { if (isVisible()) render(); }

    private void load() {
        // When offline, no request is made, and the screen renders from cached or current data.
        if (!Net.online()){ render(); return; }
        Api.get("/api/appeals", new Api.Cb(this) {
            @Override public void ok(JSONObject d) { appeals = d; Cache.put("appeals", d); render(); }
            // A failed fetch still renders, keeping the previous appeals value.
            @Override public void fail(Exception e) { render(); }
        });
    }

    /**
     * Returns true when any appeal for this ban has status pending or pending_bridge, in either
     * the fetched appeals list or the membership data. The two sources are refreshed separately,
     * so one may show a new appeal before the other. Example: ban 7 with an appeal in status
     * pending_bridge returns true, and its card shows the review notice instead of the appeal
     * button.
     */
    private boolean pendingFor(long banId) {
        for (JSONObject a : Json.list(Json.arr(appeals, "items"))) {
            String s = Json.str(a, "status");
            if (Json.num(a, "ban_id") == banId && (s.equals("pending") || s.equals("pending_bridge"))) return true;
        }
        // The membership data also carries appeals per ban.
        for (JSONObject a : Json.list(Json.arr(AppState.membership(), "appeals"))) {
            String s = Json.str(a, "status");
            if (Json.num(a, "ban_id") == banId && (s.equals("pending") || s.equals("pending_bridge"))) return true;
        }
        return false;
    }

    private void render() {
        // The containers are null until build runs. Callbacks from load or onState that arrive
        // earlier must not touch them.
        if (bans == null) return;
        Context c = ctx();
        bans.removeAllViews();
        // Inactive bans are skipped unless args asks for one as "ban-<id>". With focus "ban-42",
        // the lifted ban 42 is shown with an approved badge and its unban_reason.
        String focus = Json.str(args, "focus");
        int shown = 0;
        for (JSONObject b : Json.list(Json.arr(AppState.membership(), "bans"))) {
            boolean active = Json.bool(b, "active");
            if (!active && !focus.equals("ban-" + Json.str(b, "id"))) continue;
            shown++;
            LinearLayout card = Ui.card(c);
            LinearLayout head = Ui.row(c);
            // The card title falls back from gamertag to Discord username to a generic label.
            String who = Json.str(b, "gamertag");
            if (who.isEmpty()) who = Json.str(b, "discord_username");
            if (who.isEmpty()) who = t("Akun pemain");
            head.addView(Ui.h3(c, who), Ui.weight(1));
            head.addView(Parts.statusBadge(c, active ? "banned" : "approved"));
            card.addView(head);
            Ui.add(card, Ui.body(c, Json.str(b, active ? "reason" : "unban_reason")), 6);
            String dur = Json.str(b, "duration_label");
            if (dur.isEmpty()) dur = t("Permanen");
            String line = t("ap.duration", dur);
            // The end time is appended only when expires_at exists. A permanent ban without that
            // key reads just "Duration: Permanent".
            if (Json.has(b, "expires_at"))
                line += t("ap.ends", Strings.when(b.opt("expires_at")));
            Ui.add(card, Ui.small(c, line), 6);
            card.addView(Parts.time(c, b.opt("banned_at")));
            if (active) {
                long bid = Json.num(b, "id");
                if (pendingFor(bid))
                    Ui.add(card, Parts.notice(c, "clock", t("ap.reviewing"), 0), 10);
                else Ui.add(card, Ui.danger(c, t("Ajukan banding"),
                    () -> open("account/appeal", Json.of("ban_id", bid, "title", Json.str(b, "reason")))), 12);
            }
            // The first card gets no top margin, and each later card gets 10.
            Ui.add(bans, card, shown == 1 ? 0 : 10);
        }
        if (shown == 0) bans.addView(Ui.empty(c, "shield", t("ap.nobans")));

        history.removeAllViews();
        JSONObject list = appeals;
        // History is left as a loading message until some appeals data exists, either from the
        // cache or a fetch.
        if (list == null){ history.addView(Ui.empty(c, "clock", t("ap.loading"))); return; }
        List<JSONObject> items = Json.list(Json.arr(list, "items"));
        if (items.isEmpty()){ history.addView(Ui.empty(c, "file", t("ap.empty"))); return; }
        for (JSONObject a : items) Ui.add(history, appealCard(c, a), 10);
    }

    /**
     * Static and built with Strings.t, so other screens can render appeal cards without an
     * AppealsScreen instance. Optional parts are added only when present: ban reason, evidence,
     * owner explanation and decision evidence.
     */
    static LinearLayout appealCard(Context c, JSONObject a) {
        LinearLayout card = Ui.card(c);
        LinearLayout head = Ui.row(c);
        head.addView(Ui.h3(c, Strings.t("Banding atas keputusan ban")), Ui.weight(1));
        head.addView(Parts.statusBadge(c, Json.str(a, "status")));
        card.addView(head);
        if (Json.has(a, "ban_reason"))
            Ui.add(card, Ui.small(c, Strings.t("ap.banreason", Json.str(a, "ban_reason"))), 4);
        Ui.add(card, Ui.selectable(c, Json.str(a, "appeal_reason")), 6);
        if (Json.arr(a, "evidence").length() > 0)
            Ui.add(card, Parts.attachments(c, Json.arr(a, "evidence")), 6);
        if (Json.has(a, "admin_reason"))
            Ui.add(card, Parts.notice(c, "shield", Strings.t("Penjelasan owner") + ": " +
                Json.str(a, "admin_reason"), 0), 8);
        if (Json.arr(a, "decision_evidence").length() > 0) {
            Ui.add(card, Ui.text(c, Strings.t("Bukti keputusan"), 13, Theme.MUTED, true), 8);
            card.addView(Parts.attachments(c, Json.arr(a, "decision_evidence")));
        }
        card.addView(Parts.time(c, a.opt("created_at")));
        return card;
    }
}
