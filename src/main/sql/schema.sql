-- Event and station database of the programs (MariaDB), read and written by
-- cn.org.ralrivel.jopens.service.SeedVolumeServiceJdbc. Times: DATETIME(3) plus a fraction
-- in units of 100 us where the entities keep one. Loading it again changes nothing:
--   mariadb -h 127.0.0.1 -u rts -prts rts < src/main/sql/schema.sql
SET FOREIGN_KEY_CHECKS = 0;

CREATE TABLE IF NOT EXISTS network_info (
	id VARCHAR(16) PRIMARY KEY,
	is_self BOOLEAN NOT NULL DEFAULT FALSE
);
INSERT IGNORE INTO network_info (id, is_self) VALUES ('XX', TRUE);

CREATE TABLE IF NOT EXISTS event_info (
	event_id VARCHAR(64) PRIMARY KEY,
	start_time DATETIME(3), end_time DATETIME(3),
	create_time DATETIME(3), create_time_frac INT,
	agency VARCHAR(16),
	prefered_catalog_id VARCHAR(64),
	prefered_mag_id BIGINT,
	FOREIGN KEY (prefered_catalog_id) REFERENCES catalog (id) ON DELETE SET NULL,
	FOREIGN KEY (prefered_mag_id) REFERENCES mag (id) ON DELETE SET NULL
);

-- catalog_type: A, I, C or R (the Catalog subclass)
CREATE TABLE IF NOT EXISTS catalog (
	id VARCHAR(64) PRIMARY KEY,
	event_id VARCHAR(64) NOT NULL,
	catalog_type CHAR(1) NOT NULL,
	origin_time DATETIME(3), origin_time_frac INT,
	lat DOUBLE, lon DOUBLE, depth DOUBLE, loc_pha INT,
	save_time DATETIME(3),
	rms DOUBLE, gap DOUBLE, erh DOUBLE, erz DOUBLE,
	m DOUBLE, m_source VARCHAR(8), location VARCHAR(128), operator VARCHAR(16),
	FOREIGN KEY (event_id) REFERENCES event_info (event_id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS pick (
	id VARCHAR(96) PRIMARY KEY,
	net_code VARCHAR(8), sta_code VARCHAR(8), loc_id VARCHAR(4), chn_code VARCHAR(4),
	pick_time DATETIME(3), pick_time_frac INT,
	phase_hint VARCHAR(8), picker_id VARCHAR(32), filter_id VARCHAR(64), status VARCHAR(16),
	create_time DATETIME(3), create_time_frac INT
);

CREATE TABLE IF NOT EXISTS phase (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	catalog_id VARCHAR(64) NOT NULL,
	pick_id VARCHAR(96),
	net_code VARCHAR(8), sta_code VARCHAR(8), loc_id VARCHAR(4), chn_code VARCHAR(4),
	phase_name VARCHAR(8), phase_time DATETIME(3), phase_time_frac INT,
	distance DOUBLE, azimuth DOUBLE, residual DOUBLE,
	FOREIGN KEY (catalog_id) REFERENCES catalog (id) ON DELETE CASCADE,
	FOREIGN KEY (pick_id) REFERENCES pick (id)
);

CREATE TABLE IF NOT EXISTS mag (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	catalog_id VARCHAR(64) NOT NULL,
	mag_type VARCHAR(8) NOT NULL,
	mag_val DOUBLE, mag_stn INT,
	FOREIGN KEY (catalog_id) REFERENCES catalog (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS station_amplitude (
	id VARCHAR(128) PRIMARY KEY,
	pick_id VARCHAR(96),
	amplitude_type VARCHAR(8), amplitude_value DOUBLE,
	peroid_value DOUBLE, peroid_used INT, peroid_error DOUBLE,
	time_window_reference DATETIME(3), time_window_reference_frac INT,
	time_window_begin DOUBLE, time_window_end DOUBLE, time_window_used INT,
	create_time DATETIME(3), create_time_frac INT,
	FOREIGN KEY (pick_id) REFERENCES pick (id)
);

CREATE TABLE IF NOT EXISTS station_magnitude (
	catalog_id VARCHAR(64) NOT NULL,
	id VARCHAR(200) NOT NULL,
	station_amplitude_id VARCHAR(128) NOT NULL,
	PRIMARY KEY (catalog_id, id),
	FOREIGN KEY (catalog_id) REFERENCES catalog (id) ON DELETE CASCADE,
	FOREIGN KEY (station_amplitude_id) REFERENCES station_amplitude (id)
);

CREATE TABLE IF NOT EXISTS cali_info (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	net_code VARCHAR(8), sta_code VARCHAR(8), loc_id VARCHAR(4), cali_type VARCHAR(16),
	start_time DATETIME(3), start_time_frac INT, end_time DATETIME(3), end_time_frac INT
);

-- Station metadata (findDefaultDataless): coordinates in degrees and metres; loc_id '' when blank.
CREATE TABLE IF NOT EXISTS seed_station (
	net_code VARCHAR(8) NOT NULL, sta_code VARCHAR(8) NOT NULL,
	lat DOUBLE, lon DOUBLE, elev DOUBLE,
	PRIMARY KEY (net_code, sta_code)
);

CREATE TABLE IF NOT EXISTS seed_channel (
	net_code VARCHAR(8) NOT NULL, sta_code VARCHAR(8) NOT NULL,
	loc_id VARCHAR(4) NOT NULL DEFAULT '', chn_code VARCHAR(4) NOT NULL,
	lat DOUBLE, lon DOUBLE, elev DOUBLE,
	PRIMARY KEY (net_code, sta_code, loc_id, chn_code),
	FOREIGN KEY (net_code, sta_code) REFERENCES seed_station (net_code, sta_code) ON DELETE CASCADE
);

-- Moment tensors (writeMomentTensor): N m with x north, y east, z down; depth km; pdc and vr in %;
-- both nodal planes in degrees.
CREATE TABLE IF NOT EXISTS moment_tensor (
	event_id VARCHAR(64) PRIMARY KEY,
	depth DOUBLE, mxx DOUBLE, myy DOUBLE, mzz DOUBLE, mxy DOUBLE, mxz DOUBLE, myz DOUBLE,
	mw DOUBLE, pdc DOUBLE,
	strike1 DOUBLE, dip1 DOUBLE, rake1 DOUBLE, strike2 DOUBLE, dip2 DOUBLE, rake2 DOUBLE,
	vr DOUBLE, nsta INT, save_time DATETIME(3)
);

SET FOREIGN_KEY_CHECKS = 1;
