/*
 * Sends one request over HttpURLConnection and fills a new instance of the caller's type from the
 * JSON object reply. The URL always comes from toGetUrl(). Any method other than GET makes the
 * call a POST whose body is toJson() in UTF-8. Headers gathered through setHeader go on every
 * connection. The reply body is read in full, parsed, and copied into each public field whose name
 * matches a key.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends a request and parses its JSON object reply into the public fields of a new instance.
 */
public class HttpClient {
    private final Map<String, String> headers = new HashMap<String, String>();

    /**
     * putAll adds to earlier headers, and a later value for the same key replaces the earlier one.
     */
    public HttpClient setHeader(Map<String, String> headers) {
        this.headers.putAll(headers);
        return this;
    }

    /**
     * Returns null when the request fails, the status is not 200 or the reply is not a JSON object.
     */
    public <T extends BaseTask> T execute(BaseRequest request, Class<T> type) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.toGetUrl()).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // Only the exact string "GET" keeps the default method; null or any other value posts
            // the JSON body.
            if (!BaseRequest.GET.equals(request.getHttpMethod())) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(request.toJson().toString().getBytes("UTF-8"));
                out.close();
            }
            // Any status but 200, such as 201, returns null before the body is read; finally still
            // disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                body.write(buffer, 0, count);
            }
            in.close();
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            // A missing or unreachable no-argument constructor throws here, and the catch returns
            // null.
            T result = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                Object value = json.opt(field.getName());
                // JSON numbers may be Integer, Long or Double, so an int field takes any of them
                // through intValue(), e.g. 3.7 becomes 3. Other fields are set only when the value
                // is already an instance of their type, so missing keys leave defaults, and
                // primitive fields other than int stay unset because isInstance is false for
                // primitive classes.
                if (field.getType() == int.class && value instanceof Number) {
                    field.setInt(result, ((Number) value).intValue());
                } else if (field.getType().isInstance(value)) {
                    field.set(result, value);
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
