// Stand-in for the modified Volley library's Request (the library is not served): headers set
// from outside, and parsing of the unpacked (gunzipped) body by subclasses.
package com.android.volley;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

public abstract class Request<T> {

    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    private final int method;
    private final String url;
    private final Response.ErrorListener errorListener;
    private Map<String, String> headers = Collections.emptyMap();
    private boolean shouldCache = true;

    public Request(int method, String url, Response.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.errorListener = errorListener;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** Whether a good answer is kept in the queue's disk cache (used when the network fails). */
    public void setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    public boolean shouldCache() {
        return shouldCache;
    }

    public byte[] getBody() {
        return null;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /** Runs on a worker thread: unpacks a gzip body, then lets the subclass parse it. */
    protected Response<T> parseNetworkResponse(NetworkResponse response) throws IOException {
        if (!"gzip".equalsIgnoreCase(response.headers.get("Content-Encoding"))) {
            return parseNetworkResponseUnpacked(response);
        }
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(response.headers);
        headers.remove("Content-Encoding");
        byte[] data = readAll(new GZIPInputStream(new ByteArrayInputStream(response.data)));
        return parseNetworkResponseUnpacked(new NetworkResponse(response.statusCode, data, headers));
    }

    protected abstract Response<T> parseNetworkResponseUnpacked(NetworkResponse response);

    /** Called on the main thread with a parsed result. */
    protected abstract void deliverResponse(T response, Response<T> callback);

    /** Called on the main thread when the request failed. */
    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(this, error);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
