package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.utils.FragmentUtils;

import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/**
 * GetXingRequestTokenAndOpenXingLoginPageTask
 * Async task for getting an OAuth request token from xing and opening an xing login page for a user
 */
public class GetXingRequestTokenAndOpenXingLoginPageTask extends AsyncTask<Void, Void, Void> {

    /**
     * Cast to FragmentActivity in onPostExecute when app-level login is disabled, so that path
     * needs an Activity context.
     */
    private Context context;
    private OAuthService xingOAuthService;

    private String authorizationUrl;
    private Token requestToken;

    /**
     * Simple constructor for AsyncTask initialization
     * @param context Context which should perform the operation, typically Activity / Fragment
     */
    public GetXingRequestTokenAndOpenXingLoginPageTask(Context context, OAuthService xingOAuthService) {
        this.context = context;
        this.xingOAuthService = xingOAuthService;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs off the main thread because both OAuth calls go over the network; the token is read
        // later in onPostExecute.
        try {
            requestToken = xingOAuthService.getRequestToken();
            // The login page URL is built from this request token, so the token saved in onPostExecute
            // must be this same one.
            authorizationUrl = xingOAuthService.getAuthorizationUrl(requestToken);
        } catch (OAuthException e) {
            requestToken = null;
            authorizationUrl = null;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the main thread after doInBackground; requestToken and authorizationUrl are
        // null here if the OAuth calls failed.
        super.onPostExecute(aVoid);

        if (requestToken == null || authorizationUrl == null) {
            return;
        }

        // save the request token
        ApplicationManager.getAppSharedPreferences(context).edit().putString("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN", requestToken.getToken()).commit();
        // Token and secret are stored under two separate keys, each with its own commit, so that
        // the callback step can rebuild the request token.
        ApplicationManager.getAppSharedPreferences(context).edit().putString("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN_SECRET", requestToken.getSecret()).commit();
            
        // Without app-level login, the page opens inside the app in place of the last networking
        // fragment; otherwise it opens in an external browser.
        if (EventsManager.getInstance().isAppLevelLoginEnabled() == false) {
            // The removal runs before handleMeglink, so the page replaces the last networking
            // fragment instead of stacking on top of it.
            FragmentUtils.removeLastNetworkingFragmentFromStack((FragmentActivity)context);
            FragmentLauncher.handleMeglink((FragmentActivity) context, "", Uri.parse(authorizationUrl).toString(), 0, null);
        }
        else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(authorizationUrl));
            context.startActivity(browserIntent);
        }
        
    }

}
