/*
 * Shows the moderation channel. It lists ban and unban entries from the boot data in a red embed,
 * with a shortcut bar below that leads to the user's own appeals. build takes the base layout,
 * applies the "ban" wallpaper, and appends a divider and a clickable pill. fill marks the newest
 * entry as seen, then lists at most twelve entries.
 */
package id.my.vertasplay.app.community;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.core.Strings;
import id.my.vertasplay.app.ui.BootScreen;
import id.my.vertasplay.app.ui.ChannelWallpaper;
import id.my.vertasplay.app.ui.Navigator;
import id.my.vertasplay.app.ui.Parts;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ruang moderasi: pengumuman ban/unban. */
public class ModerationScreen extends BootScreen {

    static {
        Strings.addAll(
            "mod.head.ban",   "Pemain Diban", "Player Banned",
            "mod.head.unban", "Ban Dicabut", "Ban Lifted",
            "mod.reason",     "Alasan: %s", "Reason: %s"
        );
    }

    @Override protected String title() { return t("ch.moderation"); }

    @Override protected View build(Context ctx) {
        View root = super.build(ctx);
        ChannelWallpaper.apply(root, "ban");
        // Pintasan ke daftar banding milik pengguna, di bawah daftar moderasi.
        LinearLayout v = (LinearLayout) root;
        LinearLayout bar = Ui.pad(Ui.col(ctx), 16, 10, 16, 12);
        bar.setBackgroundColor(Theme.BG);

        // Satu baris — ikon perisai, judul, panah ke banding.
        int accent = 0xFF5865F2;
        LinearLayout pill = Ui.row(ctx);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(14), Ui.dp(14));
        pill.setBackground(Ui.shape(accent, 14, 0, 0));
        pill.setElevation(Ui.dp(3));

        // Lingkaran ikon di kiri.
        FrameLayout iconWrap = new FrameLayout(ctx);
        iconWrap.setBackground(Ui.shape(0x33FFFFFF, 16, 0, 0));
        View shield = Ui.icon(ctx, "shield", 18, -1);
        iconWrap.addView(shield, new FrameLayout.LayoutParams(
            Ui.dp(18), Ui.dp(18), Gravity.CENTER));
        pill.addView(iconWrap, Ui.lp(Ui.dp(32), Ui.dp(32)));

        // A colour of -1 is the ARGB int 0xFFFFFFFF, which is opaque white.
        TextView appeal = Ui.text(ctx, t("mod.mine"), 16, -1, true);
        appeal.setPadding(Ui.dp(12), 0, 0, 0);
        pill.addView(appeal, Ui.weight(1));

        pill.addView(Ui.icon(ctx, "chevron_right", 18, -1),
            Ui.lp(Ui.dp(18), Ui.dp(18)));
        // The pill is a row of several views with one click handler, so this gives screen readers
        // a single label for it.
        pill.setContentDescription(t("mod.mine"));
        Ui.clickable(pill, () -> Navigator.openInTab(4, "account/appeals", null));
        bar.addView(pill, Ui.lpw(Ui.WRAP));
        v.addView(Ui.divider(ctx));
        v.addView(bar, Ui.lpw(Ui.WRAP));
        return root;
    }

    @Override protected void fill(Context ctx, LinearLayout box) {
        // Tandai entri terbaru sebagai sudah dilihat.
        JSONArray entries = Json.arr(AppState.boot(), "moderation");
        // Uses the largest id rather than the first entry's, so the entries need not be in any
        // order. Ids 7, 12 and 9 mark 12. An empty list marks 0.
        long newest = 0;
        for (int i = 0; i < entries.length(); i++)
            newest = Math.max(newest, entries.optJSONObject(i).optLong("id"));
        ChannelState.markSeen("moderation", newest);

        Parts.Embed e = Parts.embed(ctx, Parts.EMBED_RED);
        e.body.addView(Parts.embedHead(ctx, "🛡️ " + t("ch.moderation")));
        e.body.addView(Ui.small(ctx, t("mod.notice")));

        List<JSONObject> all = Json.list(Json.arr(AppState.boot(), "moderation"));
        e.body.addView(Parts.separator(ctx));
        if (all.isEmpty()) {
            TextView muted = Ui.text(ctx, t("mod.empty"), 14, Theme.MUTED, false);
            muted.setGravity(Gravity.CENTER);
            muted.setPadding(0, Ui.dp(10), 0, Ui.dp(10));
            e.body.addView(muted, Ui.lpw(Ui.WRAP));
        }
        // One separator is added before the list, so separators between entries start at the
        // second one. Entries beyond the twelfth are not shown.
        for (int i = 0; i < Math.min(12, all.size()); i++) {
            JSONObject m = all.get(i);
            // Any action other than "ban" is drawn as a green UNBAN tag.
            boolean ban = "ban".equals(Json.str(m, "action"));
            if (i > 0) e.body.addView(Parts.separator(ctx));

            LinearLayout line = Ui.row(ctx);
            line.setGravity(Gravity.CENTER_VERTICAL);
            TextView tag = Ui.text(ctx, ban ? "BAN" : "UNBAN", 11, 0xFFFFFFFF, true);
            tag.setPadding(Ui.dp(8), Ui.dp(2), Ui.dp(8), Ui.dp(2));
            tag.setBackground(Ui.shape(ban ? 0xFFED4245 : 0xFF23A55A, 6, 0, 0));
            line.addView(tag);
            TextView who = Ui.text(ctx, Json.str(m, "gamertag"), 15.5f, Theme.TEXT, true);
            who.setPadding(Ui.dp(10), 0, 0, 0);
            line.addView(who, Ui.weight(1));
            e.body.addView(line);

            // The reason line appears only when the entry has a reason key.
            if (Json.has(m, "reason")) {
                TextView reason = Ui.text(ctx, Json.str(m, "reason"), 14.5f, Theme.TEXT, false);
                reason.setPadding(0, Ui.dp(6), 0, 0);
                e.body.addView(reason);
            }
            // created_at is passed to Strings.when as the raw JSON value, without being converted
            // to a number or string first.
            TextView when = Ui.small(ctx, Strings.when(m.opt("created_at")));
            when.setPadding(0, Ui.dp(4), 0, 0);
            e.body.addView(when);
        }
        Ui.add(box, e.view, 4);
    }
}
