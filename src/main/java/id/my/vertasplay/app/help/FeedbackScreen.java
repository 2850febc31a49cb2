/*
 * Collects a feedback kind, a text and optional attachments, then posts them with app and device
 * details to /api/feedback. The chosen kind, the typed text and the attachment view live in
 * fields, so they survive rebuilds. onHide copies the text out before the screen goes away, and
 * build puts it back. submit checks the length, the attachment uploads and the network guard in
 * that order, then posts. A successful post clears the saved state and pops the screen.
 */
package id.my.vertasplay.app.help;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.BuildInfo;
import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONObject;

/** Bug reports and ideas → POST /api/feedback. */
public class FeedbackScreen extends Screen {

    static {
        // Arguments come in threes: a key and two translations. The last triple's key is the
        // literal label that submit passes to Net.guard.
        Strings.addAll(
            "fb.title", "Kirim masukan", "Send feedback",
            "fb.intro", "Temukan bug atau punya saran? Ceritakan di sini — langsung terkirim ke pengembang.",
                         "Found a bug or have an idea? Tell us — it goes straight to the developer.",
            "fb.bug", "Bug", "Bug", "fb.saran", "Saran", "Idea", "fb.lain", "Lainnya", "Other",
            "fb.text", "Masukanmu", "Your feedback",
            "fb.hint", "Apa yang terjadi? Langkah apa yang kamu lakukan?",
                       "What happened? What did you do?",
            "fb.shots", "Tangkapan layar", "Screenshots", "fb.opt", "opsional", "optional",
            "fb.device", "Versi aplikasi dan jenis HP ikut dikirim agar bug mudah diperbaiki.",
                         "App version and phone model are included to help fix bugs.",
            "fb.send", "Kirim", "Send",
            "fb.short", "Tulis masukan minimal 5 karakter.", "Write at least 5 characters.",
            "fb.wait", "Tunggu lampiran selesai diunggah.", "Wait for the attachments to upload.",
            "fb.done", "Terima kasih! Masukanmu sudah terkirim.", "Thank you! Your feedback was sent.",
            "mengirim masukan", "mengirim masukan", "send feedback"
        );
    }

    /**
     * The field is created again on every build, so its contents live in `text` between builds.
     */
    private Ui.Field field;
    /**
     * `kind` must equal one of the ids in renderChips ("bug", "saran", "lainnya"). That id is what
     * gets posted.
     */
    private String  kind = "bug", text = "";
    private LinearLayout chips;
    private Ui.Btn send;
    /**
     * Created once and reused on every later build, so picked or uploading files are kept. clear()
     * runs only after a successful send.
     */
    private Parts.Evidence shots;

    @Override protected View build(Context ctx) {
        LinearLayout page = root(ctx);
        LinearLayout body = Ui.scaffold(this, page, t("fb.title"), true);
        LinearLayout form = Ui.pad(Ui.col(ctx), 20, 4, 20, 24);
        form.addView(Ui.muted(ctx, t("fb.intro")));

        // `chips` is assigned before renderChips runs, because that method fills this row.
        Ui.add(form, chips = Ui.row(ctx), 16);
        renderChips();

        field = Ui.field(ctx, t("fb.text"), t("fb.hint")).multiline(5).max(3000).boxed();
        // Restores the text saved by onHide. On the first build this is the empty default.
        field.value(text);
        Ui.add(form, field, 14);

        // Keep the attachments across rebuilds; detach them from the old layout first
        if (shots == null) shots = new Parts.Evidence(ctx, t("fb.shots"), t("fb.opt"));
        else if (shots.getParent() != null) ((ViewGroup) shots.getParent()).removeView(shots);
        Ui.add(form, shots, 16);

        Ui.add(form, Ui.small(ctx, t("fb.device")), 14);
        Ui.add(form, send = Ui.primary(ctx, t("fb.send"), this::submit), 16);
        body.addView(form);
        return page;
    }

    /**
     * Saves the typed text before the screen hides. The next build then shows it again through
     * field.value(text).
     */
    @Override public void onHide() { if (field != null) text = field.text(); }

    /**
     * Redraws only the chip row, so a tap on a chip changes the selection without rebuilding the
     * form or touching the typed text.
     */
    private void renderChips() {
        Context ctx = ctx();
        chips.removeAllViews();
        String[][] items = {{"bug", t("fb.bug")},{"saran", t("fb.saran")},{"lainnya", t("fb.lain")}};
        for (String[] it : items) {
            boolean on = it[0].equals(kind);
            TextView c = Ui.text(ctx, it[1], 14, on ? Theme.ON_PRIMARY : Theme.TEXT, on);
            c.setGravity(Gravity.CENTER); c.setPadding(Ui.dp(16), Ui.dp(8), Ui.dp(16), Ui.dp(8));
            // The selected chip gets the primary fill and no border. The others get the surface
            // fill with a border of width 1 in the line colour.
            c.setBackground(Ui.shape(on ? Theme.PRIMARY : Theme.SURFACE, 18,
                    on ? 0 : Theme.LINE, on ? 0 : 1));
            // Sets the kind and then redraws, so exactly one chip shows as selected.
            Ui.clickable(c, () -> { kind = it[0]; renderChips(); });
            LinearLayout.LayoutParams lp = Ui.lp(Ui.WRAP, Ui.WRAP); lp.rightMargin = Ui.dp(8);
            chips.addView(c, lp);
        }
    }

    private void submit() {
        String body = field.trimmed();
        // Counts characters after trimming. For example, "  ok  " becomes "ok", whose length 2 is
        // below 5, so an error shows on the field and nothing is sent.
        if (body.length() < 5) { field.error(t("fb.short")); return; }
        // Sending is refused while attachments are still uploading, because idArray() below reads
        // the attachment ids.
        if (shots.busy())      { Ui.snack(t("fb.wait")); return; }
        if (!Net.guard("mengirim masukan")) return;

        // Uses the "screen" argument, or "pengaturan" when that argument is empty. The device
        // fields come from android.os.Build.
        JSONObject context = Json.of(
                "screen",   Json.str(args, "screen").isEmpty() ? "pengaturan" : Json.str(args, "screen"),
                "platform", "android",
                "version",  BuildInfo.VERSION,
                "device",   Build.MANUFACTURER + " " + Build.MODEL,
                "os",       "Android " + Build.VERSION.RELEASE
                        + " (API " + Build.VERSION.SDK_INT + ")",
                "lang", Strings.lang());
        // Adds "chat_with" only when the "with" argument is positive. Any exception from put is
        // ignored, so the post goes ahead without that field.
        if (Json.num(args, "with") > 0) try { context.put("chat_with", String.valueOf(Json.num(args, "with"))); } catch (Exception ignored) {}

        // Shows the button as loading while the request runs. The callback's done() turns it off
        // again.
        send.loading(true);
        Api.post("/api/feedback", Json.of(
                "kind", kind, "text", body, "files", shots.idArray(), "context", context),
            new Api.Cb(this) { @Override public void ok(JSONObject data) {
                // After a successful send, the saved text and the attachments are cleared, so the
                // form starts empty next time, and then the screen pops.
                FeedbackScreen.this.text = ""; shots.clear();
                Ui.snack(FeedbackScreen.this.t("fb.done"));
                Navigator.pop();
            }
            @Override public void done() { send.loading(false); }
        });
    }
}
