#!/usr/bin/env bash
# STAND-IN for the RTC chat server's database: installs MariaDB (Debian's mariadb-server) when it is
# missing, starts it, and loads the stand-in schema stubs/rtc_schema.sql into the database
# MX_RTC_DB_NAME (default tigasedb) as the RTC user tigase/tigase, who the tests and the example
# connect as. Run as root; running it twice is harmless.
set -e
cd "$(dirname "$0")"
DB=${MX_RTC_DB_NAME:-tigasedb}
if ! command -v mariadbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
service mariadb status >/dev/null || service mariadb start
mariadb -e "CREATE DATABASE IF NOT EXISTS $DB;
  CREATE USER IF NOT EXISTS 'tigase'@'localhost' IDENTIFIED BY 'tigase';
  GRANT ALL ON $DB.* TO 'tigase'@'localhost';"
mariadb -u tigase -ptigase "$DB" < rtc_schema.sql
