package id.my.vertasplay.app.community;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.R;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Prefs;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.BootScreen;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Tour;
import id.my.vertasplay.app.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Daftar channel komunitas (akar tab Komunitas): dua kelompok channel, angka biru untuk kabar
 * yang belum dilihat, tahan channel untuk membisukan notifikasinya, dan kartu ajakan menambah
 * email. Tiap baris bertanda {@code ch:<kunci>} supaya panduan aplikasi bisa menyorotnya.
 */
public class DirectoryScreen extends BootScreen {

    static {
        Strings.addAll(
            "dir.mute.title", "Notifikasi %s", "%s notifications",
            "dir.mute.1h", "Bisukan 1 jam", "Mute for 1 hour",
            "dir.mute.8h", "Bisukan 8 jam", "Mute for 8 hours",
            "dir.mute.week", "Bisukan 1 minggu", "Mute for 1 week",
            "dir.mute.ever", "Bisukan sampai dinyalakan lagi", "Mute until I turn it back on",
            "dir.unmute", "Nyalakan notifikasi", "Unmute notifications",
            "dir.muted", "Notifikasi channel dibisukan.", "Channel notifications muted.",
            "dir.unmuted", "Notifikasi channel dinyalakan lagi.", "Channel notifications back on.",
            "dir.muted.mark", "Dibisukan", "Muted");
    }

    /** {judul, rute, ikon}: kelompok informasi server. */
    private static final Object[][] INFO = {
        {"ch.phone", "community/phone", R.drawable.ch_phone},
        {"ch.announcements", "community/announcements", R.drawable.ch_announce},
        {"ch.moderation", "community/moderation", R.drawable.ch_siren},
        {"ch.rules", "rules", R.drawable.ch_rules},
    };

    /** Kelompok komunitas. */
    private static final Object[][] COMMUNITY = {
        {"ch.join", "community/join", R.drawable.ch_inbox},
        {"ch.players", "community/players", R.drawable.ch_players},
        {"ch.chat", "community/chat", R.drawable.ch_chat},
        {"ch.report", "community/report", R.drawable.ch_report},
        {"ch.donations", "community/donations", R.drawable.ch_card},
    };

    @Override protected String title() { return t("Komunitas"); }

    @Override protected boolean back() { return false; }

    @Override
    public void onShow() {
        super.onShow();
        // First run after sign-up: the tour starts once the state (the greeting's name) and the
        // channel rows are on screen.
        if (Tour.pending) {
            Tour.pending = false;
            AppState.refresh(Tour::start);
        }
    }

    @Override
    protected void fill(Context c, LinearLayout body) {
        body.setPadding(0, Ui.dp(4), 0, Ui.dp(28));

        TextView sub = Ui.muted(c, t("dir.sub"));
        sub.setPadding(Ui.dp(20), 0, Ui.dp(20), Ui.dp(8));
        body.addView(sub);

        emailPrompt(c, body);

        body.addView(channel(c, "Mulai di sini", "community/home", R.drawable.ch_news));
        group(c, body, t("grp.info"), INFO);
        group(c, body, t("grp.community"), COMMUNITY);

        TextView foot = Ui.small(c, t("dir.foot"));
        foot.setGravity(Gravity.CENTER);
        foot.setPadding(Ui.dp(20), Ui.dp(24), Ui.dp(20), 0);
        body.addView(foot, Ui.lpw(Ui.WRAP));
    }

    private void group(Context c, LinearLayout body, String title, Object[][] rows) {
        TextView head = Ui.text(c, title, 13, Theme.MUTED, true);
        head.setPadding(Ui.dp(20), Ui.dp(18), Ui.dp(20), Ui.dp(4));
        body.addView(head);
        for (Object[] r : rows) body.addView(channel(c, (String) r[0], (String) r[1], (Integer) r[2]));
    }

    /** Satu baris channel: ikon, nama, angka biru atau tanda bisu; tahan untuk membisukan. */
    private LinearLayout channel(Context c, String titleKey, String route, int icon) {
        String key = ChannelState.keyOf(route);
        String name = t(titleKey);
        LinearLayout row = Ui.pad(Ui.row(c), 20, 10, 20, 10);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(Ui.dp(52));
        row.setTag("ch:" + key);

        ImageView ic = new ImageView(c);
        ic.setImageResource(icon);
        ic.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams il = Ui.lp(Ui.dp(26), Ui.dp(26));
        il.rightMargin = Ui.dp(16);
        row.addView(ic, il);

        TextView label = Ui.text(c, name, 16, Theme.TEXT, false);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(label, Ui.weight(1));

        if (ChannelState.muted(key)) {
            ImageView off = Ui.icon(c, "bell_off", 16, Theme.MUTED);
            off.setContentDescription(t("dir.muted.mark"));
            LinearLayout.LayoutParams ml = Ui.lp(Ui.dp(16), Ui.dp(16));
            ml.leftMargin = Ui.dp(8);
            row.addView(off, ml);
        }
        int unread = unread(key);
        if (unread > 0) {
            TextView n = Ui.text(c, unread > 99 ? "99+" : String.valueOf(unread), 11, 0xFFFFFFFF, true);
            n.setGravity(Gravity.CENTER);
            n.setMinWidth(Ui.dp(20));
            n.setPadding(Ui.dp(6), Ui.dp(1), Ui.dp(6), Ui.dp(2));
            n.setBackground(Ui.shape(Theme.dark ? 0xFF3B82F6 : 0xFF2563EB, 10, 0, 0));
            LinearLayout.LayoutParams nl = Ui.lp(Ui.WRAP, Ui.WRAP);
            nl.leftMargin = Ui.dp(8);
            row.addView(n, nl);
        }

        Ui.clickable(row, () -> open(route));
        row.setOnLongClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            muteMenu(key, name);
            return true;
        });
        return row;
    }

    /** Jumlah kabar lebih baru dari yang terakhir dilihat; hanya channel ber-id di bootstrap. */
    private static int unread(String key) {
        String list = "announcements".equals(key) ? "announcements"
            : "moderation".equals(key) ? "moderation" : null;
        if (list == null || AppState.userId() == 0) return 0;
        List<JSONObject> items = Json.list(Json.arr(AppState.boot(), list));
        long newest = 0;
        for (JSONObject o : items) newest = Math.max(newest, Json.num(o, "id"));
        // First sight of a channel: what is already there counts as seen.
        long seen = ChannelState.seenOrInit(key, newest);
        int n = 0;
        for (JSONObject o : items) if (Json.num(o, "id") > seen) n++;
        return n;
    }

    private void muteMenu(String key, String name) {
        List<String> items = new ArrayList<>();
        List<Long> until = new ArrayList<>();
        long now = System.currentTimeMillis();
        if (ChannelState.muted(key)) {
            items.add(t("dir.unmute"));
            until.add(0L);
        } else {
            items.add(t("dir.mute.1h"));    until.add(now + 3_600_000L);
            items.add(t("dir.mute.8h"));    until.add(now + 8 * 3_600_000L);
            items.add(t("dir.mute.week"));  until.add(now + 7 * 86_400_000L);
            items.add(t("dir.mute.ever"));  until.add(ChannelState.FOREVER);
        }
        Ui.choose(ctx(), t("dir.mute.title", name), items, i -> {
            long u = until.get(i);
            ChannelState.mute(key, u);
            Ui.snack(t(u == 0 ? "dir.unmuted" : "dir.muted"));
            redraw();
        });
    }

    /** Kartu ajakan menambah email, selama akun belum punya email dan belum ditunda. */
    private void emailPrompt(Context c, LinearLayout body) {
        JSONObject u = AppState.user();
        if (u == null || Json.has(u, "email")) return;
        String later = "email_prompt_later_" + AppState.userId();
        if (Prefs.bool(later, false)) return;

        LinearLayout card = Ui.soft(c);
        card.addView(Ui.h3(c, t("email.prompt.title")));
        TextView txt = Ui.muted(c, t("email.prompt.body"));
        txt.setPadding(0, Ui.dp(4), 0, 0);
        card.addView(txt);
        LinearLayout btns = Ui.row(c);
        btns.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        btns.addView(Ui.flat(c, t("Nanti"), () -> { Prefs.putBool(later, true); redraw(); }));
        LinearLayout.LayoutParams gl = Ui.lp(Ui.WRAP, Ui.WRAP);
        gl.leftMargin = Ui.dp(8);
        btns.addView(Ui.primary(c, t("email.prompt.go"),
            () -> Navigator.openInTab(4, "account/email", null)), gl);
        Ui.add(card, btns, 12);

        LinearLayout.LayoutParams lp = Ui.lpw(Ui.WRAP);
        Ui.margins(lp, 16, 4, 16, 8);
        body.addView(card, lp);
    }
}
