package com.quanetia.easytimepro.widget.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.ListPopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down picker: shows the chosen item, and on a tap lists the items to choose from. The
 * index stays 0 until a list is attached, so an empty spinner reads as "nothing chosen"
 * (index == size).
 */
public class NiceSpinner extends AppCompatTextView {
    private final List<Object> items = new ArrayList<>();
    private final List<AdapterView.OnItemClickListener> onItemClickListeners = new ArrayList<>();
    private int mSelectedIndex;

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
        setOnClickListener(v -> showDropDown());
    }

    /** Shows the items and chooses the first. */
    public void attachDataSource(List<?> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        setMSelectedIndex(0);
    }

    public int getMSelectedIndex() {
        return mSelectedIndex;
    }

    public void setMSelectedIndex(int index) {
        mSelectedIndex = index;
        setText(index >= 0 && index < items.size() ? String.valueOf(items.get(index)) : "");
    }

    /** Told of each item the user picks, after it is chosen. */
    public void addOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListeners.add(listener);
    }

    private void showDropDown() {
        if (!isEnabled() || items.isEmpty()) {
            return;
        }
        ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setOnItemClickListener((parent, view, position, id) -> {
            setMSelectedIndex(position);
            popup.dismiss();
            for (AdapterView.OnItemClickListener listener : onItemClickListeners) {
                listener.onItemClick(parent, view, position, id);
            }
        });
        popup.show();
    }
}
