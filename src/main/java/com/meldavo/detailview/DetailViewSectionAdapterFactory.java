/*
 * Builds the cursor adapters that draw each section of an entity's detail screen, working from a
 * meglink that encodes the parent entity's alias and uuid. getDetailViewSectionAdapter maps a
 * section name to a private builder for lists of related records; separate public builders make
 * the single-record sections such as title, image, description, contact details and session info.
 * Each related-list builder starts from the list adapter AdapterFactory makes for the related
 * entity. It then rewrites the where clause, the join and sometimes the projection of that
 * adapter's ListQueryProvider, keyed on the parent's alias, and passes the provider back through
 * setQueryProvider. Parent uuids reach SQL only through sqlLiteral, and every adapter here is
 * constructed with a null cursor.
 */
package com.meldavo.detailview;

import android.content.Context;
import android.database.DatabaseUtils;
import android.support.v4.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.ContactDetailAdapter;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.sections.ButtonsAdapter;
import com.meldavo.detailview.sections.DescriptionInTextViewSectionAdapter;
import com.meldavo.detailview.sections.DescriptionInWebviewSectionAdapter;
import com.meldavo.detailview.sections.ImageSectionAdapter;
import com.meldavo.detailview.sections.ImageTitleSectionAdapter;
import com.meldavo.detailview.sections.NetworkingButtonsAdapter;
import com.meldavo.detailview.sections.NetworkingTagsAdapter;
import com.meldavo.detailview.sections.SessionInfoSectionAdapter;
import com.meldavo.detailview.sections.TitleSectionAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.utils.MeglinkUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class DetailViewSectionAdapterFactory {

    /**
     * Section names are matched by getDetailViewSectionAdapter with equalsIgnoreCase, so
     * "Related_Products" selects the same builder as RELATED_PRODUCTS. Only ten of these names are
     * dispatched there; the rest pick nothing in that method.
     */
    public interface DetailViewSections {

            public static final String IMAGE_AND_TITLE = "ImageAndTitle";
            public static final String DESCRIPTION = "description";
            public static final String IMAGE = "image";
            public static final String TITLE = "title";
            public static final String RELATED_DOCUMENTS = "related_documents";
            public static final String RELATED_CATEGORIES = "related_categories";
            public static final String RELATED_COMPANIES = "related_companies";
            public static final String RELATED_PRODUCTS = "related_products";
            public static final String RELATED_PEOPLE = "related_people";
            public static final String TAGS = "Tags";
            public static final String NETWORKING_BUTTONS = "NetworkingButtons";
            public static final String CONTACT_DETAILS = "contact_details";
            public static final String BRANDS = "brands";
            public static final String CONTACT_PERSON = "contact_person";
            public static final String IMAGE_TITLE = "image_title";
            public static final String ATTENDEE_CONTACT_DETAILS = "AttendeeContactDetails";
            public static final String ABOUT_MY_COMPANY = "AboutMyCompany";
            public static final String ABOUT_ME = "AboutMe";
            public static final String SEPARATOR = "Separator";
            public static final String SESSION_INFO = "session_info";
            public static final String LOCATIONS = "locations";
            public static final String RELATED_SESSIONS = "related_sessions";
            public static final String SURVEY_SECTION = "survey";

    }

    //helper method for creating all kinds of adapters.
    public static MegCursorAdapter getDetailViewSectionAdapter(Context context, String type, String meglink) {

        // type must not be null, because equalsIgnoreCase is called on it. meglink is passed only
        // to the builders that filter by the parent; the products, brands, documents and survey
        // builders ignore it.
        if (type.equalsIgnoreCase(DetailViewSections.RELATED_PRODUCTS)) {

            return getRelatedProductsSectionAdapter(context);

        } else if (type.equalsIgnoreCase(DetailViewSections.CONTACT_PERSON)) {

            return getContactPersonSectionAdapter(context, meglink);

        } else if (type.equalsIgnoreCase(DetailViewSections.BRANDS)) {

            return getBrandsSectionAdapter(context);

        } else if (type.equalsIgnoreCase(DetailViewSections.RELATED_DOCUMENTS)) {

            return getRelatedDocumentsSectionAdapter(context);

        } else if (type.equalsIgnoreCase(DetailViewSections.RELATED_CATEGORIES)) {

            return getRelatedCategoriesSectionAdapter(context, meglink);

        } else if (type.equalsIgnoreCase(DetailViewSections.RELATED_COMPANIES)) {

            return getRelatedCompaniesSectionAdapter(context, meglink);

        } else if (type.equalsIgnoreCase(DetailViewSections.RELATED_SESSIONS)) {

            return getRelatedSessionsSectionAdapter(context, meglink);

        } else if (type.equalsIgnoreCase(DetailViewSections.RELATED_PEOPLE)) {

            return getRelatedPeopleSectionAdapter(context, meglink);

        } else if (type.equalsIgnoreCase(DetailViewSections.SURVEY_SECTION)) {

            return getSurveySectionAdapter(context);

        } else if (type.equalsIgnoreCase(DetailViewSections.LOCATIONS)) {

            return getLocationsSectionAdapter(context, meglink);
        }

        // Any other name returns null, including TITLE, IMAGE and DESCRIPTION, whose adapters come
        // from the public builders further down.
        return null;
    }

    /**
     * Chooses the location entity from the parent type: products and booths both list
     * BOOTH_LOCATION, and sessions list SESSION_LOCATION. A null query is passed, so
     * relatedEntitySection leaves the where clause null.
     */
    private static CustomSimpleCursorAdapter getLocationsSectionAdapter(Context context, String meglink) {
        DatabaseEntityHelper.DatabaseEntityAliases parentDatabaseEntityAlias = MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink(meglink);

        CustomSimpleCursorAdapter locationAdapter = null;

        // A null alias parsed from the meglink throws NullPointerException here, because Java
        // switches on an enum by calling ordinal(). Parent types that match no case leave
        // locationAdapter null.
        switch (parentDatabaseEntityAlias) {
            case PRODUCT:
                locationAdapter = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION, null);
                locationAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
                break;
            case BOOTH:
                locationAdapter = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION, null);
                locationAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
                break;
            case SESSION:
                locationAdapter = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.SESSION_LOCATION, null);
                locationAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.SESSION_LOCATION);
            }

        // This guard covers the parents that matched no case, so such a call returns null instead
        // of throwing.
        if (locationAdapter != null) {
            locationAdapter.setIsLocationListItem(true);
        }
        return locationAdapter;        
    }

    /**
     * For a booth parent, this lists PERSON rows joined to BOOTH through BOOTH.CONTACT_PERSON and
     * filtered on the booth's uuid, which yields the booth's contact person. For a session parent,
     * it lists RELATED_MODERATORS rows whose MODERATOR.SESSIONUUID equals the session uuid.
     */
    private static CustomSimpleCursorAdapter getRelatedPeopleSectionAdapter(Context context, String meglink) {

        String parentEntityUuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        DatabaseEntityHelper.DatabaseEntityAliases parentDatabaseEntityAlias = MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink(meglink);

        CustomSimpleCursorAdapter peopleAdapter = null;
        ListViewFragment.ListQueryProvider queryProvider = null;

        // Any parent other than BOOTH or SESSION returns null before the shared setup below runs.
        // Only these two branches assign peopleAdapter and queryProvider, so that setup can
        // use both.
        switch (parentDatabaseEntityAlias) {
            case BOOTH:
                // sqlLiteral quotes the uuid. A uuid of b7 becomes 'b7', so the filter reads the
                // BOOTH alias, then ".", then the uuid column, then " = 'b7'".
                String query = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH + "." + EntityColumns.UUID + " = " + sqlLiteral(parentEntityUuid);
                peopleAdapter = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.PERSON, query);
                queryProvider = peopleAdapter.getQueryProvider();
                // Assigning join replaces any join the PERSON adapter came with. The filter above
                // refers to BOOTH, so it needs this join to be present in the final SQL.
                queryProvider.join = " join " + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH + "  on "
                        + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH + "." + EntityColumns.CONTACT_PERSON
                        + " = " + DatabaseEntityHelper.DatabaseEntityAliases.PERSON + "." + EntityColumns.UUID;
                break;
            case SESSION:
                String queryForSession = DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR + "." + EntityColumns.SESSIONUUID + " = " + sqlLiteral(parentEntityUuid);
                peopleAdapter = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.RELATED_MODERATORS, queryForSession);
                queryProvider = peopleAdapter.getQueryProvider();
                peopleAdapter.setDisplaySection(true, queryProvider.sectionColumnName);
                break;
            default:
                return null;
        }

        // This is the shared setup for both branches. It groups the rows by the provider's own
        // section column and writes the edited provider back through the adapter.
        peopleAdapter.setDisplaySection(true, queryProvider.sectionColumnName);
        peopleAdapter.setQueryProvider(queryProvider);
        // PERSON is set as the section entity for the moderator branch too, even though that
        // branch queries RELATED_MODERATORS.
        peopleAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
        return peopleAdapter;
    }

    /**
     * This always builds a SESSION list grouped by START_TIME_EPOCH. Only the where clause depends
     * on the parent type. A parent matching no case, such as PRODUCT, keeps the null query set by
     * relatedEntitySection.
     */
    private static CustomSimpleCursorAdapter getRelatedSessionsSectionAdapter(Context context, String meglink) {
        String parentEntityUuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        DatabaseEntityHelper.DatabaseEntityAliases parentDatabaseEntityAlias = MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink(meglink);
        CustomSimpleCursorAdapter sessionsAdapter = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.SESSION, null);
        sessionsAdapter.setDisplaySection(true, EntityColumns.SESSION.START_TIME_EPOCH);
        ListViewFragment.ListQueryProvider queryProvider = sessionsAdapter.getQueryProvider();

        switch (parentDatabaseEntityAlias) {
            case BOOTH:
                // A booth parent gets the sessions whose SPONSORED_BY equals its uuid, an exact
                // match.
                queryProvider.query = EntityColumns.SESSION.SPONSORED_BY + "=" + sqlLiteral(parentEntityUuid);
                break;
            case SESSION:
                // Child sessions are found by substring. A parent uuid of s1 gives the clause
                // PARENT like '%s1%', which matches any PARENT value containing s1.
                queryProvider.query = EntityColumns.SESSION.PARENT + " like " + sqlLiteral("%" + parentEntityUuid + "%");
                break;
            case PERSON:
            case RELATED_MODERATORS:
                // Person and moderator parents share this branch: it matches sessions whose
                // MODERATOR text contains the uuid.
                queryProvider.query = EntityColumns.SESSION.MODERATOR + " like " + sqlLiteral("%" + parentEntityUuid + "%");
                break;
            case SESSION_LOCATION:
            case LOCATION:
                // With the event flag on, every session at the location is listed. With it off,
                // the added "PARENT is null" keeps only top-level sessions, so subsessions drop
                // out.
                if (CurrentEventConfigurationProvider.isShowSubsessionsInLocationEnabled()) {
                    queryProvider.query = EntityColumns.SESSION.LOCATION + " like " + sqlLiteral("%" + parentEntityUuid + "%");
                } else {
                    queryProvider.query = EntityColumns.SESSION.LOCATION + " like " + sqlLiteral("%" + parentEntityUuid + "%")
                            + " and " + EntityColumns.SESSION.PARENT + " is null";
                }
                break;
        }

        sessionsAdapter.setQueryProvider(queryProvider);
        // The star toggle follows the event configuration each time the adapter is built; it is
        // not fixed per entity.
        sessionsAdapter.setStarInListEnabled(CurrentEventConfigurationProvider.isShowStarInListEnabled());
        sessionsAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        return sessionsAdapter;
    }

    /**
     * Lists BOOTH rows related to the parent. Product parents join through the product's BOOTH
     * column, and session parents join through the session's SPONSORED_BY column. Any other parent
     * returns null before anything is written back.
     */
    private static CustomSimpleCursorAdapter getRelatedCompaniesSectionAdapter(Context context, String meglink) {
        String parentEntityUuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        DatabaseEntityHelper.DatabaseEntityAliases parentDatabaseEntityAlias = MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink(meglink);
        CustomSimpleCursorAdapter companyAdapter = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, null);
        ListViewFragment.ListQueryProvider queryProvider = companyAdapter.getQueryProvider();

        switch (parentDatabaseEntityAlias) {
            case PRODUCT:
            case PRODUCT_SPECIAL:
                // The join links PRODUCT.BOOTH to the booth uuid and filters on the product uuid.
                // The track is left-joined so booths with no track still appear.
                String trackEntityName = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);
                // This branch builds its SQL from real table names via getTableName, while the
                // session branch below uses the alias names directly.
                String boothTableName = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
                String productTableName = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);

                queryProvider.join = " left join " + trackEntityName + " on "
                        + trackEntityName + "." + EntityColumns.TRACK.UUID + " = " + boothTableName +
                        "." + EntityColumns.BOOTH.TRACK_UUID + " join " + productTableName + " on " + productTableName +
                        "." + EntityColumns.PRODUCT.BOOTH + " = " + boothTableName + "." + EntityColumns.BOOTH.UUID;
                // Filtering on the joined product's uuid returns the booth or booths the product
                // points to. For a product whose BOOTH value is b3, the booth b3 is returned.
                queryProvider.query = productTableName + "." + EntityColumns.PRODUCT.UUID + " = " + sqlLiteral(parentEntityUuid);
                break;
            case SESSION:
                // The projection the booth adapter came with is cleared before the join with
                // SESSION.
                queryProvider.projection = null;
                queryProvider.join = " join " + DatabaseEntityHelper.DatabaseEntityAliases.SESSION + " on "
                        + DatabaseEntityHelper.DatabaseEntityAliases.SESSION + "." + EntityColumns.SPONSORED_BY
                        + " = " + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH + "." + EntityColumns.UUID;
                // This matches the one session from the meglink, so the result is the booth that
                // sponsors it.
                queryProvider.query = DatabaseEntityHelper.DatabaseEntityAliases.SESSION + "." + EntityColumns.UUID
                        + " = " + sqlLiteral(parentEntityUuid);
                break;
            default:
                return null;
        }

        companyAdapter.setQueryProvider(queryProvider);
        companyAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        return companyAdapter;
    }

    /**
     * The parent's table comes from its alias, but the column read from it is always the one named
     * by EntityColumns.BOOTH.PRODUCTCATEGORIES.
     */
    private static CustomSimpleCursorAdapter getRelatedCategoriesSectionAdapter(Context context, String meglink) {
        String parentEntityUuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);

        // The categories the parent lists, as its section shows them: a tap pages through these.
        String categoryQuery = "(select " + EntityColumns.BOOTH.PRODUCTCATEGORIES + " from " + DatabaseEntityHelper.getTableName(MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink(meglink))
                + " where " + EntityColumns.UUID + " = " + sqlLiteral(parentEntityUuid) + ") like '%' || " + EntityColumns.UUID + " || '%'";
        // The subselect text becomes the whole where clause. If the parent's value is the text
        // c1,c7, the category c7 passes because 'c1,c7' like '%c7%'.
        CustomSimpleCursorAdapter categoryAdapter = relatedEntitySection(context,
                DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY, categoryQuery);
        
        categoryAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY);
        return categoryAdapter;
    }

    private static CustomSimpleCursorAdapter getRelatedDocumentsSectionAdapter(Context context) {
        // The context must be a FragmentActivity, or the cast throws ClassCastException. No filter
        // is added here, so the adapter keeps whatever query AdapterFactory gave it for DOCUMENT.
        CustomSimpleCursorAdapter documentAdapter = AdapterFactory.adapterForId((FragmentActivity) context, DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);
        // Marks the adapter as a document list before it is returned.
        documentAdapter.setIsDocument(true);
        documentAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);
        return documentAdapter;
    }

    /**
     * Returns the BRAND list adapter from AdapterFactory unchanged, with no filter and no section
     * entity set.
     */
    private static CustomSimpleCursorAdapter getBrandsSectionAdapter(Context context) {
        CustomSimpleCursorAdapter brandAdapter = AdapterFactory.adapterForId((FragmentActivity) context, DatabaseEntityHelper.DatabaseEntityAliases.BRAND);
        return brandAdapter;
    }

    /**
     * Builds the same joins, filters and grouping as getRelatedPeopleSectionAdapter. A booth
     * parent gets its CONTACT_PERSON, a session parent gets its moderators, and any other parent
     * gets null.
     */
    private static CustomSimpleCursorAdapter getContactPersonSectionAdapter(Context context, String meglink) {
        DatabaseEntityHelper.DatabaseEntityAliases parentDatabaseEntityAlias = MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink(meglink);
        String parentEntityUuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);

        CustomSimpleCursorAdapter peopleAdapter = null;
        ListViewFragment.ListQueryProvider queryProvider = null;

        switch (parentDatabaseEntityAlias) {
            case BOOTH:
                String query = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH + "." + EntityColumns.UUID + " = " + sqlLiteral(parentEntityUuid);
                peopleAdapter = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.PERSON, query);
                queryProvider = peopleAdapter.getQueryProvider();
                queryProvider.join = " join " + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH + "  on "
                        + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH + "." + EntityColumns.CONTACT_PERSON
                        + " = " + DatabaseEntityHelper.DatabaseEntityAliases.PERSON + "." + EntityColumns.UUID;
                break;
            case SESSION:
                String queryForSession = DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR + "." + EntityColumns.SESSIONUUID + " = " + sqlLiteral(parentEntityUuid);
                peopleAdapter = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.RELATED_MODERATORS, queryForSession);
                queryProvider = peopleAdapter.getQueryProvider();
                peopleAdapter.setDisplaySection(true, queryProvider.sectionColumnName);
                break;
            default:
                return null;
        }

        peopleAdapter.setDisplaySection(true, queryProvider.sectionColumnName);
        peopleAdapter.setQueryProvider(queryProvider);
        peopleAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
        return peopleAdapter;
    }

    /**
     * Public and, like the documents builder, adds no filter. The context must be a
     * FragmentActivity for the cast inside AdapterFactory's call.
     */
    public static CustomSimpleCursorAdapter getRelatedProductsSectionAdapter(final Context context) {
        CustomSimpleCursorAdapter productAdapter = AdapterFactory.adapterForId((FragmentActivity) context, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);        
        productAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
        return productAdapter;
    }

    /**
     * Gives an empty from/to mapping, so no column is bound to a view by the mapping. The column
     * name goes to the adapter only as the last constructor argument.
     */
    public static DescriptionInWebviewSectionAdapter getDescriptionInWebViewSectionAdapter(Context context, String databaseColumn) {

        DescriptionInWebviewSectionAdapter adapter = new DescriptionInWebviewSectionAdapter(context, R.layout.detail_view_section_description_item, null, new String[]{},
                new int[]{}, 0, databaseColumn);
        return adapter;
    }

    /**
     * Unlike the web-view variant, this binds databaseColumn to txtDescription through from/to and
     * also passes it as the last argument.
     */
    public static DescriptionInTextViewSectionAdapter getDescriptionInTextViewSectionAdapter(Context context, String databaseColumn) {

        DescriptionInTextViewSectionAdapter adapter = new DescriptionInTextViewSectionAdapter(context, R.layout.detail_view_section_description_textview_item, null,
                new String[]{databaseColumn},
                new int[]{R.id.txtDescription}, 0, databaseColumn);
        return adapter;
    }

    /**
     * Constructed with an empty mapping and no meglink; it is built from the layout alone.
     */
    public static NetworkingButtonsAdapter getNetworkingButtonsSection(Context context) {
            int layoutResourceID = R.layout.detail_view_section_networking_buttons;
            NetworkingButtonsAdapter buttonsAdapter = new NetworkingButtonsAdapter(context, layoutResourceID, null, new String[] {}, new int[] {}, 0);
            return buttonsAdapter;    
    }

    /**
     * The column is listed in from but to is empty, so no view id is paired with it.
     */
    public static NetworkingTagsAdapter getNetworkingTagsSectionAdapter(Context context, String databaseColumn) {
        int layoutResourceID = R.layout.detail_view_section_networking_tags;
        NetworkingTagsAdapter tagsAdapter = new NetworkingTagsAdapter(context, layoutResourceID, null, new String[]{databaseColumn}, new int[]{}, 0);
        return tagsAdapter;
    }

    /**
     * The entity alias from the meglink is handed to setContactDetailElements, and the meglink
     * itself is stored on the adapter first.
     */
    public static ContactDetailAdapter getContactDetailsSection(Context context, String meglink) {
        ContactDetailAdapter contactDetailSection = new ContactDetailAdapter(context, R.layout.detail_view_contact_details_section_item, null, new String[] {}, new int[] {}, 0);

        DatabaseEntityHelper.DatabaseEntityAliases entity = MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink(meglink);
        contactDetailSection.setMeglink(meglink);
        contactDetailSection.setContactDetailElements(entity);

        return contactDetailSection;
    }

    /**
     * Defaults to the square layout.
     */
    public static ImageTitleSectionAdapter getImageTitleSection(Context context, String meglink) {
        return getImageTitleSection(context, meglink, false);
    }
    
    /**
     * from and to pair up by position, so from[i] binds to to[i]. For PERSON, FULL_NAME fills
     * title, POSITION fills title_bottom and COMPANY fills title_bottom2. Entities matching no
     * case keep both arrays empty.
     */
    public static ImageTitleSectionAdapter getImageTitleSection(Context context, String meglink, boolean isRounded) {
        int layoutResource;
        if (isRounded) {
            layoutResource = R.layout.detail_view_rounded_image_title_section_item;
        }
        else {
            layoutResource = R.layout.detail_view_image_title_section_item;
        }

        String[] from = new String[]{};
        int[] to = new int[]{};

        // resolveEntity turns the meglink's alias into an EntityColumns.Entities value for the
        // switch. A null result throws NullPointerException at the switch.
        EntityColumns.Entities entity = DatabaseEntityHelper.resolveEntity(MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink(meglink));
        switch (entity) {
            case ATTENDEES:
                // ATTENDEES is the only case that names its columns with string literals instead
                // of EntityColumns constants.
                from = new String[]{"DETAIL_IMAGE_URL", "FULL_NAME", "POSITION", "COMPANY"};
                to = new int[]{R.id.image, R.id.title, R.id.title_bottom, R.id.title_bottom2};
                break;
            case MORE_TAB:
                // MORE_TAB binds its VALUE column to the image view, in place of the detail image
                // URL.
                from = new String[]{EntityColumns.MORE_TAB.VALUE, EntityColumns.TITLE};
                to = new int[]{R.id.image, R.id.title};
                break;
            case BOOTH:
            case PRODUCT:
                from = new String[]{EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL, EntityColumns.TITLE};
                to = new int[]{R.id.image, R.id.title};
                break;
            case LOCATION:
                from = new String[]{EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL, EntityColumns.LOCATION.DETAIL_TITLE};
                to = new int[]{R.id.image, R.id.title};
                break;
            case SESSION:
                from = new String[]{EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL, EntityColumns.TITLE};
                to = new int[]{R.id.image, R.id.title};
                break;
            case PERSON:
                from = new String[]{EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL, EntityColumns.PERSON.FULL_NAME, EntityColumns.PERSON.POSITION, EntityColumns.PERSON.COMPANY};
                to = new int[]{R.id.image, R.id.title, R.id.title_bottom, R.id.title_bottom2};
                break;
        }
        
        ImageTitleSectionAdapter adapter = new ImageTitleSectionAdapter(context, layoutResource, null, from, to, 0);
        adapter.setMeglink(meglink);
        return adapter;
    }

    public static ImageSectionAdapter getImageSection(Context context, String meglink) {
        int layoutResourceId = R.layout.detail_view_image_section_item;

        DatabaseEntityHelper.DatabaseEntityAliases entity = MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink(meglink);
        String[] from = new String[] {EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL};
        // MORE_TAB rows keep their image in VALUE, so for them that column replaces the detail
        // image URL. The comparison uses enum names ignoring case, and a null alias throws
        // NullPointerException at name().
        if (entity.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB.name())) {
            from = new String[]{EntityColumns.MORE_TAB.VALUE};
        }
        int[] to = new int[] {R.id.image};

        ImageSectionAdapter adapter = new ImageSectionAdapter(context, layoutResourceId, null, from, to, 0);
        adapter.setMeglink(meglink);
        return adapter;
    }

    /**
     * The layout defaults to the common title item and the mapping defaults to empty. Only SESSION
     * switches to its own title layout, and LOCATION reads DETAIL_TITLE instead of TITLE.
     */
    public static TitleSectionAdapter getTitleSection(Context context, String meglink) {
        String[] from = new String[]{};
        int[] to = new int[]{};
        int layoutResourceId = R.layout.detail_view_title_section_common_item;

        EntityColumns.Entities entity = DatabaseEntityHelper.resolveEntity(MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink(meglink));
        switch (entity) {
            case MORE_TAB:
            case BOOTH:
            case PRODUCT:
                layoutResourceId = R.layout.detail_view_title_section_common_item;
                from = new String[]{EntityColumns.TITLE};
                to = new int[]{R.id.title};
                break;
            case LOCATION:
                layoutResourceId = R.layout.detail_view_title_section_common_item;
                from = new String[]{EntityColumns.LOCATION.DETAIL_TITLE};
                to = new int[]{R.id.title};
                break;
            case SESSION:
                layoutResourceId = R.layout.detail_view_section_session_title_item;
                from = new String[]{EntityColumns.TITLE};
                to = new int[]{R.id.title};
                break;
        }

        TitleSectionAdapter adapter = new TitleSectionAdapter(context, layoutResourceId, null, from, to, 0);
        adapter.setMeglink(meglink);
        return adapter;
    }

    public static SessionInfoSectionAdapter getSessionInfoSection(Context context, String meglink) {
        int layoutResourceId = R.layout.detail_view_section_session_info_item;
        // Constructed with an empty mapping; the only data the adapter is given is the meglink.
        SessionInfoSectionAdapter adapter = new SessionInfoSectionAdapter(context, layoutResourceId, null, new String[] {}, new int[] {}, 0);
        adapter.setMeglink(meglink);
        return adapter;
    }

    /**
     * Builds a buttons section from three link columns, passed in the order survey, question,
     * voting.
     */
    private static MegCursorAdapter getSurveySectionAdapter(Context context) {
        int layoutResourceId = R.layout.detail_view_buttons_section_item;
        ButtonsAdapter surveySectionAdapter = new ButtonsAdapter(context, layoutResourceId, null, new String[] {}, new int[] {} , 0);
        // Copying into an ArrayList gives a resizable list, whereas Arrays.asList alone returns a
        // fixed-size view.
        ArrayList<String> surveySectionEntityColumns = new ArrayList<String>(
                Arrays.asList(EntityColumns.SURVEY_LINK, EntityColumns.QUESTION_LINK, EntityColumns.VOTING_LINK));

        surveySectionAdapter.setEntityColumnsForButtonsSection(surveySectionEntityColumns);
        return surveySectionAdapter;
    }

    /**
     * Assigns query even when it is null, which replaces any where clause the AdapterFactory
     * adapter held. The context must be a FragmentActivity.
     */
    private static CustomSimpleCursorAdapter relatedEntitySection(Context context, DatabaseEntityHelper.DatabaseEntityAliases entity, String query) {

         CustomSimpleCursorAdapter relatedSectionAdapter = AdapterFactory.adapterForId((FragmentActivity) context, entity);
         relatedSectionAdapter.getQueryProvider().query = query;
         return relatedSectionAdapter;

     }

    /**
     * Uses DatabaseUtils.sqlEscapeString to wrap the value in single quotes and double any quote
     * inside it, so o'x becomes 'o''x'. String.valueOf turns a null uuid into the text null,
     * giving 'null' instead of throwing.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
