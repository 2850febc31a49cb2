/*
 * Builds the account-security screens: password step-up, PIN creation, phone entry, saved-phone
 * management and the choice of two-step verification method, all inside one
 * header-plus-scrolling-column frame. Actions that change security post a step-up token taken from
 * the screen's args. When the server answers 403 with "sandi" in its message, the screen replaces
 * itself with "settings/confirm-pw". That screen posts the password and replaces itself with its
 * "next" route, carrying the new token inside a copy of "nextArgs". Twofa and Phone render from
 * the cached "security" object and refresh it from the server on each show, while successful
 * changes write the returned security object back before popping to "settings/security". Flows
 * that need a one-time code pass the server's start response to "verify/code" through openCode.
 */
package id.my.vertasplay.app.settings;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.ApiException;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Cache;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.CodeInput;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Rows;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONObject;

/**
 * The two-step verification and phone pages, built on one shared frame.
 *
 * {@link Password} is the step-up screen: it confirms the account password and
 * passes the returned token on to the next page (or removes the phone number).
 *
 * {@link Pin} creates the PIN by typing it twice. {@link PhoneEntry}
 * collects a number and hands it to the one-time-code screen. {@link Twofa}
 * chooses or turns off the verification method and {@link Phone} manages a
 * saved number.
 *
 * What they show is read from {@link #sec()}, the cached security state.
 */
public final class VerifyPages {
 static {
 // Registers the page texts; the arguments run as a key followed by its Indonesian and its English
 // text. The last entry's key is the Indonesian phrase itself, the same literal every Net.guard
 // call below passes.
 Strings.addAll("vp.pw.title", "Masukkan kata sandi", "Enter your password", "vp.pw.why",
 "Demi keamanan, masukkan kata sandi akunmu untuk melanjutkan.",
 "For your security, enter your account password to continue.", "vp.pw.empty", "Masukkan kata sandimu.",
 "Enter your password.", "vp.old", "Server belum mendukung fitur ini. Coba lagi nanti.",
 "The server doesn't support this yet. Try again later.", "vp.2fa.intro",
 "Saat masuk dengan kata sandi di perangkat mana pun, kamu juga diminta kode. Akunmu tetap aman walau kata sandimu diketahui orang lain.",
 "When you log in with your password on any device, you'll also be asked for a code. Your account stays safe even if someone learns your password.",
 "vp.2fa.choose", "Pilih cara menerima kode", "Choose how to get codes", "vp.2fa.change",
 "Ganti cara verifikasi", "Change verification method", "vp.2fa.on", "Verifikasi dua langkah AKTIF",
 "Two-step verification is ON", "vp.2fa.on.email", "Kode login dikirim ke email %s.",
 "Login codes are sent to %s.", "vp.2fa.on.phone", "Kode login dikirim lewat WhatsApp/SMS ke %s.",
 "Login codes are sent via WhatsApp/SMS to %s.", "vp.2fa.on.pin",
 "Saat masuk, kamu diminta PIN 6 digit buatanmu.",
 "When you log in, you'll be asked for your 6-digit PIN.", "vp.2fa.off",
 "Matikan verifikasi dua langkah", "Turn off two-step verification", "vp.2fa.off.note",
 "Tanpa verifikasi dua langkah, siapa pun yang tahu kata sandimu bisa masuk ke akunmu.",
 "Without two-step verification, anyone who knows your password can log in.", "vp.2fa.off.done",
 "Verifikasi dua langkah dimatikan.", "Two-step verification turned off.", "vp.m.email", "Email",
 "Email", "vp.m.email.sub", "Kode dikirim ke %s", "Codes go to %s", "vp.m.email.none",
 "Tambahkan email dulu di Alamat email", "Add an email first under Email address", "vp.m.phone",
 "Nomor telepon (WhatsApp/SMS)", "Phone number (WhatsApp/SMS)", "vp.m.phone.sub", "Kode dikirim ke %s",
 "Codes go to %s", "vp.m.phone.new", "Masukkan nomor, lalu verifikasi dengan kode",
 "Enter a number, then verify it with a code", "vp.m.phone.off",
 "Belum tersedia \u2014 pengiriman kode WhatsApp/SMS belum aktif",
 "Not available yet \u2014 WhatsApp/SMS codes aren't set up", "vp.m.pin", "PIN buatan sendiri",
 "Your own PIN", "vp.m.pin.sub", "6 angka yang hanya kamu tahu", "6 digits only you know",
 "vp.m.current", "Dipakai sekarang", "In use", "vp.pin.create", "Buat PIN 6 digit",
 "Create a 6-digit PIN", "vp.pin.create.sub",
 "PIN ini diminta setiap kali kamu masuk dengan kata sandi. Hindari tanggal lahir dan angka berurutan.",
 "You'll be asked for this PIN whenever you log in with your password. Avoid birthdays and sequences.",
 "vp.pin.again", "Ketik ulang PIN", "Re-enter your PIN", "vp.pin.again.sub",
 "Masukkan PIN yang sama sekali lagi.", "Enter the same PIN once more.", "vp.pin.mismatch",
 "PIN tidak sama. Buat ulang PIN.", "The PINs don't match. Create the PIN again.", "vp.pin.done",
 "Verifikasi dua langkah aktif dengan PIN.", "Two-step verification is on with your PIN.", "vp.ph.title",
 "Nomor telepon", "Phone number", "vp.ph.enter", "Masukkan nomor teleponmu", "Enter your phone number",
 "vp.ph.enter.sub",
 "Vertas Play akan mengirim kode verifikasi lewat WhatsApp atau SMS untuk memastikan nomor ini milikmu. Nomor baru disimpan setelah kode benar.",
 "Vertas Play will send a verification code via WhatsApp or SMS to confirm this number is yours. It's saved only after the code is correct.",
 "vp.ph.hint", "812 3456 7890", "812 3456 7890", "vp.ph.bad",
 "Nomor telepon tidak valid. Contoh: 0812 3456 7890", "Invalid phone number. Example: +62 812 3456 7890",
 "vp.ph.private", "Hanya terlihat olehmu. Bisa dipakai untuk masuk.",
 "Only visible to you. You can use it to log in.", "vp.ph.verified", "Terverifikasi", "Verified",
 "vp.ph.unverified", "Belum diverifikasi", "Not verified", "vp.ph.verify", "Verifikasi nomor ini",
 "Verify this number", "vp.ph.verify.sub", "Kirim kode lewat WhatsApp/SMS",
 "Send a code via WhatsApp/SMS", "vp.ph.change", "Ganti nomor", "Change number", "vp.ph.remove",
 "Hapus nomor", "Remove number", "vp.ph.removed", "Nomor telepon dihapus.", "Phone number removed.",
 "vp.ph.change.link", "Ganti nomor telepon", "Change phone number", "vp.send", "Kirim kode", "Send code",
 "vp.ph.is2fa", "Nomor ini dipakai untuk verifikasi dua langkah. Ganti cara verifikasi dulu.",
 "This number is used for two-step verification. Change the method first.", "mengubah keamanan akun",
 "mengubah keamanan akun", "change account security");
 }

 /**
  * Private constructor, so the class is used only through its static helpers and nested screens.
  */
 private VerifyPages () {}

 /** What to say for a failure: {@link Api#message} keeps the server's own words,
 but a 404 here means the endpoint does not exist yet. */
 static String msg(Exception e) {
 // Only an ApiException with status 404 maps to the "vp.old" text. Every other exception,
 // including non-API ones, is worded by Api.message.
 if (e instanceof ApiException && ((ApiException) e).status == 404) return Strings.t("vp.old");
 return Api.message(e);
 }

 /** True when the server is asking for a fresh password confirmation: a 403
 whose message mentions the password ("sandi"). */
 static boolean needPassword (Exception e) {
 // Both conditions must hold: a 403 whose message does not mention "sandi" (any letter case) is
 // treated as an ordinary error and shown, not routed to the password screen.
 return e instanceof ApiException && ((ApiException) e).status == 403
 && Api.message(e).toLowerCase().contains("sandi");
 }

 /**
  * Copies ticket, method, channel, dest and resend_in from a start response into the code screen's
  * args in "verify" mode. purpose names the flow and back is the route to return to. A null change
  * becomes "", so the code screen always receives a string.
  */
 static void openCode (JSONObject r, String purpose, String back, String change) {
 Navigator.open("verify/code", Json.of("mode", "verify",
 "ticket", Json.str(r, "ticket"), "method", Json.str(r, "method"),
 "channel", Json.str(r, "channel"), "dest", Json.str(r, "dest"),
 "resend_in", Json.num(r, "resend_in"), "purpose", purpose,
 "back", back, "change", change == null ? "" : change));
 }

 // ---------- shared building blocks ----------

 /** A circular badge carrying the page's icon. */
 static View badge (Context ctx, String icon) {
 FrameLayout c = new FrameLayout(ctx);
 c.setBackground(Ui.shape(Theme.dark ? 0xFF1E2A3A : 0xFFE8F0FE, 40, 0, 0));
 c.addView(Ui.icon(ctx, icon, 34, Theme.dark ? 0xFF8AB4F8 : 0xFF0B57D0),
 new FrameLayout.LayoutParams(Ui.WRAP, Ui.WRAP, Gravity.CENTER));
 // The 76 dp square carries its own centred LinearLayout params, so callers add it to a column
 // with plain addView and it still sits in the middle.
 LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(76), Ui.dp(76));
 lp.gravity = Gravity.CENTER_HORIZONTAL;
 c.setLayoutParams(lp);
 return c;
 }

 static TextView center (TextView t) {
 t.setGravity(Gravity.CENTER);
 // Centres the text and adds 15% extra line spacing, then returns the same view so it can wrap a
 // Ui.text call inline.
 t.setLineSpacing(0, 1.15f);
 return t;
 }

 /** The shared frame: a header with a back button, then a scrolling, width-capped
 column. Returns the column the page is built into — its horizontal padding is the page's margin. */
 static LinearLayout frame (Screen s, LinearLayout root, String title) {
 Context ctx = s.ctx();
 root.setOrientation(LinearLayout.VERTICAL);
 root.addView(Ui.header(s, title, true), Ui.lpw(Ui.WRAP));
 LinearLayout wrap = Ui.col(ctx);
 wrap.setGravity(Gravity.CENTER_HORIZONTAL);
 // The 24 dp side padding is the page margin; the Phone and Twofa row lists use -24 dp margins to
 // undo it so their rows reach the column edges.
 LinearLayout body = Ui.pad(Ui.col(ctx), 24, 8, 24, 32);
 // Let children draw beyond the column's bounds instead of being clipped.
 body.setClipToPadding(false);
 body.setClipChildren (false);
 // Column width is min(460 dp, screen width). For example, at 3x density 460 dp is 1380 px, so on
 // a 1080 px-wide screen the column takes 1080 px; on wider screens it stops at 460 dp and wrap's
 // gravity centres it.
 wrap.addView(body, new LinearLayout.LayoutParams(Math.min(Ui.dp(460),
 ctx.getResources().getDisplayMetrics().widthPixels), Ui.WRAP));
 // Height 0 with weight 1 lets the scroll view take all the height left under the header.
 root.addView(Ui.scroll(ctx, wrap), new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
 return body;
 }

 static JSONObject sec () {
 // Never returns null: without a cached "security" object an empty JSONObject comes back, so every
 // screen can read keys from it without null checks.
 JSONObject c = Cache.obj("security");
 return c != null ? c : new JSONObject();
 }

 /** Show the soft keyboard for a field. */
 static void showKeyboard (View v) {
 InputMethodManager im = (InputMethodManager) v.getContext()
 .getSystemService(Context.INPUT_METHOD_SERVICE);
 // If the input service cannot be obtained, the keyboard is simply not raised.
 if (im != null) im.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
 }

 /** An Indonesian number with its punctuation, e.g. +62 812-3456-7890. */
 static String pretty (String e164) {
 // Null gives ""; anything not starting with "+62", or shorter than 10 characters, is returned
 // unchanged. Trace: "+6281234567890" leaves n = "81234567890" and gives "+62 812-"; n becomes
 // "34567890", which is longer than 4, so "3456-" is added and then "7890", giving "+62
 // 812-3456-7890". A remainder of 4 or fewer digits gets no second dash: "+628123456" gives "+62
 // 812-3456".
 if (e164 == null || !e164.startsWith("+62") || e164.length() < 10) return e164 == null ? "" : e164;
 String n = e164.substring(3);
 // Group as 3-4-rest from the left.
 StringBuilder b = new StringBuilder("+62 ");
 b.append(n, 0, 3).append('-');
 n = n.substring(3);
 if (n.length() > 4) { b.append(n, 0, 4).append('-'); n = n.substring(4); }
 b.append(n);
 return b.toString();
 }

 // =====================================================================
 // Pin — create a PIN by entering it twice
 // =====================================================================
 public static class Pin extends Screen {
 /**
  * Replaced on every build, so callbacks compare against it to tell whether a rebuild has happened
  * since.
  */
 private CodeInput input;
 /**
  * first holds the first PIN across the rebuild into the re-entry step; empty means the page is on
  * the first step. err carries one message into the next build, which shows it and then clears it.
  */
 private String first = "", err = "";
 private boolean busy;

 @Override protected View build (Context ctx) {
 LinearLayout root = root(ctx);
 LinearLayout col = frame(this, root, t("vp.m.pin"));
 col.addView(badge(ctx, "lock"));
 boolean again = !first.isEmpty();
 Ui.add(col, center(Ui.text(ctx, t(again ? "vp.pin.again" : "vp.pin.create"), 22, Theme.TEXT, true)), 18);
 Ui.add(col, center(Ui.text(ctx, t(again ? "vp.pin.again.sub" : "vp.pin.create.sub"), 15, Theme.MUTED, false)), 8);
 input = new CodeInput(ctx, true);
 input.onDone(this::entered);
 Ui.add(col, input, 26);
 CodeInput mine = input;
 // The delayed focus captures this build's field. After 300 ms it focuses only if the screen is
 // still alive and no later rebuild has replaced input.
 mine.postDelayed(() -> { if (alive() && mine == input) mine.focus(); }, 300);
 // The message is copied and err cleared before posting, so a further rebuild does not show it
 // again. Posting applies the error on a later UI-thread pass, after build has finished.
 if (!err.isEmpty()) { String m = err; err = ""; input.post(() -> input.error(m)); }
 return root;
 }

 private void entered (String pin) {
 if (busy) return;
 // The first completed entry is stored and the page rebuilds as the re-entry step; the second
 // entry is compared with it.
 if (first.isEmpty()) { first = pin; rebuild(); return; }
 // A mismatch discards both entries and restarts from the create step with the mismatch error.
 if (!first.equals(pin)) { first = ""; err = t("vp.pin.mismatch"); rebuild(); return; }
 if (!Net.guard("mengubah keamanan akun")) return;
 // busy makes entered() ignore further completions, and the field is disabled while the request is
 // in flight.
 busy = true; input.setEnabled(false);
 // The token arrives in this screen's args from Twofa, which got it from the step-up screen.
 Api.post("/api/account/twofa/pin", Json.of("token", Json.str(args, "token"), "pin", pin), new Api.Cb(this) {
 @Override public void ok (JSONObject r) {
 JSONObject s = Json.obj(r, "security");
 // Only a non-empty security object replaces the cache, so a response without one keeps the old
 // state.
 if (s.length() > 0) Cache.put("security", s);
 Ui.snack(t("vp.pin.done"));
 Navigator.popTo("settings/security");
 }
 @Override public void fail (Exception e) {
 busy = false;
 // busy is reset, then this PIN screen is replaced by the password screen, whose next route is the
 // method chooser rather than the PIN screen.
 if (needPassword(e)) { Navigator.replace("settings/confirm-pw", Json.of("title", t("sec.2fa"), "next", "settings/twofa")); return; }
 // Any other failure rebuilds from the create step with the server's message, and the new field is
 // enabled again.
 first = ""; err = msg(e); rebuild();
 }
 });
 }

 @Override public boolean tabs () { return false; }
 }

 // =====================================================================
 // PhoneEntry — collect a number, then send a WhatsApp/SMS code
 // =====================================================================
 /** Shared by "twofa via phone" (mode=twofa) and adding a phone (mode=add). */
 public static class PhoneEntry extends Screen {
 private Ui.Field num;
 private Ui.Btn go;
 /**
  * Null until the page is first hidden; after that it holds the field's text, so later builds keep
  * the typed number.
  */
 private String typed;

 @Override protected View build (Context ctx) {
 LinearLayout root = root(ctx);
 // mode "twofa" titles the page as two-step verification; any other mode, including "add", uses
 // the phone title.
 LinearLayout col = frame(this, root, t("twofa".equals(Json.str(args, "mode")) ? "sec.2fa" : "vp.ph.title"));
 col.addView(badge(ctx, "whatsapp"));
 Ui.add(col, center(Ui.text(ctx, t("vp.ph.enter"), 22, Theme.TEXT, true)), 18);
 Ui.add(col, center(Ui.text(ctx, t("vp.ph.enter.sub"), 15, Theme.MUTED, false)), 8);

 // Flag + fixed country code, then the number field.
 LinearLayout row = Ui.row(ctx);
 TextView flag = Ui.text(ctx, "🇮🇩  +62", 16, Theme.TEXT, true);
 flag.setGravity(Gravity.CENTER);
 flag.setPadding(Ui.dp(14), Ui.dp(13), Ui.dp(14), Ui.dp(13));
 flag.setBackground(Ui.shape(Theme.dark ? 0xFF1F1F1F : 0xFFFFFFFF, 24, Theme.dark ? 0xFF5A5A5A : 0xFFB8BCC4, 1.3f));
 row.addView(flag);
 // A phone-type field limited to 18 characters, enough for typed spaces and dashes, which normal()
 // strips.
 num = new Ui.Field(ctx, "", t("vp.ph.hint"), InputType.TYPE_CLASS_PHONE).boxed().max(18);
 num.edit.setAutofillHints(new String[] {View.AUTOFILL_HINT_PHONE});
 // Keep what was typed before the page was left; otherwise start from the passed number.
 String prev = typed != null ? typed
 : (local(Json.str(args, "phone")));
 // If nothing has been typed yet, the passed number is shown without its "+62", e.g.
 // "+6281234567890" prefills "81234567890".
 num.value(prev);
 num.onDone(this::submit);
 LinearLayout.LayoutParams lp = Ui.weight(1); lp.setMargins(Ui.dp(10), 0, 0, 0);
 row.addView(num, lp);
 row.setGravity(Gravity.TOP);
 Ui.add(col, row, 26);

 // Warn when the server reports that phone codes are not available.
 if (!Json.bool(sec(), "phone_otp") && sec().has("phone_otp"))
 Ui.add(col, Ui.small(ctx, t("vp.m.phone.off")), 10);

 go = Ui.primary(ctx, t("vp.send"), this::submit);
 Ui.add(col, go, 22);
 return root;
 }

 /** Focus the field, put the caret at the end and raise the keyboard. */
 @Override public void onShow () {
 if (num == null) return;
 // Waits 280 ms, skips everything if the page is no longer visible, then focuses, moves the caret
 // to the end and raises the keyboard.
 num.edit.postDelayed(() -> {
 if (!isVisible()) return;
 num.edit.requestFocus();
 num.edit.setSelection(num.edit.length());
 showKeyboard(num.edit);
 }, 280);
 }

 /** Remember what was typed so a rebuild does not wipe it. */
 @Override public void onHide () {
 if (num != null) typed = num.text();
 }

 /** +62…→ the local part, so the field never shows a second, fixed "+62".
 Anything else is left as typed; normal() decides whether it is a number. */
 private static String local (String e164) {
 // Strips only a leading "+62" (e.g. "+6281234567890" becomes "81234567890"); any other value,
 // including other "+" numbers, comes back unchanged, and null becomes "".
 if (e164 == null) return "";
 if (e164.startsWith("+62")) return e164.substring(3);
 if (e164.startsWith("+")) return e164;
 return e164;
 }

 /** 08…→+62…, 62…→+62…, bare 8…→+628…, +…→E.164 as typed; null when invalid. */
 private String normal () {
 // Removes spaces, dashes, parentheses and dots. A "+" number must be a plus sign followed by 8–15
 // digits with a non-zero first digit, e.g. "+14155550123". Otherwise one leading "62" and then
 // one leading "0" are dropped, and 7–14 digits not starting with 0 must remain. For example,
 // "0812-3456-7890" and "6281234567890" both end as "81234567890" and return "+6281234567890";
 // "0123" returns null.
 String d = num.trimmed().replaceAll("[\\s\\-().]", "");
 if (d.startsWith("+")) return d.matches("\\+[1-9]\\d{7,14}") ? d : null;
 if (d.startsWith("62")) d = d.substring(2);
 if (d.startsWith("0")) d = d.substring(1);
 return d.matches("[1-9]\\d{6,13}") ? "+62" + d : null;
 }

 private void submit () {
 num.clearError();
 String phone = normal();
 // An invalid number keeps the page as it is and shows the error under the field, without a
 // request.
 if (phone == null) { num.error(t("vp.ph.bad")); return; }
 if (!Net.guard("mengubah keamanan akun")) return;
 Ui.hideKeyboard(num);
 go.loading(true);
 // In twofa mode the number is sent to the two-step start endpoint with method "phone"; otherwise
 // it goes to the phone-add start endpoint.
 boolean twofa = "twofa".equals(Json.str(args, "mode"));
 String token = Json.str(args, "token");
 Api.post(twofa ? "/api/account/twofa/start" : "/api/account/phone/start",
 twofa ? Json.of("token", token, "method", "phone", "phone", phone)
 : Json.of("token", token, "phone", phone),
 new Api.Cb(this) {
 // On success the start response goes to the code screen, purpose "twofa-phone" or "phone-add",
 // with the change link text supplied.
 @Override public void ok (JSONObject r) {
 go.loading(false);
 // Both flows return to the security screen; "Ganti nomor telepon"
 // lets them correct the number from the code screen.
 openCode(r, twofa ? "twofa-phone" : "phone-add",
 "settings/security", t("vp.ph.change.link"));
 }
 @Override public void fail (Exception e) {
 go.loading(false);
 if (needPassword(e)) {
 // nextArgs bring the mode and the normalised number back to this page after step-up, so it
 // reopens prefilled (through local()) and carrying the new token.
 JSONObject na = Json.of("mode", Json.str(args, "mode"), "phone", phone);
 Navigator.replace("settings/confirm-pw", Json.of(
 "title", t(twofa ? "sec.2fa" : "vp.ph.title"),
 "next", "settings/phone-entry", "nextArgs", na));
 return;
 }
 // Any other failure, such as a rejected number, is shown under the field.
 num.error(msg(e));
 }
 });
 }

 @Override public boolean tabs () { return false; }
 }

 // =====================================================================
 // Password — the step-up confirmation
 // =====================================================================
 public static class Password extends Screen {
 private Ui.Field pw;
 private Ui.Btn go;

 @Override protected View build (Context ctx) {
 LinearLayout root = root(ctx);
 String title = Json.str(args, "title");
 // An empty "title" arg falls back to the default heading; the big text under the badge always
 // says to enter the password.
 LinearLayout col = frame(this, root, title.isEmpty() ? t("vp.pw.title") : title);
 col.addView(badge(ctx, "lock"));
 Ui.add(col, center(Ui.text(ctx, t("vp.pw.title"), 22, Theme.TEXT, true)), 18);
 String why = Json.str(args, "why");
 // A non-empty "why" arg replaces the default explanation.
 Ui.add(col, center(Ui.text(ctx, why.isEmpty() ? t("vp.pw.why") : why, 15, Theme.MUTED, false)), 8);
 pw = Ui.password(ctx, "", t("Kata sandi")).boxed().max(128);
 pw.onDone(this::submit);
 Ui.add(col, pw, 26);
 go = Ui.primary(ctx, t("Lanjut"), this::submit);
 Ui.add(col, go, 22);
 return root;
 }

 @Override public void onShow () {
 if (pw == null) return;
 pw.edit.postDelayed(() -> { if (isVisible()) { pw.edit.requestFocus(); showKeyboard(pw.edit); } }, 280);
 }

 private void submit () {
 String p = pw.text();
 pw.clearError();
 // Only an empty password is rejected locally; it is not trimmed, so spaces count as input.
 if (p.isEmpty()) { pw.error(t("vp.pw.empty")); return; }
 if (!Net.guard("mengubah keamanan akun")) return;
 Ui.hideKeyboard(pw);
 go.loading(true);
 // The password is exchanged for a step-up token in the "token" field of the response.
 Api.post("/api/account/stepup", Json.of("password", p), new Api.Cb(this) {
 @Override public void ok (JSONObject r) {
 String st = Json.str(r, "token");
 // Go straight to where the caller wanted, now
 // carrying the step-up token.
 boolean phoneRemove = "phone-remove".equals(Json.str(args, "action"));
 // The phone-remove action uses the token at once instead of navigating onward.
 if (phoneRemove) { removePhone(st); return; }
 JSONObject na = Json.obj(args, "nextArgs");
 // A fresh copy, so we never mutate the caller's object.
 JSONObject out = new JSONObject();
 // The copy is made by a toString/parse round trip. If parsing throws, out stays an empty object,
 // and the next screen receives only the token.
 try { out = new JSONObject(na.toString()); } catch (Exception ignored) {}
 Json.put(out, "token", st);
 // Replacing rather than opening keeps this password screen off the back stack, so going back from
 // the next page skips it.
 Navigator.replace(Json.str(args, "next"), out);
 }
 @Override public void fail (Exception e) {
 // The button is usable again and the server's reason, such as a wrong password, appears under the
 // field.
 go.loading(false);
 pw.error(msg(e));
 }
 });
 }

 private void removePhone (String st) {
 // Posts the fresh token to remove the number. On success it caches any returned security object,
 // calls AppState.refresh, shows a snack and pops back to the security screen. On failure the
 // error is shown under the password field.
 Api.post("/api/account/phone/remove", Json.of("token", st), new Api.Cb(this) {
 @Override public void ok (JSONObject r) {
 JSONObject s = Json.obj(r, "security");
 if (s.length() > 0) Cache.put("security", s);
 AppState.refresh();
 Ui.snack(t("vp.ph.removed"));
 Navigator.popTo("settings/security");
 }
 @Override public void fail (Exception e) {
 go.loading(false);
 pw.error(msg(e));
 }
 });
 }

 @Override public boolean tabs () { return false; }
 }

 // =====================================================================
 // Phone — manage a saved number
 // =====================================================================
 public static class Phone extends Screen {
 private boolean busy;
 /**
  * The JSON text of the security object the current view was built from; onShow compares against
  * it to rebuild only when the data changed.
  */
 private String built = "";

 @Override public void onShow () {
 // Rebuilds right away if the cache changed while the page was away, then fetches fresh state. A
 // failed fetch is ignored, so the cached view stays.
 if (!sec().toString().equals(built)) rebuild();
 Api.get("/api/account/security", new Api.Cb(this) {
 @Override public void ok (JSONObject r) {
 Cache.put("security", r);
 if (!r.toString().equals(built)) rebuild();
 }
 @Override public void fail (Exception e) {}
 });
 }

 @Override protected View build (Context ctx) {
 LinearLayout root = root(ctx);
 LinearLayout col = frame(this, root, t("vp.ph.title"));
 JSONObject s = sec();
 built = s.toString();
 String phone = Json.str(s, "phone");
 boolean ver = Json.bool(s, "phone_verified");
 boolean otp = Json.bool(s, "phone_otp");
 col.addView(badge(ctx, "phone"));

 // With no saved number, only the add button is shown. It opens the entry page without a token, so
 // a server request for the password sends the user through the step-up screen.
 if (phone.isEmpty()) {
 Ui.add(col, center(Ui.text(ctx, t("sec.nophone"), 20, Theme.TEXT, true)), 18);
 Ui.add(col, center(Ui.text(ctx, t("vp.ph.enter.sub"), 15, Theme.MUTED, false)), 8);
 Ui.add(col, Ui.primary(ctx, t("vp.ph.enter"), () ->
 open("settings/phone-entry", Json.of("mode", "add"))), 24);
 return root;
 }

 // The number, in readable form, with its verification state.
 Ui.add(col, center(Ui.text(ctx, pretty(phone), 24, Theme.TEXT, true)), 18);
 LinearLayout verRow = Ui.row(ctx);
 verRow.setGravity(Gravity.CENTER);
 verRow.addView(Ui.badge(ctx, t(ver ? "vp.ph.verified" : "vp.ph.unverified"),
 ver ? Theme.SUCCESS : Theme.WARNING));
 Ui.add(col, verRow, 10);
 Ui.add(col, center(Ui.small(ctx, t("vp.ph.private"))), 10);

 LinearLayout rows = Ui.col(ctx);
 // The verify row appears only for an unverified number and passes it along so the entry page
 // opens prefilled. Without phone codes it just shows a snack.
 if (!ver)
 rows.addView(Rows.row(ctx, "whatsapp", t("vp.ph.verify"),
 otp ? t("vp.ph.verify.sub") : t("vp.m.phone.off"), () -> {
 if (!otp) { Ui.snack(t("vp.m.phone.off")); return; }
 gate("settings/phone-entry", Json.of("mode", "add", "phone", phone));
 }));
 // Change opens the entry page empty. Its subtitle is null while codes are available and shows the
 // unavailable text otherwise.
 rows.addView(Rows.row(ctx, "edit", t("vp.ph.change"), otp ? null : t("vp.m.phone.off"), () -> {
 if (!otp) { Ui.snack(t("vp.m.phone.off")); return; }
 gate("settings/phone-entry", Json.of("mode", "add"));
 }));
 // Removal is blocked while this number is the two-step verification method.
 boolean isTwofa = Json.bool(s, "twofa") && "phone".equals(Json.str(s, "twofa_method"));
 // Removal goes to the password screen with action "phone-remove" and no next route; the step-up
 // screen removes the number itself. While the number is the active two-step method, the row shows
 // "in use" and tapping only explains why it cannot be removed.
 rows.addView(Rows.row(ctx, "trash", t("vp.ph.remove"),
 isTwofa ? t("vp.m.current") + " · " + t("sec.2fa") : null, () -> {
 if (isTwofa) { Ui.snack(Strings.t("vp.ph.is2fa")); return; }
 open("settings/confirm-pw", Json.of("title", t("vp.ph.remove"), "action", "phone-remove"));
 }));
 LinearLayout.LayoutParams rp = Ui.lpw(Ui.WRAP);
 // Negative side margins cancel the column's 24 dp padding so the rows span its full width.
 rp.setMargins(-Ui.dp(24), Ui.dp(18), -Ui.dp(24), 0);
 col.addView(rows, rp);
 return root;
 }

 /** Confirm the password first; the step-up screen then opens next with the token. */
 private void gate (String next, JSONObject nextArgs) {
 // Every route behind this gate opens only after the password screen swaps itself for next and
 // adds the token to a copy of nextArgs.
 open("settings/confirm-pw", Json.of("title", t("vp.ph.title"),
 "next", next, "nextArgs", nextArgs));
 }

 @Override public boolean tabs () { return false; }
 }

 // =====================================================================
 // Twofa — choose the verification method, or turn it off
 // =====================================================================
 public static class Twofa extends Screen {
 private boolean busy;
 private String built = "";

 @Override public void onShow () {
 // Same refresh rule as Phone: rebuild from the cache if it changed, then fetch, cache and rebuild
 // again if the server's state differs.
 if (!sec().toString().equals(built)) rebuild();
 Api.get("/api/account/security", new Api.Cb(this) {
 @Override public void ok (JSONObject r) {
 Cache.put("security", r);
 if (!r.toString().equals(built)) rebuild();
 }
 @Override public void fail (Exception e) {}
 });
 }

 @Override protected View build (Context ctx) {
 LinearLayout root = root(ctx);
 LinearLayout col = frame(this, root, t("sec.2fa"));
 JSONObject s = sec();
 built = s.toString();
 boolean on = Json.bool(s, "twofa");
 String how = Json.str(s, "twofa_method");
 col.addView(badge(ctx, "shield_check"));

 if (on) {
 Ui.add(col, center(Ui.text(ctx, t("vp.2fa.on"), 20, Theme.TEXT, true)), 18);
 // "pin" uses the PIN sentence with no destination. "phone" names the phone destination, and any
 // other method, including an empty one, falls back to the email sentence.
 String key = "pin".equals(how) ? "vp.2fa.on.pin"
 : "phone".equals(how) ? "vp.2fa.on.phone" : "vp.2fa.on.email";
 String dest = Json.str(s, "twofa_dest");
 Ui.add(col, center(Ui.text(ctx,
 "pin".equals(how) ? t(key) : t(key, dest), 15, Theme.MUTED, false)), 8);
 } else {
 Ui.add(col, center(Ui.text(ctx, t("sec.2fa"), 22, Theme.TEXT, true)), 18);
 Ui.add(col, center(Ui.text(ctx, t("vp.2fa.intro"), 15, Theme.MUTED, false)), 8);
 }

 LinearLayout methods = Ui.col(ctx);
 methods.addView(Rows.section(ctx, t(on ? "vp.2fa.change" : "vp.2fa.choose")));

 String email = Json.str(s, "email"),
 phone = Json.str(s, "phone");
 boolean otp = Json.bool(s, "phone_otp");
 // Only the method that is actually on gets the "in use" label.
 String current = t("vp.m.current");
 // Each row's subtitle takes the first matching case. Email: "in use", then a hint to add an email
 // if there is none, then the address. Phone: "in use", then "unavailable" when codes are off,
 // then "enter a number" if none is saved, then the number.
 methods.addView(Rows.row(ctx, "mail", t("vp.m.email"),
 on && "email".equals(how) ? current : email.isEmpty() ? t("vp.m.email.none") : t("vp.m.email.sub", email),
 () -> pickEmail(email)));
 // Shown as unavailable while phone codes are off.
 methods.addView(Rows.row(ctx, "whatsapp", t("vp.m.phone"),
 on && "phone".equals(how) ? current
 : !otp ? t("vp.m.phone.off") : phone.isEmpty() ? t("vp.m.phone.new") : t("vp.m.phone.sub", phone),
 () -> pickPhone(otp, phone)));
 // The PIN row passes this screen's step-up token on to the PIN page, which needs it for its
 // request.
 methods.addView(Rows.row(ctx, "lock", t("vp.m.pin"),
 on && "pin".equals(how) ? current : t("vp.m.pin.sub"),
 () -> open("settings/pin", Json.of("token", Json.str(args, "token")))));
 LinearLayout.LayoutParams rp = Ui.lpw(Ui.WRAP);
 rp.setMargins(-Ui.dp(24), Ui.dp(18), -Ui.dp(24), 0);
 col.addView(methods, rp);

 // The turn-off warning and button appear only while two-step verification is on.
 if (on) {
 Ui.add(col, Ui.small(ctx, t("vp.2fa.off.note")), 22);
 Ui.add(col, Ui.danger(ctx, t("vp.2fa.off"), this::turnOff), 12);
 }
 return root;
 }

 private void pickEmail (String email) {
 if (busy) return;
 // Without an email address the user is sent to the email page first, and no request is made.
 if (email.isEmpty()) { open("account/email"); return; }
 if (!Net.guard("mengubah keamanan akun")) return;
 busy = true;
 Api.post("/api/account/twofa/start",
 Json.of("token", Json.str(args, "token"), "method", "email"),
 new Api.Cb(this) {
 // The start response goes to the code screen with purpose "twofa-email" and no change link.
 @Override public void ok (JSONObject r) {
 busy = false;
 openCode(r, "twofa-email", "settings/security", "");
 }
 @Override public void fail (Exception e) { busy = false; failed(e); }
 });
 }

 private void pickPhone (boolean otp, String phone) {
 // If phone codes cannot be delivered, say so here instead of opening the entry page.
 if (!otp) { Ui.snack(t("vp.m.phone.off")); return; }
 open("settings/phone-entry", Json.of("token", Json.str(args, "token"),
 "mode", "twofa", "phone", phone));
 }

 private void turnOff () {
 // busy is checked before the network guard, so repeated taps during a request do nothing.
 if (busy || !Net.guard("mengubah keamanan akun")) return;
 busy = true;
 Api.post("/api/account/twofa/off", Json.of("token", Json.str(args, "token")),
 new Api.Cb(this) {
 @Override public void ok (JSONObject r) {
 JSONObject s = Json.obj(r, "security");
 // Only a non-empty security object updates the cache before returning to the security screen.
 if (s.length() > 0) Cache.put("security", s);
 Ui.snack(t("vp.2fa.off.done"));
 Navigator.popTo("settings/security");
 }
 @Override public void fail (Exception e) { busy = false; failed(e); }
 });
 }

 private void failed (Exception e) {
 // A password demand replaces this screen with the step-up screen, which returns here with a fresh
 // token. Other errors show as a snack and leave the page in place.
 if (needPassword(e)) {
 Navigator.replace("settings/confirm-pw",
 Json.of("title", t("sec.2fa"), "next", "settings/twofa"));
 return;
 }
 Ui.snack(msg(e));
 }

 @Override public boolean tabs () { return false; }
 }
}
