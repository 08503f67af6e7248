/*
 * Holder that Gson turns into a request body, with the field names as the JSON keys. System here
 * is this package's own class, not java.lang.System.
 */
package com.linklib.data;

/** A service request: {"method":..,"system":{..},"params":{..}}. */
public class REGCls {
    private String method;
    private System system;
    private Params params;

    public void setMethod(String method) {
        this.method = method;
    }

    public System getSystem() {
        return system;
    }

    public void setSystem(System system) {
        this.system = system;
    }

    public void setParams(Params params) {
        this.params = params;
    }
}
