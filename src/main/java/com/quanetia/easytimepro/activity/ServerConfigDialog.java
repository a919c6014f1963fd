/*
 * Shows a modal dialog where the user sets the server endpoint in one of three modes: a four-part
 * IP plus port, a cloud domain plus sub-domain, or a full http/https URL. setUiBeforShow first
 * restores the fields from the saved ServiceIP and ServicePort, choosing the form by the
 * isCloudConfig and isDomainConfig flags. It then wires the layout toggles, the focus movement
 * between IP fields and three save buttons. Each save stores the entered values under
 * ServiceIP/ServicePort for the next restore, a base address under IPImgAddress and that base plus
 * /webservice/rpc/ under IPAddress, and sets the mode flags to match. A save dismisses the dialog
 * only once its input passes the checks; otherwise a toast explains the problem.
 */
package com.quanetia.easytimepro.activity;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.quanetia.easytimepro.R;
import com.quanetia.easytimepro.utils.AppUtils;
import com.quanetia.easytimepro.utils.LogUtil;
import com.quanetia.easytimepro.utils.PreferencesUtils;

import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.flyco.animation.SlideExit.SlideBottomExit;
import com.flyco.dialog.widget.base.BaseDialog;

import kotlin.text.StringsKt;

import java.util.List;

/**
 * Passes its own type to BaseDialog so that the base's chained setters, such as widthScale and
 * showAnim, return this dialog.
 */
public final class ServerConfigDialog extends BaseDialog<ServerConfigDialog> {

    public ServerConfigDialog(Context context) {
        super(context);
        // Taps outside the dialog do not dismiss it; the close image and successful saves call
        // dismiss().
        setCanceledOnTouchOutside(false);
    }

    @Override
    public View onCreateView() {
        // The dialog is 85 percent of the screen width and uses a bounce-in and slide-out
        // animation pair.
        widthScale(0.85f);
        showAnim(new BounceTopEnter());
        dismissAnim(new SlideBottomExit());
        // Inflates popu_server with no parent; the returned view becomes the dialog content, and
        // every findViewById below looks up ids inside this layout.
        return View.inflate(getContext(), R.layout.popu_server, null);
    }

    /**
     * Called by BaseDialog before showing. It restores the saved configuration into the fields,
     * then registers every click, text and key listener the form needs.
     */
    @Override
    public void setUiBeforShow() {

        // The meaning of these two values depends on the mode: dotted IP and port, cloud domain
        // and sub-domain, or the full URL (port unused) in domain mode.
        String savedIp = PreferencesUtils.getString("ServiceIP", "");
        String savedPort = PreferencesUtils.getString("ServicePort", "");

        // Cloud mode is tested first, so if both flags were true the cloud fields would be
        // restored.
        boolean isCloudConfig = PreferencesUtils.INSTANCE.getBoolean("isCloudConfig", false);
        boolean isDomainConfig = PreferencesUtils.INSTANCE.getBoolean("isDomainConfig", false);

        // These two buttons switch between the IP form and the domain-URL form, swapping which
        // border highlight is visible.
        findViewById(R.id.btnDomain).setOnClickListener(view -> {
            findViewById(R.id.regularConfigLayout).setVisibility(View.GONE);
            findViewById(R.id.vBorderDomain).setVisibility(View.VISIBLE);
            findViewById(R.id.vBorderIp).setVisibility(View.GONE);
            findViewById(R.id.domainConfigLayout).setVisibility(View.VISIBLE);
        });
        findViewById(R.id.btnIP).setOnClickListener(view -> {
            findViewById(R.id.vBorderDomain).setVisibility(View.GONE);
            findViewById(R.id.vBorderIp).setVisibility(View.VISIBLE);
            findViewById(R.id.domainConfigLayout).setVisibility(View.GONE);
            findViewById(R.id.regularConfigLayout).setVisibility(View.VISIBLE);
        });
        // Cloud mode clears the IP and port fields and puts the saved domain and sub-domain back
        // into the fields that saveCloudButton reads them from.
        if (isCloudConfig) {
            ((EditText) findViewById(R.id.ip_first_value)).setText("");
            ((EditText) findViewById(R.id.ip_second_value)).setText("");
            ((EditText) findViewById(R.id.ip_third_value)).setText("");
            ((EditText) findViewById(R.id.ip_forth_value)).setText("");
            ((EditText) findViewById(R.id.portEditText)).setText("");
            ((EditText) findViewById(R.id.domainEditText)).setText(savedIp);
            ((EditText) findViewById(R.id.subDomainEditText)).setText(savedPort);
            findViewById(R.id.vBorderDomain).setVisibility(View.GONE);
            findViewById(R.id.vBorderIp).setVisibility(View.VISIBLE);
            findViewById(R.id.domainConfigLayout).setVisibility(View.GONE);
            findViewById(R.id.regularConfigLayout).setVisibility(View.VISIBLE);
        } else if (isDomainConfig) {
            ((EditText) findViewById(R.id.ip_first_value)).setText("");
            ((EditText) findViewById(R.id.ip_second_value)).setText("");
            ((EditText) findViewById(R.id.ip_third_value)).setText("");
            ((EditText) findViewById(R.id.ip_forth_value)).setText("");
            ((EditText) findViewById(R.id.portEditText)).setText("");
            ((EditText) findViewById(R.id.domainNameEditText)).setText(savedIp);
            // Domain mode restores the saved URL into domainNameEditText and shows the domain form
            // instead of the IP form.
            findViewById(R.id.regularConfigLayout).setVisibility(View.GONE);
            findViewById(R.id.vBorderDomain).setVisibility(View.VISIBLE);
            findViewById(R.id.vBorderIp).setVisibility(View.GONE);
            findViewById(R.id.domainConfigLayout).setVisibility(View.VISIBLE);
        } else {
            // In IP mode the saved value is the dotted text written by saveButton, with no scheme
            // or port, so splitting on dots gives the four parts back, e.g. "a.b.c.d" becomes [a,
            // b, c, d].
            LogUtil.d(" strIp :: " + savedIp);
            // Limit 0 means no cap on the number of parts; false makes the dot match
            // case-sensitive.
            List<String> split = savedIp != null ? StringsKt.split(savedIp, new String[]{"."}, false, 0) : null;
            // a missing saved IP fails here on unboxing
            Boolean isEmpty = savedIp != null ? (savedIp.length() == 0) : null;

            // An empty saved IP leaves the four fields as the layout created them.
            if (!isEmpty) {
                ((EditText) findViewById(R.id.ip_first_value)).setText(split != null ? split.get(0) : null);
                ((EditText) findViewById(R.id.ip_second_value)).setText(split != null ? split.get(1) : null);
                ((EditText) findViewById(R.id.ip_third_value)).setText(split != null ? split.get(2) : null);
                ((EditText) findViewById(R.id.ip_forth_value)).setText(split != null ? split.get(3) : null);
            }
            // Shows the IP form, restores the port and the HTTPS switch, and blanks the cloud
            // fields; the switch state comes from HTTPSENABLED, which only saveButton writes.
            findViewById(R.id.vBorderDomain).setVisibility(View.GONE);
            findViewById(R.id.vBorderIp).setVisibility(View.VISIBLE);
            findViewById(R.id.domainConfigLayout).setVisibility(View.GONE);
            findViewById(R.id.regularConfigLayout).setVisibility(View.VISIBLE);
            ((EditText) findViewById(R.id.portEditText)).setText(savedPort);
            ((EditText) findViewById(R.id.domainEditText)).setText("");
            ((EditText) findViewById(R.id.subDomainEditText)).setText("");
            ((SwitchMaterial) findViewById(R.id.http_switch)).setChecked(PreferencesUtils.INSTANCE.getBoolean("HTTPSENABLED", false));
        }
        // Runs after whichever branch ran above, so the dialog always opens on the cloud layout
        // with the regular layout and layconf hidden; the radio group below switches between them.
        findViewById(R.id.cloudConfigLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.regularConfigLayout).setVisibility(View.GONE);
        findViewById(R.id.layconf).setVisibility(View.GONE);
        // The close image dismisses without saving anything.
        findViewById(R.id.dismissImage).setOnClickListener(view -> {
            dismiss();
        });
        ((RadioGroup) findViewById(R.id.configGroup)).setOnCheckedChangeListener((group, checkedId) -> {
            // Compares ids: a checked serverRadio shows the regular area and its underline, and
            // any other checked id shows the cloud area and its underline.
            if (findViewById(R.id.serverRadio).getId() ==checkedId){
                findViewById(R.id.regularConfigLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.cloudConfigLayout).setVisibility(View.GONE);
                findViewById(R.id.bioServerLine).setVisibility(View.VISIBLE);
                findViewById(R.id.cloudConfigLine).setVisibility(View.INVISIBLE);
            }
            else{
                findViewById(R.id.regularConfigLayout).setVisibility(View.GONE);
                findViewById(R.id.cloudConfigLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.bioServerLine).setVisibility(View.INVISIBLE);
                findViewById(R.id.cloudConfigLine).setVisibility(View.VISIBLE);
            }
        });
        // each IP part jumps to the next field once it has three digits
        ((EditText) findViewById(R.id.ip_first_value)).addTextChangedListener(
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    LogUtil.d("count :: " + count);
                    // Tests the field's total length, not the inserted count, so typing the third
                    // digit or pasting three digits at once both move focus to the next part.
                    if (s != null && s.length() == 3){
                        findViewById(R.id.ip_second_value).requestFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            }
        );
        ((EditText) findViewById(R.id.ip_second_value)).addTextChangedListener(
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    LogUtil.d("count :: " + count);
                    if (s != null && s.length() == 3){
                        findViewById(R.id.ip_third_value).requestFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            }
        );
        ((EditText) findViewById(R.id.ip_third_value)).addTextChangedListener(
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    LogUtil.d("count :: " + count);
                    if (s != null && s.length() == 3){
                        findViewById(R.id.ip_forth_value).requestFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            }
        );
        ((EditText) findViewById(R.id.ip_forth_value)).addTextChangedListener(
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    LogUtil.d("count :: " + count);
                    if (s != null && s.length() == 3){
                        // The last part advances to the port field and places the cursor after any
                        // existing port text, so typing appends to it.
                        findViewById(R.id.portEditText).requestFocus();
                        ((EditText)findViewById(R.id.portEditText)).setSelection(((EditText)findViewById(R.id.portEditText)).getText().length());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            }
        );
        // backspace in an empty IP part moves back to the previous field
        findViewById(R.id.ip_second_value).setOnKeyListener((view, keyCode, keyEvent) -> {
            LogUtil.d(" key code :: " + keyCode + " :: event :: " + (keyEvent != null ? Integer.valueOf(keyEvent.getAction()) : null));
            // Acts on ACTION_DOWN only, so one backspace press moves focus once rather than on
            // both the down and up events.
            if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                // Only an already-empty field moves back; a field with text deletes a character as
                // usual.
                if (((EditText)findViewById(R.id.ip_second_value)).getText().length() == 0) {
                    findViewById(R.id.ip_first_value).requestFocus();
                    ((EditText)findViewById(R.id.ip_first_value)).setSelection(((EditText)findViewById(R.id.ip_first_value)).getText().length());
                }
            }
            // Returning false leaves the key event unconsumed, so the EditText still handles the
            // delete itself.
            return false;
        });
        // Same backspace rule: an empty third part returns to the second, cursor at its end.
        findViewById(R.id.ip_third_value).setOnKeyListener((view, keyCode, keyEvent) -> {
            LogUtil.d(" key code :: " + keyCode + " :: event :: " + (keyEvent != null ? Integer.valueOf(keyEvent.getAction()) : null));
            if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (((EditText)findViewById(R.id.ip_third_value)).getText().length() == 0) {
                    findViewById(R.id.ip_second_value).requestFocus();
                    ((EditText)findViewById(R.id.ip_second_value)).setSelection(((EditText)findViewById(R.id.ip_second_value)).getText().length());
                }
            }
            return false;
        });
        // Same rule for the fourth part, returning to the third.
        findViewById(R.id.ip_forth_value).setOnKeyListener((view, keyCode, keyEvent) -> {
            LogUtil.d(" key code :: " + keyCode + " :: event :: " + (keyEvent != null ? Integer.valueOf(keyEvent.getAction()) : null));
            if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (((EditText)findViewById(R.id.ip_forth_value)).getText().length() == 0) {
                    findViewById(R.id.ip_third_value).requestFocus();
                    ((EditText)findViewById(R.id.ip_third_value)).setSelection(((EditText)findViewById(R.id.ip_third_value)).getText().length());
                }
            }
            return false;
        });
        findViewById(R.id.saveButton).setOnClickListener(view -> {
            Editable firstText = ((EditText) findViewById(R.id.ip_first_value)).getText();
            Editable secondText = ((EditText) findViewById(R.id.ip_second_value)).getText();
            Editable thirdText = ((EditText) findViewById(R.id.ip_third_value)).getText();
            Editable forthText = ((EditText) findViewById(R.id.ip_forth_value)).getText();
            // Joins the four trimmed parts with dots, e.g. parts a, b, c, d give "a.b.c.d"; this
            // dotted text without a scheme is what ServiceIP keeps for the next restore.
            String strIp = (firstText != null ? firstText.toString().trim() : null) +
                    "."+(secondText != null ? StringsKt.trim(secondText.toString()).toString() : null)+
                    "."+(thirdText != null ? StringsKt.trim(thirdText.toString()).toString() : null)+
                    "."+(forthText != null ? StringsKt.trim(forthText.toString()).toString() : null);
            Editable portText = ((EditText) findViewById(R.id.portEditText)).getText();
            String port = portText != null ? portText.toString().trim() : null;
            LogUtil.d("setUiBeforeShow", strIp +" "+port);
            // All four IP fields must be non-empty; otherwise the ErrorIp toast shows and nothing
            // is saved.
            if (!(((EditText) findViewById(R.id.ip_first_value)).getText().toString().isEmpty() || ((EditText) findViewById(R.id.ip_second_value)).getText().toString().isEmpty() || ((EditText) findViewById(R.id.ip_third_value)).getText().toString().isEmpty() || ((EditText) findViewById(R.id.ip_forth_value)).getText().toString().isEmpty())) {
                // An empty port shows the IPPortNote toast and keeps the dialog open.
                if (TextUtils.isEmpty(strIp) || TextUtils.isEmpty(port)) {
                    AppUtils.showToast(getContext(), getContext().getResources().getString(R.string.IPPortNote));
                } else {
                    PreferencesUtils.putString("ServiceIP", strIp);
                    PreferencesUtils.putString("ServicePort", port);

                    // A dotted IP gets a scheme, and the HTTPS switch picks which one.
                    if (AppUtils.INSTANCE.isIP(strIp)) {
                        // A scheme is added only when AppUtils.isIP accepts the joined text; the
                        // HTTPS switch chooses https over http.
                        if(((SwitchMaterial) findViewById(R.id.http_switch)).isChecked()){
                            strIp = "https://" + strIp;
                        }else{
                            strIp = "http://" + strIp;
                        }
                    }
                    strIp += ":" + port;
                    PreferencesUtils.putString("IPImgAddress", strIp);
                    PreferencesUtils.putString("IPAddress", strIp + "/webservice/rpc/");
                    AppUtils.showToast(getContext(), getContext().getString(R.string.savesuccess));
                    ((EditText) findViewById(R.id.domainEditText)).setText("");
                    ((EditText) findViewById(R.id.subDomainEditText)).setText("");
                    // Clearing both flags makes the next opening take the IP restore branch.
                    PreferencesUtils.INSTANCE.putBoolean("isCloudConfig", false);
                    PreferencesUtils.INSTANCE.putBoolean("isDomainConfig", false);
                    // Saves the switch so the IP restore branch can set it again next time.
                    PreferencesUtils.INSTANCE.putBoolean("HTTPSENABLED",((SwitchMaterial) findViewById(R.id.http_switch)).isChecked());
                    dismiss();
                }
            } else {
                AppUtils.showToast(getContext(), getContext().getResources().getString(R.string.ErrorIp));
            }
        });
        findViewById(R.id.saveCloudButton).setOnClickListener(view -> {
            String strIp = ((EditText) findViewById(R.id.domainEditText)).getText().toString().trim();
            String port = ((EditText) findViewById(R.id.subDomainEditText)).getText().toString().trim();
            LogUtil.d("setUiBeforeShow", strIp +" "+port);
            // Both the domain and the sub-domain are required; if either is empty,
            // DomainCompanyNote shows and nothing is saved.
            if (TextUtils.isEmpty(strIp) || TextUtils.isEmpty(port)) {
                AppUtils.showToast(getContext(), getContext().getResources().getString(R.string.DomainCompanyNote));
            } else {
                PreferencesUtils.putString("ServiceIP", strIp);
                PreferencesUtils.putString("ServicePort", port);

                String strNewIp;
                if (AppUtils.INSTANCE.isIP(strIp)) {
                    strNewIp = "http://" + strIp;
                } else {
                    strNewIp = "https://" + port + "." + strIp;
                }

                PreferencesUtils.putString("IPImgAddress", strNewIp);
                String ipAddress = strNewIp + "/webservice/rpc/";
                PreferencesUtils.putString("IPAddress", ipAddress);
                LogUtil.d("setUiBeforeShow", "IPAddress " + ipAddress + " ");
                AppUtils.showToast(getContext(), getContext().getString(R.string.savesuccess));
                ((EditText) findViewById(R.id.ip_first_value)).setText("");
                ((EditText) findViewById(R.id.portEditText)).setText("");
                PreferencesUtils.INSTANCE.putBoolean("isCloudConfig", true);
                PreferencesUtils.INSTANCE.putBoolean("isDomainConfig", false);
                dismiss();
            }
        });
        findViewById(R.id.saveDomainButton).setOnClickListener(view -> {
            String strIp = ((EditText) findViewById(R.id.domainNameEditText)).getText().toString().trim();
            if (!strIp.isEmpty() && String.valueOf(strIp.charAt(strIp.length() - 1)).equals("/"))
                strIp = StringsKt.removeRange(strIp, strIp.length() - 1, strIp.length()).toString();

            if ((strIp.startsWith("http://") || strIp.startsWith("https://")) && !TextUtils.isEmpty(strIp) && URLUtil.isValidUrl(strIp)) {
                // ServiceIP keeps the whole URL, which the domain restore branch puts back into
                // domainNameEditText; ServicePort is not written in this mode.
                PreferencesUtils.putString("ServiceIP", strIp);
                PreferencesUtils.putString("IPImgAddress", strIp);
                String ipAddress = strIp + "/webservice/rpc/";
                PreferencesUtils.putString("IPAddress", ipAddress);
                AppUtils.showToast(getContext(), getContext().getString(R.string.savesuccess));
                LogUtil.d("setUiBeforeShow", "IPAddress " + ipAddress + " ");
                ((EditText) findViewById(R.id.ip_first_value)).setText("");
                ((EditText) findViewById(R.id.portEditText)).setText("");
                // Sets domain mode and clears cloud mode so the next opening restores the URL
                // form.
                PreferencesUtils.INSTANCE.putBoolean("isDomainConfig", true);
                PreferencesUtils.INSTANCE.putBoolean("isCloudConfig", false);
                dismiss();
            } else {
                // Scheme-less or invalid input keeps the dialog open with a fixed English message
                // instead of a string resource.
                AppUtils.showToast(getContext(), "Please enter a valid domain");

            }
        });
    }
}
