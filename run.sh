#!/usr/bin/env bash
# Starts the IM server stand-in (stubs/) on this machine and the MIDlet in MicroEmulator.
#   ./run.sh [--headless] [JAD]   JAD defaults to MobileClient.jad (its settings: server, account, password)
# STUB=no leaves the stand-in out (when one already runs, e.g. for a second client).
set -e
cd "$(dirname "$0")"
MAIN=org.microemu.app.Main RMS=file
if [ "$1" = --headless ]; then MAIN=org.microemu.app.Headless RMS=memory; shift; fi
JAD=${1:-MobileClient.jad} ID=$(basename "$JAD" .jad)
# MicroEmulator keeps the record stores under user.home/.microemulator, whatever --id says:
# every JAD but MobileClient.jad gets a home of its own, ~/.im-ID
USER_HOME=$HOME
[ "$ID" = MobileClient ] || USER_HOME=$HOME/.im-$ID
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
if [ "${STUB:-yes}" != no ]; then
    java -cp target/test-classes stubs.ImServer --port 8080 --notify-port 8081 --user alice:secret --user bob:secret &
    trap 'kill $! 2>/dev/null' EXIT
    sleep 1
fi
java -Djava.awt.headless=$([ $MAIN = org.microemu.app.Headless ] && echo true || echo false) -Duser.home="$USER_HOME" \
    -cp "target/classes:$(cat target/cp.txt)" $MAIN --rms $RMS --id "$ID" --appclassloader system \
    com.oz.mobile.libraries.application.MobileClient --propertiesjad "$JAD"
