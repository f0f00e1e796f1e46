#!/usr/bin/env bash
# Starts the stand-ins on 127.0.0.1: PostgreSQL 15 (databases repo and batch, role reindex), the
# OpenSearch node (9200), the ActiveMQ broker (61616) and the HTTP stand-in (8090).
# Pids, logs and data go to .stubs-run/ at the repository root. Stand-ins already started by this
# script are stopped first (stubs/stop.sh), so every start begins with fresh data.
set -euo pipefail

ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
RUN="$ROOT/.stubs-run"
MODULES=(opensearch servers)

log() { echo "[stubs] $*"; }
fail() { echo "[stubs] ERROR: $*" >&2; exit 1; }

# runs a command as the postgres user (directly when root, as in CI)
as_postgres() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else sudo -n -u postgres "$@"; fi
}
as_root() {
    if [ "$(id -u)" = 0 ]; then "$@"; else sudo -n "$@"; fi
}

if ls "$RUN"/*.pid >/dev/null 2>&1; then
    log "stand-ins from an earlier start found: stopping them first"
    "$ROOT/stubs/stop.sh"
fi
mkdir -p "$RUN"

# --- build the stand-in modules when their sources are newer than the last build
build_needed=false
for m in "${MODULES[@]}"; do
    cp_file="$ROOT/stubs/$m/target/runtime.cp"
    if [ ! -f "$cp_file" ] || [ -n "$(find "$ROOT/stubs/$m/src" "$ROOT/stubs/$m/pom.xml" -newer "$cp_file" -print -quit)" ]; then
        build_needed=true
    fi
done
if $build_needed; then
    log "building stubs/opensearch and stubs/servers"
    mvn_args=(-B -q -f "$ROOT/pom.xml" install dependency:build-classpath -DskipTests
        -Dmdep.outputFile=target/runtime.cp -Dmdep.includeScope=runtime -pl stubs/opensearch,stubs/servers)
    if ! mvn -o "${mvn_args[@]}" >"$RUN/build.log" 2>&1; then
        log "offline build failed, building online"
        mvn "${mvn_args[@]}" >"$RUN/build.log" 2>&1 || { tail -n 40 "$RUN/build.log" >&2; fail "build failed"; }
    fi
fi

# --- PostgreSQL 15
if ! command -v pg_ctlcluster >/dev/null 2>&1; then
    log "installing PostgreSQL"
    export DEBIAN_FRONTEND=noninteractive
    as_root apt-get install -y postgresql >"$RUN/apt.log" 2>&1 \
        || { as_root apt-get update >>"$RUN/apt.log" 2>&1 && as_root apt-get install -y postgresql >>"$RUN/apt.log" 2>&1; } \
        || { tail -n 20 "$RUN/apt.log" >&2; fail "could not install PostgreSQL"; }
fi
if [ ! -d /etc/postgresql/15/main ]; then
    log "creating cluster 15/main"
    as_root pg_createcluster 15 main >/dev/null
fi
if ! as_root pg_ctlcluster 15 main status >/dev/null 2>&1; then
    log "starting PostgreSQL 15/main"
    as_root pg_ctlcluster 15 main start
    touch "$RUN/postgresql.started"
fi
for _ in $(seq 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
pg_isready -q -h 127.0.0.1 -p 5432 || fail "PostgreSQL does not answer on 127.0.0.1:5432"

as_postgres psql -q -v ON_ERROR_STOP=1 -d postgres >/dev/null <<'SQL'
SET client_min_messages = warning;
DO $$
BEGIN
    IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'reindex') THEN
        CREATE ROLE reindex LOGIN PASSWORD 'reindex';
    END IF;
END
$$;
ALTER ROLE reindex LOGIN PASSWORD 'reindex';
DROP DATABASE IF EXISTS repo WITH (FORCE);
DROP DATABASE IF EXISTS batch WITH (FORCE);
CREATE DATABASE repo OWNER reindex;
CREATE DATABASE batch OWNER reindex;
SQL
log "databases repo and batch (re)created, owner reindex"
for sql in schema.sql data.sql; do
    if [ -f "$ROOT/stubs/db/$sql" ]; then
        PGPASSWORD=reindex psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U reindex -d repo -f "$ROOT/stubs/db/$sql" >/dev/null
        log "loaded stubs/db/$sql into repo"
    else
        log "WARNING: stubs/db/$sql is missing, not loaded"
    fi
done

# --- the Java stand-ins
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

start_java() { # name module main-class [java options...]
    local name=$1 module=$2 main=$3
    shift 3
    local cp="$ROOT/stubs/$module/target/classes:$(cat "$ROOT/stubs/$module/target/runtime.cp")"
    # own session (setsid execs in place here), so that stop.sh can end the process and anything
    # it starts as one group
    (cd "$RUN" || exit 1
        setsid nohup java "$@" -cp "$cp" "$main" >"$RUN/$name.log" 2>&1 </dev/null &
        echo $! >"$RUN/$name.pid")
    log "started $name (pid $(cat "$RUN/$name.pid"), log .stubs-run/$name.log)"
}

wait_for() { # name seconds check-command...
    local name=$1 seconds=$2
    shift 2
    local pid
    pid=$(cat "$RUN/$name.pid")
    for _ in $(seq "$seconds"); do
        "$@" && { log "$name is up"; return 0; }
        kill -0 "$pid" 2>/dev/null || break
        sleep 1
    done
    tail -n 30 "$RUN/$name.log" >&2
    fail "$name did not come up (log: .stubs-run/$name.log)"
}

opensearch_ready() {
    curl -fs "http://127.0.0.1:9200/_cluster/health" 2>/dev/null | grep -Eq '"status":"(green|yellow)"'
}

for port in 9200 61616 8090; do
    port_open $port && fail "port $port is already taken by a process this script did not start"
done

rm -rf "$RUN/opensearch"
start_java opensearch opensearch reindexing.stubs.opensearch.OpenSearchStandIn -Xms256m -Xmx512m \
    "-Dstub.opensearch.dir=$RUN/opensearch"
start_java broker servers reindexing.stubs.servers.MessageBrokerStandIn -Xmx256m
start_java http servers reindexing.stubs.servers.HttpStandIn -Xmx64m

wait_for http 30 port_open 8090
wait_for broker 60 port_open 61616
wait_for opensearch 120 opensearch_ready
log "all stand-ins are up: OpenSearch http://127.0.0.1:9200, broker tcp://127.0.0.1:61616, HTTP http://127.0.0.1:8090, PostgreSQL 127.0.0.1:5432"
