package id.my.vertasplay.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import id.my.vertasplay.app.VoiceService;
import id.my.vertasplay.app.core.Strings;

/**
 * Four rising bars, the way phones show signal, coloured green, yellow or red
 * by the voice link's ping.
 *
 * <p>It polls {@link VoiceService#ping()} itself rather than taking values
 * pushed to it, and it stops on its own when it leaves the window.
 */
public final class SignalBars extends View {

    public static final int GREEN  = 0xFF4ADE80;
    public static final int YELLOW = 0xFFFACC15;
    public static final int RED    = 0xFFF87171;

    private final Paint on = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint off = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();

    private boolean reconnecting;
    /**
     * MIN_VALUE so the first tick always differs and fires invalidate and onChange.
     */
    private int shown = Integer.MIN_VALUE;
    private Runnable onChange;

    public SignalBars(Context ctx) {
        super(ctx);
        // Faint white, so the empty bars read as "off".
        off.setColor(0x40FFFFFF);
    }

    /** While reconnecting, a single red bar is shown. */
    public SignalBars reconnecting(boolean v) {
        reconnecting = v;
        invalidate();
        return this;
    }

    /** Notified when the reading changes, so a sibling label updates in step. */
    public SignalBars onChange(Runnable r) {
        onChange = r;
        return this;
    }

    /** A word for the reading, for the label beside the bars. */
    public static String quality(int ping, boolean reconnecting) {
        if (reconnecting) return Strings.t("Menyambung ulang…");
        // -2 means lost; any other negative means still measuring.
        if (ping == -2) return Strings.t("vc.ping.lost");
        if (ping < 0) return Strings.t("vc.ping.measuring");
        if (ping <= 100) return Strings.t("vc.ping.great");
        if (ping <= 200) return Strings.t("vc.ping.good");
        if (ping <= 350) return Strings.t("vc.ping.slow");
        return Strings.t("vc.ping.bad");
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps re-attaching from starting a second loop.
        removeCallbacks(tick);
        post(tick);
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    /**
     * The tick reposts itself every second until detach removes it.
     */
    private final Runnable tick = new Runnable() { @Override public void run() {
        int p = VoiceService.ping();
        if (p != shown) {
            shown = p;
            invalidate();
            if (onChange != null) onChange.run();
        }
        // Check the ping once a second.
        postDelayed(this, 1000);
    }};

    @Override protected void onDraw(Canvas canvas) {
        int p = VoiceService.ping();
        int lit = level(p, reconnecting);
        on.setColor(color(p, reconnecting));

        // No reading yet: dim the bars, more so when pings can be measured.
        if (p < 0 && p != -2 && !reconnecting) on.setAlpha(VoiceService.pingSupported() ? 110 : 200);

        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Four bars and three gaps fill the width. With w=40: gap 4.8, bar (40 - 14.4) / 4 = 6.4,
        // corner radius 2.24.
        float gap = w * 0.12f;
        float bw = (w - gap * 3) / 4f;
        float radius = bw * 0.35f;
        for (int i = 0; i < 4; i++) {
            // The bars rise through 34%, 56%, 78% and 100% of the height.
            float mul = 0.34f + 0.22f * i;
            float bh = h * mul;
            float x = getPaddingLeft() + i * (bw + gap);
            float y = getPaddingTop() + h - bh;
            r.set(x, y, x + bw, getPaddingTop() + h);
            canvas.drawRoundRect(r, radius, radius, i < lit ? on : off);
        }
    }

    /** The colour for a reading. Also used by the graph for its latest sample. */
    public static int color(int ping, boolean reconnecting) {
        // Colour bands (200/350) are coarser than the level and quality bands (100/200/350). Keep
        // each set in step with its siblings.
        if (reconnecting || ping == -2) return RED;
        if (ping < 0) return GREEN;     // measuring / no quality signal: connected
        if (ping <= 200) return GREEN;
        if (ping <= 350) return YELLOW;
        return RED;
    }

    /** Filled bars, 1–4. */
    public static int level(int ping, boolean reconnecting) {
        if (reconnecting || ping == -2) return 1;
        if (ping < 0) return 4;         // connected, no measurement
        if (ping <= 100) return 4;
        if (ping <= 200) return 3;
        if (ping <= 350) return 2;
        return 1;
    }

    // ---- sparkline ----------------------------------------------------------

    /**
     * Recent latency as a filled line, right-aligned, with room for at least
     * 24 samples across the width.
     */
    public static final class Graph extends View {
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Path path = new android.graphics.Path();
        private final android.graphics.Path area = new android.graphics.Path();
        private int[] data = new int[0];

        public Graph(Context ctx) {
            super(ctx);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(Ui.dp(2));
            line.setStrokeCap(Paint.Cap.ROUND);
            line.setStrokeJoin(Paint.Join.ROUND);
            grid.setColor(Theme.dark ? 0x22FFFFFF : 0x14000000);
            grid.setStrokeWidth(Ui.dp(1));
            setBackground(Ui.shape(Theme.dark ? 0x14FFFFFF : 0x0A000000, 10, 0, 0));
        }

        /**
         * The array is kept as given, not copied, so later changes to it show on the next draw.
         */
        public void setData(int[] samples) { this.data = samples == null ? new int[0] : samples; invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float pad = Ui.dp(6);
            // Faint guides dividing the height into thirds.
            for (int i = 1; i <= 2; i++) {
                float y = h * i / 3f;
                canvas.drawLine(pad, y, w - pad, y, grid);
            }
            // With fewer than two samples only the guides are drawn.
            if (data.length < 2) return;

            // The scale tops out at no less than 150, so low pings do not fill the graph. A peak
            // of 80 gives ceil 172.5, and that sample sits at 46% of the height.
            int peak = 150;
            for (int v : data) peak = Math.max(peak, v);
            float ceil = peak * 1.15f;          // keep a top margin above the max
            // Spacing assumes at least 24 slots. Ten samples take the right 9/23 of the width, and
            // more than 24 squeeze closer.
            float stepX = (w - pad * 2) / (Math.max(data.length, 24) - 1);

            path.reset(); area.reset();
            boolean open = false;
            // Chosen so the newest sample lands at the right padding edge.
            float firstX = w - pad - (data.length - 1) * stepX;
            for (int i = 0; i < data.length; i++) {
                float x = firstX + i * stepX;
                float y = h - pad - (h - pad * 2) * Math.min(1f, data[i] / ceil);
                if (!open) {
                    path.moveTo(x, y);
                    // The fill starts on the baseline so the area closes under the line.
                    area.moveTo(x, h - pad);
                    area.lineTo(x, y);
                    open = true;
                } else {
                    path.lineTo(x, y);
                    area.lineTo(x, y);
                }
            }
            area.lineTo(w - pad, h - pad);
            area.close();

            // Line and fill share the latest reading's colour.
            int tint = color(data[data.length - 1], false);
            // Keeps the tint's RGB with alpha 0x33 for a faint fill.
            fill.setColor((tint & 0x00FFFFFF) | 0x33000000);
            line.setColor(tint);
            canvas.drawPath(area, fill);
            canvas.drawPath(path, line);
        }
    }
}
