package com.quanetia.easytimepro.bean;

/**
 * The reply to pull_setting: which punch fields are required ("1" on, "0" off), the company's
 * contact e-mail and website, and whether punching and outdoor punching are open.
 */
public class SettingM {
    private String enable_capture;
    private String enable_workcode;
    private String enable_funckey;
    private String contact;
    private String website;
    private Integer app_punch_status;
    private int outdoor_status;

    public String getEnable_capture() {
        return enable_capture;
    }

    public String getEnable_workcode() {
        return enable_workcode;
    }

    public String getEnable_funckey() {
        return enable_funckey;
    }

    public String getContact() {
        return contact;
    }

    public String getWebsite() {
        return website;
    }

    public Integer getApp_punch_status() {
        return app_punch_status;
    }

    public int getOutdoor_status() {
        return outdoor_status;
    }
}
