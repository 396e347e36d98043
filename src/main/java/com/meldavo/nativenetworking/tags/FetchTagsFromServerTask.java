/*
 * Fetches the tag set for the current event from the networking API on a background thread and
 * reports the outcome as a broadcast on the main thread. doInBackground runs performRequest and
 * calls checkResponse only when no exception occurred. These two steps fill the instance fields:
 * the response, the three flags and the tags string. onPostExecute then reads those fields to
 * choose exactly one broadcast intent, so the fields are the only hand-off between the two
 * threads.
 */
package com.meldavo.nativenetworking.tags;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.service.HttpsNetworkManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchTagsFromServerTask extends AsyncTask<Void, Void, Void>
{
	private Context context;
	
	private HttpResponse response;
	private JSONObject fetchedTagsJSON;
	
	private String fetchedTagsString;
	/**
	 * The master failure flag: the two specific flags below are consulted only when this is true,
	 * and both 401 and 403 set it along with their own flag.
	 */
	private boolean communicationFailed;
	private boolean sessionTokenInvalid;
	private boolean attendeeNotActivated;
	
	public FetchTagsFromServerTask(Context context)
	{
		this.context = context;
	}
	
	protected Void doInBackground(Void... params)
	{
		boolean shouldProceed = performRequest();
		if(shouldProceed)
		{
			checkResponse();
		}
		
		return null;
	}
	
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		Intent broadcastIntent;
		// Success is tested first and carries the tags string, which can be null when a 200 body
		// had no readable "tags" object. Among the failures, 401 is checked before 403, and
		// anything else falls to the generic failure intent.
		if(!communicationFailed)
		{
			broadcastIntent = new Intent("BROADCAST_TAGS_FETCHED_FROM_SERVER");
			broadcastIntent.putExtra("BROADCAST_PARAM_RESULT", fetchedTagsString);
		}	
		else if(sessionTokenInvalid)
		{
			broadcastIntent = new Intent("BROADCAST_SESSION_TOKEN_INVALID");
		}
		else if(attendeeNotActivated)
		{
			broadcastIntent = new Intent("BROADCAST_ATTENDEE_NOT_ACTIVATED");
		}
		else
		{
			broadcastIntent = new Intent("BROADCAST_TAGS_FETCHED_FROM_SERVER_FAILURE");
		}
		
		context.sendBroadcast(broadcastIntent);
	}
	
	/*************************************************
	 Private
	**************************************************/
	
	private boolean performRequest()
	{
		boolean requestNoException = true;
		
		// perform request
		HttpClient httpclient = HttpsNetworkManager.getDefaultHttpClient();
		// Only the connection timeout is set, to 10000 ms; the wait for the response after
		// connecting is left at the client's setting.
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
		
		String host = NativeNetworkingManager.getInstance(context).getApiHost();
		String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
		String eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
		
		try
		{
			String fetchTagsUrl = String.format("%s/v1/networks/%s/tags/%s", host, apiKey, eventUuid);
			HttpGet httpGet = new HttpGet(fetchTagsUrl);
			httpGet.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
			
			response = httpclient.execute(httpGet);
		}
		catch(Exception e)
		{
			// Any exception while building or executing the request marks a generic failure and
			// returns false, so checkResponse is skipped.
			this.communicationFailed = true;
			requestNoException = false;
			
			e.printStackTrace();
		}
		
		return requestNoException;
	}
	
	private void checkResponse()
	{
		if(response == null)
		{
			communicationFailed = true;
			System.err.println("Received null response in FetchTagsFromServerTask request.");
		}
		else
		{
			try 
			{
				int responseCode = response.getStatusLine().getStatusCode();
				// Only 200 leads to parsing. 401 and 403 set their specific flags, and any other
				// code is a generic failure.
				switch(responseCode)
				{
					case 200:
					{
						processResponse(response);
					}break;
					case 401:
					{
						communicationFailed = true;
						sessionTokenInvalid = true;
						
						System.err.println("Received response with status 401 (session token not sent) in FetchTagsFromServerTask request.");
					}break;
					case 403:
					{
						communicationFailed = true;
						attendeeNotActivated = true;
						
						System.err.println("Received response with status 403 (attendee not activated) in FetchTagsFromServerTask.");
					}break;
					default:
					{
						System.err.println(String.format("Received response with unknown status code (%s) in FetchTagsFromServerTask request.", responseCode));
						communicationFailed = true;
					}break;
				}
			}
			catch (Exception e) 
			{
				communicationFailed = true;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Keeps only the "tags" object, serialized back to a string. If the body is not JSON, lacks
	 * "tags", or "tags" is not an object, fetchedTagsString stays null and no failure flag is set.
	 */
	private void processResponse(HttpResponse httpResponse)
	{
		fetchedTagsJSON = NetworkingUtils.getJSONObjectFromResponseBody(httpResponse);
		if(fetchedTagsJSON != null)
		{
			if(fetchedTagsJSON.has("tags"))
			{
				try 
				{
					JSONObject tagsJSON = fetchedTagsJSON.getJSONObject("tags");
					fetchedTagsString = tagsJSON.toString();
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
}
