/*
 * Holder serialized as the system object of a request. Inside this package it hides
 * java.lang.System, which is why code here must write java.lang.System in full.
 */
package com.linklib.data;

/** "system" part of a service request: app id, protocol version, time, sign and nonce. */
public class System {
    private String from;
    private String version;
    private String time;
    private String sign;
    private String nonce;

    public void setFrom(String from) {
        this.from = from;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }
}
