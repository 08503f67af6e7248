/*
 * Holder for the outcome of one request, filled by the code that performs it.
 */
package com.linklib.data;

/** HTTP status code (0 when no answer came), body and error message of a request. */
public class HttpResult {
    private int code;
    /**
     * The body and the message start empty rather than null, so readers can call isEmpty on them
     * without a null check.
     */
    private String result = "";
    private String errMsg = "";

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
