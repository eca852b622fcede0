#!/usr/bin/env bash
# Runs a command beside the stand-ins: the plain stand-in for the PC's remote server and the small
# replacement for the web services (both in stubs/PcStandIn.java, one process).
# Usage: bash stubs/run.sh COMMAND...
#   As root: turns multicast on for lo and routes 224.1.1.2 through it (discovery stays on loopback),
#   makes a key for the HTTPS look-up (env STUB_TRUST: its file, removed at the end),
#   picks a pairing code and PIN (env STUB_CODE / STUB_PIN, else random), starts the stand-in with its
#   output in target/stubs.log, waits for "ready", runs COMMAND with STUB_CODE, STUB_PIN, STUB_LOG
#   (absolute log path) and STUB_MEDIA exported, stops the stand-in and exits with COMMAND's code.
#   Extra stand-in options can be given in env STUB_OPTS (e.g. STUB_OPTS="--missing powerpoint").
set -u
if [ $# -eq 0 ]; then echo "usage: bash stubs/run.sh COMMAND..." >&2; exit 2; fi
here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
root=$(cd "$here/.." && pwd)

if [ "$(id -u)" != 0 ]; then
    echo "stubs/run.sh: must run as root (loopback multicast route, web stand-in on port 80)" >&2
    exit 1
fi
ip link set lo multicast on || { echo "stubs/run.sh: cannot turn on multicast for lo" >&2; exit 1; }
ip route replace 224.1.1.2/32 dev lo src 127.0.0.1 || { echo "stubs/run.sh: cannot route 224.1.1.2 through lo" >&2; exit 1; }

STUB_CODE=${STUB_CODE:-$(printf '%04d' $((RANDOM % 10000)))}
STUB_PIN=${STUB_PIN:-$(printf '%03d%03d%03d' $((RANDOM % 1000)) $((RANDOM % 1000)) $((RANDOM % 1000)))}
STUB_MEDIA=${STUB_MEDIA:-$here/media}
mkdir -p "$root/target"
# The PIN look-up is HTTPS: a fresh key and certificate for its host names, which the test JVM
# also trusts (the pom points javax.net.ssl.trustStore at STUB_TRUST, this same file).
STUB_TRUST=$(mktemp -d)/key.p12
keytool -genkeypair -alias web -keyalg RSA -keysize 2048 -validity 30 -dname CN=api-global.example \
    -ext SAN=dns:api-global.example,dns:api-kr.example -storetype PKCS12 -keystore "$STUB_TRUST" \
    -storepass standin -keypass standin >/dev/null 2>&1 || { echo "stubs/run.sh: keytool failed" >&2; exit 1; }
STUB_LOG="$root/target/stubs.log"
export STUB_CODE STUB_PIN STUB_MEDIA STUB_LOG STUB_TRUST

# shellcheck disable=SC2086
java -Djava.awt.headless=true "$here/PcStandIn.java" --code "$STUB_CODE" --pin "$STUB_PIN" \
    --media "$STUB_MEDIA" --tls-keystore "$STUB_TRUST" ${STUB_OPTS:-} >"$STUB_LOG" 2>&1 </dev/null &
stub_pid=$!

stop_stub() {
    if kill -0 "$stub_pid" 2>/dev/null; then
        kill "$stub_pid" 2>/dev/null
        for _ in $(seq 50); do kill -0 "$stub_pid" 2>/dev/null || break; sleep 0.1; done
        kill -9 "$stub_pid" 2>/dev/null
    fi
    wait "$stub_pid" 2>/dev/null
    rm -rf "$(dirname "$STUB_TRUST")"
}
trap stop_stub EXIT
trap 'exit 130' INT TERM

for _ in $(seq 600); do   # up to 60 s (the JDK compiles the source first)
    grep -qx 'ready' "$STUB_LOG" 2>/dev/null && break
    if ! kill -0 "$stub_pid" 2>/dev/null; then
        echo "stubs/run.sh: the stand-in stopped before it was ready; its log ($STUB_LOG):" >&2
        tail -n 30 "$STUB_LOG" >&2
        exit 1
    fi
    sleep 0.1
done
if ! grep -qx 'ready' "$STUB_LOG"; then
    echo "stubs/run.sh: the stand-in did not print ready within 60 s; its log ($STUB_LOG):" >&2
    tail -n 30 "$STUB_LOG" >&2
    exit 1
fi

"$@"
status=$?
exit $status
