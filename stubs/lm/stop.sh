#!/usr/bin/env bash
# Stops the license-manager stand-ins that start.sh started with the same $LM_RUN_DIR.
here=$(cd "$(dirname "$0")" && pwd)
run=${LM_RUN_DIR:-$here/run}
for daemon in lmgrd lserv; do
    [ -f "$run/$daemon.pid" ] && kill "$(cat "$run/$daemon.pid")" 2>/dev/null
    rm -f "$run/$daemon.pid"
done
exit 0
