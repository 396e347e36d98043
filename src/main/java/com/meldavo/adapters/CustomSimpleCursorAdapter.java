/*
 * Binds database cursor rows to list-row views, and decorates each row with optional parts: a
 * section header, a favorite toggle, a thumbnail or file-type icon, a track colour strip, a booth
 * location line, and note and attachment markers. getView runs the base binding, then a fixed
 * chain of configure methods that each look up their child view and return quietly when the layout
 * lacks it. Cursor column indexes are cached by setDisplaySection, which changeCursor calls again,
 * so every configure step reads columns by index instead of by name. Tapping the favorite
 * indicator or icon toggles the item in favorites, updates reminders, sync, shortcuts and
 * analytics, and then rebinds the list.
 */
package com.meldavo.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.MainActivity;
import com.meldavo.ngn.services.SyncMyplanService;
import com.meldavo.service.LoadImageManager;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.ImageServiceActivityComponent;
import com.meldavo.utils.ImageServiceAdapterComponent;
import com.meldavo.widget.TextRotated;

import java.util.Hashtable;

/**
 * SimpleCursorAdapter to be used by MEGLists to populate rows with information from cursors
 * 
 */
public class CustomSimpleCursorAdapter extends MegCursorAdapter implements View.OnClickListener, MEGAdapter 
{	
	/**
	 * Used for resources, manager singletons and the empty fallback view in getView.
	 */
	private Context mContext;
	private boolean cellSwipeEnabled;
	private boolean isFavoritesAdapter;
	protected Handler mHandler;
	
	/**
	 * Package-visible flags read during binding; isDocument decides between the file-type icon and
	 * the thumbnail path.
	 */
	boolean isTrackListItem;
	boolean isLocationListItem;
	boolean isDocument;
	private boolean displaySection;
	
	/**
	 * Shown only on the row at position 0, and only when no column value produced a header for
	 * that row.
	 */
	private String sectionName; // value used when no section column is selected (section column name = null)
	/**
	 * Holds the raw section column value of the row bound most recently.
	 */
	private String sectionValue;
	/**
	 * Index -1 means no usable section column; set by setDisplaySection from sectionColumnName.
	 */
	private int sectionColumnIndex = -1;
	private String sectionColumnName;
	private int thumbImageColumnIndex = -1;
	private int documentsColumnIndex = -1;
	private String imageUrlColumn = EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
	private boolean displayRowBottom = false;
	private long scrollSectionInMillis;
	/**
	 * These two stay 0 until setDisplaySection runs, and configureTrack only treats indexes
	 * greater than 0 as present, so the track strip is hidden until then.
	 */
	private int trackColorColumnIndex;
	private int trackNameColumnIndex;
	private ImageServiceActivityComponent activityComponent;
	private int defaultIconResourceId;
	/**
	 * Thumbnail cache keyed by image URL, used only when no adapterComponent is attached; entries
	 * are never evicted here.
	 */
	protected Hashtable<String, BitmapDrawable> bitmapdrawableTable;
	/**
	 * When set, image loading and caching go through this component instead of
	 * bitmapdrawableTable.
	 */
	protected ImageServiceAdapterComponent adapterComponent;
	boolean isStarInListEnabled;
	private ImageLoader imageLoader;
	private OnViewListener onViewListener;
	
	/**
	 * Callback run at the end of getView, after all configure steps, so a listener sees the fully
	 * decorated row.
	 */
	public interface OnViewListener {
		void onGetView(int position, View view);
	}
	
	public void setOnViewListener(OnViewListener onViewListener) {
		this.onViewListener = onViewListener;
	}

	public OnViewListener getOnViewListener() {
		return this.onViewListener;
	}
	
	/**
	 * Reads the favorite on/off drawables from the current theme; an attribute the theme lacks
	 * gives resource id 0. The array is recycled straight away because TypedArray instances are
	 * pooled.
	 */
	public CustomSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
	{
		super(context, layout, c, from, to, 0);
		mContext = context;
		bitmapdrawableTable = new Hashtable<String, BitmapDrawable>();
		// Main-looper handler passed to LoadImageManager so image work can post back to the UI
		// thread.
		mHandler = new Handler(context.getMainLooper());
		TypedArray a = context.getTheme().obtainStyledAttributes(R.styleable.MEGAppList);
		myplanOnDrawableResource = a.getResourceId(R.styleable.MEGAppList_listMyplanIconOn, 0);
		myplanOffDrawableResource = a.getResourceId(R.styleable.MEGAppList_listMyplanIconOff, 0);
		a.recycle();
	}
	
	/** overrides {@link android.widget.CursorAdapter#getItemId(int)}
	 * wrapping the lookup in a try-catch; returns 0 if the lookup fails */
	@Override
	public long getItemId(int position)
	{
		// 0 is returned when the base lookup throws, for example when the cursor cannot move to
		// the position.
		long id = 0;
		try
		{
			id = super.getItemId(position);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return id;
	}
	
	@Override
	public void initFrom(ContentValues cursorValues, Hashtable<String, Object> instanceObjects)
	{
	}
	
	/**
	 * Shared across getView calls; it only holds the row currently being built.
	 */
	private View view;
	
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		try 
		{
			// The base adapter inflates or recycles the row and fills the from/to columns; the
			// configure steps below then adjust that row.
			view  = super.getView(position, convertView, parent);
			// Each step looks up its own child view and does nothing when the layout lacks it, so
			// one method serves several row layouts.
			configureSectionForItem(view, position);
			configureTitleForItem(view);
			// This step also sets the click listener and position tag on the icon and favorite
			// indicator that onClick depends on.
			configureMyPlanForItem(view, position);
			// Documents get a tinted file-type icon only when the event enables it; every other
			// row, including documents when it is disabled, takes the thumbnail path.
			if (getIsDocument() && CurrentEventConfigurationProvider.isDocumentListIconsEnabled())
				configureIconImageForDocument(view, position);
			else 
				configureIconImageForItem(view, position);
			if (getIsLocationListItem())
				configureLocationListIconForItem(view);
			configureTrackListBackgroundForItem(view);
			configureTrack(view, position);
			configureRowBottom(view, position);			
			configureNote(view, position);
			configureAttachments(view, position);
			if (onViewListener != null) {
				onViewListener.onGetView(position, view);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// Any failure in binding, such as a bad track colour string, replaces the row with an
			// empty View so the list keeps drawing.
			view = new View(mContext);
		}
		return view;
		
	}
	
	/**
	 * The adapter is never split into sub-adapters, so every item index maps to this adapter and
	 * positions pass through unchanged.
	 */
	@Override
	public MEGAdapter getAdapterWithItemIndex(int ItemIndex)
	{
		return this;
	}
	
	@Override
	public int decodeAdapterIndex(int adapterPosition)
	{
		return adapterPosition;
	}

	@Override
	public String getTitle()
	{
		return null;
	}
	
	/**
	 * The component is created once; later calls only update the list view and header count that
	 * it uses to map positions to visible rows.
	 */
	@Override
	public void setImageServiceComponents(AdapterView<?> listView, ImageServiceActivityComponent activityImpl, int headerSize) 
	{
		activityComponent = activityImpl;
		
		if (activityImpl != null)
		{
			if (adapterComponent == null)
				adapterComponent = new ImageServiceAdapterComponent(activityImpl, listView, R.id.icon, defaultIconResourceId, headerSize);
			else
				adapterComponent.setTopViews(headerSize, listView);
		}
	}
	
	/**
	 * A new cursor may order its columns differently, so all cached column indexes are rebuilt
	 * from the stored section settings.
	 */
	@Override
	public void changeCursor(Cursor c)
	{
		super.changeCursor(c);
		setDisplaySection(displaySection, sectionColumnName);
	}	
	
	private int myplanOnDrawableResource;
	
	private int myplanOffDrawableResource;


	/**
	 * Toggles the favorite state of the row whose position configureMyPlanForItem stored in the
	 * tag of the tapped icon or indicator.
	 */
	public void onClick(View v)
	{
		switch (v.getId()) 
		{			
			case R.id.icon:
			case R.id.myplanIndicator:
			{
				// Null when the view was never bound with a position tag; the toggle is then
				// skipped.
				Integer pos = (Integer) v.getTag();
				if (getQueryProvider() != null && getQueryProvider().entity != null && pos != null)
				{
					// getItem moves the cursor to the tapped row, so the UUID read below belongs
					// to that row.
					Cursor c = (Cursor) getItem(pos);
					if (c != null && c.getCount() > 0)
					{
						try
						{
							String uuid = c.getString(c.getColumnIndex(EntityColumns.UUID));
							// The current stored state decides the direction: a favorited item
							// gets removed, any other gets added.
							boolean isFavorited = FavoritesAndNotesManager.getInstance(mContext).itemIsInFavorites(getQueryProvider().entity, uuid);

							// set the icon state immediately
							ImageView iv = (ImageView) ((ViewGroup) v.getParent()).findViewById(R.id.myplanIndicator);
							// The icon flips before the database change so the tap shows at once;
							// notifyDataSetChanged later redraws it from the stored state.
							setMyPlanIcon(iv, !isFavorited);

							String[] uri = DatabaseUtils.getContentUri(getQueryProvider().entity).toString().split("/");

							String logEventFormat = "%s|meglink://%s/%s";

							LoggingUtils.logInAnalytics(mContext.getApplicationContext(), String.format(logEventFormat, !isFavorited ? "added_to_favorites" : "removed_from_favorites", uri[uri.length-1], uuid));
							
							if(isFavorited == false) {
								LoggingUtils.logEventInGA("List view", "Add to favorites", "("+getQueryProvider().entity+"):" + uuid);//Log List View for Google Analytics
							} else {
								LoggingUtils.logEventInGA("List view", "Remove from favorites", "("+getQueryProvider().entity+"):" + uuid);//Log List View for Google Analytics
							}
							
							// The two branches below are exclusive because isFavorited is read
							// once and not re-read after the change.
							if(!isFavorited)
							{
								FavoritesAndNotesManager.getInstance(mContext).addItemToFavorites(getQueryProvider().entity, uuid);
								
								//Check if reminders are on and apply immediately
								
								boolean isReminder_enabled = SessionReminderManager.getInstance(mContext).isSessionRemindersEnabled();
								
								// Reminders apply only when the entity alias name contains the
								// SESSION alias name and reminders are enabled in settings.
								boolean isSessionFavourite = getQueryProvider().entity.toString().contains(DatabaseEntityHelper.DatabaseEntityAliases.SESSION.toString());						
								
								if(isSessionFavourite == true && isReminder_enabled == true) {
									
									SessionReminderManager.getInstance(mContext).createSessionReminders(uuid);
								}
								
							}
							
							// Removal mirrors the add path, deleting the session reminder under
							// the same two conditions.
							if(isFavorited)
							{
								FavoritesAndNotesManager.getInstance(mContext).removeItemFromFavorites(getQueryProvider().entity, uuid);
								
								boolean isReminder_enabled = SessionReminderManager.getInstance(mContext).isSessionRemindersEnabled();
								
								boolean isSessionFavourite = getQueryProvider().entity.toString().contains(DatabaseEntityHelper.DatabaseEntityAliases.SESSION.toString());
								
								if(isSessionFavourite == true && isReminder_enabled == true) {
									SessionReminderManager.getInstance(mContext).deleteSessionReminder(uuid);	
								}
								
							}

							// NGN synchronisation
							SyncMyplanService.executePostMyPlanIfLoggedIn(mContext);

							// refresh the shortcuts
							MainActivity.refreshShortcutsBarFavoritesOnly(mContext);
							// Three refresh calls run so each shortcut bar variant reflects the
							// change.
							MainActivity.refreshShortcutsBarFavoritesAndNotes(mContext);
							MainActivity.refreshShortcutsBarFavorites(mContext);
							// Rebinding every visible row redraws the indicators from the stored
							// favorites state.
							notifyDataSetChanged();
							
							// broadcast the favorites change
							FragmentUtils.sendFavoritesBroadcast(mContext);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

					}
				}
				break;
			}
			default: 
			{
				break;
			}
		}
	}
				
	/**
	 * Only BOOTH rows get a bottom line; for any other entity the view stays hidden.
	 */
	private void configureRowBottom(View view, int position)
	{
		if (displayRowBottom)
		{
			final Cursor c = (Cursor) getItem(position);
			TextView rowBottomTextView = (TextView) view.findViewById(R.id.rowBottom);
			if (rowBottomTextView != null)
			{
				// Hidden first so a recycled row keeps no text from an earlier item; it is shown
				// again only when text is built.
				rowBottomTextView.setVisibility(View.GONE);
				DatabaseEntityHelper.DatabaseEntityAliases alias = getQueryProvider().entity;
				switch (alias)
				{
					case BOOTH: 
					{
						String boothUuid = c.getString(c.getColumnIndex(EntityColumns.UUID));
						String[] projection = {EntityColumns._ID, EntityColumns.BOOTH_NUMBER, EntityColumns.BOOTH_LOCATION.LOCATION, EntityColumns.BOOTH_LOCATION.ANNOTATION};
						// First query joins the booth to its location link; the second reads that
						// location's first row to get its title.
						ContentValues booth = DBQueriesProvider.getBoothLocationQuery(mContext, boothUuid, EntityColumns.BOOTH_LOCATION.BOOTH, projection).toContentValues(mContext);
						if (booth != null)
						{
							String boothNumber = booth.getAsString(EntityColumns.BOOTH_NUMBER);
							String locationUuid = booth.getAsString(EntityColumns.BOOTH_LOCATION.LOCATION);
							ContentValues location = DBQueriesProvider.getLocationFirstRowQuery(mContext, locationUuid, EntityColumns.UUID, false).toContentValues(mContext);
							if (location != null)
							{
								String locationTitle = location.getAsString(EntityColumns.ROW_TOP);
								StringBuilder buildResult = new StringBuilder();
								
								// Worked example: title "Hall A" with booth "12" gives "Hall A /
								// 12"; only the title gives "Hall A"; only the number gives "12".
								if (locationTitle != null && !TextUtils.isEmpty(locationTitle))
									buildResult.append(locationTitle);
								
								if (boothNumber != null && !TextUtils.isEmpty(boothNumber))
								{
									if (!TextUtils.isEmpty(locationTitle))
										buildResult.append(" / ").append(boothNumber);
									else
										buildResult.append(boothNumber);
								}
								
								if (buildResult.length() > 0)
								{									
									rowBottomTextView.setText(buildResult.toString());
									rowBottomTextView.setVisibility(View.VISIBLE);
									// The entity, the booth values and the booth UUID are stored
									// as tags on the text view, where other code can read them
									// without querying again.
									rowBottomTextView.setTag(R.id.end, getQueryProvider().entity);
									rowBottomTextView.setTag(R.id.booth_type, booth);
									rowBottomTextView.setTag(R.id.title, c.getString(c.getColumnIndex(EntityColumns.UUID)));
								}
							}
						}
						break;
					}
					default: break;
				}
			}
		}
	}
	
	private void configureLocationListIconForItem(View view) 
	{
	    ImageView location_image = (ImageView)view.findViewById(R.id.location_image);
	    if (null != location_image) 
	    {
	        // Location icons are tinted with the event's primary colour.
	        location_image.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
	    }
	}
	
	private void configureTrackListBackgroundForItem(View view) 
	{
	    View trackListItem = view.findViewById(R.id.track_list_item);
	    if (null != trackListItem) 
	    {
	    	trackListItem.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
	    }
	}
	
	/**
	 * The attachment marker shows only when the documents column exists and holds a non-empty
	 * value for the row.
	 */
	private void configureAttachments(View view, int position)
	{
		ImageView attachmentIndicator = (ImageView) view.findViewById(R.id.attachment_indicator);
	    if (attachmentIndicator != null) 
	    {
	    	attachmentIndicator.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
	    	if (documentsColumnIndex >= 0)
	    	{
	    		final Cursor c = (Cursor) getItem(position);
		    	String documents = c.getString(documentsColumnIndex);
		    	if (!TextUtils.isEmpty(documents))
		    		attachmentIndicator.setVisibility(View.VISIBLE);
		    	else
		    		attachmentIndicator.setVisibility(View.GONE);
	    	}
	    	else
	    		attachmentIndicator.setVisibility(View.GONE);
	    }
	}
	
	/**
	 * The note marker follows the stored notes state for the row's entity and UUID; when the
	 * entity is null its visibility is left as it was.
	 */
	private void configureNote(View view, int position) {
	    ImageView noteIndicator = (ImageView) view.findViewById(R.id.note_indicator);
	    if (null != noteIndicator) 
	    {
		    noteIndicator.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
		    final Cursor c = (Cursor) getItem(position);
			String uuid = c.getString(c.getColumnIndex(EntityColumns.UUID));
			DatabaseEntityHelper.DatabaseEntityAliases entity = getQueryProvider().entity;
			
			if (entity != null)
			{
				if (FavoritesAndNotesManager.getInstance(this.mContext).objectHasNote(entity, uuid))
					noteIndicator.setVisibility(View.VISIBLE);
				else
					noteIndicator.setVisibility(View.GONE);
			}    	
	    }
	}
	
	/**
	 * Colours the track strip from the row's track colour and puts the track name on it; the strip
	 * is hidden unless both columns were found.
	 */
	private void configureTrack(View view, int position)
	{
		View track = view.findViewById(R.id.trackColor);
		if (track != null)
		{
			final Cursor c = (Cursor) getItem(position);
			String trackColor = null;
			// Column index 0 counts as absent here, unlike the >= 0 checks used for other columns.
			if (trackColorColumnIndex > 0)
			{
				trackColor = c.getString(trackColorColumnIndex);
				if (TextUtils.isEmpty(trackColor))
				{
					track.setVisibility(View.GONE);
				}
				else
				{
					track.setVisibility(View.VISIBLE);
					// The colour column holds a decimal integer used directly as an ARGB colour; a
					// non-numeric value throws, and getView then replaces the row.
					int color = Integer.parseInt(trackColor);
					track.setBackgroundColor(color);
				}
			}
			
			if (trackNameColumnIndex > 0)
			{
				String trackName = c.getString(trackNameColumnIndex);
				if (TextUtils.isEmpty(trackName))
					trackName = "";
				if (track instanceof TextRotated)
				{
					// A rotated label is given text only when a colour was read, so its text
					// colour can be chosen to contrast with that background.
					if (trackColor != null)
						((TextRotated)track).setText(trackName, ColorUtils.getMatchingForegroundColorForBackgroundColor(trackColor));
				}
				else if (track instanceof TextView)
				{
					((TextView)track).setText(trackName);
				}
			}
			
			// Runs last so it overrides the visible state set above when either column is missing.
			if (trackNameColumnIndex <= 0 || trackColorColumnIndex <= 0)
				track.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Maps the document's file type to a built-in icon tinted in the primary colour; a type that
	 * is not recognised, or missing, hides the icon.
	 */
	private void configureIconImageForDocument(View view, int position) 
	{
		// get the icon image view
	    ImageView icon = (ImageView) view.findViewById(R.id.icon);
	    
	    if (icon != null) 
	    {   
	    	final Cursor c = (Cursor) getItem(position);
	    	
    		// Column index is looked up by name on every bind because no index for FILETYPE is
    		// cached.
    		String filetype = c.getString(getCursor().getColumnIndex(EntityColumns.FILETYPE));
    		if (filetype != null)
    		{
    			int image = 0;
    			if (filetype.equals("pdf"))
    			{
    				image = R.drawable.menu_icons_pdf;
    			}
    			else if (filetype.equals("video"))
    			{
    				image = R.drawable.menu_icons_video;
    			}
    			else if (filetype.equals("image"))
    			{
    				image = R.drawable.menu_icons_image;
    			}
    			else if (filetype.equals("audio"))
    			{
    				image = R.drawable.menu_icons_audio;
    			}
    			
    			if (image != 0)
    			{
		    		icon.setVisibility(View.VISIBLE);
		    		// SRC_IN keeps the drawable's shape and fills it with the event colour.
		    		icon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
		    		icon.setImageResource(image);
    			}
	    		else
	    		{
	    			icon.setVisibility(View.GONE);
	    		}
    		}
    		else
    		{
    			icon.setVisibility(View.GONE);
    		}
	    }
	}
	
	private void configureIconImageForItem(View view, int position) 
	{
		// get the icon image view
	    ImageView icon = (ImageView) view.findViewById(R.id.icon);
	    
	    if (icon != null) 
	    {   
	    	// Without an image column, the default icon shows only when a positive resource id was
	    	// set; otherwise the icon is left as bound.
	    	if (thumbImageColumnIndex >= 0)
	    	{
	    		final Cursor c = (Cursor) getItem(position);
		    	String imageUrl = c.getString(thumbImageColumnIndex);
	    		
	        	if(adapterComponent != null) 
	        	{	        		
	        		// Returns false on a cache miss; the request is queued by position so the
	        		// image can be put into the row once loaded.
	        		boolean applied = adapterComponent.applyCachedImage(imageUrl, view);
	        		
	        		if(!applied)
	        		{
	        			// request image from service, image will be added to imageView when loaded	
	    	    		adapterComponent.addManagedImageRequest(imageUrl, position);
	        		}
	        	} 
	        	else 
	        	{        	
	        		BitmapDrawable bitmapDrawable = null;
	            	
	            	// An empty URL skips the cache lookup and goes straight to loading.
	            	if(!TextUtils.isEmpty(imageUrl)) {            		
	            		bitmapDrawable = bitmapdrawableTable.get(imageUrl);
	            		
	            	} 		
	            	
	            	if(bitmapDrawable == null) 
	            	{ 
	            		// not cached yet, load it now
						Bitmap myICON = LoadImageManager.loadImage(mContext, imageUrl, mHandler, 0, true);
	    				
	    				if(myICON != null) 
	    				{   					
	    					bitmapDrawable = new BitmapDrawable(myICON);	    
	    					
	    					bitmapdrawableTable.put(imageUrl, bitmapDrawable);
	    					
	    				}
	            	}
	    			
	    			if (bitmapDrawable != null) 
	    			{
	    				//-> set image
	    				icon.setVisibility(View.VISIBLE);
	    				icon.setImageDrawable(bitmapDrawable);
	    			} 
	    			else 
	    			{
	    				//-> set default image
	    				icon.setImageResource(defaultIconResourceId);
	    			}	        		
	        		
	        	}
		    }
		    else if (defaultIconResourceId > 0)
		    {
		    	// no image column, show the default icon
		    	icon.setVisibility(View.VISIBLE);
		    	icon.setImageResource(defaultIconResourceId);
		    	
		    	
		    }
	    }
	}
	
	private void configureTitleForItem(View view) 
	{
		// get the title view
		TextView titleTextView = (TextView) view.findViewById(R.id.rowTitle);
		
		if (titleTextView != null) {		
			// Titles are always forced to black, overriding any colour in the row layout.
			titleTextView.setTextColor(mContext.getResources().getColor(android.R.color.black));
		}
	}
	
	/**
	 * Shows the favorite indicator only for entities that can be favorited and when the star is
	 * enabled for this list, and wires its taps to onClick.
	 */
	private void configureMyPlanForItem(View view, int position)
	{
		String app_type = EventsManager.getInstance().getAppType();
		ImageView myplanView = (ImageView) view.findViewById(R.id.myplanIndicator);
		ImageView myplanViewBackground = (ImageView) view.findViewById(R.id.myplanIndicatorBackground);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		if (getQueryProvider() != null && getQueryProvider().entity != null)
		{
			boolean canBeFavorited = FavoritesAndNotesManager.getInstance(mContext).entityCanBeAddedToFavorites(getQueryProvider().entity);
			if (myplanView != null) 
			{
				if (canBeFavorited)
				{
					if (!isStarInListEnabled()) 
					{
						myplanView.setVisibility(View.GONE);
						// The extra indicator background is toggled only when the app type equals
						// this specific string.
						if(app_type.equals("KMnew")) {
							myplanViewBackground.setVisibility(View.GONE);
						}
						// Returning early skips the listener and tag set-up, so taps on the icon
						// are not toggled by this adapter in this case.
						return;
					}
					final Cursor c = (Cursor) getItem(position);
					String uuid = c.getString(c.getColumnIndex(EntityColumns.UUID));
					myplanView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
					boolean isFavorited = FavoritesAndNotesManager.getInstance(mContext).itemIsInFavorites(getQueryProvider().entity, uuid); 
					myplanView.setVisibility(View.VISIBLE);
					if(app_type.equals("KMnew")) {
						myplanViewBackground.setVisibility(View.VISIBLE);
					}
					setMyPlanIcon(myplanView, isFavorited);
					// The position tag ties the view to the row, and it is refreshed on every bind
					// so recycled views point at their current row.
					icon.setOnClickListener(this);
					icon.setTag(position);
					myplanView.setOnClickListener(this);
					myplanView.setTag(position);
				}
				else
				{
					myplanView.setVisibility(View.GONE);
					if(app_type.equals("KMnew")) {
						myplanViewBackground.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	
	/**
	 * Method that configures the custom section for the item. If section should be 'displayed' (displaySection is set to true)
	 * and a valid sectionColumn is set (not null or empty) then the section will be populated from a specific column value. 
	 * If no section value applies to the item, the first item shows the sectionName field instead, if it is set.
	 * @param listItem
	 * @param position
	 */
	private void configureSectionForItem(View listItem, int position) 
	{
		// get the section view
	    View listCategory = listItem.findViewById(R.id.list_category_item);
	    // The header shows a column value only when it differs from the previous row's, so each
	    // group gets one header.
	    if (listCategory != null) 
	    {
	    	listCategory.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
	    	
	    	String category = null;
	    	
	    	// Needs all three: sections enabled, a column name set, and that column found in the
	    	// cursor.
	    	if(displaySection && !TextUtils.isEmpty(sectionColumnName) && sectionColumnIndex >= 0)
	    	{
	    		// The recommended column only marks membership, so a single localized header is
	    		// shown at the top instead of one per value.
	    		if(EntityColumns.SESSION.RECOMMENDED.equals(sectionColumnName))
	    		{
	    			// for recommended list we set the category in first position only
	    			if(position == 0) {
	    				category = LocalizationManager.getString("recommendation");
	    			}
	    		}
	    		else
	    		{
	    			final Cursor c = (Cursor) getItem(position);	
	    			// Read into a String before getItem(position - 1) runs, so moving the cursor
	    			// for the previous row cannot change it.
	    			category = c.getString(sectionColumnIndex);
	    			
	    			if(!TextUtils.isEmpty(category)) 
	    			{
	    				setSectionValue(category);
	    				category = convertSectionValue(category);
	    				
	    				String categoryPrev = "";
	    				
	    				// compare value with previous section to not show duplicate values
	    				if(position > 0) 
	    				{
	    	    			final Cursor c1 = (Cursor) getItem(position - 1);	
	    	    			categoryPrev = c1.getString(sectionColumnIndex);
	    	    			
	    	    			if(!TextUtils.isEmpty(categoryPrev)) 
	    	    			{
	    	    				categoryPrev = convertSectionValue(categoryPrev);
	    	    			}
	    				}
	    				
	    				// Worked example with values "A", "a", "B": position 0 shows "A", position
	    				// 1 matches the previous value ignoring case and is hidden, and position 2
	    				// shows "B".
	    				if((category).equalsIgnoreCase(categoryPrev)) 
	    				{
	    					category = null;
	    				}
	    			}
	    		}
	    	}
	    	
	    	
	    	// Also reached when sections are off, when there is no column value, or when the value
	    	// repeats the previous row.
	    	if(TextUtils.isEmpty(category))
	    	{
	    		// not set category for current item
	    		// but if sectionName is set show it to the first item
	    		if(!TextUtils.isEmpty(sectionName) && position == 0) 
	    		{
	    			listCategory.setVisibility(View.VISIBLE); 
		    		
		    		((TextView) listCategory.findViewById(android.R.id.text1)).setText(convertSectionValue(sectionName));
		    		((TextView) listCategory.findViewById(android.R.id.text1)).setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
	    		}
	    		else
	    		{
	    			listCategory.setVisibility(View.GONE); 
	    		}
	    	}
	    	else
	    	{
	    		listCategory.setVisibility(View.VISIBLE); 
	    		
	    		((TextView) listCategory.findViewById(android.R.id.text1)).setText(category);
	    		((TextView) listCategory.findViewById(android.R.id.text1)).setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
	    	}
	    	
	    }
	}
	
		
	/**
	 * Uses the theme drawables read in the constructor; a theme lacking them gives resource 0.
	 */
	private void setMyPlanIcon(ImageView v, boolean isMyPlan)
	{
		if (isMyPlan)
			v.setImageResource(myplanOnDrawableResource);
		else
			v.setImageResource(myplanOffDrawableResource);
	}

	/**
	 * When no cursor is set, every cached column index is reset to -1. With a cursor, a blank
	 * column name keeps the previous sectionColumnIndex. getColumnIndex returns -1 for absent
	 * columns, and the configure methods treat that as not present.
	 */
	public void setDisplaySection(boolean displaySection, String sectionColumnName)
	{
		// Settings are stored even without a cursor, so changeCursor can apply them once a cursor
		// arrives.
		this.displaySection = displaySection;
		this.sectionColumnName = sectionColumnName;
		if (getCursor() != null)
		{		
			//if column is empty than the section contains just a name
			if(displaySection && !TextUtils.isEmpty(sectionColumnName)) {
				sectionColumnIndex = getCursor().getColumnIndex(sectionColumnName);
			}
			
			// News rows take their thumbnail from a different URL column; every other entity uses
			// imageUrlColumn.
			if(getQueryProvider() != null && getQueryProvider().entity != null){
				if(getQueryProvider().entity.toString().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS.toString())){
					thumbImageColumnIndex = getCursor().getColumnIndex(EntityColumns.IMAGE_URL);
				}else{
					thumbImageColumnIndex = getCursor().getColumnIndex(imageUrlColumn);
				}
			}else{
				thumbImageColumnIndex = getCursor().getColumnIndex(imageUrlColumn);
			}
			
			documentsColumnIndex = getCursor().getColumnIndex(EntityColumns.DOCUMENTS);		
			// Track columns are found by these literal names, so a query must alias its columns to
			// them for the strip to show.
			trackColorColumnIndex = getCursor().getColumnIndex("trackColor");
			trackNameColumnIndex = getCursor().getColumnIndex("trackName");
		}
		else
		{
			sectionColumnIndex = -1;
			thumbImageColumnIndex = -1;
			documentsColumnIndex = -1;
			trackColorColumnIndex = -1;
			trackNameColumnIndex = -1;
		}
	}
	
	public void setIsDocument(boolean isDocument) {
		this.isDocument = isDocument;
	}
	
	public boolean getIsDocument() {
		return isDocument;
	}
	
	public void setIsLocationListItem(boolean isLocationListItem) {
	    this.isLocationListItem = isLocationListItem;
	}
	    
	public boolean getIsLocationListItem() {
	    return isLocationListItem;
    }

	public void setCellSwipeEnabled(boolean cellSwipeEnabled) {
		this.cellSwipeEnabled = cellSwipeEnabled;
	}
	
	public boolean isCellSwipeEnabled() {
		return this.cellSwipeEnabled;
	}
	
	public void setSectionValue(String section) {
		this.sectionValue = section;
	}
	
	public String getSectionValue() {
		return this.sectionValue;
	}
	
	public void setScrollSectionInMillis(long scrollSectionInMillis) {
		this.scrollSectionInMillis = scrollSectionInMillis;
	}
	
	public long getScrollSectionInMillis() {
		return this.scrollSectionInMillis;
	}

	public void setDisplayRowBottom(boolean displayRowBottom) {
		this.displayRowBottom = displayRowBottom;
	}

	public void setDefaultIconResourceId(int defaultIconResourceId) {
		this.defaultIconResourceId = defaultIconResourceId;		
	}
	
	public ImageServiceActivityComponent getActivityComponent() {
		return activityComponent;
	}

	/**
	 * Takes effect at the next setDisplaySection or changeCursor, when thumbImageColumnIndex is
	 * recomputed.
	 */
	public void setImageUrlColumn(String imageUrlColumn) {
		this.imageUrlColumn = imageUrlColumn;
	}
		
	/**
	 * Read by configureMyPlanForItem; when false the favorite indicator is hidden and no click
	 * listeners are set.
	 */
	public void setStarInListEnabled(boolean isStarInListEnabled) {
		this.isStarInListEnabled = isStarInListEnabled;
	}
	
	public boolean isStarInListEnabled() {
		return this.isStarInListEnabled;
	}

	/**
	 * Method to allow adapters to convert the section value before putting it on the list.
	 * Classes that extend this adapter should override this method.
	 * @param sectionValue
	 * @return the value to display
	 */
	public String convertSectionValue(String sectionValue) {
		// The value returned is also used for the duplicate check, so two raw values that convert
		// to the same text share one header.
		return sectionValue;
	}
	
	public void setIsFavoritesAdapter(boolean isFavoritesAdapter) {
		this.isFavoritesAdapter = isFavoritesAdapter;
	}
	
	public boolean isFavoritesAdapter() {
		return this.isFavoritesAdapter;
	}
	
	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}
	
	public ImageLoader getImageLoader() {
		return this.imageLoader;
	}
}
