/*
 * Wraps a parameter map as an event request. send hands it to an event reporter. The map can be
 * rendered as a full GET URL or a filtered query, both against the first event host, or as a JSON
 * body.
 */
package com.telnenor.mobile.csdk.umupdate.request;

import com.telnenor.mobile.csdk.umupdate.util.NetUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.core.BaseRequest;

public class EventRequest extends BaseRequest {

    /**
     * The constructor stores the caller's map reference, so later changes to that map appear in
     * every URL or JSON built from it.
     */
    public Map<String, Object> params;

    private final static String logTag = EventRequest.class.getName();

    public EventRequest(Map<String, Object> params) {
        this.params = params;
    }


    public void send() {
        new EventReporter().report(this, null);

    }

    public String getFilteredQuery() {
        Map<String, Object> filterParams = new HashMap<String, Object>();
        for (String str : params.keySet()) {
            // Drops the keys date, action_type, time and ts. For example, {id=5, ts=9} yields a
            // query containing only id=5.
            if (!str.equals("date") && !str.equals("action_type") && !str.equals("time") && !str.equals("ts")) {
                filterParams.put(str, params.get(str));
            }
        }
        return NetUtil.buildUrl(UpdateHosts.EVENT_URLS[0], filterParams);
    }


    /**
     * consider only for get method
     *
     * @return
     */
    @Override
    public String getHttpMethod() {
        return GET;
    }


    @Override
    public String toGetUrl() {
        // Uses the unfiltered map, so the four keys removed by getFilteredQuery stay in this URL.
        return NetUtil.buildUrl(UpdateHosts.EVENT_URLS[0], params).toString();
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject(params);
    }
}
