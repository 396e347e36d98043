/*
 * Registers the device for SNS push delivery each time the service is created, using a background
 * task. The task reads a stored platform-endpoint ARN and gets a push token, either the one stored
 * in preferences or one from a fresh GCM registration. It creates an endpoint when no ARN is
 * stored, or when the stored one is missing or unusable, and it rewrites the endpoint's Token and
 * Enabled attributes when they no longer match the current token. A fresh create also creates a
 * topic named after the last segment of the configured topic ARN and subscribes the endpoint to
 * that ARN. Every SNS call goes through one lazily built client whose region comes from the topic
 * ARN.
 */
package com.meldavo.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.ListTopicsResult;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.Topic;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmazonPushNotificationService extends Service {
	
	/**
	 * Preference key for the version code saved next to the token; a mismatch with the running
	 * version makes getRegistrationId treat the token as absent.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";
	private AWSCredentials awsCredentials;
	/**
	 * Built on first use by getAmazonSnsClient and reused for the life of this service instance.
	 */
	private AmazonSNSClient amazonSNSClient;
	/**
	 * Set by getAmazonRegistrationToken before registerInGCMAndGetToken runs, so that method
	 * creates its own instance only when this is still null.
	 */
	GoogleCloudMessaging gcm;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Network calls run on an AsyncTask because Android rejects network access on the main
		// thread.
		registerWithSNS(this);
	};
	
	private void registerWithSNS(final Context context) {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				// An SNS failure (server unreachable, no endpoint) ends the registration for this
				// start instead of crashing the app from the background thread.
				try {
					boolean updateNeeded = false;
					Log.i("SNS:", "Retrieve endpoint arn");
					// Null when no ARN has been stored yet, which selects the create path below.
					String endpointArn = retrieveEndpointArn(context);
					Log.i("SNS:", "Get registration token");
					String amazonRegistrationToken = getAmazonRegistrationToken(context);
					// With no token nothing is created or updated.
					if (!TextUtils.isEmpty(amazonRegistrationToken)) {
						boolean createNeeded = (endpointArn == null);
						if (createNeeded) {
							// No platform endpoint ARN is stored; need to call createEndpoint.
							Log.i("SNS:", "Create endpoint");
							// createEndpoint also stores the ARN; it returns null when creation
							// fails with an exception other than InvalidParameterException.
							endpointArn = createEndpoint(context, amazonRegistrationToken);
							// Cleared so that the second create below happens only when the
							// attribute lookup throws.
							createNeeded = false;
						}

						// Look up the platform endpoint and make sure the data in it is current, even if
						// it was just created.
						Log.i("SNS:", " Retrieving endpoint data...");
						try {
						
							GetEndpointAttributesRequest geaReq = new GetEndpointAttributesRequest().withEndpointArn(endpointArn);
							GetEndpointAttributesResult geaRes = getAmazonSnsClient().getEndpointAttributes(geaReq);

							// An update is needed when the stored token differs or the endpoint is
							// disabled; for example, an equal Token with Enabled "false" gives
							// true. If either attribute is absent, get returns null and the call
							// throws into the outer catch.
							updateNeeded = !geaRes.getAttributes().get("Token")
									.equals(amazonRegistrationToken)
									|| !geaRes.getAttributes().get("Enabled")
											.equalsIgnoreCase("true");

						} catch (NotFoundException nfe) {
							// We had a stored ARN, but the platform endpoint associated with it
							// disappeared. Recreate it.
							createNeeded = true;
						} catch (InvalidParameterException ipe) {
							// The stored ARN is not usable. Recreate the endpoint.
							createNeeded = true;
						}

						if (createNeeded) {
							Log.i("SNS:", "Re Create endpoint");
							// The returned ARN is not assigned, so endpointArn keeps its old value
							// while createEndpoint stores the new one. updateNeeded is still false
							// on this path because the lookup threw before assigning it, so no
							// update is sent to the old ARN.
							createEndpoint(context, amazonRegistrationToken);
						}

						Log.i("SNS:", "UpdateNeeded = " + updateNeeded);
						if (updateNeeded) {
							// The platform endpoint is out of sync with the current data;
							// update the token and enable it.
							Log.i("SNS:", "Updating endpoint " + endpointArn);
							Map attribs = new HashMap();
							attribs.put("Token", amazonRegistrationToken);
							attribs.put("Enabled", "true");
							SetEndpointAttributesRequest saeReq =
									new SetEndpointAttributesRequest()
									.withEndpointArn(endpointArn)
									.withAttributes(attribs);
							// Writes both attributes at once, so the endpoint accepts pushes for
							// the current token.
							getAmazonSnsClient().setEndpointAttributes(saeReq);
						}
					}
				} catch (Exception e) {
					Log.e("SNS:", "Registration failed", e);
				}
				// The caller ignores the result.
				return true;
			}
		}.execute(null, null, null);
	}
	
	/**
	 * Creates an endpoint for the token under the application ARN from ApplicationManager, with
	 * the topic identifier as custom user data. It stores the resulting ARN, which may be null,
	 * unless the invalid-parameter error is rethrown.
	 */
	private String createEndpoint(Context context, String amazonRegistrationToken) {
		String endpointArn = null;
		try {
			Log.i("SNS:", "Creating endpoint with token " + amazonRegistrationToken);
			String applicationArn = ApplicationManager.getInstance(getBaseContext()).getAmazonSnsArn();
			CreatePlatformEndpointRequest cpeRequest = new CreatePlatformEndpointRequest();
			cpeRequest.withToken(amazonRegistrationToken);
			cpeRequest.withPlatformApplicationArn(applicationArn);
			cpeRequest.withCustomUserData(getCustomData());
			CreatePlatformEndpointResult cpeResust = getAmazonSnsClient().createPlatformEndpoint(cpeRequest);
			endpointArn = cpeResust.getEndpointArn();
			// Topic creation and subscription happen only after a successful create; a failure in
			// either falls to the generic catch, which discards the ARN just obtained.
			this.createDefaultTopicForSnsClient();
			this.subscribeToDefaultTopic(cpeResust);
		}
		catch (InvalidParameterException ipe) {
			String message = ipe.getErrorMessage();
			Log.e("SNS:", "Create endpoint exception message: " + message);
			// Recovers the existing ARN from the service message; for example, "Endpoint
			// arn:aws:sns:x already exists with the same Token" yields "arn:aws:sns:x", taken up
			// to the next space.
			Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same Token.*");
			Matcher m = p.matcher(message);
			if (m.matches()) {
				// The platform endpoint already exists for this token;
				// extract its endpointArn from the error message.
				endpointArn = m.group(1);
			} else {
				Log.e("SNS:", "Amazon Exception Error" + ipe.getMessage());
				// Any other invalid-parameter error is passed on to the caller; every other
				// exception is printed and leaves no ARN stored.
				throw ipe;
			}
		}catch (Exception e) {
			e.printStackTrace();
			endpointArn = null;
		}
		storeEndpointArn(context, endpointArn);
		return endpointArn;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Returns the stored token while it is valid for this app version; otherwise it registers
	 * again. The result is null if GCM registration throws.
	 */
	protected String getAmazonRegistrationToken(Context context) {
		gcm = GoogleCloudMessaging.getInstance(getBaseContext());

		String amazonRegistrationToken = getRegistrationId(getBaseContext());

		// A new push token is requested only when no usable id is stored; otherwise the stored
		// one is returned.
		if (amazonRegistrationToken.isEmpty()) {
			amazonRegistrationToken = registerInGCMAndGetToken(context);
		}
		
		Log.i("SNS: ", "Registration Id: " + amazonRegistrationToken);

		return amazonRegistrationToken;
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = ApplicationManager
				.getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("SNS: ", "Registration not found.");
			registrationId = "";

		} else {
			// Check if app was updated; if so, it must clear the registration
			// ID
			// since the existing regID is not guaranteed to work with the new
			// app version.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
					Integer.MIN_VALUE);
			int currentVersion = MultiEventsApplication.getInstance()
					.currentVersionCode(context);
			// The Integer.MIN_VALUE default means a token saved without a version counts as stale.
			if (registeredVersion != currentVersion) {
				Log.i("SNS: ", "App version changed.");
				registrationId = "";
			}
		}
		return registrationId;
	}
	
	/**
	 * Saves the token together with the current version code, so that getRegistrationId accepts it
	 * on later starts. On any exception nothing is saved and null is returned.
	 */
	private String registerInGCMAndGetToken(Context context) {
		String amazonRegistrationToken = null;
		
		try {
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(context);
			}
			amazonRegistrationToken = gcm.register("YOUR_GCM_SENDER_ID");
			ApplicationManager.getGCMPreferences(context).edit()
					.putString(PROPERTY_REG_ID, amazonRegistrationToken)
					.putInt(PROPERTY_APP_VERSION, MultiEventsApplication.getInstance().currentVersionCode(context))
					.commit();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return amazonRegistrationToken;
	}
	
	protected AmazonSNSClient getAmazonSnsClient() {
		if (amazonSNSClient == null){
			amazonSNSClient = new AmazonSNSClient(getAwsCredentials());
			// The region is parsed from the topic ARN, so the ARN must be configured before the
			// first SNS call.
			amazonSNSClient.setRegion(getRegion());
		}
		
		return amazonSNSClient;
	}
	
	private AWSCredentials getAwsCredentials(){
		if (awsCredentials == null) {
			awsCredentials = new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY_ID",
			"YOUR_AWS_SECRET_ACCESS_KEY");
		}
		
		return awsCredentials;

	}
	
	private String retrieveEndpointArn(Context context) {
		SharedPreferences preferences = ApplicationManager.getAppSharedPreferences(context);
		return preferences.getString("SHARED_PREFERENCES_AMAZON_PUSH_NOTIFICATION_ARN", null);
	}

	private void storeEndpointArn(Context context, String endpointArn) {
		SharedPreferences preferences = ApplicationManager.getAppSharedPreferences(context);
		preferences.edit()
				.putString("SHARED_PREFERENCES_AMAZON_PUSH_NOTIFICATION_ARN", endpointArn)
				.commit();

	}
	
	/**
	 * Takes the text after the last colon; for example, "arn:aws:sns:eu-west-1:123:news" gives
	 * "news". An ARN with no colon yields the whole string, because -1 + 1 = 0.
	 */
	private String getTopicIdentifier(){
		String defaultTopicArn = ApplicationManager.getInstance(getBaseContext()).getAmazonSnsTopicArn();
		
		String topicIdentifier = defaultTopicArn.substring(defaultTopicArn.lastIndexOf(":")+1, defaultTopicArn.length());
		return topicIdentifier;
	}
	
	private Region getRegion(){
		String region = ApplicationManager.getInstance(getBaseContext()).getAmazonSnsTopicArn().replace("arn:aws:sns:", "");

		// After the prefix is stripped, this keeps the text up to the next colon; for example,
		// "eu-west-1:123:news" gives "eu-west-1". With no colon left, indexOf returns -1 and
		// substring throws.
		return RegionUtils.getRegion(region.substring(0, region.indexOf(":", 0)));
	}
	
	private String getCustomData(){
		return getTopicIdentifier();
	}
	
	protected void createDefaultTopicForSnsClient(){
		CreateTopicRequest topicRequest = createDefaultTopicRequest();
		getAmazonSnsClient().createTopic(topicRequest);
	}
	
	private CreateTopicRequest createDefaultTopicRequest() {
		CreateTopicRequest createTopicRequest = new CreateTopicRequest();
		createTopicRequest.setName(getTopicIdentifier());
		createTopicRequest.setRequestCredentials(getAwsCredentials());
			
		return createTopicRequest;
	}
	
	protected void subscribeToDefaultTopic(CreatePlatformEndpointResult result) {
		SubscribeRequest subscribeRequest = createSubscribeRequest(result);
		getAmazonSnsClient().subscribe(subscribeRequest);
	}
	
	protected SubscribeRequest createSubscribeRequest(CreatePlatformEndpointResult result) {
		SubscribeRequest subscribeRequest = new SubscribeRequest();
		subscribeRequest.setTopicArn(ApplicationManager.getInstance(getBaseContext()).getAmazonSnsTopicArn());
		subscribeRequest.setEndpoint(result.getEndpointArn());
		// The "application" protocol delivers topic messages to a mobile platform endpoint.
		subscribeRequest.setProtocol("application");
		return subscribeRequest;
	}
	
	/**
	 * Subscribes only when the configured topic ARN matches a listed topic, ignoring case; only
	 * the topics returned by this single listTopics call are checked.
	 */
	protected void subscribeToDefaultTopicGivenTheListofAllTopis(CreatePlatformEndpointResult result) {
		ListTopicsResult listTopicsResult = getAmazonSnsClient().listTopics();
		
		List<Topic> topicsList = listTopicsResult.getTopics();
		for (Topic topic : topicsList) {
			String topicArn = topic.getTopicArn();
			if (topicArn.equalsIgnoreCase(ApplicationManager.getInstance(getBaseContext()).getAmazonSnsTopicArn())) {
				SubscribeRequest subscribeTopicRequest = new SubscribeRequest();
				subscribeTopicRequest.setTopicArn(ApplicationManager.getInstance(getBaseContext()).getAmazonSnsTopicArn());
				subscribeTopicRequest.setEndpoint(result.getEndpointArn());
			    subscribeTopicRequest.setProtocol("application");
				getAmazonSnsClient().subscribe(subscribeTopicRequest);
			}
		}
	}
}
