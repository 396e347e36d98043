package com.meldavo.detailview;

import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Section order of a detail screen per entity, read from the event's detail-screens configuration
 * ("android_detail_screens"). The list is a new mutable one, because the detail screen inserts the
 * image and title sections into it.
 */
public class DetailViewSectionManager {

	/**
	 * Never returns null. A null alias, an unmapped alias, or an absent attendees section gives an
	 * empty list.
	 */
	public static List<String> getDetailViewSectionTitlesList(DatabaseEntityAliases alias) {
		String[] tabs = null;
		if (alias != null) {
			switch (alias) {
			case SESSION:
				tabs = CurrentEventConfigurationProvider.getDetailScreensSessionTabs();
				break;
			case PERSON:
			case MODERATOR:
			case RELATED_MODERATORS:
				tabs = CurrentEventConfigurationProvider.getDetailScreensPersonTabs();
				break;
			case BOOTH:
				tabs = CurrentEventConfigurationProvider.getDetailScreensExhibitorTabs();
				break;
			case PRODUCT:
			case PRODUCT_SPECIAL:
				tabs = CurrentEventConfigurationProvider.getDetailScreensProductTabs();
				break;
			case LOCATION:
			case SESSION_LOCATION:
				tabs = CurrentEventConfigurationProvider.getDetailScreensLocationTabs();
				break;
			case MORE_TAB:
				tabs = CurrentEventConfigurationProvider.getDetailScreensMoreTabs();
				break;
			case ATTENDEES:
				// the attendees accessor has no fallback of its own when the section is absent
				if (EventsManager.getInstance().getCurrentEvent().getConfiguration("android_detail_screens") != null) {
					tabs = CurrentEventConfigurationProvider.getDetailScreensAttendeesTabs();
				}
				break;
			default:
				break;
			}
		}

		List<String> sections = new ArrayList<String>();
		if (tabs != null) {
			for (String tab : tabs) {
				// names are matched as written by the section query factory, so no spaces around them
				if (tab != null && tab.trim().length() > 0) {
					sections.add(tab.trim());
				}
			}
		}
		return sections;
	}
}
