/* Replacement for FlycoDialog's OnBtnClickL: told that a dialog button was pressed. */
package com.flyco.dialog.listener;

public interface OnBtnClickL {
    void onBtnClick();
}
