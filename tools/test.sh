#!/usr/bin/env bash
# The test command: starts the chat server (prosody, stubs/prosody) that the chat tests talk to, runs
# every test with Maven, and stops the chat server again if this command started it.
set -euo pipefail
cd "$(dirname "$0")/.."
PROSODY="$(bash stubs/prosody/start.sh)"
echo "$PROSODY" >&2
case "$PROSODY" in
    *"already running"*) ;;
    *) trap 'bash stubs/prosody/start.sh stop >/dev/null 2>&1 || true' EXIT ;;
esac
mvn -B -q test "$@"
