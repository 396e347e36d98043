// Stand-in for the modified Volley library's JsonArrayRequest (the library is not served).
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;

public class JsonArrayRequest extends Request<JSONArray> {
    private final Response.Listener<JSONArray> listener;

    /** A GET whose answer is a JSON array. */
    public JsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<JSONArray> parseNetworkResponseUnpacked(NetworkResponse response) {
        try {
            // This always decodes as UTF-8, while Volley takes the charset from the response
            // headers.
            return Response.success(new JSONArray(new String(response.data, "UTF-8")));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new VolleyError(e.getMessage(), e));
        }
    }

    @Override
    protected void deliverResponse(JSONArray response, Response<JSONArray> callback) {
        listener.onResponse(this, response, callback);
    }
}
