/*
 * Prepares the shared EventsManager singleton with storage directories and bundled asset names,
 * then decides what to show first. On the very first launch the bundled configuration is extracted
 * off the main thread. Only after that are the events loaded, the start screen chosen and the
 * bundled event content unpacked; later launches load and show directly. One broadcast receiver,
 * registered in onCreate and removed in onDestroy, drives the update state in
 * appPerformingConfigurationUpdate and opens an event whose download finished when it matches
 * pendingMeglink. The options menu, key presses and the exit item are forwarded to the fragment in
 * R.id.fragment_container.
 */
package com.meldavo.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.meldavo.ApplicationManager;
import com.meldavo.Constants;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.dialogs.MegDialogManager;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.listview.EventsListFragment;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.NetworkUtils;

import java.io.File;

/**
 * The launcher: sets up the events manager, extracts the bundled app configuration and events on
 * the first launch, loads the events, then shows the app-level login, the events list or the only
 * event. It keeps the app configuration up to date.
 */
public class EventsListActivity extends ActionBarActivity {

    /** Asset names of the bundled packages (made by the build from src/main/bundle). */
    private static final String APP_CONFIGURATION_PACKAGE_ASSET = "android_app_config.tar";
    private static final String EVENTS_CONTENT_PACKAGE_ASSET = "android_events_content.tar";

    /**
     * Read with a default of true, so a fresh install counts as a first launch until
     * extractBundledEvents finishes and stores false.
     */
    private static final String KEY_FIRST_LAUNCH = "application_launched_for_first_time";

    /** EventsManager.setContext registers a receiver on every call, so it is called once per process. */
    private static boolean eventsManagerContextSet;

    /**
     * Set while a configuration check or its extraction runs, and it stops
     * performAppConfigurationUpdate from starting a second check. It is cleared on FAILED, on
     * FINISHED without an update, or after applyAppConfigurationUpdate has reloaded the events.
     */
    private boolean appPerformingConfigurationUpdate;

    /** A meglink of an event whose content is being downloaded; the event opens when it is there. */
    private String pendingMeglink;

    /**
     * Dispatches on the action; only the actions added in getBroadcastsFilter reach it.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Setting the flag on STARTED as well keeps it true for any check announced this way,
            // not only for checks begun by performAppConfigurationUpdate.
            if (action.equals("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED")) {
                appPerformingConfigurationUpdate = true;
            } else if (action.equals("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED")) {
                // When the download brought a newer package, the flag stays true until
                // applyAppConfigurationUpdate has extracted it and reloaded the events; otherwise
                // the check is over.
                if (intent.getBooleanExtra("BROADCAST_PARAM_ACTION_UPDATE_EXISTS", false)) {
                    applyAppConfigurationUpdate();
                } else {
                    appPerformingConfigurationUpdate = false;
                }
            } else if (action.equals("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED")) {
                appPerformingConfigurationUpdate = false;
            } else if (action.equals("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED")) {
                // the list's refresh spinner is started on this broadcast: look for a newer configuration
                if (EventsManager.getInstance().isEventsListEnabled() && !appPerformingConfigurationUpdate
                        && !EventsManager.getInstance().eventContentIsBeingDownloadedOrExtracted()) {
                    performAppConfigurationUpdate(false, false);
                }
            } else if (action.equals("BROADCAST_DOWNLOAD_AND_EXTRACT_EVENT_CONTENT_FINISHED")) {
                // Launches only when the finished event is the one pendingMeglink points to;
                // downloads of other events are ignored.
                openPendingMeglinkEvent(intent.getStringExtra("BROADCAST_PARAM_EVENT_IDENTIFIER"));
            } else if (action.equals("BROADCAST_BEACON_EVENT")) {
                new MegDialogManager(EventsListActivity.this).showBeaconNotificationDialog(
                        intent.getStringExtra("BROADCAST_PARAM_MESSAGE_TITLE"),
                        intent.getStringExtra("BROADCAST_PARAM_MESSAGE_CONTENT"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.events_list_activity);

        MultiEventsApplication application = MultiEventsApplication.getInstance();
        EventsManager eventsManager = EventsManager.getInstance();
        // Directories and asset names are set on every create, before setContext and before any
        // extraction or load below reads them.
        eventsManager.setEventsContentDirectory(new File(application.getExternalEventContentStoragePath()));
        eventsManager.setAppConfigurationDirectory(new File(application.getExternalAppConfigStoragePath()));
        eventsManager.setEventsConfigurationPackageFilePathInAssets(APP_CONFIGURATION_PACKAGE_ASSET);
        eventsManager.setEventsContentBundleFilePathInAssets(EVENTS_CONTENT_PACKAGE_ASSET);
        // The static flag survives recreation of the activity but resets with the process, so a
        // new process sets the context again.
        if (!eventsManagerContextSet) {
            eventsManager.setContext(getApplicationContext());
            eventsManagerContextSet = true;
        }

        // Registered with Constants.BROADCAST_PERMISSION, so only senders holding that permission
        // reach the receiver. It is registered before the early return below, and onDestroy always
        // unregisters it.
        registerReceiver(broadcastReceiver, getBroadcastsFilter(), Constants.BROADCAST_PERMISSION, null);
        NetworkStateManager.getInstance(); // follows connectivity from now on (BROADCAST_NETWORK_STATE_CHANGED)

        // A recreated activity with events in memory skips loading and choosing a screen. When
        // getEvents() returns null, the full start below runs even with saved state.
        if (savedInstanceState != null && eventsManager.getEvents() != null) {
            // the fragments come back by themselves
            return;
        }

        // Loading must wait until the configuration package is extracted, so on a first launch it
        // happens in onPostExecute on the main thread.
        if (isFirstLaunch()) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return EventsManager.getInstance().extractAppConfigurationPackage(true);
                }

                @Override
                protected void onPostExecute(Boolean extracted) {
                    // If the bundled configuration could not be extracted, a server check is
                    // requested with updateRequestedByExtractionFailure set. Loading and the start
                    // screen still follow right away.
                    if (!extracted) {
                        performAppConfigurationUpdate(false, true);
                    }
                    loadEvents();
                    showStartScreen();
                    // Bundled event content is unpacked last, after the start screen is shown. The
                    // first-launch flag is cleared only when that finishes, so if the process ends
                    // earlier the next launch counts as a first launch again.
                    extractBundledEvents();
                }
            }.execute();
        } else {
            loadEvents();
            showStartScreen();
        }
    }

    private IntentFilter getBroadcastsFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED");
        filter.addAction("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED");
        filter.addAction("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED");
        filter.addAction("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED");
        filter.addAction("BROADCAST_DOWNLOAD_AND_EXTRACT_EVENT_CONTENT_FINISHED");
        filter.addAction("BROADCAST_BEACON_EVENT");
        return filter;
    }

    private boolean isFirstLaunch() {
        return ApplicationManager.getAppSharedPreferences(this).getBoolean(KEY_FIRST_LAUNCH, true);
    }

    /**
     * Called on start and again from applyAppConfigurationUpdate after each extraction of a
     * configuration package.
     */
    private static void loadEvents() {
        EventsManager eventsManager = EventsManager.getInstance();
        eventsManager.loadDynamicAppConfiguration();
        eventsManager.prepareEvents();
        eventsManager.updateEventsContentStatusFlag();
    }

    /** First launch: the events that came with the app are unpacked, then the flag is cleared. */
    private void extractBundledEvents() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                EventsManager.getInstance().extractBundledEventsContentPackages();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // commit() writes synchronously; this runs on the main thread once the extraction
                // is done.
                ApplicationManager.getAppSharedPreferences(EventsListActivity.this).edit()
                        .putBoolean(KEY_FIRST_LAUNCH, false).commit();
            }
        }.execute();
    }

    /** App-level login when it is on and nobody is logged in, else the events list or the only event. */
    private void showStartScreen() {
        Intent intent = getIntent();
        // A meglink intent is tried first. If its event can't be opened now, because it is not
        // accessible or its download is pending, the normal start screen is shown instead.
        if (intent != null && "MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT".equals(intent.getAction())) {
            if (openEventOfMeglink(intent.getStringExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK"))) {
                return;
            }
        }
        if (EventsManager.getInstance().isAppLevelLoginEnabled()
                && !NativeNetworkingManager.getInstance(this).isUserLoggedIn()) {
            FragmentUtils.openLoginScreen(this, null);
        } else {
            FragmentUtils.openEventsListOrDefaultEvent(this);
        }
    }

    /**
     * Opens the event a meglink belongs to, at the linked screen. An event whose content isn't on
     * the device yet is downloaded first (the list shows the progress). False when the link names
     * no event that may be opened.
     */
    private boolean openEventOfMeglink(String meglink) {
        if (TextUtils.isEmpty(meglink)) {
            return false;
        }
        Event event = EventsManager.getInstance().getEventWithIdentifier(MeglinkUtils.getEventIdentifierFromMeglink(meglink));
        // Both the permission manager's check and the event's own accessibility status must pass.
        if (event == null || !PermissionsManager.getInstance(this).isEventAccessible(event)
                || event.getAccessibilityStatus() != Event.EventAccessibilityStatus.Accessible) {
            return false;
        }
        if (event.getContentStatus() == Event.EventContentStatus.ContentOnDevice) {
            FragmentUtils.launchEvent(event, this, meglink);
            return true;
        }
        // The link is remembered for any status other than ContentOnDevice, so the FINISHED
        // broadcast can open it. A download is started only for ContentNotOnDevice; for other
        // statuses the link just waits for that broadcast.
        pendingMeglink = meglink;
        if (event.getContentStatus() == Event.EventContentStatus.ContentNotOnDevice) {
            event.downloadContent(this);
        }
        // Returns false even while a download may be running, so showStartScreen falls back to the
        // login, the list or the default event in the meantime.
        return false;
    }

    /**
     * Example: pendingMeglink names event A. A FINISHED broadcast for event B leaves it as it is;
     * one for A clears it and launches A if A's content is now on the device.
     */
    private void openPendingMeglinkEvent(String eventIdentifier) {
        if (pendingMeglink != null && eventIdentifier != null
                && eventIdentifier.equals(MeglinkUtils.getEventIdentifierFromMeglink(pendingMeglink))) {
            Event event = EventsManager.getInstance().getEventWithIdentifier(eventIdentifier);
            String meglink = pendingMeglink;
            // Cleared before launching, so a second FINISHED broadcast for the same event can't
            // launch it twice.
            pendingMeglink = null;
            if (event != null && event.getContentStatus() == Event.EventContentStatus.ContentOnDevice) {
                FragmentUtils.launchEvent(event, this, meglink);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() returns this new intent from now on.
        setIntent(intent);
        if ("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT".equals(intent.getAction())) {
            // Unlike in showStartScreen, a false result changes nothing here and the current
            // screen stays.
            openEventOfMeglink(intent.getStringExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK"));
        }
    }

    /** Unpacks the downloaded app configuration, reloads the events and rebuilds the list. */
    private void applyAppConfigurationUpdate() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the main thread; the reload and the rebuild of the list follow in
                // onPostExecute on the main thread.
                EventsManager.getInstance().extractAppConfigurationPackage(false);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                loadEvents();
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                // Rebuilt only when the list is the screen on top and has a view; any other screen
                // is left as it is.
                if (fragment instanceof EventsListFragment && fragment.getView() != null) {
                    ((EventsListFragment) fragment).createEventsListLayout();
                }
                // Cleared last, so a new check can't start while the reload is still running.
                appPerformingConfigurationUpdate = false;
            }
        }.execute();
    }

    public boolean isAppPerformingConfigurationUpdate() {
        return appPerformingConfigurationUpdate;
    }

    /**
     * Needs internet, no running check, and no event content being downloaded or extracted.
     * performAppConfigurationUpdate itself checks only the running-check flag.
     */
    public boolean appConfigurationUpdateCanBePerformed() {
        return NetworkUtils.isInternetActivated(this) && !appPerformingConfigurationUpdate
                && !EventsManager.getInstance().eventContentIsBeingDownloadedOrExtracted();
    }

    /** Looks for a newer app configuration on the server; FINISHED or FAILED is always broadcast. */
    public void performAppConfigurationUpdate(boolean updateRequestedByUser, boolean updateRequestedByExtractionFailure) {
        // A second call while a check runs returns without sending a request.
        if (appPerformingConfigurationUpdate) {
            return;
        }
        // Cleared again when broadcastReceiver handles the FAILED or FINISHED broadcast.
        appPerformingConfigurationUpdate = true;
        EventsManager.getInstance().checkAndDownloadAppConfigurationUpdates(updateRequestedByUser, updateRequestedByExtractionFailure);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The application-wide flag follows onResume and onPause, so it is true only while this
        // screen is in front.
        MultiEventsApplication.getInstance().setEventsListActivityVisible(true);
    }

    @Override
    protected void onPause() {
        MultiEventsApplication.getInstance().setEventsListActivityVisible(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate, which runs on every create, including the one
        // that returns early.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Null when the container is empty or holds a fragment that is not a BaseFragment.
     */
    private BaseFragment getCurrentFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            // The fragment builds the menu through an ActionBarMenu wrapper. With no BaseFragment
            // the menu stays empty but is still shown (true).
            fragment.onCreateOptionsMenu(new ActionBarMenu(menu, this), getMenuInflater());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BaseFragment fragment = getCurrentFragment();
        // The fragment sees the item first; the exit item finishes the activity only if the
        // fragment didn't consume it.
        if (fragment != null && fragment.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.exit) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseFragment fragment = getCurrentFragment();
        // The fragment's key handler needs its view, so a fragment without one is skipped.
        if (fragment != null && fragment.getView() != null && fragment.onKey(fragment.getView(), keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
