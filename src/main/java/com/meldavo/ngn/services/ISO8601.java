/*
 * Formats dates as second-precision UTC stamps, for example new Date(0) gives
 * "1970-01-01T00:00:00Z"; milliseconds are dropped.
 */
package com.meldavo.ngn.services;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** ISO 8601 time stamps (UTC), as stored with each favourite. */
public final class ISO8601 {

	private ISO8601() {
	}

	public static String fromDate(Date date) {
		// A new formatter per call, since SimpleDateFormat keeps mutable state.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	public static String now() {
		return fromDate(new Date());
	}
}
