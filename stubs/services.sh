#!/usr/bin/env bash
# Starts on this machine, when not yet running, what a run of the program and its tests need:
# MariaDB with the alarm database and user, a one-node Redis cluster on port 7000 that serves
# every slot, and the HTTP stand-in for the alarm config and address services on port 8089.
# Safe to run again: what already answers is left as it is.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN_DIR=/tmp/azkaban-redis-alarm-to-mysql
mkdir -p "$RUN_DIR"

wait_for() {
  for _ in $(seq 60); do
    if eval "$1" >/dev/null 2>&1; then return 0; fi
    sleep 1
  done
  echo "gave up waiting for: $1" >&2
  return 1
}

if ! mariadb-admin ping >/dev/null 2>&1; then
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
  wait_for "mariadb-admin ping"
fi
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS alarm DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'alarm'@'localhost' IDENTIFIED BY 'alarm';
CREATE USER IF NOT EXISTS 'alarm'@'127.0.0.1' IDENTIFIED BY 'alarm';
GRANT ALL ON alarm.* TO 'alarm'@'localhost';
GRANT ALL ON alarm.* TO 'alarm'@'127.0.0.1';
SQL

if ! redis-cli -p 7000 ping >/dev/null 2>&1; then
  redis-server --port 7000 --bind 127.0.0.1 --daemonize yes --save "" --appendonly no \
    --cluster-enabled yes --cluster-announce-ip 127.0.0.1 \
    --dir "$RUN_DIR" --cluster-config-file nodes-7000.conf --logfile "$RUN_DIR/redis-7000.log"
  wait_for "redis-cli -p 7000 ping"
fi
if ! redis-cli -p 7000 cluster info | grep -q cluster_state:ok; then
  redis-cli -p 7000 cluster addslotsrange 0 16383 >/dev/null
  wait_for "redis-cli -p 7000 cluster info | grep -q cluster_state:ok"
fi

if ! curl -sf http://localhost:8089/alarm-config >/dev/null; then
  setsid nohup java stubs/AlarmServices.java 8089 </dev/null >"$RUN_DIR/alarm-services.log" 2>&1 &
  wait_for "curl -sf http://localhost:8089/alarm-config"
fi
echo "services ready: MariaDB, Redis cluster node 127.0.0.1:7000, AlarmServices localhost:8089"
