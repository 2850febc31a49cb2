/*
 * Builds the community join screen: a pitch card, then either a status card or a gamertag form,
 * chosen from the membership state in AppState. Pressing JOIN SERVER calls submit(), which asks
 * the server to look up the gamertag. The lookup's answer leads to one of three paths: the
 * in-place claim panel, a confirm dialog that sends an application, or a link dialog that ends in
 * apply() or link(). The fields gamertag, rulesOk, claimGt and claimXbox outlive redraws, so the
 * UI is rebuilt from them each time. fill() records a signature of the membership state, and
 * onState() redraws only when that signature changes.
 */
package id.my.vertasplay.app.community;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.BootScreen;
import id.my.vertasplay.app.ui.ChannelWallpaper;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Join flow: gamertag claim, Join World application, account linking,
 * membership states and gamertag change.
 */
public class JoinScreen extends BootScreen {

    /**
     * Text typed into the gamertag field, saved by keepGt() on hide and by submit(). When it is
     * non-empty, fill() shows it instead of the account's stored gamertag.
     */
    private String gamertag = "";
    /**
     * State of the rules checkbox, kept here so a redraw restores it. The join button refuses to
     * submit while it is false, and a successful apply() clears it.
     */
    private boolean rulesOk = false;
    /**
     * Cleared together with rulesOk after a successful application.
     */
    private boolean showRules = false;
    /**
     * Value of sig() at the last fill(), compared in onState() to decide whether the visible
     * content is stale.
     */
    private String signature = "";
    /**
     * Rebuilt on every fill(), so it is null until the first build; keepGt() checks for that.
     */
    private Ui.Field gtField;
    /**
     * Kept as a field so the lookup callback in submit() can stop the loading state on the button
     * currently shown.
     */
    private Ui.Btn joinBtn;
    /**
     * Created inside claimPanel(); the send-code callback moves focus here when it exists.
     */
    private Ui.Field claimCode;
    /**
     * Non-null puts fill() into claim mode while the user is still in the join flow. It is set
     * from the lookup response, and cleared on a verified claim or when the user taps the not-mine
     * link.
     */
    private String claimGt = null;
    /**
     * Taken from the same lookup response; decides whether claimPanel() adds the Xbox sign-in
     * button.
     */
    private boolean claimXbox = false;

    // Triples of key, Indonesian text, English text.
    static {
        // Some keys are the Indonesian phrase itself, such as "Gamertag" or "Daftar Join World",
        // so calls like t("Gamertag") read naturally. The argument count must stay a multiple of
        // three.
        Strings.addAll(
                "join.eyebrow", "Community / Join Server", "Community / Join Server",
                "join.title", "Bergabung ke server", "Join the server",
                "join.intro", "Selesaikan langkah berikut. Satu akun cukup untuk mengikuti seluruh aktivitas komunitas.",
                "Complete these steps. One account is all you need for the whole community.",
                "link.wait", "Konfirmasi penautan di Discord", "Confirm the link on Discord",
                "link.fail", "Penautan akun belum selesai", "Account linking isn't finished",
                "link.msg", "Brine sedang mengirim konfirmasi ke akun Discord yang terdaftar.",
                "Brine is sending a confirmation to the registered Discord account.",
                "link.how", "Buka DM Brine di Discord, lalu tekan Konfirmasi penautan. Keanggotaan diperbarui setelah konfirmasi diterima.",
                "Open Brine's DM on Discord and press Confirm link. Your membership updates once it's confirmed.",
                "link.foot", "Tidak bisa membuka DM? Owner dapat memeriksa penautanmu.",
                "Can't open the DM? The owner can check your link.",
                "Ajukan melalui owner", "Ajukan melalui owner", "Ask the owner instead",
                "mem.active", "Keanggotaanmu aktif", "Your membership is active",
                "mem.see", "Sampai jumpa di world, %s.", "See you in the world, %s.",
                "Gamertag", "Gamertag", "Gamertag",
                "Lihat kembali peraturan server", "Lihat kembali peraturan server", "Review the server rules",
                "ban.title", "Akses world sedang dibatasi", "World access is restricted",
                "ban.default", "Periksa pemberitahuan personal untuk alasan keputusan owner.",
                "Check your notifications for the owner's reason.",
                "ban.go", "Lihat keputusan & ajukan banding", "See the decision & appeal",
                "pend.title", "Pengajuanmu sedang diperiksa", "Your application is being reviewed",
                "pend.body", "Tidak perlu mengirim ulang. Kami akan mengabari lewat notifikasi.",
                "No need to resend. We'll let you know in notifications.",
                "Buka notifikasi personal", "Buka notifikasi personal", "Open my notifications",
                "rej.default", "Akses sebelumnya belum aktif. Kamu dapat mengajukan kembali setelah membaca peraturan.",
                "Your previous access isn't active. You can apply again after reading the rules.",
                "rules.sub", "Untuk kenyamanan semua yang bermain.", "For everyone's enjoyment.",
                "rules.step", "01 / Baca & setujui", "01 / Read & accept",
                "rules.check", "Saya telah membaca dan menyetujui seluruh peraturan server Vertasplay.",
                "I have read and accept all Vertasplay server rules.",
                "rules.foot", "Satu komunitas, dua tempat bermain: Survival dan MiniGame.",
                "One community, two places to play: Survival and MiniGame.",
                "Konfirmasi peraturan", "Konfirmasi peraturan", "Confirm rules",
                "\u2713 Peraturan dikonfirmasi", "\u2713 Peraturan dikonfirmasi", "\u2713 Rules confirmed",
                "Daftar Join World", "Daftar Join World", "Join World",
                "gt.sub", "Pastikan gamertag sama persis dengan akun Minecraft-mu.",
                "Make sure the gamertag exactly matches your Minecraft account.",
                "gt.step", "02 / Gamertag", "02 / Gamertag",
                "gt.label", "Gamertag Xbox / Minecraft", "Xbox / Minecraft gamertag",
                "gt.hint", "Ketik Gamertag di sini", "Type your Gamertag here",
                "gt.foot", "Pengajuan akan diperiksa langsung oleh owner.", "The owner reviews every application.",
                "Join World", "Join World", "Join World",
                "gt.bad", "Periksa ejaan gamertag, 3\u201332 karakter.",
                "Check the gamertag spelling, 3\u201332 characters.",
                "mengajukan Join World", "mengajukan Join World", "apply to join",
                "jw.confirm.title", "Gamertag sudah benar?", "Is the gamertag correct?",
                "jw.confirm.body",
                "Pastikan ejaan dan spasi sama persis dengan akun Minecraft-mu.\n\n%s\n\nPengajuan ini akan dikirim kepada owner setelah kamu mengonfirmasi.",
                "Make sure spelling and spaces exactly match your Minecraft account.\n\n%s\n\nThis application goes to the owner once you confirm.",
                "Ya, kirim", "Ya, kirim", "Yes, send",
                "Perbaiki", "Perbaiki", "Fix it",
                "jw.sent", "Pengajuan terkirim. Menunggu persetujuan owner.",
                "Application sent. Waiting for the owner's approval.",
                "lk.title", "Gamertag ini sudah terdaftar", "This gamertag is already registered",
                "lk.body",
                "Gamertag berikut sudah aktif dalam allow-list dan tercatat atas akun Discord:\n\n%s\nDiscord: %s\n\n",
                "This gamertag is already on the allow-list under the Discord account:\n\n%s\nDiscord: %s\n\n",
                "lk.linked",
                "Gamertag ini sudah tertaut ke login lain. Jika kamu pemiliknya, keanggotaan dapat dipindahkan setelah verifikasi; login dan pesan akun lama tetap tersimpan. ",
                "This gamertag is linked to another login. If it's yours, the membership can be moved after verification; the old login and messages stay. ",
                "lk.mine", "Apakah ini milikmu? ", "Is this yours? ",
                "lk.owner",
                "Akun Discord belum tercatat. Permintaan penautan akan diperiksa owner sebelum akses dihubungkan.",
                "The Discord account isn't registered. The owner will review the link request first.",
                "lk.dm",
                "Setelah kamu melanjutkan, Brine mengirim konfirmasi ke DM akun Discord tersebut. Tekan konfirmasi di Discord untuk menyelesaikan penautan.",
                "After you continue, Brine sends a confirmation to that Discord account's DMs. Confirm it on Discord to finish.",
                "Ya, hubungkan akun", "Ya, hubungkan akun", "Yes, link account",
                "Bukan milik saya", "Bukan milik saya", "Not mine",
                "lk.sent_owner", "Penautan dikirim untuk diperiksa owner.",
                "Link request sent to the owner for review.",
                "lk.sent_dm", "Buka DM Brine di Discord untuk menyelesaikan penautan.",
                "Open Brine's DM on Discord to finish linking.",
                "own.title", "Ajukan penautan melalui owner", "Ask the owner to link",
                "own.body", "Owner akan memeriksa kepemilikan gamertag %s sebelum menyetujui penautan.",
                "The owner will verify ownership of gamertag %s before approving the link.",
                "own.check", "Saya sudah membaca peraturan dan gamertag ini milik saya.",
                "I've read the rules and this gamertag is mine.",
                "Kirim ke owner", "Kirim ke owner", "Send to owner",
                "own.sent", "Permintaan penautan dikirim ke owner.", "Link request sent to the owner.",
                "js.info", "Minecraft Bedrock \u00b7 Survival & MiniGame", "Minecraft Bedrock \u00b7 Survival & MiniGame",
                "js.embed.title", "Bergabung ke Vertasplay", "Join Vertasplay",
                "js.embed.q", "Ingin bermain di server Minecraft Vertasplay?",
                "Want to play on the Vertasplay Minecraft server?",
                "js.embed.how", "Cara bergabung:", "How to join:",
                "js.step1", "Baca & setujui peraturan server.", "Read & accept the server rules.",
                "js.step2", "Masukkan Gamertag Minecraft Bedrock kamu.", "Enter your Minecraft Bedrock Gamertag.",
                "js.step3", "Tekan JOIN SERVER \u2014 permintaan langsung dikirim ke Administrator.",
                "Press JOIN SERVER \u2014 the request goes straight to the Administrator.",
                "js.step4", "Tunggu keputusan APPROVE atau REJECT dari Administrator (kabarnya masuk ke Notifikasi).",
                "Wait for the Administrator to APPROVE or REJECT (you'll be told in Notifications).",
                "js.step5", "Setelah APPROVE, kamu bisa langsung masuk dan bermain di server.",
                "Once APPROVED, you can join and play on the server.",
                "js.embed.note", "Gamertag baru dimasukkan ke allow-list setelah disetujui Administrator.",
                "Your Gamertag is added to the allow-list after the Administrator approves.",
                "js.embed.otp", "Pastikan Gamertag ditulis dengan benar.",
                "Make sure your Gamertag is spelled correctly.",
                "JOIN SERVER", "JOIN SERVER", "JOIN SERVER",
                "cl.title", "Gamertag sudah terdaftar", "Gamertag already registered",
                "cl.body",
                "%s sudah ada di allowlist server. Buktikan bahwa ini kamu \u2014 tidak perlu menunggu persetujuan owner.",
                "%s is already on the server allowlist. Prove it's you \u2014 no owner approval needed.",
                "cl.step1", "Tekan Kirim kode (untuk %s).", "Press Send code (for %s).",
                "cl.step2",
                "Buka Minecraft lalu masuk ke server Vertasplay \u2014 kode 6 digit muncul di layar. Bila sudah di dalam game, kodenya muncul di chat.",
                "Open Minecraft and join the Vertasplay server \u2014 a 6-digit code appears on screen. If you're already in game, it appears in chat.",
                "cl.step3", "Masukkan kodenya di bawah, lalu Verifikasi. Kamu tetap bisa lanjut bermain.",
                "Enter the code below, then Verify. You can keep playing.",
                "cl.sent.join",
                "Sekarang masuk ke server Vertasplay di Minecraft \u2014 kodenya muncul di layar (sekali saja).",
                "Now join the Vertasplay server in Minecraft \u2014 the code appears on screen (once).",
                "cl.or", "atau", "or",
                "cl.xbox", "Masuk dengan akun Xbox", "Sign in with Xbox",
                "cl.xbox.hint",
                "Login dengan akun Microsoft yang dipakai di Minecraft \u2014 tanpa perlu membuka Minecraft.",
                "Sign in with the Microsoft account you use in Minecraft \u2014 no need to open Minecraft.",
                "cl.send", "Kirim kode ke Minecraft", "Send code to Minecraft",
                "cl.sent", "Kode terkirim ke chat Minecraft-mu.", "Code sent to your Minecraft chat.",
                "cl.code", "Kode dari chat Minecraft", "Code from Minecraft chat",
                "cl.verify", "Verifikasi", "Verify",
                "cl.done", "Gamertag terverifikasi. Kamu sudah anggota!", "Gamertag verified. You're a member!",
                "cl.other", "Bukan gamertag-ku", "Not my gamertag",
                "js.rules", "Baca peraturan server \u2192", "Read the server rules \u2192",
                "js.member", "Kamu sudah anggota", "You're a member",
                "js.waiting", "Menunggu persetujuan owner", "Waiting for owner approval",
                "js.waiting.sub", "Hasilnya masuk ke Notifikasi.", "You'll get the result in Notifications.",
                "js.rejected", "Pengajuan sebelumnya belum diterima. Kamu bisa mengajukan lagi.",
                "Your previous application wasn't accepted. You can apply again.",
                "js.agree", "Saya setuju dengan peraturan server", "I agree to the server rules",
                "js.need_agree", "Centang persetujuan peraturan dulu.", "Please agree to the rules first.",
                "js.link.short", "Buka DM Brine di Discord lalu tekan Konfirmasi.",
                "Open Brine's DM on Discord and press Confirm.",
                "Ganti gamertag", "Ganti gamertag", "Change gamertag",
                "gtc.processing", "Pergantian ke %s sedang diproses.", "Changing to %s is being processed.",
                "gtc.failed", "Ganti gamertag belum berhasil: %s", "Gamertag change failed: %s");
    }

    /**
     * Builds the base screen from BootScreen, then gives it the "join" channel wallpaper.
     */
    @Override protected View build(Context c) {
        View root = super.build(c);
        ChannelWallpaper.apply(root, "join");
        return root;
    }

    @Override protected String title() { return t("ch.join"); }

    /**
     * Joins account status, link status, application status, gamertag and the gamertag_change
     * object, mostly with "|". Any change to one of them, such as the link moving from "sending"
     * to "verified", gives a different string. The last two parts are concatenated with no
     * separator, and the change object goes in through its string form.
     */
    private String sig() {
        JSONObject m = AppState.membership();
        return AppState.status() + "|" + Json.str(Json.obj(m, "account_link"), "status")
                + "|" + Json.str(Json.obj(m, "application"), "status")
                + "|" + Json.str(AppState.user(), "gamertag") + Json.obj(AppState.user(), "gamertag_change");
    }

    /**
     * Skips rebuilding when unrelated state is pushed or the screen is hidden, so the form is not
     * torn down needlessly.
     */
    @Override public void onState() { if (!sig().equals(signature) && isVisible()) redraw(); }

    @Override protected void fill(Context c, LinearLayout body) {
        // Taken at build time so onState() compares against exactly what is drawn.
        signature = sig();
        String member = AppState.status();
        JSONObject me = AppState.user();
        JSONObject m = AppState.membership();
        // Any status other than approved, pending or banned counts as still joining. That includes
        // rejected, removed, an empty status or an unknown one.
        boolean inFlow = !"approved".equals(member) && !"pending".equals(member) && !"banned".equals(member);

        // The claim panel replaces the whole screen, but only in the flow. If the status has
        // already become approved, pending or banned, a leftover claimGt is ignored.
        if (claimGt != null && inFlow) {
            body.addView(frame(claimPanel(c)));
            return;
        }

        // Embed card with the join pitch.
        Parts.Embed emb = Parts.embed(c, Parts.EMBED_GREEN);
        emb.body.addView(Parts.embedHead(c, "\u26cf\ufe0f " + t("js.embed.title")));
        emb.body.addView(Ui.small(c, t("js.info")));
        if (inFlow) {
            // Bolds the server name inside the question. The 10 is the length of "Vertasplay". If
            // a translation does not contain that word, indexOf returns -1 and no span is applied.
            SpannableStringBuilder q = new SpannableStringBuilder(t("js.embed.q"));
            int i = q.toString().indexOf("Vertasplay");
            if (i >= 0) q.setSpan(new StyleSpan(Typeface.BOLD), i, i + 10, 0);
            TextView qt = Ui.text(c, q, 15, Theme.TEXT, false);
            qt.setPadding(0, Ui.dp(10), 0, 0);
            emb.body.addView(qt);
            TextView hh = Ui.text(c, t("js.embed.how"), 15, Theme.TEXT, true);
            hh.setPadding(0, Ui.dp(12), 0, Ui.dp(4));
            emb.body.addView(hh);
            // Reads keys js.step1 to js.step5, so the loop bound must match the number of step
            // strings registered above.
            for (int i2 = 1; i2 <= 5; i2++) {
                LinearLayout r = Ui.pad(Ui.row(c), 0, 3, 0, 3);
                r.setGravity(Gravity.TOP);
                r.addView(Ui.text(c, i2 + ".", 15, Theme.TEXT, true), Ui.lp(Ui.dp(22), Ui.WRAP));
                r.addView(Ui.text(c, t("js.step" + i2), 15, Theme.TEXT, false), Ui.weight(1));
                emb.body.addView(r);
            }
            TextView note = Ui.text(c, t("js.embed.note"), 14, Theme.TEXT, false);
            note.setPadding(0, Ui.dp(10), 0, 0);
            emb.body.addView(note);
            TextView otp = Ui.small(c, t("js.embed.otp"));
            otp.setPadding(0, Ui.dp(8), 0, 0);
            emb.body.addView(otp);
        }
        // The rules link is added in every state, before any status-specific content.
        TextView rules = Ui.link(c, t("js.rules"), () -> open("rules"));
        rules.setPadding(0, Ui.dp(10), 0, 0);
        emb.body.addView(rules);
        body.addView(emb.view);
        body.addView(Ui.space(c, 14));

        // The link panel appears when an account_link object exists and is not yet verified.
        // Pending users can see it too, above their waiting card, but approved and banned users
        // never do.
        JSONObject link = m.optJSONObject("account_link");
        if (link != null && !"approved".equals(member) && !"banned".equals(member)
                && !"verified".equals(Json.str(link, "status"))) {
            body.addView(frame(linkPanel(c, link)));
            body.addView(Ui.space(c, 14));
        }

        // Pending, banned and approved each show one status card and end fill() there. Every other
        // status falls through to the join form below.
        switch (member) {
            case "pending":
                String gt = Json.str(me, "gamertag");
                // While the account has no gamertag yet, falls back to the one in the pending
                // application.
                if (gt.isEmpty()) gt = Json.str(Json.obj(m, "application"), "gamertag");
                body.addView(frame(statusCard(c, "clock", t("js.waiting"),
                        t("Gamertag") + ": " + gt + "\n" + t("js.waiting.sub"), Theme.WARNING)));
                return;
            case "banned": {
                String reason = t("ban.default");
                // Uses the first active ban that has a reason; if there is none, the generic
                // restriction text stays.
                for (JSONObject b : Json.list(Json.arr(m, "bans")))
                    if (Json.bool(b, "active") && Json.has(b, "reason")) { reason = Json.str(b, "reason"); break; }
                LinearLayout d = statusCard(c, "shield", t("ban.title"), reason, Theme.DANGER);
                // Opens the appeals page in navigation tab index 4.
                Ui.add(d, Ui.danger(c, t("Ajukan banding"),
                        () -> Navigator.openInTab(4, "account/appeals", null)), 12);
                body.addView(frame(d));
                return;
            }
            case "approved": {
                LinearLayout a = statusCard(c, "check", t("js.member"),
                        t("Gamertag") + ": " + Json.str(me, "gamertag"), Theme.SUCCESS);
                // A processing change shows a clock notice naming the new gamertag. For example,
                // {"status":"processing","new":"Alex"} gives "Changing to Alex is being
                // processed." A failed change shows a flag notice with the error; any other status
                // adds nothing.
                JSONObject gc = me == null ? null : me.optJSONObject("gamertag_change");
                if (gc != null && "processing".equals(Json.str(gc, "status")))
                    Ui.add(a, Parts.notice(c, "clock", t("gtc.processing",
                            Json.str(gc, "new")), 0), 10);
                else if (gc != null && "failed".equals(Json.str(gc, "status")))
                    Ui.add(a, Parts.notice(c, "flag", t("gtc.failed",
                            Json.str(gc, "error")), 1), 10);
                Ui.add(a, Ui.outline(c, t("Ganti gamertag"),
                        () -> open("community/gamertag")), 12);
                body.addView(frame(a));
                return;
            }
            default: break;
        }
        // Rejected or removed users see the application's reason if the server gave one, otherwise
        // the generic "apply again" text. The form still follows.
        if ("rejected".equals(member) || "removed".equals(member)) {
            String why = Json.str(Json.obj(m, "application"), "reason");
            body.addView(Parts.notice(c, "flag", why.isEmpty() ? t("js.rejected") : why, 1));
            body.addView(Ui.space(c, 14));
        }
        // The form controls go into the pitch card's own body, below the rules link, rather than
        // into a separate card.
        LinearLayout join = emb.body;
        // The 32-character cap matches the upper length bound in validGt().
        gtField = Ui.plain(c, t("Gamertag"), t("gt.hint")).max(32).boxed();
        // A value typed earlier wins over the account's stored gamertag, so a redraw does not
        // overwrite the user's input.
        gtField.value(gamertag.isEmpty() ? Json.str(me, "gamertag") : gamertag);
        Ui.add(join, gtField, 14);
        CheckBox ruleBox = new CheckBox(c);
        ruleBox.setText(t("js.agree"));
        ruleBox.setTextColor(Theme.TEXT);
        ruleBox.setButtonTintList(ColorStateList.valueOf(Theme.TEXT));
        ruleBox.setChecked(rulesOk);
        // The checked state is mirrored into rulesOk so it survives the next fill(). setChecked
        // above runs before the listener is attached, so restoring the state does not fire it.
        ruleBox.setOnCheckedChangeListener((b, v) -> rulesOk = v);
        Ui.add(join, ruleBox, 8);
        // The rules check comes before gamertag validation, so an unchecked box is reported first.
        joinBtn = Ui.primary(c, t("JOIN SERVER"), () -> {
            if (!rulesOk) { Ui.snack(t("js.need_agree")); return; }
            submit();
        }).tint(0xFF248046, 0xFFFFFFFF);
        LinearLayout.LayoutParams jlp = Ui.lp(Ui.WRAP, Ui.WRAP);
        jlp.topMargin = Ui.dp(12);
        join.addView(joinBtn, jlp);
    }

    /**
     * Claim flow for a gamertag already on the allowlist. "Send code" asks the server to deliver a
     * six-digit code in Minecraft, and "Verify" submits that code. Either path clears claimGt on
     * success, refreshes AppState, then redraws. With claimXbox set, an Xbox sign-in button is
     * offered as well.
     */
    private LinearLayout claimPanel(Context c) {
        Parts.Embed emb = Parts.embed(c, Parts.EMBED_BLURPLE);
        emb.body.addView(Parts.embedHead(c, "\ud83c\udfae " + t("cl.title")));
        emb.body.addView(Ui.text(c, t("cl.body", claimGt), 15, Theme.TEXT, false));
        emb.body.addView(Parts.separator(c));
        String[] steps = {
                t("cl.step1", claimGt), t("cl.step2"), t("cl.step3")};
        for (int i = 0; i < 3; i++) {
            LinearLayout r = Ui.pad(Ui.row(c), 0, 3, 0, 3);
            r.setGravity(Gravity.TOP);
            r.addView(Ui.text(c, (i + 1) + ".", 15, Theme.TEXT, true), Ui.lp(Ui.dp(22), Ui.WRAP));
            r.addView(Ui.text(c, steps[i], 15, Theme.TEXT, false), Ui.weight(1));
            emb.body.addView(r);
        }
        // Created with no action and wired afterwards, so the click handler can refer to the
        // button to toggle its loading state.
        Ui.Btn send = Ui.primary(c, t("cl.send"), null).tint(0xFF5865F2, 0xFFFFFFFF);
        send.onClick(() -> {
            if (!Net.guard("mengirim kode")) return;
            send.loading(true);
            Api.post("/api/core/claim/start", Json.of("gamertag", claimGt),
                    new Api.Cb(this) {
                        @Override public void ok(JSONObject d) {
                            // The server may report the gamertag as already verified. That is
                            // treated like a completed claim, with no code step.
                            if (Json.bool(d, "already")) {
                                Ui.snack(JoinScreen.this.t("cl.done"));
                                claimGt = null;
                                AppState.refresh(JoinScreen.this::redraw);
                                return;
                            }
                            // Mode "join" means the code shows up when the player joins the
                            // server; any other mode means it was sent to in-game chat.
                            Ui.snack(JoinScreen.this.t("join".equals(Json.str(d, "mode"))
                                    ? "cl.sent.join" : "cl.sent"));
                            if (claimCode != null) claimCode.edit.requestFocus();
                        }
                        @Override public void done() { send.loading(false); }
                    });
        });
        Ui.add(emb.body, send, 14);

        // The "123456" argument is only the placeholder pattern, and max(6) matches the six-digit
        // check in verify.
        claimCode = Ui.number(c, t("cl.code"), "123456").max(6).boxed();
        Ui.add(emb.body, claimCode, 14);
        Ui.Btn verify = Ui.primary(c, t("cl.verify"), null).tint(0xFF248046, 0xFFFFFFFF);
        verify.onClick(() -> {
            String code = claimCode.trimmed();
            claimCode.clearError();
            // Accepts exactly six ASCII digits, so "12345" or "12a456" get an inline error without
            // a network call. The format check runs before the network guard.
            if (!code.matches("\\d{6}")) { claimCode.error(t("forgot.need_code")); return; }
            if (!Net.guard("memverifikasi kode")) return;
            verify.loading(true);
            Api.post("/api/core/claim/verify", Json.of("code", code), new Api.Cb(this) {
                @Override public void ok(JSONObject d) {
                    Ui.snack(JoinScreen.this.t("cl.done"));
                    claimGt = null;
                    AppState.refresh(JoinScreen.this::redraw);
                }
                // Server errors appear under the code field instead of as a snack, so the user can
                // correct the code in place.
                @Override public void fail(Exception e) { claimCode.error(Api.message(e)); }
                @Override public void done() { verify.loading(false); }
            });
        });
        Ui.add(emb.body, verify, 10);

        // The "or" divider and the Xbox button only appear when the lookup reported Xbox sign-in
        // for this gamertag.
        if (claimXbox) {
            TextView or = Ui.text(c, t("cl.or"), 13, Theme.MUTED, true);
            or.setGravity(Gravity.CENTER);
            or.setPadding(0, Ui.dp(14), 0, Ui.dp(4));
            emb.body.addView(or, Ui.lpw(Ui.WRAP));
            Ui.Btn xb = Ui.primary(c, "\ud83c\udfae  " + t("cl.xbox"), null).tint(0xFF107C10, 0xFFFFFFFF);
            xb.onClick(() -> {
                if (!Net.guard("masuk dengan Xbox")) return;
                xb.loading(true);
                Api.post("/api/xbox/start", new JSONObject(), new Api.Cb(this) {
                    // The server returns the sign-in URL, which is opened outside the app.
                    @Override public void ok(JSONObject d) { Ui.openUrl(JoinScreen.this.ctx(), Json.str(d, "url")); }
                    @Override public void done() { xb.loading(false); }
                });
            });
            Ui.add(emb.body, xb, 4);
            emb.body.addView(Ui.small(c, t("cl.xbox.hint")));
        }
        // Returns to the normal join form. submit() already stored the typed gamertag in the
        // field, so the field comes back filled.
        TextView other = Ui.link(c, t("cl.other"), () -> { claimGt = null; redraw(); });
        other.setPadding(0, Ui.dp(12), 0, 0);
        emb.body.addView(other);
        return emb.body;
    }

    /** Returns the embed card that holds the given embed body. */
    private static View frame(LinearLayout inner) { return (View) inner.getParent(); }

    /**
     * Chooses the card accent from the colour: DANGER gives red, WARNING gives amber, and anything
     * else gives green, including the Theme.TEXT that linkPanel() passes. It returns the body, and
     * callers use frame() to reach the card itself.
     */
    private LinearLayout statusCard(Context c, String ico, String title, String body, int color) {
        Parts.Embed emb = Parts.embed(c, color == Theme.DANGER ? Parts.EMBED_RED
                : color == Theme.WARNING ? Parts.EMBED_AMBER : Parts.EMBED_GREEN);
        LinearLayout row = Ui.row(c);
        row.setGravity(Gravity.TOP);
        row.addView(Ui.icon(c, ico, 22, color));
        LinearLayout col = Ui.col(c);
        col.setPadding(Ui.dp(12), 0, 0, 0);
        col.addView(Ui.h3(c, title));
        col.addView(Ui.muted(c, body));
        row.addView(col, Ui.weight(1));
        emb.body.addView(row);
        return emb.body;
    }

    private void keepGt() {
        // gtField is null before the first fill(), so there is nothing to save then.
        if (gtField != null) gamertag = gtField.text();
    }

    /**
     * Saves typed text before the screen hides so the next fill() can restore it.
     */
    @Override public void onHide() { keepGt(); super.onHide(); }

    /**
     * Allows letters, digits, space, underscore, hash and hyphen, 3 to 32 characters, with no
     * double spaces and no leading or trailing space. For example, "Steve 99" passes; "Ab" is too
     * short, " Steve" fails the trim test, and "A  B" fails the double-space test.
     */
    private static boolean validGt(String v) {
        return v.matches("[A-Za-z0-9 _#-]{3,32}") && !v.contains("  ") && v.trim().equals(v);
    }

    /**
     * Validates the gamertag, then posts it to the lookup endpoint. The response picks the next
     * step. core_claim opens the claim panel. A gamertag that is not existing gets a spelling
     * confirmation and then an application. An existing one gets the link dialog, which either
     * sends an owner-reviewed application or starts the Discord DM link.
     */
    private void submit() {
        String gt = gtField.text();
        gtField.clearError();
        if (!validGt(gt)) { gtField.error(t("gt.bad")); return; }
        if (!Net.guard("mengajukan Join World")) return;
        // Stored before the request so that any redraw triggered by the response, such as opening
        // the claim panel, keeps the typed value.
        gamertag = gt;
        joinBtn.loading(true);
        Api.post("/api/world/lookup", Json.of("gamertag", gt), new Api.Cb(this) {
            @Override public void ok(JSONObject d) {
                // core_claim is checked before existing, so a claimable gamertag never reaches the
                // link or apply dialogs.
                if (Json.bool(d, "core_claim")) {
                    claimGt = Json.str(d, "gamertag");
                    claimXbox = Json.bool(d, "xbox");
                    JoinScreen.this.redraw();
                    return;
                }
                boolean existing = Json.bool(d, "existing");
                if (!existing) {
                    Ui.confirm(JoinScreen.this.ctx(), JoinScreen.this.t("jw.confirm.title"),
                            JoinScreen.this.t("jw.confirm.body", gt),
                            JoinScreen.this.t("Ya, kirim"), false,
                            () -> JoinScreen.this.apply(gt, true, "jw.sent"));
                } else {
                    // Builds the message in order. First lk.body, with the server's gamertag or
                    // the typed one if that is empty, plus the Discord name. Then lk.linked when
                    // already_linked is set, then lk.mine. It ends with either the owner-review
                    // note or the DM note, depending on requires_owner.
                    String msg = JoinScreen.this.t("lk.body",
                            Json.str(d, "gamertag").isEmpty() ? gt : Json.str(d, "gamertag"),
                            Json.str(d, "discord_name"))
                            + (Json.bool(d, "already_linked") ? JoinScreen.this.t("lk.linked") : "")
                            + JoinScreen.this.t("lk.mine")
                            + (Json.bool(d, "requires_owner")
                                ? JoinScreen.this.t("lk.owner") : JoinScreen.this.t("lk.dm"));
                    boolean req = Json.bool(d, "requires_owner");
                    Ui.confirm(JoinScreen.this.ctx(), JoinScreen.this.t("lk.title"), msg,
                            JoinScreen.this.t("Ya, hubungkan akun"), false, () -> {
                                // When an owner must review, this sends an application with the
                                // link success text; otherwise it starts the Discord DM
                                // confirmation through link().
                                if (req) JoinScreen.this.apply(gt, true, "lk.sent_owner"); else JoinScreen.this.link(gt);
                            });
                }
            }
            // Null-checked because done() can run after fill() has rebuilt the form; the field
            // then points at the newly built button.
            @Override public void done() { if (joinBtn != null) joinBtn.loading(false); }
        });
    }

    /**
     * Posts the application with the gamertag, the consent flag, confirmed=true and the rules
     * version from boot data. Every caller in this class passes consent=true. On success it shows
     * the okKey text, clears the rules flags and refreshes AppState with a redraw.
     */
    private void apply(String gt, boolean consent, String okKey) {
        if (!Net.guard("mengajukan Join World")) return;
        Api.post("/api/world/apply", Json.of("gamertag", gt, "accepted", consent,
                "confirmed", true, "rules_version",
                Json.str(AppState.boot(), "rules_version")), new Api.Cb(this) {
            @Override public void ok(JSONObject d) {
                Ui.snack(JoinScreen.this.t(okKey));
                rulesOk = false;
                showRules = false;
                AppState.refresh(JoinScreen.this::redraw);
            }
        });
    }

    /**
     * Sends the same fields to the link endpoint, but refreshes without a redraw callback. The new
     * account_link status changes sig(), so onState() redraws once the refresh lands.
     */
    private void link(String gt) {
        if (!Net.guard("mengajukan Join World")) return;
        Api.post("/api/world/link", Json.of("gamertag", gt, "accepted", true,
                "confirmed", true, "rules_version",
                Json.str(AppState.boot(), "rules_version")), new Api.Cb(this) {
            @Override public void ok(JSONObject d) {
                Ui.snack(JoinScreen.this.t("lk.sent_dm"));
                AppState.refresh();
            }
        });
    }

    /**
     * The statuses pending_bridge, sending and awaiting_discord count as waiting and get the clock
     * icon and "confirm on Discord" title. Any other unverified status gets the "not finished"
     * title. The body is the gamertag on one line, then the server message or the short DM
     * instruction.
     */
    private LinearLayout linkPanel(Context c, JSONObject link) {
        String st = Json.str(link, "status");
        boolean wait = st.equals("pending_bridge") || st.equals("sending")
                || st.equals("awaiting_discord");
        String msg = Json.str(link, "message");
        LinearLayout box = statusCard(c,
                wait ? "clock" : "users",
                t(wait ? "link.wait" : "link.fail"),
                Json.str(link, "gamertag") + "\n" + (msg.isEmpty()
                        ? t("js.link.short") : msg),
                Theme.TEXT);
        // Offers an owner-reviewed request as a fallback when the Discord DM route cannot be
        // completed.
        TextView own = Ui.link(c, t("Ajukan melalui owner"),
                () -> viaOwner(Json.str(link, "gamertag")));
        box.addView(own);
        return box;
    }

    /**
     * Shows a dialog with the rules and an ownership checkbox. Submitting sends an application for
     * the linked gamertag with the "sent to owner" text.
     */
    private void viaOwner(String gt) {
        Context c = ctx();
        LinearLayout form = Ui.pad(Ui.col(c), 22, 6, 22, 0);
        form.addView(Ui.body(c, t("own.body", gt)));
        Ui.add(form, rulesList(c), 10);
        CheckBox agree = new CheckBox(c);
        agree.setText(t("own.check"));
        agree.setTextColor(Theme.TEXT);
        Ui.add(form, agree, 10);
        // A one-element array lets the button callback reach the dialog that the same call
        // creates. Dismissal is explicit, and the unchecked branch returns before it.
        AlertDialog[] holder = new AlertDialog[1];
        holder[0] = Ui.custom(c, t("own.title"), Ui.scroll(c, form),
                t("Kirim ke owner"), () -> {
                    if (!agree.isChecked()) { Ui.snack(t("own.check")); return; }
                    holder[0].dismiss();
                    apply(gt, true, "own.sent");
                });
    }

    // ---- small builders -------------------------------------------------

    private LinearLayout panel(Context c, String ico, String title, String sub, TextView end) {
        // Card header with an icon, a title, an optional subtitle and an optional trailing view; a
        // null sub or end is simply left out.
        LinearLayout box = Ui.card(c);
        LinearLayout head = Ui.row(c);
        head.setGravity(Gravity.TOP);
        head.addView(Ui.icon(c, ico, 22, Theme.TEXT));
        LinearLayout col = Ui.col(c);
        col.setPadding(Ui.dp(12), 0, Ui.dp(8), 0);
        col.addView(Ui.h3(c, title));
        if (sub != null) col.addView(Ui.muted(c, sub));
        head.addView(col, Ui.weight(1));
        if (end != null) head.addView(end);
        box.addView(head);
        box.addView(Ui.space(c, 6));
        return box;
    }

    private LinearLayout kv(Context c, String k, String v) {
        // Muted key on the left taking the spare width and a bold value on the right. An empty
        // value is shown as an em dash.
        LinearLayout r = Ui.pad(Ui.row(c), 0, 8, 0, 4);
        r.addView(Ui.muted(c, k), Ui.weight(1));
        r.addView(Ui.text(c, v.isEmpty() ? "\u2014" : v, 15, Theme.TEXT, true));
        return r;
    }

    /**
     * Numbers the boot data's "rules" array from 1, one row each, with a minimum width on the
     * number column so the rule texts line up. An empty array gives an empty column. It is static,
     * so it does not depend on this screen's state.
     */
    static LinearLayout rulesList(Context c) {
        LinearLayout list = Ui.col(c);
        JSONArray rules = Json.arr(AppState.boot(), "rules");
        for (int i = 0; i < rules.length(); i++) {
            LinearLayout r = Ui.pad(Ui.row(c), 0, 6, 0, 0);
            r.setGravity(Gravity.TOP);
            TextView no = Ui.text(c, (i + 1) + ".", 14, Theme.MUTED, true);
            no.setMinWidth(Ui.dp(24));
            r.addView(no);
            r.addView(Ui.text(c, rules.optString(i), 14, Theme.TEXT, false), Ui.weight(1));
            list.addView(r);
        }
        return list;
    }
}
