#!/usr/bin/env bash
# Starts the stand-in stream server (server.js) in the background on https://localhost:443, its
# output in stubs/server.log and its pid in stubs/server.pid. It installs the npm package, makes the
# self-signed localhost certificate and the PKCS12 trust store that the tests' JVM uses (pom.xml),
# and waits until the server answers. Does nothing when the server already answers.
set -euo pipefail
cd "$(dirname "$0")"
answers() { curl -sfk https://localhost/control/posts >/dev/null; }
answers && exit 0
[ -d node_modules ] || npm ci --no-audit --no-fund --silent
if [ ! -f .cert/truststore.p12 ]; then
  mkdir -p .cert
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -addext subjectAltName=DNS:localhost,IP:127.0.0.1 -keyout .cert/key.pem -out .cert/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias stand-in -file .cert/cert.pem \
    -keystore .cert/truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
nohup node server.js >server.log 2>&1 &
echo $! >server.pid
for _ in $(seq 50); do answers && exit 0; sleep 0.2; done
echo "the stand-in stream server did not start: see stubs/server.log" >&2
exit 1
