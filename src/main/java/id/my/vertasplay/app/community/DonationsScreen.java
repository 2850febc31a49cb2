/*
 * Shows a donation form and the signed-in user's donation transactions, starting from the cached
 * "donations" response and refreshing it through load on show and through the poller. Each
 * successful load replaces data, writes it back to the cache and passes the ids of in-flight items
 * to the notifier. The form is rebuilt only when the in-flight state flips, and the list only when
 * its items change. Preset chips, the amount field and confirm all share amount. Confirm posts a
 * create request and reloads, and each list card offers status checks or QR saving depending on
 * its status.
 */
package id.my.vertasplay.app.community;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Poller;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.notifications.Notifier;
import id.my.vertasplay.app.ui.ChannelWallpaper;
import id.my.vertasplay.app.ui.Files;
import id.my.vertasplay.app.ui.ImageLoader;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DonationsScreen extends Screen {
    /**
     * Both stay null until build runs, and renderForm and renderList return early while they are
     * null, so a load callback that arrives before the view exists does nothing to the UI.
     */
    private LinearLayout formBox, list;
    private Ui.Field amountField;
    /**
     * Seeded from the cache so the last known list shows before the network answers; it may be
     * null, which active, options and renderList each handle.
     */
    private JSONObject data = Cache.obj("donations");
    /**
     * Single source for the chosen amount: chips and the text field write it, paintPresets reads
     * it, and renderForm writes it back into the new field, so the choice survives a form rebuild.
     */
    private long amount = 5000;
    /**
     * Holds the string form of the items array last drawn; an empty value never matches a real
     * signature, so the next renderList always draws.
     */
    private String lastSig = "";
    /**
     * Cleared on every renderForm so paintPresets only restyles chips of the current form.
     */
    private final List<TextView> presetViews = new ArrayList<>();
    /**
     * Built with 12000 and load; it is started in onShow and stopped in onHide and onDestroy.
     */
    private final Poller poller = new Poller(12000, this::load);

    static {Strings.addAll("dn.intro", "Dukung biaya VPS, perawatan, dan pengembangan Lumora. Donasi bersifat sukarela dan tidak memberikan keuntungan permainan.", "Support VPS costs, maintenance and development of Lumora. Donations are voluntary and give no in-game advantage.", "dn.sandbox", "MODE SANDBOX — pembayaran hanya untuk pengujian, tanpa uang sungguhan.", "SANDBOX MODE — payments are for testing only, no real money.", "dn.active", "Transaksi donasimu masih aktif. Gunakan QRIS atau periksa statusnya di bawah sebelum membuat transaksi baru.", "Your donation is still active. Use the QRIS or check its status below before creating a new one.", "Pilih nominal donasi", "Pilih nominal donasi", "Choose an amount", "Nominal lain", "Nominal lain", "Other amount", "dn.range", "%s sampai %s. Pilihan di atas boleh diganti dengan nominalmu sendiri.", "%s to %s. You can replace the choices above with your own amount.", "Lanjutkan ke konfirmasi", "Lanjutkan ke konfirmasi", "Continue to confirmation", "dn.unavail", "Layanan QRIS Brine belum tersedia. Coba lagi sebentar atau hubungi owner melalui pesan pribadi.", "Brine's QRIS service isn't available. Try again shortly or message the owner.", "dn.bad", "Isi nominal donasi sesuai batas yang tersedia.", "Enter an amount within the allowed range.", "dn.confirm.title", "Konfirmasi donasi QRIS", "Confirm QRIS donation", "dn.confirm.body", "%s\n\nMetode pembayaran: QRIS melalui Midtrans. Masa berlaku %d menit.\nPeriksa nominal sebelum Brine membuat transaksi pembayaran. Donasi yang berhasil diumumkan di channel donasi server.", "%s\n\nPayment: QRIS via Midtrans. Valid for %d minutes.\nCheck the amount before Brine creates the payment. Successful donations are announced in the server's donation channel.", "Buat QRIS", "Buat QRIS", "Create QRIS", "dn.requested", "Permintaan QRIS dikirim ke Brine.", "QRIS request sent to Brine.", "membuat QRIS", "membuat QRIS", "create a QRIS", "Transaksi donasimu", "Transaksi donasimu", "Your donations", "Hanya untuk akunmu", "Hanya untuk akunmu", "Only visible to you", "dn.loading", "Memuat transaksi donasimu…", "Loading your donations…", "dn.empty", "Belum ada transaksi donasi. Pilih nominal untuk membuat QRIS.", "No donations yet. Choose an amount to create a QRIS.", "Donasi server", "Donasi server", "Server donation", "dn.st.pending_bridge", "Menyiapkan QRIS", "Preparing QRIS", "dn.st.creating", "Memastikan transaksi", "Confirming transaction", "dn.st.pending", "Menunggu pembayaran", "Waiting for payment", "dn.st.paid", "Pembayaran diterima", "Payment received", "dn.st.expired", "QRIS kedaluwarsa", "QRIS expired", "dn.st.failed", "Belum berhasil", "Not successful", "dn.st.create_failed", "QRIS belum berhasil dibuat", "QRIS could not be created", "dn.qr.wait", "Gambar QRIS sedang disiapkan oleh Brine.", "Brine is preparing the QRIS image.", "Bayar dengan QRIS", "Bayar dengan QRIS", "Pay with QRIS", "dn.howto", "Pindai kode melalui aplikasi bank atau dompet digital. Jika memakai perangkat yang sama, simpan QRIS lalu pilih gambar dari galeri pada aplikasi pembayaran.", "Scan with your bank or e-wallet app. On the same phone, save the QRIS and pick it from the gallery in your payment app.", "dn.deadline", "Batas waktu: %s", "Deadline: %s", "Simpan QRIS", "Simpan QRIS", "Save QRIS", "dn.paid", "Terima kasih. Pembayaran sudah diverifikasi melalui Midtrans.", "Thank you. The payment was verified through Midtrans.", "dn.creating", "Brine sedang memastikan hasil pembuatan transaksi. Jangan membuat transaksi ulang. Periksa status atau hubungi owner dengan Order ID ini.", "Brine is confirming the transaction. Don't create another one. Check the status or contact the owner with this Order ID.", "dn.queued", "Permintaan sudah masuk antrean Brine. QRIS akan muncul setelah transaksi siap.", "The request is queued in Brine. The QRIS appears once it's ready.", "dn.expired", "Masa berlaku QRIS telah selesai. Kamu dapat membuat transaksi baru.", "The QRIS has expired. You can create a new one.", "dn.failed", "Transaksi belum berhasil. Hubungi owner dengan Order ID ini untuk memeriksa penyebabnya.", "The transaction didn't succeed. Contact the owner with this Order ID.", "dn.notcreated", "QRIS belum terbentuk. ", "The QRIS wasn't created. ", "dn.code", "Kode respons Midtrans: %s", "Midtrans response code: %s", "Hubungi owner", "Hubungi owner", "Contact the owner", "Periksa status", "Periksa status", "Check status", "dn.checking", "Pemeriksaan dikirim ke Brine. Status akan diperbarui setelah diverifikasi.", "Check sent to Brine. The status updates once verified.", "memeriksa status", "memeriksa status", "check the status", "menyimpan QRIS", "menyimpan QRIS", "save the QRIS");}

    @Override protected View build(Context c) {
        LinearLayout outer = root(c);
        LinearLayout col = Ui.scaffold(this, outer, t("ch.donations"), true);
        ChannelWallpaper.apply(outer, "donasi");
        // The optional note comes from the boot payload's content object; an empty value adds
        // nothing.
        String note = Json.str(Json.obj(AppState.boot(), "content"), "donation_note");
        if (!note.isEmpty()) Ui.add(col, Ui.paragraph(c, note), 12);
        Ui.add(col, formBox = Ui.col(c), 4);
        col.addView(Ui.space(c, 26));
        col.addView(Parts.section(c, t("Transaksi donasimu"), "gift"));
        Ui.add(col, list = Ui.col(c), 8);
        // A rebuilt screen has an empty list container, so the old signature must be dropped or
        // renderList would skip drawing into it.
        lastSig = "";
        renderForm(); renderList();
        return outer;
    }

    /**
     * Loads at once rather than waiting for the first poll.
     */
    @Override public void onShow() { load(); poller.start(); }
    @Override public void onHide() { poller.stop(); }
    @Override public void onDestroy() { poller.stop(); }

    /**
     * Options from the latest donations response win; the boot payload's donation_options is used
     * when data is null or lacks an options object.
     */
    private JSONObject options() {
        JSONObject o = data == null ? null : data.optJSONObject("options");
        return o != null ? o : Json.obj(AppState.boot(), "donation_options");
    }

    /**
     * pending_bridge, creating and pending are the in-flight statuses; load uses the same three
     * for the notifier, so the two checks must be kept in step.
     */
    private boolean active() {
        if (data == null) return false;
        for (JSONObject d : Json.list(Json.arr(data, "items"))) {
            String s = Json.str(d, "status");
            if (s.equals("pending_bridge") || s.equals("creating") || s.equals("pending")) return true;
        }
        return false;
    }

    private void load() {
        // Offline and failed requests are ignored silently; the next poll simply tries again.
        if (!Net.online()) return;
        Api.get("/api/donations", new Api.Cb(this) { @Override public void ok(JSONObject r) {
            // The old active state is read before data is replaced. Rebuilding the form only when
            // the state flips keeps a poll from wiping what the user is typing.
            boolean was = active();
            data = r; Cache.put("donations", r);
            List<String> pending = new ArrayList<>();
            for (JSONObject d : Json.list(Json.arr(r, "items"))) {
                String s = Json.str(d, "status");
                if (s.equals("pending_bridge") || s.equals("creating") || s.equals("pending")) pending.add(Json.str(d, "id"));
            }
            // Receives every in-flight id, including an empty list once nothing is pending.
            Notifier.donationsPending(pending);
            if (was != active()) renderForm();
            // Called on every load, but renderList returns early when the items are unchanged.
            renderList();
        } @Override public void fail(Exception e) { } });
    }

    /**
     * Rebuilds the form from scratch. The sandbox notice comes first; an in-flight transaction
     * then blocks a new one, and an unavailable service shows only a notice.
     */
    private void renderForm() {
        if (formBox == null) return;
        Context c = ctx(); formBox.removeAllViews(); presetViews.clear();
        JSONObject opt = options(); boolean avail = Json.bool(opt, "available");
        if (avail && "sandbox".equals(Json.str(opt, "environment"))) {
            formBox.addView(Parts.notice(c, "flag", t("dn.sandbox"), 1));
            formBox.addView(Ui.space(c, 12));
        }
        if (active()) { formBox.addView(Parts.notice(c, "clock", t("dn.active"), 0)); return; }
        if (!avail) { formBox.addView(Parts.notice(c, "clock", t("dn.unavail"), 1)); return; }
        // Clamps the range so min is at least 1 and max is never below min; for example, minimum
        // 10000 with maximum 5000 gives a range of 10000 to 10000.
        long min = Math.max(1, Json.num(opt, "minimum")), max = Math.max(min, Json.num(opt, "maximum"));
        Parts.Embed card = Parts.embed(c, Parts.EMBED_GREEN);
        LinearLayout body = card.body;
        LinearLayout head = Ui.row(c); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView h = Parts.embedHead(c, "\uD83D\uDC9D " + t("Pilih nominal donasi")); h.setPadding(0, 0, 0, 0);
        head.addView(h, Ui.weight(1));
        TextView badge = Ui.text(c, "QRIS", 12, 0xFF23A55A, true);
        badge.setPadding(Ui.dp(10), Ui.dp(3), Ui.dp(10), Ui.dp(3));
        badge.setBackground(Ui.shape(0x2623A55A, 10, 0, 0));
        head.addView(badge); body.addView(head);
        body.addView(Parts.separator(c));
        JSONArray presets = Json.arr(opt, "presets");
        LinearLayout row = null;
        // Lays the presets out two per row: an even index opens a new row, with a top margin after
        // the first. Index 3 goes right of index 2 in the second row, with a left margin.
        for (int i = 0; i < presets.length(); i++) {
            int col = i % 2;
            if (col == 0) { row = Ui.row(c); LinearLayout.LayoutParams p = Ui.lpw(Ui.WRAP); if (i > 0) p.topMargin = Ui.dp(10); body.addView(row, p); }
            final long v = presets.optLong(i);
            TextView chip = Ui.text(c, Strings.rupiah(v), 17, Theme.TEXT, true);
            // The tag keeps the preset value so paintPresets can compare it with amount.
            chip.setGravity(Gravity.CENTER); chip.setPadding(Ui.dp(4), Ui.dp(16), Ui.dp(4), Ui.dp(16)); chip.setTag(v);
            // Writing into the field also fires the TextWatcher, which parses the same value again
            // and repaints.
            chip.setOnClickListener(x -> { amount = v; amountField.value(String.valueOf(v)); paintPresets(); });
            presetViews.add(chip);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, Ui.WRAP, 1); if (col == 1) sp.leftMargin = Ui.dp(10);
            row.addView(chip, sp);
        }
        amountField = Ui.number(c, t("Nominal lain"), "Rp " + Strings.rupiah(min).replace("Rp", "")).max(9).boxed();
        // Restores the current amount, initially 5000, into the freshly built field.
        amountField.value(String.valueOf(amount));
        amountField.edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int d) {}
            public void onTextChanged(CharSequence s, int a, int b, int d) {}
            // Empty, non-numeric or too-long text sets amount to 0. No chip is then highlighted,
            // and confirm rejects the amount because min is at least 1.
            public void afterTextChanged(Editable s) { try { amount = Long.parseLong(s.toString()); } catch (Exception e) { amount = 0; } paintPresets(); }});
        Ui.add(body, amountField, 16);
        // min and max are captured as they were at render time; confirm does not read fresh
        // options.
        Ui.add(body, Ui.primary(c, t("Lanjutkan ke konfirmasi"), () -> confirm(min, max)).tint(0xFF237F46, Color.WHITE), 16);
        formBox.addView(card.view); paintPresets();
    }

    /**
     * Highlights every chip whose tagged value equals amount. With amount 10000, only a 10000 chip
     * turns green, while the others get the theme's neutral fill and border.
     */
    private void paintPresets() {
        for (TextView chip : presetViews) {
            boolean on = (long) chip.getTag() == amount;
            chip.setTextColor(on ? Color.WHITE : Theme.TEXT);
            chip.setBackground(Ui.shape(on ? 0xFF23A55A : (Theme.dark ? 0xFF2B2D31 : Color.WHITE), 14,
                    on ? 0 : (Theme.dark ? 0xFF3F4147 : 0xFFD5D8DD), on ? 0 : 1.3f));
        }
    }

    /**
     * The range check runs before the network guard, so an out-of-range amount is flagged even
     * offline.
     */
    private void confirm(long min, long max) {
        if (amount < min || amount > max) { amountField.error(t("dn.bad")); return; }
        amountField.clearError();
        if (!Net.guard("membuat QRIS")) return;
        JSONObject opt = options();
        // expiry_minutes is cast to int to fit the %d placeholder in the confirmation text.
        String msg = t("dn.confirm.body", Strings.rupiah(amount), (int) Json.num(opt, "expiry_minutes"));
        if ("sandbox".equals(Json.str(opt, "environment"))) msg += "\n\n" + t("dn.sandbox");
        Ui.confirm(ctx(), t("dn.confirm.title"), msg, t("Buat QRIS"), false, () ->
            Api.post("/api/donations/create", Json.of("amount", amount, "confirmed", true), new Api.Cb(this) {
                // The reload brings in the new in-flight item, which flips active and replaces the
                // form with the active-transaction notice.
                @Override public void ok(JSONObject r) { Ui.snack(t("dn.requested")); load(); }}));
    }

    /**
     * Rebuilds the transaction list only when the items JSON differs from the last drawn one, so
     * identical polls don't recreate cards or refetch QR images.
     */
    private void renderList() {
        if (list == null) return;
        Context c = ctx();
        // A null data gets the signature "null", so the loading placeholder is drawn once and not
        // redrawn.
        String sig = data == null ? "null" : Json.arr(data, "items").toString();
        if (sig.equals(lastSig)) return; lastSig = sig;
        list.removeAllViews();
        if (data == null) { list.addView(Ui.empty(c, "clock", t("dn.loading"))); return; }
        List<JSONObject> items = Json.list(Json.arr(data, "items"));
        if (items.isEmpty()) { list.addView(Ui.empty(c, "gift", t("dn.empty"))); return; }
        // Only the first ten items are drawn, but an item whose id matches the focus argument is
        // drawn wherever it sits. With focus "donation-42", item 42 at index 15 still appears.
        String focus = Json.str(args, "focus");
        for (int i = 0; i < items.size(); i++) {
            JSONObject d = items.get(i);
            if (i >= 10 && !focus.equals("donation-" + Json.str(d, "id"))) continue;
            Ui.add(list, card(c, d), 10);
        }
    }

    /**
     * Builds one transaction card whose icon, label and body depend on the status string.
     */
    private LinearLayout card(Context c, JSONObject d) {
        String st = Json.str(d, "status");
        LinearLayout card = Ui.card(c);
        card.addView(Ui.eyebrow(c, t("Donasi server")));
        card.addView(Ui.text(c, Strings.rupiah(Json.num(d, "amount")), 22, Theme.TEXT, true));
        LinearLayout status = Ui.pad(Ui.row(c), 0, 4, 0, 0);
        status.addView(Ui.icon(c, st.equals("paid") ? "check" : "clock", 16, st.equals("paid") ? Theme.SUCCESS : Theme.MUTED));
        // A result that still begins with the key prefix is treated as having no translation, and
        // the raw status is shown instead.
        String statusText = t("dn.st." + st); if (statusText.startsWith("dn.st.")) statusText = st;
        TextView sl = Ui.text(c, statusText, 14, Theme.TEXT, true);
        sl.setPadding(Ui.dp(6), 0, 0, 0); status.addView(sl); card.addView(status);
        String order = Json.str(d, "order_id");
        if (!order.isEmpty()) {
            // A long press copies the order ID to the clipboard.
            TextView id = Ui.muted(c, "Order ID " + order); id.setOnLongClickListener(x -> { Ui.copy(c, "Order ID", order); return true; }); card.addView(id);
        }
        if ("sandbox".equals(Json.str(d, "environment"))) Ui.add(card, Parts.notice(c, "flag", t("dn.sandbox"), 1), 8);
        switch (st) {
            case "pending_bridge": Ui.add(card, Parts.notice(c, "clock", t("dn.queued"), 0), 8); break;
            case "creating": Ui.add(card, Parts.notice(c, "clock", t("dn.creating"), 0), 8); break;
            // The QR view and waiting text are added at once. The image loads in the background,
            // keyed by item id at size 720, and only a non-null bitmap replaces the text; with no
            // url the waiting text stays.
            case "pending": {
                String url = Json.str(d, "qr_url");
                ImageView qr = new ImageView(c); qr.setBackgroundColor(Color.WHITE); qr.setPadding(Ui.dp(8), Ui.dp(8), Ui.dp(8), Ui.dp(8));
                LinearLayout.LayoutParams qp = Ui.lp(Ui.dp(240), Ui.dp(240)); qp.topMargin = Ui.dp(12); qp.gravity = Gravity.CENTER_HORIZONTAL; card.addView(qr, qp);
                TextView wait = Ui.small(c, t("dn.qr.wait")); wait.setGravity(Gravity.CENTER); card.addView(wait, Ui.lpw(Ui.WRAP));
                if (!url.isEmpty()) ImageLoader.load(url, Json.str(d, "id"), 720, b -> { if (b != null) { qr.setImageBitmap(b); wait.setVisibility(View.GONE); } });
                Ui.add(card, Ui.h3(c, t("Bayar dengan QRIS")), 12);
                card.addView(Ui.muted(c, t("dn.howto")));
                card.addView(Ui.text(c, t("dn.deadline", Strings.when(d.opt("expires_at"))), 14, Theme.TEXT, true));
                Ui.Btn save = Ui.outline(c, t("Simpan QRIS"), null);
                // saveQr returns at once when url is empty.
                save.onClick(() -> saveQr(url, order, save));
                Ui.add(card, save, 10); break;
            }
            case "paid": Ui.add(card, Parts.notice(c, "check", t("dn.paid"), 0), 8); break;
            case "expired": Ui.add(card, Parts.notice(c, "clock", t("dn.expired"), 0), 8); break;
            // Handles failed, create_failed and any other unknown status. create_failed adds a
            // not-created prefix, the server error or a generic failure text follows, and a
            // failure code is appended on a new line when present.
            default: {
                String bad = st.equals("create_failed") ? t("dn.notcreated") : "";
                String err = Json.str(d, "error"); if (err.isEmpty()) err = t("dn.failed");
                bad += err;
                if (Json.has(d, "failure_code")) bad += "\n" + t("dn.code", Json.str(d, "failure_code"));
                Ui.add(card, Parts.notice(c, "flag", bad, 1), 8);
                // Opens the messages screen in tab 2.
                card.addView(Ui.link(c, t("Hubungi owner"), () -> Navigator.openInTab(2, "messages", null)));
            }
        }
        // The footer shows paid_at when present, otherwise created_at.
        LinearLayout foot = Ui.row(c); foot.addView(Parts.time(c, d.opt(Json.has(d, "paid_at") ? "paid_at" : "created_at")), Ui.weight(1));
        // Offered only for ids made of digits, because check posts the id as a number, and only
        // for creating or pending items.
        if (Json.str(d, "id").matches("\\d+") && (st.equals("creating") || st.equals("pending"))) {
            Ui.Btn check = Ui.flat(c, t("Periksa status"), null);
            check.onClick(() -> check(Json.num(d, "id"), check)); foot.addView(check);
        }
        card.addView(foot); return card;
    }

    /**
     * The button shows loading until done runs; the new status arrives through a later load, not
     * from this response.
     */
    private void check(long id, Ui.Btn b) {
        if (!Net.guard("memeriksa status")) return; b.loading(true);
        Api.post("/api/donations/check", Json.of("id", id), new Api.Cb(this) { @Override public void ok(JSONObject r) { Ui.snack(t("dn.checking")); }
            @Override public void done() { b.loading(false); }});
    }

    private void saveQr(String url, String order, Ui.Btn b) {
        // An empty url or a failed network guard leaves the button untouched.
        if (url.isEmpty() || !Net.guard("menyimpan QRIS")) return; b.loading(true);
        // The download runs on the IO executor, and both outcomes post back to the UI thread to
        // reset the button. The file is named after the order ID, with a fixed fallback name when
        // the order ID is empty.
        Api.IO.execute(() -> { try { byte[] bytes = Api.bytes(url); Ui.post(() -> { b.loading(false); Files.saveImage(ctx(), bytes, "QRIS-" + (order.isEmpty() ? "lumora" : order) + ".png"); }); }
            catch (Exception e) { Ui.post(() -> { b.loading(false); Ui.snack(Api.message(e)); }); } });
    }
}
