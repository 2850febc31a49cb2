/*
 * Lets a banned user appeal one ban with a written reason and at least one uploaded evidence file.
 * The ban id and ban reason arrive in args, usually from the appeals screen. The typed text is
 * saved to reason in onHide and restored in build, and the same Evidence view is reattached on
 * every build, so the draft and uploads survive the screen being rebuilt. Submitting posts ban_id,
 * reason and attachment ids, then refreshes AppState and closes.
 */
package id.my.vertasplay.app.account;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONObject;

public class AppealFormScreen extends Screen {
    static {
        Strings.addAll(
            "apf.intro", "Jelaskan mengapa keputusan ini perlu ditinjau ulang. Owner akan memeriksa penjelasan dan buktimu.", "Explain why this decision should be reviewed. The owner will check your explanation and evidence.",
            "Alasan banding", "Alasan banding", "Appeal reason",
            "Kirim banding", "Kirim banding", "Send appeal",
            "apf.need_ev", "Lampirkan bukti banding.", "Attach evidence for the appeal.",
            "apf.bad", "Isi alasan banding 10–1500 karakter.", "Enter an appeal reason of 10–1500 characters.",
            "apf.sent", "Banding terkirim. Owner akan meninjau bukti dan penjelasanmu.", "Appeal sent. The owner will review your evidence and explanation.",
            "mengirim banding", "mengirim banding", "send an appeal");
    }
    private Ui.Field field;
    private Parts.Evidence evidence;
    private Ui.Btn go;
    /**
     * Holds the draft text between onHide and the next build.
     */
    private String reason = "";

    @Override public boolean tabs() { return false; }

    @Override protected View build(Context c) {
        LinearLayout root = root(c);
        LinearLayout body = Ui.scaffold(this, root, t("Ajukan banding"), true);

        body.addView(Parts.head(c, t("ap.eyebrow"), t("Ajukan banding"), t("apf.intro")));
        String banReason = Json.str(args, "title");
        if (!banReason.isEmpty())
            Ui.add(body, Parts.notice(c, "shield", t("ap.banreason", banReason), 2), 14);

        field = Ui.field(c, t("Alasan banding"), "").multiline(5).max(1500);
        field.value(reason);
        Ui.add(body, field, 20);
        // Evidence is created only once. On a rebuild it is detached from its old parent first,
        // because an Android View can have only one parent and adding it again would throw.
        if (evidence == null) evidence = new Parts.Evidence(c);
        else if (evidence.getParent() != null) ((ViewGroup) evidence.getParent()).removeView(evidence);
        Ui.add(body, evidence, 20);
        go = Ui.primary(c, t("Kirim banding"), this::submit);
        Ui.add(body, go, 22);
        return root;
    }

    @Override public void onHide() { if (field != null) reason = field.text(); }

    /**
     * Validation runs in order. The trimmed reason must be 10–1500 characters, so 9 fails and 1500
     * passes. Uploads must be finished, at least one attachment id must exist, and Net.guard must
     * pass. Only then is the button set loading and the request sent.
     */
    private void submit() {
        String text = field.trimmed();
        field.clearError();
        if (text.length() < 10 || text.length() > 1500){ field.error(t("apf.bad")); return; }
        if (evidence.busy()){ Ui.snack(t("rp.wait")); return; }
        if (evidence.ids().isEmpty()){ Ui.snack(t("apf.need_ev")); return; }
        if (!Net.guard("mengirim banding")) return;
        go.loading(true);
        Api.post("/api/appeals/create",
            Json.of("ban_id", Json.num(args, "ban_id"), "reason", text, "attachments", evidence.idArray()),
            new Api.Cb(this) {
                @Override public void ok(JSONObject d) {
                    // AppState is refreshed so the ban list can show the new appeal as under
                    // review once the user returns to it.
                    Ui.snack(t("apf.sent")); AppState.refresh(); close();
                }
                // Clearing the loading state re-enables the button so the user can retry.
                @Override public void fail(Exception e) { go.loading(false); Ui.snack(Api.message(e)); }
            });
    }
}
