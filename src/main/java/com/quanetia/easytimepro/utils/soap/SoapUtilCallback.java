package com.quanetia.easytimepro.utils.soap;

import org.json.JSONException;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * The methods of SoapClient.ISoapUtilCallback, declared in Java so that its Kotlin implementers
 * may take the parameters as nullable or not.
 */
public interface SoapUtilCallback {
    //执行成功，只在（操作码为1）的情况下触发
    void onSuccess(Object data, SoapSerializationEnvelope envelope, String msg) throws JSONException;

    //执行成功/失败都会触发该回调，可用于解决无论成功或者失败最终需要做的工作
    void onFinish(String result_code, String result_msg);

    /**
     * result_code may hold the code, the server's describe text, or an empty string.
     */
    void onFailure(Exception e, String result_code);
}
