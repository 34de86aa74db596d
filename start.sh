#!/bin/bash
# The start: the Parse stand-in on this machine, then the app under Robolectric from its launcher
# activity (host/Launch: follows the activities the app starts, prints each screen's texts and
# saves a PNG of it under target/screens). Arguments are passed to Maven, e.g. -Dlaunch.seconds=40.
set -u
cd "$(dirname "$0")"
PORT=${PORT:-1337}
java stubs/standin/ParseServer.java "$PORT" > target-parse.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break; sleep 0.2; done
mvn -B -ntp -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false \
  -Dgeofamily.server=http://127.0.0.1:$PORT/parse "$@"
