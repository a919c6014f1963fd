/*
 * Builds a message dialog that is kept and reused: each showDialog call sets a title and a
 * message, shows it, and restarts a countdown that dismisses it about two seconds later. The
 * layout is inflated once in the constructor, and both onCreateView and setUiBeforShow work on
 * that one view. Its ad image is always removed from the layout. timer, runnable and handlerTime
 * work as one countdown shared across every showDialog call.
 */
package com.quanetia.easytimepro.widget;

import android.annotation.TargetApi;
import android.content.Context;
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

//自定义弹框，根据需要修改
public final class NonLeakDialog extends BaseDialog<NonLeakDialog> {

    private String title = "";
    private String message = "";
    /**
     * Seconds left before the auto-dismiss; each showDialog starts it again at 2.
     */
    private int timer = 2;
    /**
     * new Handler() takes the Looper of the constructing thread, so the ticks run on that thread.
     */
    private final Handler handlerTime = new Handler();
    /**
     * From 2, a tick at 1 s leaves 1 and posts again, and a tick at 2 s leaves 0 and calls
     * hideProgressDialog.
     */
    private Runnable runnable = new Runnable() {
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
    private View view;

    public NonLeakDialog(Context context) {
        super(context);
        // Inflated once, so every show reuses the same view and setUiBeforShow finds its text
        // views inside it.
        view = View.inflate(mContext, R.layout.lay_login_toast, null);
        widthScale(0.8f);


    }

    /**
     * Dismisses only when showing, and any exception thrown is printed instead of passed on.
     */
    public final void hideProgressDialog() {
        try {
            if (isShowing()) {
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView() {

        view.setBackgroundDrawable(
                CornerUtils.cornerDrawable(Color.parseColor("#ffffff"), dp2px(10f)));
        ImageView imgAds = view.findViewById(R.id.img_ads_main);
        imgAds.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void setUiBeforShow() {
        // Reads the fields set by showDialog, which stores them before calling show.
        TextView tvNote = view.findViewById(R.id.tv_ads_main);
        tvNote.setText(this.message);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(this.title);

    }

    /**
     * An empty title becomes the Success string. Each call restarts the one countdown, so calling
     * again while showing keeps the dialog up for two more seconds.
     */
    public final void showDialog(String title, String message) {
        this.title = title;
        this.message = message;
        if (TextUtils.isEmpty(title)) {
            title = getContext().getResources().getString(R.string.Success);
        }
        this.title = title;
        show();
        // For example, a call 1.5 s into a showing dialog sets timer back to 2 and drops the
        // pending tick. New ticks run at 2.5 s and 3.5 s, and the second of them dismisses.
        timer = 2;
        handlerTime.removeCallbacks(runnable);
        handlerTime.postDelayed(runnable, 1000);

    }
}
