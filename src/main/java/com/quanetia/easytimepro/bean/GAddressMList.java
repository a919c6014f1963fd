package com.quanetia.easytimepro.bean;

import java.util.List;

/**
 * The addresses found for a fix.
 */
public class GAddressMList {
    private List<GAddress> gAddressList;

    public void setgAddressList(List<GAddress> gAddressList) {
        this.gAddressList = gAddressList;
    }
}
