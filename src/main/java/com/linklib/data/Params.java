/*
 * Plain holder that Gson serializes as the params object of a request. The setters fill it, and
 * nothing here reads it back.
 */
package com.linklib.data;

import com.google.gson.annotations.Since;

/** "params" of a service request; the Gson version of the method decides which fields are sent. */
public class Params {
    private String device_id;
    private String sn;
    private int version;
    private String hardware;
    /**
     * With a Gson built by setVersion(1.1), fields marked 1.2 and higher are left out. With 1.2,
     * client_id and password are sent, and each higher mark adds its field. Without setVersion,
     * every field is sent.
     */
    @Since(1.2)
    private String client_id;
    @Since(1.2)
    private String password;
    @Since(1.3)
    private String token;
    @Since(1.6)
    private String app_id;

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }
}
