#!/usr/bin/env bash
# Installs MariaDB from Debian's packages where it is missing, starts it on localhost, creates the
# metadata database and its user, and loads the schema and the tests' rows. It can run twice.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start
fi

mariadb <<SQL
CREATE DATABASE IF NOT EXISTS metadata;
CREATE USER IF NOT EXISTS 'metadata'@'localhost' IDENTIFIED BY 'metadata';
GRANT ALL PRIVILEGES ON metadata.* TO 'metadata'@'localhost';
SQL
mariadb metadata < src/main/sql/metadata-schema.sql
mariadb metadata < data/metadata-rows.sql
