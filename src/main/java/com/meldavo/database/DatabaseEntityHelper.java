/*
 * Maps the entity aliases used across the app to SQL pieces: the FROM item of each alias, its
 * default ORDER BY clause, its base table entity and the grouping column for favourites lists.
 * Pseudo aliases such as MAP, PEOPLE or TOP_SPONSOR read another table under their own name, while
 * the favourites and notes aliases and NONE name no table or entity. resolveToDatabaseEntity first
 * turns names that arrive as text, including plural forms, into aliases, and the other methods
 * then take that alias. getFavoritesFilterSortOrder joins the section column and the default order
 * into one clause.
 */
package com.meldavo.database;

import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.listview.FavoritesFilterItem.FavoritesFilterType;

/**
 * Table names, default sort orders and name resolution for the entities of the event database.
 * An alias's name() is the name its columns are qualified with in every query.
 */
public class DatabaseEntityHelper {

    /**
     * Holds real tables, pseudo aliases over another table, and meta aliases with no table.
     * resolveEntity looks up each alias it does not map by hand by its name, so that name must
     * match an Entities constant.
     */
    public enum DatabaseEntityAliases {
        ANNOTATION, ATTENDEES, BOOTH, BOOTH_LOCATION, BRAND, CONTACT_DETAIL, DOCUMENT, EDGE, EVENT, EVENT_NEWS, LISTS,
        LOCATION, MAP, MODERATOR, MORE_TAB, MY_FAVORITES, MY_FAVORITES_ONLY, MY_NOTES_FAVORITES, MY_NOTES_ONLY, NODE,
        NONE, PEOPLE, PERSON, PRODUCT, PRODUCT_CATEGORY, PRODUCT_SPECIAL, RELATED_MODERATORS, SESSION, SESSION_LOCATION,
        SOCIAL_MEDIA, TOP_SPONSOR, TRACK, VERSION
    }

    /**
     * Groups rows by first letter, then sorts by title ignoring case, so "apple" comes before
     * "Banana".
     */
    private static final String ALPHABETICAL_ORDER = EntityColumns.FIRST_LETTER + " ASC, " + EntityColumns.TITLE + " COLLATE NOCASE ASC";

    /**
     * The FROM item (and content URI path) of an alias. Pseudo aliases read their base table under
     * their own name, so that columns qualified with the alias name resolve. Meta aliases and null
     * have no table.
     */
    public static String getTableName(DatabaseEntityAliases alias) {
        if (alias == null) {
            return null;
        }
        switch (alias) {
            case MY_FAVORITES:
            case MY_FAVORITES_ONLY:
            case MY_NOTES_FAVORITES:
            case MY_NOTES_ONLY:
            case NONE:
                return null;
            case SESSION_LOCATION:
            case MAP:
                // For example, SESSION_LOCATION gives "LOCATION AS SESSION_LOCATION".
                return DatabaseEntityAliases.LOCATION.name() + " AS " + alias.name();
            case RELATED_MODERATORS:
            case PEOPLE:
                return DatabaseEntityAliases.PERSON.name() + " AS " + alias.name();
            case TOP_SPONSOR:
                return DatabaseEntityAliases.BOOTH.name() + " AS " + alias.name();
            default:
                return alias.name();
        }
    }

    public static String getSortOrder(DatabaseEntityAliases alias) {
        if (alias == null) {
            return null;
        }
        switch (alias) {
            case BOOTH:
            case TOP_SPONSOR:
            case PRODUCT:
            case PRODUCT_SPECIAL:
            case DOCUMENT:
            case BRAND:
            case PRODUCT_CATEGORY:
                return ALPHABETICAL_ORDER;
            case LISTS:
                return EntityColumns.TITLE + " COLLATE NOCASE ASC";
            case PERSON:
            case PEOPLE:
            case RELATED_MODERATORS:
                // Within each letter, people sort by row_top, not by title.
                return EntityColumns.FIRST_LETTER + " ASC, " + EntityColumns.ROW_TOP + " COLLATE NOCASE ASC";
            case SESSION:
                // The second key has no direction, so it sorts ascending. Sessions that start
                // together are ordered by title or by end time, as the event configuration
                // chooses.
                return EntityColumns.START_TIME_EPOCH + " ASC, "
                        + (CurrentEventConfigurationProvider.isSessionOrderByTitleEnabled() ? EntityColumns.TITLE : EntityColumns.END_TIME_EPOCH);
            case TRACK:
                return EntityColumns.TRACK.TITLE + " ASC";
            case LOCATION:
            case SESSION_LOCATION:
            case MAP:
                return EntityColumns.MAPFLOOR + " ASC, " + EntityColumns.ROW_TOP + " ASC";
            case EVENT_NEWS:
                // This is the only descending order here.
                return EntityColumns.EVENT_NEWS._ID + " DESC";
            case MODERATOR:
                // The column is qualified with SESSION, so the query that uses this order must
                // have a SESSION table or alias in its FROM clause.
                return DatabaseEntityAliases.SESSION.name() + "." + EntityColumns.START_TIME_EPOCH + " ASC";
            case BOOTH_LOCATION:
                return EntityColumns.BOOTH_NUMBER + " ASC";
            case NODE:
                return EntityColumns.LABEL + " ASC";
            default:
                return null;
        }
    }

    /** Case-insensitive alias of an entity name, also the plural names used by meglinks; null if unknown. */
    public static DatabaseEntityAliases resolveToDatabaseEntity(String name) {
        if (name == null) {
            return null;
        }
        // Locale.US keeps upper-casing the same on every device; under a Turkish locale, "i" would
        // become a dotted capital and names like "sessions" would not match.
        String n = name.trim().toUpperCase(java.util.Locale.US);
        // Exact alias names are tried first, so " booth " gives BOOTH. An empty or unknown name
        // falls through the plural forms to null.
        for (DatabaseEntityAliases alias : DatabaseEntityAliases.values()) {
            if (alias.name().equals(n)) {
                return alias;
            }
        }
        if (n.equals("NEWS")) return DatabaseEntityAliases.EVENT_NEWS;
        if (n.equals("CATEGORIES")) return DatabaseEntityAliases.PRODUCT_CATEGORY;
        if (n.equals("MAPS")) return DatabaseEntityAliases.MAP;
        if (n.equals("SESSIONS")) return DatabaseEntityAliases.SESSION;
        if (n.equals("TRACKS") || n.equals("TYPES")) return DatabaseEntityAliases.TRACK;
        if (n.equals("EXHIBITORS") || n.equals("BOOTHS") || n.equals("COMPANIES")) return DatabaseEntityAliases.BOOTH;
        // Speakers map to PEOPLE, the person pseudo alias, not to PERSON.
        if (n.equals("SPEAKERS")) return DatabaseEntityAliases.PEOPLE;
        if (n.equals("PERSONS")) return DatabaseEntityAliases.PERSON;
        if (n.equals("DOCUMENTS")) return DatabaseEntityAliases.DOCUMENT;
        if (n.equals("PRODUCTS")) return DatabaseEntityAliases.PRODUCT;
        if (n.equals("BRANDS")) return DatabaseEntityAliases.BRAND;
        if (n.equals("TOP_SPONSORS")) return DatabaseEntityAliases.TOP_SPONSOR;
        if (n.equals("LOCATIONS")) return DatabaseEntityAliases.LOCATION;
        if (n.equals("MORE")) return DatabaseEntityAliases.MORE_TAB;
        return null;
    }

    /** The base entity of an alias; null for meta aliases. */
    public static EntityColumns.Entities resolveEntity(DatabaseEntityAliases alias) {
        if (alias == null) {
            return null;
        }
        switch (alias) {
            case SESSION_LOCATION:
            case MAP:
                return EntityColumns.Entities.LOCATION;
            case PEOPLE:
            case MODERATOR:
            case RELATED_MODERATORS:
                return EntityColumns.Entities.PERSON;
            case TOP_SPONSOR:
                return EntityColumns.Entities.BOOTH;
            case MY_FAVORITES:
            case MY_FAVORITES_ONLY:
            case MY_NOTES_FAVORITES:
            case MY_NOTES_ONLY:
            case NONE:
                return null;
            default:
                // Every alias that reaches this line has an Entities constant of the same name; a
                // missing one would make valueOf throw IllegalArgumentException.
                return EntityColumns.Entities.valueOf(alias.name());
        }
    }

    /** The column the rows of a favourites tab are grouped by under the chosen filter. */
    public static String getSectionColumnFromFilterType(DatabaseEntityAliases alias, FavoritesFilterType filterType) {
        // Sessions are grouped by location or track when asked, and by start time otherwise,
        // including for a null filter.
        if (alias == DatabaseEntityAliases.SESSION) {
            if (filterType == FavoritesFilterType.BY_LOCATION) return EntityColumns.LOCATION_TITLE;
            if (filterType == FavoritesFilterType.BY_TRACK) return EntityColumns.TRACK_TITLE;
            return EntityColumns.START_TIME_EPOCH;
        }
        // A booth filter not handled here, and any other alias, falls back to first_letter.
        if (alias == DatabaseEntityAliases.BOOTH) {
            if (filterType == FavoritesFilterType.BY_LOCATION) return EntityColumns.LOCATION_TITLE;
            if (filterType == FavoritesFilterType.BY_CATEGORY) return EntityColumns.FIRST_PRODUCT_CATEGORY;
            if (filterType == FavoritesFilterType.BY_TRACK) return EntityColumns.TRACK_TITLE;
        }
        return EntityColumns.FIRST_LETTER;
    }

    /** Sorts by the filter's section column first, then by the entity's default order. */
    public static String getFavoritesFilterSortOrder(DatabaseEntityAliases alias, FavoritesFilterType filterType) {
        String order = getSectionColumnFromFilterType(alias, filterType) + " ASC";
        String defaultOrder = getSortOrder(alias);
        // Example: SESSION with BY_TRACK gives "track_title ASC, start_time_epoch ASC, title" when
        // title ordering is on. An alias with no default order, such as EDGE, gets only its
        // section column, "first_letter ASC".
        return defaultOrder == null ? order : order + ", " + defaultOrder;
    }
}
