/*
 * Builds the owner's two publishing tabs: an announcement composer with an optional uploaded cover
 * image, and a poll composer, each above the list of already published items read from the boot
 * data. Draft text lives in plain string fields, and keep() copies the live input fields into them
 * before every rebuild, so the screen's render() can recreate the views without losing input.
 * Image picking reads the file on a background executor, uploads it, and stores the server's reply
 * as the attached image. Publishing validates the draft, posts it, clears the draft on success and
 * refreshes app state before repainting.
 */
package id.my.vertasplay.app.owner;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.MainActivity;
import id.my.vertasplay.app.community.AnnouncementsCard;
import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.ImageLoader;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owner composers for announcements (with an optional image) and polls,
 * each followed by the list of what has already been published.
 */
final class OwnerPublish {

    /**
     * Owning screen, used to repaint (render), to get a context after the picker returns, and
     * passed to every Api.Cb created here.
     */
    private final OwnerScreen s;

    // State captured out of the card's draft fields (see keep()) so a picker round trip
    // never wipes what the owner has typed.
    private String aTitle = "", aBody = "", aKind = "announcement";
    /**
     * Hours draft starts at "24", matching the field's hint, and is reset to "24" after a poll is
     * published.
     */
    private String pQuestion = "", pOptions = "", pHours = "24";

    // Live field refs — null while the other tab's composer is shown.
    private Ui.Field fTitle, fBody, fQuestion, fOptions, fHours;

    // Optional cover image attached to the next announcement.
    private JSONObject image;
    /**
     * True from an accepted pick until its read fails or the upload callback finishes; it disables
     * the pick button and blocks publishing.
     */
    private boolean uploading;

    OwnerPublish(OwnerScreen screen) {
        s = screen;
    }

    // Shorthand for Strings.t().
    private static String t(String key) {
        return Strings.t(key);
    }

    // Anything rendered swaps out its fields, so pull their values out first.
    private void keep() {
        // fTitle and fBody are set together, so fTitle alone stands for both; likewise fQuestion
        // stands for fOptions and fHours.
        if (fTitle != null) {
            aTitle = fTitle.text();
            aBody = fBody.text();
        }
        if (fQuestion != null) {
            pQuestion = fQuestion.text();
            pOptions = fOptions.text();
            pHours = fHours.text();
        }
    }

    // ---- announcements ----
    void announcement(Context ctx, LinearLayout content) {
        keep();
        // The poll fields are no longer on screen, so keep() must stop reading them from now on.
        fQuestion = null;
        LinearLayout card = Ui.card(ctx);
        fTitle = Ui.field(ctx, t("Judul"), t("ow.ann.title.hint")).max(120);
        fTitle.value(aTitle);
        card.addView(fTitle);

        // Kind chip toggle.
        Ui.add(card, Ui.h3(ctx, t("Kategori")), 18);
        LinearLayout row = Ui.row(ctx);
        String[][] kinds = {{"announcement", "Pengumuman"}, {"maintenance", "Maintenance"}};
        for (String[] k : kinds) {
            // A chip is highlighted when its key matches the drafted kind, which starts as
            // "announcement".
            boolean on = k[0].equals(aKind);
            TextView chip = Ui.text(ctx, t(k[1]), 14, on ? Theme.ON_PRIMARY : Theme.TEXT, true);
            chip.setPadding(Ui.dp(14), Ui.dp(8), Ui.dp(14), Ui.dp(9));
            chip.setBackground(Ui.shape(on ? Theme.PRIMARY : Theme.BG, 18,
                    Theme.FIELD, on ? 0 : 1));
            chip.setOnClickListener(v -> {
                // Save the typed text before render() replaces these fields.
                keep();
                aKind = k[0];
                s.render(); // repaint the chips
            });
            LinearLayout.LayoutParams p = Ui.lp(Ui.WRAP, Ui.WRAP);
            p.rightMargin = Ui.dp(8);
            p.topMargin = Ui.dp(8);
            row.addView(chip, p);
        }
        card.addView(row);

        fBody = Ui.field(ctx, t("Isi pengumuman"), "").multiline(6).max(3000);
        fBody.value(aBody);
        Ui.add(card, fBody, 18);

        // Optional image.
        Ui.add(card, Ui.h3(ctx, t("Gambar pengumuman")), 18);
        card.addView(Ui.small(ctx, t("ow.img.hint")));
        if (image != null) {
            ImageView preview = new ImageView(ctx);
            preview.setAdjustViewBounds(true);
            preview.setMaxHeight(Ui.dp(220));
            LinearLayout.LayoutParams ip = Ui.lpw(Ui.WRAP);
            ip.topMargin = Ui.dp(8);
            card.addView(preview, ip);
            ImageLoader.into(preview, Json.str(image, "url"), Json.str(image, "id"),
                    1024);
            card.addView(Ui.link(ctx, t("Hapus gambar"), () -> {
                // Read the id before clearing the image, since the removal request still needs it.
                final String imgId = Json.str(image, "id");
                image = null;
                keep(); // keep the drafted text; only the image goes
                s.render();
                // The client drops the image either way; the server is told only when online.
                if (Net.online()) {
                    Api.post("/api/announcements/remove", Json.of("id", imgId),
                            new Api.Cb() {
                                @Override public void ok(JSONObject r) {}
                                @Override public void fail(Exception e) {}
                            });
                }
            }));
        } else {
            Ui.Btn pick = Ui.outline(ctx,
                    t(uploading ? "Mengunggah…" : "Pilih gambar"), this::pickImage);
            pick.setEnabled(!uploading);
            Ui.add(card, pick, 8);
        }

        // Retention notice and footer above the publish button.
        Ui.add(card, Parts.notice(ctx, "clock", t("ow.ann.retention"), 0), 14);
        Ui.add(card, Ui.small(ctx, t("ow.ann.foot")), 10);

        Ui.Btn pub = Ui.primary(ctx, t("Terbitkan"), null);
        pub.onClick(() -> publishAnnouncement(pub));
        Ui.add(card, pub, 12);
        content.addView(card);

        Ui.add(content, Parts.section(ctx, t("Kabar yang sudah terbit"), "announce"), 26);
        List<JSONObject> anns = Json.list(Json.arr(AppState.boot(), "announcements"));
        if (anns.isEmpty()) content.addView(Ui.empty(ctx, "announce", t("ann.empty")));
        for (JSONObject a : anns) Ui.add(content, AnnouncementsCard.card(ctx, a), 10);
    }

    private void pickImage() {
        if (!Net.guard("mengunggah gambar")) return;
        // Without an activity there is no picker to open, so the tap does nothing.
        MainActivity a = Navigator.activity();
        if (a == null) return;
        keep();
        a.pick("image/*", false, uris -> {
            // Only the first returned Uri is used.
            final Uri uri = uris.get(0);
            final Context ctx = s.ctx();
            final String name = Parts.displayName(ctx, uri);
            String mime = ctx.getContentResolver().getType(uri);
            // Only JPEG, PNG, WebP and GIF are accepted; an unknown type goes through.
            if (mime != null && !mime.equals("image/jpeg") && !mime.equals("image/png")
                    && !mime.equals("image/webp") && !mime.equals("image/gif")) {
                Ui.snack(t("ow.img.type"));
                return;
            }
            // Repaint at once so the button shows the uploading label and is disabled while the
            // read runs.
            uploading = true;
            s.render();
            // The file is read on Api.IO, off the UI thread; the result is handed back with
            // Ui.post before any UI state or the upload call is touched.
            Api.IO.execute(() -> {
                byte[] bytes = null;
                Exception err = null;
                try {
                    // At most 5 MiB.
                    bytes = Parts.readUri(ctx, uri, 5242880);
                } catch (Exception e) {
                    err = e;
                }
                // Data stays null when readUri throws as well as when it returns null; a read
                // failure shows the read message, and a file over the limit the size message.
                final byte[] data = bytes;
                final Exception fe = err;
                Ui.post(() -> {
                    if (data == null) {
                        uploading = false;
                        // A thrown exception means the read failed; a null result without an
                        // exception is treated as the file exceeding the 5 MiB limit.
                        Ui.snack(fe != null ? Strings.t("ev.read_fail", name) : t("ow.img.big"));
                        s.render();
                        return;
                    }
                    Api.upload("/api/announcements/upload", data, name,
                            "application/octet-stream", new Api.Cb(s) {
                                @Override public void ok(JSONObject r) {
                                    // The reply is kept whole; its "url" and "id" drive the
                                    // preview, and its "id" is sent with the announcement.
                                    image = r;
                                }
                                @Override public void done() {
                                    // Clearing the flag and repainting shows either the new
                                    // preview or the pick button again.
                                    uploading = false;
                                    s.render();
                                }
                            });
                });
            });
        });
    }

    private void publishAnnouncement(final Ui.Btn go) {
        keep();
        // Trimming makes whitespace-only titles or bodies count as empty.
        final String title = aTitle.trim(), body = aBody.trim();
        if (title.isEmpty() || body.isEmpty()) {
            Ui.snack(t("ow.ann.bad"));
            return;
        }
        // Refuse while an image upload is still in progress.
        if (uploading) { Ui.snack(t("ow.img.wait")); return; }
        if (!Net.guard("menjalankan tindakan")) return;
        go.loading(true);
        // Kind and image are copied before the request so later edits cannot change what this
        // request sends.
        String kind = aKind;
        JSONObject img = image;
        Api.post("/api/owner/announcement",
                Json.of("title", title, "body", body, "kind", kind,
                        "image_id", img == null ? null : Json.str(img, "id")),
                new Api.Cb(s) {
                    @Override public void ok(JSONObject r) {
                        Ui.snack(t("ow.ann.done"));
                        // Clear the draft, including the attached image.
                        aTitle = ""; aBody = ""; image = null;
                        // Dropping the field ref stops the next render's keep() from copying the
                        // old text back over the cleared draft.
                        fTitle = null; // this card is gone from the layout
                        // Boot data is reloaded before repainting so the new announcement shows in
                        // the list below.
                        AppState.refresh(s::render);
                    }
                    @Override public void done() {
                        go.loading(false);
                    }
                });
    }

    // ---- interactive polls ----
    void polls(Context ctx, LinearLayout content) {
        keep();
        fTitle = null;
        LinearLayout card = Ui.card(ctx);
        fQuestion = Ui.field(ctx, t("Pertanyaan voting"), t("ow.poll.q.hint")).max(200);
        fQuestion.value(pQuestion);
        card.addView(fQuestion);
        fOptions = Ui.field(ctx, t("Pilihan jawaban"), t("ow.poll.opt.hint"))
                .multiline(4).max(600);
        fOptions.value(pOptions);
        Ui.add(card, fOptions, 18);
        // Three characters are enough for the largest accepted value, 720.
        fHours = Ui.number(ctx, t("Durasi (jam)"), "24").max(3);
        fHours.value(pHours);
        Ui.add(card, fHours, 18);
        card.addView(Ui.small(ctx, t("ow.poll.hint")));

        Ui.Btn pub = Ui.primary(ctx, t("Terbitkan voting"), null);
        pub.onClick(() -> publishPoll(pub));
        Ui.add(card, pub, 14);
        content.addView(card);

        Ui.add(content, Parts.section(ctx, t("Hasil voting"), "vote"), 26);
        List<JSONObject> polls = Json.list(Json.arr(AppState.boot(), "polls"));
        if (polls.isEmpty()) content.addView(Ui.empty(ctx, "vote", t("Belum ada voting.")));
        for (JSONObject p : polls) {
            LinearLayout c = Ui.card(ctx);
            c.addView(Ui.h3(ctx, Json.str(p, "question")));
            // The status line uses closes_at and the total vote count, choosing the open or closed
            // wording from "open".
            c.addView(Ui.small(ctx, Strings.t(Json.bool(p, "open")
                            ? "poll.open" : "poll.closed",
                    Strings.when(p.opt("closes_at")),
                    (int) Json.num(p, "total"))));
            JSONArray opts = Json.arr(p, "options");
            JSONArray counts = Json.arr(p, "counts");
            // Counts are paired with options by index; optInt yields 0 where counts is shorter
            // than options.
            for (int i = 0; i < opts.length(); i++) {
                c.addView(Ui.body(ctx, Strings.t("poll.option",
                        opts.optString(i), counts.optInt(i))));
            }
            Ui.add(content, c, 10);
        }
    }

    private void publishPoll(final Ui.Btn go) {
        keep();
        String q = pQuestion.trim();
        JSONArray options = new JSONArray();
        // One option per line; blank lines and surrounding spaces are dropped, so "Ya\n\n Tidak
        // \n" gives ["Ya", "Tidak"], two options.
        for (String line : pOptions.split("\n")) {
            String o = line.trim();
            if (!o.isEmpty()) options.put(o);
        }
        int hours;
        try { hours = Integer.parseInt(pHours.trim()); }
        catch (Exception e) { hours = -1; }
        // Accepted drafts have a question of at least 8 trimmed characters, 2 to 6 options and 1
        // to 720 hours (at most 30 days).
        if (q.length() < 8 || options.length() < 2 || options.length() > 6
                || hours < 1 || hours > 720) {
            Ui.snack(t("ow.poll.bad"));
            return;
        }
        if (!Net.guard("menjalankan tindakan")) return;
        go.loading(true);
        Api.post("/api/owner/poll",
                Json.of("question", q, "options", options, "hours", hours),
                new Api.Cb(s) {
                    @Override public void ok(JSONObject r) {
                        Ui.snack(t("ow.poll.done"));
                        // Both text drafts are emptied and hours goes back to the default before
                        // the refresh repaints.
                        pQuestion = pOptions = "";
                        pHours = "24";
                        // Same reason as for fTitle after an announcement: the next keep() must
                        // not restore the published text.
                        fQuestion = null;
                        AppState.refresh(s::render);
                    }
                    @Override public void done() {
                        go.loading(false);
                    }
                });
    }
}
