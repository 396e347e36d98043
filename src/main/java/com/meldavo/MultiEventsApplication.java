/*
 * Holds process-wide state for the app: on start it installs MultiDex, records itself and its
 * context in static fields, sets the Google Analytics dispatch period and stores a fresh random
 * analytics user id. Other code reads shared values through this object, such as the notification
 * fields, the activity-visibility flags and the hardware-acceleration flag. The Google Analytics
 * tracker is built lazily from the open event's key. The beacon bootstrapper exists only after
 * initializeDalronorBeacons has run. The path helpers build every storage location from one base
 * directory plus the package name, and the event-specific folders need a current event.
 */
package com.meldavo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.meldavo.beacons.DalronorBeaconsBootstrapper;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.EventsListActivity;
import com.meldavo.provider.MultiEventContentProvider;
import com.dalronor.sdk.bootstrapper.BackgroundDetector;
import com.dalronor.sdk.bootstrapper.DalronorApplicationBootstrapper;

import java.io.File;
import java.util.UUID;

public class MultiEventsApplication extends Application {

    /**
     * Set in onCreate to the application context and null before that, so getAppContext and
     * getExternalStorageDirectory need the application to have started.
     */
    private static Context context;

    /**
     * The same object as `this` once onCreate has run; getInstance hands it out.
     */
    private static MultiEventsApplication multiEventApplication;

    private boolean mainActivityVisible;
    private boolean homeScreenOverlayActivityVisible;

    private boolean eventsListActivityVisible;

    public String BPnotificationContent;
    public String BPnotificationForeignID;

    // Variables used for Dalronor Beacon Push Notifications
    public String beaconNotificationContent;
    public String beaconNotificationTitle;
    public String beaconNotificationUri;
    public String beaconNotificationUUID;
    
    // Push Notification variables
    public String pushNotificationMessage;
    public String pushNotificationMeglink;
    
    /**
     * Null until initializeDalronorBeacons creates it, so getDalronorBootstrapper returns null
     * before that call.
     */
    private DalronorApplicationBootstrapper dalronorBootstrapper;
    
    // Session reminder variables
    public String sessionReminder;
    public String sessionReminderEventName;
    public String sessionReminderEventIcon;
    public String sessionReminderEventIdentifier;
    public String sessionReminderUuid;

    /**
     * Read and written only through the object returned by a context's getApplicationContext, so
     * every context of this app sees one shared flag.
     */
    private boolean hardwareAccelerated;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can be loaded by anything that runs at start-up.
        MultiDex.install(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // The static instance and context are set before anything else, so the calls that follow,
        // and any code they reach, can already use getInstance and getAppContext.
        multiEventApplication = this;
        context = getApplicationContext();

        initializeGoogleAnalytics();

        MultiEventContentProvider.addContentProviderURI();

        // A new random id is written on every process start, replacing the one stored by the
        // previous launch.
        generateFlurryUserId();
    }

    /**
     * Returns the instance stored by onCreate. Only when called before onCreate does it construct
     * an instance itself, and that instance has not gone through attachBaseContext.
     */
    public static MultiEventsApplication getInstance() {
        if (multiEventApplication == null) {
            multiEventApplication = new MultiEventsApplication();
        }
        return multiEventApplication;
    }

    public static Context getAppContext() {
        return context;
    }

    public void generateFlurryUserId() {
        String flurryUserId = UUID.randomUUID().toString();

        // commit() writes synchronously and returns only once the value has been written.
        ApplicationManager.getAppSharedPreferences(this)
                .edit().putString("flurryUserId", flurryUserId).commit();
    }

    /**
     * Returns 0 when the package lookup fails; the exception is only printed.
     */
    public int currentVersionCode(Context context) {
        int currentVersionCode = 0;

        try {
            currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return currentVersionCode;
    }

    private GoogleAnalytics getGoogleAnalyticsInstance() {
        return GoogleAnalytics.getInstance(this);
    }

    // Lazily created; stays null while no Google Analytics key is configured.
    private Tracker mTracker;

    /**
     * Synchronized, so two threads asking at the same time build at most one tracker. Once built,
     * the tracker is kept and returned even after a different event is opened, because the key is
     * read only while mTracker is null.
     */
    public synchronized Tracker getDefaultTracker() {
        // the key is the open event's: none before an event is opened
        if (mTracker == null && EventsManager.getInstance().getCurrentEvent() != null) {
            String trackerId = CurrentEventConfigurationProvider.getGoogleAnalyticsKey();

            if (!TextUtils.isEmpty(trackerId)) {
                mTracker = getGoogleAnalyticsInstance().newTracker(trackerId);
                // Uncaught exceptions and activity screens are reported automatically, while the
                // advertising id is not collected.
                mTracker.enableExceptionReporting(true);
                mTracker.enableAdvertisingIdCollection(false);
                mTracker.enableAutoActivityTracking(true);
            }
        }
        return mTracker;
    }

    private void initializeGoogleAnalytics() {
        try {
            // The period is in seconds, so locally queued hits are sent every 30 minutes. Any
            // failure here is printed and does not stop start-up.
            getGoogleAnalyticsInstance().setLocalDispatchPeriod(1800);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each call builds a new bootstrapper from the events manager's beacon key, starts its
     * service, reports the app as in the foreground, and then registers a BackgroundDetector
     * wrapping that bootstrapper for activity lifecycle events.
     */
    public void initializeDalronorBeacons() {
    	
    	String beaconsApiKey = EventsManager.getInstance().getBeaconApiKey();

        dalronorBootstrapper = new DalronorBeaconsBootstrapper(this);
        dalronorBootstrapper.activateService(beaconsApiKey);
        dalronorBootstrapper.hostApplicationInForeground();

        BackgroundDetector backgroundDetector = new BackgroundDetector(dalronorBootstrapper);
        registerActivityLifecycleCallbacks(backgroundDetector);
    }
    
    public DalronorApplicationBootstrapper getDalronorBootstrapper() {
    	return dalronorBootstrapper;
    }
    
    public String getBeaconNotificationContent() {
		return beaconNotificationContent;
	}

	public void setBeaconNotificationContent(String beaconNotificationContent) {
		this.beaconNotificationContent = beaconNotificationContent;
	}

	public String getBeaconNotificationTitle() {
		return beaconNotificationTitle;
	}

	public void setBeaconNotificationTitle(String beaconNotificationTitle) {
		this.beaconNotificationTitle = beaconNotificationTitle;
	}

	public String getBeaconNotificationUri() {
		return beaconNotificationUri;
	}

	public void setBeaconNotificationUri(String beaconNotificationUri) {
		this.beaconNotificationUri = beaconNotificationUri;
	}
    
    public String getBeaconNotificationUUID() {
		return beaconNotificationUUID;
	}

	public void setBeaconNotificationUUID(String beaconNotificationUUID) {
		this.beaconNotificationUUID = beaconNotificationUUID;
	}

	public void setMainActivityVisible(boolean mainActivityVisible) {
        this.mainActivityVisible = mainActivityVisible;
    }

    public boolean isMainActivityVisible() {
        return mainActivityVisible;
    }

    public boolean isEventsListActivityVisible() {
        return eventsListActivityVisible;
    }

    public void setEventsListActivityVisible(boolean eventsListActivityVisible) {
        this.eventsListActivityVisible = eventsListActivityVisible;
    }

    public void setHomeScreenOverlayActivityVisible(boolean visible) {
        this.homeScreenOverlayActivityVisible = visible;
    }

    public boolean isHomeScreenOverlayActivityVisible() {
        return homeScreenOverlayActivityVisible;
    }

    public boolean isHardwareAccelerated(Context context) {
        // Reads the flag from the application object behind the given context, not from this
        // instance, so the value is the same whichever instance this is called on.
        return ((MultiEventsApplication) context.getApplicationContext()).hardwareAccelerated;
    }

    public void setHardwareAccelerated(Context context, boolean hardwareAccelerated) {
        ((MultiEventsApplication) context.getApplicationContext()).hardwareAccelerated = hardwareAccelerated;
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public boolean isApplicationFilesExistsInDocumentsFolder() {
        // Checks <external storage>/documents/<package>, the same folder that
        // applicationFileInDocumentsFolder returns.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/documents/" + getInstance().getApplicationPackage());
        return file.exists();
    }

    public File applicationFileInDocumentsFolder() {
        return new File(Environment.getExternalStorageDirectory().getPath() + "/documents/" + getInstance().getApplicationPackage() + "/");
    }

    public File applicationUserFileInDocumentsFolder() {
        // "_user_data/" is appended to the package name itself, which gives a sibling folder
        // <package>_user_data rather than a child of the package folder.
        return new File(Environment.getExternalStorageDirectory().getPath() + "/documents/" + getInstance().getApplicationPackage() + "_user_data/");
    }

    /**
     * Method which returns the external (SD card) storage directory
     *
     * @return external storage directory
     */
    public String getExternalStorageDirectory() {
        String externalPath;

        // When external storage is mounted, the base is the app's own external files folder;
        // otherwise it falls back to documents/ under the external storage root. Both results end
        // with "/", which the callers below depend on, because they append the package name
        // without a separator.
        if (isExternalStorageWritable()) {
            // Uses the static context, so this needs onCreate to have run.
            externalPath = context.getExternalFilesDir(null).getAbsolutePath() + "/";
        } else {
            externalPath = Environment.getExternalStorageDirectory().getPath() + "/documents/";
        }

        return externalPath;
    }

    public String getExternalStoragePath() {
        // For example, a base of ".../files/" gives ".../files/<package>". The content, config,
        // permissions and user_data paths below hang off this root.
        return getExternalStorageDirectory() + getInstance().getApplicationPackage();
    }

    public String getExternalUserDataStoragePath() {
        // Gives ".../<package>_user_data/", a sibling of the root. This is a different folder from
        // getUserDataStoragePath, which gives ".../<package>/user_data".
        return getExternalStoragePath() + "_user_data/";
    }

    public String getExternalEventContentStoragePath() {
        return getExternalStoragePath() + "/content";
    }

    public String getExternalAppConfigStoragePath() {
        return getExternalStoragePath() + "/config";
    }

    public String getPermissionsStoragePath() {
        return getExternalStoragePath() + "/permissions";
    }

    public String getUserDataStoragePath() {
        return getExternalStoragePath() + "/user_data";
    }

    public String getExternalEventLogFilePath() {
        // The log sits directly in the content folder, beside the per-event folders.
        return getExternalEventContentStoragePath() + "/log";
    }

    public String getExternalEventNetworkingStoragePath() {
        // getCurrentEvent() is dereferenced, so with no open event this throws a
        // NullPointerException. For example, event id "abc" gives
        // ".../<package>/content/abc/networking"; the assets path below works the same way.
        return getExternalEventContentStoragePath() + "/" + EventsManager.getInstance().getCurrentEvent().getIdentifier() + "/" + "networking";
    }

    public String getExternalEventAssetsStoragePath() {
        return getExternalEventContentStoragePath() + "/" + EventsManager.getInstance().getCurrentEvent().getIdentifier() + "/assets";
    }

    /**
     * The event id is passed in, so unlike the two methods above this works without a current
     * event.
     */
    public String getExternalEventMessagesStoragePath(String eventIdentifier) {
        return getExternalEventContentStoragePath() + "/" + eventIdentifier + "/assets/messages";
    }

    public String getApplicationPackage() {
        return getApplicationContext().getPackageName();
    }

    /* Authority of the application's content provider */
    public String getContentProvider() {
        return getInstance().getApplicationPackage() + ".provider.ContentProvider";
    }

    /* Content URI of the application's content provider */
    public android.net.Uri getContentURI() {
        return Uri.parse("content://" + getContentProvider());
    }

    /**
     * Empties the activity's fragment back stack, finishes the activity and opens
     * EventsListActivity.
     */
    public void restartApplication(final FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();

        // popBackStack only queues a pop, so the entry count stays the same during the loop and
        // exactly one pop is queued per entry.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }

        activity.finish();

        // The intent is built on the application context but started from the activity, after
        // finish() has been called on it.
        Intent eventsListIntent = new Intent(context, EventsListActivity.class);
        activity.startActivity(eventsListIntent);
    }
}
