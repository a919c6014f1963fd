/*
 * Replacement for Android-PickerView 3.x's WheelView (the library is not served by any registry),
 * written from the app's calls: a vertical wheel that draws the visible items with the centre one
 * highlighted between two divider lines, scrolls and flings by touch, snaps to an item and tells
 * its listener which item it settled on. A tap on an outer item scrolls it to the centre.
 */
package com.bigkoo.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import com.bigkoo.pickerview.adapter.WheelAdapter;
import com.bigkoo.pickerview.listener.OnItemSelectedListener;

/**
 * Scroll position is held as a pixel offset that touch drags, OverScroller flings and a 200 ms
 * snap animation move, with computeScroll stepping through the fling and snap states. The listener
 * fires only when a snap ends on an item other than the previous one, so setCurrentItem and
 * setAdapter move the wheel without calling it.
 */
public class WheelView extends View {
    private static final int IDLE = 0;
    private static final int FLING = 1;
    private static final int SNAP = 2;

    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int itemHeight;
    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private WheelAdapter<?> adapter;
    private OnItemSelectedListener onItemSelectedListener;
    private String label;
    private int itemsVisible = 7;
    private int currentItem;
    /** Pixels scrolled: item i sits in the centre when offset == i * itemHeight. */
    private int offset;
    private int scrollState = IDLE;
    private int snapTarget;
    private VelocityTracker velocityTracker;
    private float downY;
    private float lastY;
    private boolean dragging;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics());
        outerPaint.setTextSize(textSize);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        outerPaint.setColor(0xFFA8A8A8);
        centerPaint.setTextSize(textSize);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setColor(0xFF2A2A2A);
        centerPaint.setTypeface(Typeface.DEFAULT_BOLD);
        dividerPaint.setColor(0xFFD5D5D5);
        dividerPaint.setStrokeWidth(Math.max(1f, context.getResources().getDisplayMetrics().density));
        itemHeight = Math.round(textSize * 2.2f);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setAdapter(WheelAdapter<?> adapter) {
        this.adapter = adapter;
        setCurrentItem(currentItem);
        requestLayout();
    }

    public WheelAdapter<?> getAdapter() {
        return adapter;
    }

    /** Moves to the item at once, without telling the listener. Out-of-range indexes are clamped. */
    public void setCurrentItem(int index) {
        scroller.forceFinished(true);
        scrollState = IDLE;
        currentItem = clamp(index);
        offset = currentItem * itemHeight;
        invalidate();
    }

    /** The item nearest the centre. */
    public int getCurrentItem() {
        return clamp(Math.round(offset / (float) itemHeight));
    }

    /** How many rows the wheel shows at once. */
    public void setItemsVisible(int count) {
        itemsVisible = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    /** Text drawn after the centre item, e.g. a unit. */
    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int clamp(int index) {
        return Math.max(0, Math.min(index, count() - 1));
    }

    private int maxOffset() {
        return Math.max(0, count() - 1) * itemHeight;
    }

    private String itemText(int index) {
        Object item = adapter.getItem(index);
        return item == null ? "" : item.toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = centerPaint.measureText("0000");
        String suffix = label == null ? "" : label;
        for (int i = 0; i < count(); i++) {
            textWidth = Math.max(textWidth, centerPaint.measureText(itemText(i) + suffix));
        }
        int wantedWidth = (int) Math.ceil(textWidth) + itemHeight + getPaddingLeft() + getPaddingRight();
        int wantedHeight = itemHeight * itemsVisible + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float half = getHeight() / 2f / itemHeight + 1;
        int nearest = Math.round(offset / (float) itemHeight);
        for (int i = nearest - (int) half; i <= nearest + (int) half; i++) {
            if (i < 0 || i >= count()) {
                continue;
            }
            float y = centerY + i * itemHeight - offset;
            float distance = Math.abs(y - centerY) / itemHeight;
            String text = itemText(i);
            Paint paint;
            if (distance < 0.5f) {
                paint = centerPaint;
                if (label != null) {
                    text += label;
                }
            } else {
                paint = outerPaint;
                paint.setAlpha(Math.max(60, (int) (255 * (1 - distance / half))));
            }
            canvas.drawText(text, centerX, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        canvas.drawLine(left, centerY - itemHeight / 2f, right, centerY - itemHeight / 2f, dividerPaint);
        canvas.drawLine(left, centerY + itemHeight / 2f, right, centerY + itemHeight / 2f, dividerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                scrollState = IDLE;
                downY = lastY = event.getY();
                dragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    lastY = event.getY();
                }
                if (dragging) {
                    offset = Math.max(0, Math.min(maxOffset(), offset - Math.round(event.getY() - lastY)));
                    lastY = event.getY();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocity = velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        scroller.fling(0, offset, 0, Math.round(-velocity), 0, 0, 0, maxOffset());
                        scrollState = FLING;
                        postInvalidateOnAnimation();
                    } else {
                        snapTo(getCurrentItem());
                    }
                } else {
                    float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
                    snapTo(Math.round((offset + event.getY() - centerY) / itemHeight));
                    performClick();
                }
                releaseTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                snapTo(getCurrentItem());
                releaseTracker();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void releaseTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void snapTo(int index) {
        snapTarget = clamp(index);
        scroller.forceFinished(true);
        scroller.startScroll(0, offset, 0, snapTarget * itemHeight - offset, 200);
        scrollState = SNAP;
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scrollState == IDLE) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrY();
            postInvalidateOnAnimation();
        } else if (scrollState == FLING) {
            offset = scroller.getCurrY();
            snapTo(getCurrentItem());
        } else {
            scrollState = IDLE;
            offset = snapTarget * itemHeight;
            boolean changed = snapTarget != currentItem;
            currentItem = snapTarget;
            invalidate();
            if (changed && onItemSelectedListener != null) {
                onItemSelectedListener.onItemSelected(currentItem);
            }
        }
    }
}
