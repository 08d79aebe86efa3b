#!/usr/bin/env bash
# Starts the desktop client (1024x768 window) against the stand-in servers of stubs/run-servers.sh:
# the compiled host names resolve through stubs/hosts, HTTPS is trusted through the scratch
# folder's trust.p12, and the client's home is /tmp/valrofen-standin/home, emptied at each start.
# Under no screen: Xvfb :99 & DISPLAY=:99 stubs/run-desktop.sh
set -euo pipefail
cd "$(dirname "$0")/.."
scratch=/tmp/valrofen-standin
rm -rf "$scratch/home"
mkdir -p "$scratch/home"
# ~/window.mode asks for a window instead of the full screen
touch "$scratch/home/window.mode"
exec java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore="$scratch/trust.p12" \
	-Djavax.net.ssl.trustStorePassword=standin -Duser.home="$scratch/home" \
	-cp "target/classes:$(cat "$scratch/cp.txt")" net.valrofen.Desktop 1024 768
