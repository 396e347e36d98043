/*
 * Builds a ListViewFragment.ListQueryProvider that describes the database query behind one section
 * of a detail view. The public entry method reads an entity alias and a UUID out of the meglink,
 * escapes the UUID for SQL and then, depending on the section key, passes both to one private
 * builder; a key it does not know yields null. Most builders fill the provider's entity, a
 * WHERE-style condition in query and, where needed, projection, join text and sort order, and many
 * pass the condition through DBQueriesProvider.getAccessQuery. The attendee builders instead put a
 * complete SELECT statement into query and leave the other fields unset. Conditions usually add
 * "column has content" checks, so a section's query matches only when the row carries data for
 * that section.
 */
package com.meldavo.detailview;

import android.content.Context;
import android.text.TextUtils;

import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.utils.MeglinkUtils;

public class DetailViewSectionQueryFactory {
    /**
     * The key is the receiver of every equals call, so a null section key throws
     * NullPointerException at the first comparison. The chain is checked top to bottom and the
     * first match wins. "image_title" and "title" both go to the title builder. Only the builders
     * that read related tables or call getAccessQuery receive the context.
     */
    public static ListViewFragment.ListQueryProvider getQueryForDetailViewSection(
            Context context,
            String gridViewElementMeglinkSection,
            String meglink) {

        // The alias chooses the table for the attendee builders and the switch case that most
        // other builders take.
        DatabaseEntityHelper.DatabaseEntityAliases alias = MeglinkUtils
                .getDatabaseEntityAliasFromDetailViewMeglink(meglink);

        String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        // The uuid is inlined into SQL string literals, so quotes must be escaped
        if (uuid != null) {
            // For example, a'b becomes a''b, which SQLite reads back as a'b inside the quotes. A
            // null uuid is left as it is, and Java concatenation or String.format later writes it
            // as the four letters null.
            uuid = uuid.replace("'", "''");
        }

        if (gridViewElementMeglinkSection.equals("image_title")) {
            return getQueryProviderForTitleSection(alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("image")) {
            return getQueryProviderForImageSection(alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("title")) {
            return getQueryProviderForTitleSection(alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("session_info")) {
            return getQueryProviderForSessionInfoSection(alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("description")) {
            return getQueryProviderForDescriptionSection(alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("contact_details")) {
            return getQueryProviderForContactDetailsSection(alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("related_sessions")) {
            return getQueryProviderForRelatedSessionsSection(context, alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("related_people")) {
            return getQueryProviderForRelatedPeopleSection(context, alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("contact_person")) {
            return getQueryProviderForContactPersonSection(context, alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("related_companies")) {
            return getQueryProviderForRelatedCompaniesSection(context, alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("brands")) {
            return getQueryProviderForBrandsSection(context, alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("related_documents")) {
            return getQueryProviderForRelatedDocumentsSection(context, alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("related_products")) {
            return getQueryProviderForRelatedProductsSection(context, uuid);
        } else if (gridViewElementMeglinkSection.equals("locations")) {
            return getQueryProviderForLocationSection(context, alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("related_categories")) {
            return getQueryProviderForRelatedCategoriesSection(context, alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("related_categories")) {
            return getQueryProviderForRelatedCategoriesSection(context, alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("survey")) {
            return getQueryProviderForSurveySection(alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("ImageAndTitle")) {
            return getQueryProviderForAttendeeImageAndTitleSection(alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("NetworkingButtons")) {
            return getQueryProviderForAttendeeNetworkingButtonsSection(alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("AboutMe")) {
            return getQueryProviderForAttendeeAboutMeSection(alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("Tags")) {
            return getQueryProviderForAttendeeTagsSection(alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("AboutMyCompany")) {
            return getQueryProviderForAttendeeAboutMyCompanySection(alias, uuid);
        } else if (gridViewElementMeglinkSection.equals("AttendeeContactDetails")) {
            return getQueryProviderForAttendeeContactDetailsSection(alias, uuid);
        }
        return null;
    }

    /**
     * The full SELECT has no content check, so it matches whenever a row with that UUID exists in
     * the table named by the alias. Entity, projection and sort order stay unset.
     */
    private static ListViewFragment.ListQueryProvider getQueryProviderForAttendeeNetworkingButtonsSection(final DatabaseEntityHelper.DatabaseEntityAliases alias, final String uuid) {
        final String tableName = alias.name();

        // alias.name() is the enum constant's name and serves directly as the table name.
        // String.format fills %s with the uuid, which the entry method has already escaped.
        final String baseQuery = "SELECT * FROM " + tableName + " WHERE UUID = '%s'";
        final String uuidQuery = String.format(baseQuery, uuid);

        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        queryProvider.query = uuidQuery;
        return queryProvider;
    }

    /**
     * Builds a full SELECT for the attendee row that matches only when at least one contact column
     * holds text.
     */
    private static ListViewFragment.ListQueryProvider getQueryProviderForAttendeeContactDetailsSection(final DatabaseEntityHelper.DatabaseEntityAliases alias,final String uuid) {
        final String tableName = alias.name();

        final String baseQuery = "SELECT * FROM " + tableName + " WHERE UUID = '%s'";
        final String uuidQuery = String.format(baseQuery, uuid);

        final String phoneColumnName = "PHONE";
        final String emailColumnName = "EMAIL";
        final String websiteColumnName = "WEBSITES";
        final String twitterColumnName = "TWITTER";
        final String xingColumnName = "XING";
        final String linkedinColumnName = "LINKEDIN";

        // length(NULL) is NULL, and OR does not count it as true, so NULL columns behave like
        // empty ones. The last term has no > 0, but SQLite treats any non-zero length as true, so
        // it behaves the same. Example: PHONE '' and EMAIL 'x@y' give length(EMAIL) = 3 > 0, so
        // the row matches.
        final String contactsQuery = "(length("+phoneColumnName+") >0 or length("+emailColumnName+") >0 or length("+websiteColumnName+") >0"
                + " or length("+twitterColumnName+") >0 or length("+xingColumnName+") >0 or length("+linkedinColumnName+"))";


        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        // AND binds tighter than OR, so the outer parentheses around the contact terms are what
        // keep the UUID test applied to every alternative. Without them, rows with other UUIDs
        // could match through a later OR term.
        queryProvider.query =uuidQuery.concat(" AND ").concat(contactsQuery);

        return queryProvider;
    }

    /**
     * Matches the attendee row only when ABOUT_MY_COMPANY is neither NULL nor an empty string.
     */
    private static ListViewFragment.ListQueryProvider getQueryProviderForAttendeeAboutMyCompanySection(final DatabaseEntityHelper.DatabaseEntityAliases alias, final String uuid) {
        final String tableName = alias.name();

        final String baseQuery = "SELECT * FROM " + tableName + " WHERE UUID = '%s'";
        final String uuidQuery = String.format(baseQuery, uuid);

        final String my_company_colname= "ABOUT_MY_COMPANY";
        // "X NOT NULL" is SQLite's postfix form of IS NOT NULL. Both checks are needed, because in
        // SQLite NULL IS NOT '' is true: the first check rules out NULL and the second rules out
        // the empty string.
        final String my_company_query =my_company_colname+" NOT NULL and "+ my_company_colname+" is not ''";

        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        queryProvider.query =uuidQuery.concat(" AND ").concat(my_company_query);

        return queryProvider;
    }

    /**
     * Same pattern as the company section, applied to the TAGS column.
     */
    private static ListViewFragment.ListQueryProvider getQueryProviderForAttendeeTagsSection(final DatabaseEntityHelper.DatabaseEntityAliases alias, final String uuid) {
        final String tableName = alias.name();

        final String baseQuery = "SELECT * FROM " + tableName + " WHERE UUID = '%s'";
        final String uuidQuery = String.format(baseQuery, uuid);

        final String tags_colname= "TAGS";
        final String tags_query =tags_colname+" NOT NULL and "+ tags_colname+" is not ''";

        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        queryProvider.query =uuidQuery.concat(" AND ").concat(tags_query);

        return queryProvider;
    }

    /**
     * Same pattern again, applied to the ABOUT_ME column.
     */
    private static ListViewFragment.ListQueryProvider getQueryProviderForAttendeeAboutMeSection(final DatabaseEntityHelper.DatabaseEntityAliases alias, final String uuid) {
        final String tableName = alias.name();

        final String baseQuery = "SELECT * FROM " + tableName + " WHERE UUID = '%s'";
        final String uuidQuery = String.format(baseQuery, uuid);

        final String about_me_colname= "ABOUT_ME";
        final String about_me_query =about_me_colname+" NOT NULL and "+ about_me_colname+" is not ''";

        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        queryProvider.query =uuidQuery.concat(" AND ").concat(about_me_query);

        return queryProvider;
    }

    /**
     * Identical in result to the networking-buttons builder: the whole row by UUID, with no
     * content condition.
     */
    private static ListViewFragment.ListQueryProvider getQueryProviderForAttendeeImageAndTitleSection(DatabaseEntityHelper.DatabaseEntityAliases alias, String uuid) {

        final String tableName = alias.name();
        final String baseQuery = "SELECT * FROM " + tableName + " WHERE UUID = '%s'";

        final String uuidQuery = String.format(baseQuery, uuid);

        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        queryProvider.query = uuidQuery;
        return queryProvider;
    }

    /**
     * Returns a condition on the alias's own table. Which title column must be non-empty depends
     * on the alias.
     */
    private static ListViewFragment.ListQueryProvider getQueryProviderForTitleSection(
            DatabaseEntityHelper.DatabaseEntityAliases alias,
            String uuid) {
        // The UUID column is left unqualified because this provider sets no join, so only one
        // table is in play.
        String uuidQuery = EntityColumns.UUID + " = '" + uuid + "'";
        String query = null;

        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        queryProvider.entity = alias;

        // An enum switch on a null alias throws NullPointerException. Aliases not listed fall to
        // default and keep query null.
        switch (alias) {
            case PERSON:
                query = EntityColumns.FULL_NAME + " is not null and " + EntityColumns.FULL_NAME + " is not ''";

                break;
            case SESSION:
            case BOOTH:
            case PRODUCT:
            case MORE_TAB:
                query = EntityColumns.TITLE + " is not null and " + EntityColumns.TITLE + " is not ''";
                break;

            case LOCATION:
                query = EntityColumns.DETAIL_TITLE + " is not null and " + EntityColumns.DETAIL_TITLE + " is not ''";
                break;
            default:
                break;
        }

        // Example for BOOTH with uuid abc: UUID = 'abc' and TITLE is not null and TITLE is not '',
        // using the constants' values. For an unlisted alias the condition is only UUID = 'abc'.
        if (query != null) {
            queryProvider.query = uuidQuery.concat(" and ").concat(query);
        } else {
            queryProvider.query = uuidQuery;
        }

        // The sort order comes from the helper for the same entity, so it always follows the alias
        // passed in.
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;
    }

    /**
     * Unlike the title builder, this requires the TITLE column to have content for every alias,
     * with no switch.
     */
    private static ListViewFragment.ListQueryProvider getQueryProviderForSessionInfoSection(DatabaseEntityHelper.DatabaseEntityAliases alias, String uuid) {
        String uuidQuery = EntityColumns.UUID + " = '" + uuid + "'";

        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        queryProvider.entity = alias;

        String query = EntityColumns.TITLE + " is not null and " + EntityColumns.TITLE + " is not ''";
        query = uuidQuery.concat(" and ").concat(query);
        queryProvider.query = query;

        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;
    }

    private static ListViewFragment.ListQueryProvider getQueryProviderForImageSection(DatabaseEntityHelper.DatabaseEntityAliases alias, String uuid) {
        String uuidQuery = EntityColumns.UUID + " = '" + uuid + "'";
        // Either image URL column may supply the image. The row qualifies if at least one of them
        // is non-null and non-empty.
        String query = "(" + EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL + " is not null and " + EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL + " is not '') or ("
                + EntityColumns.MEG_DETAIL_IMAGE_FULL_URL + " is not null and " + EntityColumns.MEG_DETAIL_IMAGE_FULL_URL + " is not '')";

        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        queryProvider.entity = alias;

        // The extra parentheses keep both OR branches under the UUID test. Result: UUID = 'abc'
        // and ((basic not empty) or (detail not empty)).
        queryProvider.query = uuidQuery.concat(" and (").concat(query).concat(")");
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);

        // MORE_TAB replaces the whole condition with a check on its VALUE column, dropping the
        // image URL test. The sort order, already set from the same alias, is unaffected.
        switch (alias) {
            case MORE_TAB:
                query=EntityColumns.MORE_TAB.VALUE+" is not null and "+EntityColumns.MORE_TAB.VALUE+" is not ''";

                queryProvider.query = uuidQuery.concat(" and ").concat(query);
                break;
            default:
                break;
        }

        return queryProvider;
    }

    /**
     * Lists the people who moderate the session identified by uuid, together with each moderator's
     * category.
     */
    private static ListViewFragment.ListQueryProvider getQueryProviderForRelatedPeopleSection(
            Context context,
            DatabaseEntityHelper.DatabaseEntityAliases alias,
            String uuid) {
        final DatabaseEntityHelper.DatabaseEntityAliases personDatabaseEntity = DatabaseEntityHelper.DatabaseEntityAliases.PERSON;
        final String personTableName = DatabaseEntityHelper.getTableName(personDatabaseEntity);
        final DatabaseEntityHelper.DatabaseEntityAliases moderatorAlias = DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR;

        // Selects every person column plus the moderator's category column.
        final String[]projection = {
                personDatabaseEntity+".*",
                moderatorAlias+"."+ EntityColumns.MODERATOR.CATEGORY};
        // The person join has no ON. Its link to the moderator row (person UUID equals moderator
        // PERSON) is placed in the WHERE text built below, which gives the same rows for inner
        // joins. The moderator join restricts moderator rows to this session in its ON clause.
        String joinOnQueryPart = " join " + personTableName;
        String joinOnQueryPart2 = " join " +moderatorAlias+
                " on " + moderatorAlias+"."+EntityColumns.MODERATOR.SESSIONUUID+" = '"+uuid+"'";
        String uuidQuery = alias + "." + EntityColumns.UUID + " = '" + uuid + "'";
        // The alias-qualified UUID condition is passed through getAccessQuery with the PERSON
        // entity, and the returned string becomes the base condition.
        uuidQuery = DBQueriesProvider.getAccessQuery(context, personDatabaseEntity, uuidQuery);
        String query = personDatabaseEntity + "." + EntityColumns.PERSON.UUID + " = "
                +
                moderatorAlias+"."+EntityColumns.MODERATOR.PERSON;

        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        queryProvider.projection=projection;
        queryProvider.entity=alias;
        queryProvider.join=joinOnQueryPart+joinOnQueryPart2;
        // Result: <access condition> and PERSON.UUID = MODERATOR.PERSON, so each row pairs a
        // person with one of the session's moderator entries.
        queryProvider.query=uuidQuery+ " and "+query;
        // Unlike most builders, this one sets a section column and a filter column and no sort
        // order.
        queryProvider.sectionColumnName=EntityColumns.CATEGORY;
        queryProvider.filterColumn=EntityColumns.NAME;
        return queryProvider;
    }

    private static ListViewFragment.ListQueryProvider getQueryProviderForRelatedSessionsSection(
            Context context,
            DatabaseEntityHelper.DatabaseEntityAliases alias,
            String uuid) {

        final DatabaseEntityHelper.DatabaseEntityAliases sessionDatabaseEntity = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
        final DatabaseEntityHelper.DatabaseEntityAliases trackTable = DatabaseEntityHelper.DatabaseEntityAliases.TRACK;

        // Both track columns get explicit names so they stay apart from the SESSION.* columns in
        // the result.
        String trackName = trackTable + "." + EntityColumns.TRACK.SHORT_TITLE +
                " as trackName";
        String trackColor = trackTable + "." + EntityColumns.TRACK.COLOR +
                " as trackColor";

        String uuidQuery = alias + "." + EntityColumns.UUID + " = '" + uuid + "'";
        String joinOnQueryPart = sessionDatabaseEntity +
                "." + EntityColumns.SESSION.TRACK_UUID +
                " = " +
                trackTable +
                "." + EntityColumns.TRACK.UUID;
        // The left join keeps sessions that have no track; for those, trackName and trackColor
        // come back NULL. It must come after whatever join brings SESSION in, because its ON
        // clause reads SESSION columns.
        joinOnQueryPart = " left join " + trackTable + " on " + joinOnQueryPart;

        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        String query,joinOnQueryPart2;
        String[] projection = {
                sessionDatabaseEntity + ".*",
                trackName,trackColor,};
        queryProvider.projection=projection;
        queryProvider.entity=alias;
        // This is the default order. The PERSON and RELATED_MODERATORS case replaces it.
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);

        switch (alias){

            // BOOTH: the sessions whose SPONSORED_BY column holds this booth's UUID.
            case BOOTH:
                joinOnQueryPart2 =
                        alias + "." + EntityColumns.BOOTH.UUID+
                        " = " +
                        sessionDatabaseEntity +
                        "." + EntityColumns.SESSION.SPONSORED_BY;
                joinOnQueryPart2 = " join " + sessionDatabaseEntity + " on " + joinOnQueryPart2;
                queryProvider.join = joinOnQueryPart2 + " " + joinOnQueryPart;
                // The booth-UUID condition goes through getAccessQuery with the SESSION entity.
                query=DBQueriesProvider.getAccessQuery(context, sessionDatabaseEntity, uuidQuery);
                queryProvider.query=query;
                break;
            // SESSION: the child sessions whose PARENT column equals uuid. SESSION is already the
            // base table, so only the track join is needed, and this case makes no access call.
            case SESSION:
                queryProvider.join=joinOnQueryPart;
                query=alias + "." + EntityColumns.PARENT+" = '"+uuid+"'";
                queryProvider.query=query;
                break;
            // PERSON and RELATED_MODERATORS: the base table becomes MODERATOR, the rows are that
            // person's moderator entries, and SESSION is joined through each entry's session UUID.
            // The sort order switches to MODERATOR's.
            case PERSON:
            case RELATED_MODERATORS:
                queryProvider.entity=DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR;
                uuidQuery = DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR + "." + EntityColumns.MODERATOR.PERSON
                        + " = '" + uuid + "'";
                uuidQuery = DBQueriesProvider.getAccessQuery(context, sessionDatabaseEntity, uuidQuery);
                joinOnQueryPart2 = DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR+
                        "." + EntityColumns.MODERATOR.SESSIONUUID +
                        " = " +
                        sessionDatabaseEntity +
                        "." + EntityColumns.SESSION.UUID;
                joinOnQueryPart2 = " join " + sessionDatabaseEntity + " on " + joinOnQueryPart2;
                queryProvider.join = joinOnQueryPart2 + " " + joinOnQueryPart;
                queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR);
                queryProvider.query = uuidQuery;
                break;
            case LOCATION:
            case SESSION_LOCATION:
                // The ON clause both pins the location row to uuid and substring-matches that
                // location's UUID inside the session's LOCATION text. Example: LOCATION 'L1,L2'
                // contains 'L2', so that session joins location L2.
                joinOnQueryPart2 =
                        alias + "." + EntityColumns.LOCATION.UUID + " = '" + uuid + "' and " +
                        sessionDatabaseEntity +
                        "." + EntityColumns.SESSION.LOCATION +
                        " like '%' || " +
                        alias + "." + EntityColumns.LOCATION.UUID +
                        " || '%'";
                joinOnQueryPart2 = " join " + sessionDatabaseEntity + " on " + joinOnQueryPart2;
                queryProvider.join = joinOnQueryPart2 + " " + joinOnQueryPart;

                // When the configuration flag is off, the query also requires PARENT to be null,
                // which keeps only top-level sessions in the list.
                if (CurrentEventConfigurationProvider.isShowSubsessionsInLocationEnabled()) {
                    uuidQuery = EntityColumns.SESSION.LOCATION + " like '%" + uuid + "%'";
                } else {
                    uuidQuery = EntityColumns.SESSION.LOCATION + " like '%" + uuid + "%' and " + EntityColumns.SESSION.PARENT + " is null";
                }
                uuidQuery = DBQueriesProvider.getAccessQuery(context, sessionDatabaseEntity, uuidQuery);
                queryProvider.query=uuidQuery;
                break;
            // An unlisted alias leaves join and query unset; only projection, entity and sort
            // order are filled.
            default:
                break;
        }
        return queryProvider;
    }

    private static ListViewFragment.ListQueryProvider getQueryProviderForRelatedCompaniesSection(
            Context context,
            DatabaseEntityHelper.DatabaseEntityAliases alias,
            String uuid) {
        final DatabaseEntityHelper.DatabaseEntityAliases boothDatabaseEntity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        final DatabaseEntityHelper.DatabaseEntityAliases trackTable = DatabaseEntityHelper.DatabaseEntityAliases.TRACK;

        String trackName = trackTable + "." + EntityColumns.TRACK.SHORT_TITLE +
                " as trackName";
        String trackColor = trackTable + "." + EntityColumns.TRACK.COLOR +
                " as trackColor";

        String uuidQuery = alias + "." + EntityColumns.UUID + " = '" + uuid + "'";
        // The condition on the detail entity's UUID goes through getAccessQuery with the BOOTH
        // entity.
        uuidQuery = DBQueriesProvider.getAccessQuery(context, boothDatabaseEntity, uuidQuery);

        String joinOnQueryPart = boothDatabaseEntity +
                "." + EntityColumns.BOOTH.TRACK_UUID +
                " = " +
                trackTable +
                "." + EntityColumns.TRACK.UUID;
        joinOnQueryPart = " left join " + trackTable + " on " + joinOnQueryPart;
        String joinOnQueryPart2 = null;
        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        String[] projection = {
                boothDatabaseEntity + ".*",
                trackName,trackColor};

        queryProvider.projection=projection;
        queryProvider.entity=alias;

        // SESSION: the booth that sponsors the session. PRODUCT: the booth the product belongs to.
        // Either link becomes the ON clause of the BOOTH join.
        switch (alias) {
            case SESSION:
                joinOnQueryPart2 =
                        boothDatabaseEntity + "." + EntityColumns.BOOTH.UUID +
                                " = " +
                                alias +
                                "." + EntityColumns.SESSION.SPONSORED_BY;
                break;
            case PRODUCT:
                joinOnQueryPart2 =
                        alias + "." + EntityColumns.PRODUCT.BOOTH +
                                " = " +
                                boothDatabaseEntity + "." + EntityColumns.BOOTH.UUID;
                break;
            default:
                break;
        }
        // The BOOTH join is placed before the track left join, because that join's ON clause reads
        // BOOTH columns.
        joinOnQueryPart2 = " join " + boothDatabaseEntity + " on " + joinOnQueryPart2;
        queryProvider.join = joinOnQueryPart2 + " " + joinOnQueryPart;
        queryProvider.query=uuidQuery;
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;
    }

    /**
     * Lists the product categories referenced by the detail row. The list column constant is taken
     * from the BOOTH set whatever the alias is.
     */
    private static ListViewFragment.ListQueryProvider getQueryProviderForRelatedCategoriesSection(
            Context context,
            DatabaseEntityHelper.DatabaseEntityAliases alias,
            String uuid) {

        String aliasTableName = DatabaseEntityHelper.getTableName(alias);
        final DatabaseEntityHelper.DatabaseEntityAliases productCategoriesDatabaseEntity = DatabaseEntityHelper.
                DatabaseEntityAliases.PRODUCT_CATEGORY;
        final String productCategoriesTableName = DatabaseEntityHelper.getTableName(productCategoriesDatabaseEntity);

        String uuidQuery = alias + "." + EntityColumns.UUID + " = '" + uuid + "'";
        uuidQuery = DBQueriesProvider.getAccessQuery(context, productCategoriesDatabaseEntity, uuidQuery);

        // The match is a substring match: a category row joins if its UUID appears anywhere in the
        // alias row's category text. Example: text 'c1,c7' contains 'c7', so category c7 joins.
        String joinOnQueryPart = aliasTableName +
                "." + EntityColumns.BOOTH.PRODUCTCATEGORIES +
                " like '%' || " +
                DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY +
                "." + EntityColumns.UUID +
                " || '%' ";
        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        String[]projection = {productCategoriesDatabaseEntity + ".*"};
        queryProvider.projection=projection;
        queryProvider.entity=alias;
        queryProvider.join = " join " + productCategoriesTableName + " on " + joinOnQueryPart;
        // NAME is set as the filter column, and the condition is the access-wrapped UUID match on
        // the detail row.
        queryProvider.filterColumn=EntityColumns.NAME;
        queryProvider.query=uuidQuery;
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;
    }

    /**
     * Same pattern as the categories builder, reading the BOOTH.DOCUMENTS column constant and the
     * DOCUMENT table.
     */
    private static ListViewFragment.ListQueryProvider getQueryProviderForRelatedDocumentsSection(
            Context context,
            DatabaseEntityHelper.DatabaseEntityAliases alias,
            String uuid) {

        String aliasTableName = DatabaseEntityHelper.getTableName(alias);
        final DatabaseEntityHelper.DatabaseEntityAliases documentsDatabaseEntity = DatabaseEntityHelper.
                DatabaseEntityAliases.DOCUMENT;
        final String documentsTableName = DatabaseEntityHelper.getTableName(documentsDatabaseEntity);

        String uuidQuery = alias + "." + EntityColumns.UUID + " = '" + uuid + "'";
        uuidQuery = DBQueriesProvider.getAccessQuery(context, documentsDatabaseEntity, uuidQuery);

        String joinOnQueryPart = aliasTableName +
                "." + EntityColumns.BOOTH.DOCUMENTS +
                " like '%' || " +
                DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT +
                "." + EntityColumns.UUID +
                " || '%' ";
        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        String[]projection = {documentsDatabaseEntity + ".*"};
        queryProvider.projection=projection;
        queryProvider.entity=alias;

        queryProvider.join = " join " + documentsTableName + " on " + joinOnQueryPart;
        queryProvider.filterColumn=EntityColumns.NAME;
        queryProvider.query=uuidQuery;
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;
    }

    /**
     * Same pattern as the categories builder, reading the BOOTH.BRANDS column constant and the
     * BRAND table.
     */
    private static ListViewFragment.ListQueryProvider getQueryProviderForBrandsSection(
            Context context,
            DatabaseEntityHelper.DatabaseEntityAliases alias,
            String uuid) {

        String aliasTableName = DatabaseEntityHelper.getTableName(alias);
        final DatabaseEntityHelper.DatabaseEntityAliases brandsDatabaseEntity = DatabaseEntityHelper.
                DatabaseEntityAliases.BRAND;
        final String brandsTableName = DatabaseEntityHelper.getTableName(brandsDatabaseEntity);

        String uuidQuery = alias + "." + EntityColumns.UUID + " = '" + uuid + "'";
        uuidQuery = DBQueriesProvider.getAccessQuery(context, brandsDatabaseEntity, uuidQuery);

        String joinOnQueryPart = aliasTableName +
                "." + EntityColumns.BOOTH.BRANDS +
                " like '%' || " +
                DatabaseEntityHelper.DatabaseEntityAliases.BRAND +
                "." + EntityColumns.UUID +
                " || '%' ";
        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        String[]projection = {brandsDatabaseEntity + ".*"};
        queryProvider.projection=projection;
        queryProvider.entity=alias;
        queryProvider.join = " join " + brandsTableName + " on " + joinOnQueryPart;
        queryProvider.filterColumn=EntityColumns.NAME;
        queryProvider.query=uuidQuery;
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;
    }

    /**
     * Returns the person named in the detail row's CONTACT_PERSON column.
     */
    private static ListViewFragment.ListQueryProvider getQueryProviderForContactPersonSection(
            Context context,
            DatabaseEntityHelper.DatabaseEntityAliases alias,
            String uuid) {

        final DatabaseEntityHelper.DatabaseEntityAliases personDatabaseEntity = DatabaseEntityHelper.DatabaseEntityAliases.PERSON;

        String uuidQuery = alias + "." + EntityColumns.UUID + " = '" + uuid + "'";
        uuidQuery = DBQueriesProvider.getAccessQuery(context, personDatabaseEntity, uuidQuery);

        // The join has no ON, so this link is added to the WHERE text, which for an inner join
        // selects the same rows.
        String joinOnQueryPart = alias + "." + EntityColumns.BOOTH.CONTACT_PERSON +
                " = " +
                personDatabaseEntity + "." + EntityColumns.PERSON.UUID;
        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        String[]projection = {personDatabaseEntity + ".*"};
        queryProvider.projection=projection;
        queryProvider.entity=alias;
        queryProvider.join = " join " + personDatabaseEntity;
        queryProvider.query=uuidQuery.concat(" and ").concat(joinOnQueryPart);
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;
    }

    /**
     * No alias is taken: the meglink's UUID is compared with each product's BOOTH column, whatever
     * entity the meglink named.
     */
    private static ListViewFragment.ListQueryProvider getQueryProviderForRelatedProductsSection(Context context, String uuid) {
        final DatabaseEntityHelper.DatabaseEntityAliases productDatabaseEntity = DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT;

        // The condition goes through getAccessQuery with the PRODUCT entity before it is stored.
        String uuidQuery = EntityColumns.PRODUCT.BOOTH + " ='" + uuid + "'";
        uuidQuery = DBQueriesProvider.getAccessQuery(context, productDatabaseEntity, uuidQuery);

        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        queryProvider.entity=productDatabaseEntity;
        queryProvider.query=uuidQuery;
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;
    }

    /**
     * Matches the row only when its DESCRIPTION column holds text.
     */
    private static ListViewFragment.ListQueryProvider getQueryProviderForDescriptionSection(DatabaseEntityHelper.DatabaseEntityAliases alias, String uuid) {
        String uuidQuery = EntityColumns.UUID + " = '" + uuid + "'";
        String query = EntityColumns.DESCRIPTION + " is not null and " + EntityColumns.DESCRIPTION + " is not ''";

        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        queryProvider.entity = alias;
        queryProvider.query = uuidQuery.concat(" and ").concat(query);
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;
    }

    private static ListViewFragment.ListQueryProvider getQueryProviderForLocationSection(
            Context context,
            DatabaseEntityHelper.DatabaseEntityAliases alias,
            String uuid) {
        final DatabaseEntityHelper.DatabaseEntityAliases locationDatabaseEntity = DatabaseEntityHelper.DatabaseEntityAliases.LOCATION;

        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();

        String uuidQuery = null;
        // This join has no ON. The SESSION and BOOTH cases put their link in the WHERE text,
        // PRODUCT replaces the join, and an unlisted alias keeps this join with no query.
        String joinOnQueryPart = " join " + locationDatabaseEntity;
        String joinOnQueryPart2 = null;

        queryProvider.join = joinOnQueryPart;
        queryProvider.entity = alias;

        switch (alias) {
            case SESSION:
                // The alias is mapped to its table name and resolved back to an alias. The result
                // becomes both the qualifier and the base entity.
                DatabaseEntityHelper.DatabaseEntityAliases sessionDatabaseEntity = DatabaseEntityHelper.resolveToDatabaseEntity(
                        DatabaseEntityHelper.getTableName(alias));

                String[] projection = {locationDatabaseEntity + ".*"};
                queryProvider.projection = projection;

                uuidQuery = sessionDatabaseEntity + "." + EntityColumns.UUID + " = '" + uuid + "'";
                uuidQuery = DBQueriesProvider.getAccessQuery(context, locationDatabaseEntity, uuidQuery);

                queryProvider.entity = sessionDatabaseEntity;

                // Here the session's LOCATION must equal the location UUID exactly, unlike the
                // substring match in the related-sessions builder.
                joinOnQueryPart2 = sessionDatabaseEntity + "." + EntityColumns.SESSION.LOCATION +
                        " = " + locationDatabaseEntity + "." + EntityColumns.LOCATION.UUID;
                queryProvider.query = uuidQuery.concat(" and ").concat(joinOnQueryPart2);

                break;
            case BOOTH:
                // BOOTH: the base table becomes BOOTH_LOCATION. The projection is one string
                // holding several comma-separated columns: all location columns, the booth number
                // and the annotation.
                DatabaseEntityHelper.DatabaseEntityAliases boothLocationDatabaseEntity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION;
                queryProvider.projection = new String[]{locationDatabaseEntity + ".*, " + boothLocationDatabaseEntity + "." +
                        EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER + ", " + boothLocationDatabaseEntity + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION};

                uuidQuery = boothLocationDatabaseEntity + "." + EntityColumns.BOOTH_LOCATION.BOOTH + " = '" + uuid + "'";
                uuidQuery = DBQueriesProvider.getAccessQuery(context, locationDatabaseEntity, uuidQuery);

                queryProvider.entity = boothLocationDatabaseEntity;

                joinOnQueryPart2 = boothLocationDatabaseEntity + "." + EntityColumns.BOOTH_LOCATION.LOCATION +
                        " = " + locationDatabaseEntity + "." + EntityColumns.LOCATION.UUID;
                queryProvider.query = uuidQuery.concat(" and ").concat(joinOnQueryPart2);

                break;
            // PRODUCT: product to BOOTH_LOCATION through the product's booth, then to LOCATION.
            // The BOOTH_LOCATION join must come first because LOCATION's ON clause reads it. This
            // replaces the join set before the switch.
            case PRODUCT:
                boothLocationDatabaseEntity = DatabaseEntityHelper.
                        DatabaseEntityAliases.BOOTH_LOCATION;
                queryProvider.projection = new String[]{locationDatabaseEntity + ".*, " + boothLocationDatabaseEntity + "." +
                        EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER};

                joinOnQueryPart2 = boothLocationDatabaseEntity + "." + EntityColumns.BOOTH_LOCATION.BOOTH +
                        " = " + alias + "." + EntityColumns.PRODUCT.BOOTH;
                joinOnQueryPart2 = " join " + boothLocationDatabaseEntity +
                        " on " + joinOnQueryPart2;

                joinOnQueryPart = boothLocationDatabaseEntity + "." + EntityColumns.BOOTH_LOCATION.LOCATION +
                        " = " + locationDatabaseEntity + "." + EntityColumns.LOCATION.UUID;
                joinOnQueryPart = " join " + locationDatabaseEntity +
                        " on " + joinOnQueryPart;

                queryProvider.join = joinOnQueryPart2 + " " + joinOnQueryPart;

                uuidQuery = alias + "." + EntityColumns.UUID + " = '" + uuid + "'";
                uuidQuery = DBQueriesProvider.getAccessQuery(context, locationDatabaseEntity, uuidQuery);
                queryProvider.query = uuidQuery;
                break;
            default:
                break;
        }

        // The sort order is computed after the switch, so it follows any replaced entity (SESSION
        // or BOOTH_LOCATION) rather than the incoming alias.
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);

        return queryProvider;
    }

    private static ListViewFragment.ListQueryProvider getQueryProviderForContactDetailsSection(DatabaseEntityHelper.DatabaseEntityAliases alias, String uuid) {
        final DatabaseEntityHelper.DatabaseEntityAliases contactDetailDatabaseEntity = DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL;

        String uuidQuery = EntityColumns.UUID + " = '" + uuid + "'";
        // Requires at least one address or contact column to have non-zero length. NULL columns do
        // not satisfy it because length(NULL) is NULL.
        String contactDetailQuery = " (length(" + EntityColumns.CONTACT_DETAIL.CITY + ") >0 or length(" + EntityColumns.CONTACT_DETAIL.COUNTRY + ")" +
                " >0 or length(" + EntityColumns.CONTACT_DETAIL.ZIP + ") >0 or length(" + EntityColumns.CONTACT_DETAIL.ADDRESS + ") >0 or length(" + EntityColumns.CONTACT_DETAIL.WEBSITE + ") >0" +
                " or length(" + EntityColumns.CONTACT_DETAIL.PHONE + ") >0 or length(" + EntityColumns.CONTACT_DETAIL.EMAIL + ") >0)";

        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();
        // CONTACT_DETAIL is the base entity for every case except MORE_TAB.
        queryProvider.entity = contactDetailDatabaseEntity;

        switch (alias) {
            // PERSON and BOOTH: the contact detail row shares the person's or booth's UUID, so the
            // unqualified UUID test is enough.
            case PERSON:
                queryProvider.query = uuidQuery.concat(" and ").concat(contactDetailQuery);
                break;
            case BOOTH:
                queryProvider.query = uuidQuery.concat(" and ").concat(contactDetailQuery);
                break;
            case PRODUCT:
                // PRODUCT: the UUID test is qualified with the alias because two joined tables now
                // have a UUID column. The contact detail row matched is the one keyed by the
                // product's booth.
                uuidQuery = alias + "." + EntityColumns.UUID + " = '" + uuid + "'";

                String joinOnQueryPart = alias + "." + EntityColumns.PRODUCT.BOOTH + " = " + contactDetailDatabaseEntity +
                        "." + EntityColumns.CONTACT_DETAIL.UUID;
                queryProvider.join = " join " + alias + " on " + joinOnQueryPart;
                queryProvider.query = uuidQuery.concat(" and ").concat(contactDetailQuery);
                break;
            case MORE_TAB:
                // MORE_TAB: the base entity becomes MORE_TAB, and only its phone, email and
                // website columns (the last named by the CONTACT_DETAIL constant) are checked.
                queryProvider.entity = DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB;
                contactDetailQuery = " (length(" + EntityColumns.MORE_TAB.PHONE + ") >0 or  length(" + EntityColumns.MORE_TAB.EMAIL + ") " +
                        ">0  or  length(" + EntityColumns.CONTACT_DETAIL.WEBSITE + ") >0)";
                queryProvider.query = uuidQuery.concat(" and ").concat(contactDetailQuery);
                break;
            // An unlisted alias leaves query unset.
            default:
                break;
        }

        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;
    }

    /**
     * Matches the row only when it has a survey-type link, and selects just the id and link
     * columns.
     */
    private static ListViewFragment.ListQueryProvider getQueryProviderForSurveySection(DatabaseEntityHelper.DatabaseEntityAliases alias, String uuid) {
        String uuidQuery = EntityColumns.UUID + " = '" + uuid + "'";
        String query = null;

        ListViewFragment.ListQueryProvider queryProvider = new ListViewFragment.ListQueryProvider();

        queryProvider.entity = alias;

        switch (alias) {
            case SESSION:
                // SESSION: matches when any one of the voting, survey or question link columns has
                // non-zero length.
                query = " (length(" + EntityColumns.SESSION.VOTING_LINK + ") >0 or length(" + EntityColumns.SESSION.SURVEY_LINK + ") " +
                        ">0 or length(" + EntityColumns.SESSION.QUESTION_LINK + ") >0)";
                queryProvider.projection = (new String[]{
                        alias + "." + EntityColumns.SESSION._ID,
                        alias + "." + EntityColumns.SESSION.VOTING_LINK,
                        alias + "." + EntityColumns.SESSION.SURVEY_LINK,
                        alias + "." + EntityColumns.SESSION.QUESTION_LINK});

                break;
            case PERSON:
                // PERSON: the condition uses the SESSION.SURVEY_LINK constant, while the
                // projection uses EntityColumns.SURVEY_LINK.
                query = " (length(" + EntityColumns.SESSION.SURVEY_LINK + ") >0)";
                queryProvider.projection = (new String[]{
                        alias + "." + EntityColumns._ID,
                        alias + "." + EntityColumns.SURVEY_LINK});
                break;
            default:
                break;
        }

        // For an unlisted alias query stays null, and TextUtils.isEmpty(null) is true, so only the
        // UUID condition is used. This builder sets no sort order.
        if (!TextUtils.isEmpty(query)) {
            queryProvider.query = uuidQuery.concat(" and ").concat(query);
        } else {
            queryProvider.query = uuidQuery;
        }

        return queryProvider;
    }


}
