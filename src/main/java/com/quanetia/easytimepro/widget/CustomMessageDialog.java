/*
 * Shows a message dialog as soon as it is constructed and closes it by itself about two seconds
 * later. The constructor builds the inner MyDialog, shows it, and starts a one-second Handler tick
 * that counts timer down and calls hideProgressDialog when it reaches zero. MyDialog keeps a title
 * and a message, and an empty title falls back to the Success string resource. The outer object
 * shares timer and the Handler with its runnable, so one countdown runs per instance.
 */
package com.quanetia.easytimepro.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flyco.dialog.utils.CornerUtils;
import com.flyco.dialog.widget.base.BaseDialog;
import com.quanetia.easytimepro.R;
import com.quanetia.easytimepro.utils.LogUtil;

public final class CustomMessageDialog {
    private final MyDialog dialog;
    private Activity baseContext;
    /**
     * Seconds left before the auto-dismiss, counted down only by runnable and never reset, so the
     * countdown runs once per instance.
     */
    private int timer = 2;
    private final Handler handlerTime = new Handler();

    /**
     * Each tick takes one second off timer. Starting at 2, the first tick at 1 s leaves 1 and
     * posts again, and the second tick at 2 s leaves 0 and dismisses, so the dialog stays up about
     * two seconds.
     */
    private final Runnable runnable = new Runnable() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void run() {
            timer = timer - 1;
            LogUtil.d(timer + "--");
            if (timer <= 0) {
                hideProgressDialog();
            } else {
                handlerTime.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Passes no ads and an empty title, so MyDialog shows the Success string as the title.
     */
    public CustomMessageDialog(Activity baseContext, String note) {

        this(baseContext, note, false);
    }

    public CustomMessageDialog(Activity baseContext, String note, boolean showAds) {
        this(baseContext, "", note, showAds);
    }

    /**
     * The dialog is shown inside the constructor, so building an instance is enough to display it.
     */
    public CustomMessageDialog(Activity baseContext, String title, String note, boolean showAds) {
        dialog = new MyDialog(baseContext, title, note, showAds);
        dialog.widthScale(0.8f);
        dialog.show();
        // The user may close it early by back or an outside touch; the pending tick still runs,
        // and hideProgressDialog then does nothing because the dialog is not showing.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog1) {
                // nothing to do on dismiss
            }
        });
        // The first tick is posted only after show(). handlerTime was created with the
        // constructing thread's Looper, so this object must be built on a Looper thread.
        handlerTime.postDelayed(runnable, 1000);

    }

    /**
     * Dismisses only a showing dialog, and any exception thrown on the way is printed instead of
     * passed to the caller.
     */
    public final void hideProgressDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {

                    dialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the dialog again without posting runnable; after the auto-dismiss timer is already 0,
     * so a dialog shown again here stays up until the user closes it.
     */
    public final void showDialog() {
        if (dialog != null) {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    //自定义弹框，根据需要修改
    public final class MyDialog extends BaseDialog<MyDialog> {
        private TextView mTvNote;
        private TextView mTvTitle;
        private ImageView mImgAdsMain;
        /**
         * Empty until the constructor fills it, with the Success string when the given title is
         * empty.
         */
        private String strTitle = "";
        private String strMsg = "";
        private boolean showAds;


        public MyDialog(Context context, String title, String message, boolean showAds) {
            super(context);
            this.strMsg = message;
            this.showAds = showAds;
            if (TextUtils.isEmpty(title)) {
                this.strTitle = context.getResources().getString(R.string.Success);
            } else {
                this.strTitle = title;
            }


        }


        public final String getStrMsg() {
            return strMsg;
        }

        public final void setStrMsg(String str) {
            strMsg = str;
        }

        public final String getStrTitle() {
            return strTitle;
        }

        public final void setStrTitle(String str) {
            strTitle = str;
        }

        @Override
        public View onCreateView() {
            // The layout gets a white background with 10 dp rounded corners, and the ad image is
            // shown or removed from the layout according to showAds.
            View inflate = View.inflate(mContext, R.layout.lay_login_toast, null);
            inflate.setBackgroundDrawable(
                    CornerUtils.cornerDrawable(Color.parseColor("#ffffff"), dp2px(10f)));
            this.mTvNote = inflate.findViewById(R.id.tv_ads_main);

            mTvTitle = inflate.findViewById(R.id.tv_title);

            mImgAdsMain = inflate.findViewById(R.id.img_ads_main);
            mImgAdsMain.setVisibility(showAds ? View.VISIBLE : View.GONE);
            return inflate;
        }


        @Override
        public void setUiBeforShow() {
            // Reads the views found by onCreateView, so that must have run first; setStrMsg and
            // setStrTitle change the text on screen only the next time this runs.
            mTvNote.setText(this.strMsg);
            mTvTitle.setText(this.strTitle);
        }

    }


}
