package com.meldavo.nativenetworking;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Patterns;

import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.messaging.NNMessagingManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for parsing responses, handling the session and validating input. Most of them
 * swallow exceptions and return null or a partial result.
 */
public class NetworkingUtils {

	/**
	 * Returns null when "session_token" is missing or not a string. A null responseJSON throws
	 * NullPointerException here, because only JSONException is caught.
	 */
	static public String getSessionTokenFromJSONObject(JSONObject responseJSON) {
		
		String sessionToken = null;
		
		// Extract the session token from the JSON response
		try { 
			sessionToken = responseJSON.getString("session_token");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sessionToken;
	}
	
	/**
	 * Accepts either {"permissions":{"events":{...}}} or a bare {"events":{...}}. Returns null for
	 * null input, a missing key or bad JSON.
	 */
	static public JSONObject getPermissionsFromJsonObject(JSONObject responseJSON) {

		JSONObject permissions = null;
		
		try {
			if (responseJSON != null) {
				// Content permissions
				if (responseJSON.has("permissions")) {
					JSONObject permissionsObject = responseJSON
							.getJSONObject("permissions");
					
					// Event permissions
					if (permissionsObject.has("events")) {
						permissions = permissionsObject.getJSONObject("events");
					}
				}
				else {
					// Session permissions object without a "permissions" key
					if (responseJSON.has("events")) {
						permissions = responseJSON.getJSONObject("events");
					}
				}
			}
		} catch (JSONException e) {
			permissions = null;
			e.printStackTrace();
		}

		return permissions;
	}
	
	/**
	 * Returns null when the body can't be parsed or has no "code", because the parser returns null
	 * and every exception is caught below.
	 */
	static public String getCodeFromResponseBody(HttpResponse response) {
		
		String errorCode = null;
		
		//Get the error code
		JSONObject jsonObjectFromResponseBody = NetworkingUtils.getJSONObjectFromResponseBody(response); 
		try {
			errorCode = jsonObjectFromResponseBody.getString("code");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return errorCode;
	}
	
	static public String getApplicationName(Context context) {
		// Parse the package name
		String packageName = context.getPackageName();
		// Takes the last dot-separated segment. For example, "com.example.myapp" gives "myapp",
		// and a name with no dot comes back whole.
		String applicationName = packageName.substring(packageName.lastIndexOf('.') + 1);
		return applicationName;
	}
	
	/**
	 * Reads the whole entity as UTF-8 and returns null on any I/O or parse error. The entity
	 * stream is consumed, so this can run only once per response.
	 */
	static public JSONObject getJSONObjectFromResponseBody(HttpResponse response) {
	    
		JSONObject responseJSON = null;
	    String result = "";
	    //convert response to string
	    try{
	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"),8);
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        while ((line = reader.readLine()) != null) {
	            // Every line gets a "\n" appended. That is harmless for JSON, but the original
	            // line endings are not kept.
	            sb.append(line + "\n");
	        }
	        result=sb.toString();
	        responseJSON = new JSONObject(result);
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }

	    return responseJSON;
	}
	
	/**
	 * Same as the object reader, but expects a top-level JSON array. It returns null otherwise.
	 */
	static public JSONArray getJSONArrayFromResponseBody(HttpResponse response) {
		    
				JSONArray responseJSON = null;
			    String result = "";
			    //convert response to string
			    try{
			        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"),8);
			        StringBuilder sb = new StringBuilder();
			        String line = null;
			        while ((line = reader.readLine()) != null) {
			            sb.append(line + "\n");
			        }
			        
			        result=sb.toString();
			        
			        responseJSON = new JSONArray(result);
			        
			    } catch(Exception e) {
			    	e.printStackTrace();
			    }

			    return responseJSON;
			}
		 
  	  /**
  	   * An element that can't be read as a string is skipped, so the result can be shorter than
  	   * the array. A null array throws.
  	   */
  	  static public ArrayList<String> jsonArrayToArrayListOfStrings(JSONArray  jsonArray) {
  		  
  		  ArrayList<String> arrayList = new ArrayList<String>(jsonArray.length());
  		  
  		  for (int i = 0; i < jsonArray.length(); i++) {
  			 try {
				arrayList.add(jsonArray.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
  		  }
  		  
  		  return arrayList;
  	  }
  	  
  	/**
  	 * StringTokenizer drops empty tokens. For example, "a,,b" with "," gives [a, b], and an empty
  	 * string gives an empty list.
  	 */
  	static public ArrayList<String> stringToArrayList(String string, String delimeters){
	  	  
	      ArrayList<String> hashTags = new ArrayList<String>();
	      StringTokenizer st = new StringTokenizer(string, delimeters);
	      
	      while (st.hasMoreTokens()) {
	    	  hashTags.add(st.nextToken());
	      }
	      
	      return hashTags;
	      
	  }
  	  
  	/**
  	 * Joins with a trailing delimiter and then cuts off one character. That only works with a
  	 * single-character delimiter.
  	 */
  	static public String arrayListToString(ArrayList<String> arrayList, String delimeters){

  		String string = "";
	      
  		for (String hashTag : arrayList) {
  			string += hashTag + delimeters;
	      }

  		if (string.length() > 0) {
  			string = string.substring(0, string.length() - 1);
  		}

  		return string;
  	}
  	
  	  /**
  		 * Deletes the user session.
  		 */
  		static public void logoutUser(Context context) {

  			// Close the chat session and forget the logged attendee
  			NNMessagingManager.getInstance(context).disconnect(true);
  			EventsManager.getInstance().storeLoggedAttendee(null, null);

  			// Delete the server-assigned user session token
  			NativeNetworkingManager.getInstance(context).setSessionToken(null);
  			
  			// Update the application preferences to reflect that the user
  			// has logged out
  			ApplicationManager.getAppSharedPreferences(context).edit().putBoolean(NetworkingConstants.SHARED_PREFERENCE_LOGIN_SUCCESSFULL, false).commit();
  		}
  		
  	/**
  		 * Deletes the user session and resets the sign up and authentication state.
  		 */
  		static public void logoutUserCompletely(Context context) {

  			// Close the chat session and forget the logged attendee
  			NNMessagingManager.getInstance(context).disconnect(true);
  			EventsManager.getInstance().storeLoggedAttendee(null, null);

  			// Delete the server-assigned user session token
  			NativeNetworkingManager.getInstance(context).setSessionToken(null);
  			
  			// Update the application preferences to reflect that the user
  			// has logged out
  			ApplicationManager.getAppSharedPreferences(context).edit().putBoolean(NetworkingConstants.SHARED_PREFERENCE_LOGIN_SUCCESSFULL, false).commit();
  			// Update the application preferences to reflect that the user
  			// has not been signed up
  			ApplicationManager.getAppSharedPreferences(context).edit().putBoolean(NetworkingConstants.SHARED_PREFERENCE_SIGNUP_SUCCESSFULL, false).commit();
  			// Update the application preferences to reflect that the user has not been authenticated with the server side
  	    	ApplicationManager.getAppSharedPreferences(context).edit().putBoolean(NetworkingConstants.SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL, false).commit();
  		}
  		
  		/**
  		 * Returns a state list drawable for a networking button
  		 * @param networkingButtonEnabledColor
  		 */
  		static public StateListDrawable getNetworkingButtonSelector(int networkingButtonEnabledColor) {
  	  	    StateListDrawable states = new StateListDrawable();
  	  	    ShapeDrawable pressedStateDrawable = new ShapeDrawable(new RectShape());
  	  	    pressedStateDrawable.getPaint().setColor(networkingButtonEnabledColor);
  	  	    // 0x99 is alpha 153 out of 255, which is about 60% opacity for the pressed state.
  	  	    pressedStateDrawable.getPaint().setAlpha(0x99);
  	  	    states.addState(new int[] {android.R.attr.state_pressed}, pressedStateDrawable);
  	  	    states.addState(new int[] {android.R.attr.state_enabled}, new ColorDrawable(networkingButtonEnabledColor));
  	  	    // An empty state set matches any state, so this entry has to come last. It applies
  	  	    // when the button is neither pressed nor enabled.
  	  	    states.addState(new int[] {}, new ColorDrawable(MultiEventsApplication.getInstance().getResources().getColor(R.color.disabled_button_background)));
  	  	    return states;
  	  	  }
  		
  		/**
  		 * Returns a state list drawable for a signUp with social network button
  		 * @param signUpWithSocialNetworkBackground
  		 */
  		static public StateListDrawable getNetworkingSocialNetworkButtonSelector(int signUpWithSocialNetworkBackground) {
  	  	    StateListDrawable states = new StateListDrawable();
  	  	    ShapeDrawable pressedStateDrawable = new ShapeDrawable(new RectShape());
  	  	    pressedStateDrawable.getPaint().setColor(signUpWithSocialNetworkBackground);
  	  	    pressedStateDrawable.getPaint().setAlpha(0x99);
  	  	    states.addState(new int[] {android.R.attr.state_pressed}, pressedStateDrawable);
  	  	    states.addState(new int[] {android.R.attr.state_enabled}, new ColorDrawable(signUpWithSocialNetworkBackground));
  	  	    // The fallback reuses the translucent pressed drawable instead of a separate disabled
  	  	    // color.
  	  	    states.addState(new int[] {}, pressedStateDrawable);
  	  	    return states;
  	  	  }
  		
  		/**
  		 * Checks whether the provided <CharSequence> matches a valid E-Mail address pattern
  		 */
  		private static boolean isEmailMatchesPattern(CharSequence target) {
  			if (target == null)
  				return false;
  			
  			return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
  		}
  		
  		/**
  		 * Checks if the provided <String> is a valid E-Mail address
  		 */
  		static public boolean isEmailValid(String emailString) {
  			
  			// Length is measured after trimming, but the pattern is matched against the untrimmed
  			// string, so surrounding spaces make the check fail.
  			int emailLength = emailString.trim().length();
  			
  			return 	( emailLength >= NetworkingConstants.EMAIL_VALUE_MIN_LENGTH )
  					&&
  					( emailLength <= NetworkingConstants.EMAIL_VALUE_MAX_LENGTH )
  					&&
  					isEmailMatchesPattern(emailString);
  		}

  		
  		/**
  		 * Checks only the trimmed length. The content isn't checked, and a null argument throws.
  		 */
  		public static boolean isPasswordValid(String passwordString) {
  			
  			int passwordLength = passwordString.trim().length();
  			
  			return 	( passwordLength >= NetworkingConstants.PASSWORD_VALUE_MIN_LENGTH )
  					&&
  					( passwordLength <= NetworkingConstants.PASSWORD_VALUE_MAX_LENGTH );
  		} 

  		/**
  		 * Builds a regex out of lookaheads. At least one lowercase letter is always required,
  		 * whatever flags are passed.
  		 */
  		public static boolean isPasswordValid(CharSequence password,
  				// You can set minimum password length
  				int minimumLength,
  				// You can set maximum password length
  				int maximumLength,
  				// Set "true" if you wants minimum one special character
  				boolean atLeastOneSpecialCharacter,
  				// Set "true" if you wants minimum one capital letter
  				boolean atLeastOneCapitalLetter,
  				// Set "true" if you wants minimum one numeric
  				boolean atLastOneNumber) {
  			 
  			StringBuilder patern = new StringBuilder();
  			
  			// Append minimum one lower letter
  			patern.append("((?=.*[a-z])");
  			
  			if (atLeastOneSpecialCharacter) {
  				// Only @, #, $ and % count as special characters here.
  				patern.append("(?=.*[@#$%])");
  			}
  			
  			if (atLeastOneCapitalLetter) {
  				// Append minimum one upper letter
  				patern.append("(?=.*[A-Z])");
  			}
  			
  			if (atLastOneNumber) {
  				// Append minimum one numeric
  				patern.append("(?=.*\\d)");
  			}
  			
  			// Append minimum and maximum length
  			patern.append(".{" + minimumLength + "," + maximumLength + "})");
  		 
  			String pattern = patern.toString();
  			
  			// Create a Pattern object
  			Pattern p = Pattern.compile(pattern);

  			// Create a Matcher object
  			Matcher m = p.matcher(password);
  		 
  			return m.matches();
  		 
  		}  	
  
}
