/*
 * Draws three dots that rise and brighten in a staggered wave with a 1200 ms cycle. While
 * attached, each onDraw schedules the next frame; detaching clears the flag that keeps the loop
 * going.
 */
package id.my.vertasplay.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

public final class TypingDots extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean visible;

    public TypingDots(Context context, int color) {
        super(context);
        paint.setColor(color);
        setImportantForAccessibility(
            android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        visible = true;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        visible = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // The radius fits both dimensions. Example: 42x12 px gives min(2.86, 4.2), which is 2.86.
        float radius = Math.min(h / 4.2f, w / 10f);
        float gap = (w - radius * 6f) / 4f;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            // Each dot lags the previous one by 0.16 of the cycle. Negative sine is clamped to 0,
            // so each dot rests low at 45% alpha for half the cycle.
            double wave = Math.max(0, Math.sin(
                ((now % 1200) / 1200.0 - i * 0.16) * Math.PI * 2));
            paint.setAlpha(Math.round((0.45f + 0.55f * (float) wave) * 255f));
            float cx = gap + radius + i * (radius * 2f + gap);
            canvas.drawCircle(cx, h / 2f + radius * 0.9f - radius * 1.4f * (float) wave, radius, paint);
        }
        if (visible) postInvalidateOnAnimation();
    }
}
