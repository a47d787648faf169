#!/bin/sh
# Builds connect_modules.so and starts Debian's redis-server with it loaded (daemonized, no persistence).
# Usage: start.sh [port]   port defaults to $REDIS_MODULES_PORT, then 6390.
# A server already answering on that port is shut down first, so the fresh module is loaded.
set -e
PORT=${1:-${REDIS_MODULES_PORT:-6390}}
DIR=$(cd "$(dirname "$0")" && pwd)
gcc -O2 -Wall -fPIC -shared -o "$DIR/connect_modules.so" "$DIR/connect_modules.c"
up() { [ "$(redis-cli -p "$PORT" ping 2>/dev/null)" = PONG ]; }
if up; then redis-cli -p "$PORT" shutdown nosave >/dev/null 2>&1 || true; fi
i=0; while up && [ $i -lt 50 ]; do sleep 0.1; i=$((i + 1)); done
/usr/bin/redis-server --bind 127.0.0.1 --port "$PORT" --daemonize yes --save "" --appendonly no \
    --pidfile "/tmp/redis-modules-$PORT.pid" --logfile "/tmp/redis-modules-$PORT.log" \
    --loadmodule "$DIR/connect_modules.so"
i=0; while ! up; do
    [ $i -ge 50 ] && { echo "redis-server did not start, see /tmp/redis-modules-$PORT.log" >&2; exit 1; }
    sleep 0.1; i=$((i + 1))
done
echo "redis-server with connect_modules.so ready on 127.0.0.1:$PORT"
