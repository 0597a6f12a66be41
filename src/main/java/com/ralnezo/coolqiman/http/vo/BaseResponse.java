package com.ralnezo.coolqiman.http.vo;

import com.google.gson.annotations.SerializedName;

/**
 * The backend answers either {code, msg, data} or {ErrorCode, Result}; a field of the other shape stays at its default.
 */
public class BaseResponse<T> {

    private int code;

    private String msg;

    private T data;

    @SerializedName("ErrorCode")
    private String errorCode = "0";

    @SerializedName("Result")
    private T result;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public T getResult() {
        return result;
    }
}
