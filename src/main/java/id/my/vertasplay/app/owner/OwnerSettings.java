/*
 * Builds the owner form for community links, Panel and Tab list guides, Voice installer links and
 * donation text, and posts it to `/api/owner/settings`. Each `render` reads from the `draft` JSON
 * if there is one, and otherwise from the boot content in `AppState`. Before every render,
 * `keep()` copies the live fields into `draft`, so typed text survives a screen re-render. `save`
 * turns the menus text into a JSON array and posts everything. After a successful save, or after
 * the reset button, `draft` and `fDiscord` are cleared so the next render reloads from the server
 * data.
 */
package id.my.vertasplay.app.owner;

import android.content.Context;
import android.widget.LinearLayout;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owner ▸ Settings — community links, guides, Voice installers and donation info. */
final class OwnerSettings {
    private final OwnerScreen screen;
    /**
     * All nine fields are created anew on each `render`, and `fDiscord` is the marker that they
     * exist; `keep()` and the reset paths depend on that.
     */
    private Ui.Field fDiscord, fIntro, fMenus, fClaim, fTab, fWin, fAnd, fVoiceNote, fDonNote;
    /**
     * Null means no edits are captured, so `render` falls back to `initial()`.
     */
    private JSONObject draft;

    OwnerSettings(OwnerScreen screen) { this.screen = screen; }

    private static String t(String key) {
        return Strings.t(key);
    }

    private void keep() {
        // All fields are assigned together in `render`, so a null `fDiscord` means there is
        // nothing to capture (first render or just reset), and the old draft is left as it is.
        if (fDiscord == null) return;
        draft = Json.of(
            "discord_url", fDiscord.text(),
            "phone_intro", fIntro.text(),
            "menus", fMenus.text(),
            "claim_guide", fClaim.text(),
            "tablist_guide", fTab.text(),
            "voice_windows_url", fWin.text(),
            "voice_android_url", fAnd.text(),
            "voice_note", fVoiceNote.text(),
            "donation_note", fDonNote.text());
    }

    /** One menu per line: Label | Isi menu. */
    private JSONObject initial() {
        // Each `{label, body}` menu becomes one `label | body` line, with newlines in the body
        // turned into spaces so that `save` can split on `\n`. For example, label "Shop" with body
        // "a\nb" becomes "Shop | a b".
        JSONObject c = Json.obj(AppState.boot(), "content");
        StringBuilder menus = new StringBuilder();
        for (JSONObject m : Json.list(Json.arr(c, "phone_menus"))) {
            // The separator goes only between entries, so there is no leading or trailing newline.
            if (menus.length() > 0) menus.append('\n');
            menus.append(Json.str(m, "label")).append(" | ")
                 .append(Json.str(m, "body").replace('\n', ' '));
        }
        // `discord_url` comes from the top level of the boot object, while every other value comes
        // from its `content` object.
        return Json.of(
            "discord_url", Json.str(AppState.boot(), "discord_url"),
            "phone_intro", Json.str(c, "phone_intro"),
            "menus", menus.toString(),
            "claim_guide", Json.str(c, "claim_guide"),
            "tablist_guide", Json.str(c, "tablist_guide"),
            "voice_windows_url", Json.str(c, "voice_windows_url"),
            "voice_android_url", Json.str(c, "voice_android_url"),
            "voice_note", Json.str(c, "voice_note"),
            "donation_note", Json.str(c, "donation_note"));
    }

    void render(Context ctx, LinearLayout col) {
        // Capturing first means a re-render of the screen keeps what the owner has typed instead
        // of resetting to server values.
        keep();
        JSONObject d = draft != null ? draft : initial();

        LinearLayout links = Ui.card(ctx);
        links.addView(Parts.section(ctx, t("Tautan komunitas"), "external"));
        fDiscord = Ui.plain(ctx, t("Undangan Discord"), "https://discord.gg/…")
            .value(Json.str(d, "discord_url"));
        Ui.add(links, fDiscord, 12);
        links.addView(Ui.small(ctx, t("ow.set.discord.hint")));
        col.addView(links);

        LinearLayout guide = Ui.card(ctx);
        guide.addView(Parts.section(ctx, t("Panduan Panel & Tab list"), "file"));
        fIntro = area(ctx, guide, t("Cara membuka dan memakai Panel"), t("ow.set.intro.hint"), 5,
            Json.str(d, "phone_intro"));
        fMenus = area(ctx, guide, t("Menu-menu Panel"), t("ow.set.menus.hint"), 8,
            Json.str(d, "menus"));
        guide.addView(Ui.small(ctx, t("ow.set.menus.note")));
        fClaim = area(ctx, guide, t("Panduan klaim wilayah (opsional)"), t("ow.set.claim.hint"), 6,
            Json.str(d, "claim_guide"));
        fTab = area(ctx, guide, t("Panduan Tab list"), t("ow.set.tab.hint"), 5,
            Json.str(d, "tablist_guide"));
        Ui.add(col, guide, 14);

        LinearLayout voice = Ui.card(ctx);
        voice.addView(Parts.section(ctx, t("Installer Vertasplay Voice"), "activity"));
        voice.addView(Ui.small(ctx, t("ow.set.voice.hint")));
        fWin = Ui.plain(ctx, t("Unduhan Windows"), "https://…")
            .value(Json.str(d, "voice_windows_url"));
        Ui.add(voice, fWin, 12);
        fAnd = Ui.plain(ctx, t("Unduhan Android"), "https://…")
            .value(Json.str(d, "voice_android_url"));
        Ui.add(voice, fAnd, 12);
        fVoiceNote = area(ctx, voice, t("Petunjuk pemasangan Voice"), "", 4,
            Json.str(d, "voice_note"));
        Ui.add(col, voice, 14);

        LinearLayout donate = Ui.card(ctx);
        donate.addView(Parts.section(ctx, t("Donasi server"), "gift"));
        Ui.add(donate, Parts.notice(ctx, "gift", t("ow.set.don.note"), 0), 8);
        fDonNote = area(ctx, donate, t("Informasi donasi"), "", 5,
            Json.str(d, "donation_note"));
        Ui.add(col, donate, 14);

        Ui.add(col, Ui.small(ctx, t("ow.set.foot")), 14);

        Ui.Btn save = Ui.primary(ctx, t("Simpan semua pengaturan ✓"), null);
        // The button is passed into `save` so the request can switch its loading state on and off.
        save.onClick(() -> save(save));
        Ui.add(col, save, 10);
        Ui.add(col, Ui.flat(ctx, t("Kembalikan isian dari server"), () -> {
            // Clearing `fDiscord` as well as `draft` stops `keep()` from copying the current field
            // text back into the draft on the next render, so `initial()` is used.
            draft = null;
            fDiscord = null;
            screen.render();
        }), 4);
    }

    private Ui.Field area(Context ctx, LinearLayout col, String label, String hint, int lines,
                          String value) {
        // Every text area allows up to 12,000 characters and shows the given number of lines.
        Ui.Field f = Ui.field(ctx, label, hint).multiline(lines).max(12_000);
        f.value(value);
        Ui.add(col, f, 14);
        return f;
    }

    private void save(Ui.Btn save) {
        // `save` is only reachable from a rendered button, so the fields exist and `keep()` always
        // fills `draft` here.
        keep();
        JSONArray menus = new JSONArray();
        // Blank lines are skipped. Each other line is split at its first `|`: "Shop | buy | sell"
        // gives label "Shop" and body "buy | sell". A missing bar (-1) or a bar at index 0 (empty
        // label) aborts the whole save.
        for (String line : Json.str(draft, "menus").split("\n")) {
            if (line.trim().isEmpty()) continue;
            int bar = line.indexOf('|');
            if (bar < 1) {
                Ui.snack(t("ow.set.menus.bad"));
                return;
            }
            menus.put(Json.of(
                "label", line.substring(0, bar).trim(),
                "body", line.substring(bar + 1).trim()));
        }
        // More than 50 menus is rejected before any network call.
        if (menus.length() > 50) {
            Ui.snack(t("ow.set.menus.max"));
            return;
        }
        if (!Net.guard("menjalankan tindakan")) return;
        // Loading is switched off in `done()`, not in `ok()`, so it is reset on the failure path
        // too.
        save.loading(true);
        // URLs are trimmed and the free texts are sent unchanged. `donation_url` has no field
        // here, so the current value from the boot content is sent back as it is.
        Api.post("/api/owner/settings", Json.of(
            "phone_menus", menus,
            "discord_url", Json.str(draft, "discord_url").trim(),
            "phone_intro", Json.str(draft, "phone_intro"),
            "claim_guide", Json.str(draft, "claim_guide"),
            "tablist_guide", Json.str(draft, "tablist_guide"),
            "voice_windows_url", Json.str(draft, "voice_windows_url").trim(),
            "voice_android_url", Json.str(draft, "voice_android_url").trim(),
            "voice_note", Json.str(draft, "voice_note"),
            "donation_url", Json.str(Json.obj(AppState.boot(), "content"), "donation_url"),
            "donation_note", Json.str(draft, "donation_note")),
            new Api.Cb(screen) {
                @Override public void ok(JSONObject r) {
                    Ui.snack(t("ow.set.done"));
                    // Clearing the draft and fields, then refreshing `AppState` before rendering,
                    // makes the form show the data as the server now holds it.
                    draft = null;
                    fDiscord = null;
                    AppState.refresh(screen::render);
                }

                @Override public void done() { save.loading(false); }
            });
    }
}
