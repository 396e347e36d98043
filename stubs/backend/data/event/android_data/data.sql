-- README: rows of the sample event's content database (after schema.sql; the map rows follow in
-- ../../map/map_data.sql: floors loc-floor-0/1, halls loc-hall-a/b, annotations, booth places
-- bl-1..bl-6 of booth-1..booth-6, navigation graph). Event: 2027-06-14 07:00 to 2027-06-16 16:00 UTC
-- (09:00 to 18:00 Europe/Berlin); sessions on the first two days.

INSERT INTO EVENT (uuid, name, start_time_epoch, end_time_epoch) VALUES
  ('meldavo_expo', 'Meldavo Expo 2027', 1812956400000, 1813161600000);
INSERT INTO VERSION (version) VALUES ('1');

INSERT INTO TRACK (uuid, title, short_title, color) VALUES
  ('track-keynote', 'Keynotes', 'KEY', -15374912),
  ('track-tech', 'Technology', 'TECH', -13730510),
  ('track-business', 'Business', 'BIZ', -1086464);

-- rooms of the sessions (not maps)
INSERT INTO LOCATION (uuid, title, row_top, row_bottom, detail_title, description, display_as_map, mapfloor, annotation, access) VALUES
  ('loc-room-1', 'Auditorium', 'Auditorium', 'Ground floor', 'Auditorium', 'The main stage, 400 seats.', 0, 0, 'ann-hall-a', 1),
  ('loc-room-2', 'Workshop room', 'Workshop room', 'First floor', 'Workshop room', 'Room for hands-on sessions, 40 seats.', 0, 1, 'ann-hall-b', 1),
  ('loc-foyer', 'Foyer', 'Foyer', 'Ground floor', 'Foyer', 'Entrance area with coffee bar.', 0, 0, NULL, 1);

INSERT INTO PERSON (uuid, full_name, position, company, title, row_top, first_letter, description, ismoderator, documents, access) VALUES
  ('person-1', 'Alice Brandt', 'Chief Technology Officer', 'Northwind Systems', 'Alice Brandt', 'Alice Brandt', 'A', 'Alice leads the platform teams of Northwind Systems.', 1, 'doc-2', 1),
  ('person-2', 'Bruno Costa', 'Cloud Architect', 'Skyline Cloud', 'Bruno Costa', 'Bruno Costa', 'B', 'Bruno designs hybrid cloud platforms.', 1, NULL, 1),
  ('person-3', 'Chen Li', 'Security Researcher', 'SafeGate', 'Chen Li', 'Chen Li', 'C', 'Chen works on applied cryptography.', 1, NULL, 1),
  ('person-4', 'Dana Evans', 'Venture Partner', 'Harbor Capital', 'Dana Evans', 'Dana Evans', 'D', 'Dana invests in early-stage software companies.', 1, NULL, 1),
  ('person-5', 'Erik Falk', 'Sales Manager', 'Northwind Systems', 'Erik Falk', 'Erik Falk', 'E', 'Your contact at the Northwind booth.', 0, NULL, 1),
  ('person-6', 'Greta Hansen', 'Product Lead', 'Greenleaf Devices', 'Greta Hansen', 'Greta Hansen', 'G', 'Greta builds connected sensors.', 1, NULL, 1);

INSERT INTO SESSION (uuid, title, row_top, row_bottom, moderator_titles, description, start_time_epoch, end_time_epoch, parent, location, location_title, track_uuid, track_title, recommended, sponsored_by, moderator, survey_link, voting_link, question_link, documents, access) VALUES
  ('s-1', 'Opening keynote', 'Opening keynote', 'Auditorium', 'Alice Brandt', 'Welcome and the trends of the year.', 1812956400000, 1812960000000, NULL, 'loc-room-1', 'Auditorium', 'track-keynote', 'Keynotes', 1, 'booth-1', 'person-1', 'http://localhost:18080/survey/s-1', NULL, NULL, 'doc-2', 1),
  ('s-2', 'Cloud platforms workshop', 'Cloud platforms workshop', 'Workshop room', 'Bruno Costa, Chen Li', 'Hands-on: deploying services on a hybrid cloud.', 1812961800000, 1812967200000, NULL, 'loc-room-2', 'Workshop room', 'track-tech', 'Technology', 0, NULL, 'person-2 person-3', NULL, NULL, NULL, NULL, 1),
  ('s-3', 'Funding panel', 'Funding panel', 'Auditorium', 'Dana Evans, Bruno Costa', 'Investors and founders on funding in 2027.', 1812969000000, 1812972600000, NULL, 'loc-room-1', 'Auditorium', 'track-business', 'Business', 0, NULL, 'person-4 person-2', NULL, 'http://localhost:18080/voting/s-3', NULL, NULL, 1),
  ('s-3a', 'Funding panel: questions', 'Funding panel: questions', 'Auditorium', 'Dana Evans', 'Questions from the audience.', 1812970800000, 1812972600000, 's-3', 'loc-room-1', 'Auditorium', 'track-business', 'Business', 0, NULL, 'person-4', NULL, NULL, NULL, NULL, 1),
  ('s-4', 'Startup pitches', 'Startup pitches', 'Workshop room', 'Dana Evans', 'Ten startups, five minutes each.', 1812974400000, 1812979800000, NULL, 'loc-room-2', 'Workshop room', 'track-business', 'Business', 0, 'booth-2', 'person-4', NULL, NULL, NULL, NULL, 1),
  ('s-5', 'Networking breakfast', 'Networking breakfast', 'Foyer', NULL, 'Coffee and breakfast for all visitors.', 1813042800000, 1813046400000, NULL, 'loc-foyer', 'Foyer', NULL, NULL, 0, NULL, NULL, NULL, NULL, NULL, NULL, 1),
  ('s-6', 'Security deep dive', 'Security deep dive', 'Auditorium', 'Chen Li', 'Threat models for connected devices.', 1813048200000, 1813053600000, NULL, 'loc-room-1', 'Auditorium', 'track-tech', 'Technology', 0, NULL, 'person-3', NULL, NULL, 'http://localhost:18080/questions/s-6', NULL, 1),
  ('s-7', 'Closing keynote', 'Closing keynote', 'Auditorium', 'Alice Brandt, Greta Hansen', 'What we learned, and what comes next.', 1813068000000, 1813071600000, NULL, 'loc-room-1', 'Auditorium', 'track-keynote', 'Keynotes', 1, NULL, 'person-1 person-6', NULL, NULL, NULL, NULL, 1);

INSERT INTO MODERATOR (uuid, person, sessionuuid, category) VALUES
  ('mod-1', 'person-1', 's-1', 'speaker'),
  ('mod-2', 'person-2', 's-2', 'speaker'),
  ('mod-3', 'person-3', 's-2', 'speaker'),
  ('mod-4', 'person-4', 's-3', 'moderator'),
  ('mod-5', 'person-2', 's-3', 'speaker'),
  ('mod-6', 'person-4', 's-3a', 'moderator'),
  ('mod-7', 'person-4', 's-4', 'chair'),
  ('mod-8', 'person-3', 's-6', 'speaker'),
  ('mod-9', 'person-1', 's-7', 'speaker'),
  ('mod-10', 'person-6', 's-7', 'speaker');

INSERT INTO PRODUCT_CATEGORY (uuid, title, row_top, first_letter, description, parent_uuid, booths, access) VALUES
  ('cat-1', 'Software', 'Software', 'S', 'Software products and services.', NULL, 'booth-1 booth-2', 1),
  ('cat-2', 'Hardware', 'Hardware', 'H', 'Devices and components.', NULL, 'booth-4 booth-5', 1),
  ('cat-3', 'Cloud services', 'Cloud services', 'C', 'Hosting and platform services.', 'cat-1', 'booth-2', 1),
  ('cat-4', 'Security', 'Security', 'S', 'Security software and audits.', 'cat-1', 'booth-3', 1),
  ('cat-5', 'Sensors', 'Sensors', 'S', 'Connected sensors.', 'cat-2', 'booth-5', 1);

INSERT INTO BRAND (uuid, title, row_top, first_letter, description, access) VALUES
  ('brand-1', 'Northwind', 'Northwind', 'N', 'Enterprise software.', 1),
  ('brand-2', 'Skyline', 'Skyline', 'S', 'Cloud platforms.', 1),
  ('brand-3', 'Greenleaf', 'Greenleaf', 'G', 'Sensors and devices.', 1);

INSERT INTO BOOTH (uuid, title, row_top, row_bottom, first_letter, description, track_uuid, track_title, location_title, first_product_category, recommended, top_sponsor, contact_person, documents, brands, productcategories, access) VALUES
  ('booth-1', 'Northwind Systems', 'Northwind Systems', 'Enterprise software', 'N', 'Platforms for planning and logistics.', 'track-tech', 'Technology', 'Hall A', 'Software', 1, 1, 'person-5', 'doc-1', 'brand-1', 'cat-1', 1),
  ('booth-2', 'Skyline Cloud', 'Skyline Cloud', 'Cloud hosting', 'S', 'Managed cloud services in three regions.', 'track-tech', 'Technology', 'Hall A', 'Cloud services', 0, 1, NULL, NULL, 'brand-2', 'cat-1 cat-3', 1),
  ('booth-3', 'SafeGate', 'SafeGate', 'Security audits', 'S', 'Penetration tests and security training.', NULL, NULL, 'Hall A', 'Security', 0, 0, NULL, NULL, NULL, 'cat-4', 1),
  ('booth-4', 'Atlas Robotics', 'Atlas Robotics', 'Industrial robots', 'A', 'Robots for small factories.', 'track-business', 'Business', 'Hall B', 'Hardware', 1, 0, NULL, NULL, NULL, 'cat-2', 1),
  ('booth-5', 'Greenleaf Devices', 'Greenleaf Devices', 'Connected sensors', 'G', 'Low-power sensors for buildings.', NULL, NULL, 'Hall B', 'Sensors', 0, 0, NULL, NULL, 'brand-3', 'cat-2 cat-5', 1),
  ('booth-6', 'Harbor Capital', 'Harbor Capital', 'Venture capital', 'H', 'Early-stage investments in software.', 'track-business', 'Business', 'Hall B', NULL, 0, 0, NULL, NULL, NULL, NULL, 1);

INSERT INTO PRODUCT (uuid, title, row_top, first_letter, description, booth, recommended, documents, productcategories, brands, access) VALUES
  ('prod-1', 'Northwind Planner', 'Northwind Planner', 'N', 'Planning software for supply chains.', 'booth-1', 1, 'doc-3', 'cat-1', 'brand-1', 1),
  ('prod-2', 'Skyline Compute', 'Skyline Compute', 'S', 'Virtual machines billed by the second.', 'booth-2', 0, NULL, 'cat-3', 'brand-2', 1),
  ('prod-3', 'Gate Scanner', 'Gate Scanner', 'G', 'Automated vulnerability scanning.', 'booth-3', 0, NULL, 'cat-4', NULL, 1),
  ('prod-4', 'Leaf Sensor T1', 'Leaf Sensor T1', 'L', 'Temperature and humidity sensor.', 'booth-5', 1, NULL, 'cat-5', 'brand-3', 1);

INSERT INTO PRODUCT_SPECIAL (uuid, title, row_top, first_letter, description, booth, access) VALUES
  ('special-1', 'Fair discount on Skyline Compute', 'Fair discount on Skyline Compute', 'F', '30 % off the first year, booked at the fair.', 'booth-2', 1);

INSERT INTO DOCUMENT (uuid, title, row_top, first_letter, description, file_full_url, filetype, access) VALUES
  ('doc-1', 'Event guide', 'Event guide', 'E', 'Programme, halls and services.', 'http://localhost:18080/files/documents/event_guide.pdf', 'pdf', 1),
  ('doc-2', 'Opening keynote slides', 'Opening keynote slides', 'O', 'Slides of the opening keynote.', 'http://localhost:18080/files/documents/keynote_slides.pdf', 'pdf', 1),
  ('doc-3', 'Northwind Planner demo', 'Northwind Planner demo', 'N', 'Product video.', 'http://localhost:18080/files/documents/planner_demo.mp4', 'video', 1),
  ('doc-4', 'Site plan', 'Site plan', 'S', 'Plan of the fair grounds.', 'http://localhost:18080/files/documents/site_plan.png', 'image', 1),
  ('doc-5', 'Expo podcast', 'Expo podcast', 'E', 'Interviews recorded at the fair.', 'http://localhost:18080/files/documents/expo_podcast.mp3', 'audio', 1);

INSERT INTO CONTACT_DETAIL (uuid, country, city, zip, address, website, phone, email, access) VALUES
  ('booth-1', 'Germany', 'Hamburg', '20095', 'Hafenstrasse 1', 'http://localhost:18080/exhibitors/northwind', '+49 40 1234560;work,+49 40 1234569;fax', 'info@northwind.example;work', 1),
  ('booth-2', 'Netherlands', 'Amsterdam', '1011', 'Cloudplein 7', 'http://localhost:18080/exhibitors/skyline', '+31 20 5550100;work', 'hello@skyline.example;work', 1),
  ('booth-4', 'Sweden', 'Gothenburg', '41101', 'Robotgatan 3', NULL, '+46 31 700800;work', 'sales@atlas.example;work', 1),
  ('person-5', NULL, NULL, NULL, NULL, NULL, '+49 40 1234561;mobile', 'erik.falk@northwind.example;work', 1);

INSERT INTO MORE_TAB (uuid, title, value, type, description, phone, email, website, access) VALUES
  ('more-1', 'About the venue', NULL, 'detail', 'The fair takes place in halls A and B of the city exhibition centre.', '+49 40 5550000', 'info@venue.example', 'http://localhost:18080/venue', 1),
  ('more-2', 'Event website', 'http://localhost:18080/event', 'link', NULL, NULL, NULL, NULL, 1),
  ('more-3', 'Site plan', 'http://localhost:18080/files/documents/site_plan.png', 'image', NULL, NULL, NULL, NULL, 1),
  ('more-news', 'news_feed', 'http://localhost:18080/news/feed.xml', 'link', NULL, NULL, NULL, NULL, 1);

INSERT INTO LISTS (uuid, title, entity_type, items, access) VALUES
  ('list-1', 'Highlights', 'session', 's-1 s-3 s-7', 1),
  ('list-2', 'Hardware exhibitors', 'booth', 'booth-4 booth-5', 1);

INSERT INTO SOCIAL_MEDIA (uuid, title, value, access) VALUES
  ('social-1', 'Meldavo Expo on the web', 'http://localhost:18080/event', 1);

INSERT INTO EVENT_NEWS (uuid, title, description, link, pub_date, enclosure_url, image_url, read) VALUES
  ('news-welcome', 'Welcome to Meldavo Expo 2027', '<p>Doors open at 9:00 on both days.</p>', NULL, 'Mon, 07 Jun 2027 08:00:00 GMT', NULL, NULL, 0);
