/*
 * Replacement for FlycoDialog's NormalDialog: a title, a message and two buttons (left, right) on a
 * rounded white card. A button runs its listener, or closes the dialog when it has none.
 */
package com.flyco.dialog.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.utils.CornerUtils;
import com.flyco.dialog.widget.base.BaseDialog;

public class NormalDialog extends BaseDialog<NormalDialog> {
    private String title = "";
    private String content = "";
    private String[] btnTexts = {"Cancel", "OK"};
    private int[] btnTextColors = {Color.parseColor("#616161"), Color.parseColor("#616161")};
    private OnBtnClickL[] listeners = new OnBtnClickL[0];
    private TextView tvTitle;
    private TextView tvContent;
    /**
     * Only a left and a right button exist here, so button texts, colours and listeners past the
     * second are ignored, unlike FlycoDialog's NormalDialog, which can show one, two or three
     * buttons with a middle one.
     */
    private final TextView[] buttons = new TextView[2];

    public NormalDialog(Context context) {
        super(context);
        widthScale(0.85f);
    }

    @Override
    public View onCreateView() {
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(CornerUtils.cornerDrawable(Color.WHITE, dp2px(6)));
        tvTitle = new TextView(mContext);
        tvTitle.setTextSize(18);
        tvTitle.setTextColor(Color.parseColor("#212121"));
        tvTitle.setPadding(dp2px(20), dp2px(16), dp2px(20), dp2px(8));
        root.addView(tvTitle);
        tvContent = new TextView(mContext);
        tvContent.setTextSize(15);
        tvContent.setTextColor(Color.parseColor("#424242"));
        tvContent.setPadding(dp2px(20), dp2px(4), dp2px(20), dp2px(16));
        root.addView(tvContent);
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new TextView(mContext);
            buttons[i].setGravity(Gravity.CENTER);
            buttons[i].setTextSize(15);
            buttons[i].setPadding(0, dp2px(12), 0, dp2px(12));
            row.addView(buttons[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(row);
        return root;
    }

    @Override
    public void setUiBeforShow() {
        tvTitle.setText(title);
        tvContent.setText(content);
        for (int i = 0; i < buttons.length; i++) {
            final int index = i;
            buttons[i].setText(btnTexts[i]);
            buttons[i].setTextColor(btnTextColors[i]);
            buttons[i].setOnClickListener(v -> {
                if (index < listeners.length && listeners[index] != null) {
                    listeners[index].onBtnClick();
                } else {
                    dismiss();
                }
            });
        }
    }

    public NormalDialog title(String title) {
        this.title = title;
        return this;
    }

    public NormalDialog content(String content) {
        this.content = content;
        return this;
    }

    /** The left and right button texts. */
    public NormalDialog btnText(String... btnTexts) {
        for (int i = 0; i < Math.min(btnTexts.length, this.btnTexts.length); i++) {
            this.btnTexts[i] = btnTexts[i];
        }
        return this;
    }

    /** The left and right button text colours. */
    public NormalDialog btnTextColor(int... btnTextColors) {
        for (int i = 0; i < Math.min(btnTextColors.length, this.btnTextColors.length); i++) {
            this.btnTextColors[i] = btnTextColors[i];
        }
        return this;
    }

    /** The left and right button listeners. */
    public void setOnBtnClickL(OnBtnClickL... listeners) {
        this.listeners = listeners;
    }
}
