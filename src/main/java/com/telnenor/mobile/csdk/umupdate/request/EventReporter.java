package com.telnenor.mobile.csdk.umupdate.request;

import com.telnenor.mobile.csdk.umupdate.util.NetUtil;

import app.core.BaseRequest;
import app.core.HttpClient;
import app.core.Worker;

/**
 * Sends an event request in the background and hands its Response to the callback, if any.
 */
public class EventReporter {

    public void report(final BaseRequest request, final Worker callback) {
        new Thread() {
            @Override
            public void run() {
                // A new client per report, so headers do not pile up; execute gives null on any
                // failure, and the callback gets that null.
                Response response = new HttpClient().setHeader(NetUtil.getHeaders()).execute(request, Response.class);
                if (callback != null) {
                    // Runs on this background thread, not the UI thread.
                    callback.onResult(response);
                }
            }
        }.start();
    }
}
