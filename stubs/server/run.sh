#!/bin/sh
# Starts the results server stand-in on https://localhost:443. On its first start it makes a
# self-signed certificate for localhost (run/keystore.p12) and the trust store that the agent is
# started with (run/truststore.p12, password changeit). Uploads are stored under run/uploads.
set -e
cd "$(dirname "$0")"
mkdir -p run
if [ ! -f run/keystore.p12 ]; then
    keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -dname CN=localhost -ext SAN=dns:localhost \
        -validity 365 -storetype PKCS12 -keystore run/keystore.p12 -storepass changeit -noprompt
    keytool -exportcert -alias localhost -keystore run/keystore.p12 -storepass changeit -rfc -file run/localhost.pem
    keytool -importcert -alias localhost -file run/localhost.pem -storetype PKCS12 -keystore run/truststore.p12 \
        -storepass changeit -noprompt
fi
exec mvn -q spring-boot:run
