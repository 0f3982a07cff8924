/*
 * Holds a status and JSON data; failover treats null data as failure.
 */
package com.telnenor.mobile.csdk.umupdate.request;

import org.json.JSONObject;

import app.core.BaseTask;

public class Response extends BaseTask {
    public int status;
    public JSONObject data;
}
