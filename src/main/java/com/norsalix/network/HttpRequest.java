/*
 * A mutable request that ApiClient.send reads. Params keep insertion order, and addParam with an
 * existing name replaces the value but keeps its position.
 */
package com.norsalix.network;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequest {

    private String url;
    private String method;
    private Map<String, String> params = new LinkedHashMap<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Returns the live map, so changes made through it change the request.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public String describe() {
        return method + " " + url + " " + params;
    }
}
