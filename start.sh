#!/usr/bin/env bash
# Starts the stand-in signage server (stubs/) and runs the app under Robolectric against it for
# the given number of seconds (default 60). Operator calls (see README) act on the running app.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8090}
URL=http://127.0.0.1:$PORT
[ -d stubs/node_modules ] || (cd stubs && npm ci --no-audit --no-fund)
PORT=$PORT node stubs/server.js &
SERVER=$!
trap 'kill $SERVER' EXIT
mvn -B test -Dtest=AppDriver -Dsurefire.failIfNoSpecifiedTests=false \
  -Dindoor.host="$URL" -Dindoor.fallbackHost="$URL" -Dindoor.seconds="${1:-60}"
