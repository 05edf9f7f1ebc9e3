-- STAND-IN for the RTC chat server's database schema, which can't be had here: only the tables and
-- procedures that RTCPerson uses, written from its SQL. Loaded by stubs/rtc_db.sh as the RTC user,
-- who so defines the procedures (the JDBC driver reads their metadata). Loading it again keeps the data.

CREATE TABLE IF NOT EXISTS tig_users (
  uid BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_id VARCHAR(255) NOT NULL UNIQUE,
  user_pw VARCHAR(255)
);

-- a user's tree of nodes: its 'root' node, and the nodes under it
CREATE TABLE IF NOT EXISTS tig_nodes (
  nid BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
  parent_nid BIGINT UNSIGNED,
  uid BIGINT UNSIGNED NOT NULL,
  node VARCHAR(255) NOT NULL
);

-- a node's key/value pairs
CREATE TABLE IF NOT EXISTS tig_pairs (
  nid BIGINT UNSIGNED,
  uid BIGINT UNSIGNED NOT NULL,
  pkey VARCHAR(255) NOT NULL,
  pval TEXT
);

DELIMITER //

-- adds a user with its root node; returns its uid
DROP PROCEDURE IF EXISTS TigAddUser //
CREATE PROCEDURE TigAddUser(_user_id VARCHAR(255), _user_pw VARCHAR(255))
BEGIN
  DECLARE _uid BIGINT UNSIGNED;
  INSERT INTO tig_users (user_id, user_pw) VALUES (_user_id, _user_pw);
  SET _uid = LAST_INSERT_ID();
  INSERT INTO tig_nodes (parent_nid, uid, node) VALUES (NULL, _uid, 'root');
  SELECT _uid AS uid;
END //

-- the user's uid, or no row
DROP PROCEDURE IF EXISTS TigGetUserDBUid //
CREATE PROCEDURE TigGetUserDBUid(_user_id VARCHAR(255))
BEGIN
  SELECT uid FROM tig_users WHERE user_id = _user_id;
END //

-- adds a node under a parent node; returns its nid
DROP PROCEDURE IF EXISTS TigAddNode //
CREATE PROCEDURE TigAddNode(_parent_nid BIGINT UNSIGNED, _uid BIGINT UNSIGNED, _node VARCHAR(255))
BEGIN
  INSERT INTO tig_nodes (parent_nid, uid, node) VALUES (_parent_nid, _uid, _node);
  SELECT LAST_INSERT_ID() AS nid;
END //

DELIMITER ;
