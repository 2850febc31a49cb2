/*
 * Builds the owner's moderation views from the cases object held by the owner screen: one list of
 * player reports, and one of appeals followed by active and lifted bans. Action buttons never act
 * directly; they open the "owner/report" or "owner/appeal" route with the record ids and a
 * decision. Each button is disabled while owner.busy reports a key tied to that record. The only
 * state kept here is whether the unban history is expanded, and the toggle then redraws through
 * owner.render.
 */
package id.my.vertasplay.app.owner;

import android.content.Context;
import android.widget.LinearLayout;

import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class OwnerCases {

    private final OwnerScreen owner;
    /**
     * Whether the lifted-ban history is expanded; it starts false, so the history stays collapsed
     * until its link is tapped, and the value is kept across owner.render calls on this instance.
     */
    private boolean unbanHist;

    OwnerCases(OwnerScreen owner) { this.owner = owner; }

    private static String t(String s) { return Strings.t(s); }
    private static String t(String s, Object... args) { return Strings.t(s, args); }

    // ---- laporan
    void reports(Context ctx, LinearLayout col) {
        List<JSONObject> reports = Json.list(Json.arr(owner.cases(), "reports"));
        // With no reports only the placeholder is shown, and the method returns before building
        // any card.
        if (reports.isEmpty()) { col.addView(Ui.empty(ctx, "flag", t("ow.rep.empty"))); return; }

        // Counts cards so that only the first card gets no top margin and every later one gets 10.
        int n = 0;
        for (JSONObject r : reports) {
            LinearLayout card = Ui.card(ctx);
            LinearLayout head = Ui.row(ctx);
            head.addView(Ui.h3(ctx, Json.str(r, "gamertag")), Ui.weight(1));
            head.addView(Parts.statusBadge(ctx, Json.str(r, "status")));
            card.addView(head);
            // An empty reporter field falls back to the generic member label rather than showing a
            // blank name.
            card.addView(Ui.small(ctx, t("ow.reporter", Json.str(r, "reporter").isEmpty() ? t("Anggota") : Json.str(r, "reporter"))));
            Ui.add(card, Ui.selectable(ctx, Json.str(r, "reason")), 6);
            if (Json.arr(r, "evidence").length() > 0) Ui.add(card, Parts.attachments(ctx, Json.arr(r, "evidence")), 6);

            String legacy = Json.str(r, "legacy_url");
            if (legacy.startsWith("https://")) card.addView(Ui.link(ctx, t("Lihat bukti terdahulu") + " ↗", () -> Ui.openUrl(ctx, legacy)));
            if (Json.has(r, "admin_reason")) {
                Ui.add(card, Parts.notice(ctx, "shield", t("Penjelasan owner") + ": " + Json.str(r, "admin_reason"), 0), 8);
            }
            card.addView(Parts.time(ctx, r.opt("created_at")));

            // Only pending reports flagged canonical get decision buttons; every other report is
            // read-only.
            if ("pending".equals(Json.str(r, "status")) && Json.bool(r, "canonical")) {
                boolean busy = owner.busy("brine-report:" + Json.str(r, "id"));
                LinearLayout actions = Ui.pad(Ui.row(ctx), 0, 12, 0, 0);
                // The button does not ban by itself; it opens the owner/report route with the
                // report id, gamertag and decision "ban", and the reject button below passes
                // "reject" instead.
                Ui.Btn ban = Ui.danger(ctx, t("Setujui & ban"), () -> Navigator.open("owner/report", Json.of(
                        "report_id", Json.num(r, "id"), "gamertag", Json.str(r, "gamertag"), "decision", "ban")));
                ban.setEnabled(!busy); actions.addView(ban, Ui.weight(1));
                // An 8dp spacer between the two weight-1 buttons, so each takes half of the
                // remaining row.
                actions.addView(Ui.space(ctx, 1), Ui.lp(Ui.dp(8), 1));
                Ui.Btn reject = Ui.outline(ctx, t("Tolak laporan"), () -> Navigator.open("owner/report", Json.of(
                        "report_id", Json.num(r, "id"), "gamertag", Json.str(r, "gamertag"), "decision", "reject")));
                reject.setEnabled(!busy); actions.addView(reject, Ui.weight(1));
                card.addView(actions);
            }
            Ui.add(col, card, n++ == 0 ? 0 : 10);
        }
    }

    // ---- pemulihan (banding + ban aktif)
    void appeals(Context ctx, LinearLayout col) {
        col.addView(Parts.section(ctx, t("Pengajuan banding"), "file"));
        List<JSONObject> appeals = Json.list(Json.arr(owner.cases(), "appeals"));
        // Unlike reports there is no early return here, because the ban sections below must still
        // be drawn.
        if (appeals.isEmpty()) col.addView(Ui.empty(ctx, "file", t("ap.empty")));

        for (JSONObject a : appeals) {
            LinearLayout card = Ui.card(ctx);
            LinearLayout head = Ui.row(ctx);
            String gamertag = Json.str(a, "gamertag");
            // The fallback label is for display only; the button lambdas still pass the raw,
            // possibly empty gamertag as "who".
            head.addView(Ui.h3(ctx, gamertag.isEmpty() ? t("Pemain") : gamertag), Ui.weight(1));
            head.addView(Parts.statusBadge(ctx, Json.str(a, "status")));
            card.addView(head);
            if (Json.has(a, "ban_reason")) card.addView(Ui.small(ctx, t("ap.banreason", Json.str(a, "ban_reason"))));

            Ui.add(card, Ui.selectable(ctx, Json.str(a, "appeal_reason")), 6);
            if (Json.arr(a, "evidence").length() > 0) Ui.add(card, Parts.attachments(ctx, Json.arr(a, "evidence")), 6);
            if (Json.has(a, "admin_reason")) {
                Ui.add(card, Parts.notice(ctx, "shield", t("Penjelasan owner") + ": " + Json.str(a, "admin_reason"), 0), 8);
            }
            if (Json.arr(a, "decision_evidence").length() > 0) {
                Ui.add(card, Ui.small(ctx, t("Bukti keputusan")), 8);
                card.addView(Parts.attachments(ctx, Json.arr(a, "decision_evidence")));
            }
            card.addView(Parts.time(ctx, a.opt("created_at")));

            if (Json.bool(a, "canonical") && "pending".equals(Json.str(a, "status"))) {
                // Either the appeal's own key or its linked ban's key blocks the buttons, and ban
                // cards use the same "brine-ban:" key, so an appeal can't be decided while its ban
                // is busy from the unban button.
                boolean busy = owner.busy("brine-appeal:" + Json.str(a, "id"))
                        || owner.busy("brine-ban:" + Json.str(a, "ban_id"));
                LinearLayout actions = Ui.pad(Ui.row(ctx), 0, 12, 0, 0);
                Ui.Btn accept = Ui.primary(ctx, t("Terima & unban"), () -> Navigator.open("owner/appeal", Json.of(
                        "appeal_id", Json.num(a, "id"), "ban_id", Json.num(a, "ban_id"), "decision", "accept", "who", gamertag)));
                accept.setEnabled(!busy); actions.addView(accept, Ui.weight(1));
                actions.addView(Ui.space(ctx, 1), Ui.lp(Ui.dp(8), 1));
                Ui.Btn reject = Ui.outline(ctx, t("Tolak banding"), () -> Navigator.open("owner/appeal", Json.of(
                        "appeal_id", Json.num(a, "id"), "ban_id", Json.num(a, "ban_id"), "decision", "reject", "who", gamertag)));
                reject.setEnabled(!busy); actions.addView(reject, Ui.weight(1));
                card.addView(actions);
            }
            Ui.add(col, card, 10);
        }

        // ban aktif dipisah dari riwayat unban
        List<JSONObject> bans = Json.list(Json.arr(owner.cases(), "bans"));
        // Active bans go to one list and lifted ones to the other; inactive bans that fail the
        // test below are not shown at all.
        List<JSONObject> active = new ArrayList<>(), resolved = new ArrayList<>();
        // An inactive ban only counts as unbanned history if it was lifted with an unban_reason.
        String focus = Json.str(owner.args, "focus");
        for (JSONObject b : bans) {
            if (Json.bool(b, "active")) active.add(b);
            else if (Json.has(b, "unban_reason") || focus.equals("ban-" + Json.str(b, "id"))) resolved.add(b);
        }

        LinearLayout head = Parts.section(ctx, t("Ban aktif"), "shield");
        head.addView(Ui.badge(ctx, t("ow.n.players", active.size()), Theme.MUTED));
        Ui.add(col, head, 26);
        if (active.isEmpty()) col.addView(Ui.empty(ctx, "shield", t("Tidak ada ban aktif.")));
        for (JSONObject b : active) Ui.add(col, banCard(ctx, b, true), 10);

        if (!resolved.isEmpty()) {
            // The label shows "− " when expanded and "+ " when collapsed, plus the count of lifted
            // bans; tapping flips the flag and redraws the whole screen.
            Ui.add(col, Ui.link(ctx, (unbanHist ? "− " : "+ ") + t("ow.unban.hist", resolved.size()), () -> {
                unbanHist = !unbanHist; owner.render();
            }), 18);
            if (unbanHist) for (JSONObject b : resolved) Ui.add(col, banCard(ctx, b, false), 10);
        }
    }

    /**
     * With active true the card shows the ban reason, a "banned" badge and an unban button; with
     * false it shows the unban_reason and an "approved" badge, with no button.
     */
    private LinearLayout banCard(Context ctx, JSONObject b, boolean active) {
        LinearLayout card = Ui.card(ctx);
        LinearLayout head = Ui.row(ctx);
        String who = Json.str(b, "gamertag");
        // The name falls back from gamertag to discord_username and then to a generic account
        // label.
        if (who.isEmpty()) who = Json.str(b, "discord_username");
        head.addView(Ui.h3(ctx, who.isEmpty() ? t("Akun pemain") : who), Ui.weight(1));
        head.addView(Parts.statusBadge(ctx, active ? "banned" : "approved"));
        card.addView(head);
        Ui.add(card, Ui.body(ctx, Json.str(b, active ? "reason" : "unban_reason")), 6);
        String dur = Json.str(b, "duration_label");
        // An empty duration_label reads as "Permanen", and when expires_at is present its
        // formatted time is appended to the duration line.
        dur = t("ap.duration", dur.isEmpty() ? t("Permanen") : dur)
                + (Json.has(b, "expires_at") ? t("ap.ends", Strings.when(b.opt("expires_at"))) : "");
        Ui.add(card, Ui.small(ctx, dur), 4);
        card.addView(Parts.time(ctx, b.opt("banned_at")));
        if (active) {
            // The lambda needs an effectively final copy, because who may have been reassigned
            // above.
            String w = who;
            Ui.Btn unban = Ui.outline(ctx, t("✓ Unban pemain"),
                    () -> Navigator.open("owner/appeal", Json.of("ban_id", Json.num(b, "id"), "decision", "unban", "who", w)));
            unban.setEnabled(!owner.busy("brine-ban:" + Json.str(b, "id")));
            Ui.add(card, unban, 12);
        }
        return card;
    }
}
