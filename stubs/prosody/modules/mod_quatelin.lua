-- Prosody module written for this project's stand-in XMPP server; loaded on the chat host. It
-- answers what the app (app/xmpp/XmppClient) asks of the server beyond stock prosody:
-- 1. quatelin:iq:lastseen (SetLastSeenIq, <status/><state>fg|bg</state>): the user's app came to
--    the foreground or went to the background. The state is kept, and pushed to the user's
--    subscribers as a presence from his bare JID whose <status> is the state (PresenceListener).
-- 2. quatelin:iq:subscribe (SubscribeIq, <jid/><subscribe>true|false</subscribe>): the asking
--    session starts or stops getting those pushes for a contact (a chat with him is open).
--    When a contact's last session ends his subscribers get "Disconnected", and when he comes
--    back while his app was in the foreground "Reconnected".
-- 3. jabber:iq:last to a user (GetLastSeenIq): seconds="0" while he is online with his app in
--    the foreground, else the seconds since he went to the background or offline (IqListener).
--    Any user of this host may ask.
-- 4. Server receipts: each text or file message a user sends to a user or a room is answered to
--    him with a message of type normal from that addressee with the same id and a XEP-0184
--    <received/> (MessageListener: the message is on the server, status "3").
-- 5. A group's notice of a changed affiliation of someone not in the room (XEP-0045 says the
--    room MAY send it) is not passed on: the app takes every message with a <reason> for an
--    invitation (MessageListener) and would join and add the group again.

local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local jid_split = require "util.jid".split;
local jid_host = require "util.jid".host;

local full_sessions = prosody.full_sessions;
local bare_sessions = prosody.bare_sessions;

-- user name -> { state = "fg"|"bg", time = when he was last seen (os.time()) }
local last_seen = module:open_store("quatelin_lastseen");
-- contact bare JID -> set of subscribed full JIDs
local subscribers = {};

local function push(contact, status)
    local list = subscribers[contact];
    if not list then return; end
    for subscriber in pairs(list) do
        local session = full_sessions[subscriber];
        if session then
            session.send(st.presence({ from = contact; to = subscriber }):tag("status"):text(status));
        else
            list[subscriber] = nil;
        end
    end
end

local function online(username)
    local user = bare_sessions[username .. "@" .. module.host];
    return user ~= nil and next(user.sessions) ~= nil;
end

module:hook("iq-set/host/quatelin:iq:lastseen:query", function(event)
    local origin, stanza = event.origin, event.stanza;
    local state = stanza.tags[1]:get_child_text("state");
    if state ~= "fg" and state ~= "bg" then
        origin.send(st.error_reply(stanza, "modify", "bad-request"));
        return true;
    end
    last_seen:set(origin.username, { state = state; time = os.time() });
    push(jid_bare(origin.full_jid), state);
    origin.send(st.reply(stanza));
    return true;
end);

module:hook("iq-set/host/quatelin:iq:subscribe:query", function(event)
    local origin, stanza = event.origin, event.stanza;
    local contact = stanza.tags[1]:get_child_text("jid") or "";
    if not contact:find("@", 1, true) then contact = contact .. "@" .. module.host; end
    contact = jid_bare(contact);
    if not contact then
        origin.send(st.error_reply(stanza, "modify", "jid-malformed"));
        return true;
    end
    if stanza.tags[1]:get_child_text("subscribe") == "true" then
        subscribers[contact] = subscribers[contact] or {};
        subscribers[contact][origin.full_jid] = true;
    elseif subscribers[contact] then
        subscribers[contact][origin.full_jid] = nil;
    end
    origin.send(st.reply(stanza));
    return true;
end);

module:hook("iq-get/bare/jabber:iq:last:query", function(event)
    local origin, stanza = event.origin, event.stanza;
    local username = jid_split(stanza.attr.to);
    local seen = username and last_seen:get(username);
    if not username or origin.host ~= module.host or not seen then
        origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
        return true;
    end
    local seconds = 0;
    if seen.state ~= "fg" or not online(username) then
        seconds = os.difftime(os.time(), seen.time);
    end
    origin.send(st.reply(stanza):tag("query", { xmlns = "jabber:iq:last"; seconds = string.format("%d", seconds) }));
    return true;
end);

module:hook("presence/initial", function(event)
    local seen = last_seen:get(event.origin.username);
    if seen and seen.state == "fg" then
        push(jid_bare(event.origin.full_jid), "Reconnected");
    end
end);

module:hook("resource-unbind", function(event)
    local session = event.session;
    if not session.username then return; end
    for _, list in pairs(subscribers) do
        list[session.full_jid] = nil;
    end
    if online(session.username) then return; end
    local seen = last_seen:get(session.username) or { state = "bg" };
    seen.time = os.time();
    last_seen:set(session.username, seen);
    push(session.username .. "@" .. module.host, "Disconnected");
end);

module:hook("pre-message/bare", function(event)
    local origin, stanza = event.origin, event.stanza;
    if origin.type ~= "c2s" or not stanza.attr.id or not stanza:get_child("body") then return; end
    if stanza.attr.type ~= "chat" and stanza.attr.type ~= "groupchat" then return; end
    local properties = stanza:get_child("properties");
    local body_type = properties and properties:get_child_text("bodyType");
    if body_type ~= "text" and body_type ~= "file" then return; end
    origin.send(st.message({ from = jid_bare(stanza.attr.to); to = origin.full_jid; id = stanza.attr.id; type = "normal" })
        :tag("received", { xmlns = "urn:xmpp:receipts"; id = stanza.attr.id }));
end);

local function affiliation_notice(event)
    local stanza = event.stanza;
    if stanza.name ~= "message" or (stanza.attr.type and stanza.attr.type ~= "normal") then return; end
    if jid_host(stanza.attr.from) == module.host then return; end
    local x = stanza:get_child("x", "http://jabber.org/protocol/muc#user");
    if x and x:get_child("item") and not x:get_child("invite") then
        return true;
    end
end
module:hook("message/full", affiliation_notice, 10);
module:hook("message/bare", affiliation_notice, 10);
