package app.core;

/**
 * Receives the result of a request sent in the background; the result is null when it failed.
 */
public interface Worker {
    /**
     * When EventReporter sends the request, this runs on its background thread.
     */
    void onResult(BaseTask result);
}
