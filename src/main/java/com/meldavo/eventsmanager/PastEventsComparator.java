/*
 * Orders events by end time, descending: a later getEndDateMillis sorts first, and equal end times
 * compare as 0.
 */
package com.meldavo.eventsmanager;

import java.util.Comparator;

/** Past events, the latest ended first. */
public class PastEventsComparator implements Comparator<Event> {
    @Override
    public int compare(Event lhs, Event rhs) {
        long l = lhs.getEndDateMillis();
        long r = rhs.getEndDateMillis();
        return l > r ? -1 : (l == r ? 0 : 1);
    }
}
