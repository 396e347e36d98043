/*
 * Builds the rows of an event list and keeps each row in step with its event's download state. The
 * constructor splits the given events into upcoming and past lists, and those counts decide where
 * the section headers go. getView reuses or inflates a row and sets its header only when tabs are
 * off. It then fills in the logo, title, location and date. Last, it sets the button and progress
 * views from the event's accessibility and content status. The row's tag carries its Event for
 * that last step, and the singleton's primary color tints the headers, the progress fill and the
 * download button.
 */
package com.meldavo.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.EventsListActivity;
import com.meldavo.utils.FragmentUtils;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class EventListItemAdapter extends ArrayAdapter<Event>{

	/**
	 * Rows are looked up by position in this list, the same list given to the superclass;
	 * upcomingEvents and pastEvents are filled only in the constructor.
	 */
	private ArrayList<Event> events;
	private Context context;
	private boolean tabsEnabled;
	private boolean searchEnabled;
	private ArrayList<Event> upcomingEvents;
	private ArrayList<Event> pastEvents;
	
	/**
	 * textViewResourceId only goes to the superclass, because getView inflates its own row layout.
	 */
	public EventListItemAdapter(Context context, int textViewResourceId, ArrayList<Event> events, boolean tabsEnabled, boolean searchEnabled) {
		super(context, textViewResourceId, events);
		this.events = events;
		this.context = context;
		this.tabsEnabled = tabsEnabled;
		this.searchEnabled = searchEnabled;
		
		this.upcomingEvents = new ArrayList<Event>();
		this.pastEvents = new ArrayList<Event>();
		// Events split on isUpcoming, so the list [U1, U2, P1] gives two upcoming and one past,
		// and the past header goes on position 2.
		for (Event nextEvent : events) {
			if (nextEvent.isUpcoming()) {
				upcomingEvents.add(nextEvent);
			} else {
				pastEvents.add(nextEvent);
			}
		}
		
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {

		View view = convertView;

		// A recycled row still holds the previous event's state, so every view below is set again
		// on each call.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.events_list_item, null);
		}

		// With tabs enabled the header views are not touched, so a row shows them as the layout or
		// a recycled row left them.
		if(!tabsEnabled) {
			configureEventsListItemSection(view, position);
		}
		
		configureEventsListItem(view, position);
		
		return view;
	}

	private void configureEventsListItem(View view, int position) {
		Event event = events.get(position);
		// The tag must be set before updateViewAppearanceAccordingToEventContentStatus runs,
		// because that method reads the Event back from it.
		view.setTag(event);

		ImageView imgVwLogo = (ImageView)view.findViewById(R.id.imgVwLogo);
		TextView txtVwTitle = (TextView)view.findViewById(R.id.txtVwTitle);
		TextView txtVwLocation = (TextView)view.findViewById(R.id.txtVwLocation);
		TextView txtVwDate = (TextView)view.findViewById(R.id.txtVwDate);
		ProgressBar progressBar =  (ProgressBar)view.findViewById(R.id.progressBar);

	    // The progress layer is swapped for a left-gravity ClipDrawable in the primary color, so
	    // the bar fills from the left by the clip level the ProgressBar sets.
	    LayerDrawable progressDrawable = (LayerDrawable)progressBar.getProgressDrawable();
	    ClipDrawable cd = new ClipDrawable(new ColorDrawable(EventsManager.getInstance().getPrimaryColor()), Gravity.LEFT, ClipDrawable.HORIZONTAL);
	    progressDrawable.setDrawableByLayerId(android.R.id.progress, cd);

		if (imgVwLogo != null) {
			Bitmap listItemLogo = event.getListItemImage();
			// If there is no bitmap, the image is cleared so a recycled row does not keep the
			// logo from the event it displayed before.
			if (listItemLogo != null) {
				// The view is made visible only here, so a row whose event has no bitmap keeps
				// whatever visibility it had before.
				imgVwLogo.setVisibility(View.VISIBLE);
				imgVwLogo.setImageBitmap(event.getListItemImage());
			} else {
				imgVwLogo.setImageBitmap(null);
			}
		}

		if (txtVwTitle != null) {
			txtVwTitle.setText(event.getListItemTitleText());
		}

		// The literal text "null" is treated like an empty value. When the text is skipped, the
		// view is cleared.
		if (txtVwLocation != null && !TextUtils.isEmpty(event.getListItemLocationText()) && !event.getListItemLocationText().equalsIgnoreCase("null")) {
			txtVwLocation.setText(event.getListItemLocationText());
		} else if (txtVwLocation != null) {
			txtVwLocation.setText("");
		}

		if (txtVwDate != null) {
			// When start and end match (ignoring case), one date is shown; otherwise start "A" and
			// end "B" become "A - B".
			if (event.getStartDate().equalsIgnoreCase(event.getEndDate())) {
				txtVwDate.setText(event.getStartDate());
			} else {
				txtVwDate.setText(event.getStartDate().concat(" - ").concat(event.getEndDate()));
			}
		}
		
		updateViewAppearanceAccordingToEventContentStatus(view);
	}

	/**
	 * Only the first row of a section shows the header view; all other rows set it to GONE.
	 */
	private void configureEventsListItemSection(View listItem, int position) {
		View listCategory = listItem.findViewById(R.id.list_category_item);
		Event event = events.get(position);

		if (listCategory != null) {
			
			TextView txtEventsListHeader = (TextView) listCategory.findViewById(R.id.txtEventsListHeader);
			txtEventsListHeader.setTextColor(EventsManager.getInstance().getPrimaryColor());
			listCategory.findViewById(R.id.vwTopLine).setBackgroundColor(EventsManager.getInstance().getPrimaryColor());
			listCategory.findViewById(R.id.vwBottomLine).setBackgroundColor(EventsManager.getInstance().getPrimaryColor());

			// While searching, positions are counted against the EventsManager temp lists, not
			// this adapter's split. The rule is that upcoming results come first: with 3 temp
			// upcoming events, the past header goes on position 3.
			if (searchEnabled) {
				if (event.isPastEvent()) {
					if (EventsManager.getInstance().getTempPastEvents().size() > 0) {
						if (EventsManager.getInstance().getTempUpComingEvents().size() > 0) {
							if (position == EventsManager.getInstance().getTempUpComingEvents().size()) {
								listCategory.setVisibility(View.VISIBLE);
								txtEventsListHeader.setText(LocalizationManager.getString("past_events"));
							} else {
								listCategory.setVisibility(View.GONE);
							}
						} else {
							if (position == 0) {
								listCategory.setVisibility(View.VISIBLE);
								txtEventsListHeader.setText(LocalizationManager.getString("past_events"));
							} else {
								listCategory.setVisibility(View.GONE);
							}
						}
					} else {
						listCategory.setVisibility(View.GONE);
					}
				} else {
					if (EventsManager.getInstance().getTempUpComingEvents().size() > 0) {
						if (position == 0) {
							listCategory.setVisibility(View.VISIBLE);
							txtEventsListHeader.setText(LocalizationManager.getString("upcoming_events"));
						} else {
							listCategory.setVisibility(View.GONE);
						}
					} else {
						listCategory.setVisibility(View.GONE);
					}
				}
			} else {
				// Position 0 gets the upcoming header if there are any upcoming events, and the
				// past header if there are only past ones. With 2 upcoming and 3 past, position 0
				// shows the upcoming header and position 2 shows the past header.
				if (position == 0) {
					if (upcomingEvents.size() > 0) {
						listCategory.setVisibility(View.VISIBLE);
						txtEventsListHeader.setText(LocalizationManager.getString("upcoming_events"));
					} else if (pastEvents.size() > 0) {
						listCategory.setVisibility(View.VISIBLE);
						txtEventsListHeader.setText(LocalizationManager.getString("past_events"));
					} else {
						listCategory.setVisibility(View.GONE);
					}
				} else {
					if (position == upcomingEvents.size()) {
						listCategory.setVisibility(View.VISIBLE);
						txtEventsListHeader.setText(LocalizationManager.getString("past_events"));
					} else {
						listCategory.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * Public so callers can refresh one row after its event's state changes; the view's tag must
	 * hold an Event. A null view is ignored. Only the Accessible and ComingSoon statuses change
	 * the row, so any other status leaves it as it was.
	 */
	public void updateViewAppearanceAccordingToEventContentStatus(final View view) {
		if (view != null) {
		
			final Event event = (Event)view.getTag();
			
			Button btnOpenDownload = (Button)view.findViewById(R.id.btnOpenDownload);
			TextView txtVwDate = (TextView)view.findViewById(R.id.txtVwDate);
			TextView progressPercentage = (TextView)view.findViewById(R.id.progressPercentange);
			progressPercentage.setTextColor(EventsManager.getInstance().getPrimaryColor());
			
			ProgressBar progressBar =  (ProgressBar)view.findViewById(R.id.progressBar);

			ImageView imgDeleteEventListItem =  (ImageView) view.findViewById(R.id.imgDeleteEventListItem);
			    
			Event.EventAccessibilityStatus eventAccessibilityStatus = event.getAccessibilityStatus();
			Event.EventContentStatus eventContentStatus = event.getContentStatus();

			if (eventAccessibilityStatus == Event.EventAccessibilityStatus.Accessible) {

				// Each case sets the button, date, delete icon, progress bar and percentage,
				// because the row may be recycled from any other state.
				switch(eventContentStatus) {
				case Undefined: {
					btnOpenDownload.setVisibility(View.GONE);
					txtVwDate.setVisibility(View.VISIBLE);
					imgDeleteEventListItem.setVisibility(View.GONE);
					progressBar.setProgress(0);
					progressBar.setVisibility(View.GONE);
					progressPercentage.setVisibility(View.GONE);
					break;
				}
				case ContentNotOnDevice: {
					btnOpenDownload.setVisibility(View.VISIBLE);
					btnOpenDownload.setBackgroundDrawable(getDownloadButtonSelector());
					btnOpenDownload.setTextColor(Color.parseColor("#FFFFFF"));
					txtVwDate.setVisibility(View.VISIBLE);
					imgDeleteEventListItem.setVisibility(View.GONE);
					btnOpenDownload.setText(LocalizationManager.getString("download"));
					// The adapter's context must be an EventsListActivity, because the click casts
					// it to one.
					btnOpenDownload.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// content is never downloaded while configurations are being updated
							EventsListActivity eventsListActivity = ((EventsListActivity)context);
							if(!eventsListActivity.isAppPerformingConfigurationUpdate()){
								event.downloadContent(context);
							}
						}
					});
					progressBar.setVisibility(View.GONE);
					progressPercentage.setVisibility(View.GONE);
					progressBar.setProgress(0);
					break;
				}
				case Downloading: {
					btnOpenDownload.setVisibility(View.GONE);
					txtVwDate.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					progressPercentage.setVisibility(View.VISIBLE);
					imgDeleteEventListItem.setVisibility(View.GONE);
					// getTotalProgress is scaled to a whole percent by truncation: 0.427 becomes
					// 42, shown as "42 %".
					int progress = (int)(event.getTotalProgress() * 100); 
					progressBar.setProgress(progress);
					progressPercentage.setText(Integer.toString(progress).concat(" %"));
					break;
				}
				// Extracting is shown exactly like Downloading, with the same progress bar and
				// percentage text.
				case Extracting: {
					btnOpenDownload.setVisibility(View.GONE);
					txtVwDate.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					progressPercentage.setVisibility(View.VISIBLE);
					imgDeleteEventListItem.setVisibility(View.GONE);
					int progress = (int)(event.getTotalProgress() * 100);
					progressBar.setProgress(progress);
					progressPercentage.setText(Integer.toString(progress).concat(" %"));
					break;
				}
				case ContentOnDevice: {
					btnOpenDownload.setVisibility(View.VISIBLE);
					btnOpenDownload.setBackgroundDrawable(getOpenButtonSelector());
					btnOpenDownload.setTextColor(context.getResources().getColorStateList(R.color.events_list_open_button_text_selector)); 
					txtVwDate.setVisibility(View.VISIBLE);
					imgDeleteEventListItem.setVisibility(View.GONE);
					// Deleting marks the content as not on the device and redraws this row through
					// the same method, which turns it into the download state.
					imgDeleteEventListItem.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							event.setContentStatus(Event.EventContentStatus.ContentNotOnDevice);	
							updateViewAppearanceAccordingToEventContentStatus(view);
						}
					});
					btnOpenDownload.setText(LocalizationManager.getString("open"));
					btnOpenDownload.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							FragmentUtils.launchEvent(event, getContext(), null);
						}
					});
					progressBar.setProgress(0);
					progressBar.setVisibility(View.GONE);
					progressPercentage.setVisibility(View.GONE);
					break;
				}
				// Any other content status leaves the row's views as they were.
				default:
					break;
				}

			} else if(eventAccessibilityStatus == Event.EventAccessibilityStatus.ComingSoon) {
				// Rows that are coming soon get a flat, muted button that does nothing.
				btnOpenDownload.setOnClickListener(null);
				btnOpenDownload.setBackgroundColor(Color.parseColor("#FCFCFC"));
				btnOpenDownload.setTextColor(Color.parseColor("#CCCCCC"));

				btnOpenDownload.setVisibility(View.VISIBLE);
				txtVwDate.setVisibility(View.VISIBLE);

				imgDeleteEventListItem.setVisibility(View.GONE);

				// The label is set only for upcoming events; otherwise the button keeps its
				// previous text.
				if (event.isUpcoming()) {
					btnOpenDownload.setText(LocalizationManager.getString("event_coming_soon"));
				}

				progressBar.setVisibility(View.GONE);
				progressPercentage.setVisibility(View.GONE);
				progressBar.setProgress(0);
			}
		}
	}
	
	/**
	 * In the normal state, a rectangle in the primary color at alpha 190 of 255 fills the shadow
	 * layer under a solid primary background; pressing swaps the two layers. The state with the
	 * empty array matches every state, so the pressed state must be added first.
	 */
	private Drawable getDownloadButtonSelector() {
		int color = EventsManager.getInstance().getPrimaryColor();
		int primaryColor = EventsManager.getInstance().getPrimaryColor();

		ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
		shapeDrawable.getPaint().setColor(color);
		shapeDrawable.getPaint().setAlpha(190);

		LayerDrawable normal = (LayerDrawable) getContext().getResources().getDrawable(R.drawable.events_list_button_selector);
		normal.setDrawableByLayerId(R.id.shadow, shapeDrawable);
		normal.setDrawableByLayerId(R.id.background, new ColorDrawable(primaryColor));

		LayerDrawable selected = (LayerDrawable) getContext().getResources().getDrawable(R.drawable.events_list_button_selector);
		selected.setDrawableByLayerId(R.id.shadow, new ColorDrawable(primaryColor));
		selected.setDrawableByLayerId(R.id.background, shapeDrawable);

		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, selected);
		states.addState(new int[] {}, normal);

		return states;
	}	
	/**
	 * Same layered pair as the download button, but in fixed greys: the background and shadow
	 * colors swap when the button is pressed.
	 */
	private Drawable getOpenButtonSelector()
	{
		LayerDrawable normal = (LayerDrawable) getContext().getResources().getDrawable(R.drawable.events_list_button_selector);
		normal.setDrawableByLayerId(R.id.background, new ColorDrawable(Color.parseColor("#CCCCCC")));
		normal.setDrawableByLayerId(R.id.shadow, new ColorDrawable(Color.parseColor("#8d8d8d")));

		LayerDrawable selected = (LayerDrawable) getContext().getResources().getDrawable(R.drawable.events_list_button_selector);
		selected.setDrawableByLayerId(R.id.background, new ColorDrawable(Color.parseColor("#8d8d8d")));
		selected.setDrawableByLayerId(R.id.shadow, new ColorDrawable(Color.parseColor("#CCCCCC")));

		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, selected);
		states.addState(new int[] {}, normal);

		return states;
	}

}
