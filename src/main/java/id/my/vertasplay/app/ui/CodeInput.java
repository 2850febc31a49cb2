/*
 * A six-digit code or PIN field that shows the digits as six boxes while a transparent EditText
 * stacked over them takes the real input, so typing, paste and autofill reach a normal text field.
 * Each text change is reduced to at most LEN digits, compared with the last value handled, and
 * then the boxes are repainted. Once all six digits are present, the Done callback runs on a
 * posted frame, but only if the value has not changed by then. error() shows a message, empties
 * the field and keeps red borders until the next real change, and the IME done action also submits
 * a complete code.
 */
package id.my.vertasplay.app.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.Strings;

/**
 * Input kode/PIN 6 digit: kotak-kotak yang ter-isi satu per satu,
 * tanpa ketikan yang terlihat (hanya ● untuk PIN). Didasari EditText tak terlihat
 * agar IME/tempel/autofill sistem berfungsi apa adanya; submit otomatis begitu
 * 6 digit lengkap.
 */
public final class CodeInput extends LinearLayout {

    /**
     * Receives the full LEN-digit string.
     */
    public interface Done {
        void done(String code);
    }

    public static final int LEN = 6;

    private final EditText edit;
    private final TextView[] boxes = new TextView[LEN];
    private final TextView error;
    private final boolean secret;
    private Done onDone;
    /**
     * The last sanitized value handled; an equal value skips repaint and resubmission. clear() and
     * error() reset it to "" so that typing the same digits again counts as new input.
     */
    private String last = "";
    /**
     * True while an error message is shown. The next real change clears it.
     */
    private boolean bad;

    public CodeInput(Context c, boolean secret) {
        super(c);
        this.secret = secret;
        setOrientation(VERTICAL);

        FrameLayout stack = new FrameLayout(c);
        LinearLayout row = Ui.row(c);
        row.setGravity(Gravity.CENTER);
        int maxBox = Ui.dp(50);
        // Screen width minus 96dp is shared by the six boxes, capped at 50dp. Example: a
        // 360dp-wide screen gives (360 - 96) / 6 = 44dp per box.
        int avail = c.getResources().getDisplayMetrics().widthPixels - Ui.dp(96);
        int boxW = Math.min(maxBox, avail / LEN);
        for (int i = 0; i < LEN; i++) {
            TextView b = Ui.text(c, "", 24, Theme.TEXT, true);
            b.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(boxW, Ui.dp(58));
            // Puts 4dp on each inner side only, so the outer edges of the row stay flush.
            lp.setMargins(i == 0 ? 0 : Ui.dp(4), 0, i == LEN - 1 ? 0 : Ui.dp(4), 0);
            row.addView(b, lp);
            boxes[i] = b;
        }
        stack.addView(row, new FrameLayout.LayoutParams(Ui.MATCH, Ui.WRAP, Gravity.CENTER));

        edit = new EditText(c);
        edit.setInputType((secret ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0) | InputType.TYPE_CLASS_NUMBER);
        // The length filter caps typed and pasted text, and the watcher trims again after
        // stripping non-digits.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LEN)});
        edit.setTextColor(0x00000000); // tidak terlihat — hanya wadah input
        edit.setHighlightColor(0x00000000);
        edit.setCursorVisible(false);
        edit.setBackground(null);
        // A 1sp size, together with the transparent colour, keeps the real text from showing
        // through the boxes.
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 1);
        edit.setLongClickable(true); // tempel tetap boleh
        edit.setContentDescription(Strings.t(secret ? "code.pin.desc" : "code.desc"));
        edit.setAutofillHints(secret ? View.AUTOFILL_HINT_PASSWORD : "smsOTPCode");
        // A PIN is kept out of autofill, while a plain code offers itself for SMS one-time code
        // filling.
        edit.setImportantForAutofill(secret ? View.IMPORTANT_FOR_AUTOFILL_NO
                : View.IMPORTANT_FOR_AUTOFILL_YES);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Same 58dp height as the boxes, so a tap anywhere on the boxes lands on the EditText.
        stack.addView(edit, new FrameLayout.LayoutParams(Ui.MATCH, Ui.dp(58), Gravity.CENTER));
        addView(stack, Ui.lpw(Ui.WRAP));

        error = Ui.text(c, "", 13, Theme.DANGER, false);
        error.setGravity(Gravity.CENTER);
        error.setPadding(0, Ui.dp(10), 0, 0);
        error.setVisibility(GONE);
        addView(error, Ui.lpw(Ui.WRAP));

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String v = s.toString().replaceAll("\\D", "");
                if (v.length() > LEN) v = v.substring(0, LEN);
                // setText re-enters this watcher with the cleaned text. The return keeps this pass
                // from acting on the dirty value, and the second pass continues normally.
                if (!v.equals(s.toString())) {
                    edit.setText(v);
                    edit.setSelection(v.length());
                    return;
                }
                if (v.equals(last)) return;
                last = v;
                if (bad) {
                    bad = false;
                    error.setVisibility(GONE);
                }
                paint();
                // Because of the check against last, this fires only when the value changes to a
                // full code, not on repeated callbacks with the same text.
                if (v.length() == LEN && onDone != null) {
                    String full = v;
                    // Ditunda ke frame berikutnya; nilai dicek ulang agar hanya
                    // kode yang masih sama yang dikirim.
                    post(() -> {
                        if (onDone != null && full.equals(value())) onDone.done(full);
                    });
                }
            }
        });
        edit.setOnEditorActionListener((v, id, e) -> {
            if (value().length() == LEN && onDone != null) onDone.done(value());
            return true;
        });
        // Repaints so the active-box highlight appears and disappears with focus.
        edit.setOnFocusChangeListener((v, has) -> paint());
        paint();
    }

    private void paint() {
        String v = value();
        boolean focused = edit.hasFocus();
        for (int i = 0; i < LEN; i++) {
            boolean has = i < v.length();
            boxes[i].setText(has ? (secret ? "●" : String.valueOf(v.charAt(i))) : "");
            // The active box is the next empty slot. Example: with "123" focused, box index 3 is
            // active. When all six are filled, the last box stays active.
            boolean active = focused && (i == v.length() || (i == LEN - 1 && v.length() == LEN));
            // Border priority: error red, then the active highlight, then the text colour for
            // filled boxes, then grey for empty ones.
            int stroke = bad ? Theme.DANGER : (active ? (Theme.dark ? 0xFF8AB4F8 : 0xFF0B57D0)
                    : (has ? Theme.TEXT : (Theme.dark ? 0xFF5A5A5A : 0xFFB8BCC4)));
            boxes[i].setBackground(Ui.shape(Theme.dark ? 0xFF1F1F1F : 0xFFFFFFFF, 12,
                    stroke, !active && !bad ? 1.3f : 2f));
        }
    }

    public CodeInput onDone(Done d) {
        onDone = d;
        return this;
    }

    public String value() {
        return edit.getText().toString();
    }

    /**
     * With last already "", the empty text makes the watcher return early, so paint() is called
     * here explicitly.
     */
    public void clear() {
        last = "";
        edit.setText("");
        paint();
    }

    /**
     * The empty text equals the reset last, so the watcher skips it and leaves bad and the message
     * in place. A null or empty msg hides the error instead.
     */
    public void error(String msg) {
        boolean on = msg != null && !msg.isEmpty();
        error.setText(on ? msg : "");
        error.setVisibility(on ? VISIBLE : GONE);
        last = "";
        edit.setText("");
        bad = on;
        paint();
        if (on) focus();
    }

    /**
     * The 120ms delay gives the focus request time to settle before the keyboard is asked for. The
     * attach check avoids asking once the view has left the window.
     */
    public void focus() {
        edit.requestFocus();
        edit.postDelayed(() -> {
            InputMethodManager imm =
                    (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && edit.isAttachedToWindow())
                imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        }, 120);
    }

    @Override
    public void setEnabled(boolean e) {
        super.setEnabled(e);
        edit.setEnabled(e);
        setAlpha(e ? 1f : 0.6f);
    }
}
