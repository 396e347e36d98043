/*
 * Builds an IQ get whose query child carries an optional start time. A sinceMillis at or below
 * zero sends an empty query with no start bound.
 */
package com.meldavo.nativenetworking.messaging;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.util.XmppDateTime;

import java.util.Date;

/**
 * Message archive query (XEP-0313, namespace urn:xmpp:mam:tmp) for the messages stored since a
 * given time.
 */
public class XEP313 extends IQ {

	public static final String NAMESPACE = "urn:xmpp:mam:tmp";

	private final long sinceMillis;

	public XEP313(long sinceMillis) {
		super(QUERY_ELEMENT, NAMESPACE);
		this.sinceMillis = sinceMillis;
		setType(Type.get);
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		// Closes the opening query tag so child elements can follow.
		xml.rightAngleBracket();
		if (sinceMillis > 0) {
			// The time is written in XEP-0082 form.
			xml.element("start", XmppDateTime.formatXEP0082Date(new Date(sinceMillis)));
		}
		return xml;
	}
}
