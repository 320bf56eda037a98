#!/usr/bin/env bash
# The start command: runs the app in its host, Android under Robolectric, on this machine. It starts the
# chat server (prosody, stubs/prosody), then the app's JVM, which starts the API and call-signalling
# stand-ins (stubs/server, stubs/signal) and boots the app from its manifest (data.Data, then the launcher
# SplashActivity). Commands, one a line, come from standard input (type them, or pipe a file such as
# tools/start-example.txt); README.md lists them (tap ID|TEXT, type ID TEXT, back, wait MS, sms, ...).
# After each command the screen is saved as a PNG with its visible texts in run/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN="$PWD/run"
rm -rf "$RUN/screens" target/outbox
mkdir -p "$RUN"
PROSODY="$(bash stubs/prosody/start.sh)"
echo "$PROSODY" >&2
case "$PROSODY" in
    *"already running"*) ;;
    *) trap 'bash stubs/prosody/start.sh stop >/dev/null 2>&1 || true' EXIT ;;
esac
rm -f "$RUN/commands"
mkfifo "$RUN/commands"
mvn -q test-compile surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart.commands="$RUN/commands" -Dstart.out="$RUN/screens" &
APP=$!
cat > "$RUN/commands" || true
wait $APP
