/*
 * Replacement for Android-PickerView 3.x's BasePickerView (the library is not served by any
 * registry), written from the app's calls: holds a picker's view and shows it either in a dialog
 * (isDialog, placed by the builder's gravity) or over the activity's content, at its bottom, on a
 * dimmed backdrop that dismisses the picker when tapped if it is outside-cancelable.
 *
 * Contract for a custom layout (setLayoutRes): the picker inflates it, hands it to
 * CustomListener.customLayout so the app wires its own buttons (which call returnData() and
 * dismiss()), and fills the wheels it finds in it: views of class
 * com.bigkoo.pickerview.lib.WheelView whose ids are named year, month, day, hour, min and second
 * for the time picker, and options1 for the options picker. Without a custom layout the picker
 * builds a plain one with Cancel and OK buttons.
 */
package com.bigkoo.pickerview.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.listener.CustomListener;

public abstract class BasePickerView {
    protected final Context context;
    private final boolean isDialog;
    private final boolean outSideCancelable;
    private final int gravity;
    private final FrameLayout contentContainer;
    private FrameLayout backdrop;
    private Dialog dialog;
    private View contentView;

    protected BasePickerView(Context context, boolean isDialog, boolean outSideCancelable, int gravity) {
        this.context = context;
        this.isDialog = isDialog || findActivity(context) == null;
        this.outSideCancelable = outSideCancelable;
        this.gravity = gravity;
        contentContainer = new FrameLayout(context);
        contentContainer.setBackgroundColor(Color.WHITE);
        contentContainer.setClickable(true);
    }

    /** Hands the chosen values to the app's listener. */
    public abstract void returnData();

    /** Inflates the custom layout (or builds the plain one) and puts it into the picker. */
    protected void setContentView(int layoutRes, CustomListener customListener, String... wheelIds) {
        if (layoutRes != 0) {
            contentView = LayoutInflater.from(context).inflate(layoutRes, contentContainer, false);
            contentContainer.addView(contentView);
            if (customListener != null) {
                customListener.customLayout(contentView);
            }
        } else {
            contentView = plainLayout(wheelIds);
            contentContainer.addView(contentView);
        }
    }

    private View plainLayout(String[] wheelIds) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.addView(button("Cancel", v -> dismiss()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(button("OK", v -> {
            returnData();
            dismiss();
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar);
        LinearLayout wheels = new LinearLayout(context);
        for (String id : wheelIds) {
            WheelView wheel = new WheelView(context);
            wheel.setTag(id);
            wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(wheels);
        return root;
    }

    private TextView button(String text, View.OnClickListener listener) {
        TextView button = new TextView(context);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(0xFF057DFF);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /** The wheel whose id is named {@code name} (or, in the plain layout, tagged so), or null. */
    protected WheelView findWheel(String name) {
        return findWheel(contentView, name);
    }

    private static WheelView findWheel(View view, String name) {
        if (view instanceof WheelView) {
            if (name.equals(view.getTag()) || name.equals(idName(view))) {
                return (WheelView) view;
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WheelView found = findWheel(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public void show() {
        if (isDialog) {
            if (dialog == null) {
                dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(contentContainer);
                dialog.setCanceledOnTouchOutside(outSideCancelable);
            }
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(gravity);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return;
        }
        if (backdrop == null) {
            backdrop = new FrameLayout(context);
            backdrop.setBackgroundColor(0x60000000);
            backdrop.setOnClickListener(v -> {
                if (outSideCancelable) {
                    dismiss();
                }
            });
            backdrop.addView(contentContainer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        if (backdrop.getParent() == null) {
            ViewGroup content = findActivity(context).findViewById(android.R.id.content);
            content.addView(backdrop, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (backdrop != null && backdrop.getParent() != null) {
            ((ViewGroup) backdrop.getParent()).removeView(backdrop);
        }
    }
}
