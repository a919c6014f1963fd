/*
 * Replacement for StfalconImageViewer (the library is not served by Maven Central), written from
 * the app's calls: a full-screen dialog that pages through images, each drawn by the caller's
 * ImageLoader; when allowed, pinching zooms a picture and a vertical fling closes the viewer.
 */
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

public class StfalconImageViewer<T> {
    private static final float MAX_ZOOM = 4f;

    private final Dialog dialog;

    private StfalconImageViewer(Builder<T> builder) {
        dialog = new Dialog(builder.context, builder.hiddenStatusBar
                ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar);
        ViewPager pager = new ViewPager(builder.context);
        pager.setBackgroundColor(builder.backgroundColor);
        pager.setPadding(builder.containerPadding, builder.containerPadding, builder.containerPadding,
                builder.containerPadding);
        pager.setPageMargin(builder.imageMargin);
        pager.setAdapter(new Pages<>(builder, dialog));
        pager.setCurrentItem(Math.max(0, Math.min(builder.startPosition, builder.images.size() - 1)));
        dialog.setContentView(pager);
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> imageLoader;
        private int startPosition;
        private int backgroundColor = Color.BLACK;
        private int imageMargin;
        private int containerPadding;
        private boolean hiddenStatusBar = true;
        private boolean zooming = true;
        private boolean swipeToDismiss = true;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = images;
            this.imageLoader = imageLoader;
        }

        public Builder<T> withStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public Builder<T> withBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        /** The space between two pages, from a dimension resource. */
        public Builder<T> withImagesMargin(int dimen) {
            imageMargin = context.getResources().getDimensionPixelSize(dimen);
            return this;
        }

        public Builder<T> withImageMarginPixels(int pixels) {
            imageMargin = pixels;
            return this;
        }

        public Builder<T> withContainerPaddingPixels(int pixels) {
            containerPadding = pixels;
            return this;
        }

        public Builder<T> withHiddenStatusBar(boolean hidden) {
            hiddenStatusBar = hidden;
            return this;
        }

        public Builder<T> allowZooming(boolean allow) {
            zooming = allow;
            return this;
        }

        public Builder<T> allowSwipeToDismiss(boolean allow) {
            swipeToDismiss = allow;
            return this;
        }

        public StfalconImageViewer<T> show() {
            StfalconImageViewer<T> viewer = new StfalconImageViewer<>(this);
            viewer.dialog.show();
            return viewer;
        }
    }

    /** One page a picture, drawn by the loader when the page is made. */
    private static final class Pages<T> extends PagerAdapter {
        private final Builder<T> builder;
        private final Dialog dialog;

        Pages(Builder<T> builder, Dialog dialog) {
            this.builder = builder;
            this.dialog = dialog;
        }

        @Override
        public int getCount() {
            return builder.images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(container.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            builder.imageLoader.loadImage(image, builder.images.get(position));
            ScaleGestureDetector zoom = new ScaleGestureDetector(container.getContext(),
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            // Pinching here only scales the picture between 1x and 4x around the
                            // pinch focus, with no panning and no double-tap zoom; the library's
                            // pages are PhotoView-based and support both.
                            float scale = Math.max(1f, Math.min(image.getScaleX() * detector.getScaleFactor(), MAX_ZOOM));
                            image.setPivotX(detector.getFocusX());
                            image.setPivotY(detector.getFocusY());
                            image.setScaleX(scale);
                            image.setScaleY(scale);
                            return true;
                        }
                    });
            GestureDetector fling = new GestureDetector(container.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // The viewer closes here at once on an unzoomed picture whose fling is at
                    // least twice as fast vertically as sideways; the library instead lets the
                    // picture be dragged vertically and animates it away.
                    if (image.getScaleX() > 1f || Math.abs(velocityY) < 2 * Math.abs(velocityX)) return false;
                    dialog.dismiss();
                    return true;
                }
            });
            image.setOnTouchListener((v, event) -> {
                if (builder.zooming) zoom.onTouchEvent(event);
                if (builder.swipeToDismiss) fling.onTouchEvent(event);
                // A zoomed picture keeps its touches, so that pinching does not turn the page.
                v.getParent().requestDisallowInterceptTouchEvent(v.getScaleX() > 1f || event.getPointerCount() > 1);
                return true;
            });
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
