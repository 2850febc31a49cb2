/*
 * Builds the community report screen: a form that takes the reported gamertag, evidence
 * attachments and a description, and the user's own report history below it. Typing in the
 * gamertag field matches the text against a cached player roster and shows suggestions. onShow
 * loads the history and the roster and starts a 12-second poller that keeps calling load. onHide
 * copies the draft into gt and reason so that a rebuild of the views can restore it. History cards
 * can enter a selection mode that is shared through selecting and selected; hiding posts the
 * chosen ids, removes them from the local cache, then reloads.
 */
package id.my.vertasplay.app.community;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Poller;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.ChannelWallpaper;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Formulir laporan: gamertag + keterangan + unggahan bukti (wajib).
 */

public class ReportScreen extends Screen {

    /**
     * Accent colour for the form. The icon backdrop uses REPORT & 0x26FFFFFF, which keeps the RGB
     * channels and lowers the alpha byte from 0xFF to 0x26.
     */
    private static final int REPORT = 0xFF8B5CF6;

    static {
        // Registered in a static block so every key exists before build or render calls t().
        // Entries come in threes: a lookup key, the Indonesian text, then the English text.
        Strings.addAll("rp.eyebrow", "Jaga komunitas", "Protect the community",
            "rp.intro", "Laporkan pelanggaran dengan keterangan yang jelas dan bukti. " +
                "Isi laporan hanya tersedia untukmu dan owner.",
            "Report violations with a clear description and evidence. " +
                "Reports are visible only to you and the owner.",
            "Buat laporan",       "Buat laporan",         "New report",
            "Gamertag terlapor",  "Gamertag terlapor",    "Reported gamertag",
            "rp.gt.hint",         "Gamertag pemain yang dilaporkan",
                                  "Gamertag of the player",
            "Keterangan",         "Keterangan",           "Description",
            "rp.reason.hint",     "Ceritakan apa yang terjadi, kapan, dan di server mana.",
                                  "Describe what happened, when, and on which server.",
            "Kirim laporan",      "Kirim laporan",        "Send report",
            "rp.need_ev",         "Lampirkan bukti sebelum mengirim laporan.",
                                  "Attach evidence before sending the report.",
            "rp.bad",             "Isi gamertag dan keterangan 15–2000 karakter.",
                                  "Enter a gamertag and a 15–2000 character description.",
            "rp.wait",            "Tunggu unggahan bukti selesai.",
                                  "Wait for the evidence upload to finish.",
            "rp.sent",            "Laporan terkirim kepada owner. Hasilnya masuk ke notifikasi personal.",
                                  "Report sent to the owner. You'll get the result in notifications.",
            "mengirim laporan",   "mengirim laporan",     "send a report",
            "Laporanmu",          "Laporanmu",            "Your reports",
            "rp.loading",         "Memuat riwayat laporan…", "Loading report history…",
            // Daftar riwayat
            "rp.empty",           "Kamu belum mengirim laporan.", "You haven't sent any reports.",
            "Penjelasan owner",   "Penjelasan owner",     "Owner's explanation",
            "Lihat bukti terdahulu", "Lihat bukti terdahulu", "View earlier evidence",
            // Hapus dari riwayat
            "rp.hint.hide", "Tekan lama laporan untuk memilih beberapa dan menghapusnya dari riwayatmu.",
                            "Long-press a report to select several and remove them from your history.",
            "rp.selected",     "%d dipilih",   "%d selected",
            "Pilih semua",     "Pilih semua",  "Select all",
            "Hapus dari riwayatku", "Hapus dari riwayatku", "Remove from my history",
            "Pilih beberapa",  "Pilih beberapa", "Select several",
            "rp.hide.title",   "Hapus dari riwayatmu?", "Remove from your history?",
            "rp.hide.q",       "%d laporan akan hilang dari riwayatmu saja. Owner tetap menyimpannya untuk moderasi.",
                               "%d report(s) will disappear from your history only. The owner still keeps them for moderation.",
            "rp.hidden",       "Dihapus dari riwayatmu.", "Removed from your history.",
            "menghapus riwayat laporan", "menghapus riwayat laporan", "remove report history"
        );
    }

    /**
     * Seeded from cache so history can appear before the network answers. A null value means
     * nothing is known yet, and render shows the loading placeholder.
     */
    private JSONObject reports = Cache.obj("reports");
    private LinearLayout history, historyHead;        // bagian "Laporanmu"
    private Ui.Field gtField, reasonField;
    private LinearLayout suggest;
    private Ui.Btn send;
    private Parts.Evidence evidence;
    // Draf disimpan agar berpindah tab tidak menghapus isi laporan.
    private String gt = "", reason = "";
    /**
     * True while history cards are being multi-selected. While it is set, load updates reports but
     * does not re-render, so the list does not jump under the user's finger.
     */
    private boolean selecting;
    /**
     * Report ids kept as the strings read with Json.str(report, "id"), so they compare equal to
     * the ids read back in render and hide.
     */
    private final Set<String> selected = new HashSet<>();
    /**
     * Calls load every 12000 ms between onShow and onHide or onDestroy.
     */
    private final Poller poller = new Poller(12000, this::load);
    /**
     * Set only while a tapped suggestion writes into the gamertag field, so the TextWatcher skips
     * rebuilding the suggestion list.
     */
    private boolean picking;

    /**
     * historyHead and history must be created before renderHead and render run at the end, because
     * both return early while their container is null.
     */
    @Override protected View build(Context ctx) {
        LinearLayout root = root(ctx);
        LinearLayout page = Ui.scaffold(this, root, t("ch.report"), true);
        ChannelWallpaper.apply(root, "laporan");

        Parts.Embed form = Parts.embed(ctx, REPORT);
        form.view.setElevation(Ui.dp(2));
        LinearLayout formBody = form.body;

        LinearLayout title = Ui.row(ctx);
        title.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout iconHolder = new FrameLayout(ctx);
        // Round backdrop behind the flag icon, tinted with the accent colour at the reduced alpha.
        iconHolder.setBackground(Ui.shape(REPORT & 0x26FFFFFF, 17, 0, 0));
        View emblem = Ui.icon(ctx, "flag", 18, REPORT);
        iconHolder.addView(emblem, new FrameLayout.LayoutParams(Ui.dp(18), Ui.dp(18), Gravity.CENTER));
        title.addView(iconHolder, Ui.lp(Ui.dp(34), Ui.dp(34)));
        TextView formHead = Parts.embedHead(ctx, t("Buat laporan"));
        formHead.setPadding(Ui.dp(10), 0, 0, 0);
        title.addView(formHead, Ui.weight(1));
        formBody.addView(title);
        formBody.addView(Parts.separator(ctx));

        // The 32-character limit matches the upper bound of the gamertag pattern checked in
        // submit.
        gtField = Ui.plain(ctx, t("Gamertag terlapor"), t("rp.gt.hint"))
            .max(32).boxed();
        // Restores the draft saved by keep, so a rebuilt form shows what the user had typed.
        gtField.value(gt);
        formBody.addView(gtField);

        // Holder for the suggestion dropdown. renderSuggest empties and refills it on each
        // keystroke.
        suggest = Ui.col(ctx);
        formBody.addView(suggest);

        // Saran gamertag dari daftar pemain saat mengetik.
        gtField.edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                if (!picking) renderSuggest(s.toString());
            }
        });
        // Saran ditutup saat kolom gamertag kehilangan fokus.
        gtField.edit.setOnFocusChangeListener((view, focused) -> {
            if (!focused) suggest.removeAllViews();
        });

        // Komponen lampiran dibuat sekali supaya lampiran yang sudah terisi tidak hilang
        // saat tampilan dibangun ulang; lepaskan dari induk lama sebelum ditambahkan lagi.
        if (evidence == null) evidence = new Parts.Evidence(ctx);
        else if (evidence.getParent() != null)
            ((ViewGroup) evidence.getParent()).removeView(evidence);
        // Reuses the same Parts.Evidence instance, so uploads that are in progress or finished
        // survive a rebuild.
        Ui.add(formBody, evidence, 18);

        // The 2000-character cap is the upper bound of the description. submit checks only the
        // lower bound of 15.
        reasonField = Ui.field(ctx, t("Keterangan"), t("rp.reason.hint"))
            .multiline(4).max(2000).boxed();
        reasonField.value(reason);
        Ui.add(formBody, reasonField, 16);

        // submit runs on tap. The button's loading state is switched on there and cleared in the
        // callback's done().
        send = Ui.primary(ctx, t("Kirim laporan"), this::submit).tint(0xFF7C3AED, 0xFFFFFFFF);
        Ui.add(formBody, send, 18);
        page.addView(form.view);

        page.addView(Ui.space(ctx, 28));
        historyHead = Ui.col(ctx);
        page.addView(historyHead);
        history = Ui.col(ctx);
        Ui.add(page, history, 8);
        renderHead();
        render();
        return root;
    }

    // Daftar pemain boleh gagal dimuat. Laporan dapat dikirim manual jika pemain baru.
    private void loadPlayers() {
        // Fetches the roster at most once while it stays cached, and skips the request when
        // offline. A failure stores nothing, so the next onShow tries again.
        if (Cache.obj("players") != null || !Net.online()) return;
        Api.get("/api/players", new Api.Cb(this) {
            @Override public void ok(JSONObject body) { Cache.put("players", body); }
            @Override public void fail(Exception e) { /* isi manual tetap mungkin */ }
        });
    }

    // Saran: gamertag yang diawali teks lebih dulu, lalu yang memuatnya; paling banyak 5.
    // Gamertag yang cocok persis tidak memunculkan saran.
    private void renderSuggest(String query) {
        // Example: the query " Ab" becomes "ab". With the roster Abby, Cab, Zed, the result is
        // Abby (starts with "ab") and then Cab (contains "ab"); Zed is dropped. If any gamertag
        // equals "ab" exactly, the method returns with no dropdown.
        if (suggest == null) return;
        Context ctx = ctx();
        suggest.removeAllViews();
        String prefix = query.trim().toLowerCase(Locale.ROOT);
        JSONObject roster = Cache.obj("players");
        // An empty query or a missing roster leaves the dropdown empty, because it was already
        // cleared above.
        if (prefix.isEmpty() || roster == null) return;
        JSONArray players = Json.arr(roster, "items");
        List<JSONObject> startsWith = new ArrayList<>();
        List<JSONObject> contains = new ArrayList<>();
        for (JSONObject player : Json.list(players)) {
            String gamertag = Json.str(player, "gamertag");
            String normalized = gamertag.toLowerCase(Locale.ROOT);
            // Returns in the middle of the loop, before anything is added, so an exact match hides
            // the suggestions even when other players also match.
            if (normalized.equals(prefix)) return;
            if (normalized.startsWith(prefix)) startsWith.add(player);
            else if (normalized.contains(prefix)) contains.add(player);
        }
        // Appending contains to startsWith puts every prefix match ahead of every substring match
        // before the list is cut to five.
        startsWith.addAll(contains);
        if (startsWith.isEmpty()) return;
        LinearLayout list = Ui.pad(Ui.col(ctx), 0, 4, 0, 4);
        list.setBackground(Ui.shape(Theme.BG, 14, Theme.LINE, 1));
        list.setElevation(Ui.dp(3));
        for (JSONObject player : startsWith.subList(0, Math.min(5, startsWith.size()))) {
            String gamertag = Json.str(player, "gamertag");
            JSONObject user = Json.obj(player, "user");
            LinearLayout row = Ui.pad(Ui.row(ctx), 12, 8, 12, 8);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Players without a linked user object get null avatar data and no @username line.
            String avatarUrl = user.length() > 0 ? Json.str(user, "avatar") : null;
            String updatedAt = user.length() > 0 ? Json.str(user, "updated_at") : null;
            row.addView(Ui.avatar(ctx, avatarUrl, updatedAt, gamertag, 30));
            LinearLayout labels = Ui.col(ctx);
            labels.setPadding(Ui.dp(10), 0, 0, 0);
            labels.addView(Ui.text(ctx, gamertag, 15, Theme.TEXT, false));
            if (user.length() > 0) labels.addView(Ui.small(ctx, "@" + Json.str(user, "username")));
            row.addView(labels, Ui.weight(1));
            // Tapping a row fills the field and moves the cursor to the end, then closes the
            // dropdown.
            Ui.clickable(row, () -> {
                // TextWatcher tidak boleh meng-render ulang ketika saran sendiri mengisi kolom.
                picking = true;
                gtField.value(gamertag);
                gtField.edit.setSelection(gamertag.length());
                picking = false;
                suggest.removeAllViews();
            });
            list.addView(row);
        }
        LinearLayout.LayoutParams listParams = Ui.lpw(Ui.WRAP);
        listParams.topMargin = Ui.dp(6);
        suggest.addView(list, listParams);
    }

    /**
     * load refreshes the history and loadPlayers fills the roster that suggestions need. The
     * poller then keeps the history current.
     */
    @Override public void onShow() { load(); loadPlayers(); poller.start(); }
    /**
     * The draft is saved before the screen goes away, so switching tabs keeps the typed text.
     */
    @Override public void onHide() { keep(); poller.stop(); }
    @Override public void onDestroy() { poller.stop(); }
    /**
     * Back first leaves selection mode and consumes the press. Outside that mode it is passed on.
     */
    @Override public boolean onBack() {
        if (selecting) {
            exitSelect();
            return true;
        }
        return false;
    }

    /**
     * Does nothing before build has created the fields. Otherwise it copies the current field text
     * into the draft strings.
     */
    private void keep() {
        if (gtField != null) { gt = gtField.text(); reason = reasonField.text(); }
    }

    private void load() {
        // Saat offline cukup tampilkan data cache tanpa menyentuh jaringan.
        if (!Net.online()) { render(); return; }
        Api.get("/api/reports", new Api.Cb(this) {
            @Override public void ok(JSONObject body) {
                reports = body;
                Cache.put("reports", body);
                // The fresh data is still stored while selecting, so the next render after
                // selection ends shows it.
                if (!selecting) {
                    renderHead();
                    render();
                }
            }
            // Gagal memuat riwayat bukan alasan menyembunyikan formulir pengaduan.
            @Override public void fail(Exception e) { render(); }
        });
    }

    /**
     * Gives an empty list when reports is null, so callers can loop without a null check.
     */
    private List<JSONObject> items() {
        if (reports == null) return new ArrayList<>();
        return Json.list(Json.arr(reports, "items"));
    }

    /**
     * Replaces the section title with a bar showing the selection count, a select-all checkbox and
     * a trash button while selecting is true.
     */
    private void renderHead() {
        if (historyHead == null) return;
        Context ctx = ctx();
        historyHead.removeAllViews();
        if (selecting) {
            LinearLayout bar = Ui.row(ctx);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setMinimumHeight(Ui.dp(48));
            bar.addView(Ui.iconButton(ctx, "close", t("Batal"), this::exitSelect));
            TextView count = Ui.text(ctx, t("rp.selected", selected.size()),
                17, Theme.TEXT, true);
            count.setPadding(Ui.dp(6), 0, 0, 0);
            bar.addView(count, Ui.weight(1));
            CheckBox all = new CheckBox(ctx);
            all.setText(t("Pilih semua"));
            all.setTextColor(Theme.TEXT);
            all.setButtonTintList(ColorStateList.valueOf(Theme.TEXT));
            List<String> ids = new ArrayList<>();
            for (JSONObject report : items()) ids.add(Json.str(report, "id"));
            // Checked only when at least one report exists and every current id is selected. An
            // empty history shows it unchecked.
            all.setChecked(!ids.isEmpty() && selected.containsAll(ids));
            all.setOnClickListener(v -> {
                // Unchecking clears selected but keeps selection mode, so the bar stays with a
                // count of 0.
                if (all.isChecked()) selected.addAll(ids);
                else selected.clear();
                renderHead();
                render();
            });
            bar.addView(all);
            // Passes a copy so later changes to selected do not alter the list being confirmed.
            // With a count of 0 the copy is empty and askHide ignores it.
            bar.addView(Ui.iconButton(ctx, "trash", t("Hapus dari riwayatku"),
                () -> askHide(new ArrayList<>(selected))));
            historyHead.addView(bar);
            return;
        }
        historyHead.addView(Parts.section(ctx, t("Laporanmu"), "file"));
        // The long-press hint appears only when there is at least one report to act on.
        if (!items().isEmpty())
            Ui.add(historyHead, Ui.small(ctx, t("rp.hint.hide")), 4);
    }

    /**
     * Leaves selection mode and redraws the header and the list, so the checkboxes and the count
     * bar disappear.
     */
    private void exitSelect() {
        selecting = false;
        selected.clear();
        renderHead();
        render();
    }

    /**
     * Set.remove returns false when the id was absent, and then the id is added. Deselecting the
     * last report ends selection mode.
     */
    private void toggle(String id) {
        if (!selected.remove(id)) selected.add(id);
        if (selected.isEmpty()) selecting = false;
        renderHead();
        render();
    }

    private void render() {
        if (history == null) return;
        Context ctx = ctx();
        history.removeAllViews();
        // A null reports means no data yet. This is different from an empty items array, which
        // shows the empty-state message.
        if (reports == null) { history.addView(Ui.empty(ctx, "clock", t("rp.loading"))); return; }
        List<JSONObject> all = items();
        if (all.isEmpty()) { history.addView(Ui.empty(ctx, "flag", t("rp.empty"))); return; }
        for (JSONObject report : all) {
            String id = Json.str(report, "id");
            boolean chosen = selected.contains(id);
            LinearLayout item = card(ctx, report,
                !selecting, selecting ? null : () -> reportMenu(id));
            if (selecting) {
                // Mode pilih: bingkai kartu aktif dan kotak centang di kiri.
                int fill = chosen ? (Theme.TEXT & 0xFFFFFF) | 0x1A000000 : Theme.BG;
                int stroke = chosen ? Theme.TEXT : Theme.LINE;
                item.setBackground(Ui.shape(fill, 10, stroke, chosen ? 1.5f : 1));
                FrameLayout check = new FrameLayout(ctx);
                check.setBackground(Ui.shape(chosen ? Theme.PRIMARY : Theme.BG,
                    11, Theme.FIELD, chosen ? 0 : 1.5f));
                if (chosen) check.addView(Ui.icon(ctx, "check", 16, Theme.ON_PRIMARY),
                    new FrameLayout.LayoutParams(Ui.dp(16), Ui.dp(16), Gravity.CENTER));
                LinearLayout.LayoutParams box = Ui.lp(Ui.dp(22), Ui.dp(22));
                box.rightMargin = Ui.dp(10);
                ((LinearLayout) item.getChildAt(0)).addView(check, 0, box);
            }
            // An ordinary tap does nothing outside selection mode.
            Ui.clickable(item, () -> { if (selecting) toggle(id); });
            item.setOnLongClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // A long press outside selection mode starts a fresh selection with this report.
                // Inside it, it toggles like a tap.
                if (!selecting) { selecting = true; selected.clear(); }
                toggle(id);
                return true;
            });
            Ui.add(history, item, 10);
        }
    }

    private void reportMenu(String id) {
        List<String> items = Arrays.asList(
            t("Hapus dari riwayatku"), t("Pilih beberapa"));
        Ui.choose(ctx(), t("Laporanmu"), items, which -> {
            // Choice 0 hides only this report. Any other choice enters selection mode with this
            // report already selected.
            if (which == 0) askHide(new ArrayList<>(Arrays.asList(id)));
            else {
                selecting = true;
                selected.clear();
                toggle(id);
            }
        });
    }

    private void askHide(List<String> ids) {
        // An empty list, for example after select-all was unchecked, opens no dialog.
        if (ids.isEmpty()) return;
        Ui.confirm(ctx(), t("rp.hide.title"),
            t("rp.hide.q", ids.size()), t("Hapus"), true, () -> hide(ids));
    }

    private void hide(List<String> ids) {
        if (!Net.guard("menghapus riwayat laporan")) return;
        JSONArray wire = new JSONArray();
        // Numeric ids are sent as JSON numbers and others as strings. For example "42" becomes 42
        // and "a1" stays "a1".
        for (String id : ids) {
            try { wire.put(Long.parseLong(id)); }
            catch (NumberFormatException e) { wire.put(id); }
        }
        Api.post("/api/reports/hide", Json.of("ids", wire), new Api.Cb(this) {
            // Removes the hidden reports from the local copy and the cache at once, leaves
            // selection mode, then calls load to match the server.
            @Override public void ok(JSONObject body) {
                JSONArray kept = new JSONArray();
                for (JSONObject report : items()) {
                    if (!ids.contains(Json.str(report, "id"))) kept.put(report);
                }
                reports = Json.of("items", kept);
                Cache.put("reports", reports);
                Ui.snack(t("rp.hidden"));
                selecting = false;
                selected.clear();
                renderHead();
                render();
                load();
            }
        });
    }

    /**
     * Card with attachments shown and no menu button.
     */
    static LinearLayout card(Context ctx, JSONObject report) {
        return card(ctx, report, true, null);
    }

    static LinearLayout card(Context ctx, JSONObject report,
                             boolean interactive, Runnable menu) {
        LinearLayout item = Ui.card(ctx);
        LinearLayout head = Ui.row(ctx);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.h3(ctx, Json.str(report, "gamertag")), Ui.weight(1));
        head.addView(Parts.statusBadge(ctx, Json.str(report, "status")));
        if (menu != null) {
            head.addView(Ui.iconButton(ctx, "more",
                Strings.t("Hapus dari riwayatku"), menu));
        }
        item.addView(head);
        Ui.add(item, Ui.body(ctx, Json.str(report, "reason")), 6);
        // Evidence attachments appear only on interactive cards that have at least one entry.
        if (interactive && Json.arr(report, "evidence").length() > 0)
            Ui.add(item, Parts.attachments(ctx, Json.arr(report, "evidence")), 6);
        String legacyUrl = Json.str(report, "legacy_url");
        if (legacyUrl.startsWith("https://"))
            item.addView(Ui.link(ctx, Strings.t("Lihat bukti terdahulu") + " ↗",
                () -> Ui.openUrl(ctx, legacyUrl)));
        // The owner's explanation is shown only when the report has an admin_reason key.
        if (Json.has(report, "admin_reason"))
            Ui.add(item, Parts.notice(ctx, "shield",
                Strings.t("Penjelasan owner") + ": " + Json.str(report, "admin_reason"), 0), 8);
        item.addView(Parts.time(ctx, report.opt("created_at")));
        return item;
    }

    private void submit() {
        // Reads the current field text into the draft first, so validation sees what is on screen
        // and not an older draft.
        keep();
        String player = gt.trim(), text = reason.trim();
        // Kesalahan tampil pada bidangnya.
        gtField.clearError();
        reasonField.clearError();
        // The gamertag must be 3–32 letters, digits, spaces, underscores, # or hyphens. For
        // example "ab" fails with an error on the gamertag field.
        if (!player.matches("[A-Za-z0-9 _#-]{3,32}")) {
            gtField.error(t("rp.bad")); return;
        }
        // The trimmed description needs at least 15 characters. The field's max of 2000 covers the
        // upper bound.
        if (text.length() < 15) {
            reasonField.error(t("rp.bad")); return;
        }
        // A running upload is checked before the missing-evidence case, so the user is told to
        // wait rather than to attach.
        if (evidence.busy()) { Ui.snack(t("rp.wait")); return; }
        if (evidence.ids().isEmpty()) { Ui.snack(t("rp.need_ev")); return; }
        if (!Net.guard("mengirim laporan")) return;
        send.loading(true);
        Api.post("/api/reports/create",
            Json.of("gamertag", player, "reason", text,
                "attachments", evidence.idArray()), new Api.Cb(this) {
                @Override public void ok(JSONObject body) {
                    Ui.snack(t("rp.sent"));
                    // After success the draft and the fields are cleared, the attachments are
                    // emptied, and load shows the new report in the history.
                    gt = ""; reason = "";
                    gtField.value(""); reasonField.value("");
                    evidence.clear();
                    load();
                }
                @Override public void done() { send.loading(false); }
            });
    }
}
