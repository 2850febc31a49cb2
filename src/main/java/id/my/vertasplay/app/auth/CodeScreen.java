/*
 * Shows a six-character code or PIN entry screen driven entirely by the args JSON, serving either
 * a two-step login or an ownership check. build reads mode, method and channel from args to choose
 * the icon, texts and optional rows. submit posts the code, doResend asks for a new one, and
 * switchTo swaps the login method and rebuilds with the server's new args. The resend countdown
 * lives in resendAt and is advanced by one tick Runnable on a main-thread Handler, posted in
 * onShow and removed in onHide and onDestroy. busy blocks submit, resend and method switching
 * while a submit or switch request is in flight.
 */
package id.my.vertasplay.app.auth;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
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

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Layar verifikasi kode 6 digit atau PIN yang dipakai dua alur:
 *
 *  - login (2FA): {@code {mode:"login", ticket, method, channel, dest, resend_in, others, change}}.
 *    Kirim ke {@code /api/login/code}. Cara lain lewat {@code others} →
 *    {@code /api/login/method}. Sukses → masuk ke aplikasi.
 *  - verifikasi kepemilikan: {@code {ticket, channel, purpose, dest, back,
 *    resend_in}}. Kirim ke {@code /api/verify/confirm}; sukses → cache keamanan
 *    akun diganti dengan data baru dari respons, lalu kembali ke layar asal.
 */
public class CodeScreen extends Screen {

	/**
	 * Replaced on every build; the delayed focus in build compares against this field to tell
	 * whether its view is still the current one.
	 */
	private CodeInput input;
	private Ui.Btn go;
	private TextView resend;

	/** Waktu SystemClock.uptimeMillis saat kirim ulang boleh dilakukan; 0 = belum diatur. */
	private long resendAt;

	/**
	 * Set by submit and switchTo and cleared only on their failure; a successful login enters the
	 * app without clearing it.
	 */
	private boolean busy;
	/**
	 * Kept as a field so it survives rebuild(); the other-way link toggles it and a successful
	 * switchTo resets it to false.
	 */
	private boolean showOthers;

	// ── argumen ──────────────────────────────────────────────────────────

	private String mode() {
		// An empty mode falls back to "verify", so any args without mode "login" run the
		// ownership-check flow.
		return Json.str(args, "mode").isEmpty() ? "verify" : Json.str(args, "mode");
	}

	private boolean login() {
		return "login".equals(mode());
	}

	private String method() {
		return Json.str(args, "method");
	}

	private boolean pin() {
		return "pin".equals(method());
	}

	private String channel() {
		String c = Json.str(args, "channel");
		// Falls back to the method, e.g. method "email" with no channel gives "email", which
		// selects the mail icon and the email hint.
		return c.isEmpty() ? method() : c;
	}

	// ── ketukan hitung mundur ──────────────────────────────────────────────

	/** Runnable tunggal per layar, dipasang di onShow dan dilepas di onHide/onDestroy. */
	private final Runnable tick = this::tickResend;

	/**
	 * Static and shared by every screen; removeCallbacks(tick) still touches only this screen's
	 * chain because each instance has its own tick.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	// ── pembangunan ─────────────────────────────────────────────────────

	@Override
	protected View build(Context ctx) {
		// Only the first build starts the countdown; later rebuilds keep the running deadline, and
		// switchTo sets a new one before it rebuilds.
		if (resendAt == 0) startCountdown((int) Json.num(args, "resend_in"));

		LinearLayout frame = root(ctx);
		frame.setOrientation(LinearLayout.VERTICAL);
		frame.addView(Ui.header(this, login() ? t("code.title.login") : t("code.title"), true),
				Ui.lpw(WRAP_CONTENT));

		// kolom isi dibatasi 460dp dan ditengahkan secara horizontal.
		LinearLayout middle = Ui.col(ctx);
		middle.setGravity(Gravity.CENTER_HORIZONTAL);

		LinearLayout col = Ui.pad(Ui.col(ctx), 24, 12, 24, 32);
		// The column is min(460dp, screen width) wide, so narrow screens fill the width and wide
		// ones get a centred 460dp column.
		middle.addView(col, new LinearLayout.LayoutParams(
				Math.min(Ui.dp(460), ctx.getResources().getDisplayMetrics().widthPixels), WRAP_CONTENT));
		// Height 0 with weight 1 makes the scroll area take all the space left under the header.
		frame.addView(Ui.scroll(ctx, middle), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

		String channel = channel();

		// badge ikon bundar di atas judul: gembok untuk PIN, ikon saluran
		// pengiriman untuk kode.
		FrameLayout badge = new FrameLayout(ctx);
		badge.setBackground(Ui.shape(Theme.dark ? 0xff1e2a3a : 0xffe8f0fe, 40, 0, 0));
		// A PIN always shows the lock whatever the channel; otherwise whatsapp, email becomes
		// mail, and anything else, sms included, gets phone.
		String glyph = pin() ? "lock" : "whatsapp".equals(channel) ? "whatsapp"
				: "email".equals(channel) ? "mail" : "phone";
		badge.addView(Ui.icon(ctx, glyph, 34, Theme.dark ? 0xff8ab4f8 : 0xff0b57d0),
				new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
		LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Ui.dp(76), Ui.dp(76));
		bp.gravity = Gravity.CENTER_HORIZONTAL;
		col.addView(badge, bp);

		TextView ht = Ui.text(ctx, pin() ? t("code.pin.title") : t("code.title"), 22, Theme.TEXT, true);
		ht.setGravity(Gravity.CENTER);
		Ui.add(col, ht, 18);

		String dest = Json.str(args, "dest");
		// Any channel other than whatsapp or sms, unknown ones included, falls through to the
		// email sentence; dest fills the %s.
		String sub = pin() ? t("code.to.pin")
				: "whatsapp".equals(channel) ? t("code.to.whatsapp", dest)
						: "sms".equals(channel) ? t("code.to.sms", dest) : t("code.to.email", dest);
		TextView hs = Ui.text(ctx, sub, 15, Theme.MUTED, false);
		hs.setGravity(Gravity.CENTER);
		hs.setLineSpacing(0, 1.15f);
		Ui.add(col, hs, 8);

		input = new CodeInput(ctx, pin());
		input.onDone(value -> submit());
		Ui.add(col, input, 26);
		// fokus ke input sesaat setelah layar tampil, selama input ini masih yang terpasang.
		CodeInput fresh = input;
		// If the screen is rebuilt within the 320 ms, input points at a new view and this stale
		// one does not take focus.
		fresh.postDelayed(() -> {
			if (alive() && fresh == input) fresh.focus();
		}, 320);

		go = Ui.primary(ctx, t(login() ? "Lanjut" : "code.verify"), this::submit);
		Ui.add(col, go, 24);

		// PIN entry has nothing to resend, so no link is built and tickResend returns early.
		if (!pin()) {
			resend = Ui.link(ctx, "", this::doResend);
			resend.setGravity(Gravity.CENTER);
			Ui.add(col, resend, 10);
			// Fills the link text at once and, while counting down, starts the one-second chain.
			tickResend();
		}

		// cara lain, hanya pada login bila memang ada pilihan lain
		JSONArray others = Json.arr(args, "others");
		// The toggle appears only on login and only when the server offered at least one other
		// method.
		if (login() && others.length() > 0) {
			TextView sw = Ui.link(ctx, t("code.other"), () -> {
				showOthers = !showOthers;
				rebuild();
			});
			sw.setGravity(Gravity.CENTER);
			col.addView(sw, Ui.lpw(WRAP_CONTENT));
			if (showOthers) {
				LinearLayout box = Ui.col(ctx);
				box.setBackground(Ui.shape(Theme.dark ? 0xff1a1a1a : 0xfff4f5f7, 14, 0, 0));
				box.addView(Rows.section(ctx, t("code.other.title")));
				for (int i = 0; i < others.length(); i++) {
					JSONObject o = others.optJSONObject(i);
					// Entries that are not JSON objects are skipped instead of making a row.
					if (o == null) continue;
					String m = Json.str(o, "method"), ch = Json.str(o, "channel");
					String label, glyph2;
					// The label is chosen by method first (pin, email), then by channel for phone
					// codes: sms, whatsapp, or a generic phone label.
					if ("pin".equals(m)) {
						label = t("code.via.pin");
						glyph2 = "lock";
					} else if ("email".equals(m)) {
						label = t("code.via.email");
						glyph2 = "mail";
					} else {
						label = t("sms".equals(ch) ? "code.via.sms"
								: "whatsapp".equals(ch) ? "code.via.whatsapp" : "code.via.phone");
						glyph2 = "whatsapp".equals(ch) ? "whatsapp" : "phone";
					}
					String detail = "pin".equals(m) ? t("code.via.pin.sub") : Json.str(o, "dest");
					// Tapping a row asks the server to switch to that method; see switchTo.
					box.addView(Rows.row(ctx, glyph2, label, detail, () -> switchTo(m)));
				}
				Ui.add(col, box, 8);
			}
		}

		// petunjuk memeriksa tab lain atau spam, hanya bila kode dikirim lewat email.
		if ("email".equals(channel)) {
			TextView mh = Ui.small(ctx, t("mail.hint"));
			mh.setGravity(Gravity.CENTER);
			mh.setLineSpacing(0, 1.15f);
			Ui.add(col, mh, 18);
		}

		String change = Json.str(args, "change");
		if (!change.isEmpty()) {
			// The link text comes from args and tapping it pops back to the previous screen.
			TextView ch = Ui.link(ctx, change, Navigator::pop);
			ch.setGravity(Gravity.CENTER);
			Ui.add(col, ch, 6);
		}
		if (login()) {
			TextView back = Ui.link(ctx, t("code.other.account"), Navigator::pop);
			back.setGravity(Gravity.CENTER);
			Ui.add(col, back, 6);
		}
		return frame;
	}

	// ── daur hidup ketukan ──────────────────────────────────────────────────

	@Override
	public void onShow() {
		// Removing first keeps a repeated onShow from running two one-second chains side by side.
		mainHandler.removeCallbacks(tick);
		mainHandler.post(tick);
	}

	@Override
	public void onHide() {
		mainHandler.removeCallbacks(tick);
	}

	@Override
	public void onDestroy() {
		mainHandler.removeCallbacks(tick);
	}

	private void startCountdown(int seconds) {
		// Negative seconds are clamped to 0; e.g. 45 gives a deadline 45000 ms after now.
		resendAt = SystemClock.uptimeMillis() + Math.max(0, seconds) * 1000L;
		// Keeps 0 free as the "not set" marker that build checks.
		if (resendAt == 0) resendAt = 1;
	}

	/** Memperbarui tautan kirim ulang tiap detik selama hitung mundur dan layar masih hidup. */
	private void tickResend() {
		// Drops any pending tick so a direct call from the resend callbacks does not start a
		// second chain.
		mainHandler.removeCallbacks(tick);
		if (resend == null || pin()) return;
		// Rounds the remaining time up to whole seconds: 1001 ms left gives (1001+999)/1000 = 2,
		// and at or after the deadline it gives 0, enabling the link; 75 s is shown as "1:15".
		long left = (resendAt - SystemClock.uptimeMillis() + 999) / 1000;
		if (left > 0) {
			resend.setText(t("code.resend.in",
					String.format(Locale.ROOT, "%d:%02d", left / 60, left % 60)));
			resend.setTextColor(Theme.MUTED);
			resend.setEnabled(false);
			// The chain stops rescheduling once the screen is no longer alive.
			if (alive()) mainHandler.postDelayed(tick, 1000);
		} else {
			resend.setText(t("code.resend"));
			resend.setTextColor(Theme.LINK);
			resend.setEnabled(true);
		}
	}

	// ── aksi ──────────────────────────────────────────────────────────────

	private void setBusy(boolean b) {
		busy = b;
		// go and input are null until the first build.
		if (go != null) go.loading(b);
		if (input != null) input.setEnabled(!b);
	}

	private void submit() {
		// Stops a second submit, e.g. the keyboard's done action and the button firing together.
		if (busy || input == null) return;
		String code = input.value();
		// Exactly CodeInput.LEN characters are required before any request is made.
		if (code.length() != CodeInput.LEN) {
			input.error(t("code.six"));
			return;
		}
		// If Net.guard returns false nothing is sent and busy stays false.
		if (!Net.guard("memverifikasi kode")) return;
		setBusy(true);
		String ticket = Json.str(args, "ticket");

		if (login()) {
			// This callback is built without the screen, so fail checks alive() itself before
			// touching views.
			Api.post("/api/login/code", Json.of("ticket", ticket, "code", code),
					new Api.Cb() {
				@Override
				public void ok(JSONObject d) {
					// busy is not cleared here because the app is entered.
					AppState.enterApp(0, Strings.t("Berhasil masuk."));
				}

				@Override
				public void fail(Exception e) {
					if (!alive()) return;
					setBusy(false);
					String m = Api.message(e);
					input.error(m);
					// tiket/kode kedaluwarsa: server meminta masuk ulang; kembali ke login.
					if (m.contains("Masuk ulang") || m.contains("kedaluwarsa. Masuk")) {
						mainHandler.postDelayed(() -> {
							if (alive()) Navigator.popTo("auth/login");
						}, 1800);
					}
				}
			});
			return;
		}

		Api.post("/api/verify/confirm", Json.of("ticket", ticket, "code", code),
				new Api.Cb(this) {
			@Override
			public void ok(JSONObject d) {
				// simpan data keamanan terbaru dari respons sebelum kembali ke layar asal.
				JSONObject sec = Json.obj(d, "security");
				// The cached security data is replaced only when the response carries a non-empty
				// security object.
				if (sec.length() > 0) Cache.put("security", sec);
				AppState.refresh();
				String done = Json.str(d, "purpose");
				// The toast key comes from the response purpose, else the args purpose; e.g.
				// "phone-add" becomes "code.ok.phone-add".
				Ui.snack(t("code.ok." + (done.isEmpty() ? Json.str(args, "purpose") : done)));
				String back = Json.str(args, "back");
				// Without a back route the screen returns to settings/security.
				Navigator.popTo(back.isEmpty() ? "settings/security" : back);
			}

			@Override
			public void fail(Exception e) {
				setBusy(false);
				input.error(Api.message(e));
			}
		});
	}

	private void doResend() {
		// Also guards the action itself, so a tap before the deadline does nothing even when the
		// link is enabled.
		if (busy || SystemClock.uptimeMillis() < resendAt) return;
		if (!Net.guard("memverifikasi kode")) return;
		// The link stays disabled during the request; tickResend afterwards sets its final state.
		resend.setEnabled(false);
		Api.post(login() ? "/api/login/code/resend" : "/api/verify/resend",
				Json.of("ticket", Json.str(args, "ticket")), new Api.Cb(this) {
			@Override
			public void ok(JSONObject d) {
				// The new wait is at least 30 s, e.g. a resend_in of 10 or a missing one gives 30.
				startCountdown(Math.max(30, (int) Json.num(d, "resend_in")));
				// The new dest is stored in args only; the subtitle shows it on the next build.
				if (!Json.str(d, "dest").isEmpty()) Json.put(args, "dest", Json.str(d, "dest"));
				Ui.snack(t("code.resent"));
				input.clear();
				tickResend();
			}

			@Override
			public void fail(Exception e) {
				super.fail(e);
				// The deadline is unchanged after a failure, so this re-enables the link if it had
				// already passed.
				tickResend();
			}
		});
	}

	private void switchTo(String m) {
		if (busy || !Net.guard("memverifikasi kode")) return;
		setBusy(true);
		Api.post("/api/login/method", Json.of("ticket", Json.str(args, "ticket"), "method", m),
				new Api.Cb(this) {
			@Override
			public void ok(JSONObject d) {
				setBusy(false);
				// Each of method, channel and dest is overwritten from the response, even with an
				// empty value; ticket and mode are left as they were.
				for (String k : new String[] { "method", "channel", "dest" })
					Json.put(args, k, Json.str(d, k));
				Json.put(args, "others", Json.arr(d, "others"));
				startCountdown((int) Json.num(d, "resend_in"));
				showOthers = false;
				rebuild();
				// No toast for PIN, since nothing is sent for it.
				if (!"pin".equals(m)) Ui.snack(t("code.resent"));
			}

			@Override
			public void fail(Exception e) {
				setBusy(false);
				super.fail(e);
			}
		});
	}

	@Override
	public boolean tabs() {
		return false;
	}

	static {
		// Each entry is a key followed by its Indonesian and English text; %s is filled by the
		// extra argument to t, as with dest in the code.to texts.
		Strings.addAll(
				"code.desc", "Kode verifikasi 6 digit", "6-digit verification code",
				"code.pin.desc", "PIN 6 digit", "6-digit PIN",
				"code.title", "Masukkan kode", "Enter the code",
				"code.title.login", "Verifikasi dua langkah", "Two-step verification",
				"code.pin.title", "Masukkan PIN", "Enter your PIN",
				"code.to.email", "Kami mengirim kode 6 digit ke email %s.",
				"We sent a 6-digit code to %s.",
				"code.to.whatsapp", "Kami mengirim kode 6 digit lewat WhatsApp ke %s.",
				"We sent a 6-digit code via WhatsApp to %s.",
				"code.to.sms", "Kami mengirim kode 6 digit lewat SMS ke %s.",
				"We sent a 6-digit code by SMS to %s.",
				"code.to.pin", "Masukkan PIN 6 digit yang kamu buat untuk verifikasi dua langkah.",
				"Enter the 6-digit PIN you created for two-step verification.",
				"code.verify", "Verifikasi", "Verify",
				"code.resend", "Kirim ulang kode", "Resend code",
				"code.resend.in", "Kirim ulang kode dalam %s", "Resend code in %s",
				"code.resent", "Kode baru sudah dikirim.", "A new code was sent.",
				"code.other", "Coba cara lain", "Try another way",
				"code.other.title", "Pilih cara verifikasi", "Choose how to verify",
				"code.via.email", "Kirim kode ke email", "Send a code to my email",
				"code.via.phone", "Kirim kode ke nomor telepon", "Send a code to my phone",
				"code.via.whatsapp", "Kirim kode lewat WhatsApp", "Send a code via WhatsApp",
				"code.via.sms", "Kirim kode lewat SMS", "Send a code by SMS",
				"code.via.pin", "Masukkan PIN", "Enter my PIN",
				"code.via.pin.sub", "PIN 6 digit yang kamu buat sendiri", "The 6-digit PIN you created",
				"code.other.account", "Masuk dengan akun lain", "Log in with another account",
				"code.six", "Masukkan 6 digit.", "Enter all 6 digits.",
				"code.restart", "Masuk ulang dengan kata sandi",
				"Log in again with your password",
				"mail.hint",
				"Tidak ada notifikasi? Cek tab Pembaruan, Promosi, atau Spam di Gmail. Pindahkan email dari Vertas Play ke tab Utama dan tandai Penting agar kode berikutnya langsung muncul.",
				"No notification? Check Gmail's Updates, Promotions or Spam tab. Move the Vertas Play email to Primary and mark it Important so future codes show up right away.",
				"code.ok.email-verify", "Email berhasil diverifikasi.", "Email verified.",
				"code.ok.email-change", "Email baru sudah terpasang dan terverifikasi.", "Your new email is set and verified.",
				"code.ok.phone-add", "Nomor telepon terverifikasi dan disimpan.", "Phone number verified and saved.",
				"code.ok.twofa-email", "Verifikasi dua langkah aktif. Kode login dikirim ke email.", "Two-step verification is on. Login codes go to your email.",
				"code.ok.twofa-phone", "Verifikasi dua langkah aktif. Kode login dikirim ke nomor teleponmu.", "Two-step verification is on. Login codes go to your phone.",
				"memverifikasi kode", "memverifikasi kode", "verify the code");
	}
}
