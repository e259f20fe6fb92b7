#!/usr/bin/env bash
# Starts the replacement REST server from stubs/ in the background, then the program against it.
# Arguments go to the program (e.g. a verification link from the server's log).
set -eu
cd "$(dirname "$0")"
port=${CYNORO_PORT:-8080}
mvn -q test-compile
mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.cynoro.stub.StubServerKt -Dexec.args="$port" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until (echo > "/dev/tcp/localhost/$port") 2>/dev/null; do sleep 1; done
mvn -q exec:java -Dcynoro.apiBaseUrl="http://localhost:$port" -Dexec.args="$*"
