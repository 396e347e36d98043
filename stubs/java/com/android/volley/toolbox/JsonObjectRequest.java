// Stand-in for the modified Volley library's JsonObjectRequest (the library is not served).
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

public class JsonObjectRequest extends Request<JSONObject> {
    private final Response.Listener<JSONObject> listener;
    private final String body;

    /** A GET when jsonRequest is null, else a POST of it. */
    public JsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        super(jsonRequest == null ? Method.GET : Method.POST, url, errorListener);
        this.listener = listener;
        this.body = jsonRequest == null ? null : jsonRequest.toString();
    }

    @Override
    public byte[] getBody() {
        try {
            return body == null ? null : body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    /** A 304 (not modified) without a body gives an empty object. */
    @Override
    protected Response<JSONObject> parseNetworkResponseUnpacked(NetworkResponse response) {
        try {
            // This always decodes as UTF-8, while Volley takes the charset from the response
            // headers.
            String json = new String(response.data, "UTF-8");
            if (response.statusCode == 304 && json.trim().isEmpty()) {
                return Response.success(new JSONObject());
            }
            return Response.success(new JSONObject(json));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new VolleyError(e.getMessage(), e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response, Response<JSONObject> callback) {
        listener.onResponse(this, response, callback);
    }
}
