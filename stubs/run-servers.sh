#!/usr/bin/env bash
# Starts the stand-in servers (stubs/src/main/java/standin: gateway on ports 80 and 443, social
# server on 9090, game server on 6969) on 127.0.0.1, or on the address given as first argument.
# Run as root (ports 80 and 443). Builds the project first when target/classes lacks them. In the
# scratch folder /tmp/valrofen-standin it writes the class path and a new HTTPS key (for localhost
# and the client's compiled host names), whose trust.p12 the client trusts (stubs/run-desktop.sh).
set -euo pipefail
cd "$(dirname "$0")/.."
address=${1:-127.0.0.1}
scratch=/tmp/valrofen-standin
mkdir -p "$scratch"
if [ ! -f target/classes/standin/Main.class ]; then
	mvn -q -DskipTests package
fi
mvn -q dependency:build-classpath -Dmdep.outputFile="$scratch/cp.txt"
rm -f "$scratch/server.p12" "$scratch/server.cer" "$scratch/trust.p12"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 365 -dname CN=localhost \
	-ext SAN=dns:localhost,dns:valrofen.net,dns:valrofen.fr,ip:127.0.0.1 \
	-keystore "$scratch/server.p12" -storetype PKCS12 -storepass standin -keypass standin
keytool -exportcert -alias standin -keystore "$scratch/server.p12" -storepass standin -file "$scratch/server.cer"
keytool -importcert -noprompt -alias standin -file "$scratch/server.cer" \
	-keystore "$scratch/trust.p12" -storetype PKCS12 -storepass standin
exec java -Dstandin.address="$address" -cp "target/classes:$(cat "$scratch/cp.txt")" standin.Main \
	stubs/assets "$scratch/server.p12" standin
