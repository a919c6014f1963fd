/*
 * Replacement for the hedan pie chart library's view: draws one slice a entry, sized by its share
 * of the total, as a full pie or a ring, each slice marked with its label or its percentage.
 * With no data (or a zero total) it draws an empty grey ring.
 */
package com.hedan.piechart_library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PieChartView extends View {
    private static final int STYLE_PIE = 0;
    private static final int STYLE_RING = 1;

    private final List<PieChartBean> data = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int textColor = Color.BLACK;
    private boolean showPercent = true;
    private int style = STYLE_PIE;
    private float progress = 1f;

    public PieChartView(Context context) {
        this(context, null);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(List<PieChartBean> list) {
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        invalidate();
    }

    /** The colour of the slice labels. */
    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    /** True marks each slice with its percentage, false with its label. */
    public void setShowPercent(boolean showPercent) {
        this.showPercent = showPercent;
        invalidate();
    }

    /** 0: a full pie; 1: a ring. */
    public void setStyle(int style) {
        this.style = style;
        invalidate();
    }

    /** Draws the slices growing from the top, clockwise. */
    public void start() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(600);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        float ring = radius * 0.4f;
        int total = 0;
        for (PieChartBean bean : data) {
            total += bean.value;
        }
        if (total <= 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ring);
            paint.setColor(Color.parseColor("#E0E0E0"));
            canvas.drawCircle(cx, cy, radius - ring / 2, paint);
            return;
        }
        if (style == STYLE_RING) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ring);
            oval.set(cx - radius + ring / 2, cy - radius + ring / 2, cx + radius - ring / 2, cy + radius - ring / 2);
        } else {
            paint.setStyle(Paint.Style.FILL);
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        }
        float start = -90f;
        for (PieChartBean bean : data) {
            float sweep = 360f * bean.value / total * progress;
            paint.setColor(bean.color);
            canvas.drawArc(oval, start, sweep, style != STYLE_RING, paint);
            start += sweep;
        }
        if (progress < 1f) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        float labelRadius = style == STYLE_RING ? radius - ring / 2 : radius * 0.65f;
        start = -90f;
        for (PieChartBean bean : data) {
            float sweep = 360f * bean.value / total;
            double middle = Math.toRadians(start + sweep / 2);
            String text = showPercent ? Math.round(100f * bean.value / total) + "%" : bean.label;
            canvas.drawText(text == null ? "" : text, cx + (float) (labelRadius * Math.cos(middle)),
                    cy + (float) (labelRadius * Math.sin(middle)) + paint.getTextSize() / 3, paint);
            start += sweep;
        }
    }
}
