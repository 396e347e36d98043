/*
 * Feeds an expandable list, with menu sections as the groups and their shortcut items as the
 * children, and builds every row fresh from layout resources each time one is requested. The
 * constructor copies the given sections into a Vector, which add and clear then change, and group
 * and child lookups index straight into it. Each child row gets an icon from its image file name
 * and a badge from one of three sources: the unread news count, an update-directory check or the
 * favorites and notes counts. It is drawn pressed when it matches the stored selection. The unread
 * count and the selection are read only when rows are built, so they must be set before the list
 * redraws.
 */
package com.meldavo.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.packagemanager.PackageManager;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class MenuAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<MenuSection> menus;
	public static final int TYPE_SECTION_HEADER = 0;
	/**
	 * Count shown on rows styled "news": 0 hides their badge, and 100 or more is shown as "99+".
	 */
	private int unreaditems = 0;
	/**
	 * Group and child index of the row to draw pressed; -1 matches no row, because list positions
	 * are never negative.
	 */
	private int selectedGroupPosition=-1;
	private int selectedChildPosition=-1;

	public MenuAdapter(Context context, List<MenuSection> menus) {
		this.context = context;
		// Copying into a Vector means add and clear change the adapter's own list and leave the
		// caller's list untouched.
		this.menus = new Vector<MenuSection>(menus);
	}
	
	/**
	 * Only stores the value; rows already on screen keep the old badge until the list asks for
	 * them again.
	 */
	public void setUnreadEventNewsitems(int unreaditems) {
		this.unreaditems = unreaditems;
	}

	/**
	 * Unlike clear, this does not call notifyDataSetChanged, so the caller must notify the list
	 * for the new section to appear.
	 */
	public void add(MenuSection menu) {
		menus.add(menu);		
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {		
		MenuSection menuSection = (MenuSection)getGroup(groupPosition);		
		// An out-of-range group or child position throws from List.get; nothing here checks
		// bounds.
		return menuSection.getMenuItems().get(childPosition);
	}

	/**
	 * All ids are 0 and hasStableIds returns false, so the list cannot tell rows apart by id.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {		
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		
		// A new view is inflated on every call and convertView is ignored, so a badge hidden on
		// one row can never carry over to another.
		final View view = View.inflate(context, R.layout.menu_item, null);
		
		ImageView menu_indicator =  (ImageView)view.findViewById(R.id.menu_indicator);
		
		StateListDrawable states = new StateListDrawable();
		
		// StateListDrawable uses the first state set that matches, so the pressed colour must be
		// added before the empty set, which matches every state.
		states.addState(new int[] { android.R.attr.state_pressed },
		    	new ColorDrawable(CurrentEventConfigurationProvider.getEventPrimaryColor()));
		     states.addState(new int[] {},
		    		 context.getResources().getDrawable(android.R.color.transparent));
		     
		     menu_indicator.setBackgroundDrawable(states);
		
		// The cast assumes each child of a section is a MenuShortcutItem; anything else throws
		// ClassCastException.
		MenuShortcutItem menuItem = (MenuShortcutItem)getChild(groupPosition, childPosition);
		
		String title = LocalizationManager.getString(menuItem.getTitle());
		String location = menuItem.getLocation();
		String style = menuItem.getStyle();
		String image_normal  = menuItem.getNormalImageFile();		
		Drawable menuItemImage = null;
		
		try{
			// Finds the drawable id by reflection on R.drawable: "home.png" becomes the field name
			// "home". A missing field or a null file name lands in the catch, and the row is then
			// drawn with no icon.
			int image_norm = R.drawable.class.getField(image_normal.replace(".png", "")).getInt(null);				
			menuItemImage = context.getResources().getDrawable(image_norm);
			// Every icon except icon.png is tinted with the theme attribute menu_icon_color;
			// SRC_IN keeps the icon's shape and replaces its colours.
			if (!image_normal.equals("icon.png"))
			{					
				TypedValue typedValue = new TypedValue();
				Resources.Theme theme = context.getTheme();
				theme.resolveAttribute(R.attr.menu_icon_color, typedValue, true);

				int color = typedValue.data;
				menuItemImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	
		// Example: 7 unread gives "7", 150 gives "99+". Any other case clears the text, so the
		// empty-badge check further down hides it.
		if(style.equals("news") && unreaditems > 0) {			
			String badgeText = unreaditems < 100 ? Integer.toString(unreaditems) : "99+";			
			((TextView)view.findViewById(R.id.badgeText)).setText(badgeText);			
		}else {
			((TextView)view.findViewById(R.id.badgeText)).setText(null);
		}
		
		// A location containing "update" shows "1" when the current event's android_data update
		// directory exists, and otherwise hides the badge.
		if(location.contains("update")) {
			
			File f = PackageManager.getInstance().getSubpackageUpdateDirectory(EventsManager.getInstance().getCurrentEvent().getIdentifier(), "android_data");

            if(f != null)
            {
            	if(f.exists() && f.isDirectory()) {
            		((TextView)view.findViewById(R.id.badgeText)).setText("1");
            	}else {
            		((TextView)view.findViewById(R.id.badgeText)).setVisibility(View.GONE);
            	}
            }else {
            	((TextView)view.findViewById(R.id.badgeText)).setVisibility(View.GONE);
            }		
		}
		
		if(style.equals("badge")) {
			if(style.equals("badge"))  {
				
				// Location substrings are tested in this order. Example: 3 favorites and 2 notes
				// give "5" for the combined collection, and 100 or more gives "99+".
				if(location.contains("favoritesAndNotes/collection") || location.contains("favorites/collection")) {
					
					int favoritesAndnotesitems = FavoritesAndNotesManager.getInstance(context).getFavoritesCount() + FavoritesAndNotesManager.getInstance(context).getNotesCount();
					
					if(favoritesAndnotesitems>0) {
						((TextView)view.findViewById(R.id.badgeText)).setText(favoritesAndnotesitems <=99 ? Integer.toString(favoritesAndnotesitems) : "99+");
					}
					else {
						((TextView)view.findViewById(R.id.badgeText)).setVisibility(View.GONE);
					}
				}
				else if(location.contains("favoritesOnly/collection")) {
					
					int favoriteitems = FavoritesAndNotesManager.getInstance(context).getFavoritesCount();
					
					if(favoriteitems>0) {
						((TextView)view.findViewById(R.id.badgeText)).setText(favoriteitems <=99 ? Integer.toString(favoriteitems) : "99+");
					}
					else {
						((TextView)view.findViewById(R.id.badgeText)).setVisibility(View.GONE);
					}
				}
				else if(location.contains("notesOnly/collection")) {
					
					int notesitems = FavoritesAndNotesManager.getInstance(context).getNotesCount();
					
					if(notesitems>0) {
						((TextView)view.findViewById(R.id.badgeText)).setText(notesitems <=99 ? Integer.toString(notesitems) : "99+");
					}
					else {
						((TextView)view.findViewById(R.id.badgeText)).setVisibility(View.GONE);
					}
				}				
			}
		}
		
		// An empty badge draws nothing
		if(((TextView)view.findViewById(R.id.badgeText)).length() == 0) {
			((TextView)view.findViewById(R.id.badgeText)).setVisibility(View.GONE);
		}

		((TextView)view.findViewById(android.R.id.title)).setText(title);
		((TextView)view.findViewById(android.R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		((ImageView)view.findViewById(R.id.flag)).setImageDrawable(menuItemImage);
		// The tags let code that holds only the view recover which group and child it shows.
		view.setTag(R.id.groupPosition, Integer.valueOf(groupPosition));
		view.setTag(R.id.childPosition, Integer.valueOf(childPosition));
		
		// Posting through a Handler delays setPressed until after the current message, when the
		// view has been handed back to the list. The Handler binds to the calling thread's Looper,
		// so this must run on a looper thread such as the UI thread.
		if( this.selectedGroupPosition==groupPosition && this.selectedChildPosition==childPosition ) {	
				new Handler().post(new Runnable() {
		     @Override
		         public void run() {
		             view.setPressed(true);
		         }
		     });
		}
		 
		
		return view;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {		
		// Counts the same list that getChild indexes, so the two stay in step.
		return ((MenuSection)getGroup(groupPosition)).getMenuItems().size();
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {		
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {		
		return 0;
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		return menus.get(groupPosition);		
	}

	@Override
	public int getGroupCount() {
		return menus==null ? 0 : menus.size();	
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {	
		
		View view = View.inflate(context, R.layout.menu_header, null);		
		final MenuSection menuSection = (MenuSection)getGroup(groupPosition);
		
		boolean headerVisible = menuSection.isHeaderVisible();
		String title = menuSection.getTitle();
			
		// The header is shown only when the section marks it visible and its title is non-empty.
		// Otherwise both the view and its layout are GONE, and the section's items appear with no
		// heading.
		if (headerVisible && !TextUtils.isEmpty(title) )
		{
			TextView textview = (TextView)view.findViewById(android.R.id.title);
			textview.setGravity(Gravity.CENTER_VERTICAL);
			textview.setText(LocalizationManager.getString(title));
			// The header is disabled and not focusable, so only the items respond to touch and
			// focus.
			view.setEnabled(false);    
			view.setFocusable(false);			
			view.findViewById(R.id.menuHeaderLayout).setVisibility(View.VISIBLE);

			view.setVisibility(View.VISIBLE);
			
			ImageView groupIndicatorImageView = (ImageView)view.findViewById(R.id.groupIndicator);			
			// The indicator follows the isExpanded flag passed in, so it changes each time the
			// list rebuilds the header.
			groupIndicatorImageView.setImageResource(isExpanded ? R.drawable.navigation_collapse : R.drawable.navigation_expand);
			
		}
		else
		{
			view.findViewById(R.id.menuHeaderLayout).setVisibility(View.GONE);
			view.setVisibility(View.GONE);
		}
		
		return view;		
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {		
		return true;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
	
	public void clear() {		
		if (menus != null) {
			menus.clear();
		}
		// Notifies even when menus is null, so the list still redraws.
		notifyDataSetChanged();
	}

	/**
	 * Only stores the positions; the pressed look shows when getChildView next builds that row.
	 */
	public void setSelected(int selectedGroup, int selectedChild) {
		selectedGroupPosition = selectedGroup;
		selectedChildPosition = selectedChild;
	}

	public int getSelectedGroupPosition() {
		return selectedGroupPosition;
	}

	public int getSelectedChildPosition() {
		return selectedChildPosition;
	}
	
}
