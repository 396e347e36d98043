/*
 * Shows an event's sessions as a list filtered to one day at a time, with a day spinner and
 * left/right arrows to move between days. onCreate registers the cursor adapters: an optional
 * recommended-sessions one, then the main sessions one, then an optional banner section.
 * onActivityCreated wires the arrows and hides the filter bar, and onResume builds the list of
 * days that have sessions and restores or picks the selected day. Every day change, from the
 * arrows or the spinner, goes through changeDay. It stores the clamped day on the current event,
 * updates arrow visibility, then rewrites each adapter's query for that day and restarts its
 * loader.
 */
package com.meldavo.listview;

import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MEGArrayAdapter;
import com.meldavo.adapters.MultiAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.sections.ViewLayoutAsSection;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SessionsListViewFragment extends ListViewFragment implements AdapterView.OnItemSelectedListener {
    Spinner dateSpinner;
    /**
     * Built once by getDateSpinnerList on the first resume and reused afterwards; holds only days
     * for which dayHasSessions returned true, in date order.
     */
    ArrayList<DateSpinnerItem> dateSpinnerList;
    /**
     * Extra SQL condition supplied by the caller; null means the default parent-is-null filters
     * are used. It is appended with " and ", so it must be a bare condition.
     */
    String query;
    ImageView leftArrow = null;
    ImageView rightArrow = null;
    MultiAdapter filterAdapter;
    private boolean showRecommendation;
    private String tracksQuery = null;
    /**
     * Spinner position recorded by setPositionInDateSpinner, even when no spinner exists, so
     * onResume can reselect it; 0 also means nothing was chosen yet.
     */
    private int lastSelectedPosition;

    public SessionsListViewFragment() {

    }

    public SessionsListViewFragment(String meglink, String query) {
        super(meglink);
        this.query = query;
    }

    /**
     * showRecommendation is set here rather than in a constructor, and it must be in place before
     * onCreate, which reads it to decide whether the recommended adapter is added.
     */
    public static SessionsListViewFragment newInstance(boolean showRecommendation, final String meglink, String query) {
        SessionsListViewFragment f = new SessionsListViewFragment(meglink, query);
        f.setFragmentMegLink(meglink);
        f.showRecommendation = showRecommendation;
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The filter container starts hidden; handleDateSelector only makes it visible later, in
        // onResume, when there are at least two days to choose from.
        View dateSpinnerView = getView().findViewById(R.id.sessionFiltersContainer);
        dateSpinner = (Spinner) getView().findViewById(R.id.selected_day);
        leftArrow = (ImageView) getView().findViewById(R.id.left_arrow);
        rightArrow = (ImageView) getView().findViewById(R.id.right_arrow);
        if (leftArrow != null) {
            leftArrow.setOnClickListener(this);
            leftArrow.setBackgroundDrawable(ColorUtils.combinationColorImage(getActivity(), R.drawable.sessions_left_arrow));
        }
        if (rightArrow != null) {
            rightArrow.setOnClickListener(this);
            rightArrow.setBackgroundDrawable(ColorUtils.combinationColorImage(getActivity(), R.drawable.sessions_right_arrow));
        }
        if (dateSpinnerView != null) {
            dateSpinnerView.setVisibility(View.GONE);
            dateSpinnerView.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Adding the recommended adapter first puts its section above the main sessions list, and
        // also gives it the first index in the query-provider list walked by
        // restartSessionLoaders.
        if (showRecommendation) {
            addRecommendationAdapter();
        }
        addSessionsAdapter();
        // The banner section is added after the session adapters, so it comes after them in the
        // adapter list.
        if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()) {
            setBottomAdViewEnabled(CurrentEventConfigurationProvider.isBottomBannerAdsEnabled());
            addAdapter(ViewLayoutAsSection.asSection(R.layout.bottom_banner_ads_view_layout, null));
        }

        setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());

        setOnItemOnClickListener(new ListViewItemClickListenerImpl());

        setListLayout(R.layout.sessions_list);
    }

    @Override
    public void onResume() {
        super.onResume();
        handleDateSelector();
    }

    @Override
    public void onClick(View v) {
        // A click from neither arrow is passed on to super and leaves the day as it is.
        int position = 0;
        long dayInMillis = EventsManager.getInstance().getCurrentEvent().getSelectedDay(getActivity());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dayInMillis);
        if (v.getId() == R.id.left_arrow) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
            if (dateSpinner != null) {
                position = dateSpinner.getSelectedItemPosition() - 1;
            }

        } else if (v.getId() == R.id.right_arrow) {
            cal.add(Calendar.DAY_OF_MONTH, +1);
            if (dateSpinner != null) {
                position = dateSpinner.getSelectedItemPosition() + 1;
            }

        } else {
            super.onClick(v);
            return;
        }
        changeDay(new DateSpinnerItem(getActivity(), cal.getTimeInMillis()));
        setPositionInDateSpinner(position);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        DateSpinnerItem selectedDateSpinnerItem = null;
        if (dateSpinner != null && dateSpinner.getAdapter() != null) {
            selectedDateSpinnerItem = (DateSpinnerItem) dateSpinner.getAdapter().getItem(pos);

        }
        // The position is recorded before changeDay so that a later resume reselects this day.
        setPositionInDateSpinner(pos);
        if (selectedDateSpinnerItem != null) {
            changeDay(selectedDateSpinnerItem);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        // do nothing
    }

    public void setTracksQuery(String tracksQuery) {
        this.tracksQuery = tracksQuery;
    }

    @Override
    protected int getFragmentOrientation() {
        // Returns SCREEN_ORIENTATION_USER when the timetable screen is enabled and SCREEN_ORIENTATION_PORTRAIT otherwise.
        return CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled()
                ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    private void displayDateSpinnerView() {
        View dateSpinnerView = getView().findViewById(R.id.sessionFiltersContainer);
        if (dateSpinnerView != null) {
            dateSpinnerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers the adapter both as a query provider, so restartSessionLoaders rewrites its query,
     * and as a displayed adapter. Rows are sectioned by start time.
     */
    private void addSessionsAdapter() {
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(getActivity(),
                DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        ListQueryProvider queryProvider = adapter.getQueryProvider();
        if (query == null) {
            // Default filter for the first load, before any day is chosen; restartSessionLoaders
            // later replaces it with a day-bounded query.
            queryProvider.query = EntityColumns.SESSION.PARENT.concat(" is null");
        } else {
            queryProvider.query = query;
        }
        queryProvider.sectionColumnName = EntityColumns.SESSION.START_TIME_EPOCH;
        adapter.setDisplaySection(true, EntityColumns.SESSION.START_TIME_EPOCH);
        adapter.setQueryProvider(queryProvider);
        addListQueryProvider(adapter);
        addAdapter(adapter);
    }

    /**
     * Its section column is set to RECOMMENDED; getSessionQueryForCursorAdapter uses that column
     * to tell this adapter apart and keep the recommended=1 condition when rebuilding its query.
     */
    private void addRecommendationAdapter() {
        CustomSimpleCursorAdapter recommendedAdapter = AdapterFactory.adapterForId(getActivity(),
                DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        ListQueryProvider recommendedQueryProvider = recommendedAdapter.getQueryProvider();
        if (query == null) {
            recommendedQueryProvider.query = EntityColumns.SESSION.RECOMMENDED.concat(" = 1 and ").concat(
                    EntityColumns.SESSION.PARENT).concat(" is null");
        } else {
            // With a caller query, the parent-is-null condition is not added here; only the
            // recommended filter is appended to the caller's condition.
            recommendedQueryProvider.query = query.concat(" and ")
                    .concat(EntityColumns.SESSION.RECOMMENDED).concat(" = 1 ");
        }
        recommendedQueryProvider.sectionColumnName = EntityColumns.SESSION.RECOMMENDED;
        recommendedAdapter.setQueryProvider(recommendedQueryProvider);
        recommendedAdapter.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);
        addListQueryProvider(recommendedAdapter);
        addAdapter(recommendedAdapter);
    }

    /**
     * Runs on every resume. The spinner is only shown and filled when there are two or more days.
     * With exactly one day, the scroll and position logic still runs, and with none nothing
     * happens.
     */
    private void handleDateSelector() {
        if (CurrentEventConfigurationProvider.isShowDateSelectorEnabled()) {
            if (dateSpinnerList == null) {
                dateSpinnerList = getDateSpinnerList();
            }
            if (dateSpinnerList.size() > 0) {
                if (dateSpinnerList.size() > 1) {
                    displayDateSpinnerView();
                    setDateSpinner(dateSpinnerList);
                }

                setScrollToCurrentDayAndTimeEnabled();
                int position = lastSelectedPosition;
                // Jumping to today only happens while the event is running and no other position
                // was recorded. Otherwise the last recorded position is restored, so returning to
                // the screen keeps the chosen day.
                if (isScrollToTimeEnabled && lastSelectedPosition == 0) {
                    scrollToCurrentDay();
                } else {
                    setPositionInDateSpinner(lastSelectedPosition);
                }

            }
        }
    }

    private void setDateSpinner(ArrayList<DateSpinnerItem> items) {
        if (items != null) {
            ArrayAdapter<DateSpinnerItem> dataAdapter = getDateSpinnerAdapter(items);
            dataAdapter.setDropDownViewResource(R.layout.selected_day_spinner_dropdown);

            if (dateSpinner != null) {
                // The listener is attached together with the adapter, so spinner selections route
                // through onItemSelected to changeDay.
                dateSpinner.setAdapter(dataAdapter);
                dateSpinner.setOnItemSelectedListener(this);
            }
        }
    }

    /**
     * Only the closed spinner view is recolored and centered; the dropdown rows use the layout set
     * in setDateSpinner.
     */
    private ArrayAdapter<DateSpinnerItem> getDateSpinnerAdapter(ArrayList<DateSpinnerItem> items) {
        ArrayAdapter<DateSpinnerItem> dataAdapter = new ArrayAdapter<DateSpinnerItem>(getActivity(),
                android.R.layout.simple_spinner_item, items) {

            @Override
            public View getView(int i, View view, ViewGroup viewgroup) {
                View view1 = super.getView(i, view, viewgroup);
                ((TextView) view1).setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
                ((TextView) view1).setGravity(Gravity.CENTER);

                return view1;
            }
        };
        return dataAdapter;

    }

    /**
     * Wraps the dates in a MultiAdapter using the factory's spinner layout, hiding each row's
     * colour marker view, and keeps the result in filterAdapter.
     */
    private MultiAdapter getKMDateSpinnerAdapter(ArrayList<DateSpinnerItem> items) {
        DateSpinnerItem[] spinnerItems = new DateSpinnerItem[items.size()];
        items.toArray(spinnerItems);
        filterAdapter = new MultiAdapter();
        MEGArrayAdapter dateAdapter = new MEGArrayAdapter(getActivity(), ListViewFragmentFactory.getSpinnerLayout(),
                android.R.id.text1, spinnerItems) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                View colorView = v.findViewById(R.id.spinnerColor);
                if (colorView != null) {
                    colorView.setVisibility(View.GONE);
                }
                return v;
            }
        };
        filterAdapter.addAdapter(dateAdapter);
        return filterAdapter;
    }

    /**
     * Also assigns the field directly, and returns an empty list when the current event has no
     * selected event.
     */
    private ArrayList<DateSpinnerItem> getDateSpinnerList() {
        dateSpinnerList = new ArrayList<>();
        float totalDays = EventsManager.getInstance().getTotalEventDays();
        long startDate = EventsManager.getInstance().getEventStartTimeInMillis();
        ContentValues event = EventsManager.getInstance().getCurrentEvent().getSelectedEvent(getActivity());

        if (event != null) {
            // The bound is inclusive, so totalDays 2 (or 2.5, truncated to 2) checks offsets 0, 1
            // and 2: three candidate days from the start date. Days without sessions under the
            // caller query are skipped.
            for (int i = 0; i <= (int) totalDays; i++) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(startDate);
                cal.add(Calendar.DAY_OF_MONTH, i);

                if (DatabaseUtils.dayHasSessions(getActivity(), cal.getTimeInMillis(), query)) {
                    String date_of_day = DateTimeUtils.getFormattedDate(getActivity(), cal.getTimeInMillis());
                    dateSpinnerList.add(new DateSpinnerItem(getActivity(), cal.getTimeInMillis()));
                }
            }
        }
        return dateSpinnerList;
    }

    /**
     * The day stored on the event is clamped to the event's start and end epochs. Arrow visibility
     * is computed from the unclamped value, and the loaders are restarted even when there is no
     * selected event.
     */
    private void changeDay(DateSpinnerItem selectedDateItem) {

        long selectedDate = selectedDateItem.getMillis();
        ContentValues event = EventsManager.getInstance().getCurrentEvent().getSelectedEvent(getActivity());

        if (event != null) {
            Calendar startCal = DateTimeUtils.parseDatabaseTimeToCalendar(event
                    .getAsString(EntityColumns.START_TIME_EPOCH));
            Calendar endCal = DateTimeUtils.parseDatabaseTimeToCalendar(event
                    .getAsString(EntityColumns.END_TIME_EPOCH));
            long eventStartDate = startCal.getTimeInMillis();
            long eventEndDate = endCal.getTimeInMillis();

            // if the selected day is after event end date or before event start date, we automatically
            // jump to the start/end date
            if (selectedDate < eventStartDate) {
                EventsManager.getInstance().getCurrentEvent().setSelectedDay(eventStartDate);
            } else if (selectedDate > eventEndDate) {
                EventsManager.getInstance().getCurrentEvent().setSelectedDay(eventEndDate);
            } else {
                EventsManager.getInstance().getCurrentEvent().setSelectedDay(selectedDate);
            }

            if (leftArrow != null && rightArrow != null) {
                // With a single day there is nowhere to move, so both arrows are hidden.
                if (dateSpinnerList.size() == 1) {
                    leftArrow.setVisibility(View.INVISIBLE);
                    rightArrow.setVisibility(View.INVISIBLE);
                } else {
                    // The left arrow shows only if the day is after the event start and is not the
                    // first spinner item; the right arrow mirrors this with the event end and the
                    // last item.
                    if (eventStartDate < selectedDate && !isDayFirstInDateSpinner(selectedDate)) {
                        leftArrow.setVisibility(View.VISIBLE);
                    } else {
                        leftArrow.setVisibility(View.INVISIBLE);
                    }

                    if (eventEndDate > selectedDate && !isDayLastInDateSpinner(selectedDate)) {
                        rightArrow.setVisibility(View.VISIBLE);
                    } else {
                        rightArrow.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
        restartSessionLoaders();
    }

    /**
     * True only when the first list item has the same date string as the selected day; a match at
     * any later index is ignored and the loop continues.
     */
    private boolean isDayFirstInDateSpinner(long selectedDate) {
        boolean firstDay = false;
        DateSpinnerItem selectedItem = new DateSpinnerItem(getActivity(), selectedDate);
        for (int i = 0; i < dateSpinnerList.size(); i++) {
            DateSpinnerItem itemToCheck = dateSpinnerList.get(i);
            if (itemToCheck.getDate().equals(selectedItem.getDate())
                    && i == 0) {
                firstDay = true;
                break;
            }

        }
        return firstDay;
    }

    /**
     * True only when the last list item has the same date string as the selected day.
     */
    private boolean isDayLastInDateSpinner(long selectedDate) {
        boolean lastDay = false;
        DateSpinnerItem selectedItem = new DateSpinnerItem(getActivity(), selectedDate);
        for (int i = 0; i < dateSpinnerList.size(); i++) {
            DateSpinnerItem itemToCheck = dateSpinnerList.get(i);
            if (itemToCheck.getDate().equals(selectedItem.getDate())
                    && i == dateSpinnerList.size() - 1) {
                lastDay = true;
                break;
            }

        }
        return lastDay;
    }

    /**
     * Each registered adapter gets a fresh query for the current day. restartLoader receives the
     * adapter's position in getQueryProviderVector, so that position ties each adapter to its
     * loader.
     */
    private void restartSessionLoaders() {
        List<CustomSimpleCursorAdapter> adapters = getQueryProviderVector();
        int index = 0;
        for (CustomSimpleCursorAdapter adapter : adapters) {
            adapter.getQueryProvider().query = getSessionQueryForCursorAdapter(adapter);
            restartLoader(index);
            index++;
        }
    }

    /**
     * Reads the selected day from the current event rather than from a parameter, so changeDay
     * must store the day before this runs.
     */
    private String getSessionQueryForCursorAdapter(CustomSimpleCursorAdapter adapter) {

        long startSelectedDay = EventsManager.getInstance().getCurrentEvent().getSelectedDay(getActivity());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startSelectedDay);
        // The upper bound is one calendar day later and is exclusive. For a day D this selects
        // sessions starting in D up to, but not including, the same time on D+1; Calendar keeps
        // this correct on days that are 23 or 25 hours long.
        cal.add(Calendar.DAY_OF_MONTH, 1);

        long endSelectedDay = cal.getTimeInMillis();
        StringBuilder queryBuilder = new StringBuilder(EntityColumns.SESSION.START_TIME_EPOCH + ">="
                + startSelectedDay + " and " + EntityColumns.SESSION.START_TIME_EPOCH + "<"
                + endSelectedDay);
        queryBuilder.append(" and ").append(EntityColumns.SESSION.PARENT).append(" is null");
        if (EntityColumns.SESSION.RECOMMENDED.equals(adapter.getQueryProvider().sectionColumnName)) {
            queryBuilder.append(" and ").append(EntityColumns.SESSION.RECOMMENDED).append("=1");
        }

        if (!TextUtils.isEmpty(tracksQuery)) {
            // escape single quotes so the value stays inside the string literal
            queryBuilder.append(" and ").append(EntityColumns.SESSION.TRACK_UUID).append(" like '%").append(tracksQuery.replace("'", "''")).append("%'");
        }

        if (!TextUtils.isEmpty(query)) {
            queryBuilder.append(" and ").append(query);
        }

        return queryBuilder.toString();
    }

    /**
     * Reset to false first, so the flag never stays on from an earlier resume once the event is no
     * longer running.
     */
    private void setScrollToCurrentDayAndTimeEnabled() {
        setIsScrollToTimeEnabled(false);
        if (EventsManager.getInstance().isCurrentEventRunningNow()) {
            setIsScrollToTimeEnabled(true);
        }
    }

    /**
     * Matches today's formatted date against each item's date string. If today has no sessions,
     * and so no item, the selection is left unchanged.
     */
    private void scrollToCurrentDay() {

        String currentDate = DateTimeUtils.getFormattedDate(getActivity(), System.currentTimeMillis());

        for (int i = 0; i < dateSpinnerList.size(); i++) {
            DateSpinnerItem dateSpinnerItem = dateSpinnerList.get(i);
            String date = dateSpinnerItem.getDate();
            if (currentDate.equals(date)) {
                setPositionInDateSpinner(i);
                break;
            }
        }
    }

    /**
     * The position is recorded even when the spinner is missing, so onClick and onResume still see
     * it.
     */
    private void setPositionInDateSpinner(int position) {
        lastSelectedPosition = position;
        if (dateSpinner != null) {
            dateSpinner.setSelection(position);
        }
    }

}
