#!/usr/bin/env bash
# The test command: starts the chat server (prosody, stubs/prosody) that the chat tests talk to, runs
# every test with Maven, and stops the chat server again.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/prosody/start.sh
trap 'bash stubs/prosody/start.sh stop >/dev/null 2>&1 || true' EXIT
mvn -B -q test "$@"
