#!/usr/bin/env bash
# Starts the license-manager stand-ins, which grant no licence: an lmgrd (FlexLM) on $FLEX_PORT
# (27000) with a license file that names the vendor daemon "demo" and its OPTIONS file, and an
# lserv (RMS) on $LSPORT (5093). Their files and pids go to $LM_RUN_DIR (stubs/lm/run).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
run=${LM_RUN_DIR:-$here/run}
mkdir -p "$run"
gcc -O2 -o "$here/lmgrd" "$here/daemon.c"
cp "$here/lmgrd" "$here/lserv"
echo "# Options file of the stand-in vendor daemon demo" > "$run/demo.opt"
cat > "$run/license.lic" <<LIC
# Stand-in license file: it names a vendor daemon and its options file, and grants no licence.
SERVER this_host ANY ${FLEX_PORT:-27000}
VENDOR demo OPTIONS=$run/demo.opt
LIC
nohup "$here/lmgrd" -c "$run/license.lic" -l "$run/lmgrd.log" > "$run/lmgrd.out" 2>&1 &
echo $! > "$run/lmgrd.pid"
nohup "$here/lserv" > "$run/lserv.out" 2>&1 &
echo $! > "$run/lserv.pid"
sleep 0.5
echo "lmgrd on port ${FLEX_PORT:-27000}, lserv on port ${LSPORT:-5093}; files in $run"
