-- Prosody module written for this project's stand-in XMPP server; loaded on the MUC component.
-- It answers two standard MUC requests the way the app (Smack 3.2.1) sends and reads them, where
-- prosody 0.12 answers them otherwise, and keeps a room's members in it across their sessions (3):
-- 1. Owner lists over muc#owner: Smack 3.2.1's MultiUserChat.getOwners() asks, and
--    grantOwnership()/revokeOwnership() change, affiliations with <item/>s in the muc#owner
--    namespace (XmppClient.getOwners2, makeOwner2); prosody only does this over muc#admin. The
--    same rule as prosody's muc#admin list applies: an owner or admin may read lists of his rank
--    or lower, and set_affiliation decides who may change what.
-- 2. disco#items of the service (XmppClient.getAllGroups2, at a user's first login): the app
--    makes a group of each listed room, so the list holds the rooms the asker is affiliated with
--    (member, admin or owner), and UiChangesObserver reads each item's name up to " (", so each
--    listed room gets its name (or its node) and " (<occupants>)".
-- 3. Members count as present while online: the app joins a room only when it creates a group, is
--    invited or restores a backup, not again after a new login (a reconnect or a restart), yet it
--    goes on writing to and reading its groups. So a groupchat message from a member (member, admin
--    or owner) who has not joined is taken as from the nick he would join with, his user name
--    (XmppClient.joinGroup2 joins with the identity he logs in with), and what the room broadcasts
--    also goes to each online session of the members who have not joined.

local st = require "util.stanza";
local jid_split = require "util.jid".split;
local jid_bare = require "util.jid".bare;

local mod_muc = module:depends("muc");
local get_room_from_jid = rawget(mod_muc, "get_room_from_jid");
local all_rooms = rawget(mod_muc, "all_rooms");

local bare_sessions = prosody.bare_sessions;

local xmlns_owner = "http://jabber.org/protocol/muc#owner";
local rank = { outcast = -1; none = 0; member = 1; admin = 2; owner = 3 };

module:hook("iq-get/bare/" .. xmlns_owner .. ":query", function(event)
    local origin, stanza = event.origin, event.stanza;
    local item = stanza.tags[1]:get_child("item");
    if not item or not item.attr.affiliation then return; end -- the room configuration form
    local room = get_room_from_jid(stanza.attr.to);
    if not room then
        origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
        return true;
    end
    local wanted = item.attr.affiliation;
    local own = rank[room:get_affiliation(stanza.attr.from) or "none"];
    if rank[wanted] == nil or own < rank.admin or own < rank[wanted] then
        origin.send(st.error_reply(stanza, "auth", "forbidden"));
        return true;
    end
    local reply = st.reply(stanza):query(xmlns_owner);
    for jid in room:each_affiliation(wanted) do
        reply:tag("item", { affiliation = wanted; jid = jid }):up();
    end
    origin.send(reply);
    return true;
end, 1);

module:hook("iq-set/bare/" .. xmlns_owner .. ":query", function(event)
    local origin, stanza = event.origin, event.stanza;
    if not stanza.tags[1]:get_child("item") then return; end -- a form or a destroy request
    local room = get_room_from_jid(stanza.attr.to);
    if not room then
        origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
        return true;
    end
    for item in stanza.tags[1]:childtags("item") do
        local ok, err_type, err_condition = room:set_affiliation(stanza.attr.from, item.attr.jid,
            item.attr.affiliation, item:get_child_text("reason"));
        if not ok then
            origin.send(st.error_reply(stanza, err_type or "cancel", err_condition or "not-allowed"));
            return true;
        end
    end
    origin.send(st.reply(stanza));
    return true;
end, 1);

-- Answered here in place of mod_muc's list, which after a restart holds only the rooms saved since.
module:hook("host-disco-items", function(event)
    local reply = event.reply;
    local asker = jid_bare(event.stanza.attr.from);
    for room in all_rooms() do
        if rank[room:get_affiliation(asker) or "none"] >= rank.member then
            local count = 0;
            for _ in room:each_occupant() do count = count + 1; end
            reply:tag("item", { jid = room.jid; name = (room:get_name() or jid_split(room.jid)) .. " (" .. count .. ")" }):up();
        end
    end
    event.origin.send(reply);
    return true;
end, 1);

-- Before the role check of muc.lib (priority 50), which refuses a sender who is not an occupant.
module:hook("muc-occupant-groupchat", function(event)
    local room, from = event.room, event.stanza.attr.from;
    local affiliation = room:get_affiliation(from) or "none";
    if event.occupant or rank[affiliation] < rank.member then return; end
    event.occupant = { bare_jid = jid_bare(from); nick = room.jid .. "/" .. jid_split(from);
        role = room:get_default_role(affiliation) };
end, 60);

module:hook("muc-broadcast-message", function(event)
    local room, stanza = event.room, event.stanza;
    local joined = {};
    for _, occupant in room:each_occupant() do joined[occupant.bare_jid] = true; end
    local to = stanza.attr.to;
    for jid, affiliation in room:each_affiliation() do
        local user = not joined[jid] and rank[affiliation] >= rank.member and bare_sessions[jid];
        for _, session in pairs(user and user.sessions or {}) do
            if session.presence then
                stanza.attr.to = session.full_jid;
                room:route_stanza(stanza);
            end
        end
    end
    stanza.attr.to = to;
end);
