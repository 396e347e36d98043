/*
 * Adapts a list of MenuShortcutItem into home screen tiles. getView builds every tile in code on
 * each call. Its colours come from the current event configuration, its icon is looked up by
 * reflection on R.drawable, and its badge number comes from FavoritesAndNotesManager. When
 * interactive is set, a tap logs the shortcut to Google Analytics and to logInAnalytics and then
 * opens the shortcut's location through FragmentLauncher.handleMeglink. That path needs the
 * context to be a FragmentActivity.
 */
package com.meldavo.homescreen;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.menu.MenuShortcutItem;
import com.meldavo.utils.Utils;

import java.util.ArrayList;

/**
 * The home screen's shortcut gallery: one tile per shortcut (icon, localised title, favourites /
 * notes badge) in the shortcut colours. Interactive tiles open their meglink.
 */
public class HomeScreenAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<MenuShortcutItem> shortcuts;
    /**
     * When interactive is false, tiles are built without a click listener.
     */
    private final boolean interactive;

    public HomeScreenAdapter(Context context, ArrayList<MenuShortcutItem> shortcuts, boolean interactive) {
        this.context = context;
        // A null list becomes an empty one, so getCount returns 0 and no later null checks are
        // needed.
        this.shortcuts = shortcuts != null ? shortcuts : new ArrayList<MenuShortcutItem>();
        this.interactive = interactive;
    }

    @Override
    public int getCount() {
        return shortcuts.size();
    }

    @Override
    public MenuShortcutItem getItem(int position) {
        return shortcuts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so a new tile is built for every call.
        final MenuShortcutItem shortcut = getItem(position);
        int foreground = CurrentEventConfigurationProvider.getHomeScreenShortcutsForegroundColor();

        LinearLayout tile = new LinearLayout(context);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        int padding = Utils.dpToPx(6, context);
        tile.setPadding(padding, padding, padding, padding);
        // Each tile is 88dp wide and as tall as its parent.
        tile.setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToPx(88, context), ViewGroup.LayoutParams.MATCH_PARENT));
        tile.setBackgroundColor(CurrentEventConfigurationProvider.getHomeScreenShortcutsBackgroundColor());

        FrameLayout iconFrame = new FrameLayout(context);
        ImageView icon = new ImageView(context);
        // The icon is tinted with the same foreground colour as the title text.
        Drawable image = getIcon(shortcut.getNormalImageFile(), foreground);
        // When there is no file name or the lookup fails, the ImageView stays empty but still
        // takes up its 36dp square.
        if (image != null) {
            icon.setImageDrawable(image);
        }
        int iconSize = Utils.dpToPx(36, context);
        iconFrame.addView(icon, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));

        int badgeCount = getBadgeCount(context, shortcut);
        if (badgeCount > 0) {
            TextView badge = new TextView(context);
            badge.setBackgroundResource(R.drawable.menu_badge_background);
            badge.setTextColor(0xFFFFFFFF);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(Utils.dpToPx(18, context));
            // The count is capped for display: 7 shows "7", 99 shows "99" and 100 shows "99+".
            badge.setText(badgeCount <= 99 ? Integer.toString(badgeCount) : "99+");
            // The badge is pinned to the top-right corner of the 48x44dp icon frame and overlaps
            // the centred 36dp icon.
            iconFrame.addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    Utils.dpToPx(18, context), Gravity.TOP | Gravity.RIGHT));
        }
        tile.addView(iconFrame, new LinearLayout.LayoutParams(Utils.dpToPx(48, context), Utils.dpToPx(44, context)));

        // The shortcut title is a localisation key. The resolved text is also used as the
        // analytics label and as the title passed to the launcher.
        final String title = LocalizationManager.getString(shortcut.getTitle());
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(foreground);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleView.setGravity(Gravity.CENTER);
        titleView.setMaxLines(2);
        tile.addView(titleView);

        if (interactive) {
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoggingUtils.logEventInGA("Home screen", "Shortcut Item", title);
                    LoggingUtils.logInAnalytics(context.getApplicationContext(), "switched_to_screen|" + shortcut.getLocation());
                    // This cast throws ClassCastException on click if an interactive adapter was
                    // given a context that is not a FragmentActivity.
                    FragmentLauncher.handleMeglink((FragmentActivity) context, title, shortcut.getLocation(), 0, null);
                }
            });
        }
        return tile;
    }

    /** R.drawable.<file name without .png>, tinted in the shortcut colour unless it is the app icon. */
    private Drawable getIcon(String imageFile, int color) {
        if (imageFile == null) {
            return null;
        }
        try {
            // The field name is the file name with ".png" removed, so "speaker.png" looks up
            // R.drawable.speaker. Any failure, such as no matching field, returns null through the
            // catch below.
            int id = R.drawable.class.getField(imageFile.replace(".png", "")).getInt(null);
            // mutate keeps the colour filter from affecting other drawables loaded from the same
            // resource, which share state.
            Drawable drawable = ContextCompat.getDrawable(context, id).mutate();
            // "icon.png" keeps its own colours and is not tinted.
            if (!imageFile.equals("icon.png")) {
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            return drawable;
        } catch (Exception e) {
            return null;
        }
    }

    /** The count shown on a "badge" shortcut: favourites and/or notes, by its location. */
    static int getBadgeCount(Context context, MenuShortcutItem shortcut) {
        // Only shortcuts with style "badge" and a non-null location get a count.
        if (!"badge".equals(shortcut.getStyle()) || shortcut.getLocation() == null) {
            return 0;
        }
        String location = shortcut.getLocation();
        FavoritesAndNotesManager manager = FavoritesAndNotesManager.getInstance(context);
        // The location is matched by substring. Both combined forms add the two counts, so 3
        // favourites and 2 notes give 5. Any location that matches none of these forms gives 0.
        if (location.contains("favoritesAndNotes/collection") || location.contains("favorites/collection")) {
            return manager.getFavoritesCount() + manager.getNotesCount();
        } else if (location.contains("favoritesOnly/collection")) {
            return manager.getFavoritesCount();
        } else if (location.contains("notesOnly/collection")) {
            return manager.getNotesCount();
        }
        return 0;
    }
}
