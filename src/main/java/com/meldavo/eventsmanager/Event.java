package com.meldavo.eventsmanager;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FileUtils;
import com.meldavo.utils.NetworkUtils;
import com.meldavo.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {

    /**
     * Each name must map to a configuration class following
     * getConfigurationClassNameByPackageName. loadAllConfigurations walks this list.
     */
    static String[] packageNames = {"android_analytics", "android_bitplaces", "android_bottom_banner_ads",
            "android_data", "android_detail_screens", "android_eula_screen", "android_general", "android_home_screen",
            "android_i18n", "android_loading_screen", "android_maps", "android_menu", "android_passwords",
            "android_sessions_screen", "android_sessions_timetable_screen", "android_splash_screen",
            "android_table_banner_ads", "android_titlebar_ads", "android_welcome_video"};

    private String identifier;

    private String uuid;

    private String startDate;

    private String endDate;

    private long endDateMillis;

    private String listItemImageFilename;

    private String timezone;

    private String listItemTitleText;

    private String listItemLocationText;

    private Event.EventAccessibilityStatus accessibilityStatus;

    private Event.EventContentStatus contentStatus;

    private float contentDownloadProgress;

    private float contentExtractionProgress;

    private Hashtable<String, PackageUpdateInfo> packageUpdatesInProgress = new Hashtable<String, PackageUpdateInfo>();

    private ArrayList<EventConfiguration> eventConfigurations = new ArrayList<EventConfiguration>();

    CheckForUpdatesTask checkForUpdatesTask;

    private Intent broadcastIntent;

    public void setSelectedDay(long selectedDay) {
        this.selectedDay = selectedDay;
    }

    /**
     * 0 marks a day not yet loaded; setSelectedDay(0) forces a reload.
     */
    private long selectedDay;

    /**
     * Constructor.
     *
     * @param identifier - event key
     * @param uuid - event unique id
     * @param startDate - event start date
     * @param endDate - event end date
     * @param endDateMillis - event end date in milliseconds
     * @param listItemImageFilename - the name of the image in app data dir
     * @param listItemTitleText - the title of the event
     * @param listItemLocationText the location of the event
     * @param timezone of the event
     * @param accessibilityStatus event accessibility
     */
    public Event(String identifier, String uuid, String startDate, String endDate, long endDateMillis,
                 String listItemImageFilename, String listItemTitleText, String listItemLocationText,
                 String timezone, EventAccessibilityStatus accessibilityStatus) {
        this.identifier = identifier;
        this.uuid = uuid;
        this.startDate = startDate;
        this.endDate = endDate;
        this.endDateMillis = endDateMillis;
        this.listItemImageFilename = listItemImageFilename;
        this.listItemTitleText = listItemTitleText;
        this.listItemLocationText = listItemLocationText;
        this.eventConfigurations = new ArrayList<EventConfiguration>();
        this.timezone = timezone;

        this.accessibilityStatus = accessibilityStatus;

        // A new event starts with an unknown content state and no progress.
        this.contentStatus = EventContentStatus.Undefined;
        this.contentDownloadProgress = 0f;
        this.contentExtractionProgress = 0f;
    }

    /**
     * Checks for event updates, depending on the network type and the user's preferences.
     *
     * @param context - the context associated with the application
     */
    public void checkForUpdates(Context context) {
        // The flag passed on becomes automaticallyDownload. With automatic checking and onlyWifi,
        // mobile data only logs and sends no request. With automatic checking alone, mobile data
        // checks without downloading. With manual checking and onlyWifi, mobile data checks
        // without downloading. With manual checking alone, mobile data downloads. Wi-Fi always
        // downloads. Wi-Fi is tested first, and with no connection nothing happens.
        boolean onlyWifiDownload = EventsManager.getEventSharedPreferences(context)
                .getBoolean("onlyWifi", false);
        boolean updateCheckedByUser = EventsManager.getEventSharedPreferences(context)
                .getBoolean("update_manual_enabled", false);

        if(!updateCheckedByUser) {
            if (onlyWifiDownload) {
                if (NetworkUtils.isWifiConnected(context)) {
                    checkForAndDownloadUpdates(context, true);
                } else if (NetworkUtils.is3GConnected(context)) {
                    LoggingUtils.logMessage("UPDATES LOG: The user requested update, but preferences are in only wifi and he is on 3g. (The app did not crash.)", null);
                }
            } else {
                if (NetworkUtils.isWifiConnected(context)) {
                    checkForAndDownloadUpdates(context, true);
                } else if (NetworkUtils.is3GConnected(context)) {
                    checkForAndDownloadUpdates(context, false);
                }
            }
        } else {
            if (onlyWifiDownload) {
                if (NetworkUtils.isWifiConnected(context)) {
                    checkForAndDownloadUpdates(context, true);
                } else if (NetworkUtils.is3GConnected(context)) {
                    checkForAndDownloadUpdates(context, false);
                }
            } else {
                if (NetworkUtils.isWifiConnected(context)) {
                    checkForAndDownloadUpdates(context, true);
                } else if (NetworkUtils.is3GConnected(context)) {
                    checkForAndDownloadUpdates(context, true);
                }
            }
        }
    }

    /**
     * Downloads event content from the server side.
     *
     * @param context - the context associated with the application
     */
    public void downloadContent(Context context) {
        DownloadAndExtractEventContentTask downloadAndExtractEventContentTask =
                new DownloadAndExtractEventContentTask(context);

        // On Honeycomb and later, execute() runs tasks serially on one thread. The thread pool
        // lets the content download run alongside queued update tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            downloadAndExtractEventContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            downloadAndExtractEventContentTask.execute();
        }

    }

    /**
     * Checks for event content updates for every package, from the server side.
     *
     * @param context - the context associated with the application
     * @param downloadEnabled - a boolean value which shows if is acceptable or not downloading the content of
     * the event
     */
    public synchronized void checkForAndDownloadUpdates(Context context, boolean downloadEnabled) {
        // Every known package configuration is loaded first, because the request body lists only
        // configurations present in eventConfigurations.
        loadAllConfigurations();

        // Only one update check runs at a time. A new one starts only when the previous check has
        // finished and no package update is still registered; otherwise the call does nothing
        // beyond loading configurations.
        if (checkForUpdatesTask == null) {
            checkForUpdatesTask = new CheckForUpdatesTask(context, downloadEnabled);
            checkForUpdatesTask.execute();
        } else if (checkForUpdatesTask.getStatus() == AsyncTask.Status.FINISHED) {
            Log.e("************", "Number of package updates in progress: " + packageUpdatesInProgress.size());

            // Exclude the case when event packages are in update progress.
            if (packageUpdatesInProgress.size() == 0) {
                checkForUpdatesTask = new CheckForUpdatesTask(context, downloadEnabled);
                checkForUpdatesTask.execute();
            }
        }
    }

    /**
     * Copies the current package files to a tmp copy, then copies the downloaded update files over
     * the current package. If the copy finishes successfully, calls update method of the specific
     * configuration class (in order to refresh config changes) and sends a package update installed broadcast.
     *
     * @param packageName - the package name
     */
    public boolean applyDownloadedUpdateForPackage(String packageName) {
        boolean success = false;
        File packageToBeUpdatedDirectory = PackageManager.getInstance().getSubpackageDirectory(identifier, packageName);
        File packageUpdateDirectory = PackageManager.getInstance().getSubpackageUpdateDirectory(identifier, packageName);
        File packageDirectory = PackageManager.getInstance().getPackageDirectory(identifier);

        File destDir = PackageManager.getInstance().getSubpackageDirectory(identifier, packageName);
        // mkdir creates only the last level, so the event package directory must already exist.
        if (destDir != null && !destDir.exists())
            destDir.mkdir();

        // The backup is a sibling directory named after the subpackage directory with "_tmp"
        // appended. The same suffix is rebuilt in the delete, rename and restore code and must
        // stay identical there.
        success = FileUtils.copyFolder(packageToBeUpdatedDirectory, new File(packageToBeUpdatedDirectory + "_tmp"));

        if (success) {
            // The update is copied into the event's package directory, not into the subpackage
            // directory. The result is true only when both copies succeed and the broadcast is
            // sent.
            success = FileUtils.copyFolder(packageUpdateDirectory, packageDirectory);
            if (!success) {
                String exceptionString = String.format("APPLY LOG: Failed to copy update to current for package '%s'.", packageName);
                LoggingUtils.logMessage(exceptionString, null);
            } else {

                //check if there is such config class written by the developer
                EventConfiguration configuration = getConfiguration(packageName);
                // Refreshes the configuration with the new package values.
                if (configuration != null) {
                    configuration.update();
                }


                EventsManager.getInstance().sendEventPackageUpdateInstalledBroadcast(identifier, packageName);
                success = true;
            }
        } else {
            String exceptionString = String.format("APPLY LOG: Failed to copy current package to tmp for package '%s'.", packageName);
            LoggingUtils.logMessage(exceptionString + " (The app did not crash.)", null);
        }

        return success;

    }

    /**
     * Deletes tmp and update package files.
     *
     * @param packageName - the package name
     */
    public void deleteTmpAndUpdatePackageFiles(String packageName) {
        String eventIdentifier = identifier;

        File packageToBeUpdatedDirectory = PackageManager.getInstance().getSubpackageDirectory(
                eventIdentifier, packageName);
        File packageUpdateDirectory = PackageManager.getInstance().getSubpackageUpdateDirectory(
                eventIdentifier, packageName);
        File tmpPackageDirectory = new File(packageToBeUpdatedDirectory + "_tmp");

        if (tmpPackageDirectory.exists()) {
            FileUtils.deleteRecursive(tmpPackageDirectory);
        }

        if (packageUpdateDirectory.exists()) {
            FileUtils.deleteRecursive(packageUpdateDirectory);
        }
    }

    /**
     * Deletes the current content and update package files.
     *
     * @param packageName - the package name
     */
    public void deleteCurrentAndUpdatePackageFiles(String packageName) {
        String eventIdentifier = identifier;

        File packageToBeUpdatedDirectory = PackageManager.getInstance().getSubpackageDirectory(
                eventIdentifier, packageName);
        File updateDirectory = PackageManager.getInstance().getSubpackageUpdateDirectory(
                eventIdentifier, packageName);

        if (packageToBeUpdatedDirectory.exists()) {
            FileUtils.deleteRecursive(packageToBeUpdatedDirectory);
        }

        if (updateDirectory.exists()) {
            FileUtils.deleteRecursive(updateDirectory);
        }
    }

    /**
     * Renames the package tmp file name to the current file name.
     *
     * @param packageName - the package name
     */
    public void renameTmpToCurrentPackageFile(String packageName) {
        String eventIdentifier = identifier;

        // Goes to the folder which contains the event installed package.
        File packageToBeUpdatedDirectory = PackageManager.getInstance().getSubpackageDirectory(
                eventIdentifier, packageName);

        File tmpPackageDirectory = new File(packageToBeUpdatedDirectory + "_tmp");

        if (tmpPackageDirectory.exists()) {
            // renameTo returns false instead of throwing when it cannot move the directory, so the
            // current directory has to be gone first.
            tmpPackageDirectory.renameTo(packageToBeUpdatedDirectory);
        }
    }

    /**
     * Gets the event configuration.
     *
     * @param packageName - the name of the package which the configuration is requested for
     * @return the event configuration
     */
    public EventConfiguration getConfiguration(String packageName) {
        String className = getConfigurationClassNameByPackageName(packageName);
        Class<?> eventConfigurationClass;

        try {
            // A missing class returns null and is logged on every call, including each
            // loadAllConfigurations run.
            eventConfigurationClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            String exceptionString = "Cannot find appropriate configuration class for package with name '%s' ";
            LoggingUtils.logMessage(String.format(exceptionString, packageName), e);
            return null;
        }

        // Searches if the corresponding configuration exists among the event configurations list.
        for (EventConfiguration anEventConfiguration : eventConfigurations) {

            // Configurations are cached per class, so each package has at most one instance per
            // event.
            if (anEventConfiguration.getClass() == eventConfigurationClass)
                return anEventConfiguration;
        }

        // The configuration does not exist in the list. Instantiates it and adds it to the list.
        EventConfiguration eventConfiguration;

        try {
            // A configuration class needs a public constructor taking a String. It receives the
            // event identifier.
            Constructor<?> constructor = eventConfigurationClass.getConstructor(String.class);
            eventConfiguration = (EventConfiguration) constructor.newInstance(identifier);

            if (eventConfiguration != null) {

                // Refreshes configuration parameters,
                // in order to not be null after application start.
                eventConfiguration.update();
                // Adds the new configuration to the event configurations list.
                eventConfigurations.add(eventConfiguration);
            } else {
                return null;
            }
        } catch (Exception e) {
            String exceptionString = "Cannot find appropriate constructor or cannot instantiate " +
                    "configuration class for package with name '%s' ";
            LoggingUtils.logMessage(String.format(exceptionString, eventConfigurationClass.getSimpleName()), e);
            return null;
        }

        return eventConfiguration;
    }

    /**
     * Create boolean value for event status (running or past event)
     *
     * @return boolean value will be true if the event is past, otherwise false
     */
    public boolean isPastEvent() {
        long currentTime = System.currentTimeMillis();

        // At exactly endDateMillis this returns true.
        return (currentTime >= endDateMillis);
    }

    /**
     * Calculates the progress of downloading and extracting the event.
     *
     * @return the total event content download progress
     */
    public float getTotalProgress() {
        // Download fills the first 75 % and extraction the rest, both taking fractions in 0..1.
        // Example: download 0.4 gives 0.3, and extraction 0.5 after a download gives 0.25 * 0.5 +
        // 0.75 = 0.875. Any other status returns 0.
        float progress = 0;

        // The progress of downloading the event content is a percentage (0 - 75).
        float downloadProportion = 0.75f;

        // The progress of extracting the event content is a rest percentage (75 - 100).
        float extractionProportion = 1 - downloadProportion;

        if (contentStatus == EventContentStatus.Downloading) {

            progress = contentDownloadProgress * downloadProportion;
        } else if (contentStatus == EventContentStatus.Extracting) {

            // A download progress of 0 means no download preceded this extraction, so extraction
            // alone spans 0..1.
            if (contentDownloadProgress != 0) {
                progress = extractionProportion * contentExtractionProgress + downloadProportion;
            } else {
                //this means extract what already exists
                progress = contentExtractionProgress;
            }
        }

        return progress;
    }

    public boolean packageUpdatesInProgress() {
        return packageUpdatesInProgress != null && packageUpdatesInProgress.size() != 0;
    }

    /**
     * Returns if the event is upcoming (end time stamp is in the future) or not.
     */
    public boolean isUpcoming() {
        long currentTime = System.currentTimeMillis();

        // At exactly endDateMillis this returns true, so both isUpcoming and isPastEvent hold at
        // that instant.
        return (currentTime <= getEndDateMillis());
    }

    /**
     * Returns if the event is past (end time stamp is in the past) or not.
     */
    public boolean isPast() {
        long currentTime = System.currentTimeMillis();

        // At exactly endDateMillis this returns false.
        return (currentTime > getEndDateMillis());
    }

    /**
     * Loads all packages configurations.
     */
    private void loadAllConfigurations() {
        for (String packageName : packageNames) {
            getConfiguration(packageName);
        }
    }

    /**
     * Returns the configuration class name by the package name.
     *
     * @param packageName - the name of the package which the configuration is requested for
     * @return the event package configuration class name
     */
    private String getConfigurationClassNameByPackageName(String packageName) {
        // Worked example: "android_sessions_timetable_screen" loses "android_" and becomes
        // "com.meldavo.eventsmanager.configurations.SessionsTimetableScreenConfiguration".
        // replace() removes every occurrence of "android_", not only a leading one.
        // StringTokenizer skips empty tokens, so "a__b" gives "AB", and charAt(0) never sees an
        // empty token.
        StringBuilder className = new StringBuilder("com.meldavo.eventsmanager.configurations.");

        // Removes "android_" from package name.
        packageName = packageName.replace("android_", "");

        // Constructs configuration class name from package name.
        StringTokenizer tokenizer = new StringTokenizer(packageName, "_");

        while (tokenizer.hasMoreElements()) {
            StringBuilder token = new StringBuilder(tokenizer.nextToken());
            token.setCharAt(0, Character.toUpperCase(token.charAt(0)));
            className.append(token);
        }

        className.append("Configuration");

        return className.toString();
    }

    /**
     * Getter for the identifier member.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Getter for the uuid member.
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Getter for the endDateMillis member.
     */
    public long getEndDateMillis() {
        return endDateMillis;
    }

    /**
     * Getter for the startDate member.
     */
    public String getStartDate() {
        return startDate;
    }

    /**
     * Getter for the endDate member.
     */
    public String getEndDate() {
        return endDate;
    }

    /**
     * Getter for the listItemImage member.
     */
    public Bitmap getListItemImage() {
        File configurationDirectory = EventsManager.getInstance().getAppConfigurationDirectory();
        // The image is looked up under "android_app_config/" and is null when the file is absent.
        File listItemImageFile = new File(configurationDirectory,
                "android_app_config/" + listItemImageFilename);

        if (!listItemImageFile.exists()) {
            return null;
        }

        return Utils.getDecodedBitmapFromFile(listItemImageFile.getAbsolutePath());
    }

    /**
     * Getter for the listItemTitleText member.
     */
    public String getListItemTitleText() {
        return listItemTitleText;
    }

    /**
     * Getter for the listItemLocationText member.
     */
    public String getListItemLocationText() {
        return listItemLocationText;
    }

    /**
     * Getter for the accessibilityStatus member.
     */
    public EventAccessibilityStatus getAccessibilityStatus() {
        return accessibilityStatus;
    }

    /**
     * Getter for the contentStatus member.
     */
    public EventContentStatus getContentStatus() {
        return contentStatus;
    }

    /**
     * Setter for the contentExtractionProgress member.
     */
    public void setContentExtractionProgress(float contentExtractionProgress) {
        this.contentExtractionProgress = contentExtractionProgress;
    }

    /**
     * Setter for the contentStatus member.
     */
    public void setContentStatus(EventContentStatus contentStatus) {
        this.contentStatus = contentStatus;
    }

    /**
     * Gets the selected event from db.
     *
     * @param context context to perform the query
     * @return the selected event's values
     */
    public ContentValues getSelectedEvent(Context context) {
        return DBQueriesProvider.getDBEventQuery().toContentValues(context);
    }

    /**
     * Gets current version.
     *
     * @param context context to perform the query
     * @return string with the current version
     */
    public static String getVersion(Context context) {
        ContentValues versionContentValues = DBQueriesProvider.getDBVersionQuery().toContentValues(context);
        String version = null;

        // Returns null when there is no version row.
        if (versionContentValues != null) {
            version = versionContentValues.getAsString(EntityColumns.VERSION);
        }

        return version;
    }

    public TimeZone getTimeZone() {
        final String timeZoneId;
        // null or empty falls back to "Europe/Berlin". An unknown ID makes TimeZone.getTimeZone
        // return GMT.
        if (!TextUtils.isEmpty(timezone)) {
            timeZoneId = timezone;
        } else {
            timeZoneId = "Europe/Berlin";
        }
        return TimeZone.getTimeZone(timeZoneId);
    }

    /**
     * Gets the selected day time in millis.
     *
     * @param context context
     * @return the start time in millis
     */
    public long getSelectedDay(Context context) {
        // 0 means not loaded yet. The value comes from the manager's current event, is then kept,
        // and stays 0 when no row is found, so later calls query again.
        if (selectedDay == 0L) {
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            ContentValues selectedEvent = currentEvent.getSelectedEvent(context);

            if (selectedEvent != null) {
                String startTime = selectedEvent.getAsString(EntityColumns.START_TIME_EPOCH);
                selectedDay = DateTimeUtils.parseDatabaseTimeToCalendar(startTime).getTimeInMillis();
            }
        }
        return selectedDay;
    }

    /**
     * Converts a string to a specific event accessibility status.
     *
     * @param eventAccessibilityStatusAsString - the status accessibility value as string
     * @return a value of the EventAccessibilityStatus which contains the accessibility status
     */
    public static EventAccessibilityStatus getAccessibilityStatusFromString(String eventAccessibilityStatusAsString) {
        // Case-insensitive. "disabled" maps to ComingSoon, and anything else maps to Undefined.
        // The argument must not be null.
        if (eventAccessibilityStatusAsString.equalsIgnoreCase("visible")) {
            return EventAccessibilityStatus.Accessible;
        } else if (eventAccessibilityStatusAsString.equalsIgnoreCase("hidden")) {
            return EventAccessibilityStatus.Hidden;
        } else if (eventAccessibilityStatusAsString.equalsIgnoreCase("disabled")) {
            return EventAccessibilityStatus.ComingSoon;
        } else {
            return EventAccessibilityStatus.Undefined;
        }
    }

    /**
     * This task is used to perform downloading and extracting the event content in background.
     */
    private class DownloadAndExtractEventContentTask extends AsyncTask<Void, Void, Void> {

        String contentDownloadUrl = null;
        File contentDownloadPath = null;

        Context context;

        /**
         * Constructor for DownloadAndExtractEventContentTask class.
         */
        public DownloadAndExtractEventContentTask(Context context) {
            this.context = context;
        }

        /**
         * Download and extract the default event content in background.
         *
         * @param params - parameters
         * @return always null
         */
        @Override
        protected Void doInBackground(Void... params) {

            // Broadcast order: STARTED, then FAILED only on error, then FINISHED in every case.
            // Each step runs only if the previous one succeeded.
            broadcastIntent = new Intent("BROADCAST_DOWNLOAD_AND_EXTRACT_EVENT_CONTENT_STARTED");
            broadcastIntent.putExtra("BROADCAST_PARAM_EVENT_IDENTIFIER", identifier);
            context.sendBroadcast(broadcastIntent);

            boolean noError = retrieveContentDownloadUrl();

            if (noError) {
                noError = downloadContent();

                if (noError) {
                    noError = extractContent();
                }
            }

            if (!noError) {
                contentStatus = EventContentStatus.ContentNotOnDevice;
                broadcastIntent = new Intent("BROADCAST_DOWNLOAD_EVENT_CONTENT_FAILED");
                broadcastIntent.putExtra("BROADCAST_PARAM_EVENT_IDENTIFIER", identifier);
                context.sendBroadcast(broadcastIntent);
            } else {
                contentStatus = EventContentStatus.ContentOnDevice;
            }

            // Progress is reset once the final status is set, so getTotalProgress returns 0
            // afterwards.
            contentDownloadProgress = 0;
            contentExtractionProgress = 0;

            broadcastIntent = new Intent("BROADCAST_DOWNLOAD_AND_EXTRACT_EVENT_CONTENT_FINISHED");
            broadcastIntent.putExtra("BROADCAST_PARAM_EVENT_IDENTIFIER", identifier);
            context.sendBroadcast(broadcastIntent);

            return null;
        }

        /**
         * Gets the download url for the default event bundle from the server. The data is received as JSON.
         *
         * @return true if the download url was retrieved, false otherwise
         */
        private boolean retrieveContentDownloadUrl() {
            boolean success = true;
            HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
            // 10-second connection timeout. A 200 response must carry a JSON object with a "url"
            // field, requested from "{server}/v1/events/{uuid}/files/android_event_bundle".
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

            // Creates the request URL.
            String apiVersion = "/v1";
            String requestUrl = String.format("%s%s/events/%s/files/android_event_bundle",
                    EventsManager.getInstance().getServerUrl(), apiVersion, uuid);

            try {
                HttpGet httpGet = new HttpGet();
                httpGet.setURI(new URI(requestUrl));
                HttpResponse httpResponse = httpClient.execute(httpGet);

                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    JSONObject contentDownloadURLData = new JSONObject(sb.toString());
                    contentDownloadUrl = contentDownloadURLData.getString("url");
                } else {
                    errorMessage();
                    success = false;
                }
            } catch (Exception exception) {
                errorMessage();
                exception.printStackTrace();
                success = false;
            }

            return success;
        }

        /**
         * Downloads the default event content from the server side.
         */
        private boolean downloadContent() {
            boolean success = true;
            contentStatus = EventContentStatus.Downloading;
            contentDownloadProgress = 0f;

            broadcastIntent = new Intent("BROADCAST_DOWNLOAD_EVENT_CONTENT_STARTED");
            broadcastIntent.putExtra("BROADCAST_PARAM_EVENT_IDENTIFIER", identifier);

            context.sendBroadcast(broadcastIntent);

            // The local file name is the last path segment of the download URL.
            String contentDownloadFilename = FilenameUtils.getName(contentDownloadUrl);

            File contentDownloadDirectory = new File(
                    MultiEventsApplication.getInstance().getExternalEventContentStoragePath());

            // Creates package directory if needed.
            if (!contentDownloadDirectory.exists()) {
                contentDownloadDirectory.mkdir();
            }

            contentDownloadPath = new File(contentDownloadDirectory, contentDownloadFilename);

            try {
                // Only spaces are escaped; the rest of the URL is used as received.
                URL url = new URL(contentDownloadUrl.replaceAll(" ", "%20"));
                final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestProperty("User-agent", "Mozilla/4.0");
                urlConnection.connect();

                // This will be useful to display download percentage might be -1: server did not report the length.
                int fileLength = urlConnection.getContentLength();

                // Downloads the file.
                InputStream input = urlConnection.getInputStream();
                OutputStream output = new FileOutputStream(contentDownloadPath);
                byte data[] = new byte[1024];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    total += count;

                    // A fraction, not a percentage: 512 bytes of 2048 gives 0.25. One broadcast is
                    // sent per 1024-byte read.
                    contentDownloadProgress = (float) total / fileLength;

                    broadcastIntent = new Intent("BROADCAST_DOWNLOAD_EVENT_CONTENT_PROGRESS_INFO");
                    broadcastIntent.putExtra("BROADCAST_PARAM_EVENT_IDENTIFIER", identifier);
                    broadcastIntent.putExtra("BROADCAST_PARAM_PROGRESS", contentDownloadProgress);

                    context.sendBroadcast(broadcastIntent);

                    // Writes the downloaded bytes to the file.
                    output.write(data, 0, count);

                    if (isCancelled()) {
                        break;
                    }
                }

                output.flush();
                output.close();
                input.close();

                broadcastIntent = new Intent("BROADCAST_DOWNLOAD_EVENT_CONTENT_FINISHED");
                broadcastIntent.putExtra("BROADCAST_PARAM_EVENT_IDENTIFIER", identifier);
                context.sendBroadcast(broadcastIntent);
            } catch (Exception exception) {
                errorMessage();
                exception.printStackTrace();
                success = false;
            }

            return success;
        }

        /**
         * Extracts all the packages of event content.
         *
         */
        private boolean extractContent() {
            boolean noError = true;

            try {
                PackageManager.getInstance().extractPackageToDirectory(contentDownloadPath,
                        contentDownloadPath.getParentFile(), true);
            } catch (Exception e) {
                errorMessage();
                // Also set by the caller on failure; set here too so the status is already correct
                // when this returns false.
                contentStatus = EventContentStatus.ContentNotOnDevice;
                LoggingUtils.logMessage(LocalizationManager.getString("event_content_download_error"), e);
                noError = false;
            }

            return noError;
        }

        private void errorMessage() {
            // Toasts must be shown on the main thread, while this runs inside doInBackground.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, LocalizationManager.getString("event_content_download_error"),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @SuppressLint("UseValueOf")
    private class CheckForUpdatesTask extends AsyncTask<Void, Void, Void> {
        boolean automaticallyDownload;
        JSONArray responseJSON = null;
        Context mContext;

        /**
         * Constructor for CheckForUpdatesTask class.
         */
        public CheckForUpdatesTask(Context context, boolean downloadEnabled) {
            automaticallyDownload = downloadEnabled;
            mContext = context;
        }

        /**
         * Checks for updates of the event packages.
         *
         * @param params the parameters of the task.
         *
         * @return always null
         */
        @Override
        protected Void doInBackground(Void... params) {
            performCheckForUpdatesRequest();
            handleCheckForUpdatesResponse();

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Performs the "Check for updates" request with the information about the local package versions.
         * The response is stored in responseJSON.
         */
        private void performCheckForUpdatesRequest() {
            JSONObject requestContent = getCheckForUpdatesRequestContent();

            LoggingUtils.logMessage(String.format("UPDATES LOG: Checking for package updates using JSON string: %s", requestContent.toString()) + " (The app did not crash.)", null);

            HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

            // Creates the request URL.
            String apiVersion = "/v1";
            String requestUrl = String.format("%s%s/events/%s/files/check_status",
                    EventsManager.getInstance().getServerUrl(), apiVersion, uuid);

            try {
                HttpPost httpPost = new HttpPost(requestUrl);
                StringEntity stringEntity = new StringEntity(requestContent.toString());
                stringEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
                httpPost.setEntity(stringEntity);

                HttpResponse httpResponse = httpClient.execute(httpPost);

                // A 200 response must be a JSON array of objects with "key", "version" and "url".
                // An empty array means no updates.
                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    responseJSON = new JSONArray(sb.toString());

                    LoggingUtils.logMessage(String.format("UPDATES LOG: Received response JSON string: %s", responseJSON.toString()), null);
                } else {
                    errorMessage();
                }
            } catch (Exception exception) {
                errorMessage();
                exception.printStackTrace();
            }
        }

        private void errorMessage() {
            EventsManager.getInstance().sendEventPackagesUpdateErrorBroadcast();
            // Clearing the response makes handleCheckForUpdatesResponse do nothing after a failed
            // request.
            responseJSON = null;

        }

        /**
         * Handles the "Check for updates" request response. Downloads all
         * package updates that are newer that the locally installed versions
         * and calls the update method of the specific configuration class
         * (in order to refresh config changes) successfully.
         */
        private void handleCheckForUpdatesResponse() {
            if (responseJSON != null) {
                // Is the JSON array empty (= no update found)?
                if (responseJSON.length() == 0) {
                    LoggingUtils.logMessage("UPDATES LOG: No updates found" + " (The app did not crash.)", null);

                    boolean manualChecking = EventsManager.getEventSharedPreferences(mContext)
                            .getBoolean("update_manual_enabled", false);

                    if (manualChecking) {
                        EventsManager.getInstance().sendEventPackagesNoUpdatesFoundBroadcast();
                    }
                } else if (!automaticallyDownload) {
                    EventsManager.getInstance().sendEventUpdateCheckedBroadcast();
                } else {
                    // json array of package update is not empty
                    try {
                        LoggingUtils.logMessage(String.format("UPDATES LOG: %d package updates found.", responseJSON.length()), null);

                        // Loops through all package updates.
                        for (int i = 0; i < responseJSON.length(); i++) {
                            JSONObject recommendedUpdateInfo = responseJSON.getJSONObject(i);

                            String packageName = recommendedUpdateInfo.getString("key");
                            // getInt and getString throw when a field is missing. That aborts the
                            // remaining entries through the catch below, while tasks already
                            // started keep running.
                            Integer packageVersion = recommendedUpdateInfo.getInt("version");
                            String packageDownloadUrl = recommendedUpdateInfo.getString("url");

                            // The package name comes from the server and is used to build
                            // directory paths, including the "_tmp" sibling. Names that are not a
                            // single path component are skipped, and the loop goes on with the
                            // next entry.
                            if (!isPlainPackageName(packageName)) {
                                LoggingUtils.logMessage(String.format("UPDATES LOG: Ignoring update with invalid package name '%s'.", packageName), null);
                                continue;
                            }

                            LoggingUtils.logMessage(String.format("UPDATES LOG: Attempting to start an update for package '%s' (version: %d)", packageName, packageVersion), null);

                            // Is the package update already in progress?
                            if (packageUpdatesInProgress.containsKey(packageName)) {
                                LoggingUtils.logMessage(String.format("UPDATES LOG: An update for package '%s' is already in progress.", packageName), null);

                                // A newer update cancels the running one. An equal or older
                                // version leaves it running and is skipped.
                                int versionOfPackageUpdateInProgress = packageUpdatesInProgress.get(packageName).packageVersion;

                                // Is the version of the new package update the same with same package update in progress?
                                if (packageVersion <= versionOfPackageUpdateInProgress) {
                                    LoggingUtils.logMessage(String.format("UPDATES LOG: The new package update for package '%s' has a same version (%d) with the package update in progress (%d)." +
                                            " Letting the package update in progress to complete execution.", packageName, packageVersion, versionOfPackageUpdateInProgress), null);

                                    // Letting the package update in progress
                                    // to complete execution and run on own.
                                    continue;
                                }

                                // The version of the new package update is greater than
                                // the version of the same package update which is in download progress.
                                LoggingUtils.logMessage(String.format("UPDATES LOG: The new package update for package '%s' has a greater version (%d) than the package update in progress (%d)." +
                                        " Cancelling the package update in progress (in order to start the new one).", packageName, packageVersion, versionOfPackageUpdateInProgress), null);

                                // Cancels the package update possibly in progress.
                                packageUpdatesInProgress.get(packageName).downloadAndExtractPackageUpdateTask.cancel(true);

                                // Removes the package update possibly in progress from the hashtable.
                                packageUpdatesInProgress.remove(packageName);
                            }

                            // A task cancelled above gets onCancelled instead of onPostExecute, so
                            // it never removes its own table entry. That is why the entry is
                            // removed explicitly before a new task is registered under the same
                            // key.
                            LoggingUtils.logMessage(String.format("UPDATES LOG: Package '%s' update started.", packageName), null);

                            // The arguments must stay in the order name, version, url, because
                            // doInBackground reads objects[0] and objects[2]. Tasks started with
                            // execute() run one after another on newer platforms.
                            DownloadAndExtractPackageUpdateTask downloadAndExtractPackageUpdateTask =
                                    new DownloadAndExtractPackageUpdateTask();

                            // Executes the package update async task.
                            downloadAndExtractPackageUpdateTask.execute(packageName, packageVersion, packageDownloadUrl);

                            // Adds the package update to the hashtable.
                            packageUpdatesInProgress.put(packageName, new PackageUpdateInfo(packageVersion, downloadAndExtractPackageUpdateTask));
                        }
                    } catch (JSONException e) {

                        String exceptionString = "UPDATES LOG: Invalid server response JSON";
                        LoggingUtils.logMessage(exceptionString, e);
                    }
                }
            }
        }

        /**
         * Returns true if the package name is a single path component.
         */
        private boolean isPlainPackageName(String name) {
            // FilenameUtils.getName drops everything up to the last '/' or '\', so "a/b" yields
            // "b" and is rejected. "." and ".." pass that test and are rejected separately.
            return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                    && name.equals(FilenameUtils.getName(name));
        }

        /**
         * Returns the "Check for updates" request content JSON object.
         * The JSON object contains a list of "key" (= package name) and "version" (= package version)
         * pairs for every loaded package configuration.
         *
         * @return the "Check for updates" request content
         */
        private JSONObject getCheckForUpdatesRequestContent() {
            JSONObject requestContent = new JSONObject();
            JSONArray eventFileInfo = new JSONArray();

            try {
                // Creates a "Check for updates" request content JSON object.
                for (EventConfiguration eventConfiguration : eventConfigurations) {
                    JSONObject versionInfo = new JSONObject();
                    versionInfo.put("key", eventConfiguration.packageName);
                    // The version is sent as a string, e.g.
                    // {"event_file_info":[{"key":"android_maps","version":"3"}]}. On JSONException
                    // the object may lack "event_file_info" but is still sent.
                    versionInfo.put("version", new Integer(eventConfiguration.version).toString());
                    eventFileInfo.put(versionInfo);
                }

                requestContent.put("event_file_info", eventFileInfo);
            } catch (JSONException exception) {
                LoggingUtils.logMessage("UPDATES LOG: Check for Updates Request Content error" + " (The app did not crash.)", exception);
            }

            return requestContent;
        }
    }

    private class DownloadAndExtractPackageUpdateTask extends AsyncTask<Object, Void, Void> {
        String packageName;
        String packageUrl;
        File packageUpdateDownloadPath;

        /**
         * Downloads and extracts an event package update.
         *
         * @param objects the package name, the package version and the package url
         *
         * @return always null
         */
        @Override
        protected Void doInBackground(Object... objects) {
            packageName = (String) objects[0];
            // objects[1] carries the version, which this task does not read.
            packageUrl = (String) objects[2];

            boolean success = downloadPackageUpdate();

            if (success) {
                success = extractPackageUpdate();

                if (success) {
                    // The "android_data" package is not applied here; only a ready-to-install
                    // broadcast is sent for it.
                    if (!packageName.equals("android_data")) {
                        //automatically apply the package update

                        // Overwrites the old package files with the new ones.
                        // Restores the previous package files from the tmp copy if that fails.
                        if (!applyDownloadedUpdateForPackage(packageName)
                                && new File(PackageManager.getInstance().getSubpackageDirectory(identifier, packageName) + "_tmp").exists()) {
                            // The current directory is deleted before the tmp copy is renamed onto
                            // its path. The rename also has to come before
                            // deleteTmpAndUpdatePackageFiles, which would otherwise delete the
                            // only backup.
                            deleteCurrentAndUpdatePackageFiles(packageName);
                            renameTmpToCurrentPackageFile(packageName);
                        }

                        // Deletes old package files from tmp folder and updates folder
                        // (These files and folders must be deleted, otherwise they
                        // will lead to file duplication).
                        deleteTmpAndUpdatePackageFiles(packageName);
                    } else {
                        EventsManager.getInstance().sendEventPackageUpdateReadyToInstallBroadcast(identifier, packageName);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            // This runs on the main thread. The finished broadcast is sent only when the last
            // registered package update completes.
            if (packageUpdatesInProgress.containsKey(packageName)) {
                packageUpdatesInProgress.remove(packageName);
            }

            if (packageUpdatesInProgress.size() == 0) {
                EventsManager.getInstance().sendEventPackagesUpdateFinishedBroadcast();
            }

            LoggingUtils.logMessage(String.format("UPDATES LOG: Package '%s' update finished.", packageName), null);
        }

        @Override
        protected void onCancelled() {
            // Cancellation does not touch packageUpdatesInProgress; the caller that cancels
            // removes the entry.
            super.onCancelled();

            LoggingUtils.logMessage(String.format("UPDATES LOG: Package '%s' update cancelled.", packageName), null);
        }

        /**
         * Downloads the event package.
         */
        private boolean downloadPackageUpdate() {
            String packageUpdateDownloadFilename = FilenameUtils.getName(packageUrl);
            // The download lands in the package's update directory, which extractPackageUpdate and
            // the apply step later read from.
            File packageUpdateDownloadDirectory = PackageManager.getInstance().createSubpackageUpdateDirectory(
                    identifier, packageName);

            packageUpdateDownloadPath = new File(packageUpdateDownloadDirectory, packageUpdateDownloadFilename);

            try {
                URL url = new URL(packageUrl.replaceAll(" ", "%20"));
                final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestProperty("User-agent", "Mozilla/4.0");
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                FileOutputStream fileOutputStream = new FileOutputStream(packageUpdateDownloadPath);
                DataOutputStream outputStream = new DataOutputStream(fileOutputStream);
                byte buffer[] = new byte[1024];
                int length;

                // Writes each 1024-byte chunk before checking for cancellation, so at most one
                // extra chunk lands on disk.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                    if (isCancelled()) break;
                }

                // Clears and closes the download stream.
                outputStream.flush();
                outputStream.close();
                inputStream.close();

                // A cancelled download still closes its streams but reports failure, so nothing is
                // extracted or applied.
                if (isCancelled()) {
                    return false;
                }
            } catch (Exception e) {
                String exceptionString = "UPDATES LOG: Package '%s' download failed!";
                LoggingUtils.logMessage(String.format(exceptionString, packageName), e);
                // On failure the whole update directory for this package is deleted, not just the
                // partial file.
                if (packageUpdateDownloadPath.getParentFile().exists()) {
                    //delete the directory if the update information is wrong
                    FileUtils.deleteRecursive(packageUpdateDownloadPath.getParentFile());
                }
                return false;
            }

            LoggingUtils.logMessage(String.format("UPDATES LOG: Package '%s' downloaded.", packageName), null);

            return true;
        }

        /**
         * Extracts the event package.
         */
        private boolean extractPackageUpdate() {
            boolean success = true;

            try {
                // Extracts them into their parent directory.
                PackageManager.getInstance().extractPackageToDirectory(
                        packageUpdateDownloadPath, packageUpdateDownloadPath.getParentFile(), false);
            } catch (Exception e) {
                String exceptionString = "UPDATES LOG: Package '%s' extraction failed!";
                LoggingUtils.logMessage(String.format(exceptionString, packageName), e);
                if (packageUpdateDownloadPath.getParentFile().exists()) {
                    //delete the directory if the update information is wrong
                    FileUtils.deleteRecursive(packageUpdateDownloadPath.getParentFile());
                }
                return false;
            }

            LoggingUtils.logMessage(String.format("UPDATES LOG: Package '%s' extracted.", packageName), null);

            return success;
        }
    }

    /**
     * This class is used to associate the existing data model with the downloading of the package updates.
     */
    private class PackageUpdateInfo {
        int packageVersion;
        DownloadAndExtractPackageUpdateTask downloadAndExtractPackageUpdateTask;

        private PackageUpdateInfo(int packageVersion, DownloadAndExtractPackageUpdateTask downloadAndExtractPackageUpdateTask) {

            this.packageVersion = packageVersion;
            this.downloadAndExtractPackageUpdateTask = downloadAndExtractPackageUpdateTask;
        }
    }

    // EVENT ACCESSIBILITY STATUS ENUM
    public enum EventAccessibilityStatus {
        Undefined,
        Accessible,
        ComingSoon,
        Hidden,
    }

    // EVENT CONTENT STATUS ENUM
    public enum EventContentStatus {
        Undefined,
        ContentNotOnDevice,
        Downloading,
        Extracting,
        ContentOnDevice,
    }
}
