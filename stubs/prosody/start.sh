#!/usr/bin/env bash
# Runs this project's stand-in XMPP server (written for this project): Debian's prosody with
# stubs/prosody/prosody.cfg.lua on 127.0.0.1:5223 (direct TLS), everything it writes in a run folder.
#   start.sh [start]   makes the test certificate and trust store (once), starts prosody in the
#                      background and waits until port 5223 listens
#   start.sh stop      stops the prosody this run folder started
# Run folder: $PROSODY_RUN, default /tmp/quatelin-prosody. It then holds
#   prosody.cfg.lua    the config to use, also for accounts:
#                      prosodyctl --config $PROSODY_RUN/prosody.cfg.lua register USER chat.talkline.example PASSWORD
#   certs/             the self-signed certificate and key of the chat domain (also for 127.0.0.1)
#   truststore.p12     that certificate, for the app's JVM:
#                      -Djavax.net.ssl.trustStore=$PROSODY_RUN/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
#   keystore.p12       the same certificate with its key, for a JVM that serves TLS with it (the
#                      call-signalling stand-in): -Djavax.net.ssl.keyStore=... -Djavax.net.ssl.keyStorePassword=changeit
#   data/, prosody.pid, prosody.log
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
RUN="${PROSODY_RUN:-/tmp/quatelin-prosody}"
# The host names of prosody.cfg.lua (VirtualHost and MUC Component).
DOMAIN="chat.talkline.example"
MUC_DOMAIN="muc.chat.talkline.example"
PORT=5223
STOREPASS=changeit

running() {
    [ -f "$RUN/prosody.pid" ] && kill -0 "$(cat "$RUN/prosody.pid")" 2>/dev/null
}

listening() {
    (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null
}

start() {
    if running; then
        echo "prosody already running (pid $(cat "$RUN/prosody.pid"), $RUN)"
        return 0
    fi
    mkdir -p "$RUN/certs" "$RUN/data"
    if [ ! -f "$RUN/certs/$DOMAIN.crt" ]; then
        openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "/CN=$DOMAIN" \
            -addext "subjectAltName=DNS:$DOMAIN,DNS:$MUC_DOMAIN,DNS:localhost,IP:127.0.0.1" \
            -keyout "$RUN/certs/$DOMAIN.key" -out "$RUN/certs/$DOMAIN.crt" 2>/dev/null
        rm -f "$RUN/truststore.p12" "$RUN/keystore.p12"
        keytool -importcert -noprompt -alias "$DOMAIN" -file "$RUN/certs/$DOMAIN.crt" \
            -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass "$STOREPASS" >/dev/null 2>&1
        openssl pkcs12 -export -name "$DOMAIN" -in "$RUN/certs/$DOMAIN.crt" -inkey "$RUN/certs/$DOMAIN.key" \
            -out "$RUN/keystore.p12" -passout "pass:$STOREPASS"
    fi
    cat > "$RUN/prosody.cfg.lua" <<EOF
-- Written by stubs/prosody/start.sh: the run-time paths, then the project's config.
data_path = "$RUN/data"
pidfile = "$RUN/prosody.pid"
log = { info = "$RUN/prosody.log"; error = "$RUN/prosody.err" }
certificates = "$RUN/certs"
ssl = { certificate = "$RUN/certs/$DOMAIN.crt"; key = "$RUN/certs/$DOMAIN.key" }
plugin_paths = { "$HERE/modules" }
Include "$HERE/prosody.cfg.lua"
EOF
    if listening; then
        echo "port $PORT is already taken" >&2
        return 1
    fi
    nohup prosody -F --config "$RUN/prosody.cfg.lua" >>"$RUN/prosody.out" 2>&1 &
    for _ in $(seq 1 100); do
        if listening; then
            echo "prosody listening on 127.0.0.1:$PORT (pid $(cat "$RUN/prosody.pid" 2>/dev/null), $RUN)"
            return 0
        fi
        sleep 0.2
    done
    echo "prosody did not start, see $RUN/prosody.out and $RUN/prosody.err" >&2
    return 1
}

stop() {
    if running; then
        local pid
        pid="$(cat "$RUN/prosody.pid")"
        kill "$pid"
        for _ in $(seq 1 50); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.2
        done
        echo "prosody stopped"
    fi
}

case "${1:-start}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 [start|stop]" >&2; exit 2 ;;
esac
