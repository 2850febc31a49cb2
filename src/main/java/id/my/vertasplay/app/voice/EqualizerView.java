package id.my.vertasplay.app.voice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

import id.my.vertasplay.app.VoiceLevels;
import id.my.vertasplay.app.ui.Theme;
import id.my.vertasplay.app.ui.Ui;

/** Equalizer enam bar yang tingginya mengikuti level pita suara real-time dari {@link id.my.vertasplay.app.VoiceLevels}.
 * Digambar ulang frame-by-frame lewat invalidate. */
public final class EqualizerView extends View {

    private static final int BARS = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private final long uid;
    private final boolean self;
    /** Tinggi bar yang ditampilkan saat ini (0..1). Diperhalus tiap frame untuk animasi naik/turun yang halus. */
    private final float[] shown;
    private float alpha;
    private boolean attached;

    public EqualizerView(Context c, long uid, boolean self) {
        super(c);
        this.uid = uid;
        this.self = self;
        // The local user's meter is keyed as -1 instead of uid. The smoothing array comes from
        // VoiceLevels and is not allocated here.
        this.shown = VoiceLevels.shown(self ? -1 : uid);
        paint.setColor(Theme.SUCCESS);
        // Indikator suara murni visual: jangan diumumkan TalkBack di tiap frame.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        VoiceLevels.Meter m = VoiceLevels.forUser(uid, self);
        boolean fresh = VoiceLevels.fresh(m);

        float maxBand = 0;
        for (int i = 0; i < BARS; i++) {
            float target = fresh ? m.bands[i] : 0f;
            // Naik cepat (ikut suara), turun halus (biar tak flicker) — exponential smoothing.
            shown[i] += (target - shown[i]) * (target > shown[i] ? 0.55f : 0.16f);
            // Exponential decay never reaches 0 on its own. Snapping tiny values lets bars settle
            // flat and lets maxBand drop below the fade threshold.
            if (shown[i] < 0.002f) shown[i] = 0f;
            if (shown[i] > maxBand) maxBand = shown[i];
        }

        // Pudar masuk/keluar sesuai pembicara aktif; jadi bar tak mendadak hilang saat senyap sekejap.
        float target = maxBand > 0.07f ? 1f : 0f;
        alpha += (target - alpha) * (target > alpha ? 0.35f : 0.10f);

        // Skip drawing while the bars are practically invisible.
        if (alpha > 0.01f) {
            float w = getWidth();
            float h = getHeight();
            float gap = Math.max(1f, w * 0.07f);
            // For example, w=100 gives gap=7, barW=(100-35)/6≈10.8 and minH≈8.7.
            float barW = (w - gap * (BARS - 1)) / BARS;
            float minH = Math.max(2f, barW * 0.8f);
            paint.setAlpha(Math.round(255 * Math.min(1f, alpha)));
            for (int i = 0; i < BARS; i++) {
                // Bar height runs from minH at 0 up to the full view height at 1.
                float bh = minH + (h - minH) * shown[i];
                float left = i * (barW + gap);
                r.set(left, h - bh, left + barW, h);
                canvas.drawRoundRect(r, barW / 2f, barW / 2f, paint);
            }
        }

        // Saat senyap, gambar ulang lebih jarang; saat ada suara, ikuti frame animasi.
        if (!attached) return;
        // Without the attached check, a detached view would keep rescheduling its own redraws.
        if (fresh || alpha > 0.01f) postInvalidateOnAnimation();
        else postInvalidateDelayed(120L);
    }

    /** Ukuran standar equalizer kecil di samping nama pembicara. */
    public static LinearLayout.LayoutParams small() {
        return Ui.lp(Ui.dp(26), Ui.dp(16));
    }
}
