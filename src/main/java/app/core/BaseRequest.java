package app.core;

import org.json.JSONObject;

/**
 * A request that HttpClient sends: GET to toGetUrl(), otherwise a POST of toJson() to it.
 */
public abstract class BaseRequest {
    /**
     * HttpClient compares getHttpMethod() with this; any other value is sent as a POST.
     */
    public static final String GET = "GET";

    public abstract String getHttpMethod();

    public abstract String toGetUrl();

    public abstract JSONObject toJson();
}
