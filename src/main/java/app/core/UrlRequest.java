package app.core;

/**
 * A request against a base URL that can change between attempts.
 */
public abstract class UrlRequest extends BaseRequest {
    protected String baseUrl;

    public UrlRequest(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The next attempt goes to the new base URL; the same request object can be sent again.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
