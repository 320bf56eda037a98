-- Prosody configuration for this project's stand-in XMPP server (written for this project): the
-- app chats over it with Smack 3.2.1 (app/xmpp/XmppClient: direct TLS on port 5223, SASL PLAIN).
-- start.sh runs it with a small config in its run folder that sets the run-time paths (data_path,
-- pidfile, log, certificates, ssl, plugin_paths) and then includes this file.

-- Debian's prosody runs here as root, in the foreground, on loopback only.
run_as_root = true
interfaces = { "127.0.0.1" }

-- XmppClient connects with TLS from the first byte (SSLSocketFactory) on the fixed port 5223, so
-- only the direct TLS port listens (prosody 0.12's name for the old legacy_ssl_ports).
c2s_ports = { }
c2s_direct_tls_ports = { 5223 }
c2s_require_encryption = true

-- Accounts are made with prosodyctl register; hashed storage still allows SASL PLAIN over TLS.
authentication = "internal_hashed"
storage = "internal"
allow_registration = false

modules_enabled = {
    "roster";
    "saslauth";
    "tls";
    "disco";
    "ping";          -- XMPP ping (XEP-0199)
    "offline";       -- messages to an offline user wait for his next login
    "posix";
    -- The app's own IQs (quatelin:iq:lastseen, quatelin:iq:subscribe), jabber:iq:last as the app
    -- reads it and server receipts: stubs/prosody/modules (plugin_paths, set by start.sh).
    "quatelin";
}
modules_disabled = { "s2s"; "s2s_auth_certs" }

-- The chat domain: the default of ConnectionPrefs ConnService (and ConnHost; a setting points the
-- host at 127.0.0.1 while the service name stays this one). start.sh makes its certificate.
VirtualHost "chat.talkline.example"

-- The groups: ConnectionPrefs ConnMucHost, XmppClient's "domain".
Component "muc.chat.talkline.example" "muc"
    name = "Groups"
    -- A new room is usable at once (XmppClient.createGroup3 joins, then sends its form).
    muc_room_locking = false
    muc_room_default_persistent = true
    -- Public rooms are listed in disco#items (XmppClient.getAllGroups2, read by IqListener).
    muc_room_default_public = true
    -- Group members are read from the owner list (XmppClient.getOwners2); owners may read it.
    -- mod_muc_compat (stubs/prosody/modules) serves owner lists over muc#owner as Smack 3.2.1
    -- asks for them, the " (n)" room names IqListener's reader expects in disco#items, and keeps
    -- a room's members in it while they are online, joined or not (the app does not rejoin).
    modules_enabled = { "muc_compat" }
