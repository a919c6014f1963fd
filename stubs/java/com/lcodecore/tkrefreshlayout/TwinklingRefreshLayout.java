/*
 * Replacement for TwinklingRefreshLayout (the library is not served by any registry), written from
 * the app's calls: a pull-to-refresh container around one child. Pulling down at the child's top
 * past the header height, or startRefresh(), calls onRefresh; pulling up at its end calls
 * onLoadMore. The child stays moved aside, with a spinning arc in the gap, until
 * finishRefreshing() or finishLoadmore().
 */
package com.lcodecore.tkrefreshlayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public class TwinklingRefreshLayout extends FrameLayout {
    private static final int IDLE = 0;
    private static final int PULLING_DOWN = 1;
    private static final int PULLING_UP = 2;
    private static final int REFRESHING = 3;
    private static final int LOADING = 4;

    /** The pull that starts a refresh or load-more, and the gap kept open while it runs. */
    private final float mHeadHeight;
    private final float mMaxOffset;
    private final int mTouchSlop;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RefreshListenerAdapter mListener;
    private boolean mEnableRefresh = true;
    private boolean mEnableLoadmore = true;
    private boolean mAutoLoadMore;
    private int mState = IDLE;
    private float mDownY;
    private float mLastY;
    /** How far the child is moved: down (> 0) over the header, up (< 0) over the footer. */
    private float mOffset;
    private ValueAnimator mAnimator;

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mHeadHeight = 60 * density;
        mMaxOffset = 150 * density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        mPaint.setColor(a.getColor(0, Color.DKGRAY));
        a.recycle();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3 * density);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        mListener = listener;
    }

    public void setEnableRefresh(boolean enable) {
        mEnableRefresh = enable;
    }

    public void setEnableLoadmore(boolean enable) {
        mEnableLoadmore = enable;
    }

    /** When on, a list child that is scrolled to its end loads more without a pull. */
    public void setAutoLoadMore(boolean autoLoadMore) {
        mAutoLoadMore = autoLoadMore;
    }

    public void startRefresh() {
        post(this::refresh);
    }

    public void finishRefreshing() {
        if (mState == REFRESHING) {
            mState = IDLE;
            animateOffset(0);
        }
    }

    public void finishLoadmore() {
        if (mState == LOADING) {
            mState = IDLE;
            animateOffset(0);
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child == getChildAt(0) && child instanceof RecyclerView) {
            ((RecyclerView) child).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView rv, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && mAutoLoadMore && mEnableLoadmore
                            && mState == IDLE && !rv.canScrollVertically(1)) {
                        loadMore();
                    }
                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && beginPull(ev.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mState == PULLING_DOWN || mState == PULLING_UP || beginPull(ev.getY())) {
                    // the child follows half the finger's travel, in the pull's direction only
                    float offset = mOffset + (ev.getY() - mLastY) / 2;
                    mLastY = ev.getY();
                    setOffset(mState == PULLING_DOWN ? Math.min(Math.max(offset, 0), mMaxOffset)
                            : Math.max(Math.min(offset, 0), -mMaxOffset));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mState == PULLING_DOWN && mOffset >= mHeadHeight) {
                    refresh();
                } else if (mState == PULLING_UP && -mOffset >= mHeadHeight) {
                    loadMore();
                } else if (mState == PULLING_DOWN || mState == PULLING_UP) {
                    mState = IDLE;
                    animateOffset(0);
                }
                break;
        }
        return true;
    }

    /** Starts a pull once the finger has moved past the slop where the child can't scroll further. */
    private boolean beginPull(float y) {
        View target = getChildAt(0);
        float dy = y - mDownY;
        if (mState != IDLE || target == null) return false;
        if (dy > mTouchSlop && mEnableRefresh && !target.canScrollVertically(-1)) {
            mState = PULLING_DOWN;
        } else if (dy < -mTouchSlop && mEnableLoadmore && !target.canScrollVertically(1)) {
            mState = PULLING_UP;
        } else {
            return false;
        }
        if (mAnimator != null) mAnimator.cancel();
        mLastY = y;
        return true;
    }

    private void refresh() {
        mState = REFRESHING;
        animateOffset(mHeadHeight);
        if (mListener != null) mListener.onRefresh(this);
    }

    private void loadMore() {
        mState = LOADING;
        animateOffset(-mHeadHeight);
        if (mListener != null) mListener.onLoadMore(this);
    }

    private void animateOffset(float to) {
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = ValueAnimator.ofFloat(mOffset, to).setDuration(200);
        mAnimator.addUpdateListener(a -> setOffset((Float) a.getAnimatedValue()));
        mAnimator.start();
    }

    private void setOffset(float offset) {
        mOffset = offset;
        View target = getChildAt(0);
        if (target != null) target.setTranslationY(offset);
        invalidate();
    }

    /** Draws the indicator in the gap: an arc that grows with the pull, spinning while busy. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mOffset == 0) return;
        boolean busy = mState == REFRESHING || mState == LOADING;
        float r = mHeadHeight / 5;
        float cx = getWidth() / 2f;
        float cy = mOffset > 0 ? mOffset / 2 : getHeight() + mOffset / 2;
        float sweep = busy ? 270 : 300 * Math.min(Math.abs(mOffset) / mHeadHeight, 1f);
        float start = busy ? (SystemClock.uptimeMillis() % 1000) * 0.36f : -90;
        canvas.save();
        canvas.clipRect(0, mOffset > 0 ? 0 : getHeight() + mOffset, getWidth(), mOffset > 0 ? mOffset : getHeight());
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, start, sweep, false, mPaint);
        canvas.restore();
        if (busy) postInvalidateOnAnimation();
    }
}
