/*
 * Replacement for StfalconImageViewer's ImageLoader (the library is not served by Maven Central),
 * written from the app's calls: draws one image of the viewer into its ImageView.
 */
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
