#!/usr/bin/env bash
# Starts the app by hand: the gateway stand-in (stubs/gateway.py) and Debian's mosquitto on free
# loopback ports, then MainActivity under Robolectric at tablet size (robolectric.properties), which
# reads commands on stdin:
#   texts | click <text-or-testTag> | type <text> | tap X Y | wait MS | back | shot NAME | quit
# e.g.  type http://127.0.0.1:PORT   (the address printed below)   click Connect   wait 3000   texts
# Extra arguments go to java, e.g. -Dapp.script="texts;shot start;quit". BUILD_DIR=target-x picks
# another build directory (mvn -DbuildDir). Both servers stop when the app ends.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${BUILD_DIR:-target}

# (re)build the test classes when a source is newer
LAUNCHER=$T/test-classes/eu/dorretix/smarthome/DevLauncherKt.class
if [ ! -f "$LAUNCHER" ] || [ -n "$(find src pom.xml -newer "$LAUNCHER" | head -n1)" ]; then
  mvn -B -q test-compile -DbuildDir="$T"
fi
CP_FILE=$PWD/$T/test.classpath
if [ ! -f "$CP_FILE" ] || [ pom.xml -nt "$CP_FILE" ]; then
  mvn -B -q dependency:build-classpath -DbuildDir="$T" -Dmdep.outputFile="$CP_FILE" -Dmdep.includeScope=test -Dmdep.includeTypes=jar
fi

RUN=$(mktemp -d)
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true; rm -rf "$RUN"' EXIT
free_port() { python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])'; }
MQTT=$(free_port)
printf 'listener %s 127.0.0.1\nallow_anonymous true\n' "$MQTT" > "$RUN/mosquitto.conf"
mosquitto -c "$RUN/mosquitto.conf" > "$RUN/mosquitto.log" 2>&1 & pids+=($!)
python3 -u stubs/gateway.py --port 0 --mqtt-port "$MQTT" --auto-confirm 5 > "$RUN/gateway.log" 2>&1 & pids+=($!)
for _ in $(seq 100); do grep -q 'listening on' "$RUN/gateway.log" && break; sleep 0.1; done
URL=$(grep -o 'listening on http://127\.0\.0\.1:[0-9]*' "$RUN/gateway.log" | head -n1 | cut -d' ' -f3)
[ -n "$URL" ] || { cat "$RUN/gateway.log" >&2; exit 1; }
echo "gateway stand-in: $URL  (type it into the manual address field; mosquitto on 127.0.0.1:$MQTT)"
echo "the stand-in confirms a pairing after 5 s (or now: curl -s -d '{}' $URL/_stub/confirm)"

GFX=NATIVE; [ "$(uname -m)" = x86_64 ] || GFX=LEGACY   # nativeruntime 1.0.19: no linux/aarch64 lib
java -Xmx2g --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false \
  -Drobolectric.graphicsMode=$GFX -Dscreenshot.dir="$T/screenshots" "$@" \
  -cp "$T/test-classes:$T/classes:$(cat "$CP_FILE")" eu.dorretix.smarthome.DevLauncherKt
