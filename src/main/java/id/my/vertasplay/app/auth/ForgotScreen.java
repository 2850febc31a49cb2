/*
 * Runs password recovery as two steps on one screen, selected by step and redrawn with rebuild.
 * Step 1 validates an email address and posts it to the forgot endpoint; on success the address
 * stays in mail and step 2 is shown. Step 2 checks the six-digit code and two matching passwords,
 * posts email, code and password to the reset endpoint, and enters the app on success. mail
 * survives rebuilds, so resend and reset use the accepted address and "change email" returns to
 * step 1 with it filled in.
 */
package id.my.vertasplay.app.auth;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Api;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Net;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONObject;

/**
 * Pemulihan kata sandi dalam dua tahap pada satu layar:
 * {@code /api/password/forgot} mengirim kode enam angka ke email, {@code
 * /api/password/reset} menukarnya dengan kata sandi baru. Sukses langsung
 * masuk.
 */
public class ForgotScreen extends Screen {

	/**
	 * 1 shows the email form; any other value shows the code and new-password form.
	 */
	private int step = 1;
	private String mail = "";
	private Ui.Field email, code, pw, pw2;
	private Ui.Btn go;

	@Override
	protected View build(Context ctx) {
		// alamat awal dari argumen layar, bila ada.
		if (mail.isEmpty()) mail = Json.str(args, "email");
		LinearLayout frame = root(ctx);
		LinearLayout col = AuthUi.frame(this, frame, true);
		col.addView(Ui.title(ctx, t("Lupa kata sandi")));

		if (step == 1) {
			TextView intro = Ui.muted(ctx, t("forgot.intro"));
			intro.setPadding(0, Ui.dp(6), 0, Ui.dp(26));
			col.addView(intro);
			email = Ui.email(ctx, "", t("Email")).max(254);
			email.value(mail);
			email.onDone(this::send);
			col.addView(email);
			col.addView(Ui.space(ctx, 22));
			col.addView(go = Ui.primary(ctx, t("Kirim kode"), this::send), Ui.lpw(WRAP_CONTENT));
			col.addView(Ui.space(ctx, 18));
			col.addView(Ui.small(ctx, t("forgot.noemail")));
			return frame;
		}

		col.addView(Ui.muted(ctx, t("forgot.sent") + "\n" + mail));
		col.getChildAt(col.getChildCount() - 1)
				.setPadding(0, Ui.dp(6), 0, Ui.dp(26));
		code = Ui.number(ctx, "", t("Kode 6 digit")).max(6);
		col.addView(code);
		col.addView(Ui.space(ctx, 18));
		pw = Ui.password(ctx, "", t("Kata sandi baru") + " (" + t("reg.pw_hint").toLowerCase() + ")")
				.max(128);
		col.addView(pw);
		col.addView(Ui.space(ctx, 18));
		pw2 = Ui.password(ctx, "", t("Ulangi kata sandi baru")).max(128);
		pw2.onDone(this::reset);
		col.addView(pw2);
		col.addView(Ui.space(ctx, 22));
		col.addView(go = Ui.primary(ctx, t("Atur kata sandi"), this::reset), Ui.lpw(WRAP_CONTENT));
		LinearLayout acts = Ui.row(ctx);
		acts.addView(Ui.link(ctx, t("Kirim ulang kode"), this::resend));
		acts.addView(Ui.grow(ctx));
		acts.addView(Ui.link(ctx, t("Ganti email"), () -> {
			step = 1;
			rebuild();
		}));
		Ui.add(col, acts, 10);
		return frame;
	}

	private void send() {
		// Trimmed and lowercased before checking, so the stored and sent address is always
		// lowercase.
		String addr = email.trimmed().toLowerCase();
		email.clearError();
		if (!AuthUi.validEmail(addr)) {
			email.error(t("reg.need_email"));
			return;
		}
		if (!Net.guard("mengirim kode")) return;
		// Stored before the request, so a failed send still leaves it filled in on the next build.
		mail = addr;
		go.loading(true);
		// ok does not clear loading because rebuild replaces the button.
		Api.post("/api/password/forgot", Json.of("email", addr), new Api.Cb(this) {
			@Override
			public void ok(JSONObject d) {
				step = 2;
				rebuild();
			}

			@Override
			public void fail(Exception e) {
				go.loading(false);
				email.error(Api.message(e));
			}
		});
	}

	private void resend() {
		if (!Net.guard("mengirim kode")) return;
		// Reuses the stored address and has no loading state; only success gets its own toast.
		Api.post("/api/password/forgot", Json.of("email", mail), new Api.Cb(this) {
			@Override
			public void ok(JSONObject d) {
				Ui.snack(t("forgot.sent"));
			}
		});
	}

	private void reset() {
		String c = code.trimmed(), p = pw.text(), p2 = pw2.text();
		code.clearError();
		pw.clearError();
		pw2.clearError();
		// Requires exactly six digits before anything is sent.
		if (!c.matches("\\d{6}")) {
			code.error(t("forgot.need_code"));
			return;
		}
		// Accepts 10 to 128 characters; e.g. 9 is rejected, matching the field's 128 limit.
		if (p.length() < 10 || p.length() > 128) {
			pw.error(t("reg.need_pw"));
			return;
		}
		if (!p.equals(p2)) {
			pw2.error(t("forgot.mismatch"));
			return;
		}
		if (!Net.guard("mengatur ulang kata sandi")) return;
		Ui.hideKeyboard(pw2);
		go.loading(true);
		Api.post("/api/password/reset",
				Json.of("email", mail, "code", c, "password", p), new Api.Cb() {
			@Override
			public void ok(JSONObject d) {
				AppState.enterApp(0, t("forgot.done"));
			}

			@Override
			public void fail(Exception e) {
				go.loading(false);
				// Every server error is shown under the code field, whichever input caused it.
				code.error(Api.message(e));
			}
		});
	}

	@Override
	public boolean tabs() {
		return false;
	}
}
