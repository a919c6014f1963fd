/*
 * Shows each string in a caller-owned list as an image thumbnail or a file-name label, and keeps
 * the last position as an add button that calls ReimbursementCallback.addImage. MimeTypeMap
 * lookups on the entry's extension decide which form a row takes. Entries starting with "img" are
 * decoded on the device through BitmapHelper once that prefix is cut off; other entries are loaded
 * by Glide from the address AppUtils.getImgUrl builds. Tapping a thumbnail opens
 * StfalconImageViewer over every image entry, and the delete icon sends the row's position to the
 * callback.
 */
package com.quanetia.easytimepro.activity.reimbursement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quanetia.easytimepro.R;
import com.quanetia.easytimepro.utils.AppUtils;
import com.quanetia.easytimepro.utils.BitmapHelper;
import com.quanetia.easytimepro.utils.LogUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.stfalcon.imageviewer.StfalconImageViewer;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;

public final class AddImageAdapter extends RecyclerView.Adapter<AddImageAdapter.ViewHolder> {

    /**
     * The caller's list object itself is kept, not a copy, so the caller's changes show only after
     * it notifies the adapter; the last element is never read, because its row is the add button.
     */
    private final ArrayList<String> list;
    private final boolean isComingFromServer;
    private final ReimbursementCallback callback;

    /**
     * The Intrinsics checks throw at once if the list or the callback is null.
     */
    public AddImageAdapter(ArrayList<String> list, boolean isComingFromServer, ReimbursementCallback callback) {
        Intrinsics.checkNotNullParameter(list, "list");
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.list = list;
        this.isComingFromServer = isComingFromServer;
        this.callback = callback;
    }

    public final ArrayList<String> getList() {
        return this.list;
    }

    public final boolean isComingFromServer() {
        return this.isComingFromServer;
    }

    /**
     * Classifies an entry: an empty string gives "Not a File", a name with no extension gives
     * "URL", and otherwise the extension's MIME type; for example "bills/receipt.jpg" gives
     * "image/jpeg", and an unknown extension becomes the text "null" through String.valueOf.
     */
    private final String getMimeType(String name) {
        String type = name.length() > 0 ? null : "Not a File";
        if (type == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            if (extension == null || StringsKt.isBlank(extension)) {
                type = "URL";
            } else {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }
        return String.valueOf(type);
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private final View view;

        public ViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            this.view = view;
        }

        public final View getView() {
            return this.view;
        }

        /**
         * Decodes a local path through BitmapHelper and shows a compressed copy; checkNotNull
         * throws if BitmapHelper returns no bitmap.
         */
        public final void bind(String image) {
            Intrinsics.checkNotNullParameter(image, "image");
            ImageView imageView = this.view.findViewById(R.id.img_view);
            // Load the image through BitmapHelper
            Bitmap bitmap = BitmapHelper.INSTANCE.getImage(image);
            Intrinsics.checkNotNull(bitmap);
            imageView.setImageBitmap(BitmapHelper.INSTANCE.compressImage(bitmap));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Inflate the custom view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.add_image_row_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        String type;
        // The last position is the add slot, so every item row needs an index below list.size() -
        // 1.
        if (position == this.list.size() - 1) {
            // Last item -> add button
            holder.getView().findViewById(R.id.card_view).setVisibility(View.GONE);
            holder.getView().findViewById(R.id.img_view2).setVisibility(View.VISIBLE);
            holder.getView().findViewById(R.id.tvName).setVisibility(View.GONE);
            holder.getView().findViewById(R.id.img_delete).setVisibility(View.GONE);
        } else {
            holder.getView().findViewById(R.id.card_view).setVisibility(View.VISIBLE);
            holder.getView().findViewById(R.id.img_view2).setVisibility(View.GONE);
            holder.getView().findViewById(R.id.img_delete).setVisibility(View.VISIBLE);

            String name = this.list.get(position);
            Intrinsics.checkNotNullExpressionValue(name, "list[position]");
            type = getMimeType(name);

            // Only entries classed as images or as extensionless go on to the thumbnail path; "Not
            // a File", "null" and types that are not images fall to the file-name branch further
            // down.
            if (StringsKt.contains(type, "image/", false) || StringsKt.contains(type, "URL", false)) {
                if (StringsKt.contains(type, "URL", false) || StringsKt.contains(type, "image/", false)) {
                    // The type is found again from the text after the last '.', which can differ
                    // from the getFileExtensionFromUrl result used just above; with no '.',
                    // lastIndexOf gives -1 and the whole string is looked up.
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            this.list.get(position).substring(this.list.get(position).lastIndexOf(".") + 1));
                    // When this lookup finds nothing, this branch changes neither tvName nor
                    // img_view.
                    if (mimeType != null) {
                        if (StringsKt.contains(mimeType, "image/", false)) {
                            holder.getView().findViewById(R.id.tvName).setVisibility(View.GONE);
                            holder.getView().findViewById(R.id.img_view).setVisibility(View.VISIBLE);

                            // substring(0, 3) needs the entry to be at least three characters
                            // long, or it throws.
                            String prefix = this.list.get(position).substring(0, 3);
                            if (!prefix.equals("img")) {
                                // Load image from URL using Glide
                                RequestBuilder<Drawable> requestBuilder = Glide.with(holder.getView().getContext())
                                        .load(AppUtils.INSTANCE.getImgUrl("/" + this.list.get(position)))
                                        .centerCrop();

                                // With no disk cache and no memory cache, Glide fetches the image
                                // again on every bind and every gallery open, so a new file at the
                                // same address always shows.
                                requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
                                requestBuilder.skipMemoryCache(true);
                                requestBuilder.into((ImageView) holder.getView().findViewById(R.id.img_view));
                            } else {
                                // Local image: strip the "img" prefix
                                String image = this.list.get(position).substring(3);
                                holder.bind(image); // Bind the image to the holder
                            }

                            // The gallery list is rebuilt on each image-row bind from every entry
                            // whose text after the last '.' maps to an image type; entries keep
                            // their "img" prefix, which openGalleryView removes.
                            final ArrayList<String> imgArray = new ArrayList<>();
                            for (String imagePath : this.list) {
                                if (imagePath.length() > 0) {
                                    String extension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                            StringsKt.substringAfterLast(imagePath, '.', imagePath));
                                    if (extension != null && StringsKt.contains(extension, "image/", false)) {
                                        imgArray.add(imagePath); // Add only images to the list
                                    }
                                }
                            }
                            LogUtil.d("onBindViewHolder", imgArray.toString());
                            // The start index is the first match of this entry in imgArray, so
                            // duplicate entries all open at the first copy.
                            holder.getView().findViewById(R.id.img_view).setOnClickListener(it -> {
                                openGalleryView(it.getContext(), imgArray.indexOf(this.list.get(position)), imgArray, this.isComingFromServer);
                            });
                        } else {
                            // Reached when getMimeType called the entry an image or "URL" but the
                            // second lookup found a type that is not an image; only the label is
                            // shown.
                            holder.getView().findViewById(R.id.tvName).setVisibility(View.VISIBLE);
                            holder.getView().findViewById(R.id.img_view).setVisibility(View.GONE);

                            // Entries without the prefix are split at the last backslash and
                            // prefixed ones at the last slash; for "docs\\bill.x" the label is
                            // "bill.x".
                            String prefix = this.list.get(position).substring(0, 3);
                            if (!prefix.equals("img")) {
                                // Show the file name after the last backslash
                                String fileName = this.list.get(position).substring(
                                        this.list.get(position).lastIndexOf("\\") + 1);
                                ((TextView) holder.getView().findViewById(R.id.tvName)).setText(fileName);
                            } else {
                                // Show the file name after the last slash
                                String fileName = this.list.get(position).substring(
                                        this.list.get(position).lastIndexOf("/") + 1);
                                ((TextView) holder.getView().findViewById(R.id.tvName)).setText(fileName);
                            }
                        }
                    }
                }
            } else {
                // For "uploads/bill.pdf" getMimeType gives "application/pdf", so the label reads
                // "bill.pdf"; a string with no '/' is shown whole, because lastIndexOf returns -1.
                holder.getView().findViewById(R.id.tvName).setVisibility(View.VISIBLE);
                holder.getView().findViewById(R.id.img_view).setVisibility(View.GONE);

                String fileName = this.list.get(position).substring(
                        this.list.get(position).lastIndexOf("/") + 1);
                ((TextView) holder.getView().findViewById(R.id.tvName)).setText(fileName);
            }

            // Delete option
            holder.getView().findViewById(R.id.img_delete).setOnClickListener(v ->
                    this.callback.onDeleteReceipt(position));
        }

        // Set click listener for the add button
        holder.getView().findViewById(R.id.img_view2).setOnClickListener(it ->
                this.callback.addImage());
    }

    @Override
    public int getItemCount() {
        // The count includes the trailing add slot, so a list holding just that slot shows only
        // the add button.
        return this.list.size();
    }

    // Opens a full-screen viewer over the given images, starting at the given position
    private final void openGalleryView(Context context, int position, ArrayList<String> imgArray, boolean isComingFromServer) {
        // The loader repeats the row logic for each page the viewer shows: entries without the
        // "img" prefix go through Glide with no caching, and prefixed ones through BitmapHelper.
        StfalconImageViewer.Builder<String> builder = new StfalconImageViewer.Builder<>(context, imgArray, (imageView, image) -> {
            Intrinsics.checkNotNullExpressionValue(image, "image");
            if (!StringsKt.startsWith(image, "img", false)) {
                RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                        .load(AppUtils.INSTANCE.getImgUrl("/" + image))
                        .centerCrop();

                requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
                requestBuilder.skipMemoryCache(true);
                requestBuilder.into(imageView);
            } else {
                // Local image: strip the "img" prefix
                // Drops the 3-character "img" marker so BitmapHelper receives the bare local path,
                // as onBindViewHolder does before calling bind.
                String path = image.substring(3);
                Bitmap bitmap = BitmapHelper.INSTANCE.getImage(path);
                Intrinsics.checkNotNull(bitmap);
                imageView.setImageBitmap(BitmapHelper.INSTANCE.compressImage(bitmap));
            }
        });

        // position comes from imgArray.indexOf, so it is -1 if the tapped entry is missing from
        // imgArray.
        builder.withStartPosition(position);
        // The viewer draws on a black background.
        builder.withBackgroundColor(Color.parseColor("#000000"));
        builder.withImagesMargin(R.dimen.dp_24);
        builder.withImageMarginPixels(20);
        builder.withContainerPaddingPixels(10);
        // The viewer hides the status bar, allows zooming and closes on a swipe.
        builder.withHiddenStatusBar(true);
        builder.allowZooming(true);
        builder.allowSwipeToDismiss(true);
        builder.show();
    }
}
