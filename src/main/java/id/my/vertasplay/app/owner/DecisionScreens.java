/*
 * Two owner form screens that each post one moderation decision. Report sends a report decision to
 * /api/owner/report, and a ban must be confirmed in a dialog first. Appeal sends a reject or
 * accept decision, with attachment ids on accept, to the appeal or ban endpoint. Each build reads
 * the decision from args and refills its views from plain String fields, so rebuild() can recreate
 * the views without losing input. Checks run in a fixed order, and any failure shows its message
 * and returns before Net.guard or a network call.
 */
package id.my.vertasplay.app.owner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The two owner decision forms — moderating a report and deciding a ban appeal.
 *
 * Both endpoints take a *reason*: a bad or empty reason is shown on its field
 * where the user typed it, and the reason and the ban duration survive a route
 * change (onHide) instead of wiping what the owner wrote.
 */
final class DecisionScreens {
    private DecisionScreens() {
    }

    /** Moderate a report: dismiss it, or ban the reported player for a duration. */
    static final class Report extends Screen {
        /**
         * Key of the selected duration row; "1d" is the row checked on the first build, and custom
         * holds the raw text of the custom-duration field.
         */
        private String duration = "1d";
        private String custom = "";
        private String reason = "";
        private Ui.Field reasonField;
        private Ui.Field customField;
        private Ui.Btn go;

        @Override
        protected View build(Context c) {
            // Any decision other than "ban" builds the reject form, which has no duration section.
            boolean isBan = "ban".equals(Json.str(args, "decision"));

            LinearLayout root = root(c);
            LinearLayout col = Ui.scaffold(this, root, t(isBan ? "Setujui laporan & ban" : "Tolak laporan"), true);
            col.addView(Parts.head(c, t("Moderasi komunitas"), Json.str(args, "gamertag"),
                    t(isBan ? "ow.rep.ban.body" : "ow.rep.rej.body")));

            if (isBan) {
                Ui.add(col, Ui.h3(c, t("Durasi ban")), 22);
                LinearLayout durs = Ui.col(c);
                for (String d : Arrays.asList("1h", "1d", "1w", "perm", "custom")) {
                    boolean on = d.equals(duration);
                    LinearLayout dr = Ui.pad(Ui.row(c), 0, 10, 0, 10);
                    dr.addView(Ui.text(c, t("dur." + d), 15, Theme.TEXT, on), Ui.weight(1));
                    if (on) {
                        dr.addView(Ui.icon(c, "check", 18, Theme.TEXT));
                    }
                    // keep() must run before rebuild(): the new views are filled from reason and
                    // custom, so skipping it would discard what was typed since the last build.
                    Ui.clickable(dr, () -> {
                        keep();
                        duration = d;
                        rebuild();
                    });
                    durs.addView(dr);
                }
                col.addView(durs);
                // The custom field exists only while "custom" is the selected row, and its text is
                // restored from custom.
                if ("custom".equals(duration)) {
                    customField = Ui.plain(c, t("Durasi lain"), t("Contoh: 3d atau 2w")).max(5);
                    customField.value(custom);
                    col.addView(customField);
                }
                Ui.add(col, Ui.small(c, t("ow.dur.hint")), 6);
            }

            reasonField = Ui.field(c, t("Alasan keputusan"), t("Jelaskan alasan keputusanmu")).multiline(4).max(1200);
            reasonField.value(reason);
            Ui.add(col, reasonField, 20);

            go = isBan
                    ? Ui.danger(c, t("Tinjau keputusan"), this::review)
                    : Ui.outline(c, t("Tolak laporan"), this::review);
            Ui.add(col, go, 22);
            return root;
        }

        /**
         * Null checks cover calls before the first build, and customField, which stays null until
         * the custom row has been chosen.
         */
        private void keep() {
            if (reasonField != null) {
                reason = reasonField.text();
            }
            if (customField != null) {
                custom = customField.text();
            }
        }

        @Override
        public void onHide() {
            keep();
        }

        /**
         * Checks run in order: the duration (ban only), then the reason length, then the network
         * guard. The first failure returns without posting.
         */
        private void review() {
            keep();
            boolean isBan = "ban".equals(Json.str(args, "decision"));
            String r = reason.trim();
            reasonField.clearError();
            // Custom input is trimmed and lower-cased, so " 3D " becomes "3d". Preset keys are
            // used unchanged.
            String dur = "custom".equals(duration) ? custom.trim().toLowerCase() : duration;
            // Accepts "perm", or a number of 1 to 4 digits with no leading zero followed by h, d
            // or w. "12w" passes, while "0d", "10000h" and "3m" fail.
            if (isBan && !dur.matches("perm|[1-9][0-9]{0,3}[hdw]")) {
                String msg = t("ow.dur.bad");
                if (customField != null) {
                    customField.error(msg);
                } else {
                    Ui.snack(msg);
                }
                return;
            }
            // Length is measured after trimming, so "  ok  " counts as 2 characters and is
            // rejected.
            if (r.length() < 5) {
                reasonField.error(t("ow.reason.bad"));
                return;
            }
            if (!Net.guard("menjalankan tindakan")) {
                return;
            }

            // The button is set to loading inside submit, so dismissing the confirm dialog leaves
            // it usable. r and dur are captured as they were when validated.
            Runnable submit = () -> {
                go.loading(true);
                JSONObject body = Json.of(
                        "report_id", Json.num(args, "report_id"),
                        "decision", isBan ? "ban" : "reject",
                        "reason", r
                );
                if (isBan) {
                    // JSONObject.put declares a checked JSONException, so the call is wrapped even
                    // though the key and value are plain strings.
                    try {
                        body.put("duration", dur);
                    } catch (Exception ignored) {
                    }
                }
                Api.post("/api/owner/report", body, new Api.Cb(this) {
                    @Override
                    public void ok(JSONObject res) {
                        Ui.snack(Report.this.t(isBan ? "ow.ban.done" : "ow.rep.done"));
                        Report.this.close();
                    }

                    @Override
                    public void fail(Exception e) {
                        // On failure the button is re-enabled and the typed text stays in the
                        // fields, so the owner can retry.
                        Report.this.go.loading(false);
                        Ui.snack(Api.message(e));
                    }
                });
            };

            if (isBan) {
                // A ban is confirmed first, showing the player, the duration and the reason.
                String summary = Json.str(args, "gamertag") + "\n"
                        + t("Durasi") + ": " + ("perm".equals(dur) ? t("dur.perm") : dur)
                        + "\n\n" + r;
                Ui.confirm(ctx(), t("Konfirmasi penerapan ban"), summary,
                        t("Terapkan ban"), true, submit);
            } else {
                submit.run();
            }
        }

        @Override
        public boolean tabs() {
            return false;
        }
    }

    /** Decide a ban appeal: reject it, or accept it and unban the player. */
    static final class Appeal extends Screen {
        private String reason = "";
        private Ui.Field reasonField;
        /**
         * Kept across rebuilds so attachments already picked are not lost.
         */
        private Parts.Evidence evidence;
        private Ui.Btn go;

        @Override
        protected View build(Context c) {
            String decision = Json.str(args, "decision");
            // Only "reject" differs in the request. "accept" and any other value change only the
            // title and send decision "accept".
            boolean isReject = decision.equals("reject");

            LinearLayout root = root(c);
            LinearLayout col = Ui.scaffold(this, root, t(isReject ? "Tolak banding" :
                    decision.equals("accept") ? "Terima banding & unban" : "Pulihkan akses pemain"), true);
            col.addView(Parts.head(c, t("Keputusan owner"), Json.str(args, "who"),
                    t(isReject ? "ow.ap.rej.body" : "ow.ap.acc.body")));

            reasonField = Ui.field(c, t("Alasan keputusan"), t("Jelaskan alasan keputusanmu")).multiline(4).max(1200);
            reasonField.value(reason);
            Ui.add(col, reasonField, 20);

            if (!isReject) {
                // Unbanning needs attached evidence; the picker is kept across rebuilds.
                if (evidence == null) {
                    evidence = new Parts.Evidence(c);
                } else if (evidence.getParent() != null) {
                    ((ViewGroup) evidence.getParent()).removeView(evidence);
                }
                Ui.add(col, evidence, 20);
            }

            go = isReject ? Ui.outline(c, t("Tolak banding ✓"), this::submit)
                    : Ui.primary(c, t("Konfirmasi unban ✓"), this::submit);
            Ui.add(col, go, 22);
            return root;
        }

        @Override
        public void onHide() {
            if (reasonField != null) {
                reason = reasonField.text();
            }
        }

        private void submit() {
            boolean isReject = Json.str(args, "decision").equals("reject");
            // The reason is read directly from the field here rather than from the saved reason
            // string.
            String r = reasonField.trimmed();
            reasonField.clearError();
            if (r.length() < 5) {
                reasonField.error(t("ow.reason.bad"));
                return;
            }
            // Evidence is checked only when unbanning: the submit waits while the picker reports
            // busy, and at least one attachment id is required.
            if (!isReject) {
                if (evidence.busy()) {
                    Ui.snack(t("rp.wait"));
                    return;
                }
                if (evidence.ids().isEmpty()) {
                    Ui.snack(t("ow.unban.need_ev"));
                    return;
                }
            }
            if (!Net.guard("menjalankan tindakan")) {
                return;
            }
            go.loading(true);
            long appealId = Json.num(args, "appeal_id");
            // A positive appeal_id selects the appeal endpoint and is sent as a Long. Zero or less
            // selects the ban endpoint and passes null for appeal_id.
            Api.post(appealId > 0 ? "/api/owner/appeal" : "/api/owner/ban", Json.of(
                    "ban_id", Json.num(args, "ban_id"),
                    "decision", isReject ? "reject" : "accept",
                    "reason", r,
                    "attachments", isReject ? new JSONArray() : evidence.idArray(),
                    "appeal_id", appealId > 0 ? Long.valueOf(appealId) : null
            ), new Api.Cb(this) {
                @Override
                public void ok(JSONObject res) {
                    Ui.snack(Appeal.this.t(isReject ? "ow.ap.rej.done" : "ow.unban.done"));
                    Appeal.this.close();
                }

                @Override
                public void fail(Exception e) {
                    // Clears the loading state so the button can be pressed again after an error.
                    Appeal.this.go.loading(false);
                    Ui.snack(Api.message(e));
                }
            });
        }

        @Override
        public boolean tabs() {
            return false;
        }
    }
}
