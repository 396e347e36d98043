/*
 * Makes one blocking HTTP call and folds the outcome into a Result instead of throwing. request
 * builds the URL from the manager's host and key and picks the request class from the method name.
 * It adds the token header and JSON body when asked, then copies the status, ETag and parsed body
 * into the Result.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;

import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.service.HttpsNetworkManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * One call to the networking API ({apiHost}/v1/networks/{apiKey}/{path}) in the form the existing
 * tasks use: JSON body, X-Session-Token header, 10 s connect timeout. Runs on the calling thread.
 */
public class NetworkingHttp {

	/** status is -1 when the request could not be made. */
	public static class Result {
		public int status = -1;
		public JSONObject json;
		public String etag;
	}

	public static Result request(Context context, String method, String path, JSONObject body, boolean withSessionToken) {
		Result result = new Result();
		NativeNetworkingManager manager = NativeNetworkingManager.getInstance(context);
		String url = String.format("%s/v1/networks/%s/%s", manager.getApiHost(), manager.getApiKey(), path);
		HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		try {
			HttpRequestBase request;
			// Any method other than POST or PUT becomes a GET, e.g. "DELETE" is sent as GET.
			if ("POST".equals(method)) {
				request = new HttpPost(url);
			} else if ("PUT".equals(method)) {
				request = new HttpPut(url);
			} else {
				request = new HttpGet(url);
			}
			if (withSessionToken) {
				request.setHeader("X-Session-Token", manager.getSessionToken());
			}
			// Only POST and PUT carry a body; a body passed with GET is dropped.
			if (body != null && request instanceof HttpEntityEnclosingRequestBase) {
				StringEntity entity = new StringEntity(body.toString(), HTTP.UTF_8);
				entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
				((HttpEntityEnclosingRequestBase) request).setEntity(entity);
			}
			HttpResponse response = client.execute(request);
			result.status = response.getStatusLine().getStatusCode();
			Header etag = response.getFirstHeader("ETag");
			result.etag = etag != null ? etag.getValue() : null;
			// Non-2xx responses still get their body parsed, so callers can read error details
			// such as the code field of a 422.
			if (response.getEntity() != null) {
				result.json = NetworkingUtils.getJSONObjectFromResponseBody(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failure after the status line was read still yields -1, not the received status.
			result.status = -1;
		}
		return result;
	}
}
