-- Update of a database older than version 39: adds the regional categories, the lead points and
-- the area_0 view that follows display_area. Every statement may also run on a version 39 database.

CREATE TABLE IF NOT EXISTS regional_categories (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    category INTEGER,
    latitude REAL,
    longitude REAL,
    ambit INTEGER,
    input_date INTEGER DEFAULT (CAST(strftime('%s','now') AS INTEGER))
);

INSERT OR IGNORE INTO categories (_id, state, visibility, priority, name_RU, name_EN, name_UK) VALUES
    (100, 1, 0, 100, 'Регион', 'Region', 'Регіон'),
    (106, 1, 0, 106, 'Регион 106', 'Region 106', 'Регіон 106'),
    (107, 1, 0, 107, 'Регион 107', 'Region 107', 'Регіон 107'),
    (108, 1, 0, 108, 'Регион 108', 'Region 108', 'Регіон 108'),
    (109, 1, 0, 109, 'Регион 109', 'Region 109', 'Регіон 109'),
    (110, 1, 0, 110, 'Регион 110', 'Region 110', 'Регіон 110');

CREATE TABLE IF NOT EXISTS events (
    _id INTEGER PRIMARY KEY,
    points INTEGER DEFAULT 0
);
INSERT OR IGNORE INTO events (_id, points) VALUES (0, 1), (1, 2);

CREATE TABLE IF NOT EXISTS leads (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    event INTEGER,
    filename TEXT,
    input_date INTEGER DEFAULT (CAST(strftime('%s','now') AS INTEGER))
);

CREATE TABLE IF NOT EXISTS display_area (
    _id INTEGER PRIMARY KEY,
    lat_sw REAL,
    lat_ne REAL,
    lon_sw REAL,
    lon_ne REAL
);
INSERT OR IGNORE INTO display_area (_id, lat_sw, lat_ne, lon_sw, lon_ne) VALUES (1, -90, 90, -180, 180);

DROP VIEW IF EXISTS area_0;
CREATE VIEW area_0 AS SELECT objects.* FROM objects, display_area
    WHERE display_area._id=1 AND objects.latitude BETWEEN display_area.lat_sw AND display_area.lat_ne
    AND (CASE WHEN display_area.lon_sw <= display_area.lon_ne
        THEN objects.longitude BETWEEN display_area.lon_sw AND display_area.lon_ne
        ELSE objects.longitude >= display_area.lon_sw OR objects.longitude <= display_area.lon_ne END);
