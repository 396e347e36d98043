-- Map data of the sample event: floors (LOCATION rows shown as maps), halls, the annotations
-- (hotspots) drawn on the floor plans, the booths' places in the halls, and the indoor
-- navigation graph. Shapes are in page coordinates normalized to 0..1 (x to the right, y down):
-- centroid "x y", bounding box "left top right bottom", SVG path "M x y L x y ... Z".
-- Floor plans: files/<name>.png (image plans, Utils.showMapsImages()) and files/<name>.pdf.
-- Needs the columns ANNOTATION.bounding_box_normalized, ANNOTATION.svg_path_normalized,
-- NODE.location_uuid, NODE.x_normalized, NODE.y_normalized (read by map.AnnotationWrapper / Vertex).

-- floors
INSERT INTO LOCATION (uuid, title, row_top, row_bottom, detail_title, display_as_map, floor_label, mapfloor,
    map_original_full_url, meg_bb10_image_full_url, annotation, access) VALUES
  ('loc-floor-0', 'Ground floor', 'Ground floor', 'Hall A and main entrance', 'Ground floor', 1, 'Ground floor', 0,
   'http://localhost:18080/files/maps/ground_floor.pdf', 'http://localhost:18080/files/maps/ground_floor.png', NULL, 1),
  ('loc-floor-1', 'First floor', 'First floor', 'Hall B', 'First floor', 1, 'First floor', 1,
   'http://localhost:18080/files/maps/first_floor.pdf', 'http://localhost:18080/files/maps/first_floor.png', NULL, 1);

-- halls (locations holding booths), each drawn as an annotation on its floor
INSERT INTO LOCATION (uuid, title, row_top, row_bottom, detail_title, display_as_map, floor_label, mapfloor,
    map_original_full_url, meg_bb10_image_full_url, annotation, access) VALUES
  ('loc-hall-a', 'Hall A', 'Hall A', 'Ground floor', 'Hall A', 0, NULL, 0, NULL, NULL, 'ann-hall-a', 1),
  ('loc-hall-b', 'Hall B', 'Hall B', 'First floor', 'Hall B', 0, NULL, 1, NULL, NULL, 'ann-hall-b', 1);

INSERT INTO ANNOTATION (uuid, map_location, label, centroid_normalized, bounding_box_normalized, svg_path_normalized) VALUES
  ('ann-hall-a', 'loc-floor-0', 'Hall A', '0.35 0.45', '0.05 0.1 0.65 0.8', 'M0.05 0.1 L0.65 0.1 L0.65 0.8 L0.05 0.8 Z'),
  ('ann-a1', 'loc-floor-0', 'A1', '0.175 0.275', '0.1 0.15 0.25 0.4', 'M0.1 0.15 L0.25 0.15 L0.25 0.4 L0.1 0.4 Z'),
  ('ann-a2', 'loc-floor-0', 'A2', '0.375 0.275', '0.3 0.15 0.45 0.4', 'M0.3 0.15 L0.45 0.15 L0.45 0.4 L0.3 0.4 Z'),
  ('ann-a3', 'loc-floor-0', 'A3', '0.175 0.675', '0.1 0.6 0.25 0.75', 'M0.1 0.6 L0.25 0.6 L0.25 0.75 L0.1 0.75 Z'),
  ('ann-hall-b', 'loc-floor-1', 'Hall B', '0.35 0.45', '0.05 0.1 0.65 0.8', 'M0.05 0.1 L0.65 0.1 L0.65 0.8 L0.05 0.8 Z'),
  ('ann-b1', 'loc-floor-1', 'B1', '0.175 0.275', '0.1 0.15 0.25 0.4', 'M0.1 0.15 L0.25 0.15 L0.25 0.4 L0.1 0.4 Z'),
  ('ann-b2', 'loc-floor-1', 'B2', '0.375 0.275', '0.3 0.15 0.45 0.4', 'M0.3 0.15 L0.45 0.15 L0.45 0.4 L0.3 0.4 Z');

-- the booths' places (booth uuids of the sample BOOTH rows); B2 is shared by two booths
INSERT INTO BOOTH_LOCATION (uuid, booth, location, booth_number, annotation) VALUES
  ('bl-1', 'booth-1', 'loc-hall-a', 'A1', 'ann-a1'),
  ('bl-2', 'booth-2', 'loc-hall-a', 'A2', 'ann-a2'),
  ('bl-3', 'booth-3', 'loc-hall-a', 'A3', 'ann-a3'),
  ('bl-4', 'booth-4', 'loc-hall-b', 'B1', 'ann-b1'),
  ('bl-5', 'booth-5', 'loc-hall-b', 'B2', 'ann-b2'),
  ('bl-6', 'booth-6', 'loc-hall-b', 'B2', 'ann-b2');

-- navigation graph: entrances, a node in front of each booth, corridors, elevator and stairs
-- (a lift or staircase has the same place on both floors)
INSERT INTO NODE (uuid, label, node_type, annotation_uuid, location_uuid, x_normalized, y_normalized) VALUES
  ('node-entrance-main', 'Main entrance', 'entrance', NULL, 'loc-floor-0', '0.35', '0.95'),
  ('node-corridor-0', NULL, 'corridor', NULL, 'loc-floor-0', '0.35', '0.5'),
  ('node-a1', NULL, 'booth', 'ann-a1', 'loc-floor-0', '0.175', '0.45'),
  ('node-a2', NULL, 'booth', 'ann-a2', 'loc-floor-0', '0.375', '0.45'),
  ('node-a3', NULL, 'booth', 'ann-a3', 'loc-floor-0', '0.175', '0.55'),
  ('node-elevator-0', NULL, 'elevator', NULL, 'loc-floor-0', '0.8', '0.5'),
  ('node-stairs-0', NULL, 'stairs', NULL, 'loc-floor-0', '0.8', '0.85'),
  ('node-elevator-1', NULL, 'elevator', NULL, 'loc-floor-1', '0.8', '0.5'),
  ('node-stairs-1', NULL, 'stairs', NULL, 'loc-floor-1', '0.8', '0.85'),
  ('node-corridor-1', NULL, 'corridor', NULL, 'loc-floor-1', '0.35', '0.5'),
  ('node-b1', NULL, 'booth', 'ann-b1', 'loc-floor-1', '0.175', '0.45'),
  ('node-b2', NULL, 'booth', 'ann-b2', 'loc-floor-1', '0.375', '0.45'),
  ('node-entrance-north', 'Bridge entrance', 'entrance', NULL, 'loc-floor-1', '0.9', '0.2');

INSERT INTO EDGE (uuid, node_a, node_b) VALUES
  ('edge-1', 'node-entrance-main', 'node-corridor-0'),
  ('edge-2', 'node-corridor-0', 'node-a1'),
  ('edge-3', 'node-corridor-0', 'node-a2'),
  ('edge-4', 'node-corridor-0', 'node-a3'),
  ('edge-5', 'node-corridor-0', 'node-elevator-0'),
  ('edge-6', 'node-elevator-0', 'node-stairs-0'),
  ('edge-7', 'node-elevator-0', 'node-elevator-1'),
  ('edge-8', 'node-stairs-0', 'node-stairs-1'),
  ('edge-9', 'node-elevator-1', 'node-corridor-1'),
  ('edge-10', 'node-stairs-1', 'node-corridor-1'),
  ('edge-11', 'node-corridor-1', 'node-b1'),
  ('edge-12', 'node-corridor-1', 'node-b2'),
  ('edge-13', 'node-entrance-north', 'node-elevator-1');
