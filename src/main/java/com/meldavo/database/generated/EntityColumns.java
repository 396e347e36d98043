/*
 * Holds the column names that query and sort code puts into SQL, as plain string constants. The
 * top-level names are shared by several tables, so DatabaseEntityHelper can build one order
 * clause, such as "first_letter ASC", for any alias. The nested classes repeat the names of one
 * table each. The Entities enum lists the base tables that DatabaseEntityHelper.resolveEntity
 * finds by name. Nothing is computed here; changing a value only changes the SQL built from it.
 */
package com.meldavo.database.generated;

/**
 * Column names of the event database (android_data). Top-level constants are the shared column
 * names; each nested class holds the columns of one table, named like the table.
 */
public final class EntityColumns {

    /**
     * Android cursor adapters expect an integer key column named "_id"; each nested class repeats
     * it with the same value.
     */
    public static final String _ID = "_id";
    public static final String UUID = "uuid";
    public static final String ACCESS = "access";
    /**
     * TITLE is compared with COLLATE NOCASE in the alphabetical and LISTS orders, but without it
     * as the tie-break of the session order.
     */
    public static final String TITLE = "title";
    /**
     * ROW_TOP is the second sort key for people and, ascending, for locations after MAPFLOOR.
     */
    public static final String ROW_TOP = "row_top";
    public static final String ROW_BOTTOM = "row_bottom";
    public static final String DESCRIPTION = "description";
    public static final String DETAIL_TITLE = "detail_title";
    public static final String NAME = "name";
    public static final String FULL_NAME = "full_name";
    public static final String POSITION = "position";
    public static final String COMPANY = "company";
    /**
     * FIRST_LETTER is both the leading key of the alphabetical orders and the section column that
     * every favourites list falls back to.
     */
    public static final String FIRST_LETTER = "first_letter";
    /**
     * START_TIME_EPOCH leads the session order and groups session favourites by default; qualified
     * as SESSION.start_time_epoch, it also orders moderators.
     */
    public static final String START_TIME_EPOCH = "start_time_epoch";
    /**
     * END_TIME_EPOCH breaks ties between sessions with the same start when title ordering is off.
     */
    public static final String END_TIME_EPOCH = "end_time_epoch";
    public static final String RECOMMENDED = "recommended";
    public static final String TRACK_UUID = "track_uuid";
    /**
     * TRACK_TITLE and LOCATION_TITLE are the section columns for the by-track and by-location
     * favourites filters of sessions and booths.
     */
    public static final String TRACK_TITLE = "track_title";
    public static final String LOCATION_TITLE = "location_title";
    /**
     * FIRST_PRODUCT_CATEGORY groups booth favourites under the by-category filter.
     */
    public static final String FIRST_PRODUCT_CATEGORY = "first_product_category";
    /**
     * BOOTH_NUMBER orders BOOTH_LOCATION rows; the nested BOOTH_LOCATION class repeats it.
     */
    public static final String BOOTH_NUMBER = "booth_number";
    public static final String BOOTHS = "booths";
    public static final String CATEGORY = "category";
    public static final String CONTACT_PERSON = "contact_person";
    public static final String DOCUMENTS = "documents";
    public static final String FILETYPE = "filetype";
    public static final String FILE_FULL_URL = "file_full_url";
    public static final String IMAGE_URL = "image_url";
    public static final String ISMODERATOR = "ismoderator";
    public static final String LABEL = "label";
    public static final String LOCATION_UUID = "location_uuid";
    /**
     * MAPFLOOR is the first key of the LOCATION, SESSION_LOCATION and MAP orders, with ROW_TOP
     * breaking ties on the same floor.
     */
    public static final String MAPFLOOR = "mapfloor";
    public static final String MAP_LOCATION = "map_location";
    public static final String MAP_ORIGINAL_FULL_URL = "map_original_full_url";
    public static final String MEG_BASIC_DETAIL_IMAGE_FULL_URL = "meg_basic_detail_image_full_url";
    public static final String MEG_BB10_IMAGE_FULL_URL = "meg_bb10_image_full_url";
    public static final String MEG_DETAIL_IMAGE_FULL_URL = "meg_detail_image_full_url";
    public static final String MEG_FULL_IMAGE_FULL_URL = "meg_full_image_full_url";
    public static final String MEG_TABLE_IMAGE_FULL_URL = "meg_table_image_full_url";
    public static final String DISPLAY_AS_MAP = "display_as_map";
    public static final String FLOOR_LABEL = "floor_label";
    public static final String ANNOTATION_UUID = "annotation_uuid";
    public static final String MY_PLAN = "my_plan";
    public static final String TIMESTAMP = "timestamp";
    public static final String PARENT = "parent";
    public static final String PARENT_UUID = "parent_uuid";
    public static final String SESSIONUUID = "sessionuuid";
    public static final String SPONSORED_BY = "sponsored_by";
    public static final String SURVEY_LINK = "survey_link";
    public static final String VOTING_LINK = "voting_link";
    public static final String QUESTION_LINK = "question_link";
    public static final String TOP_SPONSOR = "top_sponsor";
    public static final String VALUE = "value";
    public static final String VERSION = "version";

    /** One constant per table of the event database, plus the attendees of the networking database. */
    public enum Entities {
        /**
         * Every DatabaseEntityAliases name that resolveEntity does not map by hand must appear
         * here with the same spelling, because it is found by valueOf. MODERATOR is listed, yet
         * resolveEntity sends that alias to PERSON.
         */
        ANNOTATION, ATTENDEES, BOOTH, BOOTH_LOCATION, BRAND, CONTACT_DETAIL, DOCUMENT, EDGE, EVENT, EVENT_NEWS, LISTS, LOCATION,
        MODERATOR, MORE_TAB, NODE, PERSON, PRODUCT, PRODUCT_CATEGORY, PRODUCT_SPECIAL, SESSION, SOCIAL_MEDIA, TRACK, VERSION
    }

    /**
     * The nested classes repeat top-level names with equal values, so EntityColumns.TRACK.TITLE
     * and EntityColumns.TITLE both give "title". The class name is not part of the string, so a
     * column in a join still needs a table prefix added by the caller, as the MODERATOR sort order
     * does with SESSION.
     */
    public static final class ANNOTATION {
        public static final String _ID = "_id";
        public static final String UUID = "uuid";
        public static final String MAP_LOCATION = "map_location";
        public static final String CENTROID_NORMALIZED = "centroid_normalized";
        public static final String LOCATION = "location";
        public static final String LABEL = "label";
    }

    public static final class BOOTH {
        public static final String _ID = "_id";
        public static final String UUID = "uuid";
        public static final String TITLE = "title";
        public static final String ROW_TOP = "row_top";
        public static final String TRACK_UUID = "track_uuid";
        public static final String LOCATION_TITLE = "location_title";
        public static final String RECOMMENDED = "recommended";
        public static final String CONTACT_PERSON = "contact_person";
        public static final String DOCUMENTS = "documents";
        public static final String BRANDS = "brands";
        public static final String PRODUCTCATEGORIES = "productcategories";
    }

    public static final class BOOTH_LOCATION {
        public static final String _ID = "_id";
        public static final String UUID = "uuid";
        public static final String BOOTH = "booth";
        public static final String LOCATION = "location";
        public static final String BOOTH_NUMBER = "booth_number";
        public static final String ANNOTATION = "annotation";
    }

    public static final class BRAND {
        public static final String _ID = "_id";
        public static final String UUID = "uuid";
        public static final String TITLE = "title";
    }

    public static final class CONTACT_DETAIL {
        public static final String _ID = "_id";
        public static final String UUID = "uuid";
        public static final String COUNTRY = "country";
        public static final String CITY = "city";
        public static final String ZIP = "zip";
        public static final String ADDRESS = "address";
        public static final String WEBSITE = "website";
        public static final String PHONE = "phone";
        public static final String EMAIL = "email";
    }

    public static final class DOCUMENT {
        public static final String _ID = "_id";
        public static final String UUID = "uuid";
        public static final String ROW_TOP = "row_top";
        public static final String FILE_FULL_URL = "file_full_url";
        public static final String FILETYPE = "filetype";
    }

    public static final class EDGE {
        public static final String _ID = "_id";
        public static final String UUID = "uuid";
        public static final String NODE_A = "node_a";
        public static final String NODE_B = "node_b";
    }

    /**
     * _ID here is the descending key of the news order.
     */
    public static final class EVENT_NEWS {
        public static final String _ID = "_id";
        public static final String UUID = "uuid";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String LINK = "link";
        public static final String PUB_DATE = "pub_date";
        public static final String ENCLOSURE_URL = "enclosure_url";
        public static final String IMAGE_URL = "image_url";
        public static final String READ = "read";
    }

    /**
     * LISTS rows are ordered by the top-level TITLE alone, ignoring case, with no first-letter
     * grouping.
     */
    public static final class LISTS {
        public static final String _ID = "_id";
        public static final String UUID = "uuid";
        public static final String ENTITY_TYPE = "entity_type";
        public static final String ITEMS = "items";
    }

    /**
     * LOCATION is also read under the SESSION_LOCATION and MAP aliases, which share its sort
     * order.
     */
    public static final class LOCATION {
        public static final String _ID = "_id";
        public static final String UUID = "uuid";
        public static final String ROW_TOP = "row_top";
        public static final String ROW_BOTTOM = "row_bottom";
        public static final String DETAIL_TITLE = "detail_title";
        public static final String ANNOTATION = "annotation";
    }

    /**
     * The MODERATOR alias resolves to the PERSON entity, yet it is read from its own MODERATOR
     * table and sorted by the start time of the joined session.
     */
    public static final class MODERATOR {
        public static final String _ID = "_id";
        public static final String UUID = "uuid";
        public static final String PERSON = "person";
        public static final String SESSIONUUID = "sessionuuid";
        public static final String CATEGORY = "category";
    }

    /**
     * resolveToDatabaseEntity reaches this table's alias from the name "more"; it has no default
     * sort order.
     */
    public static final class MORE_TAB {
        public static final String _ID = "_id";
        public static final String UUID = "uuid";
        public static final String VALUE = "value";
        public static final String TYPE = "type";
        public static final String DESCRIPTION = "description";
        public static final String PHONE = "phone";
        public static final String EMAIL = "email";
        public static final String WEBSITE = "website";
    }

    /**
     * NODE rows sort by the top-level LABEL, which has the same value as the one here.
     */
    public static final class NODE {
        public static final String _ID = "_id";
        public static final String UUID = "uuid";
        public static final String LABEL = "label";
        public static final String NODE_TYPE = "node_type";
        public static final String ANNOTATION_UUID = "annotation_uuid";
    }

    /**
     * PERSON is also read as PEOPLE and RELATED_MODERATORS, and all three sort by first letter,
     * then row_top.
     */
    public static final class PERSON {
        public static final String _ID = "_id";
        public static final String UUID = "uuid";
        public static final String FULL_NAME = "full_name";
        public static final String POSITION = "position";
        public static final String COMPANY = "company";
    }

    public static final class PRODUCT {
        public static final String _ID = "_id";
        public static final String UUID = "uuid";
        public static final String BOOTH = "booth";
    }

    /**
     * resolveToDatabaseEntity maps the name "categories" to this table's alias.
     */
    public static final class PRODUCT_CATEGORY {
        public static final String _ID = "_id";
        public static final String UUID = "uuid";
        public static final String ROW_TOP = "row_top";
        public static final String PARENT_UUID = "parent_uuid";
        public static final String BOOTHS = "booths";
    }

    /**
     * Its START_TIME_EPOCH and END_TIME_EPOCH carry the same strings as the top-level constants
     * that the session sort order is built from.
     */
    public static final class SESSION {
        public static final String _ID = "_id";
        public static final String UUID = "uuid";
        public static final String ROW_TOP = "row_top";
        public static final String ROW_BOTTOM = "row_bottom";
        public static final String START_TIME_EPOCH = "start_time_epoch";
        public static final String END_TIME_EPOCH = "end_time_epoch";
        public static final String PARENT = "parent";
        public static final String LOCATION = "location";
        public static final String TRACK_UUID = "track_uuid";
        public static final String RECOMMENDED = "recommended";
        public static final String SPONSORED_BY = "sponsored_by";
        public static final String MODERATOR = "moderator";
        public static final String MODERATOR_TITLES = "moderator_titles";
        public static final String SURVEY_LINK = "survey_link";
        public static final String VOTING_LINK = "voting_link";
        public static final String QUESTION_LINK = "question_link";
    }

    /**
     * The track order is TRACK.TITLE alone, ascending and case-sensitive.
     */
    public static final class TRACK {
        public static final String _ID = "_id";
        public static final String UUID = "uuid";
        public static final String TITLE = "title";
        public static final String SHORT_TITLE = "short_title";
        public static final String COLOR = "color";
    }
}
