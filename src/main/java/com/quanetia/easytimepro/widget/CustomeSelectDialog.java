/*
 * Shows a confirm dialog with one or two buttons and reports the user's choice through
 * onSelectFinishCallBack.doWork. Every constructor chains to the twelve-argument one, which stores
 * the texts, colors and type in the outer object, shows the inner MyDialog at once and sets a
 * dismiss listener. MyDialog reads those outer fields when it fills its views. The two buttons and
 * the dismiss listener share the callback, and a button removes the listener before dismissing, so
 * a button closing reports once. Only doWork is called here.
 */
package com.quanetia.easytimepro.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.dialog.utils.CornerUtils;
import com.flyco.dialog.widget.base.BaseDialog;
import com.quanetia.easytimepro.R;

public final class CustomeSelectDialog {
    /**
     * 1 gives a single confirm button with no cancel row; any other value shows both buttons.
     */
    private int type = 1;
    private Activity baseContext;
    private String str_title = "";
    private String str_note = "";
    /**
     * An empty value hides the second note line.
     */
    private CharSequence str_note2 = "";
    /**
     * 0 keeps the color from the layout; any other value is applied as a color int.
     */
    private int color_tv_ok;
    private String str_cancel = "";

    private int color_tv_cancel;
    private String str_ok = "";
    private  onSelectFinishCallBack callBack;

    private MyDialog dialog;

    /**
     * The shorter constructors pass empty strings, which keep the layout's texts, and true for
     * both cancel flags; passing 0 for a color keeps the layout's color.
     */
    public CustomeSelectDialog(int type, Activity baseContext, String str_note, int color_tv_ok, int color_tv_cancel, onSelectFinishCallBack callBack) {
        this(type, baseContext, "", str_note, "", "", "", color_tv_ok, color_tv_cancel, true, true, callBack);
    }

    public CustomeSelectDialog(int type, Activity baseContext, String str_note, onSelectFinishCallBack callBack) {
        this(type, baseContext, "", str_note, "", "", "", 0, 0, true, true, callBack);
    }

    /**
     * Only the note and the confirm text are set; colors stay as in the layout, apart from type 1
     * turning confirm blue.
     */
    public CustomeSelectDialog(int type, Activity baseContext, String str_note, String str_ok, onSelectFinishCallBack callBack) {
        this(type, baseContext, "", str_note, "", "", str_ok, 0, 0, true, true, callBack);
    }

    public CustomeSelectDialog(int type, Activity baseContext, String str_note, String str_cancel, String str_ok, int color_tv_ok, int color_tv_cancel, onSelectFinishCallBack callBack) {

        this(type, baseContext, "", str_note, "", str_cancel, str_ok, color_tv_ok, color_tv_cancel, true, true, callBack);
    }

    public CustomeSelectDialog(int type, Activity baseContext, String str_title, String str_note, String str_note2, String str_cancel, String str_ok, int color_tv_ok, int color_tv_cancel, onSelectFinishCallBack callBack) {

        this(type, baseContext, str_title, str_note, str_note2, str_cancel, str_ok, color_tv_ok, color_tv_cancel, true, true, callBack);
    }

    /**
     * canceledOnTouchOutside controls cancel on touching outside, and cancelable controls cancel via
     * the back key.
     * callBack must be non-null, because both the buttons and the dismiss listener call it.
     */
    public CustomeSelectDialog(int type, Activity baseContext, String str_title, String str_note, String str_note2, String str_cancel, String str_ok, int color_tv_ok, int color_tv_cancel, boolean canceledOnTouchOutside, boolean cancelable, onSelectFinishCallBack callBack) {


                // All fields are set before MyDialog is made and shown, because its setUiBeforShow
                // reads them from this outer instance.
                this.type = type;
                this.baseContext = baseContext;
                this.callBack = callBack;
                this.str_title = str_title;
                this.str_note = str_note;
                this.str_note2 = str_note2;
                this.str_cancel = str_cancel;
                this.str_ok = str_ok;
                this.color_tv_ok = color_tv_ok;
                this.color_tv_cancel = color_tv_cancel;

                dialog = new CustomeSelectDialog.MyDialog(baseContext);

                dialog.widthScale(0.7f);
                // The dialog is shown before the cancel flags and the dismiss listener are set on
                // it.
                dialog.show();
                dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
                dialog.setCancelable(cancelable);
               // This reports a dismissal by back or an outside touch: true on type 1, false on
               // the others. The buttons report on their own and remove it before dismissing.
               dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (type == 1) {
                            callBack.doWork(true);
                        } else {
                            callBack.doWork(false);
                        }
                        dialog.dismiss();
                    }
                });

    }

    /**
     * The only shorter constructor that passes its own values for canceledOnTouchOutside and
     * cancelable.
     */
    public CustomeSelectDialog(int type, Activity baseContext, String str_note, String str_ok, boolean canceledOnTouchOutside, boolean cancelable, onSelectFinishCallBack callBack) {
        this(type, baseContext, "", str_note, "", "", str_ok, 0, 0, canceledOnTouchOutside, cancelable, callBack);
    }

    public final MyDialog getDialog() {
        return dialog;
    }

    /**
     * showDialog acts on whichever dialog is stored here; no listener or flag is set on a dialog
     * passed in.
     */
    public final void setDialog(MyDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * After a button closed the dialog, its dismiss listener is null, so showing it again and
     * closing it by back or an outside touch reports nothing.
     */
    public final void showDialog() {
        if (dialog != null) {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    /**
     * doWork gets true from the confirm button, false from the cancel button, and true or false by
     * type for other dismissals.
     */
    public interface onSelectFinishCallBack {
        void doBack();

        void doWork(boolean isok);
    }

    //自定义弹框，根据需要修改
    public final class MyDialog extends BaseDialog<MyDialog> {
        private LinearLayout mLayCancelMydialog;
        private TextView mTvCancelMydialog;
        private TextView mTvNote2Mydialog;
        private TextView mTvNoteMydialog;
        private TextView mTvSureMydialog;
        private TextView mTvTitleMydialog;


        public MyDialog(Context context) {
            super(context);

        }


        @Override
        public View onCreateView() {

            // The layout gets a white background with 10 dp rounded corners, and the six views are
            // kept for setUiBeforShow.
            View inflate = View.inflate(mContext, R.layout.dialog_mycustome, null);
            inflate.setBackgroundDrawable(
                    CornerUtils.cornerDrawable(Color.parseColor("#ffffff"), dp2px(10.0f)));
            mTvTitleMydialog = inflate.findViewById(R.id.tv_title_mydialog);
            mTvNoteMydialog = inflate.findViewById(R.id.tv_note_mydialog);
            mTvNote2Mydialog = inflate.findViewById(R.id.tv_note2_mydialog);
            mLayCancelMydialog = inflate.findViewById(R.id.lay_cancle_mydialog);
            mTvCancelMydialog = inflate.findViewById(R.id.tv_cancle_mydialog);
            mTvSureMydialog = inflate.findViewById(R.id.tv_sure_mydialog);
            return inflate;

        }


        @Override
        public void setUiBeforShow() {
            // The blue set for type 1 is applied before color_tv_ok, so a nonzero color_tv_ok
            // wins; for example type 1 with color_tv_ok 0 stays blue.
            if (type == 1) {
                mLayCancelMydialog.setVisibility(View.GONE);
                mTvSureMydialog.setTextColor(baseContext.getResources().getColor(R.color.Blue));
            } else {
                mLayCancelMydialog.setVisibility(View.VISIBLE);
            }
            // Empty title and note strings leave the texts from the layout in place.
            if (!TextUtils.isEmpty(str_title)) {
                mTvTitleMydialog.setText(str_title);
            }
            if (!TextUtils.isEmpty(str_note)) {
                mTvNoteMydialog.setText(str_note);
            }
            // The second note is the only text whose emptiness also hides its view.
            if (!TextUtils.isEmpty(str_note2)) {
                mTvNote2Mydialog.setText(str_note2);
                mTvNote2Mydialog.setVisibility(View.VISIBLE);
            } else {
                mTvNote2Mydialog.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(str_ok)) {
                mTvSureMydialog.setText(str_ok);
            }
            if (!TextUtils.isEmpty(str_cancel)) {
                mTvCancelMydialog.setText(str_cancel);
            }

            // Colors come last, so they override the blue set for type 1 above.
            if (color_tv_ok != 0) {
                mTvSureMydialog.setTextColor(color_tv_ok);
            }
            if (color_tv_cancel != 0) {
                mTvCancelMydialog.setTextColor(color_tv_cancel);
            }
            // Each button reports once, and removes the dismiss listener so that it does not
            // report again.
            mTvSureMydialog.setOnClickListener(

                    (view) -> {
                        // The callback runs first, then the listener is cleared, and only then
                        // does dismiss run; clearing after dismiss would let the listener report a
                        // second time.
                        CustomeSelectDialog.this.callBack.doWork(true);
                        setOnDismissListener(null);
                        dismiss();

                    }
            );
            mTvCancelMydialog.setOnClickListener(

                    (view) -> {
                        CustomeSelectDialog.this.callBack.doWork(false);
                        setOnDismissListener(null);

                        dismiss();
                    }
            );


        }

    }
}
