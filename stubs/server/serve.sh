#!/bin/bash
# usage: bash stubs/server/serve.sh CMD...
# Runs CMD with the replacement server (StubServer.java, ports 80 and 443) answering, then stops it; exits
# with CMD's status. Makes, if missing, the server's key store (a certificate for every name in ./hosts, kept in
# /tmp/ncleaner-stub-server for all runs) and puts its trust store at ${BUILD_DIR:-target}/server/truststore.jks
# (password changeit), which the test JVM reads. Several runs at once share one server; the last one stops it.
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
BUILD_DIR=${BUILD_DIR:-target}
case "$BUILD_DIR" in /*) ;; *) BUILD_DIR="$ROOT/$BUILD_DIR" ;; esac
KEYS="$BUILD_DIR/server"
STATE=/tmp/ncleaner-stub-server
mkdir -p "$KEYS" "$STATE"

answers() { curl -s -o /dev/null -m 2 http://127.0.0.1/MobileCleaner/cachedata/version.xml; }

# start.lock: one run at a time makes the keys and starts or stops the server; users.lock: held shared by every run using it
exec 8>"$STATE/start.lock" 9>"$STATE/users.lock"
flock -x 8
# one key store for every run on this machine, so a server another run started is trusted too
if [ ! -f "$STATE/server.p12" ] || [ ! -f "$STATE/truststore.jks" ]; then
	rm -f "$STATE/server.p12" "$STATE/truststore.jks" "$STATE/server.crt"
	SAN=$(awk '$1 !~ /^#/ && NF >= 2 { printf "%sdns:%s", (n++ ? "," : ""), $2 }' "$HERE/hosts")
	keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
		-dname "CN=api.tools.example" -ext "SAN=$SAN" -storetype PKCS12 \
		-keystore "$STATE/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1 &&
	keytool -exportcert -rfc -alias server -keystore "$STATE/server.p12" -storepass changeit -file "$STATE/server.crt" >/dev/null 2>&1 &&
	keytool -importcert -noprompt -alias server -file "$STATE/server.crt" -storetype PKCS12 \
		-keystore "$STATE/truststore.jks" -storepass changeit >/dev/null 2>&1 || { echo "serve.sh: keytool failed" >&2; exit 1; }
fi
cp "$STATE/truststore.jks" "$KEYS/truststore.jks"
if ! answers; then
	nohup java "$HERE/StubServer.java" "$HERE/data" "$STATE/server.p12" 80 443 >"$STATE/server.log" 2>&1 8>&- 9>&- &
	echo $! >"$STATE/pid"
	for i in $(seq 1 120); do answers && break; sleep 0.5; done
	answers || { echo "serve.sh: server did not start, see $STATE/server.log" >&2; kill "$(cat "$STATE/pid")" 2>/dev/null; exit 1; }
fi
flock -s 9
flock -u 8

"$@"
STATUS=$?

flock -x 8
flock -u 9
if flock -xn 9 && [ -f "$STATE/pid" ]; then
	PID=$(cat "$STATE/pid")
	kill "$PID" 2>/dev/null
	for i in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.2; done
	rm -f "$STATE/pid"
fi
exit $STATUS
