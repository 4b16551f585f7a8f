#!/usr/bin/env bash
# Stand-in for the app's PeerJS signalling server: stops the process that start.sh started
# (the pid in run/server.pid). Leaves the certificate, trust store and /etc/hosts as they are.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN_DIR="${SIGNALING_RUN_DIR:-$HERE/run}"
PID_FILE="$RUN_DIR/server.pid"

if [ ! -s "$PID_FILE" ]; then
  echo "signalling stand-in not running (no $PID_FILE)"
  exit 0
fi
pid="$(cat "$PID_FILE")"
# Only signal the pid if it still is our server, not a recycled pid.
if ! kill -0 "$pid" 2>/dev/null || ! grep -q 'server.js' "/proc/$pid/cmdline" 2>/dev/null; then
  echo "signalling stand-in not running (stale pid $pid)"
  rm -f "$PID_FILE"
  exit 0
fi

kill -TERM "$pid"
for _ in $(seq 1 50); do
  kill -0 "$pid" 2>/dev/null || break
  sleep 0.1
done
if kill -0 "$pid" 2>/dev/null; then
  kill -KILL "$pid"
fi
rm -f "$PID_FILE"
echo "signalling stand-in stopped (pid $pid)"
