package com.quanetia.easytimepro.bean;

import java.util.HashMap;

/**
 * The address of a fix as sent with a punch (as JSON): its address lines, country code and country.
 */
public class GAddress {
    private HashMap<Integer, String> mAddressLines;
    private String mCountryCode;
    private String countryName;

    public void setmAddressLines(HashMap<Integer, String> mAddressLines) {
        this.mAddressLines = mAddressLines;
    }

    public void setmCountryCode(String mCountryCode) {
        this.mCountryCode = mCountryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }
}
