/*
 * Sends one request object to each update host in order. It resets the base URL and headers on
 * every attempt.
 */
package com.telnenor.mobile.csdk.umupdate.request;

import com.telnenor.mobile.csdk.umupdate.util.NetUtil;

import app.core.HttpClient;

/**
 * 封装了错误回顾的容灾请求
 */
public class FailoverRequest extends HttpClient {


    // Tries each host in turn until one returns a response carrying data.
    public Response executeWithFallback(MapRequest request) {
        Response response = null;
        for (int i = 0; i < UpdateHosts.UPDATE_URLS.length; i++) {
            request.setBaseUrl(UpdateHosts.UPDATE_URLS[i]);
            response = super.setHeader(NetUtil.getHeaders()).execute(request, Response.class);
            // If no host returns data, the last response is returned as is, possibly null. With no
            // hosts configured, the result is null.
            if (response != null && response.data != null) {
                break;
            }
        }
        return response;
    }
}
