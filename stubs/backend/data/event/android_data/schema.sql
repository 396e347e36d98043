-- README: schema of the sample event's content database (android_data/database.sqlite); the stand-in
-- backend builds it from every *.sql under stubs/backend/data, this *schema* file first, then the
-- rest by path (data.sql here, then map/map_data.sql). Document files: ../files/documents/.
-- Tables are named like DatabaseEntityHelper.DatabaseEntityAliases, columns like EntityColumns.
-- Times are epoch milliseconds; colours are decimal ARGB ints; uuid lists are space separated.
-- Columns that queries name unqualified in joins exist in one table only: TRACK has no access,
-- parent, recommended, start_time_epoch, track_uuid, top_sponsor or location; BOOTH_LOCATION and
-- ANNOTATION have no access; LOCATION has no location.

CREATE TABLE EVENT (_id INTEGER PRIMARY KEY, uuid TEXT, name TEXT, start_time_epoch INTEGER, end_time_epoch INTEGER);
CREATE TABLE VERSION (_id INTEGER PRIMARY KEY, version TEXT);

CREATE TABLE TRACK (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, short_title TEXT, color INTEGER);

CREATE TABLE SESSION (
  _id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, row_top TEXT, row_bottom TEXT, moderator_titles TEXT,
  description TEXT, start_time_epoch INTEGER, end_time_epoch INTEGER, parent TEXT, location TEXT,
  location_title TEXT, track_uuid TEXT, track_title TEXT, recommended INTEGER DEFAULT 0, sponsored_by TEXT,
  moderator TEXT, survey_link TEXT, voting_link TEXT, question_link TEXT, documents TEXT,
  productcategories TEXT, brands TEXT, meg_table_image_full_url TEXT, meg_basic_detail_image_full_url TEXT,
  meg_detail_image_full_url TEXT, meg_full_image_full_url TEXT, my_plan INTEGER DEFAULT 0, timestamp TEXT,
  access INTEGER DEFAULT 1);

CREATE TABLE BOOTH (
  _id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, row_top TEXT, row_bottom TEXT, first_letter TEXT,
  description TEXT, track_uuid TEXT, track_title TEXT, location_title TEXT, first_product_category TEXT,
  recommended INTEGER DEFAULT 0, top_sponsor INTEGER DEFAULT 0, contact_person TEXT, documents TEXT,
  brands TEXT, productcategories TEXT, meg_table_image_full_url TEXT, meg_basic_detail_image_full_url TEXT,
  meg_detail_image_full_url TEXT, meg_full_image_full_url TEXT, my_plan INTEGER DEFAULT 0, timestamp TEXT,
  access INTEGER DEFAULT 1);

CREATE TABLE PERSON (
  _id INTEGER PRIMARY KEY, uuid TEXT, full_name TEXT, position TEXT, company TEXT, title TEXT,
  row_top TEXT, first_letter TEXT, description TEXT, ismoderator INTEGER DEFAULT 0, survey_link TEXT,
  documents TEXT, meg_table_image_full_url TEXT, meg_basic_detail_image_full_url TEXT,
  meg_detail_image_full_url TEXT, meg_full_image_full_url TEXT, my_plan INTEGER DEFAULT 0, timestamp TEXT,
  access INTEGER DEFAULT 1);

CREATE TABLE MODERATOR (_id INTEGER PRIMARY KEY, uuid TEXT, person TEXT, sessionuuid TEXT, category TEXT);

CREATE TABLE PRODUCT (
  _id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, row_top TEXT, first_letter TEXT, description TEXT,
  booth TEXT, recommended INTEGER DEFAULT 0, documents TEXT, productcategories TEXT, brands TEXT,
  meg_table_image_full_url TEXT, meg_basic_detail_image_full_url TEXT, meg_detail_image_full_url TEXT,
  meg_full_image_full_url TEXT, my_plan INTEGER DEFAULT 0, timestamp TEXT, access INTEGER DEFAULT 1);

CREATE TABLE PRODUCT_SPECIAL (
  _id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, row_top TEXT, first_letter TEXT, description TEXT,
  booth TEXT, meg_table_image_full_url TEXT, access INTEGER DEFAULT 1);

CREATE TABLE PRODUCT_CATEGORY (
  _id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, row_top TEXT, first_letter TEXT, description TEXT,
  parent_uuid TEXT, booths TEXT, meg_table_image_full_url TEXT, access INTEGER DEFAULT 1);

CREATE TABLE DOCUMENT (
  _id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, row_top TEXT, first_letter TEXT, description TEXT,
  file_full_url TEXT, filetype TEXT, recommended INTEGER DEFAULT 0, meg_table_image_full_url TEXT,
  my_plan INTEGER DEFAULT 0, timestamp TEXT, access INTEGER DEFAULT 1);

CREATE TABLE BRAND (
  _id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, row_top TEXT, first_letter TEXT, description TEXT,
  meg_table_image_full_url TEXT, access INTEGER DEFAULT 1);

CREATE TABLE LOCATION (
  _id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, row_top TEXT, row_bottom TEXT, detail_title TEXT,
  description TEXT, annotation TEXT, display_as_map INTEGER DEFAULT 0, floor_label TEXT, mapfloor INTEGER,
  map_original_full_url TEXT, meg_bb10_image_full_url TEXT, meg_table_image_full_url TEXT,
  meg_basic_detail_image_full_url TEXT, meg_detail_image_full_url TEXT, access INTEGER DEFAULT 1);

CREATE TABLE BOOTH_LOCATION (_id INTEGER PRIMARY KEY, uuid TEXT, booth TEXT, location TEXT, booth_number TEXT, annotation TEXT);

CREATE TABLE ANNOTATION (
  _id INTEGER PRIMARY KEY, uuid TEXT, map_location TEXT, label TEXT, centroid_normalized TEXT,
  bounding_box_normalized TEXT, svg_path_normalized TEXT);

CREATE TABLE NODE (
  _id INTEGER PRIMARY KEY, uuid TEXT, label TEXT, node_type TEXT, annotation_uuid TEXT, location_uuid TEXT,
  x_normalized TEXT, y_normalized TEXT);

CREATE TABLE EDGE (_id INTEGER PRIMARY KEY, uuid TEXT, node_a TEXT, node_b TEXT);

-- column order is fixed: ContactDetail reads the columns by position
CREATE TABLE CONTACT_DETAIL (
  _id INTEGER PRIMARY KEY, uuid TEXT, country TEXT, city TEXT, zip TEXT, address TEXT, website TEXT,
  phone TEXT, email TEXT, access INTEGER DEFAULT 1);

CREATE TABLE MORE_TAB (
  _id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, value TEXT, type TEXT, description TEXT, phone TEXT,
  email TEXT, website TEXT, access INTEGER DEFAULT 1);

CREATE TABLE LISTS (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, entity_type TEXT, items TEXT, access INTEGER DEFAULT 1);

CREATE TABLE SOCIAL_MEDIA (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, value TEXT, access INTEGER DEFAULT 1);

-- written by the app (news feed); no access column
CREATE TABLE EVENT_NEWS (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT UNIQUE, title TEXT, description TEXT, link TEXT,
  pub_date TEXT, enclosure_url TEXT, image_url TEXT, read INTEGER DEFAULT 0);
