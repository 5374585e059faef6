#!/usr/bin/env bash
# Starts the secret store stub over HTTPS on a free loopback port, runs the example against it, and
# stops the stub.
set -euo pipefail
cd "$(dirname "$0")"
work=target/example
storepass=example-storepass
rm -rf "$work"
mkdir -p "$work"

keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 1 -dname CN=localhost \
    -ext san=dns:localhost -storetype PKCS12 -keystore "$work/stub.p12" -storepass "$storepass"
keytool -exportcert -rfc -alias stub -keystore "$work/stub.p12" -storepass "$storepass" -file "$work/stub.pem"
echo example-token > "$work/sat"

mvn -B -q test-compile

java stubs/SecretStoreStub.java 0 example-token "$work/stub.p12" "$storepass" > "$work/stub.log" 2>&1 &
stub_pid=$!
trap 'kill "$stub_pid" 2>/dev/null || true' EXIT
port=
while [ -z "$port" ]
do
    kill -0 "$stub_pid" || { cat "$work/stub.log"; exit 1; }
    sleep 0.2
    port=$(sed -n 's/^.*listening on port \([0-9]*\)$/\1/p' "$work/stub.log")
done

S3_BASE_URI="https://localhost:$port/store/v4/secret/" \
S3_TRUST_DOMAIN=pos.example \
POD_NAMESPACE=store1 \
S3_SAT_PATH="$PWD/$work/sat" \
S3_TRUSTED_CERT_STUB="$(cat "$work/stub.pem")" \
    mvn -B -q exec:java
