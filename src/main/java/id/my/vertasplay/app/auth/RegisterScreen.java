/*
 * Runs a three-step sign-up that rebuilds its whole view whenever the step changes, with build()
 * choosing the panel from step. Step one checks the email or phone, password and rules agreement,
 * then posts them to the request endpoint. The reply sets email or phone, channel and ticket, and
 * sends the user to the code panel, or straight to the profile panel when a phone reply already
 * carries a ticket. The code panel trades a six-digit code for a ticket, and the profile panel
 * posts that ticket with a name and username to create the account. The s-prefixed fields hold
 * typed values across rebuilds through keep(), and the static sentAt keeps the resend countdown
 * across screen instances.
 */
package id.my.vertasplay.app.auth;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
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
import id.my.vertasplay.app.ui.CodeInput;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Screen;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Tour;
import id.my.vertasplay.app.ui.Ui;

import org.json.JSONObject;

/**
 * Sign-up in three steps.
 *
 * <ol>
 *   <li><b>Identity + password + rules</b> → {@code /api/app/signup/request}
 *   <li><b>Verification code</b> (email or phone) → {@code /api/app/signup/code}
 *   <li><b>Profile (name + @username)</b> → {@code /api/app/signup/finish}
 * </ol>
 */
public class RegisterScreen extends Screen {

    /**
     * Values of step. build() picks a panel from the current value, and request(), verify(),
     * onBack() and the failure handlers set a new value before calling rebuild().
     */
    private static final int STEP_ID = 0;
    private static final int STEP_CODE = 1;
    private static final int STEP_PROFILE = 2;

    /**
     * resendLeft() subtracts the whole seconds since sentAt from this. For example, 10 seconds
     * after a send the link stays locked for 35 more.
     */
    private static final int RESEND_WAIT = 45; // seconds
    /**
     * Static, so a new instance of the screen still sees the last send time. At 0 the elapsed time
     * is huge, so resendLeft() returns 0 and the link starts unlocked.
     */
    private static long sentAt = 0L;

    static {
        // Each key is followed by two texts, in Indonesian and then English. The t() lookups below
        // use these keys.
        Strings.addAll(
                "reg2.intro", "Pakai email atau nomor telepon. Nama dan username diisi setelah ini.",
                "Use your email or phone number. You'll pick a name and username next.",
                "reg2.id", "Email atau nomor telepon", "Email or phone number",
                "reg2.need_id", "Isi email atau nomor telepon yang valid. Contoh: nama@gmail.com atau 0812 3456 7890",
                "Enter a valid email or phone number. Example: name@gmail.com or +62 812 3456 7890",
                "reg2.phone_note",
                "Tambahkan email nanti di Keamanan & Login supaya kata sandi bisa dipulihkan bila lupa.",
                "Add an email later in Security & login so you can recover a forgotten password.",
                "reg2.change_phone", "Ganti nomor telepon", "Change phone number",
                "reg2.code.title", "Masukkan kode verifikasi", "Enter the verification code",
                "reg2.profile", "Nama & username", "Name & username",
                "reg2.profile.intro",
                "Nama tampil di profil dan chat. Username dipakai untuk masuk dan dicari pemain lain.",
                "Your name shows on your profile and in chats. Your username is used to log in and to be found.",
                "reg2.user", "Username", "Username",
                "reg2.user.hint", "3–24 huruf, angka, atau _", "3–24 letters, numbers or _",
                "reg2.checking", "Memeriksa…", "Checking…",
                "reg2.ok", "Username tersedia.", "Username available.",
                "reg2.need_user", "Username 3–24 karakter: huruf, angka, atau _ (tanpa spasi).",
                "Username: 3–24 letters, numbers or _ (no spaces).",
                "reg2.create", "Buat akun", "Create account",
                "reg2.step", "Langkah %d dari %d", "Step %d of %d",
                "reg2.code.go", "Verifikasi", "Verify",
                "reg2.change_id", "Ganti email", "Change email",
                "reg2.expired", "Waktu pendaftaran habis. Ulangi dari awal.",
                "Sign-up timed out. Please start again.");
    }

    private int step = STEP_ID;

    // retained across steps / rebuilds
    private String sWho = "", sPass = "", sName = "", sUser = "";
    private boolean sAgree;
    /**
     * After a successful request exactly one of email and phone is non-empty, and the code and
     * profile panels test phone.isEmpty() to tell which. ticket stays empty until a verified code
     * or a phone reply supplies one.
     */
    private String email = "", phone = "", channel = "", ticket = "";

    // form fields
    private Ui.Field who, pw, user, name;
    private CheckBox agree;
    private TextView userState;
    /**
     * Raised by every username check; a reply whose captured number no longer matches is discarded
     * as stale.
     */
    private int checkSeq;

    // step-two fields
    private CodeInput codeIn;
    private TextView resend;
    /**
     * The link's normal colour, captured before tickResend() first mutes it, so it can be restored
     * once the countdown ends.
     */
    private int resendColor;
    /**
     * True from a resend tap until the request is answered or refused; it keeps the link locked
     * and showing the sending text.
     */
    private boolean resendBusy;

    /**
     * The primary button of whichever panel was built last. Callbacks check it for null before
     * touching it.
     */
    private Ui.Btn go;
    /**
     * Blocks a second verify while one is in flight, since both the code input's done action and
     * the button call verify().
     */
    private boolean verifying;

    // ---------------------------------------------------------------- lifecycle

    @Override
    public boolean tabs() {
        return false;
    }

    @Override
    protected View build(Context c) {
        // The code and profile steps have their own builders; the rest of this method builds step
        // one.
        if (step == STEP_CODE) return buildCode(c);
        if (step == STEP_PROFILE) return buildProfile(c);

        LinearLayout root = root(c);
        LinearLayout col = AuthUi.frame(this, root, true);

        col.addView(Ui.small(c, t("reg2.step", 1, 3)));
        Ui.add(col, Ui.title(c, t("Buat akun")), 4);
        TextView intro = Ui.muted(c, t("reg2.intro"));
        intro.setPadding(0, Ui.dp(6), 0, Ui.dp(26));
        col.addView(intro);

        who = Ui.plain(c, "", t("reg2.id"));
        // The email keyboard is used, but the field also accepts phone numbers; submit() tells
        // them apart by the '@'.
        who.edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        who.max(254);
        who.value(sWho);
        col.addView(who);

        col.addView(Ui.space(c, 18));
        // The 128-character cap matches the upper bound submit() enforces.
        pw = Ui.password(c, "", t("Kata sandi") + " (" + t("reg.pw_hint").toLowerCase() + ")").max(128);
        pw.value(sPass);
        col.addView(pw);

        col.addView(Ui.space(c, 18));
        LinearLayout agreeRow = Ui.row(c);
        agree = new CheckBox(c);
        agree.setChecked(sAgree);
        agree.setButtonTintList(ColorStateList.valueOf(Theme.TEXT));
        agreeRow.addView(agree);
        LinearLayout agreeText = Ui.col(c);
        agreeText.addView(Ui.muted(c, t("reg.agree")));
        TextView rules = Ui.link(c, t("Peraturan Server"), () -> {
            // keep() runs before leaving so the typed identity, password and checkbox survive the
            // visit to the rules.
            keep();
            open("rules");
        });
        rules.setPadding(0, 0, 0, 0);
        agreeText.addView(rules);
        agreeRow.addView(agreeText, Ui.weight(1));
        col.addView(agreeRow);

        col.addView(Ui.space(c, 20));
        go = Ui.primary(c, t("Lanjut"), this::submit);
        col.addView(go, Ui.lpw(Ui.WRAP));

        col.addView(Ui.space(c, 18));
        TextView had = Ui.link(c, t("Sudah punya akun? Masuk"), Navigator::pop);
        had.setGravity(Gravity.CENTER);
        col.addView(had, Ui.lpw(Ui.WRAP));
        return root;
    }

    /** Step two: enter the verification code; the change link returns to step one. */
    private View buildCode(Context c) {
        LinearLayout root = root(c);
        LinearLayout col = AuthUi.frame(this, root, true);
        boolean viaPhone = !phone.isEmpty();

        col.addView(Ui.small(c, t("reg2.step", 2, 3)));
        Ui.add(col, Ui.title(c, t("reg2.code.title")), 4);
        // A phone sign-up uses the SMS text when the server reported the "sms" channel and the
        // WhatsApp text for any other phone channel. Email uses the email text, and the number or
        // address fills in the text.
        TextView sent = Ui.muted(c, t(viaPhone
                ? ("sms".equals(channel) ? "code.to.sms" : "code.to.whatsapp")
                : "code.to.email", viaPhone ? phone : email));
        sent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        sent.setPadding(0, Ui.dp(6), 0, Ui.dp(26));
        col.addView(sent);

        codeIn = new CodeInput(c, false);
        // Completing the code starts verification without the button; the verifying flag stops a
        // duplicate call.
        codeIn.onDone(s -> verify());
        col.addView(codeIn, Ui.lpw(Ui.WRAP));

        col.addView(Ui.space(c, 24));
        go = Ui.primary(c, t("reg2.code.go"), this::verify);
        col.addView(go, Ui.lpw(Ui.WRAP));

        LinearLayout row = Ui.row(c);
        resend = Ui.link(c, t("Kirim ulang kode"), () -> {
            // Acts only when the countdown has run out and no resend is pending. Setting
            // resendBusy before tickResend() shows the sending text and locks the link before the
            // request starts.
            if (resendLeft() <= 0 && !resendBusy) {
                resendBusy = true;
                tickResend();
                request(true);
            }
        });
        resendColor = resend.getCurrentTextColor();
        row.addView(resend);
        // Starts the countdown. request() sets sentAt just before the rebuild, so a fresh panel
        // shows about 45 seconds.
        tickResend();
        row.addView(Ui.grow(c));
        row.addView(Ui.link(c, t(viaPhone ? "reg2.change_phone" : "reg2.change_id"), () -> {
            // keep() is not needed here because submit() already saved the step-one values into
            // the s-fields.
            step = STEP_ID;
            rebuild();
        }));
        Ui.add(col, row, 14);

        if (!viaPhone) Ui.add(col, Ui.small(c, t("mail.hint")), 16);

        return root;
    }

    @Override
    public void onShow() {
        if (step == STEP_CODE && codeIn != null) {
            // Focus is delayed 300 ms and rechecks visibility, because the screen may be hidden or
            // rebuilt during the wait.
            codeIn.postDelayed(() -> {
                if (isVisible() && codeIn != null) codeIn.focus();
            }, 300);
        }
    }

    /** Seconds left before another code may be requested. */
    private static long resendLeft() {
        // Integer division drops the fraction: 12.4 seconds after sending gives 12, so 33 seconds
        // remain.
        long since = (System.currentTimeMillis() - sentAt) / 1000;
        return Math.max(0, RESEND_WAIT - since);
    }

    private void tickResend() {
        if (resend == null) return;
        long left = resendLeft();
        // A pending resend locks the link even after the countdown has reached zero.
        boolean locked = left > 0 || resendBusy;
        resend.setText(resendBusy ? t("Mengirim…")
                : locked ? t("reg.resend.wait", left) : t("Kirim ulang kode"));
        resend.setTextColor(locked ? Theme.MUTED : resendColor);
        resend.setEnabled(!locked);
        // Clears any queued tick first, so repeated calls from the tap, the callbacks and the
        // build never leave two one-second chains running.
        resend.removeCallbacks(resendTick);
        // Keep the countdown cheap: tick itself down, no server round trip.
        if (left > 0) resend.postDelayed(resendTick, 1_000);
    }

    /**
     * Kept as a field so removeCallbacks() can match the same instance that was posted.
     */
    private final Runnable resendTick = this::tickResend;

    /**
     * Debounced username check, posted by the text watcher and run once the user pauses typing.
     */
    private final Runnable checkUser = () -> {
        if (user == null || userState == null) return;
        String name = user.trimmed();
        // The number is taken before the early returns, so a reply for older text becomes stale
        // even when the field is now empty or invalid.
        int seq = ++checkSeq;
        if (name.isEmpty()) {
            userState.setVisibility(View.GONE);
            return;
        }
        userState.setVisibility(View.VISIBLE);
        // Same pattern finish() enforces, so a bad name is flagged locally without a request.
        if (!name.matches("[A-Za-z0-9_]{3,24}")) {
            state(t("reg2.need_user"), Theme.DANGER);
            return;
        }
        if (!Net.online()) {
            userState.setVisibility(View.GONE);
            return;
        }
        state(t("reg2.checking"), Theme.MUTED);
        // Api.q() encodes the name for the query string.
        Api.get("/api/app/signup/username?name=" + Api.q(name), new Api.Cb(this) {
            @Override
            public void ok(JSONObject j) {
                if (seq != checkSeq) return; // a newer keystroke already superseded this check
                // When the name is taken, the server's own message is shown in the danger colour.
                boolean free = Json.bool(j, "available");
                state(free ? "✓  " + t("reg2.ok") : Json.str(j, "message"),
                        free ? Theme.SUCCESS : Theme.DANGER);
            }

            @Override
            public void fail(Exception e) {
                // A failed check hides the status line only if no newer check has started.
                if (seq == checkSeq) userState.setVisibility(View.GONE);
            }
        });
    };

    private void state(String text, int color) {
        userState.setText(text);
        userState.setTextColor(color);
    }

    /** Step-three panel: name + username. */
    private View buildProfile(Context c) {
        LinearLayout root = root(c);
        LinearLayout col = AuthUi.frame(this, root, true);
        boolean viaPhone = !phone.isEmpty();

        col.addView(Ui.small(c, t("reg2.step", 3, 3)));
        Ui.add(col, Ui.title(c, t("reg2.profile")), 4);
        TextView intro = Ui.muted(c, t("reg2.profile.intro"));
        intro.setPadding(0, Ui.dp(6), 0, Ui.dp(26));
        col.addView(intro);

        // The 60-character cap matches the length limit in finish().
        name = Ui.field(c, "", t("Nama")).max(60);
        name.edit.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        name.value(sName);
        col.addView(name);

        col.addView(Ui.space(c, 18));
        user = Ui.plain(c, "", t("reg2.user") + " (" + t("reg2.user.hint") + ")");
        user.edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // 24 is also the upper bound of the username pattern.
        user.max(24);
        user.value(sUser);
        user.onDone(this::finish);
        col.addView(user);

        // Hidden until checkUser has text to judge.
        userState = Ui.small(c, "");
        userState.setPadding(Ui.dp(4), Ui.dp(6), 0, 0);
        userState.setVisibility(View.GONE);
        col.addView(userState);

        user.edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int d) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int d) {
            }

            public void afterTextChanged(Editable s) {
                // Each edit cancels the queued check and schedules a new one. Typing "abc" quickly
                // therefore runs a single check 450 ms after the last key.
                user.edit.removeCallbacks(checkUser);
                user.edit.postDelayed(checkUser, 450);
            }
        });
        // The saved username was filled in before the watcher was attached, so it triggered no
        // check. One is posted directly instead.
        if (!sUser.isEmpty()) user.edit.post(checkUser);

        // Shown only for phone sign-ups.
        if (viaPhone) Ui.add(col, Ui.small(c, t("reg2.phone_note")), 16);

        col.addView(Ui.space(c, 22));
        go = Ui.primary(c, t("reg2.create"), this::finish);
        col.addView(go, Ui.lpw(Ui.WRAP));
        return root;
    }

    @Override
    public void onHide() {
        keep();
    }

    @Override
    public boolean onBack() {
        // From the code or profile step, back returns to step one and consumes the event. From
        // step one it returns false so the default back handling runs.
        if (step != STEP_ID) {
            keep();
            step = STEP_ID;
            rebuild();
            return true;
        }
        return false;
    }

    /** Whether the input looks like a phone number once separators are stripped. */
    static boolean looksPhone(String raw) {
        // Removes whitespace, hyphens, parentheses and dots; null becomes empty and fails the
        // match.
        String s = raw != null ? raw.replaceAll("[\\s\\-().]", "") : "";
        // Optional plus, then 8 to 16 digits. "0812 3456 7890" strips to 12 digits and passes;
        // "+62 812" strips to "+62812", 5 digits, and fails.
        return s.matches("\\+?\\d{8,16}");
    }

    // ---------------------------------------------------------------- step one → request a code

    private void submit() {
        String who = this.who.trimmed();
        // Not trimmed, so leading and trailing spaces count toward the password and its length.
        String pw = this.pw.text();
        this.who.clearError();
        this.pw.clearError();

        // The presence of an '@' alone decides between email and phone validation; request()
        // repeats the same test.
        boolean email = who.contains("@");
        if (email ? !AuthUi.validEmail(who.toLowerCase()) : !looksPhone(who)) {
            this.who.error(t("reg2.need_id"));
            return;
        }
        // Password length must be between 10 and 128 characters inclusive.
        if (pw.length() < 10 || pw.length() > 128) {
            this.pw.error(t("reg.need_pw"));
            return;
        }
        if (!agree.isChecked()) {
            Ui.snack(t("reg.need_agree"));
            return;
        }
        if (!Net.guard("daftar")) return;
        Ui.hideKeyboard(this.pw);
        // request() reads the s-fields rather than the views, so they must be set first; a resend
        // reuses them too.
        sWho = who;
        sPass = pw;
        sAgree = true;

        // The rules version comes with the bootstrap; fetch it first if it is not loaded yet.
        if (Json.str(AppState.boot(), "rules_version").isEmpty()) {
            go.loading(true);
            // loadPublic() runs the callback from done(), so the request goes ahead even if the
            // fetch failed.
            RulesScreen.loadPublic(this, () -> request(false));
        } else {
            request(false);
        }
    }

    /**
     * With resend true the step is kept and only the countdown restarts. Otherwise the reply
     * decides the next step.
     */
    private void request(boolean resend) {
        if (!Net.guard("mengirim kode")) {
            // A refused resend must unlock the link, or resendBusy would keep it disabled.
            if (resend) {
                resendBusy = false;
                tickResend();
            }
            return;
        }
        // Only a first send shows the button spinner; a resend shows its state on the link.
        if (!resend && go != null) go.loading(true);

        boolean isEmail = sWho.contains("@");
        JSONObject req = Json.of(
                "v", 2,
                "password", sPass,
                "accepted", true,
                "rules_version", Json.str(AppState.boot(), "rules_version"));
        try {
            // put() declares a checked JSON exception. Email is sent lowercased; a phone number is
            // sent as typed, separators included.
            req.put(isEmail ? "email" : "phone", isEmail ? sWho.toLowerCase() : sWho);
        } catch (Exception ignored) {
        }

        Api.post("/api/app/signup/request", req, new Api.Cb(this) {
            @Override
            public void ok(JSONObject j) {
                // A resend stays on the code panel; it just restarts the countdown and confirms
                // with a snackbar.
                if (resend) {
                    sentAt = System.currentTimeMillis();
                    resendBusy = false;
                    tickResend();
                    Ui.snack(t("reg.code.resent"));
                    return;
                }
                if (go != null) go.loading(false);
                if ("phone".equals(Json.str(j, "method"))) {
                    phone = Json.str(j, "phone");
                    email = "";
                    channel = Json.str(j, "channel");
                    ticket = Json.str(j, "ticket");
                    // A phone reply that already carries a ticket skips the code panel and goes
                    // straight to the profile.
                    step = !ticket.isEmpty() ? STEP_PROFILE : STEP_CODE;
                } else {
                    email = Json.str(j, "email");
                    phone = "";
                    ticket = "";
                    channel = "email";
                    step = STEP_CODE;
                }
                // Set before rebuild() so the new panel's countdown starts from the full wait.
                sentAt = System.currentTimeMillis();
                rebuild();
            }

            @Override
            public void fail(Exception e) {
                if (resend) {
                    resendBusy = false;
                    tickResend();
                }
                if (go != null) go.loading(false);
                String msg = Api.message(e);
                String low = msg.toLowerCase();
                // An identity-related error is reported under its own field rather than as a toast.
                if (!resend && step == STEP_ID && (low.contains("email") || low.contains("telepon"))) {
                    who.error(msg);
                } else {
                    Ui.snack(msg);
                }
            }
        });
    }

    // ---------------------------------------------------------------- step two → verify the code

    private void verify() {
        if (verifying || codeIn == null) return;
        String code = codeIn.value();
        // Exactly six digits are needed; anything else is flagged on the input without a request.
        if (!code.matches("\\d{6}")) {
            codeIn.error(t("code.six"));
            return;
        }
        if (!Net.guard("memverifikasi kode")) return;
        Ui.hideKeyboard(codeIn);
        go.loading(true);
        verifying = true;

        // Sends whichever identity the request reply stored, paired with the code.
        JSONObject req = phone.isEmpty() ? Json.of("email", email, "code", code)
                : Json.of("phone", phone, "code", code);
        Api.post("/api/app/signup/code", req, new Api.Cb(this) {
            @Override
            public void ok(JSONObject j) {
                verifying = false;
                // The ticket returned here is what finish() posts to create the account.
                ticket = Json.str(j, "ticket");
                step = STEP_PROFILE;
                rebuild();
            }

            @Override
            public void fail(Exception e) {
                verifying = false;
                // Re-enables the button and shows the server's message on the code input so the
                // user can retry.
                go.loading(false);
                codeIn.error(Api.message(e));
            }
        });
    }

    // ---------------------------------------------------------------- step three → create

    private void finish() {
        String display = name.trimmed();
        String login = user.trimmed();
        name.clearError();
        user.clearError();
        // The name must be 1 to 60 characters after trimming.
        if (display.isEmpty() || display.length() > 60) {
            name.error(t("reg.need_name"));
            return;
        }
        if (!login.matches("[A-Za-z0-9_]{3,24}")) {
            user.error(t("reg2.need_user"));
            return;
        }
        if (!Net.guard("daftar")) return;
        Ui.hideKeyboard(user);
        // Saved before posting so a failed attempt or a rebuild restores what was typed.
        sName = display;
        sUser = login;
        go.loading(true);

        Api.post("/api/app/signup/finish", Json.of(
                "ticket", ticket, "display_name", display, "username", login),
                new Api.Cb() {
                    @Override
                    public void ok(JSONObject j) {
                        // The password and ticket are cleared once the account exists.
                        sPass = "";
                        ticket = "";
                        // Show the first-run tour.
                        Tour.pending = true;
                        AppState.enterApp(0, t("reg.done"));
                    }

                    @Override
                    public void fail(Exception e) {
                        if (go != null) go.loading(false);
                        String msg = Api.message(e);
                        // The sign-up ticket expired on the server: start over.
                        if (msg.contains("Waktu pendaftaran habis")) {
                            Ui.snack(t("reg2.expired"));
                            step = STEP_ID;
                            rebuild();
                            return;
                        }
                        // A username error belongs on its own field.
                        if (msg.toLowerCase().contains("username")) {
                            user.error(msg);
                        } else {
                            Ui.snack(msg);
                        }
                    }
                });
    }

    private void keep() {
        // Saves only the views of the current step and only once they exist; the code step has
        // nothing to keep. The identity and username are trimmed, while the password and name are
        // stored as typed.
        if (step == STEP_ID && who != null) {
            sWho = who.trimmed();
            sPass = pw.text();
            sAgree = agree.isChecked();
        }
        if (step == STEP_PROFILE && name != null) {
            sName = name.text();
            sUser = user.trimmed();
        }
    }
}
