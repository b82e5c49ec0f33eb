/*
 * Draws a circular progress indicator. A full ring is drawn in one color, then an arc in a second
 * color whose sweep is the fraction progress/max of a full turn. setMax and setProgress clamp
 * their input and request a redraw.
 */
package com.elbelio.photo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elbelio.photo.R;

/**
 * 圆形进度条：灰色圆环上按进度画出彩色圆弧
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float ringWidth;
    private final int ringColor;
    private final int progressColor;
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Ring stroke of 3dp in pixels; onDraw insets the oval by half of it so the stroke stays
        // inside the drawing square.
        ringWidth = 3 * getResources().getDisplayMetrics().density;
        ringColor = getResources().getColor(R.color.line_color);
        progressColor = getResources().getColor(R.color.button_blue);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
    }

    public void setMax(int max) {
        // Zero or negative max becomes 1, which keeps the division in onDraw from being by zero.
        this.max = max > 0 ? max : 1;
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamped to the range 0 to max, using the max in effect at the time of the call.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = ringWidth / 2;
        // Takes the largest square inside the padding and centers it along the longer axis; for
        // example, a 100x60 view with no padding gives size 60, left 20 and top 0.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        oval.set(left + half, top + half, left + size - half, top + size - half);
        // 底环
        paint.setColor(ringColor);
        canvas.drawOval(oval, paint);
        // 进度弧，从12点方向顺时针
        paint.setColor(progressColor);
        // For example, progress 25 of max 100 sweeps 90 degrees, from 12 o'clock to 3 o'clock.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
    }
}
