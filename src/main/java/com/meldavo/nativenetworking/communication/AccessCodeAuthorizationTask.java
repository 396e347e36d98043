/*
 * Trades an access code for a session on a background thread and broadcasts the outcome.
 * doInBackground sends the code, stores the outcome in the result field and, on success, saves the
 * token, the permissions and the flags. onPostExecute then sends that result in one broadcast. The
 * field is written on the worker thread and read on the UI thread after it, an order that
 * AsyncTask's callbacks keep.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.meldavo.ApplicationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingConstants.AccessCodeAuthenticationResult;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.permissions.PermissionsManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST auth/access_code_login {"access_code"}: 200 with a session token authenticates the device
 * (sign-up follows); 422 "access_code_already_activated" sends the user to the login; 401/404 is
 * a wrong code.
 */
public class AccessCodeAuthorizationTask extends AsyncTask<Void, Void, Void> {

	private final Context context;
	private final String accessCode;
	private AccessCodeAuthenticationResult result = AccessCodeAuthenticationResult.Undefined;

	public AccessCodeAuthorizationTask(Context context, String accessCode) {
		this.context = context;
		this.accessCode = accessCode;
	}

	@Override
	protected Void doInBackground(Void... params) {
		JSONObject body = new JSONObject();
		try {
			// A null code is sent as an empty string, and surrounding spaces are dropped, so "
			// ab12 " goes out as "ab12".
			body.put("access_code", accessCode == null ? "" : accessCode.trim());
		} catch (JSONException e) {
			result = AccessCodeAuthenticationResult.RequestFailed;
			return null;
		}
		// No session token header, since this request is how the device gets one.
		NetworkingHttp.Result response = NetworkingHttp.request(context, "POST", "auth/access_code_login", body, false);
		switch (response.status) {
			case 200: {
				String sessionToken = response.json != null ? NetworkingUtils.getSessionTokenFromJSONObject(response.json) : null;
				// A 200 without a non-empty token counts as RequestFailed and stores nothing.
				if (!TextUtils.isEmpty(sessionToken)) {
					NativeNetworkingManager.getInstance(context).setSessionToken(sessionToken);
					PermissionsManager.getInstance(context).parsePermissions(NetworkingUtils.getPermissionsFromJsonObject(response.json));
					// commit writes the flag before onPostExecute runs, so receivers of the result
					// broadcast already see it set.
					ApplicationManager.getAppSharedPreferences(context).edit()
							.putBoolean(NetworkingConstants.SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL, true).commit();
					result = AccessCodeAuthenticationResult.AuthenticationSucceeded;
				} else {
					result = AccessCodeAuthenticationResult.RequestFailed;
				}
				break;
			}
			case 401:
			case 404:
				result = AccessCodeAuthenticationResult.AuthenticationFailed;
				break;
			case 422: {
				String code = response.json != null ? response.json.optString("code") : null;
				// Any other 422 code, or a 422 without a body, counts as a wrong code; only this
				// code clears the stored token and sets both the authentication and sign-up flags.
				if ("access_code_already_activated".equals(code)) {
					// Login screen: authenticated and signed up, but no session token
					NativeNetworkingManager.getInstance(context).setSessionToken(null);
					ApplicationManager.getAppSharedPreferences(context).edit()
							.putBoolean(NetworkingConstants.SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL, true)
							.putBoolean(NetworkingConstants.SHARED_PREFERENCE_SIGNUP_SUCCESSFULL, true).commit();
					result = AccessCodeAuthenticationResult.AccountAlreadyActivated;
				} else {
					result = AccessCodeAuthenticationResult.AuthenticationFailed;
				}
				break;
			}
			default:
				// Covers other statuses and the -1 that NetworkingHttp returns when the request
				// itself fails.
				result = AccessCodeAuthenticationResult.RequestFailed;
				break;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		Intent intent = new Intent(NetworkingConstants.BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED);
		intent.putExtra(NetworkingConstants.BROADCAST_PARAM_RESULT, result);
		context.sendBroadcast(intent);
	}
}
