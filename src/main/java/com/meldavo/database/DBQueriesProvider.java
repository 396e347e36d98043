/*
 * Builds the SQL conditions and DBQuery objects used to read the entity tables, plus uuid-list
 * conditions for favorites, documents, speakers and map lookups. Most builders take an entity
 * alias and an optional column/value pair or caller condition, quote values through sqlLiteral,
 * and pass the condition through getAccessQuery so tables with an access column only yield rows
 * flagged 1. They then fill alias, selectPart, wherePart and orderByPart on a new DBQuery. When a
 * join or aggregate is needed, wherePart carries a whole select statement and orderByPart is "raw"
 * or ends with it. A few helpers first run their own queries through DBQuery.toCursor to collect
 * uuids, then return a condition string built from them.
 */
package com.meldavo.database;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.meldavo.database.generated.EntityColumns;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.map.AnnotationWrapper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Holds only static builders and keeps no state, so every call builds its result from its
 * arguments and, where a Context is passed, from the current database schema and rows.
 */
public class DBQueriesProvider {
    /**
     * Sets only the EVENT alias; select, where and order parts stay unset, and no access condition
     * is added because no Context is taken.
     */
    public static DBQuery getDBEventQuery() {
        DatabaseEntityHelper.DatabaseEntityAliases aliases = DatabaseEntityHelper.DatabaseEntityAliases.EVENT;
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = aliases;
        return dbQuery;
    }

    /**
     * Same shape as the event query but for the VERSION alias: no condition, projection or sort
     * order.
     */
    public static DBQuery getDBVersionQuery() {
        DatabaseEntityHelper.DatabaseEntityAliases aliases = DatabaseEntityHelper.DatabaseEntityAliases.VERSION;
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = aliases;
        return dbQuery;
    }

    /**
     * Merges the list provider's own where, join, group and sort parts with the search terms in
     * filterQuery and the extra condition in filter, then adds the access check. With a join it
     * returns a complete select statement in wherePart and "raw" in orderByPart; without one,
     * wherePart stays a condition, with any group-by clause tacked on after it.
     */
    public static DBQuery getQueryForListQueryProvider(Context mContext, ListViewFragment.ListQueryProvider provider, String[] filterQuery, String filter) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = provider.entity;
        String tableName = DatabaseEntityHelper.getTableName(alias);

        // A null projection is kept as null and passed on unchanged in the no-join case.
        String[] projection = provider.projection;
        String where = provider.query, join = provider.join, groupBy = provider.groupBy, orderBy = provider.sortOrder;
        // A provider with no sort order falls back to the entity's default, so the join branch
        // below always has an order by clause to emit when a default exists.
        if (TextUtils.isEmpty(orderBy)) {
            orderBy = DatabaseEntityHelper.getSortOrder(alias);
        }

        // Each filterQuery element is a condition suffix glued straight onto a column name. With
        // filterQuery {" like '%a%'", " like '%b%'"}, filterColumn "title", filterColumns
        // {"subtitle"} and table T, the block adds "(T.title like '%a%' or T.title like '%b%' or
        // T.subtitle like '%a%' or T.subtitle like '%b%')", ANDed after any existing where. Search
        // is skipped when disableSearch is set.
        if (!provider.disableSearch && filterQuery != null && filterQuery.length > 0) {
            if (!TextUtils.isEmpty(where)) {
                where = where + " and (";
            } else {
                where = "(";
            }

            // Every term ends with " or ", and the substring after the loop cuts the last four
            // characters to drop the final one.
            for (int i = 0; i < filterQuery.length; i++) {
                where = where + tableName + "." + provider.filterColumn + filterQuery[i] + " or ";
            }
            where = where.substring(0, where.length() - 4);

            // filterColumns is read for its length without a null check, so providers that allow
            // search must supply a non-null array, even an empty one.
            String[] filterColumns = provider.filterColumns;
            if (filterColumns.length > 0) {
                // Each extra column first gets an " or " joining it to the terms already written,
                // then the same term list, then the same trailing " or " trim.
                for (int j = 0; j < filterColumns.length; j++) {
                    String filterCol = filterColumns[j];
                    where = where + " or ";
                    for (int i = 0; i < filterQuery.length; i++) {
                        where = where + tableName + "." + filterCol + filterQuery[i] + " or ";
                    }
                    where = where.substring(0, where.length() - 4);
                }
            }
            where = where.concat(")");
        }

        // A non-empty filter is ANDed on after the search group. When a where exists, the clause
        // "and <SESSION.PARENT> is null" is removed first by a regex replaceAll, so the session
        // parent restriction is dropped once a filter applies.
        if (!TextUtils.isEmpty(filter)) {
            // With no prior where, the filter becomes the whole condition instead of being joined
            // with "and".
            if (!TextUtils.isEmpty(where)) {
                where = where.replaceAll("and " + EntityColumns.SESSION.PARENT.concat(" is null"), "");
                where = where + " and ";
            } else {
                where = "";
            }
            where = where + filter;
        }

        where = getAccessQuery(mContext, alias, where);

        // The builder is used in both branches: for the full statement with a join, or just to
        // append a group-by clause after the condition without one.
        StringBuilder statement = new StringBuilder();
        // A join means the result cannot be expressed as a simple condition, so a complete select
        // is written out with the provider's join text placed right after the from clause.
        if (!TextUtils.isEmpty(join)) {
            statement.append("select ");
            // Listed columns are joined with commas and the trailing comma is deleted below; with
            // no projection every column of the base table is selected via table.*.
            if (projection != null && projection.length > 0) {

                for (String col : projection) {
                    statement.append(col).append(",");
                }
                // Drops the comma written after the last projected column.
                statement.deleteCharAt(statement.length() - 1);

            } else {
                statement.append(tableName).append(".*");
            }
            statement.append(" from ").append(tableName).append(" ");
            statement.append(join);

            if (!TextUtils.isEmpty(where)) {
                statement.append(" where ").append(where);
            }

            if (!TextUtils.isEmpty(groupBy)) {
                statement.append(" group by ").append(groupBy);
            }

            if (!TextUtils.isEmpty(orderBy)) {
                statement.append(" order by ").append(orderBy);
            }

            // The finished statement replaces the condition in wherePart and "raw" is stored as
            // the order part, since ordering is already inside the statement.
            orderBy = "raw";
            where = statement.toString();
        } else {
            // Without a join, a group-by clause is appended to the condition text itself, so the
            // where part ends in "group by ...".
            if (!TextUtils.isEmpty(groupBy)) {
                where = statement.append(where).append(" group by ").append(groupBy).toString();
            }
            // A provider sort order of literally "raw" is replaced by the entity default here,
            // because this branch never builds a full statement.
            if (TextUtils.isEmpty(orderBy) || orderBy.equals("raw")) {
                orderBy = DatabaseEntityHelper.getSortOrder(alias);
            }
        }
        // Projection, condition and sort order are copied into a new DBQuery under the provider's
        // entity alias.
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = where;
        dbQuery.orderByPart = orderBy;
        return dbQuery;
    }

    /**
     * Thin wrapper: adds only the access check to the caller's condition and keeps projection and
     * orderBy as given, including nulls.
     */
    public static DBQuery getQueryForEntity(Context mContext, DatabaseEntityHelper.DatabaseEntityAliases alias,
                                            String[] projection, String where, String orderBy) {
        where = getAccessQuery(mContext, alias, where);
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = where;
        dbQuery.orderByPart = orderBy;
        return dbQuery;
    }

    /**
     * Matches one column against a quoted value and sorts by the entity default. With fullData
     * false only _ID and UUID are projected; with true the projection is left null.
     */
    public static DBQuery getFirstRowQueryForEntity(Context mContext, DatabaseEntityHelper.DatabaseEntityAliases alias,
                                                    String columnName, String columnValue, boolean fullData) {
        String[] projection = null;
        if (!fullData) {
            projection = new String[]{EntityColumns._ID, EntityColumns.UUID};
        }

        // The value goes through sqlLiteral, so "O'Hara" becomes 'O''Hara' and a null value
        // becomes the literal 'null'.
        String where = columnName + " = " + sqlLiteral(columnValue);
        where = getAccessQuery(mContext, alias, where);
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = where;
        dbQuery.orderByPart = DatabaseEntityHelper.getSortOrder(alias);
        return dbQuery;
    }

    /**
     * query is normally a column name; with query "uuid" and columnValue "b1" the condition
     * becomes "uuid='b1'". If either is empty, query is used as it stands, so a caller can also
     * pass a full condition or nothing.
     */
    public static DBQuery getBoothQuery(Context mContext, String columnValue, String query) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        // The value is only appended when both parts are present, so an empty columnValue never
        // produces a dangling "=".
        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(columnValue)) {
            query = query + "=" + sqlLiteral(columnValue);
        }
        query = getAccessQuery(mContext, alias, query);
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        return dbQuery;
    }

    /**
     * Same column-equals-value pattern as the booth query, for SESSION, with a caller-chosen
     * projection and the session default sort.
     */
    public static DBQuery getSessionQuery(Context mContext, String[] projection, String columnValue, String query) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(columnValue)) {
            query = query + "=" + sqlLiteral(columnValue);
        }
        query = getAccessQuery(mContext, alias, query);
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        return dbQuery;
    }

    /**
     * Same column-equals-value pattern for PERSON. getSpeakersCollectionQuery calls it with a null
     * value, so its moderator condition is used as written.
     */
    public static DBQuery getPersonQuery(Context mContext, String[] projection, String columnValue,
                                         String query) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.PERSON;
        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(columnValue)) {
            query = query + "=" + sqlLiteral(columnValue);
        }
        query = getAccessQuery(mContext, alias, query);
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
        return dbQuery;
    }

    /**
     * Looks up a document by UUID, projecting only _ID, TITLE and FILE_FULL_URL; no order is set,
     * so any first match is used.
     */
    public static DBQuery getDocumentFirstRowQuery(Context mContext, String columnValue) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT;
        String[] projection = new String[]{EntityColumns._ID, EntityColumns.TITLE, EntityColumns.FILE_FULL_URL};
        String where = EntityColumns.UUID + " = " + sqlLiteral(columnValue);
        where = getAccessQuery(mContext, alias, where);
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = where;
        return dbQuery;
    }

    /**
     * Uses the caller's condition unchanged apart from the access check, sorted by the
     * product-category default.
     */
    public static DBQuery getProductCategoriesQuery(Context mContext, String query) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY;
        String prpductCategoryQuery = getAccessQuery(mContext, alias,  query);
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.wherePart = prpductCategoryQuery;
        dbQuery.orderByPart = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY);
        return dbQuery;
    }

    /**
     * No Context is taken, so unlike most builders here no access condition is added; the match is
     * on UUID, ordered by publication date.
     */
    public static DBQuery getEventNewsFirstRowQuery(String columnValue) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS;
        String query = EntityColumns.UUID + "=" + sqlLiteral(columnValue);
        String orderBy = EntityColumns.EVENT_NEWS.PUB_DATE;
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;
        return dbQuery;
    }

    /**
     * Selects only _ID for news rows whose read flag is 0, so callers can count unread items; no
     * access condition is added.
     */
    public static DBQuery getUnReadEventNewsQuery() {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS;
        String[] projection = {EntityColumns._ID};
        String query = EntityColumns.EVENT_NEWS.READ + "= 0";
        String orderBy = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS);
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;
        return dbQuery;
    }

    /**
     * Matches contact details by UUID with the access check and leaves projection and sort order
     * unset.
     */
    public static DBQuery getContactDetailsQuery(Context mContext, String columnValue) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL;
        String query = EntityColumns.CONTACT_DETAIL.UUID + "=" + sqlLiteral(columnValue);
        query = getAccessQuery(mContext, alias, query);
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.wherePart = query;
        return dbQuery;
    }

    /**
     * Projects _ID, entity type and items for one list by UUID; those fields are the inputs
     * getFlexibleListsQuery takes.
     */
    public static DBQuery getListsQuery(Context mContext, String columnValue) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.LISTS;
        String[] projection = {EntityColumns._ID, EntityColumns.LISTS.ENTITY_TYPE, EntityColumns.LISTS.ITEMS};
        String query = EntityColumns.LISTS.UUID + "=" + sqlLiteral(columnValue);
        query = getAccessQuery(mContext, alias, query);
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = query;
        return dbQuery;
    }

    /**
     * With queryEnabled false no column condition is built, so the where part is just the access
     * clause or null. With fullData false only UUID and VALUE are projected. orderBy is passed
     * through as given.
     */
    public static DBQuery getMoreTabQuery(Context mContext, String columnName, String columnValue,
                                          String orderBy, boolean fullData, boolean queryEnabled) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB;
        String[] projection = null;
        if (!fullData) {
            projection = new String[]{EntityColumns.UUID, EntityColumns.VALUE};
        }
        String query = null;
        if (queryEnabled) {
            query = columnName + " =" + sqlLiteral(columnValue);
        }
        query = getAccessQuery(mContext, alias, query);
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;
        return dbQuery;
    }

    /**
     * Returns every track linked to at least one row of the given entity's table, joined on the
     * entity's TRACK_UUID. Grouping by track UUID keeps one row per track when many entity rows
     * share it.
     */
    public static DBQuery getTracksQueryForEntity(Context mContext, DatabaseEntityHelper.DatabaseEntityAliases entity, String query) {
        String trackTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);
        String entityTableName = DatabaseEntityHelper.getTableName(entity);
        // "raw" is stored as the order part because the statement built below already ends with
        // its own order by clause.
        String sort = "raw";
        // The access check and the caller's condition apply to the joined entity table, not to the
        // track table, since the alias passed in is the entity.
        query = getAccessQuery(mContext, entity, query);
        // With no condition the where clause is left out entirely; otherwise both statements are
        // the same.
        if (!TextUtils.isEmpty(query)) {

            query = "select " + trackTable + ".* from " + trackTable
                    + " join " + entityTableName + " on " + entityTableName + "." + EntityColumns.TRACK_UUID + "=" + trackTable + "." + EntityColumns.TRACK.UUID
                    + " where " + query + " group by " + trackTable + "." + EntityColumns.TRACK.UUID + " order by " + DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);
        } else {
            query = "select " + trackTable + ".* from " + trackTable
                    + " join " + entityTableName + " on " + entityTableName + "." + EntityColumns.TRACK_UUID + "=" + trackTable + "." + EntityColumns.TRACK.UUID
                    + " group by " + trackTable + "." + EntityColumns.TRACK.UUID + " order by " + DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);
        }
        // The result is labelled with the TRACK alias because the rows returned are track rows.
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.TRACK;
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = sort;
        return dbQuery;
    }

    /**
     * Produces one row per distinct location title among accessible booths; min(_id) gives each
     * title group one fixed id to use as its _id.
     */
    public static DBQuery getBoothLocationFilterQuery(Context mContext, String query) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        query = getAccessQuery(mContext, alias, query);
        // The table name here comes from the alias itself. Grouping by title gives each location
        // once.
        String rawQuery = "select min(" + EntityColumns._ID + ") as " + EntityColumns._ID + ", " + EntityColumns.LOCATION_TITLE + " from " + alias + " where " + query + " group by " + EntityColumns.LOCATION_TITLE + " order by " + EntityColumns.LOCATION_TITLE;
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.wherePart = rawQuery;
        dbQuery.orderByPart = "raw";
        return dbQuery;
    }

    /**
     * The condition comes entirely from the favorites manager for this entity; it is not passed
     * through getAccessQuery here.
     */
    public static DBQuery getFavoritesQueryForEntity(Context mContext, DatabaseEntityHelper.DatabaseEntityAliases entity) {
        FavoritesAndNotesManager favoritesAndNotesManager = FavoritesAndNotesManager.getInstance(mContext);
        String query = favoritesAndNotesManager.getFavoriteUuidsQueryForEntity(entity);
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = entity;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = DatabaseEntityHelper.getSortOrder(entity);
        return dbQuery;
    }

    /**
     * Returns the normalized centroid of each map annotation that a favorited booth is placed on,
     * joining annotation to booth location to booth. The caller's uuidColumn is ANDed as a bare
     * expression into the first join condition. Grouping by annotation UUID gives each annotation
     * once even when several favorites share it.
     */
    public static DBQuery getFavoriteBoothsInMapQuery(Context mContext, String uuidColumn) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        FavoritesAndNotesManager favoritesAndNotesManager = FavoritesAndNotesManager.getInstance(mContext);
        String favoritedBoothsQuery = favoritesAndNotesManager.getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        String annotationTableName = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION);
        String boothLocationTableName = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        String boothTableName = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        String query = "select " + EntityColumns.ANNOTATION.CENTROID_NORMALIZED + " from " + annotationTableName
                + " join " + boothLocationTableName
                + " on " + boothLocationTableName + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION + "=" + annotationTableName + "." + EntityColumns.ANNOTATION.UUID + "  and " + annotationTableName + "." + uuidColumn
                + " join " + boothTableName
                + " on " + boothTableName + "." + EntityColumns.BOOTH.UUID + "=" + boothLocationTableName + "." + EntityColumns.BOOTH_LOCATION.BOOTH
                + " where " + favoritedBoothsQuery + " group by " + annotationTableName + "." + EntityColumns.ANNOTATION.UUID;
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = "raw";
        return dbQuery;
    }

    /**
     * Passes projection, condition and orderBy through with only the access check added.
     */
    public static DBQuery getLocationQuery(Context mContext, String[] projection, String query, String orderBy) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.LOCATION;
        query = getAccessQuery(mContext, alias, query);
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;
        return dbQuery;
    }

    /**
     * Same column-equals-value pattern for LOCATION. For booth locations the projection is left
     * null; otherwise only _ID and ROW_TOP are read.
     */
    public static DBQuery getLocationFirstRowQuery(Context mContext, String columnValue, String query, boolean isForBoothLocation) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.LOCATION;
        String[] projection = null;
        if (!isForBoothLocation) {
            projection = new String[]{EntityColumns._ID, EntityColumns.ROW_TOP};
        }
        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(columnValue)) {
            query = query + "=" + sqlLiteral(columnValue);
        }
        query = getAccessQuery(mContext, alias, query);
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION);
        return dbQuery;
    }

    /**
     * Same column-equals-value pattern for ANNOTATION; with fullData false only _ID and
     * MAP_LOCATION are projected, and no sort order is set.
     */
    public static DBQuery getAnnotationQuery(Context mContext, String columnValue, String query, boolean fullData) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION;
        String[] projection = null;
        if (!fullData) {
            projection = new String[]{EntityColumns._ID, EntityColumns.ANNOTATION.MAP_LOCATION};
        }
        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(columnValue)) {
            query = query + "=" + sqlLiteral(columnValue);
        }
        query = getAccessQuery(mContext, alias, query);
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = query;
        return dbQuery;
    }

    /**
     * Same pattern for booth locations, but always ordered by booth number ascending rather than
     * the entity default.
     */
    public static DBQuery getBoothLocationQuery(Context mContext, String columnValue, String query, String[] projection) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION;
        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(columnValue)) {
            query = query + "=" + sqlLiteral(columnValue);
        }
        query = getAccessQuery(mContext, alias, query);
        String orderBy = EntityColumns.BOOTH_NUMBER + " ASC";
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;
        return dbQuery;
    }

    /**
     * Finds a location by UUID and projects only _ID and its annotation reference, for turning a
     * session's location into a map annotation.
     */
    public static DBQuery getSessionLocationFirstRowQuery(Context mContext, String uuid) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.LOCATION;
        String[] projection = {EntityColumns._ID, EntityColumns.LOCATION.ANNOTATION};
        String query = EntityColumns.UUID + " = " + sqlLiteral(uuid);
        query = getAccessQuery(mContext, alias, query);
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = query;
        return dbQuery;
    }

    /**
     * Lists each accessible location with its ROW_TOP and the number of booth locations placed in
     * it as counted_elements. The inner join leaves out locations with no booth locations. The
     * access check is written inline rather than through getAccessQuery.
     */
    public static DBQuery getMapHallsQuery() {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.LOCATION;
        String locationTableName = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION);
        String boothLocationTableName = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        String query = "select " + locationTableName + "._id," + locationTableName + "." + EntityColumns.LOCATION.ROW_TOP + ", count(" + boothLocationTableName + "." + EntityColumns.BOOTH_LOCATION.UUID + ") as counted_elements, " + locationTableName + "." + EntityColumns.LOCATION.UUID + " from " + locationTableName + " join "
                + boothLocationTableName + " on " + boothLocationTableName + "." + EntityColumns.BOOTH_LOCATION.LOCATION + "=" + locationTableName + "." + EntityColumns.LOCATION.UUID + " where " + locationTableName + "." + EntityColumns.ACCESS + " = 1 group by " + locationTableName + "." + EntityColumns.LOCATION.UUID;
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.wherePart = query;
        // Unlike the other full-statement builders, the order part here is the ROW_TOP column
        // followed by " raw".
        dbQuery.orderByPart = EntityColumns.ROW_TOP + " raw";
        return dbQuery;
    }

    /**
     * Builds a column-equals-value condition only when both are non-empty; otherwise the where
     * part is just the access clause or null.
     */
    public static DBQuery getNodeQuery(Context mContext, String columnName, String columnValue,
                                       String orderBy) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.NODE;
        String query = null;
        if (!TextUtils.isEmpty(columnName) && !TextUtils.isEmpty(columnValue)) {
            query = columnName + "=" + sqlLiteral(columnValue);
        }
        query = getAccessQuery(mContext, alias, query);
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = orderBy;
        return dbQuery;
    }

    /**
     * No caller condition: every edge row passing the access check, or every row when the table
     * has no access column.
     */
    public static DBQuery getEdgesQuery(Context mContext) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.EDGE;
        String query = getAccessQuery(mContext, alias, null);
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.wherePart = query;
        return dbQuery;
    }

    /**
     * Searches booths by title or booth number with a substring LIKE, left joining booth locations
     * and tracks so booths without either still appear, with track short title and colour aliased
     * as trackName and trackColor.
     */
    public static DBQuery getSearchInMapQuery(Context mContext, String searchText) {
        DatabaseEntityHelper.DatabaseEntityAliases alias = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        String boothsTableName = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        String boothsLocationTableName = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        String trackTableName = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);
        String query = null;
        if (!TextUtils.isEmpty(searchText)) {
            // quotes in the search text are doubled so they stay inside the SQL literal
            query = " like '%" + searchText.replace("'", "''") + "%'";
        } else {
            // With empty search text the pattern becomes "like null", which in SQL never evaluates
            // true, so no booths are returned.
            query = " like null ";
        }
        String firstQuery = boothsTableName + "." + EntityColumns.BOOTH.TITLE + query;
        firstQuery = getAccessQuery(mContext, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, firstQuery);
        // This condition refers to the boothNumber alias from the select list, which SQLite
        // accepts in a where clause.
        String secongQuery = " boothNumber" + query;
        secongQuery = getAccessQuery(mContext, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, secongQuery);
        // Each half already carries its own access check, and since AND binds tighter than OR, a
        // row matching either half must still pass that half's access condition.
        query = firstQuery.concat(" or ").concat(secongQuery);
        String rawQuery = "select " + boothsTableName + ".*," + boothsLocationTableName + "." + EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER + " as boothNumber";
        StringBuilder sb = new StringBuilder(rawQuery);
        sb.append(", " + trackTableName + "." + EntityColumns.TRACK.SHORT_TITLE + " as trackName").append(", " + trackTableName + "." + EntityColumns.TRACK.COLOR + " as trackColor");
        sb.append(" from ").append(boothsTableName);
        sb.append(" left join " + boothsLocationTableName + " on " + boothsLocationTableName + "." + EntityColumns.BOOTH_LOCATION.BOOTH + "=" + boothsTableName + "." + EntityColumns.BOOTH.UUID);
        sb.append(" left join " + trackTableName + " on " + trackTableName + "." + EntityColumns.TRACK.UUID + "=" + boothsTableName + "." + EntityColumns.BOOTH.TRACK_UUID);
        sb.append(" where " + query);
        sb.append(" order by " + DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH));
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = alias;
        dbQuery.wherePart = sb.toString();
        // "raw" marks the order part because the statement built above contains its own order by
        // clause.
        dbQuery.orderByPart = "raw";
        return dbQuery;
    }

    /**
     * Wraps a value in single quotes and doubles any quote inside, so "a'b" becomes 'a''b';
     * String.valueOf turns null into the text 'null' rather than failing.
     */
    private static String sqlLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    // Restricts the query to accessible rows when the entity's table has an access column.
    public static String getAccessQuery(Context mContext, DatabaseEntityHelper.DatabaseEntityAliases entity, String query) {
        // The check depends on the live table schema, so an entity without an access column keeps
        // its condition unchanged, null included.
        if (DatabaseUtils.columnInDBTableExists(mContext, entity, EntityColumns.ACCESS)) {
            // The prefix is the enum constant's name, not the value from getTableName.
            String accessQuery = entity.name().concat(".").concat(EntityColumns.ACCESS).concat(" = 1");
            if (!TextUtils.isEmpty(query)) {
                // The caller's condition is parenthesised so any OR inside it cannot escape the
                // access check; "title='x' or id=2" becomes "(title='x' or id=2) and
                // <ENTITY>.<ACCESS> = 1".
                query = "(".concat(query).concat(")").concat(" and ").concat(accessQuery);
            } else {
                query = accessQuery;
            }
        }

        return query;
    }

    /**
     * Turns a uuid list into "uuid in ('a','b')". A null or empty list returns null rather than an
     * empty string, so callers can tell that no restriction applies. The entity argument is not
     * used.
     */
    public static String getPermissionQuery(String entity, ArrayList<String> uuidsFromPermission) {
        StringBuilder sb = new StringBuilder();
        String whereClause = null;
        if (uuidsFromPermission != null && uuidsFromPermission.size() > 0) {
            for (String uuid : uuidsFromPermission) {
                sb.append(sqlLiteral(uuid)).append(",");
            }

            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
                sb.insert(0, EntityColumns.UUID + " in (").append(")");

                whereClause = sb.toString();
            }
        }
        return whereClause;
    }

    /**
     * Builds "<alias>.uuid in ('u1','u2') and <ACCESS> = '1'" from the favorite keys stored for
     * this alias. ATTENDEES uses an upper-case UUID column and no access part, and a null alias
     * gives an unprefixed "uuid".
     */
    public static String getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases alias,
                                                        Hashtable<DatabaseEntityHelper.DatabaseEntityAliases, Hashtable<String, String>> globalFavorites) {

        StringBuilder query = new StringBuilder();
        if (alias == null) {
            query.append(" uuid in (");
        } else if (alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES)) {
            query.append(alias + ".UUID in (");
        } else {
            query.append(alias + ".uuid in (");
        }

        // Hashtable rejects null keys, so a null alias together with a non-null map throws
        // NullPointerException at the get below.
        if (globalFavorites != null) {
            Hashtable<String, String> favoriteUuids = globalFavorites.get(alias);
            if (favoriteUuids != null) {
                // The uuids are the map's keys; Hashtable gives no fixed order, so the list order
                // can vary between calls.
                List<String> uuids = new ArrayList<>(favoriteUuids.keySet());
                for (String uuid : uuids) {
                    // Empty keys are skipped so the list never holds an empty '' entry.
                    if (!TextUtils.isEmpty(uuid))
                        query.append(sqlLiteral(uuid)).append(",");
                }
                // Only a trailing comma is removed; with no favorites the last character is "("
                // and the result is an empty list "in ()".
                if (query.toString().substring(query.length() - 1, query.length()).equals(","))
                    query.deleteCharAt(query.length() - 1);
            }
        }

        query.append(")");
        // Attendee queries end right after the closing parenthesis; every other alias gets the
        // access condition, compared as the string '1'.
        if (alias != null && alias.equals(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES)) {
            query.append("");
        } else {
            query.append(" and ").append(EntityColumns.ACCESS).append(" = '1'");
        }
        return query.toString();
    }

    /**
     * Returns the favorite session uuids as a plain comma-separated string such as "a,b" with no
     * quotes. The alias only has to be non-null; the SESSION entry is always the one read. Returns
     * "" when nothing applies.
     */
    public static String getFavoriteUuidsStringForEntity(DatabaseEntityHelper.DatabaseEntityAliases alias,
                                                         Hashtable<DatabaseEntityHelper.DatabaseEntityAliases, Hashtable<String, String>> globalFavorites) {

        StringBuilder query = new StringBuilder();
        if (alias != null && globalFavorites != null) {
            Hashtable<String, String> favoritesSessions = globalFavorites.get(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
            if (favoritesSessions != null) {
                List<String> sessions = new ArrayList<>(favoritesSessions.keySet());
                for (String uuid : sessions) {
                    query.append(uuid).append(",");
                }
                // Removes the comma after the last uuid; an empty session table leaves the builder
                // empty and nothing is deleted.
                if (query.length() > 0)
                    query.deleteCharAt(query.length() - 1);
            }
        }

        return query.toString();
    }

    /**
     * Returns "uuid in ('a','b')" for the given uuids, or "" for an empty list; a null list throws
     * when the loop starts.
     */
    public static String getExportFavoritesQuery(ArrayList<String> uuidsSet) {
        StringBuilder query = new StringBuilder();
        StringBuilder uuids = new StringBuilder();
        for (String uuid : uuidsSet) {
            uuids.append(sqlLiteral(uuid)).append(",");
        }
        if (uuids.length() > 0) {
            uuids.deleteCharAt(uuids.length() - 1);
            query.append("uuid in (").append(uuids).append(")");
        }
        return query.toString();
    }

    /**
     * Builds the condition for a list's items: entityUuids is turned into a vector of uuids, each
     * quoted, and matched against the uuid column of the table resolved from the lower-cased
     * entity type. entityType must be non-null.
     */
    public static String getFlexibleListsQuery(String entityType, String entityUuids) {
        StringBuilder sb = new StringBuilder();
        Vector<String> uuidsString = DatabaseUtils.getVectorFromSpaceSeparatedString(entityUuids);

        for (String uuid : uuidsString) {
            sb.append(sqlLiteral(uuid)).append(",");
        }
        // With no uuids nothing is deleted and the result is the empty list "in ()".
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);

        String columnName = DatabaseEntityHelper.resolveToDatabaseEntity(entityType.toLowerCase())
                + "." + EntityColumns.LISTS.UUID;

        sb.insert(0, columnName + " in (").append(")");
        // Session lists also exclude rows that have a parent, matching the type name without
        // regard to case.
        if (entityType.equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.SESSION.name())) {
            sb.append(" and " + EntityColumns.PARENT + " is null ");
        }

        return sb.toString();
    }

    /**
     * Combines an optional category condition with a title match over uuids. The elements are
     * appended verbatim, so each must carry its own operator and literal: {" = 'a'", " = 'b'"}
     * gives "(TITLE = 'a' or TITLE = 'b')". Returns "" when both inputs are empty.
     */
    public static String getOnClickProductCategoryQuery(String productCategoryQuery, String[] uuids) {
        StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(productCategoryQuery)) {
            stringBuilder.append("(").append(productCategoryQuery).append(")");
        }

        if (uuids != null && uuids.length > 0) {
            // " and " is only written when a category condition was already added, so a lone title
            // group has no leading conjunction.
            if (stringBuilder.length() > 0) {
                stringBuilder.append(" and ");
            }
            stringBuilder.append("(").append(EntityColumns.TITLE).append(TextUtils.join(" or " + EntityColumns.TITLE, uuids)).append(")");

        }
        return stringBuilder.toString();
    }

    /**
     * Combines the documents restriction with the caller's sub-filter. Both present: "docs and
     * filter". No sub-filter: the documents restriction alone, which may be null. A sub-filter but
     * no documents restriction: null, so the sub-filter is dropped.
     */
    public static String getDocumentsCollectionQuery(String afterSubFilterQuery, FragmentActivity mActivity) {
        String documentsQuery = null;
        String tmpDocumentsQuery = documentsQuery(mActivity);
        if (!TextUtils.isEmpty(afterSubFilterQuery) && !TextUtils.isEmpty(tmpDocumentsQuery)) {
            documentsQuery = tmpDocumentsQuery.concat(" and ") + afterSubFilterQuery;
        } else if (TextUtils.isEmpty(afterSubFilterQuery)) {
            documentsQuery = tmpDocumentsQuery;
        }

        return documentsQuery;
    }

    /**
     * Gathers every document uuid referenced by booths, sessions, persons and products and returns
     * "uuid not in (...)" over them, so only documents not attached to any of these match. Returns
     * null when no references exist. Runs four database queries on each call.
     */
    public static String documentsQuery(Context context) {
        String returnQuery = null;
        StringBuilder sb = new StringBuilder();

        sb.append(getDocumentsQueryForEntity(context, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH));
        sb.append(getDocumentsQueryForEntity(context, DatabaseEntityHelper.DatabaseEntityAliases.SESSION));
        sb.append(getDocumentsQueryForEntity(context, DatabaseEntityHelper.DatabaseEntityAliases.PERSON));
        sb.append(getDocumentsQueryForEntity(context, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT));

        // Each per-entity part ends with a comma, so the parts join directly and only the very
        // last comma needs removing.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            sb.insert(0, EntityColumns.UUID + " not in (").append(")");

            returnQuery = sb.toString();
        }
        return returnQuery;
    }

    /**
     * Reads the DOCUMENTS column of every accessible row with a non-empty value, splits it on
     * single spaces and returns the uuids quoted, each followed by a comma. The trailing comma is
     * kept on purpose for documentsQuery to join parts.
     */
    private static String getDocumentsQueryForEntity(Context context, DatabaseEntityHelper.DatabaseEntityAliases aliases) {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        String query = EntityColumns.DOCUMENTS + " is not null and " + EntityColumns.DOCUMENTS + " not LIKE ''";
        String[] projection = {EntityColumns._ID, EntityColumns.DOCUMENTS};
        DBQuery dbQuery = DBQueriesProvider.getQueryForEntity(context, aliases, projection, query, null);
        Cursor c = dbQuery.toCursor(context);
        if (c != null) {
            // Empty tokens from repeated spaces are skipped, so "a  b" yields 'a','b', without an
            // empty entry.
            while (c.moveToNext()) {
                String documentUuid = c.getString(c.getColumnIndex(EntityColumns.DOCUMENTS));
                if (!TextUtils.isEmpty(documentUuid)) {
                    String[] documentUuids = documentUuid.split(" ");
                    for (String documentUuidTmp : documentUuids) {
                        if (!TextUtils.isEmpty(documentUuidTmp)) {
                            sb.append(sqlLiteral(documentUuidTmp)).append(",");
                        }
                    }
                }
            }
            // The cursor is closed after iteration; if a read throws before this, it is not closed
            // here.
            c.close();
        }
        return sb.toString();
    }

    /**
     * Collects the UUIDs of persons whose ISMODERATOR value is 0 and returns "uuid not in (...)"
     * over them, excluding those persons. With no such persons the restriction is "" rather than
     * null. With a sub-filter and an empty restriction the result is null.
     */
    public static String getSpeakersCollectionQuery(String afterSubFilterQuery, FragmentActivity mActivity) {
        String returnResult = null;

        StringBuilder sb = new StringBuilder();
        sb.append("");
        String[] projection = {EntityColumns._ID, EntityColumns.UUID};
        // A null column value makes getPersonQuery use this condition as written, plus the access
        // check.
        DBQuery dbQuery = DBQueriesProvider.getPersonQuery(mActivity, projection, null, EntityColumns.ISMODERATOR + " = 0");

        Cursor c = dbQuery.toCursor(mActivity);
        if (c != null) {
            while (c.moveToNext()) {
                String uuid = c.getString(c.getColumnIndex(EntityColumns.UUID));
                // A null uuid is quoted as the text 'null' by sqlLiteral rather than skipped.
                sb.append(sqlLiteral(uuid)).append(",");
            }
            c.close();
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            sb.insert(0, EntityColumns.UUID + " not in (").append(")");
        }

        String speackerQuery = sb.toString();
        // No sub-filter returns the restriction as is, which can be "".
        if (TextUtils.isEmpty(afterSubFilterQuery)) {
            returnResult = speackerQuery;
        } else {
            if (!TextUtils.isEmpty(speackerQuery)) {
                returnResult = speackerQuery.concat(" and ") + afterSubFilterQuery;
            }
        }

        return returnResult;
    }

    /**
     * Splits a space-separated booth uuid string and returns "<booth table>.uuid in ('a','b')".
     * Empty tokens are not skipped, so an empty input gives "in ('')". A null input throws on
     * split.
     */
    public static String getCategoryExhibitorsQuery(String boothsUuids) {
        StringBuilder rawQuery = new StringBuilder();
        String[] boothsUuidIn = boothsUuids.split(" ");
        for (String uuid : boothsUuidIn) {
            rawQuery.append(sqlLiteral(uuid)).append(",");
        }
        // split always returns at least one element, so there is always a trailing comma to
        // delete.
        rawQuery.deleteCharAt(rawQuery.length() - 1);

        rawQuery.insert(0, DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH) + "." + EntityColumns.UUID + " in (").append(")");

        return rawQuery.toString();
    }

    /**
     * Reads the annotation UUID from annotationWrapper.annotationValues and returns
     * "<BOOTH_LOCATION.ANNOTATION> in ('x')", matching booth locations placed on that one
     * annotation.
     */
    public static String getAnnotationViewForBoothLocationQuery(AnnotationWrapper annotationWrapper) {
        StringBuilder sb = new StringBuilder();
        sb.append(sqlLiteral(annotationWrapper.annotationValues.getAsString(EntityColumns.UUID))).append(",");
        // The builder already holds the quoted uuid and a comma, so this branch is always taken.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            sb.insert(0, EntityColumns.BOOTH_LOCATION.ANNOTATION + " in (").append(")");
        }

        return sb.toString();
    }
}
