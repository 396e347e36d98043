/*
 * Shows in-app notifications and dialogs. Most are short banners that createCrouton builds with
 * one shared dark style and a short duration. There is also an alert dialog for Bitplaces
 * notifications and a password prompt that guards a documents list. Taps route to a meglink
 * through FragmentLauncher.handleMeglink, or through redirectToMeglink, which acts differently in
 * EventsListActivity and MainActivity. The stored context is cast to Activity and FragmentActivity
 * throughout, so the manager must be built with a FragmentActivity. In edit mode, banners are
 * shown with no click listener.
 */
package com.meldavo.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.notifications.Configuration;
import com.meldavo.notifications.Crouton;
import com.meldavo.notifications.Style;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.Utils;

/**
 * This class is responsible for creating and throwing MEG dialogs.
 */
public class MegDialogManager {
    /**
     * The activity passed to the constructor. It is kept for the manager's lifetime and cast to
     * FragmentActivity for the edit-mode checks and meglink launches, and to Activity in
     * createCrouton.
     */
    private final Context context;
    /**
     * Fetched once at construction. Only showPushNotificationDialog reads this field; the other
     * methods call MessageManager.getInstance(context) again.
     */
    private final MessageManager messageManager;

    public MegDialogManager(final Context context) {
        this.context = context;
        messageManager = MessageManager.getInstance(context);
    }

    /**
     * On a correct password, it stores a flag in the event's shared preferences and opens meglink
     * with filterApplied as the list query. The flag key is String.valueOf(listTypes) followed by
     * "_authenticated", set to true. On a wrong password, the prompt stays open behind an error
     * alert.
     */
    public static void showDocumentsAuthenticationDialog(final FragmentActivity activity, final DatabaseEntityHelper.DatabaseEntityAliases listTypes, final String filterApplied, final String meglink) {
        AuthenticationDialog dialog = new AuthenticationDialog(activity) {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btnAuthenticationDialogVerify) {
                    boolean verify;
                    String inputPassword = getPassword();
                    String targetPassword = CurrentEventConfigurationProvider.getDocumentsPasswordValue();
                    // The event configuration picks the comparison. With case sensitivity off,
                    // "Secret" matches "secret". A null stored password makes either comparison
                    // false, so verification fails.
                    if (CurrentEventConfigurationProvider.isDocumentsPasswordCaseSensitiveEnabled()) {
                        verify = inputPassword.equals(targetPassword);
                    } else {
                        verify = inputPassword.equalsIgnoreCase(targetPassword);
                    }

                    if (verify) {
                        dismiss();
                        // commit() writes synchronously, so the flag is saved before the
                        // navigation below starts.
                        EventsManager.getEventSharedPreferences(getContext()).edit().putBoolean(String.valueOf(listTypes) + "_authenticated", true).commit();
                        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
                        queryProvider.query = filterApplied;
                        FragmentLauncher.handleMeglink(activity, "", meglink, 0, queryProvider);
                    } else {
                        // A separate Holo-themed alert reports the failure. The password field is
                        // cleared so the user types it again rather than editing the wrong value.
                        ContextThemeWrapper context = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Dialog_NoActionBar);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                        AlertDialog dialog = alertDialogBuilder
                                .setMessage(LocalizationManager.getString("invalid_password_message"))
                                .setPositiveButton(LocalizationManager.getString("ok"), null)
                                .create();
                        setPassword("");
                        dialog.show();
                    }
                } else if (v.getId() == R.id.btnAuthenticationDialogCancel) {
                    // Cancel only closes the prompt and writes no flag.
                    dismiss();
                }
            }
        };
        dialog.show();
    }

    /**
     * The tap handler marks the message read by its meglink. It then opens the meglink directly in
     * the current activity through launchMeglink, which also closes the banner.
     */
    public void showPushNotificationDialog(String message, final String meglink) {
        final Crouton crouton = createCrouton(message, R.drawable.list_push_notification);
        // The cast needs a FragmentActivity. In edit mode the banner is only shown and never gets
        // a listener.
        if (!FragmentUtils.isEditModeEnabled((FragmentActivity) context)) {
            crouton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageManager.markMessageAsReadByMeglink(meglink);
                    launchMeglink(meglink, crouton);

                }
            });
        }
        crouton.show();
    }

    public void showSessionReminderNotificationDialog(String message, final String uuid, final String eventIdentifier) {
        // The meglink is resolved from the event identifier and uuid once, before the banner is
        // built, and the tap handler reuses it.
        final String meglink = SessionReminderManager.getMeglinkFromUuid(eventIdentifier, uuid);
        final Crouton crouton = createCrouton(message, R.drawable.menu_icons_sessions_normal);
        if (!FragmentUtils.isEditModeEnabled((FragmentActivity) context)) {
            crouton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the push banner, the message is marked read by uuid. Navigation goes
                    // through redirectToMeglink, which can open another event instead of staying
                    // in the current one.
                    MessageManager.getInstance(context).markMessageAsRead(uuid);
                    redirectToMeglink(meglink);
                    crouton.cancel();
                }
            });
        }
        crouton.show();
    }

    public void showBitplacesNotificationDialog(String message, final String identifier) {
        String title;
        Bitmap bitmapIcon;
        // With no current event, the title and icon come from the application. Otherwise they come
        // from the event's display name and its icon file.
        if (EventsManager.getInstance().getCurrentEvent() == null) {
            title = (String) ApplicationManager.getApplicationName(context);
            bitmapIcon = Utils.getDecodedBitmapFromResources(context, ApplicationManager.getApplicationIconInt());
        } else {
            title = CurrentEventConfigurationProvider.getEventDisplayName();
            bitmapIcon = Utils.getDecodedBitmapFromFile(CurrentEventConfigurationProvider.getEventIconFilePath());
        }

        // makeMeasureSpec(150, 1) combines the size with mode bits, so the value passed as width
        // and height is not simply 150. The bitmap is scaled to whatever that int works out to. A
        // null decoded bitmap leaves the dialog without an icon.
        BitmapDrawable icon = bitmapIcon == null ? null : new BitmapDrawable(Bitmap.createScaledBitmap(bitmapIcon, View.MeasureSpec.makeMeasureSpec(150, 1), View.MeasureSpec.makeMeasureSpec(150, 1), false));

        // This local variable hides the field, which is why the button listener below writes
        // MegDialogManager.this.context.
        ContextThemeWrapper context = new ContextThemeWrapper(this.context, android.R.style.Theme_Holo_Dialog_NoActionBar);
        AlertDialog.Builder sessionDialogBuilder = new AlertDialog.Builder(context);
        AlertDialog sessionDialog = sessionDialogBuilder
                .setMessage(message)
                .setTitle(title)
                .setIcon(icon)
                .setPositiveButton(LocalizationManager.getString("view"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        FragmentLauncher.handleMeglink((FragmentActivity) MegDialogManager.this.context, "menu_section_your_travel_" + identifier, "meglink://general/" + identifier, 0, null);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(LocalizationManager.getString("dismiss"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        sessionDialog.show();
    }

    /**
     * On tap, the beacon message is marked read, then routed by activity type. In
     * EventsListActivity it goes through redirectToMeglink; in MainActivity it opens directly. Any
     * other activity only marks the message read and closes the banner.
     */
    public void showBeaconNotificationDialog(String message, final String meglink) {
        final Crouton crouton = createCrouton(message, R.drawable.list_beacon_notification);
        if (!FragmentUtils.isEditModeEnabled((FragmentActivity) context)) {
            crouton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageManager.getInstance(context).markMessageAsReadByMeglink(meglink);
                    if (context instanceof EventsListActivity) {
                        redirectToMeglink(meglink);
                    } else if (context instanceof MainActivity) {
                        FragmentLauncher.handleMeglink((FragmentActivity) context, "", meglink, 0, null);
                    }
                    crouton.cancel();
                }
            });
        }
        crouton.show();
    }

    /**
     * Finds the event named by the meglink's event identifier. An unknown event makes this do
     * nothing, and so does any context other than the two activity types checked.
     */
    public void redirectToMeglink(final String meglink) {
        String eventIdentifier = MeglinkUtils.getEventIdentifierFromMeglink(meglink);
        Event event = EventsManager.getInstance().getEventWithIdentifier(eventIdentifier);
        if (event != null) {
            if (context instanceof EventsListActivity) {
                // The list activity is finished when the events list is disabled. This happens
                // before the access check, so it happens even if the event then turns out to be
                // inaccessible.
                if (!EventsManager.getInstance().isEventsListEnabled()) {
                    ((EventsListActivity) context).finish();
                }
                if (PermissionsManager.getInstance(context).isEventAccessible(event)) {
                    FragmentUtils.launchEvent(event, context, meglink);
                }
            } else if (context instanceof MainActivity) {
                // Meglinks of the current event open in place. Others are sent by broadcast to
                // launch the events list with the meglink.
                if (FragmentUtils.isMeglinkFromCurrentEvent(meglink)) {
                    FragmentLauncher.handleMeglink((FragmentActivity) context, "", meglink, 0, null);
                } else {
                    FragmentUtils.sendBroadcastToLaunchEventsList(context, meglink);
                }
            }
        }
    }

    /**
     * The background and the text color both derive from "#444444", so the text stays readable
     * against it. The 48 dp height is converted to pixels for this context.
     */
    private Style getStyle(int resourceId) {
        return new Style.Builder().setBackgroundColorValue(Color.parseColor("#444444")).setGravity(Gravity.CENTER)
                .setImageResource(resourceId).setTextColorValue(ColorUtils.getMatchingForegroundColorForBackgroundColor("#444444")).setHeight(Utils.dpToPx(48, context)).build();
    }

    /**
     * Every banner from createCrouton gets this short duration.
     */
    private Configuration getConfiguration() {
        return new Configuration.Builder().setDuration(Configuration.DURATION_SHORT).build();
    }

    /**
     * All banner methods build through here, so all of them share the style, the duration, and the
     * requirement that context is an Activity.
     */
    private Crouton createCrouton(String message, int resourceId) {
        Crouton crouton = Crouton.makeText((Activity) context, message, getStyle(resourceId));
        crouton.setConfiguration(getConfiguration());
        return crouton;
    }

    private void launchMeglink(final String meglink, Crouton crouton) {
        MessageManager.getInstance(context).markMessageAsReadByMeglink(meglink);
        FragmentLauncher.handleMeglink((FragmentActivity) context, "", meglink, 0, null);
        crouton.cancel();
    }

    /**
     * A found attendee turns the generic "new_message" text into "new_message_from" formatted with
     * the full name. When there is a current event, its identifier goes into the conversation
     * meglink.
     */
    public void showNetworkingMessageNotification(String attendeeUuid) {
        Attendee attendee = AttendeeQueries.getInstance(context).retrieveAttendeeWithDetails(attendeeUuid);
        String message = LocalizationManager.getString("new_message");
        if (attendee != null) {
            message = String.format(LocalizationManager.getString("new_message_from"), attendee.getFullName());
        }
        final Crouton crouton = createCrouton(message, R.drawable.nn_incoming_message_bubble);
        // A tag is set only when the attendee is found. Otherwise a tap only closes the crouton.
        if (attendee != null) {
            if (EventsManager.getInstance().getCurrentEvent() != null) {
                crouton.setTag("meglink://events/" + EventsManager.getInstance().getCurrentEvent().getIdentifier() + "/networking/conversation?attendee_uuid=" + attendee.getUuid());
            } else {
                crouton.setTag("meglink://networking/conversation?attendee_uuid=" + attendee.getUuid());
            }
        }
        if (!FragmentUtils.isEditModeEnabled((FragmentActivity) context)) {
            crouton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the view's tag is null, the tap only closes the banner.
                    String meglink = (String) v.getTag();
                    if (meglink != null) {
                        FragmentLauncher.handleMeglink((FragmentActivity) context, "", meglink, 0, null);
                    }
                    crouton.cancel();
                }
            });
        }
        crouton.show();
    }

    /**
     * Maps the meeting status to localized text, and both cancel statuses share one string. An
     * unrecognized status leaves the message as an empty string, yet the banner is still shown.
     */
    public void showNetworkingMeetingMessageNotification(String meetingUuid, int meetingStatus) {
        String message = "";
        switch (meetingStatus) {
        case Meeting.STATUS_REQUESTED:
            message = LocalizationManager.getString("new_meeting_notification");
            break;
        case Meeting.STATUS_ACCEPTED:
            message = LocalizationManager.getString("meeting_accepted_notification");
            break;
        case Meeting.STATUS_DECLINED:
            message = LocalizationManager.getString("meeting_declined_notification");
            break;
        case Meeting.STATUS_CANCELLED:
            message = LocalizationManager.getString("meeting_cancelled_notification");
            break;
        case Meeting.STATUS_CANCELLED_BY_REMOTE:
            message = LocalizationManager.getString("meeting_cancelled_notification");
            break;
        default:
            break;
        }

        final Crouton crouton = createCrouton(message, R.drawable.menu_icons_meetings_normal);
        // A null meeting UUID leaves the tag unset, so a tap only closes the crouton.
        if (meetingUuid != null) {
            if (EventsManager.getInstance().getCurrentEvent() != null) {
                // The meeting meglink is scoped to the current event when there is one, just as in
                // the conversation case above.
                crouton.setTag("meglink://events/" + EventsManager.getInstance().getCurrentEvent().getIdentifier() + "/networking/meetings?meeting_uuid=" + meetingUuid);
            } else {
                crouton.setTag("meglink://networking/meetings?meeting_uuid=" + meetingUuid);
            }
        }
        if (!FragmentUtils.isEditModeEnabled((FragmentActivity) context)) {
            crouton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the tag is null, no navigation happens and the banner just closes.
                    String meglink = (String) v.getTag();
                    if (meglink != null) {
                        FragmentLauncher.handleMeglink((FragmentActivity) context, "", meglink, 0, null);
                    }
                    crouton.cancel();
                }
            });
        }
        crouton.show();
    }
}
