#!/bin/sh
# Stand-in TLS material for the notice server (in place of the real hosts' certificates). Usage: make-tls.sh <target dir>
# Makes, unless both already exist, <target>/stub-tls/keystore.p12 (self-signed key pair, SAN = the four https hosts)
# and <target>/stub-tls/truststore.p12 (just that certificate; also left as stub-cert.pem). PKCS12, password changeit.
set -eu
dir="${1:?usage: make-tls.sh <target dir>}/stub-tls"
[ -f "$dir/keystore.p12" ] && [ -f "$dir/truststore.p12" ] && exit 0
kt="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
mkdir -p "$dir" && rm -f "$dir/keystore.p12" "$dir/truststore.p12" "$dir/stub-cert.pem"
"$kt" -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=notify.example" \
  -ext "SAN=dns:mail-relay.example,dns:subscriptions.example,dns:payments.example,dns:notify.example" \
  -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass changeit -keypass changeit
"$kt" -exportcert -rfc -alias stub -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/stub-cert.pem"
"$kt" -importcert -noprompt -alias stub -file "$dir/stub-cert.pem" -storetype PKCS12 \
  -keystore "$dir/truststore.p12" -storepass changeit
