#!/usr/bin/env bash
# Stand-in for the app's PeerJS signalling server: starts it on https/wss 127.0.0.1:443.
#
# Installs the npm packages if missing (npm ci), makes a self-signed certificate for
# server1.example … server12.example and a PKCS12 trust store for the JVM if missing
# (in run/, which git ignores), maps the twelve names to 127.0.0.1 in /etc/hosts if they
# are not there yet (needs root, as does port 443), starts server.js in the background,
# waits until it answers, and leaves its pid in run/server.pid.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN_DIR="${SIGNALING_RUN_DIR:-$HERE/run}"
export SIGNALING_RUN_DIR="$RUN_DIR"
STOREPASS="changeit"
NAMES=()
for i in $(seq 1 12); do NAMES+=("server$i.example"); done
PID_FILE="$RUN_DIR/server.pid"
PROBE_URL="https://server1.example/server/peerjs/peers"

mkdir -p "$RUN_DIR"
cd "$HERE"

# npm packages, pinned by package-lock.json
if [ ! -d node_modules/peer ] || [ ! -d node_modules/express ]; then
  npm ci --no-audit --no-fund
fi

# Certificate for all twelve names (and localhost), and a trust store holding it.
if [ ! -s "$RUN_DIR/cert.pem" ] || [ ! -s "$RUN_DIR/key.pem" ]; then
  san=""
  for n in "${NAMES[@]}"; do san+="DNS:$n,"; done
  san+="DNS:localhost,IP:127.0.0.1"
  openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 \
    -subj "/CN=server1.example" \
    -addext "subjectAltName=$san" \
    -addext "extendedKeyUsage=serverAuth" \
    -keyout "$RUN_DIR/key.pem" -out "$RUN_DIR/cert.pem" 2>/dev/null
  rm -f "$RUN_DIR/truststore.p12"
fi
if [ ! -s "$RUN_DIR/truststore.p12" ]; then
  if ! out="$(keytool -importcert -noprompt -alias signaling-stand-in -file "$RUN_DIR/cert.pem" \
    -keystore "$RUN_DIR/truststore.p12" -storetype PKCS12 -storepass "$STOREPASS" 2>&1)"; then
    echo "$out" >&2
    exit 1
  fi
fi
# The JVM options that make a run trust the stand-in, one per line.
printf '%s\n' \
  "-Djavax.net.ssl.trustStore=$RUN_DIR/truststore.p12" \
  "-Djavax.net.ssl.trustStorePassword=$STOREPASS" \
  "-Djavax.net.ssl.trustStoreType=PKCS12" >"$RUN_DIR/jvm-trust.args"

# Host names -> 127.0.0.1 (appended, never rewritten: /etc/hosts may be a bind mount).
missing=()
for n in "${NAMES[@]}"; do
  if ! awk -v n="$n" '$1 !~ /^#/ { for (i = 2; i <= NF; i++) if ($i == n) found = 1 } END { exit !found }' /etc/hosts; then
    missing+=("$n")
  elif ! awk -v n="$n" '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) if ($i == n) found = 1 } END { exit !found }' /etc/hosts; then
    echo "warning: /etc/hosts maps $n to an address other than 127.0.0.1" >&2
  fi
done
if [ "${#missing[@]}" -gt 0 ]; then
  echo "127.0.0.1 ${missing[*]}" >>/etc/hosts
fi

probe() {
  curl -fsS --max-time 2 --cacert "$RUN_DIR/cert.pem" -o /dev/null "$PROBE_URL" 2>/dev/null
}

# Already running?
if [ -s "$PID_FILE" ]; then
  pid="$(cat "$PID_FILE")"
  if kill -0 "$pid" 2>/dev/null && grep -q 'server.js' "/proc/$pid/cmdline" 2>/dev/null && probe; then
    echo "signalling stand-in already running (pid $pid)"
    exit 0
  fi
  rm -f "$PID_FILE"
fi

nohup node "$HERE/server.js" >"$RUN_DIR/server.log" 2>&1 </dev/null &
launched=$!

# Bounded wait: up to 20 s for the pid file and an answer on the peer list.
for _ in $(seq 1 100); do
  if [ -s "$PID_FILE" ] && probe; then
    echo "signalling stand-in running (pid $(cat "$PID_FILE")), log $RUN_DIR/server.log"
    echo "JVM trust: $(tr '\n' ' ' <"$RUN_DIR/jvm-trust.args")"
    exit 0
  fi
  if ! kill -0 "$launched" 2>/dev/null; then
    break
  fi
  sleep 0.2
done

echo "signalling stand-in did not come up; log follows" >&2
cat "$RUN_DIR/server.log" >&2 || true
kill "$launched" 2>/dev/null || true
rm -f "$PID_FILE"
exit 1
