package com.telnenor.mobile.csdk.umupdate.request;

/**
 * The update SDK's hosts, tried in this order.
 */
public class UpdateHosts {
    public static final String[] UPDATE_URLS = {
            "http://update1.example/api/check_update",
            "http://update2.example/api/check_update"
    };

    public static final String[] EVENT_URLS = {
            "http://event.example/api/report"
    };
}
