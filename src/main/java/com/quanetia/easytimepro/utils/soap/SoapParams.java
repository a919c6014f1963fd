package com.quanetia.easytimepro.utils.soap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of one SOAP call, sent in the order they were put.
 */
public class SoapParams {
    private final Map<String, Object> paramsList = new LinkedHashMap<>();

    public void put(String key, Object value) {
        paramsList.put(key, value);
    }

    public Map<String, Object> getParamsList() {
        return paramsList;
    }
}
