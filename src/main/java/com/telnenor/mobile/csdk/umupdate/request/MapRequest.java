/*
 * Builds a GET URL from a parameter map and a base URL. The base URL is assigned after
 * construction, one host at a time.
 */
package com.telnenor.mobile.csdk.umupdate.request;

import com.telnenor.mobile.csdk.umupdate.util.NetUtil;

import java.util.Map;

import org.json.JSONObject;

import app.core.UrlRequest;

public class MapRequest extends UrlRequest {
    private Map<String, Object> params;

    public MapRequest(Map<String, Object> params) {
        // The base URL starts empty, so toGetUrl gives a usable address only after setBaseUrl.
        super("");
        this.params = params;
    }

    @Override
    public String getHttpMethod() {
        return GET;
    }

    @Override
    public JSONObject toJson() {
        // No body is sent; parameters travel only in the URL.
        return null;
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String toGetUrl() {
        return NetUtil.buildUrl(baseUrl, params).toString();
    }
}
