/*
 * Replacement for CircleLayout (io.github.francoiscampbell.circlelayout; no registry serves it),
 * written from the app's calls: a layout that places its visible children evenly on a circle
 * around its centre, the first at the top turned by the angle offset, going clockwise.
 */
package io.github.francoiscampbell.circlelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CircleLayout extends ViewGroup {
    private float angleOffset;

    public CircleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns the ring of children clockwise by the given degrees. */
    public void setAngleOffset(float angleOffset) {
        this.angleOffset = angleOffset;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int innerWidth = r - l - getPaddingLeft() - getPaddingRight();
        int innerHeight = b - t - getPaddingTop() - getPaddingBottom();
        int centreX = getPaddingLeft() + innerWidth / 2;
        int centreY = getPaddingTop() + innerHeight / 2;
        int shown = 0;
        int biggest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                shown++;
                biggest = Math.max(biggest, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
            }
        }
        // The children's centres lie on the largest circle that keeps them all inside.
        double radius = Math.max(0, Math.min(innerWidth, innerHeight) / 2 - biggest / 2);
        int placed = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            double angle = Math.toRadians(angleOffset - 90 + 360.0 * placed / shown);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int left = (int) Math.round(centreX + radius * Math.cos(angle)) - width / 2;
            int top = (int) Math.round(centreY + radius * Math.sin(angle)) - height / 2;
            child.layout(left, top, left + width, top + height);
            placed++;
        }
    }
}
