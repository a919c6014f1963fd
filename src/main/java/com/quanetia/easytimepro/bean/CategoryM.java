package com.quanetia.easytimepro.bean;

import java.io.Serializable;

/**
 * A punch category or a work code: its code goes back to the server, its name is shown.
 */
public class CategoryM implements Serializable {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
