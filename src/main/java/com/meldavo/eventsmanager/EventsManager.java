/*
 * Keeps the app-wide configuration and the list of events in one lazily created singleton. The
 * expected setup order is setContext, which restores the stored attendee and registers the
 * receiver, then the directory and asset-path setters, then extractAppConfigurationPackage,
 * loadDynamicAppConfiguration and prepareEvents, which all read android_app_config/config.json
 * under the configuration root. Package-extraction broadcasts reach the inner receiver, which
 * updates each Event's content status and re-sends them under action names for the activities. A
 * background task asks the server for a newer configuration version and downloads it to a file
 * that a later extractAppConfigurationPackage(false) call applies.
 */
package com.meldavo.eventsmanager;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.ApplicationManager;
import com.meldavo.Constants;
import com.meldavo.MultiEventsApplication;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single instance holds every field below, so each value read by one method is shared state
 * for all callers of getInstance.
 */
@SuppressWarnings("all")
public class EventsManager {

	// Singleton instance
	private static EventsManager instance = null;
	
	// Member variables
	private Context context;
	
	/**
	 * Configuration root: the bundled package is copied here, packages are extracted into it, and
	 * android_app_config/config.json is read from below it.
	 */
	private File appConfigurationDirectory;
	/**
	 * Root for event content packages; its setter also passes it to PackageManager as the packages
	 * root directory.
	 */
	private File eventsContentDirectory;
	// the app configuration package last downloaded by DownloadAppConfigurationPackageTask
	private File downloadedAppConfigurationPackageFile;
	
	/**
	 * Asset path handed to FileUtils.copyAsset when the configuration comes from the bundle.
	 */
	private String eventsConfigurationPackageFilePathInAssets;
	/**
	 * Asset path of the events content bundle copied by extractBundledEventsContentPackages.
	 */
	private String eventsContentBundleFilePathInAssets;
	
	/**
	 * Version from config.json; the update check downloads only when the server reports a strictly
	 * higher number.
	 */
	private int appConfigurationVersion;
	/**
	 * May stay null or empty, in which case getServerUrl substitutes its built-in fallback.
	 */
	private String serverUrl;
	/**
	 * Read from the required app_type key.
	 */
	private String appType;
	/**
	 * Raw show_events_list flag; isEventsListEnabled combines it with the event count.
	 */
	private boolean showEventsList;
	/**
	 * ARGB int produced by Color.parseColor from the primary_color string.
	 */
	private int primaryColor;
	/**
	 * Defaults to false when app_rating_enabled is absent from config.json.
	 */
	private boolean appRatingEnabled;
	/**
	 * Taken from the app_rating_frequency key, 0 when that key is absent.
	 */
	private int appRatingNoOfUses;
	/**
	 * Read from the required beacons_enabled key.
	 */
	private boolean beaconsEnabled;
	/**
	 * Empty string when beacons_api_key is absent.
	 */
	private String beaconApiKey;
	/**
	 * Falls back to a fixed built-in string when beacons_service is absent.
	 */
	private String beaconService;
	/**
	 * Defaults to false when beacons_show_info_screen is absent.
	 */
	private boolean beaconsShowInfoScreen;
	/**
	 * Null until setCurrentEvent is called; several methods below dereference it without a null
	 * check.
	 */
	private Event currentEvent;
	/**
	 * Restored from shared preferences in setContext and replaced through storeLoggedAttendee.
	 */
	private Attendee loggedAttendee;
	/**
	 * Defaults to true unless config.json sets meetings_enabled.
	 */
	private boolean isNetworkingMeetingsEnabled;
	/**
	 * Defaults to true unless config.json sets messaging_enabled.
	 */
	private boolean isNetworkingMessagesEnabled;
	
	/**
	 * Counts as enabled in the getter only when networkingApiKey is also non-empty.
	 */
	private boolean networkingAttendeeManagementEnabled;
	/**
	 * Set from app_level_login, but forced to false later when config.json has no
	 * attendee_management block.
	 */
	private boolean appLevelLoginEnabled;
	/**
	 * Filled from the attendee_management block, with a default host when api_host is absent.
	 */
	private String networkingApiHost;
	/**
	 * Filled from the uuid entry of attendee_management; the management getter checks it is
	 * non-empty.
	 */
	private String networkingApiKey;
	/**
	 * Defaults to true when the attendee_management block lacks close_event.
	 */
	private boolean networkingCloseEvent;
	
	/**
	 * These public fields can be written directly as well as read through the getters further
	 * down.
	 */
	public boolean networkingXingEnabled;
	public String networkingXingConsumerKey;
	public String networkingXingConsumerSecretKey;
	public String networkingXingCallBackUrl;
	
	/**
	 * Filled the same way as the block above, from the linkedin_ keys of config.json.
	 */
	public boolean networkingLinkedinEnabled;
	public String networkingLinkedinConsumerKey;
	public String networkingLinkedinConsumerSecretKey;
	public String networkingLinkedinCallBackUrl;
	
	/**
	 * Default host used unless xmpp_server_host is present.
	 */
	private String networkingXmppHost;
	/**
	 * Default 5222 unless xmpp_server_port is present.
	 */
	private int networkingXmppPort;
	
	/**
	 * All events in config.json order, rebuilt by each prepareEvents call.
	 */
	private ArrayList<Event> events;
	/**
	 * Upcoming and past subsets, each sorted by its own comparator.
	 */
	private ArrayList<Event> upComingEvents;
	private ArrayList<Event> pastEvents;
	/**
	 * Upcoming events followed by past events, built after both subsets are sorted.
	 */
	private ArrayList<Event> upcomingAndPastEvents;
	/**
	 * These two lists are only set and read through their setters and getters; nothing here fills
	 * them.
	 */
	private ArrayList<Event> tempUpComingEvents;
	private ArrayList<Event> tempPastEvents;	
	
	/**
	 * One shared intent field, reassigned by the bundle extraction and by the background download
	 * task before each send.
	 */
	private Intent broadcastIntent;

	// Singleton get instance method
	public static EventsManager getInstance() {
		// The instance is created on first call with no fields set; the setters must run before
		// the loading methods.
		if (instance == null) {
			instance = new EventsManager();
		}
		
		return instance;
	}
	
	/**
	 * Copies the bundled package (copyFromBundle true) or takes the last downloaded one (false),
	 * then extracts it into the configuration root. The download path first backs up
	 * android_app_config to a _tmp sibling and renames it back if extraction fails. The result is
	 * false only when the asset copy fails, the bundled extraction fails or the restore rename
	 * fails. It is true when the backup copy fails and nothing is extracted, and also when
	 * extraction fails but the old folder is restored, so true does not by itself mean new content
	 * was applied.
	 */
	public boolean extractAppConfigurationPackage(boolean copyFromBundle) {
		// save the start time
		long startTime = System.currentTimeMillis();
		System.out.println("********** extractAppConfigurationPackage STARTED EXECUTION **********");
		
		File appConfigurationPackageFile;
		
		// get the bundled app configuration package
		if (copyFromBundle) {			
			// copyAsset needs the target directory to exist.
			if (!appConfigurationDirectory.exists()) {
				appConfigurationDirectory.mkdirs();
			}		
			
			try {
				appConfigurationPackageFile = FileUtils.copyAsset(this.context, eventsConfigurationPackageFilePathInAssets, appConfigurationDirectory);
			} catch (IOException e) {
				 LoggingUtils.logMessage("Error copying asset while extracting app configuration package", e);
		         return false;
			}	
			
		} else {
			// Null unless downloadAppConfigurationPackage has run earlier in this process, since
			// only that method sets the field.
			appConfigurationPackageFile = downloadedAppConfigurationPackageFile;
		}
		
		// extract the package
		if (!copyFromBundle) {
			// This local hides the field: it points at the android_app_config subfolder, while
			// extraction still targets the root held in the field.
			File appConfigurationDirectory = new File(this.appConfigurationDirectory, "android_app_config");
			
			if (appConfigurationDirectory != null) {
				if (!appConfigurationDirectory.exists()) {
					if (!appConfigurationDirectory.exists()) {
				        appConfigurationDirectory.mkdir();
				    }
				}
			}
			
			// The backup path is made by string concatenation, giving
			// <root>/android_app_config_tmp next to the live folder.
			File appConfigurationDirectoryTemp = new File(appConfigurationDirectory + "_tmp");
			// The current configuration is copied before extraction overwrites it, so a failed
			// extraction can be rolled back.
			boolean success = FileUtils.copyFolder(appConfigurationDirectory, appConfigurationDirectoryTemp);
			
			if (!success) {
				LoggingUtils.logMessage(String.format("APPLY LOG: Failed to copy app config to tmp."), null);
				
				FileUtils.deleteRecursive(appConfigurationDirectoryTemp);
				// The extraction is skipped; the downloaded package stays on disk and the live
				// configuration is left as it was.
				return true;
			}
			
			if (!extractAppConfigurationPackageToDirectory(appConfigurationPackageFile)) { 
				// The downloaded package and the partly extracted folder are removed so that the
				// rename below can put the backup back in place.
				FileUtils.deleteRecursive(appConfigurationPackageFile);
				FileUtils.deleteRecursive(appConfigurationDirectory);
				
				// restore the previous app configuration from the temp copy
				if (!appConfigurationDirectoryTemp.renameTo(appConfigurationDirectory)) {
					LoggingUtils.logMessage(String.format("APPLY LOG: Failed to revert temp app config."), null);
					return false;
				}
				
				// Reached after a successful restore, so the caller sees true with the previous
				// configuration still in force.
				return true; 
			} else {
				// After a successful extraction the backup is no longer needed.
				FileUtils.deleteRecursive(appConfigurationDirectoryTemp);
			}
			
		} else {
			// The bundled path keeps no backup, so a failure here returns false at once.
			boolean extractSuccess = extractAppConfigurationPackageToDirectory(appConfigurationPackageFile);
			if (!extractSuccess) {
				return false;
			}
		}
		
		//save the end time
		long endTime = System.currentTimeMillis();
		// Elapsed milliseconds divided by 1000 as floats, e.g. 2500 ms prints 2.500000.
		System.out.println(String.format("********** extractAppConfigurationPackage FINISHED EXECUTION (%f) **********", (float)(endTime - startTime) / (float)1000));
		
		return true;
	}
	
	/**
	 * Extracts into the configuration root held in the field, not the android_app_config
	 * subfolder. Any exception from PackageManager is logged and turned into false, so callers
	 * only ever see a boolean.
	 */
	private boolean extractAppConfigurationPackageToDirectory(File appConfigurationPackageFile) {
		boolean result = false;
		
		try {
			PackageManager.getInstance().extractPackageToDirectory(appConfigurationPackageFile, appConfigurationDirectory, false);
			result = true;
		} catch (Exception e) {
			LoggingUtils.logMessage("Error extracting the contents of the app configuration package", e);
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Reads config.json into the fields. Missing any of version, config, server_url, app_type,
	 * show_events_list, primary_color or beacons_enabled throws, and the catch returns false, but
	 * fields assigned before the failing key keep their new values. Most optional keys get their
	 * default assigned first and are then overwritten when present, so a reload resets them.
	 */
	public boolean loadDynamicAppConfiguration() {
		boolean result = true;
		
		try {
			// get the configuration file
			JSONObject configuration = FileUtils.getJSONObjectFromJSONFile(new File(this.appConfigurationDirectory, "android_app_config/config.json"));
			this.appConfigurationVersion = configuration.getInt("version");
			JSONObject config = configuration.getJSONObject("config");
			
			// read app data from the configuration file into member variables 
			this.serverUrl = config.getString("server_url");
			this.appType = config.getString("app_type");
			this.showEventsList = config.getBoolean("show_events_list");
			// Color.parseColor takes "#RRGGBB" or "#AARRGGBB", e.g. "#FF0000" gives 0xFFFF0000; an
			// unparsable string throws IllegalArgumentException, which the catch below also
			// handles.
			this.primaryColor = Color.parseColor(config.getString("primary_color"));
			this.appRatingEnabled = false;
			if (config.has("app_rating_enabled")) {
				this.appRatingEnabled = config.getBoolean("app_rating_enabled");		
			}			
			this.appRatingNoOfUses = 0;
			if(config.has("app_rating_frequency")) {
				this.appRatingNoOfUses = config.getInt("app_rating_frequency");
			}
			
			this.beaconsEnabled = config.getBoolean("beacons_enabled");
			this.beaconApiKey = "";
			if (config.has("beacons_api_key")) {
				this.beaconApiKey = config.getString("beacons_api_key");	
			}
			this.beaconService = "dalronor";
			if (config.has("beacons_service")) {
				this.beaconService = config.getString("beacons_service");	
			}
			this.beaconsShowInfoScreen = false;
			if (config.has("beacons_show_info_screen")) {
				this.beaconsShowInfoScreen = config.getBoolean("beacons_show_info_screen");	
			}
			
			this.networkingXingCallBackUrl = "https://login.oauthgate.example";
			if(config.has("xing_callback_url")) {
				this.networkingXingCallBackUrl = config.getString("xing_callback_url");
			}
			
			// Unlike the rating and beacon flags, the provider flags default to true when their
			// key is absent.
			this.networkingXingEnabled = true;
			if(config.has("xing_enabled")) {
				this.networkingXingEnabled = config.getBoolean("xing_enabled");
			}
			
			// The consumer keys get no default, so when a key is absent the value from an earlier
			// load, or null, is kept.
			if (config.has("xing_consumer_key")) {
				this.networkingXingConsumerKey = config.getString("xing_consumer_key");	
			}
			if (config.has("xing_consumer_secret")) {
				this.networkingXingConsumerSecretKey = config.getString("xing_consumer_secret");	
			}
			
			this.networkingLinkedinCallBackUrl = "https://login.oauthgate.example";
			if(config.has("linkedin_callback_url")) {
				this.networkingLinkedinCallBackUrl = config.getString("linkedin_callback_url");
			}
			this.networkingLinkedinEnabled = true;
			if(config.has("linkedin_enabled")) {
				this.networkingLinkedinEnabled = config.getBoolean("linkedin_enabled");
			}
			if (config.has("linkedin_consumer_key")) {
				this.networkingLinkedinConsumerKey = config.getString("linkedin_consumer_key");	
			}
			if (config.has("linkedin_consumer_secret")) {
				this.networkingLinkedinConsumerSecretKey = config.getString("linkedin_consumer_secret");	
			}	
			
			// No default is set first; when the key is absent the earlier value remains unless the
			// else branch below clears it.
			if (config.has("app_level_login")) {
				this.appLevelLoginEnabled = config.getBoolean("app_level_login");	
			}		
			
			this.networkingXmppHost = "xmpp.confapp.example";
			if (config.has("xmpp_server_host")) {
				this.networkingXmppHost = config.getString("xmpp_server_host");
			}
			
			this.networkingXmppPort = 5222;
			if (config.has("xmpp_server_port")) {
				this.networkingXmppPort = config.getInt("xmpp_server_port");
			}
			
			this.isNetworkingMeetingsEnabled = true;
			if (config.has("meetings_enabled")) {
				this.isNetworkingMeetingsEnabled = config.getBoolean("meetings_enabled");
			}
			
			this.isNetworkingMessagesEnabled = true;
			if (config.has("messaging_enabled")) {
				this.isNetworkingMessagesEnabled = config.getBoolean("messaging_enabled");
			}
			
			
			// Inside the block, enabled and uuid keep earlier values when absent, while api_host
			// and close_event are reset to defaults on each load.
			if (config.has("attendee_management")) {
				JSONObject attendeeManagementObject = config.getJSONObject("attendee_management");
				
				if (attendeeManagementObject.has("enabled")) {
					this.networkingAttendeeManagementEnabled = attendeeManagementObject.getBoolean("enabled");
				}
				
				if (attendeeManagementObject.has("uuid")) {
					this.networkingApiKey = attendeeManagementObject.getString("uuid");
				}

				this.networkingApiHost = "https://cms.confapp.example/";
				if (attendeeManagementObject.has("api_host")) {
					this.networkingApiHost = attendeeManagementObject.getString("api_host");
				}				
				
				this.networkingCloseEvent = true;
				if (attendeeManagementObject.has("close_event")) {
					this.networkingCloseEvent = attendeeManagementObject.getBoolean("close_event");
				}
				
			} else {
				// Without the block both management and app-level login are switched off,
				// overriding any app_level_login value read above.
				this.networkingAttendeeManagementEnabled = false;
				this.appLevelLoginEnabled = false;
			}
				
		} catch (Exception e) {
			// Catches Exception, so JSON errors and a bad colour string both end here with result
			// false.
			LoggingUtils.logMessage("Error loading dynamic app configuration. The app did not crash. ", e);
			
			result = false;
		}	
		
		return result;
	}
	
	/**
	 * Reads config.json again and rebuilds the event lists from its events array. Each start_date
	 * and end_date is a string of seconds multiplied by 1000, e.g. "120" gives 120000 ms. It
	 * returns false on any exception.
	 */
	public boolean prepareEvents() {
		boolean result;
		
		try {
			// get the configuration file
			JSONObject configuration = FileUtils.getJSONObjectFromJSONFile(new File(this.appConfigurationDirectory, "android_app_config/config.json"));
			JSONObject config = configuration.getJSONObject("config");
			JSONArray eventsInfo = config.getJSONArray("events");
			
			// Fresh lists each call; if an entry fails midway, these hold the entries read so far
			// while upcomingAndPastEvents keeps its value from the previous successful call.
			events = new ArrayList<Event>();
			pastEvents = new ArrayList<Event>();
			upComingEvents = new ArrayList<Event>();
			
			for (int i = 0; i < eventsInfo.length(); i++) {
				JSONObject nextEventInfo = eventsInfo.getJSONObject(i);
				
				// get the next event identifier
				String eventIdentifier = nextEventInfo.getString("identifier");
				String eventApiKey = nextEventInfo.getString("api_key");
				
				// get the date data
				String eventListItemTimezone = nextEventInfo.getString("timezone");
				
				// The seconds string is parsed as a long, so a non-numeric value throws
				// NumberFormatException and the whole call fails.
				long eventStartDateMillis = Long.parseLong(nextEventInfo.getString("start_date")) * 1000L;
				String eventStartDate = DateTimeUtils.getFormattedDate(context, eventStartDateMillis, eventListItemTimezone);
				
				long eventEndDateMillis = Long.parseLong(nextEventInfo.getString("end_date")) * 1000L;
				String eventEndDate = DateTimeUtils.getFormattedDate(context, eventEndDateMillis, eventListItemTimezone);				
				
				String eventListItemImageFilename = nextEventInfo.getString("list_image_filename");
				String eventListItemTitleText = nextEventInfo.getString("title_text");
				String eventListItemLocationText = nextEventInfo.getString("location_text");
				String accessibilityStatusString = nextEventInfo.getString("show_in_events_list");
				// The show_in_events_list string is mapped to a status by Event itself.
				Event.EventAccessibilityStatus accessibilityStatus = Event.getAccessibilityStatusFromString(accessibilityStatusString);
				
				// The constructor receives the formatted date strings plus the raw end time in
				// milliseconds.
				Event event = new Event(eventIdentifier, eventApiKey, eventStartDate, eventEndDate , eventEndDateMillis, 
										eventListItemImageFilename, eventListItemTitleText, eventListItemLocationText, 
										eventListItemTimezone, accessibilityStatus);
				
				events.add(event);
				
				// Each event lands in exactly one of the two subsets, decided by Event.isUpcoming.
				if (event.isUpcoming()) {
					upComingEvents.add(event);
				} else {
					pastEvents.add(event);
				}
			}
			
			// Sorting happens before the merge so the combined list keeps each subset's order.
			Collections.sort(upComingEvents, new UpcomingEventsComparator());
			Collections.sort(pastEvents, new PastEventsComparator());
			// A copy of the upcoming list with the past list appended, e.g. 2 upcoming and 3 past
			// give 5 entries with the upcoming ones first.
			upcomingAndPastEvents =  new ArrayList<Event>(getUpComingEvents());
			upcomingAndPastEvents.addAll(getPastEvents());
			result = true;
			
		} catch (Exception e) {
			LoggingUtils.logMessage("Error preparing events", e);
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Copies the events content bundle from the assets into the content directory and has
	 * PackageManager extract it, logging copy and extraction times. Copy or extraction failure
	 * sends a failure broadcast and returns false. On extraction failure the copied bundle file is
	 * deleted.
	 */
	public boolean extractBundledEventsContentPackages() {
		// save the start time
		long startTime = System.currentTimeMillis();
		System.out.println("********** extractBundledEventsContentPackages STARTED EXECUTION **********");

		long copyStartTime, copyEndTime, extractStartTime, extractEndTime;
		
		copyStartTime = System.currentTimeMillis();
		
		// copy the bundle from the APK assets to disk
		File eventsContentBundleFile;
		
		if (!eventsContentDirectory.exists()) {
			eventsContentDirectory.mkdirs();
		}		
		
		try {
			eventsContentBundleFile = FileUtils.copyAsset(this.context, eventsContentBundleFilePathInAssets, eventsContentDirectory);
		} catch (IOException e) {
			// Status flags are refreshed before the failure broadcast so listeners see each
			// event's current on-device state.
			updateEventsContentStatusFlag();
			LoggingUtils.logMessage("Error copying asset while extracting bundle events content packages", e);
			
			// send a broadcast that the process failed
			broadcastIntent = new Intent("BROADCAST_COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED");
			context.sendBroadcast(broadcastIntent);
			
			return false;
		}
	
		// Both timestamps mark the boundary between copying and extracting.
		extractStartTime = System.currentTimeMillis();		
		copyEndTime = System.currentTimeMillis();
		System.out.println(String.format("PERFORMANCE_LOG: Copy events bundle ZIP from Android bundle time: %f sec **********", (float)(copyEndTime - copyStartTime) / (float)1000));
		
		// extract the bundle
		boolean success = PackageManager.getInstance().extractPackagesBundleToDirectory(eventsContentBundleFile, eventsContentDirectory);
		
		if (!success) {
			// The refresh is posted to the main looper 500 ms later, so it runs on the main thread
			// after this method has returned false and the failure broadcast was sent.
			Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.postDelayed(new Runnable() {

				  @Override
				  public void run() {
					  updateEventsContentStatusFlag();
				  }
			}, 500);

			// send a broadcast that the process failed
			broadcastIntent = new Intent("BROADCAST_EXTRACT_BUNDLE_FAILED");
			context.sendBroadcast(broadcastIntent);
			
			// if extracting the bundle failed, delete the bundle and return
			FileUtils.deleteRecursive(eventsContentBundleFile);
			
			return false;
		} else {
			extractEndTime = System.currentTimeMillis();
			System.out.println(String.format("PERFORMANCE_LOG: Total events bundle ZIP extraction time: %f sec **********", (float)(extractEndTime - extractStartTime) / (float)1000));
		}	
		
		//save the end time
		long endTime = System.currentTimeMillis();
		System.out.println(String.format("********** extractBundledEventsContentPackages FINISHED EXECUTION (%f) **********", (float)(endTime - startTime) / (float)1000));
		
		return true;
	}
	
	/**
	 * Starts a new background task; the two flags become params[0] and params[1], in this order,
	 * and execute returns at once.
	 */
	public void checkAndDownloadAppConfigurationUpdates(boolean updateRequestedByUser, boolean updateRequestedByExtractionFailure) {
		DownloadAppConfigurationPackageTask downloadAppConfigurationPackageTask = new DownloadAppConfigurationPackageTask(this.context);
		downloadAppConfigurationPackageTask.execute(updateRequestedByUser, updateRequestedByExtractionFailure);
	}
	
	/**
	 * Sets each event to ContentOnDevice or ContentNotOnDevice by checking for a folder named
	 * after its identifier, and sends one status broadcast per event. Does nothing when
	 * prepareEvents has not built the list.
	 */
	public void updateEventsContentStatusFlag() {
		if (events != null) {		
			for (Event event : events) {
				
				// The folder is looked up under the application's external event content path, not
				// under eventsContentDirectory.
				File eventFolder = new File(MultiEventsApplication.getInstance().getExternalEventContentStoragePath() + File.separator + event.getIdentifier());
				
				if (eventFolder.exists()) {				
					event.setContentStatus(Event.EventContentStatus.ContentOnDevice);
				} else {
					event.setContentStatus(Event.EventContentStatus.ContentNotOnDevice);
				}
				
				// send a broadcast that the package status was updated
				Intent broadcastIntent = new Intent("BROADCAST_EVENT_STATUS_UPDATED");
				broadcastIntent.putExtra("BROADCAST_PARAM_EVENT_IDENTIFIER", event.getIdentifier());
				context.sendBroadcast(broadcastIntent);
			}
		}
	}
	
	/**
	 * These senders attach no extras; receivers tell them apart by action name alone.
	 */
	public void sendEventPackagesUpdateErrorBroadcast() {
		Intent broadcastIntent = new Intent("BROADCAST_EVENT_UPDATE_ERROR");
		context.sendBroadcast(broadcastIntent);	
	}
	
	public void sendEventPackagesUpdateFinishedBroadcast() {
		Intent broadcastIntent = new Intent("BROADCAST_EVENT_UPDATE_FINISHED");
		context.sendBroadcast(broadcastIntent);	
	}
	
	public void sendEventPackagesNoUpdatesFoundBroadcast() {
		Intent broadcastIntent = new Intent("BROADCAST_EVENT_NO_UPDATES");
		context.sendBroadcast(broadcastIntent);	
	}
	
	public void sendEventUpdateCheckedBroadcast() {
		Intent broadcastIntent = new Intent("BROADCAST_EVENT_UPDATE_CHECKED");
		context.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * Both extras are copied from the arguments as given, including null values.
	 */
	public void sendEventPackageUpdateReadyToInstallBroadcast(String eventIdentifier, String packageName) {
		Intent broadcastIntent = new Intent("BROADCAST_EVENT_PACKAGE_UPDATE_READY_TO_INSTALL");
		broadcastIntent.putExtra("BROADCAST_PARAM_EVENT_IDENTIFIER", eventIdentifier);
		broadcastIntent.putExtra("BROADCAST_PARAM_PACKAGE_NAME", packageName);
		context.sendBroadcast(broadcastIntent);
	}
	
	public void sendEventPackageUpdateInstalledBroadcast(String eventIdentifier, String packageName) {
		Intent broadcastIntent = new Intent("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED");
		broadcastIntent.putExtra("BROADCAST_PARAM_EVENT_IDENTIFIER", eventIdentifier);
		broadcastIntent.putExtra("BROADCAST_PARAM_PACKAGE_NAME", packageName);
		context.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Stops at the first event that is downloading or extracting. prepareEvents must have run
	 * first, since iterating a null list throws NullPointerException.
	 */
	public boolean eventContentIsBeingDownloadedOrExtracted() {
		boolean result = false;
		
		for (Event event : events) {
			if (event.getContentStatus() == Event.EventContentStatus.Downloading || event.getContentStatus() == Event.EventContentStatus.Extracting) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * A current event must be set, because getCurrentEvent() is dereferenced directly. Returns 0
	 * when it has no selected event row, otherwise the END_TIME_EPOCH column parsed by
	 * DateTimeUtils.
	 */
	public long getEventEndTimeInMillis() {
		long timeInMillis = 0;
		
		ContentValues event = getInstance().getCurrentEvent().getSelectedEvent(context);
		if (event != null) {
			
			String eventEndTime = event.getAsString(EntityColumns.END_TIME_EPOCH);
			Calendar eventEndTimeCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(eventEndTime);
			timeInMillis = eventEndTimeCalendar.getTimeInMillis();
		}
		
		return timeInMillis;
	}
	
	/**
	 * Same rules as the end-time method, using the START_TIME_EPOCH column.
	 */
	public long getEventStartTimeInMillis() {
		long timeInMillis = 0;
		
		ContentValues event = getInstance().getCurrentEvent().getSelectedEvent(context);
		if (event != null) {
			
			String eventStartTime = event.getAsString(EntityColumns.START_TIME_EPOCH);
			Calendar eventStartTimeCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(eventStartTime);
			timeInMillis = eventStartTimeCalendar.getTimeInMillis();
		}
		
		return timeInMillis;
	}
	
	public float getTotalEventDays() {
		long startMillisTime = getEventStartTimeInMillis();
		long endMillisTime = getEventEndTimeInMillis();
		
		long diff = endMillisTime - startMillisTime;

		// Divides by the 86,400,000 ms in a day, e.g. a 36-hour span gives 1.5; with no selected
		// event both times are 0 and the result is 0.
		float dayCount = (float) diff / (float) (24 * 60 * 60 * 1000);		
	    return dayCount;
	}
	
	public boolean isCurrentEventRunningNow() {		
		long currentDate = System.currentTimeMillis();
		long startMillisDate = getInstance().getEventStartTimeInMillis();
		long endMillisDate = getInstance().getEventEndTimeInMillis();
		
		// Both ends are inclusive; when both times fall back to 0 the result is false.
		return currentDate >= startMillisDate && currentDate <= endMillisDate;	
	}
	
	/**
	 * Linear search returning the first event whose identifier matches, or null when none does.
	 */
	public Event getEventWithIdentifier(String eventIdentifier) {
		
		for (Event event : events) {
			if (event.getIdentifier().equals(eventIdentifier)) {
				return event;
			}
		}
		
		return null;
	}
	
	/**
	 * Same search, matching on uuid instead.
	 */
	public Event getEventWithUuid(String eventUuid) {
		
		for (Event event : events) {
			if (event.getUuid().equals(eventUuid)) {
				return event;
			}
		}
		
		return null;
	}
	
	public Event getEventFromMeglink(String link) {
		String eventIdentifier;
		
		if (!link.contains("meglink") && !link.contains("meg-")) {
			link = "meglink://" + link;
		}
		if ((link.contains("meglink://") && !link.contains("meglink://events")) || (link.contains("meg-") && !link.contains("meglink://events"))) {
			Event currentEvent = EventsManager.getInstance().getCurrentEvent();
			if (currentEvent != null) {
				eventIdentifier = currentEvent.getIdentifier();
			}
			else {
				eventIdentifier = EventsManager.getInstance().getEvents().get(0).getIdentifier();
			}
		}
		else {
			if (EventsManager.getInstance().getCurrentEvent() == null) {
				eventIdentifier = EventsManager.getInstance().getEvents().get(0).getIdentifier();
			}
			else {
				eventIdentifier = EventsManager.getInstance().getCurrentEvent().getIdentifier();
			}
		}
		
		return getEventWithIdentifier(eventIdentifier);
	}
	
	/**
	 * Keeps the attendee in memory and stores its JSON; a null JSON stores null, which
	 * SharedPreferences treats as removing the key.
	 */
	public void storeLoggedAttendee(Attendee attendee, JSONObject attendeeJson) {
		loggedAttendee = attendee;
		saveLoggedAttendeeToDisk(attendeeJson);
	}
	
	/** Forwards the package extraction broadcasts to the main app activities. */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
	    // Bundle actions are forwarded unchanged under new names. Package actions are split on the
	    // identifier: android_app_config maps to configuration actions, while any other identifier
	    // is looked up as an event whose status and progress are updated before forwarding.
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if (intent.getAction().equals("BROADCAST_EXTRACT_BUNDLE_STARTED")) {
	        	
	        	// forward a duplicate broadcast for the main app activities
	        	Intent broadcastIntent = new Intent("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_STARTED");
	    		context.sendBroadcast(broadcastIntent);	
	    		
	        } else if (intent.getAction().equals("BROADCAST_EXTRACT_BUNDLE_FINISHED")) {
	        	
	        	// forward a duplicate broadcast for the main app activities
	        	Intent broadcastIntent = new Intent("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED");
	    		context.sendBroadcast(broadcastIntent);	
	    		
	        } else if (intent.getAction().equals("BROADCAST_EXTRACT_BUNDLE_PROGRESS_INFO")) {
	            // A missing progress extra is read as 0 and forwarded as such.
	            float progress = intent.getFloatExtra("BROADCAST_PARAM_PROGRESS", 0);
	            
	        	// forward a duplicate broadcast for the main app activities
	        	Intent broadcastIntent = new Intent("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_PROGRESS_INFO");
	    		broadcastIntent.putExtra("BROADCAST_PARAM_PROGRESS", progress);
	    		context.sendBroadcast(broadcastIntent);	
	    		
	        } else if (intent.getAction().equals("BROADCAST_EXTRACT_BUNDLE_FAILED")) {
	        	
	        	// forward a duplicate broadcast for the main app activities
	        	Intent broadcastIntent = new Intent("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED");
	    		context.sendBroadcast(broadcastIntent);	
	    		
	        } else if (intent.getAction().equals("BROADCAST_EXTRACT_PACKAGE_STARTED")) {
	        	// The sender must include this extra, because equals is called on it outside any
	        	// try block.
	        	String packageIdentifier = intent.getStringExtra("BROADCAST_PARAM_PACKAGE_IDENTIFIER");
	        	
	        	// check if the package is an app configuration package or an event content package
	        	if (packageIdentifier.equals("android_app_config")) {
	            	// forward a duplicate broadcast for the main app activities
		        	Intent broadcastIntent = new Intent("BROADCAST_EXTRACT_APP_CONFIGURATION_STARTED");
		    		context.sendBroadcast(broadcastIntent);
	        	} else {
	        		// an event content package
	        		try {
	        			// An identifier with no matching event changes nothing and forwards
	        			// nothing.
	        			Event event = getEventWithIdentifier(packageIdentifier);
	        			
		        		if (event != null) {
		        			event.setContentStatus(Event.EventContentStatus.Extracting);
		        			// Progress is reset so the extraction starts from 0.
		        			event.setContentExtractionProgress(0);
		        			
		        			// forward a duplicate broadcast for the main app activities
				        	Intent broadcastIntent = new Intent("BROADCAST_EXTRACT_EVENT_CONTENT_STARTED");
				    		broadcastIntent.putExtra("BROADCAST_PARAM_EVENT_IDENTIFIER", packageIdentifier);
				    		context.sendBroadcast(broadcastIntent);
		        		}
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        	}	  
	        	
	        } else if (intent.getAction().equals("BROADCAST_EXTRACT_PACKAGE_FINISHED")) {
	        	String packageIdentifier = intent.getStringExtra("BROADCAST_PARAM_PACKAGE_IDENTIFIER");
	        	
	        	// check if the package is an app configuration package or an event content package
	        	if (packageIdentifier.equals("android_app_config")) {
	            	// forward a duplicate broadcast for the main app activities
		        	Intent broadcastIntent = new Intent("BROADCAST_EXTRACT_APP_CONFIGURATION_FINISHED");
		    		context.sendBroadcast(broadcastIntent);
	        	} else {
	        		// an event content package
	        		try {
	        			Event event = getEventWithIdentifier(packageIdentifier);
	        			
		        		if (event != null) {
		        			// Finishing marks the content as on the device and clears the progress
		        			// value.
		        			event.setContentStatus(Event.EventContentStatus.ContentOnDevice);
		        			event.setContentExtractionProgress(0);
		        			
		        			// forward a duplicate broadcast for the main app activities
				        	Intent broadcastIntent = new Intent("BROADCAST_EXTRACT_EVENT_CONTENT_FINISHED");
				    		broadcastIntent.putExtra("BROADCAST_PARAM_EVENT_IDENTIFIER", packageIdentifier);
				    		context.sendBroadcast(broadcastIntent);
		        		}
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        	}	  
	        	
	        } else if (intent.getAction().equals("BROADCAST_EXTRACT_PACKAGE_PROGRESS_INFO")) {
	        	// Progress updates for the configuration package are received but not forwarded.
	        	String packageIdentifier = intent.getStringExtra("BROADCAST_PARAM_PACKAGE_IDENTIFIER");
	        	
	        	// check if the package is an app configuration package or an event content package
	        	if (packageIdentifier.equals("android_app_config")) {
	        		
	        	} else {
	        		// an event content package progress info
	        		try {
	        			// The progress value is stored on the event and forwarded unchanged.
	        			float progress = intent.getFloatExtra("BROADCAST_PARAM_PROGRESS", 0);
	        			
	        			Event event = getEventWithIdentifier(packageIdentifier);
		        		if (event != null) {
		        			event.setContentExtractionProgress(progress);
		        			
		        			// forward a duplicate broadcast for the main app activities
				        	Intent broadcastIntent = new Intent("BROADCAST_EXTRACT_EVENT_CONTENT_PROGRESS_INFO");
				    		broadcastIntent.putExtra("BROADCAST_PARAM_EVENT_IDENTIFIER", packageIdentifier);
				    		broadcastIntent.putExtra("BROADCAST_PARAM_PROGRESS", progress);
				    		context.sendBroadcast(broadcastIntent);
		        		}
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        	}	
	        	
	        }
	    }
	};
	
	/**
	 * Runs the version check and, when a newer version exists, the download, then reports the
	 * outcome as a broadcast. Its fields belong to one run, and each
	 * checkAndDownloadAppConfigurationUpdates call creates a new task, so flags never carry over
	 * between runs.
	 */
	private class DownloadAppConfigurationPackageTask extends AsyncTask<Object, Void, Void> {

		/**
		 * This field hides the outer class's context with the one passed to the constructor.
		 */
		Context context;
		
		String packageDownloadUrl = null;
		File packageDownloadPath = null;
		/**
		 * Set only when the server reports a version above the loaded one.
		 */
		boolean updatedAppConfigurationPackageExists = false;
		boolean configurationUpdateRequestedByUser = false;
		boolean configurationUpdateRequestedAfterFailedExtraction = false;
		
		public DownloadAppConfigurationPackageTask(Context context) {
			this.context = context;
		}
		
		/**
		 * Sends a started broadcast, checks, downloads when needed, then sends FINISHED on success
		 * or FAILED otherwise. FINISHED is also sent when no update exists, with the update-exists
		 * extra false. Only FAILED repeats the triggered-by-user extra.
		 */
		@Override
		protected Void doInBackground(Object... params) {
			boolean success = true;
			// Both params must be Booleans: a different type fails the cast, and null fails
			// unboxing.
			configurationUpdateRequestedByUser = (Boolean)params[0];
			configurationUpdateRequestedAfterFailedExtraction = (Boolean)params[1];
			
			// send broadcast
			broadcastIntent = new Intent("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED");
			broadcastIntent.putExtra("BROADCAST_PARAM_ACTION_TRIGGERED_BY_USER", configurationUpdateRequestedByUser);
			context.sendBroadcast(broadcastIntent);
			
			// check for an update
			success = checkForUpdatedAppConfigurationPackage();			
			
			// download the update if one is found
			if (success && updatedAppConfigurationPackageExists) {
				// Reached only after a successful check that found a newer version.
				success = downloadAppConfigurationPackage();
			}

			if (success) {
				// send broadcast
				broadcastIntent = new Intent("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED");
				broadcastIntent.putExtra("BROADCAST_PARAM_ACTION_UPDATE_EXISTS", updatedAppConfigurationPackageExists);
				broadcastIntent.putExtra("BROADCAST_PARAM_ACTION_TRIGGERED_BY_EXTRACTION_FAIL", configurationUpdateRequestedAfterFailedExtraction);
				context.sendBroadcast(broadcastIntent);
			} else {
				// send broadcast
				broadcastIntent = new Intent("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED");
				broadcastIntent.putExtra("BROADCAST_PARAM_ACTION_TRIGGERED_BY_USER", configurationUpdateRequestedByUser);
				broadcastIntent.putExtra("BROADCAST_PARAM_ACTION_TRIGGERED_BY_EXTRACTION_FAIL", configurationUpdateRequestedAfterFailedExtraction);
				context.sendBroadcast(broadcastIntent);
			}
			
			return null;
		}	
		
		/**
		 * Sends a GET to <server>/v1/apps/<api key>/files/android_app_config. A 200 response with
		 * a higher version records the download URL, a 404 means no update and still succeeds, and
		 * any other status or exception returns false.
		 */
		private boolean checkForUpdatedAppConfigurationPackage() {
			boolean result = true;
			
			HttpClient httpClient;
			HttpGet httpGet;

			httpClient = HttpsNetworkManager.getDefaultHttpClient();
			// Sets a 10000 ms (10 s) connection timeout; no read timeout is set here.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
			
			String applicationApiKey = ApplicationManager.getInstance(this.context).getApiKey(); 
			// The server URL is joined without a separator check, so a trailing slash on it
			// produces a double slash before v1.
			String urlString = String.format("%s%s/apps/%s/files/%s", EventsManager.getInstance().getServerUrl(), "/v1", applicationApiKey, "android_app_config");
			
			try {
				httpGet = new HttpGet();
		        httpGet.setURI(new URI(urlString));
		        
		        // execute the GET request
		        HttpResponse response = httpClient.execute(httpGet);
		        
		        // if the status of the response is OK read the latest version info
		        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		        	// if there is any response from the server read it                  
		            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"), 8);
		            
		            // The whole response body is read, with a newline appended after each line,
		            // before JSON parsing.
		            String line = null;
		            StringBuilder sb = new StringBuilder();
		            while ((line = reader.readLine()) != null) {
		                    sb.append(line + "\n");
		            }
		            
		            // create a JSONObject from the server's JSON response
		            JSONObject responseJSON = new JSONObject(sb.toString());
		            
		            // get the version number from the JSON
		            int newAppConfigurationVersion = responseJSON.getInt("version");
		            
		            // A strictly greater version is required, e.g. loaded 7 and server 8
		            // downloads, while server 7 leaves the flag false.
		            if (newAppConfigurationVersion > appConfigurationVersion) {
		            	updatedAppConfigurationPackageExists = true;
		            	packageDownloadUrl = responseJSON.getString("url");
		            }
		        } else if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
		        	// A 404 counts as success with no update available.
		        	updatedAppConfigurationPackageExists = false;
		        } else {
		        	// Any other status, or a null response, counts as failure.
		        	result = false;
		        }
		        
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			
			return result;	
		}
		
		/**
		 * Saves the file named by the URL's last path segment into the external app config path.
		 * The outer field is pointed at that path before downloading, so it names the file even
		 * when the download then fails.
		 */
		private boolean downloadAppConfigurationPackage() {
			boolean result = true;

			String filename = FilenameUtils.getName(packageDownloadUrl);
	        int count = 0;
	        File appConfigDirectory = new File(MultiEventsApplication.getInstance().getExternalAppConfigStoragePath());
			packageDownloadPath = new File(appConfigDirectory, filename);
			downloadedAppConfigurationPackageFile = packageDownloadPath;
			
			// check if the package download path exists and if it does delete it
			try {
				
				// A file of the same name left from an earlier run is removed first.
				if (packageDownloadPath.exists()) {
					FileUtils.deleteRecursive(packageDownloadPath);
				}
	
			    // Only spaces are percent-encoded; other characters go into URL as they are.
			    URL url = new URL(packageDownloadUrl.replaceAll(" ", "%20"));
			    HttpURLConnection urlHttpConnection = (HttpURLConnection) url.openConnection();
			    
			    // Sends a fixed User-agent header with the request.
			    urlHttpConnection.setRequestProperty("User-agent", "Mozilla/4.0");
			    urlHttpConnection.connect();
			    // download the file
			    InputStream input = urlHttpConnection.getInputStream();
			    OutputStream output = new FileOutputStream(packageDownloadPath);
			    byte data[] = new byte[1024];
			    
			    // Copies in 1024-byte chunks; cancelling stops the loop, but the method still
			    // returns true and keeps the partial file.
			    while ((count = input.read(data)) != -1) {
			        output.write(data, 0, count);
					
			        // handle cancelling downloading
					if (isCancelled()) {
						break;
					}
			    }
	
			    output.flush();
			    // close the streams
			    output.close();
			    input.close();
				
			} 
			
			catch (Exception e) {
				
			    e.printStackTrace();
				result = false;
			}
			
			return result;
		}

	}
	
	// APPLICATION CONFIGURATION GETTERS
	public File getAppConfigurationDirectory() {
		// Returns the root set by setAppConfigurationDirectory, not its android_app_config
		// subfolder.
		return appConfigurationDirectory;
	}	
	
	/**
	 * Null until prepareEvents runs; the list is returned directly, so changes by callers alter
	 * the manager's own list.
	 */
	public ArrayList<Event> getEvents() {
		return events;
	}
	
	/**
	 * Null until the first prepareEvents call that completes.
	 */
	public ArrayList<Event> getUpcomingAndPastEvents() {
		return upcomingAndPastEvents;
	}
	
	public ArrayList<Event> getPastEvents() {
		return pastEvents;
	}	

	public ArrayList<Event> getUpComingEvents() {
		return upComingEvents;
	}
	
	public Event getCurrentEvent() {
		return currentEvent;
	}
	
	/**
	 * Null or empty server URLs are replaced by a fixed fallback host.
	 */
	public String getServerUrl() {
		String serverUrl = this.serverUrl;
		if (TextUtils.isEmpty(serverUrl)) {
			serverUrl = "https://fis.confapp.example";
		}
		return serverUrl;
	}
	
	public ArrayList<Event> getTempUpComingEvents() {
		return tempUpComingEvents;
	}

	public ArrayList<Event> getTempPastEvents() {
		return tempPastEvents;
	}
	
	public String getAppType() {
		return appType;
	}

	public int getAppRatingNoOfUses() {
		return appRatingNoOfUses;
	}
	
	public boolean isAppRatingEnabled() {
		return appRatingEnabled;
	}
	
	public int getPrimaryColor() {
		return primaryColor;
	}
	
	/**
	 * False only when the config flag is off and exactly one event is prepared, e.g. flag off with
	 * 1 event gives false, and flag off with 0 or 3 events gives true.
	 */
	public boolean isEventsListEnabled() {
		return ((this.isAppEventsListEnabled() || this.getEvents() == null) || (this.getEvents() != null && this.getEvents().size() != 1)) ? true : false;
	}
	
	public boolean isAppEventsListEnabled() {
		return showEventsList;
	}
	
	public boolean isBeaconsEnabled() {
		return beaconsEnabled;
	}
	
	public String getBeaconApiKey() {
		return beaconApiKey;
	}
	
	public String getBeaconService() {
		return beaconService;
	}
	
	public boolean isBeaconsShowInfoScreenEnabled() {
		return beaconsShowInfoScreen;
	}
	
	/**
	 * Both the enabled flag and a non-empty key from attendee_management are required.
	 */
	public boolean isNetworkingAttendeeManagementEnabled() {			
		return this.networkingAttendeeManagementEnabled && (!TextUtils.isEmpty(networkingApiKey) && networkingApiKey.length() > 0);
	}
	
	public boolean isAppLevelLoginEnabled() {
		return appLevelLoginEnabled;
	}
	
	public boolean isNetworkingCloseEvent() {
		return networkingCloseEvent;
	}
	
	public String getNetworkApiHost() {
		return networkingApiHost;
	}
	
	public String getNetworkApiKey() {
		return networkingApiKey;
	}
	
	public boolean isNetworkingXingEnabled() {
		return networkingXingEnabled;
	}
	
	public String getXingConsumerKey() {
		return networkingXingConsumerKey;
	}
	
	public String getXingConsumerSecretKey() {
		return networkingXingConsumerSecretKey;
	}
	
	public boolean isNetworkingLinkedinEnabled() {
		return networkingLinkedinEnabled;
	}
	
	public String getLinkedinConsumerKey() {
		return networkingLinkedinConsumerKey;
	}
	
	public String getLinkedinConsumerSecretKey() {
		return networkingLinkedinConsumerSecretKey;
	}
	
	public Attendee getLoggedAttendee() {
		return loggedAttendee;
	}
	
	public String getNetworkingXingCallBackUrl() {
		return networkingXingCallBackUrl;
	}
	
	public String getNetworkingLinkedinCallBackUrl() {
		return networkingLinkedinCallBackUrl;
	}
	
	public String getNetworkXmppHost() {
		return networkingXmppHost;
	}
	
	public int getNetworkXmppPort() {
		return networkingXmppPort;
	}
	
	public boolean isNetworkingMeetingsEnabled() {
		return isNetworkingMeetingsEnabled;
	}
	
	public boolean isNetworkingMessagesEnabled() {
		return isNetworkingMessagesEnabled;
	}
	
	// EVENTS CONFIGURATION DIRECTORY PATH SETTERS
	public void setAppConfigurationDirectory(File appConfigurationDirectory) {
		// Must be set before any extraction, loading or event preparation, since they all resolve
		// paths against it.
		this.appConfigurationDirectory = appConfigurationDirectory;
	}
	
	public void setEventsContentDirectory(File eventsContentDirectory){
		// The same directory is also given to PackageManager as its packages root.
		this.eventsContentDirectory = eventsContentDirectory;
		PackageManager.getInstance().setPackagesRootDirectory(this.eventsContentDirectory);
	}
	
	public void setContext(Context context) {
		// The context must be set before methods that broadcast or read preferences. Each call
		// passes it to PackageManager, reloads the attendee and registers the receiver again.
		this.context = context;
		PackageManager.getInstance().setContext(this.context);
		
		loadLoggedAttendeeFromDisk();
		registerBroadcastReceivers();
	}
	
	public void setEventsConfigurationPackageFilePathInAssets(
			String eventsConfigurationPackageFilePathInAssets) {
		// Read by extractAppConfigurationPackage(true) when copying the asset.
		this.eventsConfigurationPackageFilePathInAssets = eventsConfigurationPackageFilePathInAssets;
	}
	
	public void setEventsContentBundleFilePathInAssets(
			String eventsContentBundleFilePathInAssets) {
		// Read by extractBundledEventsContentPackages when copying the asset.
		this.eventsContentBundleFilePathInAssets = eventsContentBundleFilePathInAssets;
	}
	
	public void setCurrentEvent(Event currentEvent) {
		// Selects which event the time helpers and the per-event preference files refer to.
		this.currentEvent = currentEvent;
	}
	
	/**
	 * Stored as given and returned by the matching getter; nothing else here uses it.
	 */
	public void setTempUpComingEvents(ArrayList<Event> tempUpComingEvents) {
		this.tempUpComingEvents = tempUpComingEvents;
	}
	
	public void setTempPastEvents(ArrayList<Event> tempPastEvents) {
		this.tempPastEvents = tempPastEvents;
	}
	
	private void registerBroadcastReceivers() {
        // register the broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        
        // Bundle-level actions forwarded by the receiver.
        intentFilter.addAction("BROADCAST_EXTRACT_BUNDLE_STARTED");
        intentFilter.addAction("BROADCAST_EXTRACT_BUNDLE_FINISHED");
        intentFilter.addAction("BROADCAST_EXTRACT_BUNDLE_PROGRESS_INFO");
        intentFilter.addAction("BROADCAST_EXTRACT_BUNDLE_FAILED");
        
        // Package-level actions that also update Event status.
        intentFilter.addAction("BROADCAST_EXTRACT_PACKAGE_STARTED");
        intentFilter.addAction("BROADCAST_EXTRACT_PACKAGE_PROGRESS_INFO");
        intentFilter.addAction("BROADCAST_EXTRACT_PACKAGE_FINISHED");
        // onReceive has no branch for this action, so such intents are received and ignored.
        intentFilter.addAction("BROADCAST_EXTRACT_APP_CONFIGURATION_STARTED");

        // Only senders holding Constants.BROADCAST_PERMISSION are delivered, and a null handler
        // runs onReceive on the main thread.
        this.context.registerReceiver(broadcastReceiver, intentFilter, Constants.BROADCAST_PERMISSION, null);
	}
	
	/**
	 * Writes the attendee JSON string under one key in the app-wide preferences; commit writes
	 * synchronously and its result is not checked.
	 */
	private void saveLoggedAttendeeToDisk(JSONObject attendeeJson) {	
		
		// store settings 
		SharedPreferences.Editor editor = ApplicationManager.getAppSharedPreferences(context).edit();
		editor.putString("SHARED_PREF_LOGGED_ATTENDEE", attendeeJson != null ? attendeeJson.toString() : null);
		
		// commit edited values
		editor.commit();
	}
	
	private void loadLoggedAttendeeFromDisk() {
		// Reads the key written by saveLoggedAttendeeToDisk; a null value means nothing is
		// restored.
		String attendeeJsonString = ApplicationManager.getAppSharedPreferences(this.context).getString("SHARED_PREF_LOGGED_ATTENDEE", null);
		
		if (attendeeJsonString != null) {
			try {
				// Unparsable JSON is only printed, leaving loggedAttendee as it was.
				JSONObject attendeeJson = new JSONObject(attendeeJsonString);
				this.loggedAttendee = Attendee.attendeeFromJSON(attendeeJson, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * With a current event the file name is "eventPreferences" plus its identifier, e.g. "expo"
	 * gives eventPreferencesexpo. Without one it returns the app-wide preferences that also hold
	 * the stored attendee.
	 */
	public static SharedPreferences getEventSharedPreferences(Context context) {
		// Get reference to the SharedPreferences of the event
		SharedPreferences eventSharedPreferences;
			
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			String eventIdentifier = EventsManager.getInstance().getCurrentEvent().getIdentifier();
			String prefName =  "eventPreferences" + eventIdentifier;
			eventSharedPreferences = context.getSharedPreferences(prefName , Context.MODE_PRIVATE);
		}
		else {
			eventSharedPreferences = ApplicationManager.getAppSharedPreferences(context);
		}
		
		return eventSharedPreferences;
		
	}
	
	/**
	 * Uses the "eventNotes" prefix, e.g. "expo" gives eventNotesexpo. Without a current event it
	 * returns the same app-wide file as getEventSharedPreferences, so keys from both methods then
	 * share one file.
	 */
	public static SharedPreferences getEventNotesSharedPreferences(Context context) {
		// Get reference to the SharedPreferences of the event
		SharedPreferences eventNotesSharedPreferences;
			
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			String eventIdentifier = EventsManager.getInstance().getCurrentEvent().getIdentifier();
			String prefName =  "eventNotes" + eventIdentifier;
			eventNotesSharedPreferences = context.getSharedPreferences(prefName , Context.MODE_PRIVATE);
		}
		else {
			eventNotesSharedPreferences = ApplicationManager.getAppSharedPreferences(context);
		}
		
		return eventNotesSharedPreferences;
		
	}
	
}
