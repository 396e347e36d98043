package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.utils.FragmentUtils;

import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/**
 * Uses the mupdf AsyncTask class, not the platform one. It fetches an OAuth request token and
 * opens the authorization page, either inside the app or in a browser.
 */
public class GetLinkedinRequestTokenAndOpenLinkedinLoginPageTask extends AsyncTask<Void, Void, Void> {
	
	private Context context;
	private OAuthService linkedinOAuthService;
	private Token requestToken; // Oauth Token and Secret
	private String authorizationUrl; // URL to Open
	
	public GetLinkedinRequestTokenAndOpenLinkedinLoginPageTask(Context context, OAuthService linkedinOAuthService) {
		super();
		this.context = context;
		this.linkedinOAuthService = linkedinOAuthService;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Failures are swallowed and leave requestToken or authorizationUrl null, which makes
		// onPostExecute skip the matching step.
		try {
			// Fetch the request token and build the authorization URL from it
			requestToken = linkedinOAuthService.getRequestToken();
			authorizationUrl = linkedinOAuthService.getAuthorizationUrl(requestToken);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	   protected void onPostExecute(Void arg) {
	    super.onPostExecute(arg);

		// The token and secret are persisted so the later access-token step can rebuild the
		// request token after the user returns.
		if(requestToken != null){
			// Store the Request token and secret to shared preferences
			ApplicationManager.getAppSharedPreferences(context).edit().putString("SHARED_PREFERENCE_KEY_LINKEDIN_REQUEST_TOKEN", requestToken.getToken()).commit();
			ApplicationManager.getAppSharedPreferences(context).edit().putString("SHARED_PREFERENCE_KEY_LINKEDIN_REQUEST_TOKEN_SECRET", requestToken.getSecret()).commit();
		}
		
		if(authorizationUrl != null){
			// The casts require the context to be a FragmentActivity on this path. A plain Context
			// would throw ClassCastException.
			if(!EventsManager.getInstance().isAppLevelLoginEnabled()){
				// Replace the last networking fragment and open the url as a meglink
				FragmentUtils.removeLastNetworkingFragmentFromStack((FragmentActivity) context);
				FragmentLauncher.handleMeglink((FragmentActivity) context, "", Uri.parse(authorizationUrl).toString(), 0, null);
			}else{
				// App level login: open the url in the browser
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(authorizationUrl));
				// A browser intent launched from a non-Activity context may need
				// FLAG_ACTIVITY_NEW_TASK, which is not set here.
				context.startActivity(browserIntent);
			}
		}	   
	}	
}
