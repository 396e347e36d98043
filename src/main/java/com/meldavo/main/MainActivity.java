/*
 * Hosts an open event taken from the EventsManager singleton; with no current event it hands over
 * to EventsListActivity and finishes without registering anything. onCreate builds the drawer and
 * fragments and wires the bottom bar and receiver. It then runs a chain of start steps, each
 * calling the next only when done: splash, loading screen, EULA, event password, eventUnlocked.
 * Only after eventUnlocked does openPendingContent launch a parked meglink and show notifications
 * parked in MultiEventsApplication fields. Menu, bars, keys, drawer events and bottom bar clicks
 * go to the BaseFragment in R.id.fragment_container.
 */
package com.meldavo.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.beaconinside.androidsdk.BeaconInside;
import com.bitplaces.sdk.Bitplaces;
import com.meldavo.ApplicationManager;
import com.meldavo.Constants;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.dialogs.MegDialogManager;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.EventsManagerConstants;
import com.meldavo.eventsmanager.configurations.TitlebarAdsConfiguration;
import com.meldavo.homescreen.HomeScreenFragment;
import com.meldavo.homescreen.HomeScreenHelpOverlayActivity;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.menu.MenuFragment;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.provider.MultiEventContentProvider;
import com.meldavo.push.AmazonPushNotificationService;
import com.meldavo.push.PushNotificationReceiver;
import com.meldavo.receiver.BeaconInsideNotificationReceiver;
import com.meldavo.utils.FragmentUtils;

import java.util.ArrayList;

/**
 * The screen of an open event: the drawer menu, the screens in R.id.fragment_container (the home
 * screen first), the bottom bar and the title-bar ads. It runs the start of the event (splash and
 * loading screens, EULA, event password, welcome video, help overlay, rating prompt, update
 * check, push and beacons) and hands the options menu, Back key, drawer and bottom bar to the
 * screen on top.
 */
public class MainActivity extends ActionBarActivity {

    /**
     * Stored in the app-wide preferences, not the per-event ones. While it is false, the help
     * overlay starts whenever an event is unlocked without the welcome video.
     */
    private static final String KEY_HOME_HELP_DISPLAYED = "homeHelpDisplayed";
    /**
     * The meglink handed to FragmentLauncher.handleMeglink to play the welcome video.
     */
    private static final String MEGLINK_WELCOME_VIDEO = "meglink://general/welcome_video";

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private MenuFragment menuFragment;
    /**
     * Main-thread handler for the startup-screen and title-bar ad timers; all its callbacks are
     * removed in onDestroy.
     */
    private final Handler handler = new Handler();

    /** False when the activity was brought back without an open event and hands over to the list. */
    private boolean eventOpen;
    /** True once the EULA and the event password have been passed. */
    private boolean eventUnlocked;
    /**
     * A link from a tapped splash screen or a MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT intent, held
     * until the event is unlocked. openPendingContent clears it before launching.
     */
    private String pendingMeglink;

    /**
     * The ads in display order, built by startTitlebarAds. titlebarAdIndex points into this list
     * and wraps around.
     */
    private ArrayList<TitlebarAdsConfiguration.TitlebarAdItem> titlebarAds;
    private int titlebarAdIndex;

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            String eventIdentifier = intent.getStringExtra("BROADCAST_PARAM_EVENT_IDENTIFIER");
            // A broadcast without an event identifier counts as one for the current event; with an
            // identifier, it must match. Example: a null identifier gives true while any event is
            // open, and another event's identifier gives false.
            boolean forCurrentEvent = currentEvent != null
                    && (eventIdentifier == null || eventIdentifier.equals(currentEvent.getIdentifier()));

            // The events list is opened from inside the event and carries the meglink from the
            // broadcast.
            if (action.equals("MULTI_EVENT_LAUNCH_EVENTS_LIST")) {
                FragmentUtils.launchEventsList(MainActivity.this, intent.getStringExtra("MULTI_EVENT_LAUNCH_EVENTS_LIST_MEGLINK"));
            } else if (action.equals("BROADCAST_EVENT_PACKAGE_UPDATE_READY_TO_INSTALL")) {
                // Of the packages ready to install, only android_data is handled here;
                // installDataPackageUpdate closes and reopens the database around it.
                if (forCurrentEvent && "android_data".equals(intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME"))) {
                    installDataPackageUpdate();
                }
            } else if (action.equals("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED")) {
                String packageName = intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME");
                // Only the android_menu and android_i18n packages trigger a drawer refresh once
                // installed.
                if (forCurrentEvent && ("android_menu".equals(packageName) || "android_i18n".equals(packageName))) {
                    menuFragment.refresh();
                }
            } else if (action.equals("BROADCAST_EVENT_NO_UPDATES")) {
                // NO_UPDATES, FINISHED and ERROR each end a check. showUpdateResult shows the
                // no-updates toast only for a manual check.
                showUpdateResult("no_updates_found");
            } else if (action.equals("BROADCAST_EVENT_UPDATE_FINISHED")) {
                showUpdateResult("updates_installed");
            } else if (action.equals("BROADCAST_EVENT_UPDATE_ERROR")) {
                showUpdateResult("update_error");
            } else if (action.equals("BROADCAST_EVENT_UPDATE_CHECKED")) {
                // The manual flag is cleared first and set again only if the user accepts the
                // prompt.
                resetManualUpdate();
                offerUpdateDownload();
            } else if (action.equals("bitplaces_notification_show_dialog")) {
                new MegDialogManager(MainActivity.this).showBitplacesNotificationDialog(
                        intent.getStringExtra("bitplace_notification_content"),
                        intent.getStringExtra("bitplace_notification_foreign_id"));
            } else if (action.equals(Constants.SESSION_NOTIFICATION_INTENT_ACTION)) {
                new MegDialogManager(MainActivity.this).showSessionReminderNotificationDialog(
                        intent.getStringExtra(Constants.NOTIFICATION_SESSION_NAME),
                        intent.getStringExtra(Constants.NOTIFICATION_SESSION_UUID),
                        intent.getStringExtra(Constants.NOTIFICATION_SESSION_EVENT_IDENTIFIER));
            } else if (action.equals("BROADCAST_BEACON_EVENT")) {
                new MegDialogManager(MainActivity.this).showBeaconNotificationDialog(
                        intent.getStringExtra("BROADCAST_PARAM_MESSAGE_TITLE"),
                        intent.getStringExtra("BROADCAST_PARAM_MESSAGE_CONTENT"));
            } else if (action.equals(PushNotificationReceiver.BROADCAST_PUSH_NOTIFICATION)) {
                new MegDialogManager(MainActivity.this).showPushNotificationDialog(
                        intent.getStringExtra("BROADCAST_PARAM_MESSAGE_CONTENT"),
                        intent.getStringExtra("BROADCAST_PARAM_MESSAGE_URL"));
            } else if (action.equals("BROADCAST_MESSAGE_RECEIVED")) {
                new MegDialogManager(MainActivity.this).showNetworkingMessageNotification(
                        intent.getStringExtra("BROADCAST_PARAM_RESULT"));
            } else if (action.equals("BROADCAST_NETWORKING_MEETING_RECEIVED")) {
                new MegDialogManager(MainActivity.this).showNetworkingMeetingMessageNotification(
                        intent.getStringExtra("BROADCAST_PARAM_RESULT"),
                        intent.getIntExtra("BROADCAST_SECOND_PARAM_RESULT", 0));
            } else if (action.equals("BROADCAST_UPDATE_PERMISSIONS_FINISHED")) {
                // Permissions are applied to the current event before the screens are told, so
                // FragmentUtils sees the new permissions.
                PermissionsManager.getInstance(MainActivity.this).applyContentPermissionsToCurrentEvent();
                FragmentUtils.handleContentPermissionsUpdate(MainActivity.this);
            } else if (action.equals("BROADCAST_ENTITY_ITEM_FAVORITED")) {
                // A favorited item changes the badge counts in the drawer.
                menuFragment.refreshBadges();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate(null) drops the saved fragment state, so no restored screens are created
        // without an event. eventOpen stays false, so onResume, onPause and onDestroy skip their
        // work.
        if (EventsManager.getInstance().getCurrentEvent() == null) {
            // brought back after the process was ended: the event has to be opened again from the list
            super.onCreate(null);
            startActivity(new Intent(this, EventsListActivity.class));
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        eventOpen = true;
        setContentView(R.layout.main_activity);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // setDrawerListener takes a single listener, so the toggle's drawer callbacks are
        // forwarded by hand below; without them the toggle icon would not follow the drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                drawerToggle.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerToggle.onDrawerOpened(drawerView);
                // The screen on top is told about the drawer opening or closing after the toggle
                // has been.
                BaseFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.onDrawerOpened(drawerView);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerToggle.onDrawerClosed(drawerView);
                BaseFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.onDrawerClosed(drawerView);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                drawerToggle.onDrawerStateChanged(newState);
            }
        });
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // A default title; onCreateOptionsMenu replaces it with the screen's own title when
            // that is allowed.
            actionBar.setTitle(CurrentEventConfigurationProvider.getEventDisplayName());
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // On a fresh start the menu and the home screen are added in one transaction. After
        // recreation the restored menu fragment is looked up instead, and menuFragment is null if
        // none was restored.
        if (savedInstanceState == null) {
            menuFragment = new MenuFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.menu_frame, menuFragment)
                    .replace(R.id.fragment_container, new HomeScreenFragment())
                    .commit();
        } else {
            menuFragment = (MenuFragment) fragmentManager.findFragmentById(R.id.menu_frame);
        }
        // Every push or pop of a screen rebuilds the options menu, which also sets the title,
        // action bar and bottom bar for the new screen on top.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                supportInvalidateOptionsMenu();
            }
        });

        setUpBottomBar();
        registerReceiver(broadcastReceiver, getBroadcastsFilter(), Constants.BROADCAST_PERMISSION, null);

        DatabaseUtils.copyUserValuesFromPreviousToCurrentDatabase(this);
        // handleIntent only parks the link; it opens once the start chain has unlocked the event.
        handleIntent(getIntent());
        startEvent();
    }

    private IntentFilter getBroadcastsFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("MULTI_EVENT_LAUNCH_EVENTS_LIST");
        filter.addAction("BROADCAST_EVENT_PACKAGE_UPDATE_READY_TO_INSTALL");
        filter.addAction("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED");
        filter.addAction("BROADCAST_EVENT_NO_UPDATES");
        filter.addAction("BROADCAST_EVENT_UPDATE_FINISHED");
        filter.addAction("BROADCAST_EVENT_UPDATE_ERROR");
        filter.addAction("BROADCAST_EVENT_UPDATE_CHECKED");
        filter.addAction("bitplaces_notification_show_dialog");
        filter.addAction(Constants.SESSION_NOTIFICATION_INTENT_ACTION);
        filter.addAction("BROADCAST_BEACON_EVENT");
        filter.addAction(PushNotificationReceiver.BROADCAST_PUSH_NOTIFICATION);
        filter.addAction("BROADCAST_MESSAGE_RECEIVED");
        filter.addAction("BROADCAST_NETWORKING_MEETING_RECEIVED");
        filter.addAction("BROADCAST_UPDATE_PERMISSIONS_FINISHED");
        filter.addAction("BROADCAST_ENTITY_ITEM_FAVORITED");
        return filter;
    }

    // ---------------------------------------------------------------- start of the event

    /** Splash screen, then loading screen, then the EULA and the event password, then the rest. */
    private void startEvent() {
        // startupScreenImage serves both the splash and the loading screen.
        ImageView startupScreen = (ImageView) findViewById(R.id.startupScreenImage);
        Bitmap splash = CurrentEventConfigurationProvider.isSplashScreenEnabled() ? CurrentEventConfigurationProvider.getSplashScreenImage() : null;
        if (splash != null) {
            final String link = CurrentEventConfigurationProvider.getSplashScreenLink();
            startupScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap only parks the splash link, if it has one. The link opens after the
                    // event is unlocked, and the splash still runs for its full duration.
                    if (!TextUtils.isEmpty(link)) {
                        pendingMeglink = link;
                    }
                }
            });
            showStartupScreen(splash, CurrentEventConfigurationProvider.getSplashScreenDuration(), new Runnable() {
                @Override
                public void run() {
                    showLoadingScreen();
                }
            });
        } else {
            showLoadingScreen();
        }
    }

    /** The loading screen is shown the first time the event is opened. */
    private void showLoadingScreen() {
        final SharedPreferences eventPreferences = EventsManager.getEventSharedPreferences(this);
        Bitmap loading = CurrentEventConfigurationProvider.isLoadingScreenEnabled()
                && !eventPreferences.getBoolean(Constants.LOADING_SCREEN_DISPLAYED, false)
                ? CurrentEventConfigurationProvider.getLoadingScreenImage() : null;
        if (loading != null) {
            // The splash's tap handler is removed, so taps on the loading screen don't park the
            // splash link.
            findViewById(R.id.startupScreenImage).setOnClickListener(null);
            showStartupScreen(loading, CurrentEventConfigurationProvider.getLoadingScreenDuration(), new Runnable() {
                @Override
                public void run() {
                    // Marked as shown only after it has run its full time. If the activity closes
                    // earlier, the next callback never runs and the loading screen comes again
                    // next time.
                    eventPreferences.edit().putBoolean(Constants.LOADING_SCREEN_DISPLAYED, true).commit();
                    askEula();
                }
            });
        } else {
            askEula();
        }
    }

    /**
     * A durationSeconds below 1 is raised to 1; for example 0 gives 1000 ms and 3 gives 3000 ms.
     * The image is hidden even when the activity is finishing, but next runs only when it is not.
     */
    private void showStartupScreen(Bitmap image, int durationSeconds, final Runnable next) {
        final ImageView startupScreen = (ImageView) findViewById(R.id.startupScreenImage);
        startupScreen.setImageBitmap(image);
        startupScreen.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startupScreen.setVisibility(View.GONE);
                if (!isFinishing()) {
                    next.run();
                }
            }
        }, Math.max(1, durationSeconds) * 1000L);
    }

    /** The EULA must be accepted once per event; declining closes the event. */
    private void askEula() {
        final SharedPreferences eventPreferences = EventsManager.getEventSharedPreferences(this);
        if (!CurrentEventConfigurationProvider.isEulaEnabled() || eventPreferences.getBoolean(Constants.EULA_ACCEPTED, false)) {
            askEventPassword();
            return;
        }
        // The EULA comes from a local file shown in a WebView. The dialog can't be cancelled, only
        // accepted or declined.
        WebView webView = new WebView(this);
        webView.loadUrl(Uri.fromFile(new java.io.File(CurrentEventConfigurationProvider.getEulaFilePath())).toString());
        new AlertDialog.Builder(this)
                .setTitle(LocalizationManager.getString("eula_title"))
                .setView(webView)
                .setCancelable(false)
                .setPositiveButton(LocalizationManager.getString("eula_accept"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        eventPreferences.edit().putBoolean(Constants.EULA_ACCEPTED, true).commit();
                        askEventPassword();
                    }
                })
                .setNegativeButton(LocalizationManager.getString("eula_decline"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * An event with a password opens only after the right password was entered (once per event);
     * cancelling closes the event.
     */
    private void askEventPassword() {
        final SharedPreferences eventPreferences = EventsManager.getEventSharedPreferences(this);
        // STARTUP_PASSWORD holds whether the right password was entered before, not the password
        // itself.
        if (!CurrentEventConfigurationProvider.isEventPasswordEnabled() || eventPreferences.getBoolean(Constants.STARTUP_PASSWORD, false)) {
            eventUnlocked();
            return;
        }
        final EditText passwordField = new EditText(this);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(LocalizationManager.getString("event_password_title"))
                .setView(passwordField)
                .setCancelable(false)
                .setPositiveButton(LocalizationManager.getString("ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String expected = CurrentEventConfigurationProvider.getEventPasswordValue();
                        String entered = passwordField.getText().toString();
                        // A null configured password matches no input. Example: with "Abc"
                        // configured, an entry of "abc" is correct only when case sensitivity is
                        // off.
                        boolean correct = expected != null && (CurrentEventConfigurationProvider.isEventPasswordCaseSensitiveEnabled()
                                ? expected.equals(entered) : expected.equalsIgnoreCase(entered));
                        if (correct) {
                            eventPreferences.edit().putBoolean(Constants.STARTUP_PASSWORD, true).commit();
                            eventUnlocked();
                        } else {
                            Toast.makeText(MainActivity.this, LocalizationManager.getString("event_password_wrong"), Toast.LENGTH_SHORT).show();
                            // A wrong entry shows a toast and builds a new dialog; attempts are
                            // not counted.
                            askEventPassword();
                        }
                    }
                })
                .setNegativeButton(LocalizationManager.getString("cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /** The event is open to the user: the rest of the start duties. */
    private void eventUnlocked() {
        // Set first, so that openPendingContent, called last here and later from onResume and
        // onNewIntent, may open parked content.
        eventUnlocked = true;
        SharedPreferences eventPreferences = EventsManager.getEventSharedPreferences(this);
        // Read and then cleared straight away, so only the first unlock of an event can play the
        // welcome video.
        boolean firstLaunchOfEvent = eventPreferences.getBoolean(Constants.EVENT_LAUNCHED_FIRST_TIME, true);
        eventPreferences.edit().putBoolean(Constants.EVENT_LAUNCHED_FIRST_TIME, false).commit();

        // The welcome video plays on the first unlock when it is enabled and its file exists.
        // Otherwise the help overlay starts while the app-wide flag is unset; the two never start
        // together.
        if (firstLaunchOfEvent && CurrentEventConfigurationProvider.isWelcomeVideoEnabled()
                && new java.io.File(CurrentEventConfigurationProvider.getWelcomeVideoFilePath()).exists()) {
            FragmentLauncher.handleMeglink(this, "", MEGLINK_WELCOME_VIDEO, 0, null);
        } else if (!ApplicationManager.getAppSharedPreferences(this).getBoolean(KEY_HOME_HELP_DISPLAYED, false)) {
            startActivity(new Intent(this, HomeScreenHelpOverlayActivity.class));
        }

        // Ads and the rating prompt come first, then the services and the update check, and the
        // parked content last.
        startTitlebarAds();
        askForRating();
        startServices();
        // The update check reports back through the BROADCAST_EVENT_* actions handled in
        // broadcastReceiver.
        EventsManager.getInstance().getCurrentEvent().checkForUpdates(this);
        openPendingContent();
    }

    /** Push registration and, when the app or the event uses them, beacons and Bitplaces. */
    private void startServices() {
        // Only the "amazon" push provider needs a service started from here.
        if ("amazon".equalsIgnoreCase(ApplicationManager.getInstance(this).getPushServiceProvider())) {
            startService(new Intent(this, AmazonPushNotificationService.class));
        }
        EventsManager eventsManager = EventsManager.getInstance();
        MultiEventsApplication application = MultiEventsApplication.getInstance();
        // For the "dalronor" service, beacons are set up only when the application doesn't already
        // hold a bootstrapper, so reopening an event doesn't set them up twice.
        if (eventsManager.isBeaconsEnabled() && "dalronor".equalsIgnoreCase(eventsManager.getBeaconService())
                && application.getDalronorBootstrapper() == null) {
            application.initializeDalronorBeacons();
        } else if (eventsManager.isBeaconsEnabled()
                && EventsManagerConstants.BEACON_INSIDE_BEACONS_SERVICE.equalsIgnoreCase(eventsManager.getBeaconService())) {
            BeaconInside.initialize(application, eventsManager.getBeaconApiKey(),
                    new BeaconInsideNotificationReceiver(application));
        }
        // Bitplaces starts only when the event configuration gives a customer ID.
        if (CurrentEventConfigurationProvider.getBitplacesCustomerID() != null) {
            Bitplaces.start(application, CurrentEventConfigurationProvider.getBitplacesCustomerID(),
                    CurrentEventConfigurationProvider.getBitplacesCustomerSecret(),
                    CurrentEventConfigurationProvider.getBitplacesUAReleaseID());
        }
    }

    /** After the configured number of event openings, the user is asked to rate the app. */
    private void askForRating() {
        EventsManager eventsManager = EventsManager.getInstance();
        final SharedPreferences preferences = ApplicationManager.getAppSharedPreferences(this);
        if (!eventsManager.isAppRatingEnabled() || preferences.getBoolean(Constants.DONT_SHOW_RATE_DIALOG, false)) {
            return;
        }
        // Counts event unlocks since the last prompt. Example with getAppRatingNoOfUses() = 5:
        // unlocks one to four store 1 to 4, and the fifth reaches 5, resets the counter to 0 and
        // shows the dialog. "Later" leaves the counter at 0, so the prompt returns after five more
        // unlocks.
        int launches = preferences.getInt(Constants.APPLICATION_RATE_APP_LAUNCH_COUNTER, 0) + 1;
        if (launches < eventsManager.getAppRatingNoOfUses()) {
            preferences.edit().putInt(Constants.APPLICATION_RATE_APP_LAUNCH_COUNTER, launches).commit();
            return;
        }
        preferences.edit().putInt(Constants.APPLICATION_RATE_APP_LAUNCH_COUNTER, 0).commit();
        new AlertDialog.Builder(this)
                .setTitle(LocalizationManager.getString("rate_app_title"))
                .setMessage(LocalizationManager.getString("rate_app_message"))
                .setPositiveButton(LocalizationManager.getString("rate_app_now"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(Constants.DONT_SHOW_RATE_DIALOG, true).commit();
                        try {
                            // The store link may have no app to handle it; startActivity then
                            // throws, and the failure is logged. The dialog stays marked as done
                            // either way.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (Exception e) {
                            LoggingUtils.logMessage("No app store to rate the app", e);
                        }
                    }
                })
                .setNeutralButton(LocalizationManager.getString("rate_app_later"), null)
                .setNegativeButton(LocalizationManager.getString("rate_app_never"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(Constants.DONT_SHOW_RATE_DIALOG, true).commit();
                    }
                })
                .show();
    }

    /** The title-bar ads take turns above the screens, each for its duration; a tap opens its link. */
    private void startTitlebarAds() {
        if (!CurrentEventConfigurationProvider.isTitleBarAdsEnabled()) {
            return;
        }
        // Ads are ordered by the display-order IDs: an ID listed twice adds its ad twice, and ads
        // not listed are dropped. Example: order [b, a] with ads a, b, c gives b, a.
        ArrayList<TitlebarAdsConfiguration.TitlebarAdItem> ads = CurrentEventConfigurationProvider.getTitleBarAdsList();
        String[] order = CurrentEventConfigurationProvider.getTitleBarAdsDisplayOrder();
        titlebarAds = new ArrayList<TitlebarAdsConfiguration.TitlebarAdItem>();
        for (String id : order) {
            for (TitlebarAdsConfiguration.TitlebarAdItem ad : ads) {
                if (id.equals(ad.getId())) {
                    titlebarAds.add(ad);
                }
            }
        }
        // If no ID matched, all ads are shown in their configured order.
        if (titlebarAds.isEmpty()) {
            titlebarAds.addAll(ads);
        }
        if (!titlebarAds.isEmpty()) {
            titlebarAdIndex = 0;
            showTitlebarAd();
        }
    }

    private final Runnable nextTitlebarAd = new Runnable() {
        @Override
        public void run() {
            // Wraps around; with three ads the index goes 0, 1, 2, 0.
            titlebarAdIndex = (titlebarAdIndex + 1) % titlebarAds.size();
            showTitlebarAd();
        }
    };

    private void showTitlebarAd() {
        final TitlebarAdsConfiguration.TitlebarAdItem ad = titlebarAds.get(titlebarAdIndex);
        ImageView adView = (ImageView) findViewById(R.id.titlebarAd);
        adView.setImageBitmap(ad.getImage());
        adView.setVisibility(View.VISIBLE);
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(ad.getLink())) {
                    FragmentLauncher.handleMeglink(MainActivity.this, "", ad.getLink(), 0, null);
                }
            }
        });
        // A single ad stays up with no timer. With more ads, each one schedules the next after its
        // own duration, at least one second.
        if (titlebarAds.size() > 1) {
            handler.postDelayed(nextTitlebarAd, Math.max(1, ad.getDuration()) * 1000L);
        }
    }

    // ---------------------------------------------------------------- intents and notifications

    private void handleIntent(Intent intent) {
        // The action is cleared after reading, so handling the same Intent object again doesn't
        // park the link a second time.
        if (intent != null && "MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT".equals(intent.getAction())) {
            String meglink = intent.getStringExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK");
            if (!TextUtils.isEmpty(meglink)) {
                pendingMeglink = meglink;
            }
            intent.setAction(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
        // Opens at once when the event is already unlocked; otherwise the link waits for
        // eventUnlocked.
        openPendingContent();
    }

    /** A linked screen and the notifications parked while the app was in the background. */
    private void openPendingContent() {
        // Nothing opens over the splash, loading, EULA or password steps.
        if (!eventUnlocked) {
            return;
        }
        if (pendingMeglink != null) {
            String meglink = pendingMeglink;
            // Cleared before launching, so later calls from onResume don't open it again.
            pendingMeglink = null;
            FragmentLauncher.handleMeglink(this, "", meglink, 0, null);
        }
        MultiEventsApplication application = MultiEventsApplication.getInstance();
        MegDialogManager dialogManager = new MegDialogManager(this);
        // Each kind of parked notification is shown once and its fields cleared, so onResume
        // doesn't show it again.
        if (application.BPnotificationContent != null) {
            dialogManager.showBitplacesNotificationDialog(application.BPnotificationContent, application.BPnotificationForeignID);
            application.BPnotificationContent = null;
            application.BPnotificationForeignID = null;
        }
        if (application.pushNotificationMessage != null) {
            dialogManager.showPushNotificationDialog(application.pushNotificationMessage, application.pushNotificationMeglink);
            application.pushNotificationMessage = null;
            application.pushNotificationMeglink = null;
        }
        if (application.sessionReminder != null) {
            dialogManager.showSessionReminderNotificationDialog(application.sessionReminder, application.sessionReminderUuid,
                    application.sessionReminderEventIdentifier);
            application.sessionReminder = null;
            application.sessionReminderUuid = null;
        }
        if (application.beaconNotificationContent != null) {
            dialogManager.showBeaconNotificationDialog(application.beaconNotificationTitle, application.beaconNotificationContent);
            application.beaconNotificationContent = null;
            application.beaconNotificationTitle = null;
        }
    }

    // ---------------------------------------------------------------- updates

    private void resetManualUpdate() {
        // UPDATE_MANUAL_ENABLED marks a check the user started from offerUpdateDownload.
        EventsManager.getEventSharedPreferences(this).edit().putBoolean(Constants.UPDATE_MANUAL_ENABLED, false).commit();
    }

    private void showUpdateResult(String messageKey) {
        boolean manual = EventsManager.getEventSharedPreferences(this).getBoolean(Constants.UPDATE_MANUAL_ENABLED, false);
        resetManualUpdate();
        // Example: an automatic check with no updates shows nothing. The same result after a
        // manual check shows a toast, as do the installed and error results.
        if (manual || !"no_updates_found".equals(messageKey)) {
            Toast.makeText(this, LocalizationManager.getString(messageKey), Toast.LENGTH_SHORT).show();
        }
    }

    /** Updates were found but not downloaded (mobile data): the user may start them. */
    private void offerUpdateDownload() {
        new AlertDialog.Builder(this)
                .setMessage(LocalizationManager.getString("updates_available"))
                .setPositiveButton(LocalizationManager.getString("update"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventsManager.getEventSharedPreferences(MainActivity.this).edit()
                                .putBoolean(Constants.UPDATE_MANUAL_ENABLED, true).commit();
                        // Runs the check again, with the manual flag stored first.
                        EventsManager.getInstance().getCurrentEvent().checkForUpdates(MainActivity.this);
                    }
                })
                .setNegativeButton(LocalizationManager.getString("cancel"), null)
                .show();
    }

    /**
     * Installs a downloaded android_data package: the user's rows go into the new database, the
     * package replaces the old one, and if the new database can't be read the old one comes back.
     */
    private void installDataPackageUpdate() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        // The order matters. User data goes into the update databases while the old database is
        // still open, then the database is closed so the package can replace it, then it is
        // reopened to test it.
        DatabaseUtils.copyUserDataOnAllAvailableLanguageUpdateDatabases(this);
        MultiEventContentProvider.closeDatabase(this);
        event.applyDownloadedUpdateForPackage("android_data");
        MultiEventContentProvider.openDatabase(this);
        // On success the temporary package files are deleted and user values are copied into the
        // new database. On failure the old data package is restored and its version reset.
        if (DatabaseUtils.isDatabaseReadable(this)) {
            event.deleteTmpAndUpdatePackageFiles("android_data");
            DatabaseUtils.copyUserValuesFromPreviousToCurrentDatabase(this);
            PermissionsManager.getInstance(this).applyContentPermissionsToCurrentEvent();
        } else {
            DatabaseUtils.restoreDataPackageAfterUnsuccessfulUpdate(this);
            DatabaseUtils.resetDataPackageVersion();
        }
        // Screens and drawer are refreshed in both cases.
        FragmentUtils.handleContentPermissionsUpdate(this);
        menuFragment.refresh();
    }

    // ---------------------------------------------------------------- screens

    private BaseFragment getCurrentFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
    }

    private void setUpBottomBar() {
        // One listener serves both icons; the fragment tells them apart by view ID.
        View.OnClickListener iconClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFragment fragment = getCurrentFragment();
                if (fragment instanceof BaseFragment.OnCreateBottomBarListener) {
                    ((BaseFragment.OnCreateBottomBarListener) fragment).onBottomBarItemClick(v.getId());
                }
            }
        };
        findViewById(R.id.bottomActionLeftIcon).setOnClickListener(iconClick);
        findViewById(R.id.bottomActionRightIcon).setOnClickListener(iconClick);
        ((Spinner) findViewById(R.id.bottomActionBarSpinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                BaseFragment fragment = getCurrentFragment();
                if (fragment instanceof BaseFragment.OnCreateBottomBarListener) {
                    ((BaseFragment.OnCreateBottomBarListener) fragment).onBottomBarSpinnerItemSelected(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** Title, action bar, bottom bar and options menu of the screen on top. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        BaseFragment fragment = getCurrentFragment();
        ActionBar actionBar = getSupportActionBar();
        View bottomBar = findViewById(R.id.bottomActionBar);
        // With no BaseFragment on top the bottom bar is hidden and the menu stays empty.
        if (fragment == null) {
            bottomBar.setVisibility(View.GONE);
            return true;
        }
        if (actionBar != null) {
            if (fragment.shouldDisplayActionBar()) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
            // The fragment's title is used only when the fragment allows title updates and the
            // title is not empty; otherwise the event name is shown.
            if (fragment.isTitleUpdateAllowed() && !TextUtils.isEmpty(fragment.getTitle())) {
                actionBar.setTitle(fragment.getTitle());
            } else {
                actionBar.setTitle(CurrentEventConfigurationProvider.getEventDisplayName());
            }
        }
        // The bottom bar shows only for screens implementing OnCreateBottomBarListener, and those
        // fill it each time the menu is rebuilt.
        if (fragment instanceof BaseFragment.OnCreateBottomBarListener) {
            bottomBar.setVisibility(View.VISIBLE);
            ((BaseFragment.OnCreateBottomBarListener) fragment).onCreateBottomBar(bottomBar);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
        fragment.onCreateOptionsMenu(new ActionBarMenu(menu, this), getMenuInflater());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button, opening or closing the drawer, before the fragment
        // sees any item.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // drawerToggle is null when onCreate redirected to the list.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open drawer before the screen on top sees the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return true;
        }
        BaseFragment fragment = getCurrentFragment();
        // Key down and key up both reach the fragment's onKey, so the fragment has to check the
        // event's action.
        if (fragment != null && fragment.getView() != null && fragment.onKey(fragment.getView(), keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.getView() != null && fragment.onKey(fragment.getView(), keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When eventOpen is false, onCreate redirected to the list and nothing was set up.
        if (eventOpen) {
            MultiEventsApplication.getInstance().setMainActivityVisible(true);
            // Notifications parked while in the background are shown on each return, once the
            // event is unlocked.
            openPendingContent();
        }
    }

    @Override
    protected void onPause() {
        if (eventOpen) {
            MultiEventsApplication.getInstance().setMainActivityVisible(false);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (eventOpen) {
            // Pending splash, loading and ad timers are dropped, so none runs on a destroyed
            // activity.
            handler.removeCallbacksAndMessages(null);
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------- shortcuts and badges

    /** Marks the drawer item of the given location (or entity uuid); anything else is left as it is. */
    public static void setShortcutSelected(String locationOrUuid, FragmentActivity activity) {
        // Does nothing for any activity other than MainActivity, or while its menu fragment is
        // null.
        if (activity instanceof MainActivity && ((MainActivity) activity).menuFragment != null) {
            ((MainActivity) activity).menuFragment.setSelected(locationOrUuid);
        }
    }

    private static void refreshBadges(Context context) {
        if (context instanceof MainActivity && ((MainActivity) context).menuFragment != null) {
            ((MainActivity) context).menuFragment.refreshBadges();
        }
    }

    /**
     * All four public refresh variants refresh every badge the same way.
     */
    public static void refreshShortcutsBarFavorites(Context context) {
        refreshBadges(context);
    }

    public static void refreshShortcutsBarFavoritesAndNotes(Context context) {
        refreshBadges(context);
    }

    public static void refreshShortcutsBarFavoritesOnly(Context context) {
        refreshBadges(context);
    }

    public static void refreshShortcutsBarNotesOnly(Context context) {
        refreshBadges(context);
    }
}
