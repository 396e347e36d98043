// Stand-in for the modified Volley library's VolleyError (the library is not served).
package com.android.volley;

public class VolleyError extends Exception {
    /** The server's answer when the request got one (an HTTP error status), else null. */
    public final NetworkResponse networkResponse;

    public VolleyError(NetworkResponse response) {
        // A null response throws here, while Volley's own constructor accepts null.
        super("HTTP " + response.statusCode);
        this.networkResponse = response;
    }

    public VolleyError(String message, Throwable cause) {
        super(message, cause);
        this.networkResponse = null;
    }
}
