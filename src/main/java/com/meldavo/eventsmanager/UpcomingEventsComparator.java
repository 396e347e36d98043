/*
 * Orders events by end time, ascending: an earlier getEndDateMillis sorts first, and equal end
 * times compare as 0.
 */
package com.meldavo.eventsmanager;

import java.util.Comparator;

/** Upcoming events, the soonest ending first. */
public class UpcomingEventsComparator implements Comparator<Event> {
    @Override
    public int compare(Event lhs, Event rhs) {
        long l = lhs.getEndDateMillis();
        long r = rhs.getEndDateMillis();
        return l < r ? -1 : (l == r ? 0 : 1);
    }
}
