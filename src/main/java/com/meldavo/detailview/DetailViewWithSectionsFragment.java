/*
 * Shows one database entity, named by a meglink that holds an alias and a uuid, as an expandable
 * list of sections, and builds an action bar menu that fits the entity's type. onCreateView fixes
 * the ordered list of section titles. onResume then restarts one loader for the entity's own row
 * (id 1000) and one loader per section, keyed by that section's position in the list.
 * onLoadFinished either stores the entity row and its contact details in fields, or wraps a
 * section cursor in an adapter placed at the section's group position; it then expands all groups
 * and rebuilds the menu. Menu items and their click handlers read the stored row and contact
 * details, so the items that need them appear only once the entity row has loaded. A receiver
 * registered in onResume and removed in onPause reloads the sections when a localization package
 * is installed or updated.
 */
package com.meldavo.detailview;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.meldavo.Constants;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.ContactDetailAdapter;
import com.meldavo.adapters.ContactDetailAdapter.ContactDetailItem;
import com.meldavo.adapters.DetailViewAdapter;
import com.meldavo.adapters.DetailViewWrapperExpandableListAdapter;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.Email;
import com.meldavo.database.Phone;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.database.generated.EntityColumns.ANNOTATION;
import com.meldavo.database.generated.EntityColumns.LOCATION;
import com.meldavo.detailview.sections.DescriptionInTextViewSectionAdapter;
import com.meldavo.detailview.sections.DescriptionInWebviewSectionAdapter;
import com.meldavo.detailview.sections.ImageSectionAdapter;
import com.meldavo.detailview.sections.ImageTitleSectionAdapter;
import com.meldavo.detailview.sections.SessionInfoSectionAdapter;
import com.meldavo.detailview.sections.TitleSectionAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.fragments.NoteFragment;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.map.MapParentViewFragment;
import com.meldavo.map.MapUtils;
import com.meldavo.map.NavigationUtils;
import com.meldavo.map.Vertex;
import com.meldavo.ngn.services.SyncMyplanService;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.Utils;

import java.util.Calendar;
import java.util.List;

/**
 * Acts as its own loader callback and its own group and child click listener, so loader ids,
 * section positions and adapter group indexes all share one numbering.
 */
public class DetailViewWithSectionsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnChildClickListener {

	/**
	 * Loader id for the entity's own row. It stays apart from the section loader ids, which are
	 * list indexes 0..n-1, as long as a detail view has fewer than 1000 sections.
	 */
	int LOAD_CURSOR_VALUES_FOR_ENTITY = 1000;

	/**
	 * Copy of the entity's first row, filled in onLoadFinished. It is null until then, and every
	 * menu builder and click handler that reads it checks for null first.
	 */
	private ContentValues contentValues;
	/**
	 * Contact data for the entity, or for a product's booth; it stays null until setContactDetails
	 * finds some.
	 */
	ContactDetail mContactDetails = null;
	String meglink;
	/**
	 * Navigation node uuid found by addMapNavigationMenu and used by navigationClickListener to
	 * build the navigation meglink.
	 */
	String mapNavigationDestinationNodeUuid;
	String uuid;

	/**
	 * Ordered section keys; each key's index is its loader id and its group position in
	 * detailViewAdapter.
	 */
	List<String> detailViewSectionTitlesList;

	DatabaseEntityAliases alias;
	DetailViewAdapter detailViewAdapter;
	DetailViewWrapperExpandableListAdapter wrapperAdapter;

	/**
	 * Group header view and list; expandSections opens every group on it after each load.
	 */
	DetailViewFloatingGroupExpandableListView listView;

	/**
	 * Held only to pass to the title and image-title section adapters; it is null until setTitle
	 * is called.
	 */
	private String title;
	
	/**
	 * Number of booth-location rows with an annotation, counted when the booth menu is built;
	 * navigationClickListener acts only when it is exactly 1.
	 */
	int locationCount = 0;
	
	// BroadcastReceiver to receive the Package
	// (specifically for android i18n) 'install' or 'update' broadcast
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both the action and the package name must match before the sections reload, so other
			// package broadcasts are ignored.
			if (intent.getAction().equals("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED")) {
				String eventPackageName = intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME");
				if (eventPackageName.equals("android_i18n")) {
					updateFragment();
				}
			}
		}
	};

	/**
	 * The empty constructor leaves meglink, uuid and alias null; restoreInstanceState below
	 * refills them from the saved bundle.
	 */
	public DetailViewWithSectionsFragment() {
	}

	/**
	 * Splits the meglink into the entity uuid and the alias that picks its table, section list and
	 * menu.
	 */
	public DetailViewWithSectionsFragment(String meglink) {
		this.meglink = meglink;
		uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
		alias = MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink(meglink);
	}

	/**
	 * Sets uuid and alias again from the same meglink, so they match what the constructor already
	 * derived.
	 */
	public static DetailViewWithSectionsFragment getInstance(String meglink) {
		DetailViewWithSectionsFragment fragment = new DetailViewWithSectionsFragment(meglink);
		fragment.uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
		fragment.alias = MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink(meglink);
		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Needs alias set, either from the meglink or from restored state, before the fragment
		// starts.
		LoggingUtils.logViewInGA("Detail view (" + alias.name() + "):" + uuid);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, and the view returned here becomes the fragment's root.
		View view = View.inflate(getActivity(), R.layout.detail_view_fragment, null);

		// Section keys come from the alias, such as a key list for a booth or a session.
		detailViewSectionTitlesList = DetailViewSectionManager.getDetailViewSectionTitlesList(alias);

		// Must run before any loader starts, because inserting at index 0 or 1 shifts the
		// positions that become loader ids.
		addImageOrTitleSection();

		detailViewAdapter = new DetailViewAdapter();
		// The wrapper is what the list view uses; section adapters are added to detailViewAdapter
		// as their loaders finish.
		wrapperAdapter = new DetailViewWrapperExpandableListAdapter(detailViewAdapter);

		listView = (DetailViewFloatingGroupExpandableListView) view.findViewById(R.id.detail_view_list);
		// A zero cache color hint stops a solid color from being drawn behind rows while
		// scrolling.
		listView.setCacheColorHint(0);
		listView.setAdapter(wrapperAdapter);
		listView.setFastScrollEnabled(true);
		listView.setOnChildClickListener(this);
		listView.setOnGroupClickListener(this);
		listView.setItemsCanFocus(false);
		return view;
	}

	@Override
	public void onResume() {

		// restartLoader discards any earlier result, so each resume reads the entity row again.
		getLoaderManager().restartLoader(LOAD_CURSOR_VALUES_FOR_ENTITY, null, this);

		// Clears the existing groups first, so sections coming back from the loaders do not stack
		// on the old ones.
		startLoadersForSections();

		// Paired with the unregister in onPause; unregistering a receiver that was never
		// registered makes Android throw.
		registerBroadcastReceivers();

		super.onResume();
	}

	@Override
	public void onPause() {
		unregisterBroadcastReceivers();
		super.onPause();
	}

	/**
	 * Builds a loader for an id from onResume. The parameter called position is that id: 1000
	 * queries the entity's row by UUID, and any other value is a section index.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int position, Bundle args) {

		CursorLoader loader = null;

		if (position == LOAD_CURSOR_VALUES_FOR_ENTITY) {
			loader = DBQueriesProvider.getFirstRowQueryForEntity(getActivity(), alias, EntityColumns.UUID, uuid, true).toCursorLoader(getActivity());
		} else {

			// Maps the id back to its section key; this works because startLoadersForSections used
			// the list index as the id.
			String section = detailViewSectionTitlesList.get(position);
			ListViewFragment.ListQueryProvider queryProvider = DetailViewSectionQueryFactory.getQueryForDetailViewSection(getActivity(), section, meglink);

			// A section with no query gets a null loader, and no adapter appears for it.
			if (queryProvider != null) {
				loader = DBQueriesProvider.getQueryForListQueryProvider(getActivity(), queryProvider, null, null).toCursorLoader(getActivity());
			}
		}

		return loader;
	}

	/**
	 * Routes a finished cursor by loader id. The entity row fills contentValues and then
	 * mContactDetails; a section cursor is wrapped in the adapter matching its key and placed at
	 * its position. An empty or null cursor adds nothing, but the groups are still expanded and
	 * the menu is rebuilt.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null && cursor.getCount() > 0) {

			int position = loader.getId();

			if (position == LOAD_CURSOR_VALUES_FOR_ENTITY) {

				// Moves to the first row so that the copy reads real values rather than a position
				// before the first row.
				if (cursor.moveToFirst()) {
					setContentValues(cursor);
					// Runs after setContentValues because the product branch reads the booth uuid
					// from contentValues.
					setContactDetails();
				}

			} else {
				String section = detailViewSectionTitlesList.get(position);
				// The heading is looked up by key, for example "tab_title_description" for the
				// description section.
				String sectionTitle = LocalizationManager.getString("tab_title_" + section);

				if (section.equalsIgnoreCase("image_title")) {

					addImageTitleSectionAdapterInDetailViewAdapter(cursor, section, position, sectionTitle);
				}

				else if (section.equalsIgnoreCase("image")) {

					addImageSectionAdapterInDetailViewAdapter(cursor, section, position, sectionTitle);
				}

				else if (section.equalsIgnoreCase("title")) {

					addTitleSectionAdapterInDetailViewAdapter(cursor, section, position, sectionTitle);
				}

				else if (section.equalsIgnoreCase("session_info")) {

					addSessionInfoSectionAdapterInDetailViewAdapter(cursor, section, position, sectionTitle);
				}

				else if (section.equalsIgnoreCase("description")) {

					// The flag is read when each load finishes, so a change takes effect on the
					// next reload.
					if (CurrentEventConfigurationProvider.isShowDescriptionInWebviewEnabled()) {

						addDescriptionInWebviewSectionAdapterInDetailViewAdapter(cursor, section, position, sectionTitle);
					} else {

						addDescriptionInTextViewSectionAdapterInDetailViewAdapter(cursor, section, position, sectionTitle);
					}

				}

				else if (section.equalsIgnoreCase("contact_details")) {

					addContactDetailsSectionAdapterInDetailViewAdapter(cursor, section, position, sectionTitle);
				}

				else {
					// Any key not matched above goes to the generic cursor adapter factory, which
					// may return null for unknown keys.
					addSimpleCursorSectionAdapterInDetailViewAdapter(cursor, section, position, sectionTitle);
				}
			}
		}

		// Expands every group present so far; sections that finish later are expanded when their
		// own load ends.
		expandSections();

		// Rebuilds the menu because items such as share, my plan and location depend on the row
		// that has just loaded.
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// DO NOT DO ANYTHING
	}

	/**
	 * Toggles the group itself. Returning true tells ExpandableListView the click is handled, so
	 * it does not toggle the group a second time.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		if (parent.isGroupExpanded(groupPosition)) {
			parent.collapseGroup(groupPosition);
		} else {
			parent.expandGroup(groupPosition);
		}
		return true;
	}

	/**
	 * Handles a tap on a section row. Contact rows act by contact type; cursor rows open the map,
	 * download a document, or open the row's own detail view via a meglink. The tap is always
	 * reported as handled.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

		MegCursorAdapter cursorAdapter = detailViewAdapter.getGroup(groupPosition);
		DatabaseEntityAliases entity = cursorAdapter.getDetailSectionEntity();
		ListViewFragment.ListQueryProvider queryProvider = cursorAdapter.getQueryProvider();

		// Contact detail items are not cursor rows, so they need their own handler rather than the
		// uuid read below.
		if (cursorAdapter instanceof ContactDetailAdapter) {
			contactDetailClickListener(entity, cursorAdapter, childPosition);
		} else {
			// The item is the adapter's cursor moved to the tapped row, so the column reads below
			// come from that row.
			Cursor cursor = (Cursor) cursorAdapter.getItem(childPosition);

			if (cursor != null) {
				String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));

				String annotationUuid;
				switch (entity) {
				
				// Booth locations never fall through to the meglink: with no annotation the tap
				// does nothing.
				case BOOTH_LOCATION:
					annotationUuid = cursor.getString(cursor.getColumnIndex(EntityColumns.BOOTH_LOCATION.ANNOTATION));
					if (!TextUtils.isEmpty(annotationUuid)) {
						MapUtils.showInMap(getActivity(), null, annotationUuid);
					}
					return true;
					
				case DOCUMENT:
					FragmentUtils.downloadDocument(getActivity(), uuid);
					return true;
				// A session location opens the map only when it has an annotation; otherwise it
				// breaks out and opens the location's detail view.
				case SESSION_LOCATION:
					annotationUuid = cursor.getString(cursor.getColumnIndex(EntityColumns.LOCATION.ANNOTATION));
					if (!TextUtils.isEmpty(annotationUuid)) {
						MapUtils.showInMap(getActivity(), null, annotationUuid);
						return true;
					}
					break;
				default:

					break;
				}
				String meglink = "meglink://" + entity.name() + "/" + uuid;
				FragmentLauncher.handleMeglink(getActivity(), null, meglink, childPosition, queryProvider);
			}
		}
		return true;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Picks the contact source by alias: more-tab entries and products use their own lookups, and
	 * every other alias uses its own uuid. With an empty uuid the field is left as it was.
	 */
	private void setContactDetails() {
		if (!TextUtils.isEmpty(uuid)) {
			if (alias.equals(DatabaseEntityAliases.MORE_TAB))
				mContactDetails = ContactDetail.getMoreTabContactDetails(getActivity(), uuid);
			else if (alias.equals(DatabaseEntityAliases.PRODUCT))
				// a product shows the contacts of its booth, as its contact section does
				mContactDetails = contentValues == null ? null : ContactDetail.getContactDetails(getActivity(), contentValues.getAsString(EntityColumns.PRODUCT.BOOTH));
			else
				mContactDetails = ContactDetail.getContactDetails(getActivity(), uuid);
		}
	}

	/**
	 * Starts a new ContentValues on each load, so values from an earlier row are not kept.
	 */
	private void setContentValues(Cursor cursor) {
		contentValues = new ContentValues();
		DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
	}

	/**
	 * Adds the header sections every detail view shows. A person gets "image_title" at index 0;
	 * any other alias gets "image" at 0 and "title" at 1. For example,
	 * ["description","contact_details"] becomes ["image","title","description","contact_details"].
	 * The contains checks stop a second onCreateView from inserting them twice.
	 */
	private void addImageOrTitleSection() {
		if (detailViewSectionTitlesList != null) {
			// Compares by enum name, ignoring case.
			if (alias.name().equalsIgnoreCase(DatabaseEntityAliases.PERSON.name())) {
				if (!detailViewSectionTitlesList.contains("image_title")) {
					detailViewSectionTitlesList.add(0, "image_title");
				}
			} else {
				if (!detailViewSectionTitlesList.contains("image")) {
					detailViewSectionTitlesList.add(0, "image");
				}

				if (!detailViewSectionTitlesList.contains("title")) {
					// Inserted at index 1 even when "image" was already in the list somewhere
					// else.
					detailViewSectionTitlesList.add(1, "title");
				}
			}
		}
	}

	/**
	 * Clears all groups and then restarts one loader per section, using its list index as the id.
	 */
	private void startLoadersForSections() {
		detailViewAdapter.clearAllChildAdapters();
		if (detailViewSectionTitlesList != null) {
			for (String sectionTitle : detailViewSectionTitlesList) {
				// indexOf returns the first match, so a key listed twice restarts only the loader
				// at its first index.
				int sectionPosition = detailViewSectionTitlesList.indexOf(sectionTitle);
				getLoaderManager().restartLoader(sectionPosition, null, this);
			}
		}
	}

	/**
	 * Walks the groups present now by index; group indexes follow the order of the adapter's
	 * groups.
	 */
	private void expandSections() {
		for (int i = 0; i < detailViewAdapter.getGroupCount(); i++) {
			listView.expandGroup(i);
		}
	}

	/**
	 * Called when a localization package arrives. It reloads the sections if the meglink is still
	 * accessible; otherwise it removes the top fragment, but only when that fragment is a detail
	 * view of this class.
	 */
	@Override
	public void updateFragment() {

		// Accessibility is checked again each time, because the package update may have changed
		// what the meglink can reach.
		boolean detailViewAccessible = DatabaseUtils.isMeglinkAccessible(getActivity(), meglink);
		if (detailViewAccessible) {

			try {
				startLoadersForSections();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// Only the fragment currently in the container is checked, and it is removed only when
			// it is this kind of fragment.
			BaseFragment lastFragment = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);

			if (lastFragment instanceof DetailViewWithSectionsFragment) {
				FragmentUtils.removeLastFragmentFromStack(getActivity());
			}
		}
	}

	/**
	 * Unlike the other section builders, this one passes the alias with the cursor, so the adapter
	 * can build its own contact item list.
	 */
	private void addContactDetailsSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int sectionPosition, String sectionTitle) {
		ContactDetailAdapter adapter = DetailViewSectionAdapterFactory.getContactDetailsSection(getActivity(), meglink);
		
		adapter.initContactDetails(cursor, alias);
		adapter.setDetailSectionTitle(sectionTitle);
		adapter.setDetailSection(section);
		// The entity is set to CONTACT_DETAIL, which onChildClick passes on to
		// contactDetailClickListener as its alias.
		adapter.setDetailSectionEntity(DatabaseEntityAliases.CONTACT_DETAIL);
		detailViewAdapter.addGroup(sectionPosition, adapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds the description section as a web view over the DESCRIPTION column.
	 */
	private void addDescriptionInWebviewSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int sectionPosition, String sectionTitle) {
		DescriptionInWebviewSectionAdapter adapter = DetailViewSectionAdapterFactory.getDescriptionInWebViewSectionAdapter(getActivity(),
				EntityColumns.DESCRIPTION);
		adapter.swapCursor(cursor);
		adapter.setDetailSectionTitle(sectionTitle);
		adapter.setDetailSection(section);
		detailViewAdapter.addGroup(sectionPosition, adapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds the description section as plain text over the DESCRIPTION column.
	 */
	private void addDescriptionInTextViewSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int sectionPosition, String sectionTitle) {
		DescriptionInTextViewSectionAdapter adapter = DetailViewSectionAdapterFactory.getDescriptionInTextViewSectionAdapter(getActivity(),
				EntityColumns.DESCRIPTION);
		adapter.swapCursor(cursor);
		adapter.setDetailSectionTitle(sectionTitle);
		adapter.setDetailSection(section);
		detailViewAdapter.addGroup(sectionPosition, adapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds the title section; it shares the same steps as the other section builders.
	 */
	private void addTitleSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int sectionPosition, String sectionTitle) {
		TitleSectionAdapter adapter = DetailViewSectionAdapterFactory.getTitleSection(getActivity(), meglink);
		adapter.swapCursor(cursor);
		// Passes the title stored by setTitle, which is null if setTitle was never called.
		adapter.setTitle(title);
		adapter.setDetailSectionTitle(sectionTitle);
		adapter.setDetailSection(section);
		detailViewAdapter.addGroup(sectionPosition, adapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds the session info section from the section cursor.
	 */
	private void addSessionInfoSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int sectionPosition, String sectionTitle) {
		SessionInfoSectionAdapter adapter = DetailViewSectionAdapterFactory.getSessionInfoSection(getActivity(), meglink);
		adapter.swapCursor(cursor);
		adapter.setDetailSectionTitle(sectionTitle);
		adapter.setDetailSection(section);
		detailViewAdapter.addGroup(sectionPosition, adapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds the image section from the section cursor.
	 */
	private void addImageSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int sectionPosition, String sectionTitle) {
		ImageSectionAdapter adapter = DetailViewSectionAdapterFactory.getImageSection(getActivity(), meglink);
		adapter.swapCursor(cursor);
		adapter.setDetailSectionTitle(sectionTitle);
		adapter.setDetailSection(section);
		detailViewAdapter.addGroup(sectionPosition, adapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds the image-title section used for persons, with the same title handling as the title
	 * section.
	 */
	private void addImageTitleSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int sectionPosition, String sectionTitle) {
		ImageTitleSectionAdapter adapter = DetailViewSectionAdapterFactory.getImageTitleSection(getActivity(), meglink);
		adapter.swapCursor(cursor);
		adapter.setTitle(title);
		adapter.setDetailSectionTitle(sectionTitle);
		adapter.setDetailSection(section);
		detailViewAdapter.addGroup(sectionPosition, adapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Generic builder for list sections such as related sessions or documents; the factory picks
	 * the adapter by section key and meglink.
	 */
	private void addSimpleCursorSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int sectionPosition, String sectionTitle) {
		MegCursorAdapter adapter = DetailViewSectionAdapterFactory.getDetailViewSectionAdapter(getActivity(), section, meglink);
		// A key with no adapter is skipped, so that section's group is never added.
		if (adapter != null) {
			adapter.changeCursor(cursor);
			adapter.setDetailSectionTitle(sectionTitle);
			adapter.setDetailSection(section);
			// Passes the adapter's own query provider back to it; onChildClick reads it later and
			// hands it to FragmentLauncher.
			adapter.setQueryProvider(adapter.getQueryProvider());
			detailViewAdapter.addGroup(sectionPosition, adapter);
			detailViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Acts on a tapped contact row by type. An address opens a geo URI, an email starts a send
	 * intent, a phone number opens the dialer, and a website opens an in-app web view. Here alias
	 * is the section entity passed in (CONTACT_DETAIL), while uuid is still the fragment's own
	 * entity.
	 */
	private void contactDetailClickListener(DatabaseEntityAliases alias, MegCursorAdapter cursorAdapter, int childPosition) {
		// The contact adapter returns ContactDetailItem objects, which carry a type and a value.
		ContactDetailItem item = (ContactDetailItem) cursorAdapter.getItem(childPosition);
		switch (item.type) {
		case ADDRESS:
			try {
				LoggingUtils.logInAnalytics(getActivity().getApplicationContext(), "viewed_location_in_google_maps|meglink://" + alias + "/"
						+ uuid);

				LoggingUtils.logEventInGA("Detail view", "Show in Google maps", "(" + alias + "):" + uuid);
				// A "geo:0,0?q=" URI asks a map app to search for the address text; if no app can
				// handle it, the exception is caught and only printed.
				Intent addressIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + item.value));
				getActivity().startActivity(addressIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case EMAIL:
			Intent mailIntent = new Intent(Intent.ACTION_SEND);
			mailIntent.setType("text/html");
			mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { item.value });
			// commit writes the alias and uuid at once, before the mail activity starts under the
			// DETAIL_VIEW_SEND_EMAIL_RESULT request code.
			EventsManager.getEventSharedPreferences(getActivity()).edit().putString("alias", alias.name()).putString("uuid", uuid).commit();
			getActivity().startActivityForResult(mailIntent, Constants.DETAIL_VIEW_SEND_EMAIL_RESULT);
			break;
		case PHONE:
			// The number is checked before dialing; Utils.getPhoneNumber returning null means the
			// value holds nothing to dial.
			if ((item.value != null) && (Utils.getPhoneNumber(item.value) != null)) {

				LoggingUtils.logInAnalytics(getActivity().getApplicationContext(), "attempted_phone_call|");

				
				LoggingUtils.logEventInGA("Detail view", "Call", "(" + alias + "):" + uuid);
				
				try {
					// ACTION_DIAL only fills in the dialer, so the user still has to place the
					// call.
					getActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Utils.getPhoneNumber(item.value))));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case WEBSITE:

			LoggingUtils.logInAnalytics(getActivity().getApplicationContext(), "visited_website|meglink://" + alias + "/" + uuid);

			LoggingUtils.logEventInGA("Detail view", "Open website", "(" + alias + "):" + uuid);
			
			// The web view fragment is pushed under this entity's meglink as the back stack name.
			BaseFragment newFragment = WebviewFragment.newInstance(null, item.value, null);
			pushFragmentToBackStack(this.getActivity().getSupportFragmentManager(), newFragment, "meglink://" + alias + "/" + uuid,
					this.getActivity());

			break;
		default:
			break;
		}
	}

	/**
	 * Called each time the menu is rebuilt, including after every load finishes. It clears the
	 * activity title and then adds the items that fit the entity type resolved from the alias; an
	 * alias that resolves to null, or any type not listed, gets only what the base class adds.
	 */
	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		getActivity().setTitle(null);
		super.onCreateOptionsMenu(menu, inflater);

		EntityColumns.Entities entity = DatabaseEntityHelper.resolveEntity(alias);

		if (entity != null) {
			switch (entity) {
			case BOOTH:
				configureBoothMenu(menu);
				break;
			case SESSION:
				configureSessionMenu(menu);
				break;
			case PRODUCT:
				configureProductMenu(menu);
				break;
			case MORE_TAB:
				 configureMoreTabMenu(menu);
				break;
			case PERSON:
				configurePersonMenu(menu);
				break;
			case LOCATION:
				configureLocationMenu(menu);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Dispatches by item id to the click handlers below. Any id not matched here goes to the base
	 * class, and its answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemActionPerformed;

		if (item.getItemId() == R.id.myplanIndicator) {
			favoritesClickListener();
			itemActionPerformed = true;
		} else if (item.getItemId() == R.id.note_indicator) {
			notesClickListener();
			itemActionPerformed = true;
		} else if (item.getItemId() == R.id.email) {
			emailClickListener();
			itemActionPerformed = true;
		} else if (item.getItemId() == R.id.share) {
			shareClickListener();
			itemActionPerformed = true;
		} else if (item.getItemId() == R.id.add_to_contacts) {
			addToContactsClickListener();
			itemActionPerformed = true;
		} else if (item.getItemId() == R.id.add_to_calendar) {
			addToCalendarClickListener();
			itemActionPerformed = true;
		} else if (item.getItemId() == R.id.navigationText) {
			navigationClickListener();
			itemActionPerformed = true;
		} else if (item.getItemId() == R.id.location_holder) {
			annotationClickListener();
			itemActionPerformed = true;
		} else {
			itemActionPerformed = false;
		}

		if (!itemActionPerformed) {
			itemActionPerformed = super.onOptionsItemSelected(item);
		}

		return itemActionPerformed;
	}

	/**
	 * A booth gets the basic items, plus navigation when the map allows it, plus contact and email
	 * items when contact data exists.
	 */
	private void configureBoothMenu(com.meldavo.actionbar.ActionBarMenu menu) {
		addBasicMenu(menu);
		addMapNavigationMenu(menu);
		addToContactsMenu(menu);
	}

	/**
	 * A session gets my plan, notes, home, share and add to calendar, but no contact items.
	 */
	private void configureSessionMenu(com.meldavo.actionbar.ActionBarMenu menu) {
		addMyPlanItem(menu);
		addNotesMenuItem(menu, MenuItem.SHOW_AS_ACTION_ALWAYS);
		addHomeMenuItem(menu);
		addShareItem(menu);
		addCalendarMenu(menu);
	}

	private void configureProductMenu(com.meldavo.actionbar.ActionBarMenu menu) {
		addBasicMenu(menu);
		addToContactsMenu(menu);
	}

	private void configureMoreTabMenu(com.meldavo.actionbar.ActionBarMenu menu) {
		addHomeMenuItem(menu);
	}

	private void configurePersonMenu(com.meldavo.actionbar.ActionBarMenu menu) {
		addBasicMenu(menu);
	}

	private void configureLocationMenu(ActionBarMenu menu) {
		addAnnotationMenu(menu);
		addHomeMenuItem(menu);
	}

	private void addBasicMenu(com.meldavo.actionbar.ActionBarMenu menu) {
		addMyPlanItem(menu);
		addNotesMenuItem(menu, MenuItem.SHOW_AS_ACTION_ALWAYS);
		addShareItem(menu);
		addHomeMenuItem(menu);
	}

	/**
	 * Compares the secondary color with the primary color and with yellow and white. For example,
	 * equal colors that are not yellow give yellow; a yellow secondary gives blue; a white
	 * secondary gives yellow; any other distinct secondary color is returned unchanged.
	 */
	private int getNoteColor() {
		int PRIMARY_COLOR = CurrentEventConfigurationProvider.getEventPrimaryColor();
		int SECONDARY_COLOR = CurrentEventConfigurationProvider.getEventSecondaryColor();
		int color;

		// pick a note icon color that stands out against the event colors
		if (SECONDARY_COLOR == PRIMARY_COLOR) {
			// When both colors are yellow, yellow would not show against them, so blue is used.
			if (SECONDARY_COLOR != Color.YELLOW) {
				color = Color.YELLOW;
			} else {
				color = Color.BLUE;
			}
		} else if (SECONDARY_COLOR == Color.YELLOW) {
			color = Color.BLUE;
		} else if (SECONDARY_COLOR == Color.WHITE) {
			color = Color.YELLOW;
		} else {
			color = SECONDARY_COLOR;
		}
		
		return color;
	}

	/**
	 * Adds the note item only for entities that can have notes, and tints the icon with
	 * getNoteColor when this entity already has a note.
	 */
	private void addNotesMenuItem(com.meldavo.actionbar.ActionBarMenu menu, int action) {

		String title = LocalizationManager.getString("menu_section_meg_mynotes");

		if (FavoritesAndNotesManager.getInstance(getActivity()).entityCanBeHaveNotes(alias)) {

			// Reads the note state on each menu rebuild, so a note saved elsewhere shows on the
			// next rebuild.
			if (FavoritesAndNotesManager.getInstance(getActivity()).objectHasNote(alias, uuid)){
				menu.add(1, R.id.note_indicator, 1, title).setIcon(R.drawable.action_note, getNoteColor()).setTitle(title).setShowAsAction(action);
			} else{
				menu.add(1, R.id.note_indicator, 1, title).setIcon(R.drawable.action_note).setTitle(title).setShowAsAction(action);
			}
			
		}
	}

	/**
	 * Waits for the entity row before adding the item; the icon shows the current favorite state,
	 * which flips after favoritesClickListener rebuilds the menu.
	 */
	private void addMyPlanItem(com.meldavo.actionbar.ActionBarMenu menu) {

		if ((contentValues != null) && FavoritesAndNotesManager.getInstance(getActivity()).entityCanBeAddedToFavorites(alias)) {

			boolean isFavorited = FavoritesAndNotesManager.getInstance(getActivity()).itemIsInFavorites(alias, uuid);

			String title = LocalizationManager.getString("menu_section_meg_myplan");

			menu.add(1, R.id.myplanIndicator, 1, title).setIcon(isFavorited ? R.drawable.action_myplan_on : R.drawable.action_myplan_off).setTitle(title).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	/**
	 * Share needs a loaded row with a TITLE value, the same value the share text starts from.
	 */
	private void addShareItem(com.meldavo.actionbar.ActionBarMenu menu) {
		if ((contentValues != null) && (contentValues.get(EntityColumns.TITLE) != null)) {

			String title = LocalizationManager.getString("share");

			menu.add(1, R.id.share, 1, title).setIcon(R.drawable.action_share).setTitle(title).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
	}

	/**
	 * Adds "add to contacts" whenever contact data exists, and "email" only when that data has at
	 * least one address, which emailClickListener relies on when it reads the first address.
	 */
	private void addToContactsMenu(com.meldavo.actionbar.ActionBarMenu menu) {
		// Tries the lookup again here, since the menu can be built before onLoadFinished has set
		// the contact details.
		if (mContactDetails == null)
			setContactDetails();

		if (mContactDetails != null) {

			String contactsTitle = LocalizationManager.getString("add_to_contacts");

			menu.add(1, R.id.add_to_contacts, 1, contactsTitle).setIcon(R.drawable.action_add_to_contacts).setTitle(contactsTitle)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

			if ((mContactDetails.getEmail() != null) && (mContactDetails.getEmail().size() > 0)) {

				String mailTitle = LocalizationManager.getString("email");

				menu.add(1, R.id.email, 1, mailTitle).setIcon(R.drawable.action_email).setTitle(mailTitle)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			}
		}
	}

	private void addMapNavigationMenu(ActionBarMenu menu) {
		if (CurrentEventConfigurationProvider.isMapNavigationEnabled()) {
			// build query about: find if there are any map annotations for the
			// current booth that can be used in navigation
			String[] projection = { "count(uuid), uuid, annotation" };
			// The uuid is escaped as an SQL string literal; the filter reads like booth='abc' and
			// annotation not null.
			String query = EntityColumns.BOOTH_LOCATION.BOOTH + "=" + android.database.DatabaseUtils.sqlEscapeString(String.valueOf(uuid)) + " and "
					+ EntityColumns.BOOTH_LOCATION.ANNOTATION + " not null";
			// The single projection string holds a count aggregate, so the query gives one row:
			// column 0 is the count and column 2 is one of the annotations.
			Cursor c = DBQueriesProvider.getBoothLocationQuery(getActivity(), null, query, projection).toCursor(getActivity());
			if ((c != null) && c.moveToFirst()) {
				// check the number of annotations
				locationCount = c.getInt(0);
				// With no matching annotations the navigation item is not added and
				// mapNavigationDestinationNodeUuid is left as it was.
				if (locationCount > 0) {
					// get the Vertex object for navigation
					Vertex v = null;
					// Uses the nodes already in memory when there are any; otherwise it passes the
					// activity so the lookup has a context to load from.
					if (NavigationUtils.getNodesSize() > 0) {
						v = NavigationUtils.getNodeForAnnotation(c.getString(2));
					} else
						v = NavigationUtils.getNodeForAnnotation(getActivity(), c.getString(2));
					if (v != null)
						mapNavigationDestinationNodeUuid = v.uuid;

					// Added whenever at least one annotation exists, whether or not a node was
					// found.
					menu.add(1, R.id.navigationText, 1, LocalizationManager.getString("navigate")).setIcon(R.drawable.action_navigation)
							.setTitle(LocalizationManager.getString("navigate")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
				c.close();
			}
		}
	}

	/**
	 * Added for every session, with no check on the stored row; addToCalendarClickListener checks
	 * for it.
	 */
	private void addCalendarMenu(ActionBarMenu menu) {

		String title = LocalizationManager.getString("add_to_calendar");
		
		menu.add(1, R.id.add_to_calendar, 1, title).setIcon(R.drawable.action_add_to_calendar).setTitle(title)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

	}

	/**
	 * Only locations with a non-empty annotation get the location item.
	 */
	private void addAnnotationMenu(ActionBarMenu menu) {
		if (contentValues != null && !TextUtils.isEmpty(contentValues.getAsString(LOCATION.ANNOTATION))) {

			String title = LocalizationManager.getString("location");

			menu.add(1, R.id.location_holder, 1, title).setIcon(R.drawable.action_location).setTitle(title)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	/**
	 * Only LOCATION and SESSION_LOCATION aliases act. The annotation uuid is looked up to find its
	 * map location, and the map is focused only when both uuids are non-empty.
	 */
	private void annotationClickListener() {
		switch (alias) {
		case LOCATION:
		case SESSION_LOCATION:
			if (contentValues != null) {
				String annotationUuid = contentValues.getAsString(LOCATION.ANNOTATION);
				if (!TextUtils.isEmpty(annotationUuid)) {
					ContentValues sessionAnnotation = DBQueriesProvider.getAnnotationQuery(getActivity(), annotationUuid, EntityColumns.UUID, false)
							.toContentValues(getActivity());
					if (sessionAnnotation != null) {
						String locationUuid = sessionAnnotation.getAsString(ANNOTATION.MAP_LOCATION);
						if (!TextUtils.isEmpty(locationUuid)) {
							MapParentViewFragment.focusAnnotation(getActivity(), annotationUuid, locationUuid);
						}
					}
				}
			}
			break;
		}
	}

	private void navigationClickListener() {
		String origin = "";
		String navigationMeglink = "meglink://navigation?origin=" + origin + "&destination="
				+ mapNavigationDestinationNodeUuid;

		LoggingUtils.logInAnalytics(getActivity(), "tapped_detail_view_set_as_navigation_destination_button|");

		LoggingUtils.logEventInGA("Detail view", "Navigation", "Origin=" + origin + "&Destination=" + mapNavigationDestinationNodeUuid);
		if (locationCount == 1) {
			// only one annotation
			FragmentLauncher.handleMeglink(getActivity(), null, navigationMeglink, 0, null);

		} else if (locationCount > 1) {
		}
	}

	/**
	 * Takes start and end from the session's epoch columns, with TITLE as the calendar title and
	 * ROW_BOTTOM as the second text value.
	 */
	private void addToCalendarClickListener() {
		if (contentValues != null) {

			LoggingUtils.logInAnalytics(getActivity(), "added_to_calendar|meglink://" + alias + "/" + uuid);

				LoggingUtils.logEventInGA("Detail view", "Add to calendar", "(" + alias + "):" + uuid);
			
			String startTime = contentValues.getAsString(EntityColumns.SESSION.START_TIME_EPOCH);
			String endTime = contentValues.getAsString(EntityColumns.SESSION.END_TIME_EPOCH);
			Calendar start = DateTimeUtils.parseDatabaseTimeToCalendar(startTime);
			Calendar end = DateTimeUtils.parseDatabaseTimeToCalendar(endTime);

			DateTimeUtils.addToCalendar(getActivity(), start, end, contentValues.getAsString(EntityColumns.TITLE),
					contentValues.getAsString(EntityColumns.ROW_BOTTOM));
		}
	}

	/**
	 * Exports the stored contact details under the entity's TITLE; both the row and the contact
	 * data must be loaded.
	 */
	private void addToContactsClickListener() {
		if ((contentValues != null) && (mContactDetails != null)) {

			LoggingUtils.logInAnalytics(getActivity(), "added_to_contacts|meglink://" + alias + "/" + uuid);

				LoggingUtils.logEventInGA("Detail view", "Add to contacts", "(" + alias + "):" + uuid);
			
			String title = contentValues.getAsString(EntityColumns.TITLE);
			Utils.exportToAddressBook(getActivity(), mContactDetails, title);
		}
	}

	/**
	 * Builds share text that starts with the localized event line, then adds entity details for
	 * booth, session, product or person. Any other alias shares an empty text and subject.
	 */
	private void shareClickListener() {

		LoggingUtils.logInAnalytics(getActivity(), "shared_info_using_activity|meglink://" + alias + "/" + uuid);

			LoggingUtils.logEventInGA("Detail view", "Share", "(" + alias + "):" + uuid);
		
		Event event = EventsManager.getInstance().getCurrentEvent();
		ContentValues eventCV = event.getSelectedEvent(getActivity());

		String shareString = LocalizationManager.getString("sharing_main_text_with_event_title");
		// The localized pattern is given the current event's NAME as its format argument.
		String shareText = String.format(shareString, eventCV.getAsString(EntityColumns.NAME));

		String share = "";
		String subject = "";

		switch (alias) {
		case BOOTH:

			share = getBoothShareDetails(shareText);
			subject = getSubject("detail_view_title_section_exhibitor");

			break;
		case SESSION:

			share = getSessionShareDetails(shareText);
			subject = getSubject("detail_view_title_section_session");
			break;
		case PRODUCT:

			share = getProductShareDetails(shareText);
			subject = getSubject("detail_view_title_section_product");
			break;
		case PERSON:

			share = getPersonShareDetails(shareText);
			subject = getSubject("detail_view_title_section_person");
			break;
		}

		Utils.share(getActivity(), share, subject);
	}

	/**
	 * Builds a subject of the form "<event name>, <entity label>: <share subject text>".
	 */
	private String getSubject(String entityTranslationKey) {
		Event event = EventsManager.getInstance().getCurrentEvent();
		ContentValues eventCV = event.getSelectedEvent(getActivity());

		String eventTitle = eventCV.getAsString(EntityColumns.NAME);
		String result = "";

		String entityName = LocalizationManager.getString(entityTranslationKey);

		result += eventTitle;
		result += ", " + entityName + ": ";
		result += LocalizationManager.getString("email_subject_share");

		return result;
	}

	/**
	 * Returns the event line, a newline, and then the full name and position joined with ", ". It
	 * returns an empty string when no row is loaded.
	 */
	private String getPersonShareDetails(String text) {
		String share = "";
		if (contentValues != null) {
			String fullName = contentValues.getAsString(EntityColumns.FULL_NAME);
			String position = contentValues.getAsString(EntityColumns.POSITION);

			share = text.concat("\n");

			share = share.concat(TextUtils.join(", ", new String[] { fullName, position }));

		}
		return share;
	}

	/**
	 * Returns the event line plus the product title and its booth's title on separate lines; it
	 * returns null when no row is loaded.
	 */
	private String getProductShareDetails(String text) {
		String share = null;
		if (contentValues != null) {
			String title = contentValues.getAsString(EntityColumns.TITLE);
			String booth = contentValues.getAsString(EntityColumns.PRODUCT.BOOTH);

			if (!TextUtils.isEmpty(title)) {
				share = text.concat(" \n").concat(title);
			} else {
				share = text.concat(" ");
			}
			// The booth title is read from the BOOTH table row whose UUID matches the product's
			// BOOTH column.
			if (!TextUtils.isEmpty(booth)) {
				String boothUuid = contentValues.getAsString(EntityColumns.PRODUCT.BOOTH);
				Cursor c = DBQueriesProvider.getBoothQuery(getActivity(), boothUuid, EntityColumns.UUID).toCursor(getActivity());
				if (c != null && c.moveToFirst() && c.getCount() > 0) {
					ContentValues cv = new ContentValues();
					DatabaseUtils.copyCursorToContentValues(c, cv);
					String boothTitle = cv.getAsString(EntityColumns.TITLE);
					if (!TextUtils.isEmpty(boothTitle)) {
						share = share.concat(", \n").concat(boothTitle);
					} else {
						share = share.concat("");
					}
					c.close();
				}
			}
		}
		return share;
	}

	/**
	 * Returns the event line plus the title, then the date and time range, then the location's
	 * ROW_TOP. It returns null when no row is loaded.
	 */
	private String getSessionShareDetails(String text) {
		String share = null;
		if (contentValues != null) {

			String title = contentValues.getAsString(EntityColumns.TITLE);

			if (!TextUtils.isEmpty(title)) {
				share = text.concat(" \n").concat(title);
			} else {
				share = text.concat(" ");
			}

			String startTimeString = contentValues.getAsString(EntityColumns.SESSION.START_TIME_EPOCH);
			String endTimeString = contentValues.getAsString(EntityColumns.SESSION.END_TIME_EPOCH);

			// The time line is added only when both start and end are present. For example, a
			// session from 9 to 10 gives ", \n<date>, 09:00 - 10:00" in 24-hour form.
			if (!TextUtils.isEmpty(startTimeString) && !TextUtils.isEmpty(endTimeString)) {
				String timePattern = null;
				// Follows the device setting: "hh:mm a" for the 12-hour form, "kk:mm" for the
				// 24-hour form.
				if (DateTimeUtils.is12HoursFormat(getActivity())) {
					timePattern = "hh:mm a";
				} else {
					timePattern = "kk:mm";
				}
				Calendar startTime = DateTimeUtils.parseDatabaseTimeToCalendar(contentValues.getAsString(EntityColumns.SESSION.START_TIME_EPOCH));
				Calendar endTime = DateTimeUtils.parseDatabaseTimeToCalendar(contentValues.getAsString(EntityColumns.SESSION.END_TIME_EPOCH));

				String formattedDate = DateTimeUtils.getFormattedDate(getActivity(), startTime.getTimeInMillis());
				share = share.concat(", \n").concat(formattedDate)
						.concat(", " + DateFormat.format(timePattern, startTime) + " - " + DateFormat.format(timePattern, endTime));
			}

			// The location's display text is its ROW_TOP value, read from the first location row
			// matching the session's LOCATION uuid.
			String location = contentValues.getAsString(EntityColumns.SESSION.LOCATION);
			if (!TextUtils.isEmpty(location)) {
				String locationUuid = contentValues.getAsString(EntityColumns.SESSION.LOCATION);
				Cursor c = DBQueriesProvider.getLocationFirstRowQuery(getActivity(), locationUuid, EntityColumns.UUID, true).toCursor(getActivity());
				if (c != null && c.moveToFirst() && c.getCount() > 0) {
					ContentValues cv = new ContentValues();
					DatabaseUtils.copyCursorToContentValues(c, cv);
					String rowTop = cv.getAsString(EntityColumns.ROW_TOP);
					if (!TextUtils.isEmpty(rowTop)) {
						share = share.concat(", \n").concat(rowTop);
					} else {
						share = share.concat("");
					}
					c.close();
				}
			}
		}
		return share;
	}

	/**
	 * Returns the event line and title, then the booth number and hall from the first
	 * booth-location row, then address parts, phones, emails and websites from the contact
	 * details. It returns null when no row is loaded.
	 */
	private String getBoothShareDetails(String text) {
		String share = null;
		if (contentValues != null) {
			String title = contentValues.getAsString(EntityColumns.TITLE);

			if (!TextUtils.isEmpty(title)) {
				share = text.concat(" \n").concat(title);
			} else {
				share = text.concat(" ");
			}
			// Reads the booth uuid from the loaded row rather than the field, so the text follows
			// the stored row.
			String uuid = contentValues.getAsString(EntityColumns.UUID);
			if (!TextUtils.isEmpty(uuid)) {
				String boothUuid = contentValues.getAsString(EntityColumns.UUID);
				Cursor boothLocationCursor = DBQueriesProvider.getBoothLocationQuery(getActivity(), boothUuid, EntityColumns.BOOTH_LOCATION.BOOTH, null).toCursor(
						getActivity());
				if (boothLocationCursor != null && boothLocationCursor.moveToFirst() && boothLocationCursor.getCount() > 0) {
					ContentValues boothLocationCV = new ContentValues();
					DatabaseUtils.copyCursorToContentValues(boothLocationCursor, boothLocationCV);
					String boothNumber = boothLocationCV.getAsString(EntityColumns.BOOTH_NUMBER);
					if (!TextUtils.isEmpty(boothNumber)) {
						share = share.concat(", \n").concat(boothNumber);

						// The location's ROW_TOP is added only when a booth number was found, and
						// it goes on the same line after ", ".
						String location = boothLocationCV.getAsString(EntityColumns.BOOTH_LOCATION.LOCATION);
						if (!TextUtils.isEmpty(location)) {
							String locationUuid = boothLocationCV.getAsString(EntityColumns.BOOTH_LOCATION.LOCATION);
							Cursor locationCursor = DBQueriesProvider.getLocationFirstRowQuery(getActivity(), locationUuid, EntityColumns.UUID, true)
									.toCursor(getActivity());
							if (locationCursor != null && locationCursor.moveToFirst() && locationCursor.getCount() > 0) {
								ContentValues locationCV = new ContentValues();
								DatabaseUtils.copyCursorToContentValues(locationCursor, locationCV);
								String rowTop = locationCV.getAsString(EntityColumns.ROW_TOP);
								if (!TextUtils.isEmpty(rowTop)) {
									share = share.concat(", ").concat(rowTop);
								} else {
									share = share.concat("");
								}
								locationCursor.close();
							}
						}
					}
					boothLocationCursor.close();
				}
				// Each address part is added only when it is non-null, so missing parts leave no
				// empty separators.
				if (mContactDetails != null) {
					if (mContactDetails.getAddress() != null) {
						share = share.concat(", \n").concat(mContactDetails.getAddress());
					}
					if (mContactDetails.getCity() != null) {
						share = share.concat(", ").concat(mContactDetails.getCity());
					}
					if (mContactDetails.getZip() != null) {
						share = share.concat(", ").concat(mContactDetails.getZip());
					}
					if (mContactDetails.getCountry() != null)
						share = share.concat(", ").concat(mContactDetails.getCountry());

					if (mContactDetails.getPhones() != null && mContactDetails.getPhones().size() > 0) {
						for (Phone phone : mContactDetails.getPhones()) {
							share = share.concat(", \n").concat(phone.getNumber());
						}
					}
					if (mContactDetails.getEmail() != null && mContactDetails.getEmail().size() > 0) {
						for (Email email : mContactDetails.getEmail()) {
							share = share.concat(", \n").concat(email.getAddress());
						}
					}
					if (mContactDetails.getWebSites() != null && mContactDetails.getWebSites().size() > 0) {
						for (String website : mContactDetails.getWebSites()) {
							share = share.concat(", \n").concat(website);
						}
					}
				}
			}

		}
		return share;
	}

	/**
	 * With one address the mail opens directly; with several, a chooser dialog lists them. The
	 * subject is "<event name>: <title>", and the event name stays empty when no event row is
	 * found.
	 */
	private void emailClickListener() {
		if ((contentValues != null) && (mContactDetails != null) && (mContactDetails.getEmail() != null)) {

			LoggingUtils.logEventInGA("Detail view", "Send email", "(" + alias + "):" + uuid);

			// firstElement needs a non-empty list; the email menu item exists only when the list
			// size is above zero.
			String address = mContactDetails.getEmail().firstElement().getAddress();
			String title = contentValues.getAsString(EntityColumns.TITLE);

			Event event = EventsManager.getInstance().getCurrentEvent();
			ContentValues eventCV = event.getSelectedEvent(getActivity());
			String eventName = "";
			if (eventCV != null)
				eventName = eventCV.getAsString(EntityColumns.NAME);

			if (mContactDetails.getEmail().size() == 1) {
				Utils.sendEmail(getActivity(), address, eventName + ": " + title, null);
			} else {
				Utils.showMultiEmailsDialog(getActivity(), mContactDetails, eventName + ": " + title, null);
			}
		}
	}

	/**
	 * Opens the note editor for this entity, using the uuid and title from the loaded row, and
	 * pushes it under the entity's meglink.
	 */
	private void notesClickListener() {
		LoggingUtils.logEventInGA("Detail view", "Add a note", "(" + alias + "):" + uuid);

		if (contentValues != null) {
			String uuid = contentValues.getAsString(EntityColumns.UUID);
			String title = contentValues.getAsString(EntityColumns.TITLE);

			BaseFragment notesFragment = NoteFragment.newNotesEditor(getActivity(), R.layout.notes_fragment_layout, uuid, title, alias);
			String meglink = "meglink://" + alias + "/" + uuid;

			BaseFragment.pushFragmentToBackStack(getActivity().getSupportFragmentManager(), notesFragment, meglink, getActivity());
		}
	}

	/**
	 * Flips the favorite state, updates session reminders, rebuilds the menu so the icon flips,
	 * and refreshes the shortcut bars.
	 */
	private void favoritesClickListener() {
		if (contentValues != null) {
			// The favorite state is read before configureFavorites toggles it, so the new state is
			// its negation.
			boolean isFavorited = FavoritesAndNotesManager.getInstance(getActivity()).itemIsInFavorites(alias, uuid);

			configureFavorites(isFavorited);

			boolean sessionReminderEnabled = SessionReminderManager.getInstance(getActivity()).isSessionRemindersEnabled();

			// contains matches any alias whose name includes "SESSION", SESSION_LOCATION among
			// them, and only when reminders are turned on.
			if (alias.name().contains(DatabaseEntityAliases.SESSION.name()) && sessionReminderEnabled) {
				configureReminders(!isFavorited);
			}

			// Rebuilds the menu so addMyPlanItem reads the new favorite state.
			getActivity().supportInvalidateOptionsMenu();

			MainActivity.refreshShortcutsBarFavoritesOnly(getActivity());
			MainActivity.refreshShortcutsBarFavoritesAndNotes(getActivity());
			MainActivity.refreshShortcutsBarFavorites(getActivity());

			// as the list toggle does: post the plan to the networking server and tell the lists
			SyncMyplanService.executePostMyPlanIfLoggedIn(getActivity());
			FragmentUtils.sendFavoritesBroadcast(getActivity());
		}
	}

	/**
	 * Receives the state from before the toggle: false adds the item to favorites and true removes
	 * it.
	 */
	private void configureFavorites(boolean isFavorited) {

		String logEventFormat = "%s|meglink://%s/%s";

		LoggingUtils.logInAnalytics(getActivity(), String.format(logEventFormat, !isFavorited ? "added_to_favorites" : "removed_from_favorites", alias,
				uuid));

		if (!isFavorited) {
			FavoritesAndNotesManager.getInstance(getActivity()).addItemToFavorites(alias, uuid);
		} else {
			FavoritesAndNotesManager.getInstance(getActivity()).removeItemFromFavorites(alias, uuid);
		}
	}

	/**
	 * True means the item was just added to my plan, so reminders are created; false deletes them.
	 */
	private void configureReminders(boolean myPlan) {
		if (myPlan) {
			LoggingUtils.logEventInGA("Detail view", "Add to favorites", "(" + alias + "):" + uuid);
			SessionReminderManager.getInstance(getActivity()).createSessionReminders(uuid);
		} else {
			LoggingUtils.logEventInGA("Detail view", "Remove from favorites", "(" + alias + "):" + uuid);
			SessionReminderManager.getInstance(getActivity()).deleteSessionReminder(uuid);
		}
	}

	/**
	 * Senders must hold Constants.BROADCAST_PERMISSION for their broadcast to reach this receiver.
	 */
	private void registerBroadcastReceivers() {
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"), Constants.BROADCAST_PERMISSION, null);
	}

	/**
	 * Called from onPause; must follow a matching registerBroadcastReceivers call.
	 */
	private void unregisterBroadcastReceivers() {
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Saves the three values that restoreInstanceState reads back, under the same keys.
	 */
	@Override
	public void saveInstanceState(Bundle outState) {
		outState.putString("meglink", meglink);
		// Stored as the enum name, since the bundle holds it as a string.
		outState.putString("alias", alias.name());
		outState.putString("uuid", uuid);
		super.saveInstanceState(outState);
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			meglink = savedInstanceState.getString("meglink");
			uuid = savedInstanceState.getString("uuid");
			// Turns the stored name back into the alias that the loaders, menu and click handlers
			// switch on.
			alias = DatabaseEntityHelper.resolveToDatabaseEntity(savedInstanceState.getString("alias"));
		}

	}

}
