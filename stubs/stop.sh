#!/usr/bin/env bash
# Stops what stubs/start.sh started: the Java stand-ins whose pids it recorded in .stubs-run/
# (with anything they started), and PostgreSQL only if start.sh was the one that started it.
set -uo pipefail

ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
RUN="$ROOT/.stubs-run"

log() { echo "[stubs] $*"; }

for pid_file in "$RUN"/*.pid; do
    [ -f "$pid_file" ] || continue
    name=$(basename "$pid_file" .pid)
    pid=$(cat "$pid_file")
    if kill -0 "$pid" 2>/dev/null; then
        # the process leads its own process group (setsid in start.sh): signal the whole group
        kill -TERM -- "-$pid" 2>/dev/null || kill -TERM "$pid" 2>/dev/null
        for _ in $(seq 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
        if kill -0 "$pid" 2>/dev/null; then
            kill -KILL -- "-$pid" 2>/dev/null || kill -KILL "$pid" 2>/dev/null
        fi
        log "stopped $name (pid $pid)"
    fi
    rm -f "$pid_file"
done

if [ -f "$RUN/postgresql.started" ]; then
    if [ "$(id -u)" = 0 ]; then pg_ctlcluster 15 main stop; else sudo -n pg_ctlcluster 15 main stop; fi \
        && log "stopped PostgreSQL 15/main"
    rm -f "$RUN/postgresql.started"
fi
