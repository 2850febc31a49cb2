package id.my.vertasplay.app.voice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.vertasplay.app.VoiceLevels;
import id.my.vertasplay.app.core.AppState;
import id.my.vertasplay.app.core.Json;
import id.my.vertasplay.app.messages.Contacts;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

import java.util.List;

import org.json.JSONObject;

/** Panggung ruang suara bergaya video call: tiap peserta jadi satu kotak berisi avatar besar,
 * namanya, indikator status, equalizer suara, dan cincin hijau saat sedang bicara. */
final class RoomStage
{

    private RoomStage() {}

    /** Dipanggil saat kotak peserta diketuk. */
    interface OnMember
    {
        void pick(JSONObject u);
    }

    // Palet kartu tetap per peserta: LIGHT untuk mode terang, DARK untuk mode gelap dan tampilan lebar.
    private static final int[] LIGHT = {0xFFDDE9FF, 0xFFE2F4E7, 0xFFFFEFD9, 0xFFFDE3E0, 0xFFEDE5FC, 0xFFDDF2F1, 0xFFFFF4D1, 0xFFFBE2EF};
    private static final int[] DARK = {0xFF1D2B45, 0xFF1B3324, 0xFF3A2C17, 0xFF3D201D, 0xFF2D2342, 0xFF17302F, 0xFF3A3317, 0xFF3A1E2C};

    static View grid(Context c, List<JSONObject> ppl, long self, OnMember member)
    {
        return grid(c, ppl, self, member, false);
    }

    /** {@code wide}: hingga dua peserta ditumpuk satu per baris dengan kotak lebih tinggi;
     * lebih dari dua peserta tetap dua kolom. */
    static View grid(Context c, List<JSONObject> ppl, long self, OnMember member, boolean wide)
    {
        LinearLayout all = Ui.col(c);
        // per is the number of tiles in a row. Wide layouts with at most two people get one tile
        // per row, and everything else gets two.
        int total = ppl.size(), per = wide && total <= 2 ? 1 : 2;
        // In wide mode, 1 person gets 360dp, 2 get 250dp and more get 190dp. Narrow mode always
        // gets 132dp, except that a lone single tile is raised to 168dp below.
        int tileH = wide ? total == 1 ? 360 : total == 2 ? 250 : 190 : 132;
        for (int i = 0; i < total; i += per)
        {
            LinearLayout row = Ui.row(c);
            // A tile is alone when it is the last of an odd count. For example, with 3 people the
            // second row holds one tile stretched across the full width.
            boolean alone = per == 1 || i + 1 >= total;
            row.addView(tile(c, ppl.get(i), self, alone, member, wide), new LinearLayout.LayoutParams(0, Ui.dp(!wide && alone && total == 1 ? 168 : tileH), 1));
            if (!alone)
            {
                row.addView(new View(c), Ui.lp(Ui.dp(10), 1));
                row.addView(tile(c, ppl.get(i + 1), self, false, member, wide), new LinearLayout.LayoutParams(0, Ui.dp(tileH), 1));
            }
            LinearLayout.LayoutParams lp = Ui.lpw(Ui.WRAP);
            if (i > 0)
                lp.topMargin = Ui.dp(10);
            all.addView(row, lp);
        }
        return all;
    }

    /** Avatar peserta. Untuk diri sendiri dan kontak, foto terbaru diambil dari profil/kontak. */
    static ImageView avatar(Context c, JSONObject u, long self, int dp)
    {
        long uid = u.optLong("id");
        String av = "", v = null;
        // For the user's own tile, the profile avatar is used with updated_at as its version.
        // Contacts have no version. The avatar from u is the fallback when neither source gives
        // one.
        if (uid == self)
        {
            JSONObject me = AppState.user();
            if (me != null)
            {
                av = Json.str(me, "avatar");
                v = Json.str(me, "updated_at");
            }
        }
        else
        {
            JSONObject contact = Contacts.find(uid);
            if (contact != null)
                av = Json.str(contact, "avatar");
        }
        if (av.isEmpty())
            av = Json.str(u, "avatar");
        return Ui.avatar(c, av, v, Json.str(u, "name"), dp);
    }

    private static View tile(Context c, JSONObject u, long self, boolean alone, OnMember member, boolean wide)
    {
        long uid = u.optLong("id");
        boolean isSelf = uid == self;

        // Pilih kelompok warna berdasarkan id supaya kartu yang sama tetap memakai warna yang sama.
        int pick = (int) (Math.abs(uid) % LIGHT.length);
        Tile cell = new Tile(c, uid, isSelf);
        // Wide layouts always use the dark palette, whatever the theme.
        cell.setBackground(Ui.shape(!wide && !Theme.dark ? LIGHT[pick] : DARK[pick], wide ? 18 : 14, 0, 0));

        // Avatar besar di tengah.
        String name = Json.str(u, "name");
        int avSize = wide ? 96 : 64;
        ImageView av = avatar(c, u, self, avSize);
        FrameLayout.LayoutParams avLp = new FrameLayout.LayoutParams(Ui.dp(avSize), Ui.dp(avSize), Gravity.CENTER);
        avLp.bottomMargin = Ui.dp(10);
        cell.addView(av, avLp);
        cell.avatar = av; // cincin pembicara juga digambar mengelilingi avatar

        // Strip bawah: ikon status bareng nama, mirip tile video call.
        LinearLayout strip = Ui.row(c);
        strip.setPadding(Ui.dp(8), Ui.dp(3), Ui.dp(8), Ui.dp(3));
        strip.setBackground(Ui.shape(0x99000000, 10, 0, 0));
        if (Json.bool(u, "muted"))
        {
            strip.addView(Ui.icon(c, "mic_off", 13, 0xFFFF8A80), Ui.lp(Ui.dp(13), Ui.dp(13)));
            strip.addView(new View(c), Ui.lp(Ui.dp(4), 1));
        }
        if (Json.bool(u, "deafened"))
        {
            strip.addView(Ui.icon(c, "headphones_off", 13, 0xFFFF8A80), Ui.lp(Ui.dp(13), Ui.dp(13)));
            strip.addView(new View(c), Ui.lp(Ui.dp(4), 1));
        }
        TextView nm = Ui.text(c, name, 12f, -1, isSelf);
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        nm.setMaxWidth(Ui.dp(alone ? 260 : 110)); // kotak sendirian di barisnya: nama lebih panjang muat
        strip.addView(nm);

        FrameLayout.LayoutParams stripLp = new FrameLayout.LayoutParams(Ui.WRAP, Ui.WRAP, Gravity.START | Gravity.BOTTOM);
        stripLp.leftMargin = Ui.dp(8);
        stripLp.bottomMargin = Ui.dp(8);
        cell.addView(strip, stripLp);

        // Equalizer real-time di pojok kanan atas.
        FrameLayout.LayoutParams eqLp = new FrameLayout.LayoutParams(Ui.dp(24), Ui.dp(14), Gravity.END | Gravity.TOP);
        eqLp.rightMargin = Ui.dp(10);
        eqLp.topMargin = Ui.dp(10);
        // isSelf is passed as the view's "self" flag, so the user's own tile reads their local
        // meter.
        cell.addView(new EqualizerView(c, uid, isSelf), eqLp);

        cell.setContentDescription(name);
        if (member != null)
            cell.setOnClickListener(v -> member.pick(u));
        return cell;
    }

    /** Satu kotak peserta. Cincin hijau digambar sendiri saat level suara peserta di atas ambang. */
    static final class Tile extends FrameLayout
    {
        final long uid;
        final boolean self;
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private float glow;
        private long lastSpeak;
        private boolean attached;
        View avatar;

        Tile(Context c, long id, boolean self)
        {
            super(c);
            uid = id;
            this.self = self;
            ring.setStyle(Paint.Style.STROKE);
            ring.setColor(Theme.SUCCESS);
            // FrameLayout skips its own drawing by default. Without this call, dispatchDraw would
            // still run, but invalidation alone would not repaint the ring.
            setWillNotDraw(false); // ViewGroup menggambar anak-anaknya sendiri
        }

        @Override
        protected void onAttachedToWindow()
        {
            super.onAttachedToWindow();
            attached = true;
            invalidate();
        }

        @Override
        protected void onDetachedFromWindow()
        {
            attached = false;
            super.onDetachedFromWindow();
        }

        @Override
        protected void dispatchDraw(Canvas c)
        {
            // Children are drawn first, so the ring stays on top of the avatar and strip.
            super.dispatchDraw(c);
            VoiceLevels.Meter m = VoiceLevels.forUser(uid, self);
            long now = SystemClock.elapsedRealtime();
            boolean fresh = VoiceLevels.fresh(m);
            if (fresh)
            {
                float peak = 0;
                for (int i = 0; i < 6; i++)
                    peak = Math.max(peak, m.bands[i]);
                // A band peak above 0.28 counts as speech. For 350 ms after the last such peak the
                // user still counts as speaking, so short pauses don't blink the ring.
                if (peak > 0.28f)
                    lastSpeak = now;
            }
            boolean speaking = now - lastSpeak < 350;
            // The glow fades in at 45% per frame and out at 15% per frame.
            glow += ((speaking ? 1f : 0f) - glow) * (speaking ? 0.45f : 0.15f);

            if (glow > 0.02f)
            {
                ring.setAlpha(Math.round(255 * Math.min(1f, glow)));
                float w = Ui.dp(3);
                ring.setStrokeWidth(w);
                // The rectangle is inset by half the stroke width so the outer edge isn't clipped
                // by the view bounds.
                r.set(w / 2, w / 2, getWidth() - w / 2, getHeight() - w / 2);
                c.drawRoundRect(r, Ui.dp(14), Ui.dp(14), ring);
                if (avatar != null)
                    c.drawCircle(avatar.getLeft() + avatar.getWidth() / 2f, avatar.getTop() + avatar.getHeight() / 2f, avatar.getWidth() / 2f + Ui.dp(4), ring);
            }
            if (!attached)
                return;
            if (speaking || glow > 0.02f || VoiceLevels.fresh(m))
                postInvalidateOnAnimation();
            else
                postInvalidateDelayed(120L); // saat senyap, gambar ulang lebih jarang
        }
    }
}
