/*
 * Helpers for the update requests: a query-string builder and the JSON Accept and Content-Type
 * headers.
 */
package com.telnenor.mobile.csdk.umupdate.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class NetUtil {

    /**
     * The base URL with the params, URL-encoded, as its query.
     */
    public static String buildUrl(String baseUrl, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder(baseUrl);
        // The first pair follows '?' and every later pair follows '&', in the map's iteration
        // order. For example, {a=1, b=x y} gives base?a=1&b=x+y, and a null value becomes "null".
        // An empty map returns the base URL unchanged.
        char separator = '?';
        for (Map.Entry<String, Object> param : params.entrySet()) {
            sb.append(separator).append(encode(param.getKey())).append('=')
                    .append(encode(String.valueOf(param.getValue())));
            separator = '&';
        }
        return sb.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json; charset=utf-8");
        return headers;
    }
}
