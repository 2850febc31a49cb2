/*
 * Builds the chat screen's views and reads and writes message bodies as plain text. A body can
 * start with a forward line and then a reply-quote line, and can end with a voice-room link line.
 * forwardBody, replyBody and voiceInvite write that format, and parse reads it back into Parsed.
 * bubble, editable, editedBody and Composer all work from Parsed. bubble turns a Msg into a row
 * wrapped in SwipeRow and sends taps, long presses, link taps and swipes to an Actions callback.
 * Composer holds the input card; its reply or edit state decides what body() returns and whether
 * typed text is saved as a draft.
 */
package id.my.vertasplay.app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import id.my.vertasplay.app.core.Drafts;
import id.my.vertasplay.app.core.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * ChatKit — komponen percakapan bersama: gelembung pesan (indikator baca, kutipan, tautan yang bisa
 * diketuk, menu pesan), chip hari/belum dibaca, deretan "dilihat" dan composer berbentuk kartu.
 */
public final class ChatKit {

    /** Daftarkan teks UI (kunci, Indonesia, Inggris) ke Strings. */
    static {
        // Each entry is a triple of key, Indonesian text and English text. Several keys are the
        // Indonesian wording itself, so the Strings.t calls below must pass those exact strings to
        // find them.
        Strings.addAll("vc.invite.body", "🎙 Ayo gabung ke ruang voice \"%s\" di Vertas Play!",
                "🎙 Join me in the voice room \"%s\" on Vertas Play!",
                "vc.invite.join", "Gabung Voice", "Join Voice",
                "1 pesan belum dibaca", "1 pesan belum dibaca", "1 unread message",
                "%d pesan belum dibaca", "%d pesan belum dibaca", "%d unread messages",
                "Mengirim…", "Mengirim…", "Sending…", "Gagal terkirim", "Gagal terkirim", "Not sent",
                "Balas", "Balas", "Reply",
                "Salin", "Salin", "Copy",
                "Membalas %s", "Membalas %s", "Replying to %s",
                "Diteruskan dari %s", "Diteruskan dari %s", "Forwarded from %s",
                "Kamu", "Kamu", "You",
                "Dilihat", "Dilihat", "Seen",
                "Belum dilihat", "Belum dilihat", "Not seen yet",
                "Edit pesan", "Edit pesan", "Edit message",
                "Diedit", "Diedit", "Edited",
                "Terjemahan", "Terjemahan", "Translation",
                "Sembunyikan terjemahan", "Sembunyikan terjemahan", "Hide translation",
                "Pesan disematkan", "Pesan disematkan", "Pinned message",
                "Lepas sematan", "Lepas sematan", "Unpin",
                "Buka di browser", "Buka di browser", "Open in browser",
                "Salin tautan", "Salin tautan", "Copy link");
    }

    /**
     * Marker that starts a reply-quote header line. replyBody writes it, and parse treats the
     * first line as a quote only when the body starts with it.
     */
    private static final String REPLY = "↪ ";
    /**
     * Marker for the forward header line, written by forwardBody. parse checks it before the reply
     * marker, so a forwarded reply keeps both headers in that order.
     */
    private static final String FORWARD = "↷ ";
    private static final Pattern URL =
            Pattern.compile("(?i)\\b(?:https?://|www\\.)[^\\s<>\"]+");

    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private ChatKit() {}

    /** Data tampilan satu pesan; raw = isi pesan mentah. */
    public static final class Msg {
        /**
         * Negative readState values mark a message still in flight or failed. editable refuses
         * both, and bubble shows a clock or a red mark for them.
         */
        public static final int SENDING = -2;
        public static final int FAILED = -3;

        /**
         * editable rejects ids that start with "out-", alongside the SENDING and FAILED states.
         */
        public String messageId = "";
        public String name = "", avatar = "", time = "";
        /**
         * mine flips alignment and colors, owner adds a badge in group chats, selected tints the
         * row with the accent, and saved shows a star.
         */
        public boolean mine, owner, selected, saved;
        public String raw = "";
        /** Waktu kirim, diurai lewat Strings.epoch. */
        public String at = "";
        /**
         * Any non-empty value shows the "Edited" label; the value itself is never parsed here.
         */
        public String editedAt = "";
        public String readAt = "";
        /** Terjemahan yang ditampilkan di bawah teks asli; kosong = tanpa terjemahan. */
        public String translation = "";
        /** View opsional yang ditumpuk tepat di bawah bubble. */
        public View below;
        /** -1 = tanpa indikator; -2 = mengirim; -3 = gagal kirim; 0 = belum dilihat; 1 = dilihat. */
        public int readState = -1;

        /**
         * Parses raw afresh on every call, so callers that need several fields should keep the
         * returned object.
         */
        public Parsed parsed() { return parse(raw); }
    }

    /**
     * Result of parse. Every field defaults to empty or 0, so callers can test them without null
     * checks.
     */
    public static final class Parsed {
        public String quoteName = "", quoteText = "";
        public String forwardedFrom = "";
        public String text = "";
        /** Id room voice dari baris <c>vertasplay://voice/&lt;roomId&gt;</c>; 0 = tidak ada. */
        public long voiceRoom;
        /**
         * A quote exists only when a non-empty name was found before ": "; a header without a name
         * stays in text.
         */
        public boolean hasQuote() { return !quoteName.isEmpty(); }
    }

    /**
     * Pesan undangan room voice: teks undangan lalu baris <c>vertasplay://voice/&lt;roomId&gt;</c>,
     * yang diurai parse ke <c>Parsed.voiceRoom</c>.
     */
    public static String voiceInvite(String roomName, long roomId) {
        // The link goes on its own line after the invite text, which parse's voice regex requires:
        // the link must start a line and end the body.
        return Strings.t("vc.invite.body", roomName) + "\n" + "vertasplay://voice/" + roomId;
    }

    /**
     * Bisa diedit: pesan sendiri yang sudah terkirim, bukan terusan atau undangan voice, dan
     * dikirim kurang dari 24 jam dikurangi satu menit yang lalu.
     */
    public static boolean editable(Msg m) {
        // Someone else's message, one still sending or failed, or one whose id starts with "out-"
        // is never editable.
        if (!m.mine || m.readState == Msg.FAILED || m.readState == Msg.SENDING
                || m.messageId.startsWith("out-")) return false;
        Parsed p = m.parsed();
        if (!p.forwardedFrom.isEmpty() || p.voiceRoom > 0) return false;
        // 24 hours minus one minute: 86,400,000 − 60,000 = 86,340,000 ms. A message sent 23 h 59 m
        // 30 s ago (86,370,000 ms) is already past the limit.
        final long EDIT_LIMIT = 24L * 60 * 60 * 1000 - 60_000;
        long at = Strings.epoch(m.at);
        // Requiring at > 0 means a send time that epoch maps to zero or below blocks editing,
        // rather than counting as a valid time.
        return at > 0 && System.currentTimeMillis() - at < EDIT_LIMIT;
    }

    /** Ganti hanya bagian teks, awalan terusan/kutipan tetap dipertahankan. */
    public static String editedBody(String oldRaw, String newText) {
        // parse strips only the forward and quote headers and the voice line, so p.text is
        // normally the tail of oldRaw after the headers.
        Parsed p = parse(oldRaw);
        // If p.text is not a suffix of oldRaw, the headers cannot be split off and the new text
        // replaces everything. This happens when a voice link followed the text or trim removed
        // trailing spaces.
        if (oldRaw == null || !oldRaw.endsWith(p.text)) return newText;
        // Keeps every character before the old text. For example, oldRaw "↪ name: q\nold" with
        // newText "new" yields "↪ name: q\nnew".
        return oldRaw.substring(0, oldRaw.length() - p.text.length()) + newText;
    }

    /** Urai isi mentah menjadi terusan, kutipan, room voice dan teks sisanya. */
    public static Parsed parse(String raw) {
        Parsed p = new Parsed();
        // Null becomes empty, so parse does not throw on null and returns a Parsed with empty
        // text.
        String s = raw == null ? "" : raw;
        // A forward header is recognised only when the body has a second line; a single-line body
        // that starts with the marker stays plain text.
        if (s.startsWith(FORWARD) && s.contains("\n")) {
            String header = s.substring(FORWARD.length(), s.indexOf('\n'));
            // Turns the localised "Forwarded from %s" template into its prefix, e.g. "Forwarded
            // from " in English, so the sender name is whatever follows it.
            String prefix = Strings.t("Diteruskan dari %s").replace("%s", "");
            p.forwardedFrom = header.startsWith(prefix) ? header.substring(prefix.length())
                    : header.replaceFirst("^[^ ]+ [^ ]+ ", "");
            // Everything after the first newline is the rest of the body, which may itself start
            // with a reply header.
            s = s.substring(s.indexOf('\n') + 1);
        }
        if (s.startsWith(REPLY) && s.contains("\n")) {
            String head = s.substring(REPLY.length(), s.indexOf('\n'));
            // Splits at the first ": ", which is why replyBody strips colons from names; a name
            // containing ": " would move the split.
            int colon = head.indexOf(": ");
            // colon > 0 requires a non-empty name; otherwise the marker and the line stay in the
            // text.
            if (colon > 0) {                                // "nama: kutipan"
                p.quoteName = head.substring(0, colon);
                p.quoteText = head.substring(colon + 2);
                s = s.substring(s.indexOf('\n') + 1);
            }
        }
        // The link must start the body or a line, and must end the body apart from trailing
        // whitespace. The limit of 15 digits keeps Long.parseLong well within the long range.
        Matcher vm = Pattern.compile("(?:^|\\n)vertasplay://voice/([0-9]{1,15})\\s*$").matcher(s);
        if (vm.find()) {
            p.voiceRoom = Long.parseLong(vm.group(1));
            // Cuts from the match start, which includes the preceding newline, then trims, so only
            // the invite text remains.
            s = s.substring(0, vm.start()).trim();
        }
        p.text = s;
        return p;
    }

    /**
     * Bubble dengan tema ChatTheme.get("polos").
     */
    public static View bubble(Context ctx, Msg m, boolean group, Actions actions) {
        return bubble(ctx, m, group, actions, ChatTheme.get("polos"));
    }

    /**
     * Bubble dengan warna dari tema yang diberikan.
     */
    public static View bubble(Context ctx, Msg m, boolean group, Actions actions, ChatTheme t) {
        // Outer row holding the optional avatar and the bubble. It is later wrapped in a SwipeRow,
        // so the view returned is not this row.
        LinearLayout row = Ui.pad(Ui.row(ctx), 12, 4, 12, 4);
        row.setGravity((m.mine ? Gravity.END : Gravity.START) | Gravity.TOP);
        if (!m.mine && group) {                                  // avatar hanya untuk pesan orang lain di grup
            ImageView av = Ui.avatar(ctx, m.avatar, null, m.name, 32);
            LinearLayout.LayoutParams lp = Ui.lp(Ui.dp(32), Ui.dp(32));
            lp.rightMargin = Ui.dp(8);
            lp.topMargin = Ui.dp(2);
            row.addView(av, lp);
        }
        LinearLayout box = Ui.pad(Ui.col(ctx), 12, 8, 12, 7);
        int bubbleColor = m.mine ? t.mineBg : t.otherBg;
        // Tema "polos" tanpa bayangan.
        box.setBackground(Ui.ripple(Ui.shape(bubbleColor, 14, 0, 0)));
        box.setElevation(Ui.dp("polos".equals(t.themeId) ? 0 : 0.8f));
        int fg = m.mine ? t.mineFg : t.otherFg;
        // sub is the muted secondary color for this side, used for the time, labels, forward
        // header and quote text.
        int sub = t.sub(m.mine);
        // Kecerahan bubble menentukan warna tautan, kutipan dan ikon agar tetap kontras.
        double lum = 0.299 * ((bubbleColor >> 16) & 0xff)
                + 0.587 * ((bubbleColor >> 8) & 0xff)
                + 0.114 * (bubbleColor & 0xff);
        // Weighted RGB luminance on a 0–255 scale. For example, a bubble of RGB (200, 200, 200)
        // gives 200 > 150, counts as light, and gets the darker link, translation and read-tick
        // colors.
        boolean lightBubble = lum > 150;
        // Text width cap: 76% of the screen width minus the box's 12dp + 12dp side padding. A 1080
        // px screen gives 820 px minus 24dp.
        int maxW = (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.76f) - Ui.dp(24);

        if (!m.mine && group) {                                 // nama pengirim
            LinearLayout nameRow = Ui.row(ctx);
            // The name row is added first, so it sits above the forward and quote headers.
            nameRow.addView(Ui.text(ctx, m.name, 13, fg, true));
            if (m.owner) {
                // "Owner" is passed literally, not through Strings.t, so it is not localised.
                TextView owner = Ui.badge(ctx, "Owner", Theme.TEXT);
                LinearLayout.LayoutParams lp = Ui.lp(Ui.WRAP, Ui.WRAP);
                lp.leftMargin = Ui.dp(6);
                nameRow.addView(owner, lp);
            }
            box.addView(nameRow);   // di atas terusan/kutipan
        }
        Parsed p = m.parsed();
        if (!p.forwardedFrom.isEmpty()) {                       // terusan sebelum kutipan
            // The header is rebuilt from the localised template and the parsed name, so it shows
            // in the viewer's language rather than as the stored line.
            TextView fw = Ui.text(ctx, FORWARD + Strings.t("Diteruskan dari %s", p.forwardedFrom),
                    12, sub, false);
            fw.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
            fw.setMaxWidth(maxW);
            box.addView(fw);
        }
        if (p.hasQuote()) {
            // Quote block: a bar in the text color beside a tinted box holding the name and up to
            // two lines of quoted text.
            LinearLayout q = Ui.pad(Ui.row(ctx), 0, 4, 0, 6);
            View bar = new View(ctx);
            bar.setBackgroundColor(fg);
            // A MATCH height lets the bar run the full height of the quote.
            q.addView(bar, Ui.lp(Ui.dp(3), Ui.MATCH));
            LinearLayout qb = Ui.pad(Ui.col(ctx), 8, 2, 8, 2);
            // Uses a darkening overlay on light bubbles and a lightening one on dark bubbles, so
            // the quote box stands apart either way.
            qb.setBackground(Ui.shape(lightBubble ? 0x12000000 : 0x22FFFFFF, 4, 0, 0));
            qb.addView(Ui.text(ctx, p.quoteName, 12, fg, true));
            TextView qt = Ui.text(ctx, p.quoteText, 13, sub, false);
            qt.setMaxLines(2);
            qt.setEllipsize(TextUtils.TruncateAt.END);
            // 20dp narrower than the body, to leave room for the 3dp bar and the box's 8dp side
            // paddings.
            qt.setMaxWidth(maxW - Ui.dp(20));
            qb.addView(qt);
            q.addView(qb);
            box.addView(q);
        }
        TextView body = Ui.text(ctx, p.text, 15, fg, false);
        body.setLineSpacing(0, 1.2f);
        body.setMaxWidth(maxW);
        // Tautan di-underline dan diwarnai; tautan di bawah jari saat ACTION_DOWN dicatat,
        // lalu klik bubble membuka menu tautan bila ada.
        List<Object[]> spans = new ArrayList<>();
        // linkify fills spans with {start, end, url} for each link; if the list stays empty, no
        // touch listener is attached.
        body.setText(linkify(p.text, lightBubble ? 0xFF0B57D0 : 0xFF8AB4F8, spans));
        // A one-element array, so the lambdas below can share and reset the link found at the last
        // touch-down.
        String[] downUrl = new String[1];
        // Returning false leaves the gesture to the bubble, so the click and long-click listeners
        // on box still run; this listener only remembers which link was under the finger.
        if (!spans.isEmpty()) body.setOnTouchListener((v, ev) -> {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
                downUrl[0] = urlAt(body, ev.getX(), ev.getY(), spans);
            return false;
        });
        box.addView(body);
        // Terjemahan: garis pemisah, label yang bisa diketuk untuk menyembunyikan, lalu teks terjemahan.
        if (!m.translation.isEmpty()) {
            View divT = new View(ctx);
            // Keeps the text color's RGB and replaces its alpha, giving a faint divider in the
            // same hue.
            divT.setBackgroundColor((fg & 0xFFFFFF) | 0x22000000);
            // At least one pixel tall, even if dp(1) rounds to 0.
            LinearLayout.LayoutParams dlp = Ui.lpw(Math.max(1, Ui.dp(1)));
            dlp.topMargin = Ui.dp(7);
            dlp.bottomMargin = Ui.dp(5);
            box.addView(divT, dlp);
            LinearLayout tlab = Ui.row(ctx);
            tlab.setGravity(Gravity.CENTER_VERTICAL);
            int tcol = lightBubble ? 0xFF1A73E8 : 0xFF8AB4F8;
            tlab.addView(Ui.icon(ctx, "translate", 13, tcol),
                    Ui.lp(Ui.dp(13), Ui.dp(13)));
            TextView tlabT = Ui.text(ctx, Strings.t("Terjemahan"), 12, tcol, true);
            tlabT.setPadding(Ui.dp(5), 0, 0, 0);
            tlab.addView(tlabT);
            tlab.setContentDescription(Strings.t("Sembunyikan terjemahan"));
            // Only the callback is invoked; the bubble does not change its own views here.
            tlab.setOnClickListener(v -> {
                if (actions != null) actions.hideTranslation(m);
            });
            box.addView(tlab);
            TextView tt = Ui.text(ctx, m.translation, 15, fg, false);
            tt.setLineSpacing(0, 1.2f);
            tt.setMaxWidth(maxW);
            tt.setPadding(0, Ui.dp(2), 0, 0);
            box.addView(tt);
        }
        if (p.voiceRoom > 0) {                                   // tombol "Gabung Voice" untuk undangan
            LinearLayout join = Ui.pad(Ui.row(ctx), 12, 8, 14, 8);
            join.setGravity(Gravity.CENTER_VERTICAL);
            join.setBackground(Ui.ripple(Ui.shape(0xFF23A55A, 18, 0, 0)));
            join.addView(Ui.icon(ctx, "mic", 18, 0xFFFFFFFF), Ui.lp(Ui.dp(18), Ui.dp(18)));
            TextView joinLbl = Ui.text(ctx, Strings.t("vc.invite.join"), 14, 0xFFFFFFFF, true);
            joinLbl.setPadding(Ui.dp(8), 0, 0, 0);
            join.addView(joinLbl);
            long rid = p.voiceRoom;
            // Without Actions the join button is still shown but does nothing.
            join.setOnClickListener(x -> {
                if (actions != null) actions.joinVoice(rid);
            });
            LinearLayout.LayoutParams jlp = Ui.lp(Ui.WRAP, Ui.WRAP);
            jlp.topMargin = Ui.dp(8);
            box.addView(join, jlp);
        }
        // Meta row: star, "Edited" label, time and at most one delivery indicator, aligned to the
        // end.
        LinearLayout meta = Ui.row(ctx);
        meta.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if (m.saved) {
            ImageView st = Ui.icon(ctx, "star", 12, sub);
            LinearLayout.LayoutParams slp = Ui.lp(Ui.dp(12), Ui.dp(12));
            slp.rightMargin = Ui.dp(4);
            meta.addView(st, slp);
        }   // bintang untuk pesan tersimpan
        if (!m.editedAt.isEmpty()) {   // label "Diedit"
            TextView ed = Ui.text(ctx, Strings.t("Diedit"), 11, sub, false);
            ed.setPadding(0, 0, Ui.dp(5), 0);
            meta.addView(ed);
        }
        meta.addView(Ui.text(ctx, m.time, 11, sub, false));
        // The three indicators are exclusive; readState -1, or any message that is not mine, shows
        // none.
        if (m.mine && m.readState == Msg.SENDING) {             // ikon jam: sedang dikirim
            ImageView clock = Ui.icon(ctx, "clock", 13, sub);
            clock.setContentDescription(Strings.t("Mengirim…"));
            LinearLayout.LayoutParams lp = Ui.lp(Ui.dp(13), Ui.dp(13));
            lp.leftMargin = Ui.dp(5);
            meta.addView(clock, lp);
        } else if (m.mine && m.readState == Msg.FAILED) {       // tanda "!" merah: gagal terkirim
            TextView fail = Ui.text(ctx, "!", 11, Color.WHITE, true);
            fail.setGravity(Gravity.CENTER);
            fail.setIncludeFontPadding(false);
            fail.setBackground(Ui.shape(Theme.DANGER, 8, 0, 0));
            fail.setContentDescription(Strings.t("Gagal terkirim"));
            LinearLayout.LayoutParams lp = Ui.lp(Ui.dp(16), Ui.dp(16));
            lp.leftMargin = Ui.dp(5);
            meta.addView(fail, lp);
        } else if (m.mine && m.readState >= 0) {
            boolean isRead = m.readState == 1;
            int tint = isRead ? (lightBubble ? 0xFF1E8E3E : 0xFF4ADE80) : sub;
            ImageView eye = Ui.icon(ctx, isRead ? "eye" : "eye_off", 14, tint);
            eye.setContentDescription(Strings.t(isRead ? "Dilihat" : "Belum dilihat"));
            LinearLayout.LayoutParams lp = Ui.lp(Ui.dp(14), Ui.dp(14));
            lp.leftMargin = Ui.dp(5);
            meta.addView(eye, lp);
        }
        box.addView(meta, Ui.lpw(Ui.WRAP));
        // Keeps a short bubble from shrinking below 70dp.
        box.setMinimumWidth(Ui.dp(70));
        // View tambahan ditumpuk di bawah bubble, sedikit menumpang ke atas dan ke kanan (clip dimatikan).
        View built;
        // With a below view, the bubble and the extra view are stacked in a column. Negative
        // margins pull the view 8dp up and 5dp to the right over the bubble's corner, and clipping
        // is turned off on both containers so the overlap is drawn.
        if (m.below != null) {
            LinearLayout stkBox = Ui.col(ctx);
            stkBox.setGravity(Gravity.END);
            stkBox.setClipChildren(false);
            stkBox.addView(box, new LinearLayout.LayoutParams(Ui.WRAP, Ui.WRAP));
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(Ui.WRAP, Ui.WRAP);
            mlp.topMargin = -Ui.dp(8);
            mlp.rightMargin = -Ui.dp(5);
            m.below.setElevation(Ui.dp(2));   // digambar di atas bubble
            stkBox.addView(m.below, mlp);
            row.setClipChildren(false);
            row.setClipToPadding(false);
            row.addView(stkBox, new LinearLayout.LayoutParams(Ui.WRAP, Ui.WRAP));
        } else {
            row.addView(box, new LinearLayout.LayoutParams(Ui.WRAP, Ui.WRAP));
        }
        box.setLongClickable(true);
        // A gesture that ends without a click (scrolled or swiped away) drops the recorded link.
        box.setOnTouchListener((v, ev) -> {
            if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) downUrl[0] = null;
            return false;
        });
        box.setOnLongClickListener(x -> {
            // A long press opens the message menu instead of the link menu, so the stored link is
            // discarded.
            downUrl[0] = null;
            x.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            if (actions != null) actions.menu(m);
            return true;
        });
        // Ketuk: mode pilih → menu; tautan → menu tautan; gagal kirim → failed.
        box.setOnClickListener(x -> {
            // The link is read and cleared first, so it applies to this one click only.
            String url = downUrl[0];
            downUrl[0] = null;
            // In selection mode a tap selects the message even when it lands on a link.
            if (actions != null && actions.selecting()) {
                actions.menu(m);
                return;
            }
            // url is non-null only when the touch-down landed on a linkified span.
            if (url != null) {
                linkMenu(ctx, url);
                return;
            }
            if (actions != null && m.readState == Msg.FAILED) actions.failed(m);
        });
        // Dimmed while sending, alongside the clock icon.
        if (m.readState == Msg.SENDING) box.setAlpha(0.75f);
        // SwipeRow becomes the parent of row and is the view returned.
        SwipeRow sr = new SwipeRow(ctx, row);
        if (actions != null) {
            // Swiping left past the trigger distance replies. With actions null, no handler is set
            // and SwipeRow passes all touches through.
            sr.onSwipe = () -> actions.reply(m);
            // Mode pilih: ketuk di mana pun pada baris = pilih pesan.
            if (actions.selecting()) sr.onTap = () -> actions.menu(m);
        }
        // Pesan terpilih diberi latar warna aksen tema yang transparan.
        if (m.selected) sr.setBackgroundColor((t.accent() & 0xFFFFFF) | 0x3D000000);
        return sr;
    }

    /**
     * Tumpukan avatar yang sudah melihat, tanpa padding; ketuk menjalankan onTap.
     */
    public static View seenStack(Context ctx, List<JSONObject> viewers, Runnable onTap) {
        // Forces mine=true, then removes the padding that seenRow added.
        View r = seenRow(ctx, viewers, true, onTap);
        r.setPadding(0, 0, 0, 0);
        return r;
    }

    /** Baris "dilihat" rata kanan. */
    public static View seenRow(Context ctx, List<JSONObject> viewers, Runnable onTap) {
        return seenRow(ctx, viewers, true, onTap);
    }

    /** Baris "dilihat": maksimal 4 avatar bertumpuk + "+N"; rata kanan bila mine, kiri bila tidak. */
    public static View seenRow(Context ctx, List<JSONObject> viewers, boolean mine, Runnable onTap) {
        LinearLayout l = Ui.pad(Ui.row(ctx), mine ? 12 : 54, 0, mine ? 13 : 12, 4);
        l.setGravity((mine ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        FrameLayout stack = new FrameLayout(ctx);
        // At most four avatars are drawn; the rest are counted in "+N".
        int shown = Math.min(4, viewers.size());
        // Iterates backwards, so viewers.get(0) is added last, drawn on top and placed rightmost.
        // Its left margin is (shown−1)×12dp, while the last shown viewer sits at 0.
        for (int i = shown - 1; i >= 0; i--) {
            JSONObject v = viewers.get(i);
            FrameLayout cell = new FrameLayout(ctx);
            // The 1.5dp padding around an oval in the background color forms a ring that separates
            // overlapping avatars.
            cell.setPadding(Ui.dp(1.5f), Ui.dp(1.5f), Ui.dp(1.5f), Ui.dp(1.5f));
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setColor(Theme.dark ? 0xFF1E1F22 : 0xFFFFFFFF);
            cell.setBackground(ring);
            cell.addView(Ui.avatar(ctx, v.optString("avatar", ""), null,
                    v.optString("name", "?"), 18), new FrameLayout.LayoutParams(Ui.dp(18), Ui.dp(18)));
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(Ui.dp(21), Ui.dp(21),
                    Gravity.CENTER_VERTICAL);
            clp.leftMargin = Ui.dp((shown - 1 - i) * 12);
            stack.addView(cell, clp);
        }
        // Width fits the overlap: 21dp for one cell plus 12dp for each further cell, so four
        // viewers give 57dp.
        l.addView(stack, Ui.lp(Ui.dp(21 + (shown - 1) * 12), Ui.dp(21)));
        if (viewers.size() > shown) {
            // For example, seven viewers show four avatars and "+3".
            TextView more = Ui.text(ctx, "+" + (viewers.size() - shown), 11.5f, Theme.MUTED, true);
            more.setPadding(Ui.dp(5), 0, 0, 0);
            l.addView(more);
        }
        // The accessibility description uses the full viewer count, not only the avatars shown.
        l.setContentDescription(Strings.t("pc.seen.title", viewers.size()));
        l.setOnClickListener(x -> onTap.run());
        return l;
    }

    /** Beri underline + warna pada tautan; setiap tautan dicatat ke out sebagai {awal, akhir, url}. */
    public static CharSequence linkify(String text, int color, List<Object[]> out) {
        // Null or empty text returns "" and adds nothing to out.
        if (text == null || text.isEmpty()) return "";
        SpannableString s = new SpannableString(text);
        Matcher m = URL.matcher(text);
        while (m.find()) {
            int a = m.start(), b = m.end();
            // Buang tanda baca/kurung penutup di ekor tautan.
            while (b > a && ".,;:!?)]}'\"".indexOf(text.charAt(b - 1)) >= 0) b--;
            // Skips the match when fewer than 5 characters remain after trimming.
            if (b - a < 5) continue;
            s.setSpan(new UnderlineSpan(), a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new ForegroundColorSpan(color), a, b,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Offsets refer to text, which is also what the TextView shows, so urlAt can compare
            // layout offsets directly.
            out.add(new Object[]{a, b, text.substring(a, b)});
        }
        return s;
    }

    /**
     * URL pada koordinat sentuh di dalam TextView, atau null bila bukan di atas tautan.
     */
    static String urlAt(TextView tv, float x, float y, List<Object[]> spans) {
        Layout l = tv.getLayout();
        if (l == null) return null;
        // Converts view coordinates into layout coordinates by removing the padding and adding any
        // scroll.
        int line = l.getLineForVertical((int) (y - tv.getTotalPaddingTop() + tv.getScrollY()));
        float tx = x - tv.getTotalPaddingLeft() + tv.getScrollX();
        // Di luar teks baris tersebut = bukan ketukan pada tautan.
        if (tx < l.getLineLeft(line) || tx > l.getLineRight(line)) return null;
        int off = l.getOffsetForHorizontal(line, tx);
        for (Object[] sp : spans) {
            // end is exclusive, matching the span range, and the first matching span wins.
            if (off >= (int) sp[0] && off < (int) sp[1]) return (String) sp[2];
        }
        return null;
    }

    /** Menu tautan: buka di browser atau salin. */
    public static void linkMenu(Context ctx, String url) {
        List<String> opt = new ArrayList<>();
        opt.add(Strings.t("Buka di browser"));
        opt.add(Strings.t("Salin tautan"));
        String open = url.regionMatches(true, 0, "http", 0, 4) ? url : "https://" + url;
        Ui.choose(ctx, url, opt, idx -> {
            // Index 0 is "Open in browser"; any other index copies the link.
            if (idx == 0) Ui.openUrl(ctx, open);
            else Ui.copy(ctx, "tautan", url);
        });
    }

    /** Chip pemisah hari di tengah. */
    public static View dayChip(Context ctx, String label, ChatTheme t) {
        LinearLayout row = Ui.row(ctx);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, Ui.dp(10), 0, Ui.dp(6));
        TextView chip = Ui.text(ctx, label, 12.5f, t.sub(false), true);
        chip.setPadding(Ui.dp(12), Ui.dp(5), Ui.dp(12), Ui.dp(5));
        chip.setBackground(Ui.shape(t.otherBg, 9, 0, 0));
        chip.setElevation(Ui.dp(1));
        row.addView(chip);
        return row;
    }

    /**
     * Chip jumlah pesan belum dibaca di atas pita selebar layar; diberi tag "unread-chip".
     */
    public static View unreadChip(Context ctx, int count, ChatTheme t) {
        LinearLayout row = Ui.row(ctx);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, Ui.dp(6), 0, Ui.dp(6));
        LinearLayout line = Ui.row(ctx);
        line.setGravity(Gravity.CENTER);
        line.setPadding(0, Ui.dp(4), 0, Ui.dp(4));
        // Full-width band using otherBg's RGB with its alpha replaced, so it shows
        // semi-transparent behind the opaque chip.
        line.setBackgroundColor((t.otherBg & 0xFFFFFF) | 0x8C000000);
        // Uses the singular key for exactly one, otherwise the plural template with the count; 5
        // gives "5 unread messages" in English.
        TextView chip = Ui.text(ctx, Strings.t(count == 1 ? "1 pesan belum dibaca"
                : "%d pesan belum dibaca", count), 12.5f, t.accent(), true);
        chip.setPadding(Ui.dp(14), Ui.dp(5), Ui.dp(14), Ui.dp(5));
        chip.setBackground(Ui.shape(t.otherBg, 12, 0, 0));
        line.addView(chip);
        row.addView(line, Ui.lpw(Ui.WRAP));
        // The tag lets code holding the message list find this chip with a tag lookup.
        row.setTag("unread-chip");
        return row;
    }

    /** Apakah scroll berada kurang dari 100dp dari bawah. */
    public static boolean nearBottom(ScrollView sv) {
        View c = sv.getChildCount() > 0 ? sv.getChildAt(0) : null;
        // An empty scroll view counts as at the bottom. For example, content bottom 2000, height
        // 1200 and scrollY 750 leave 50 px below the viewport, which is under 100dp.
        return c == null || c.getBottom() - (sv.getHeight() + sv.getScrollY()) < Ui.dp(100);
    }

    /** Gulir ke paling bawah setelah layout berikutnya. */
    public static void toBottom(ScrollView sv) {
        // Posted so it runs after the pending layout pass, when the child's new bottom is known.
        sv.post(() -> {
            View c = sv.getChildCount() > 0 ? sv.getChildAt(0) : null;
            // Math.max with 0 keeps content shorter than the viewport at the top.
            if (c != null) sv.scrollTo(0, Math.max(0, c.getBottom() - sv.getHeight()
                    + sv.getPaddingBottom()));
        });
    }

    /** Baris yang bisa digeser ke kiri untuk membalas (ikon petunjuk + getar saat melewati batas). */
    static final class SwipeRow extends FrameLayout {
        private final View inner;
        private final ImageView hint;
        /**
         * trigger is the drag distance (64dp) that arms the reply, max caps the translation at
         * 96dp, and slop is the system touch slop a move must exceed.
         */
        private final int trigger, max, slop;
        private float downX, downY;
        /**
         * dragging is set once a drag has started; fired is set once the trigger is crossed, so
         * haptic feedback happens once per gesture.
         */
        private boolean dragging, fired;
        private Runnable onSwipe, onTap;     // onTap = ketukan tanpa geser

        SwipeRow(Context ctx, View inner) {
            super(ctx);
            this.inner = inner;
            // Hint icon fixed at the end edge. It is added before inner, so inner draws over it,
            // and it is revealed as the row slides left.
            hint = Ui.icon(ctx, "reply", 22, Theme.MUTED);
            hint.setAlpha(0f);
            FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(Ui.dp(22), Ui.dp(22),
                    Gravity.END | Gravity.CENTER_VERTICAL);
            hp.rightMargin = Ui.dp(18);
            addView(hint, hp);
            addView(inner, new FrameLayout.LayoutParams(Ui.MATCH, Ui.WRAP));
            slop = ViewConfiguration.get(ctx).getScaledTouchSlop();
            trigger = Ui.dp(64);
            max = Ui.dp(96);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Without onSwipe the row never intercepts, so its children handle all touches.
            if (onSwipe == null) return false;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    // State is reset for each gesture. DOWN reaches onInterceptTouchEvent before
                    // onTouchEvent, so the DOWN case there does not reset these flags.
                    dragging = fired = false;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getX() - downX, dy = ev.getY() - downY;
                    // Takes over only for a leftward move beyond slop that is clearly horizontal
                    // (|dx| > 1.6·|dy|), so vertical scrolls stay with the scroll view. For
                    // example, dx −20 with dy 10 qualifies, but dx −20 with dy 15 does not.
                    if (!dragging && dx < -slop && Math.abs(dx) > Math.abs(dy) * 1.6f) {
                        dragging = true;
                        // Stops the scroll view from taking the rest of the gesture. Returning
                        // true sends ACTION_CANCEL to the children, which clears the bubble's
                        // stored link.
                        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (onSwipe == null) return false;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    // Claiming DOWN keeps later events coming here when no child consumed the
                    // gesture.
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = ev.getX() - downX;
                    // Mulai geser begitu melewati slop ke kiri, dan cegah parent mengambil alih sentuhan.
                    if (!dragging && dx < -slop) {
                        dragging = true;
                        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (!dragging) return true;
                    // The translation follows 75% of the finger and is clamped to [−max, 0], so
                    // drags to the right do nothing. For example, dx −100dp gives −75dp, past the
                    // 64dp trigger.
                    float tx = Math.max(-max, Math.min(0, dx * 0.75f));
                    inner.setTranslationX(tx);
                    // The hint fades in linearly: half visible at 32dp and fully visible from
                    // 64dp.
                    hint.setAlpha(Math.min(1f, -tx / (float) trigger));
                    // Haptic feedback fires once when crossing the trigger. Pulling back below the
                    // trigger does not clear fired, so releasing still replies.
                    if (!fired && -tx >= trigger) {
                        fired = true;
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // Replies only on UP after the trigger was crossed; CANCEL always snaps back
                    // without replying.
                    boolean go = dragging && fired && ev.getActionMasked() == MotionEvent.ACTION_UP;
                    // Ketukan tanpa geser menjalankan onTap.
                    if (!dragging && onTap != null && ev.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(ev.getX() - downX) < slop
                            && Math.abs(ev.getY() - downY) < slop) onTap.run();
                    dragging = false;
                    // Animates from the current offset back to 0 over 180 ms, fading the hint
                    // along with it.
                    ValueAnimator a = ValueAnimator.ofFloat(inner.getTranslationX(), 0f).setDuration(180);
                    a.addUpdateListener(u -> {
                        float v = (float) u.getAnimatedValue();
                        inner.setTranslationX(v);
                        hint.setAlpha(Math.min(1f, -v / (float) trigger));
                    });
                    a.start();
                    // The reply runs after the snap-back animation has started.
                    if (go) onSwipe.run();
                    return true;
                }
                default:
                    // Other actions are consumed so the gesture stays with this view.
                    return true;
            }
        }
    }

    /** Aksi yang dipicu dari bubble. */
    public interface Actions {
        /**
         * Called from the swipe-to-reply gesture on a bubble.
         */
        void reply(Msg m);

        /**
         * Called on long press, and on any tap while selecting() returns true.
         */
        void menu(Msg m);

        /** Mode pilih: ketukan pada pesan memanggil menu untuk memilih. */
        default boolean selecting() {
            // bubble reads this once while building, to set the row's tap handler, and again on
            // every bubble tap.
            return false;
        }

        /**
         * Ketuk tombol "Gabung Voice" pada undangan room voice.
         */
        default void joinVoice(long roomId) {
        }

        /** Ketuk pesan yang gagal terkirim. */
        default void failed(Msg m) {
        }

        /** Ketuk label terjemahan untuk menyembunyikannya. */
        default void hideTranslation(Msg m) {
        }
    }

    /**
     * Composer: kartu berisi bar balas/edit dan kolom teks, ditambah tombol kirim bulat.
     */
    public static final class Composer extends LinearLayout {
        public final EditText edit;
        private final LinearLayout card, replyBar;
        private final View replyLine;
        private final TextView replyName, replyText;
        private final FrameLayout send;
        private final ImageView sendIcon;
        private Runnable onSend;
        /**
         * A non-null editing stops draft saving and makes clearReply restore the saved draft.
         */
        private Msg replyTo, editing;   // editing = pesan yang sedang diedit
        /**
         * Stays null until draft() is called; it then names the Drafts entry used for saving and
         * restoring.
         */
        private String draftKey;

        public Composer(Context ctx, String hint, int maxLen) {
            super(ctx);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.BOTTOM);
            setPadding(Ui.dp(8), Ui.dp(4), Ui.dp(8), Ui.dp(8));

            card = Ui.col(ctx);
            card.setElevation(Ui.dp(1.5f));
            // Bar balas/edit dengan tombol tutup.
            replyBar = Ui.row(ctx);
            replyBar.setPadding(Ui.dp(8), Ui.dp(6), Ui.dp(2), Ui.dp(6));
            replyLine = new View(ctx);
            // Accent bar at the left of the reply bar; theme() sets its color.
            replyBar.addView(replyLine, Ui.lp(Ui.dp(3), Ui.dp(34)));
            LinearLayout rtext = Ui.col(ctx);
            rtext.setPadding(Ui.dp(10), 0, 0, 0);
            replyName = Ui.text(ctx, "", 13, Theme.TEXT, true);
            replyText = Ui.text(ctx, "", 13, Theme.MUTED, false);
            replyText.setSingleLine(true);
            replyText.setEllipsize(TextUtils.TruncateAt.END);
            rtext.addView(replyName);
            rtext.addView(replyText);
            replyBar.addView(rtext, Ui.weight(1));
            // The close button cancels a reply or an edit through clearReply.
            replyBar.addView(Ui.iconButton(ctx, "close", Strings.t("Batal"),
                    this::clearReply));
            replyBar.setVisibility(GONE);
            LinearLayout.LayoutParams rlp = Ui.lpw(Ui.WRAP);
            rlp.setMargins(Ui.dp(6), Ui.dp(6), Ui.dp(6), 0);
            card.addView(replyBar, rlp);

            edit = new EditText(ctx);
            edit.setHint(hint);
            edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            edit.setMaxLines(6);   // kartu tumbuh ke atas hingga batas ini
            // Height is capped at 140dp as well as six lines; whichever limit is reached first
            // stops the growth.
            edit.setMaxHeight(Ui.dp(140));
            edit.setMinHeight(Ui.dp(48));
            edit.setPadding(Ui.dp(18), Ui.dp(12), Ui.dp(18), Ui.dp(12));
            edit.setBackground(null);
            // TextView applies input filters in setText as well, so restored drafts and edited
            // text are also cut to maxLen.
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
            card.addView(edit, Ui.lpw(Ui.WRAP));
            addView(card, Ui.weight(1));

            send = new FrameLayout(ctx);
            send.setElevation(Ui.dp(1.5f));
            send.setContentDescription(Strings.t("Kirim"));
            sendIcon = new ImageView(ctx);
            send.addView(sendIcon, new FrameLayout.LayoutParams(Ui.dp(22), Ui.dp(22), Gravity.CENTER));
            LinearLayout.LayoutParams slp = Ui.lp(Ui.dp(48), Ui.dp(48));
            slp.leftMargin = Ui.dp(6);
            addView(send, slp);
            // A tap runs onSend if one is set; the callback does the actual sending.
            Ui.clickable(send, () -> {
                if (onSend != null) onSend.run();
            });
            // Must run last, because theme() writes to card, edit, replyBar, send and sendIcon,
            // all created above.
            theme(null);   // warna awal
        }

        /**
         * Terapkan warna tema; null = warna bawaan aplikasi.
         */
        public Composer theme(ChatTheme t) {
            // Null falls back to the app Theme colors, with the card color chosen by Theme.dark.
            int cardColor = t == null ? (Theme.dark ? 0xFF1F1F1F : 0xFFFFFFFF) : t.otherBg;
            int onCard = t == null ? Theme.TEXT : t.otherFg;
            int acc = t == null ? Theme.PRIMARY : t.accent();
            int onAcc = t == null ? Theme.ON_PRIMARY : t.onAccent();
            card.setBackground(Ui.shape(cardColor, 24, 0, 0));
            edit.setTextColor(onCard);
            // Hint and reply text reuse the card foreground's RGB with a lower alpha, so they
            // follow the theme's text hue.
            edit.setHintTextColor((onCard & 0xFFFFFF) | 0x88000000);
            replyBar.setBackground(Ui.shape((onCard & 0xFFFFFF) | 0x12000000, 14, 0, 0));
            replyLine.setBackgroundColor(acc);
            replyName.setTextColor(acc);
            replyText.setTextColor((onCard & 0xFFFFFF) | 0xAA000000);
            GradientDrawable oval = new GradientDrawable();
            oval.setShape(GradientDrawable.OVAL);
            oval.setColor(acc);
            send.setBackground(Ui.ripple(oval));
            // The icon is fetched again on each theme call so it is tinted with onAcc.
            sendIcon.setImageDrawable(Icons.get(getContext(), "send", onAcc));
            return this;
        }

        /**
         * Aksi saat tombol kirim diketuk.
         */
        public void onSend(Runnable r) {
            onSend = r;
        }

        /**
         * Aktifkan draf per kunci: isi kolom dari Drafts bila masih kosong, dan simpan setiap
         * perubahan teks ke Drafts selama tidak sedang mengedit pesan.
         */
        public Composer draft(String key) {
            draftKey = key;
            // Restores only into an empty field, so text already typed is not overwritten.
            if (edit.getText().length() == 0) {
                String d = Drafts.get(key);
                if (!d.isEmpty()) {
                    edit.setText(d);
                    edit.setSelection(d.length());
                }
            }
            // Each call registers one more watcher on edit.
            edit.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int i, int c, int a) {
                }

                public void onTextChanged(CharSequence s, int i, int b, int c) {
                }

                public void afterTextChanged(Editable s) {
                    // Teks edit pesan tidak disimpan sebagai draf.
                    if (editing == null && draftKey != null)
                        Drafts.put(draftKey, s.toString());
                }
            });
            return this;
        }

        public String text() {
            return edit.getText().toString().trim();
        }

        /**
         * Kosongkan kolom dan bar balas setelah kirim, lalu fokus kembali ke kolom.
         */
        public void clear() {
            // If an edit was active, editing is still set at this point, so clearing the text is
            // not saved; clearReply then restores the saved draft. After a normal send, the empty
            // text is saved and the draft is cleared.
            edit.setText("");
            clearReply();
            edit.requestFocus();
        }

        /** Nonaktifkan dan pudarkan tombol kirim selama pengiriman. */
        public void busy(boolean on) {
            send.setEnabled(!on);
            send.setAlpha(on ? 0.4f : 1f);
        }

        /**
         * Tampilkan bar balas untuk pesan m dan buka keyboard.
         */
        public void setReply(Msg m) {
            replyTo = m;
            // Own messages are labelled "You" rather than with a name.
            replyName.setText(Strings.t("Membalas %s", m.mine ? Strings.t("Kamu") : m.name));
            // Newlines are flattened so the single-line preview ellipsizes cleanly.
            replyText.setText(m.parsed().text.replace('\n', ' '));
            replyBar.setVisibility(VISIBLE);
            edit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(edit, 0);
        }

        public void clearReply() {
            // Read before resetting, so the draft is restored only when leaving edit mode;
            // cancelling a plain reply keeps the typed text.
            boolean wasEdit = editing != null;
            replyTo = null;
            editing = null;
            replyBar.setVisibility(GONE);
            // Batal edit: kembalikan isi draf tersimpan.
            if (wasEdit) {
                String d = draftKey == null ? "" : Drafts.get(draftKey);
                edit.setText(d);
                edit.setSelection(d.length());
            }
        }

        public Msg replyTo() {
            return replyTo;
        }

        /**
         * Mode edit: bar menampilkan pesan yang diedit dan kolom diisi teksnya.
         */
        public void setEdit(Msg m) {
            replyTo = null;
            // Assigned before setText, so the draft watcher ignores the message text placed in the
            // field.
            editing = m;
            replyName.setText("✎ " + Strings.t("Edit pesan"));
            replyText.setText(m.parsed().text.replace('\n', ' '));
            replyBar.setVisibility(VISIBLE);
            // Only the plain text goes into the field; editedBody can put the forward and quote
            // headers back around the new text.
            String body = m.parsed().text;
            edit.setText(body);
            edit.setSelection(body.length());
            edit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(edit, 0);
        }

        public Msg editing() {
            return editing;
        }

        /**
         * Isi yang dikirim: teks, diawali baris kutipan bila sedang membalas.
         */
        public String body() {
            String t = text();
            // While editing, replyTo is null, so the edited text comes back without a quote line.
            return replyTo == null ? t : ChatKit.replyBody(replyTo, t);
        }
    }

    /** Isi balasan: baris "↪ nama: kutipan" (kutipan maks. 80 karakter) lalu teks. */
    public static String replyBody(Msg quoted, String body) {
        // The quote uses only the parsed text, so nested quote and forward headers are not
        // repeated.
        String qt = quoted.parsed().text.replace('\n', ' ').trim();
        // Text longer than 80 characters becomes 79 characters plus "…", 80 in total.
        if (qt.length() > 80) qt = qt.substring(0, 79) + "…";
        // Buang ":" dari nama agar pemisah ": " tetap terurai dengan benar.
        String who = quoted.name.replace(":", "").trim();
        // An empty name becomes "?", because parse needs a non-empty name before ": " to recognise
        // the quote.
        return REPLY + (who.isEmpty() ? "?" : who) + ": " + qt + "\n" + body;
    }

    /** Isi terusan: baris "↷ Diteruskan dari nama" lalu teks asli. */
    public static String forwardBody(Msg m) {
        // Only the parsed text is carried over, so earlier forward headers are replaced by one
        // naming this message's sender. Newlines in the name are flattened because parse reads the
        // header only up to the first newline.
        return FORWARD + Strings.t("Diteruskan dari %s",
                m.name.replace("\n", " ").trim()) + "\n" + m.parsed().text;
    }

    /**
     * Bagikan teks lewat pemilih aplikasi sistem (FLAG_ACTIVITY_NEW_TASK).
     */
    public static void shareToApps(Context ctx, String body) {
        // A plain-text send intent wrapped in a chooser; the null title leaves the system's
        // default chooser title.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body);
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the chooser.
        ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
