package com.quanetia.easytimepro.activity.reimbursement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetia.easytimepro.R;
import com.quanetia.easytimepro.utils.AppUtils;
import com.quanetia.easytimepro.utils.BitmapHelper;
import com.quanetia.easytimepro.utils.LogUtil;

import e.b.a.Glide;
import e.b.a.RequestBuilder;
import e.b.a.n.i.DiskCacheStrategy;

import j.c0.d.Intrinsics;
import j.i0.StringsKt;

import java.util.ArrayList;

/**
 * Shows one row per list entry. The row at the last position is always the add button, so the
 * list's final entry is never displayed as an attachment.
 */
public final class AddImageAdapter extends RecyclerView.Adapter<AddImageAdapter.ViewHolder> {

    private final ArrayList<String> list;
    private final boolean isComingFromServer;
    private final ReimbursementCallback callback;

    public AddImageAdapter(ArrayList<String> list, boolean isComingFromServer, ReimbursementCallback callback) {
        Intrinsics.f(list, "list");
        Intrinsics.f(callback, "callback");
        this.list = list;
        this.isComingFromServer = isComingFromServer;
        this.callback = callback;
    }

    /**
     * Returns the same list the adapter renders. Changes made through it show only after the
     * adapter is notified.
     */
    public final ArrayList<String> getList() {
        return this.list;
    }

    public final boolean isComingFromServer() {
        return this.isComingFromServer;
    }

    private final String getMimeType(String name) {
        // An empty name gives "Not a File" and skips the extension lookup. Any other name starts
        // as null and is resolved below.
        String type = name.length() > 0 ? null : "Not a File";
        if (type == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            if (extension == null || StringsKt.g(extension)) {
                type = "URL";
            } else {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }
        // When no MIME type is known for the extension, String.valueOf turns null into "null".
        // That value matches neither "image/" nor "URL", so the row falls to the plain file-name
        // branch.
        return String.valueOf(type);
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private final View view;

        public ViewHolder(View view) {
            super(view);
            Intrinsics.f(view, "view");
            this.view = view;
        }

        public final View getView() {
            return this.view;
        }

        /**
         * Expects a local path with the "img" prefix already removed by the caller.
         */
        public final void bind(String image) {
            Intrinsics.f(image, "image");
            ImageView imageImage = (ImageView) this.view.findViewById(R.id.img_view);
            // Load the image through BitmapHelper
            BitmapHelper bitmapHelper = BitmapHelper.INSTANCE;
            Bitmap bitmap = bitmapHelper.getImage(image);
            Intrinsics.c(bitmap);
            imageImage.setImageBitmap(bitmapHelper.compressImage(bitmap));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.f(parent, "parent");
        // Inflate the custom view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.add_image_row_item, parent, false);
        Intrinsics.e(v, "v");
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        Intrinsics.f(holder, "holder");
        String type;
        // The add-button slot depends only on position, not on the entry's content. An empty list
        // has no rows, so no add button is shown.
        if (i == this.list.size() - 1) {
            // Last item -> add button
            ((CardView) holder.getView().findViewById(R.id.card_view)).setVisibility(View.GONE);
            ((ImageView) holder.getView().findViewById(R.id.img_view2)).setVisibility(View.VISIBLE);
            ((TextView) holder.getView().findViewById(R.id.tvName)).setVisibility(View.GONE);
            ((ImageView) holder.getView().findViewById(R.id.img_delete)).setVisibility(View.GONE);
        } else {
            ((CardView) holder.getView().findViewById(R.id.card_view)).setVisibility(View.VISIBLE);
            ((ImageView) holder.getView().findViewById(R.id.img_view2)).setVisibility(View.GONE);
            ((ImageView) holder.getView().findViewById(R.id.img_delete)).setVisibility(View.VISIBLE);

            String name = this.list.get(i);
            Intrinsics.e(name, "list[position]");
            type = getMimeType(name);

            if (StringsKt.o(type, "image/", false, 2, null) || StringsKt.o(type, "URL", false, 2, null)) {
                if (StringsKt.o(type, "URL", false, 2, null) || StringsKt.o(type, "image/", false, 2, null)) {
                    // Takes the text after the last '.'. With no '.', the index is -1 + 1 = 0, so
                    // the whole entry is looked up as an extension.
                    String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            this.list.get(i).substring(StringsKt.C(this.list.get(i), ".", 0, false, 6, null) + 1));
                    if (m != null) {
                        if (StringsKt.o(m, "image/", false, 2, null)) {
                            ((TextView) holder.getView().findViewById(R.id.tvName)).setVisibility(View.GONE);
                            ((ImageView) holder.getView().findViewById(R.id.img_view)).setVisibility(View.VISIBLE);

                            // Entries reaching this point must be at least 3 characters long, or
                            // substring throws. A leading "img" marks a local file. Anything else
                            // is a server path, resolved through getImgUrl with a "/" prepended.
                            String substring = this.list.get(i).substring(0, 3);
                            Intrinsics.e(substring, "this as java.lang.String…ing(startIndex, endIndex)");
                            if (!substring.equals("img")) {
                                // Load image from URL using Glide
                                AppUtils appUtils = AppUtils.INSTANCE;
                                RequestBuilder requestBuilder = Glide.u(holder.getView().getContext())
                                        .l(appUtils.getImgUrl("/" + this.list.get(i)))
                                        .K();

                                requestBuilder.C(DiskCacheStrategy.NONE);
                                requestBuilder.I(true);
                                requestBuilder.p((ImageView) holder.getView().findViewById(R.id.img_view));
                            } else {
                                // Local image: strip the "img" prefix
                                String image = this.list.get(i).substring(3);
                                Intrinsics.e(image, "this as java.lang.String).substring(startIndex)");
                                holder.bind(image); // Bind the image to the holder
                            }

                            // Rebuilt on every bind from the whole list, so the gallery always
                            // reflects the list's current contents.
                            final ArrayList<String> imgArray = new ArrayList<>();
                            for (String imagePath : this.list) {
                                if (imagePath.length() > 0) {
                                    String extension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                            StringsKt.Q(imagePath, '.', null, 2, null));
                                    Intrinsics.c(extension);
                                    if (StringsKt.o(extension, "image/", false, 2, null)) {
                                        imgArray.add(imagePath); // Add only images to the list
                                    }
                                }
                            }
                            LogUtil.d("onBindViewHolder", imgArray.toString());
                            ((ImageView) holder.getView().findViewById(R.id.img_view)).setOnClickListener(it -> {
                                Context context = it.getContext();
                                Intrinsics.e(context, "it.context");
                                openGalleryView(context, i, imgArray, this.isComingFromServer);
                            });
                        } else {
                            ((TextView) holder.getView().findViewById(R.id.tvName)).setVisibility(View.VISIBLE);
                            ((ImageView) holder.getView().findViewById(R.id.img_view)).setVisibility(View.GONE);

                            // Non-image attachment: only a name is shown. Server entries are cut
                            // at the last backslash and local ones at the last slash. For example,
                            // "img/storage/docs/receipt.pdf" shows "receipt.pdf". With no
                            // separator, the whole entry is shown.
                            String image = this.list.get(i).substring(0, 3);
                            Intrinsics.e(image, "this as java.lang.String…ing(startIndex, endIndex)");
                            if (!image.equals("img")) {
                                // Show the file name after the last backslash
                                String substring = this.list.get(i).substring(
                                        StringsKt.C(this.list.get(i), "\\", 0, false, 6, null) + 1);
                                ((TextView) holder.getView().findViewById(R.id.tvName)).setText(substring);
                            } else {
                                // Show the file name after the last slash
                                String substring2 = this.list.get(i).substring(
                                        StringsKt.C(this.list.get(i), "/", 0, false, 6, null) + 1);
                                ((TextView) holder.getView().findViewById(R.id.tvName)).setText(substring2);
                            }
                        }
                    }
                }
            } else {
                ((TextView) holder.getView().findViewById(R.id.tvName)).setVisibility(View.VISIBLE);
                ((ImageView) holder.getView().findViewById(R.id.img_view)).setVisibility(View.GONE);

                // Reached for "Not a File", "null" and any non-image MIME type. The text after the
                // last "/" is shown; with no "/", the whole entry is shown.
                String substring7 = this.list.get(i).substring(
                        StringsKt.C(this.list.get(i), "/", 0, false, 6, null) + 1);
                ((TextView) holder.getView().findViewById(R.id.tvName)).setText(substring7);
            }

            // Delete option
            ((ImageView) holder.getView().findViewById(R.id.img_delete)).setOnClickListener(v ->
                    this.callback.onDeleteReceipt(i));
        }

        // Set click listener for the add button
        ((ImageView) holder.getView().findViewById(R.id.img_view2)).setOnClickListener(it ->
                this.callback.addImage());
    }

    @Override
    public int getItemCount() {
        // The count includes the trailing add-button slot, which is the list's last entry.
        return this.list.size();
    }

    // Opens a full-screen viewer over the given images, starting at the given position
    private final void openGalleryView(Context context, int position, ArrayList<String> imgArray, boolean isComingFromServer) {
        e.h.a.e_2.a builder = new e.h.a.e_2.a<>(context, imgArray, (imageView, image) -> {
            Intrinsics.e(image, "image");
            if (!StringsKt.l(image, "img", false, 2, null)) {
                AppUtils appUtils = AppUtils.INSTANCE;
                RequestBuilder requestBuilder = Glide.u(context)
                        .l(appUtils.getImgUrl("/" + image))
                        .K();

                requestBuilder.C(DiskCacheStrategy.NONE);
                requestBuilder.I(true);
                requestBuilder.p(imageView);
            } else {
                // Local image: strip the "img" prefix
                BitmapHelper bitmapHelper = BitmapHelper.INSTANCE;
                // Drops the 3-character "img" marker so BitmapHelper receives the bare local path,
                // as onBindViewHolder does before calling bind.
                String image2 = image.substring(3);
                Intrinsics.e(image2, "this as java.lang.String).substring(startIndex)");
                Bitmap bitmap = bitmapHelper.getImage(image2);
                Intrinsics.c(bitmap);
                imageView.setImageBitmap(bitmapHelper.compressImage(bitmap));
            }
        });

        builder.k(position);
        builder.f(Color.parseColor("#000000"));
        builder.j(R.dimen.dp_24);
        builder.i(20);
        builder.g(10);
        builder.h(true);
        builder.b(true);
        builder.a(true);
        builder.d();
    }
}
