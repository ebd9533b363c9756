#!/bin/sh
# Makes the TLS certificate of the Twitch stand-in (twitch.py) and a Java trust store that trusts
# it, for the program's JVM: the JDK's own CA certificates plus this one, password "changeit".
#   stubs/twitch-cert.sh [FOLDER]     (default /tmp/twitch-stand-in)
# Writes FOLDER/key.pem, FOLDER/cert.pem and FOLDER/truststore.p12. Needs openssl and keytool.
set -e
DIR=${1:-${TWITCH_STAND_IN_DIR:-/tmp/twitch-stand-in}}
mkdir -p "$DIR"
openssl req -x509 -newkey rsa:2048 -nodes -days 825 -subj "/CN=Twitch stand-in" \
  -addext "subjectAltName=DNS:api.twitch.tv,DNS:id.twitch.tv,DNS:irc-ws.chat.twitch.tv,DNS:eventsub.wss.twitch.tv,DNS:pubsub-edge.twitch.tv" \
  -keyout "$DIR/key.pem" -out "$DIR/cert.pem" 2>/dev/null
JAVA_HOME=${JAVA_HOME:-$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')}
rm -f "$DIR/truststore.p12"
keytool -importkeystore -noprompt -srckeystore "$JAVA_HOME/lib/security/cacerts" -srcstorepass changeit \
  -destkeystore "$DIR/truststore.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1
keytool -importcert -noprompt -alias twitch-stand-in -file "$DIR/cert.pem" \
  -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
echo "made $DIR/cert.pem, $DIR/key.pem and $DIR/truststore.p12; start the program with"
echo "  JDK_JAVA_OPTIONS=\"-Djavax.net.ssl.trustStore=$DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit\""
