/*
 * Drives group chats against two kinds of counterpart: peers the app invites from its own screens,
 * and a peer whose group invites the app. Group events reach members as groupchat bodies such as
 * "DELETE_USER:" or "ADD_USER:" followed by the acting number, a comma and the affected number.
 * Peers check them through message, next and invitation, each with a timeout in milliseconds. Each
 * test starts the servers and resets the app before it runs.
 */
package com.quatelin.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.quatelin.R;
import com.quatelin.chat.ChatActivity;
import com.quatelin.main.MainActivity;
import com.quatelin.preview.CropActivity;

import data.Data;

import start.AppDriver;
import testing.CameraApp;
import testing.ChatPeer;
import testing.DeviceGallery;
import testing.DevicePhoneBook;
import testing.FreshApp;
import testing.Servers;
import testing.Users;

/** A group of the app's user and two peers (testing.ChatPeer) over the chat server. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    @Before
    public void servers() throws Exception {
        Servers.start();
        FreshApp.noChatConnection();
    }

    /**
     * From the screens: create a group with two contacts (CreateGroupActivity,
     * CreateGroupSecondLevelActivity), talk in it, change its picture and name and remove a member
     * (GroupEditActivity), add him again (AddContactActivity), then leave it (the chat list's Delete).
     */
    @Test
    public void createTalkEditAndLeaveAGroup() throws Exception {
        // The peers are registered and logged in first so they can receive invitations; the "+"
        // numbers put them in the phone book under the names the test taps later.
        ChatPeer ann = ChatPeer.register("1" + Users.randomNumber()).login();
        ChatPeer bob = ChatPeer.register("1" + Users.randomNumber()).login();
        AppDriver driver = new AppDriver();
        DevicePhoneBook book = DevicePhoneBook.install();
        DeviceGallery.install();
        book.addContact("Ann", "Lee", null, "+" + ann.number);
        book.addContact("Bob", "Ray", null, "+" + bob.number);
        String me = ChatPeer.appUser(driver);

        driver.tap("ivEmptyState");
        assertEquals(CreateGroupActivity.class, driver.top().getClass());
        driver.tap("rlNewGroup");
        // Waiting for "Bob Ray" gives the contact list time to load before either name is tapped.
        assertTrue(driver.settleUntil(() -> driver.find("Bob Ray") != null, 10000));
        driver.tap("Ann Lee");
        driver.tap("Bob Ray");
        driver.tap("ivNext");
        assertEquals(CreateGroupSecondLevelActivity.class, driver.top().getClass());
        driver.type("etGroupName", "Team");
        driver.tap("ivNext");
        // Both peers must be invited to the same room, and both join it so they receive the
        // group's later messages.
        String group = ann.invitation(10000);
        assertNotNull(group);
        assertEquals(group, bob.invitation(5000));
        ann.join(group);
        bob.join(group);

        // After creation, the app is expected back on MainActivity with the group listed under its
        // name.
        assertTrue(driver.settleUntil(() -> driver.top() instanceof MainActivity && driver.find("Team") != null, 10000));
        driver.tap("Team");
        assertEquals(ChatActivity.class, driver.top().getClass());
        driver.type("etText", "hello team");
        driver.tap("ivSend");
        assertNotNull(ann.message(Message.Type.groupchat, "hello team", 5000));
        assertNotNull(bob.message(Message.Type.groupchat, "hello team", 5000));
        ann.sendGroupText(group, "hi from ann");
        assertTrue(driver.settleUntil(() -> driver.find("hi from ann") != null, 5000));

        // a new picture (the camera, then CropActivity), a new name, Bob removed (GroupEditActivity)
        driver.tap("tvChatName");
        assertEquals(GroupInfoActivity.class, driver.top().getClass());
        driver.tap("ivEdit");
        assertEquals(GroupEditActivity.class, driver.top().getClass());
        driver.tap("ivGroupImage");
        driver.tap("tvTakePhoto");
        CameraApp.takePicture(driver, Data.pickedImageUri, 0xff2266aa);
        assertEquals(CropActivity.class, driver.top().getClass());
        driver.tap("crop_button");
        assertEquals(GroupEditActivity.class, driver.top().getClass());
        driver.type("tvGroupName", "Team Two");
        // Only rows currently laid out are searched, and rows without a tvName are skipped; Bob is
        // removed through his row's ivDelete.
        ListView members = (ListView) driver.find("lvMembers");
        for (int i = 0; i < members.getChildCount(); i++) {
            View row = members.getChildAt(i);
            TextView name = row.findViewById(R.id.tvName);
            if (name != null && name.getText().toString().equals("Bob Ray")) {
                row.findViewById(R.id.ivDelete).performClick();
            }
        }
        driver.tap("btnDone");
        // Saving the edit is checked from each side: notices to Ann, an outcast affiliation
        // presence to Bob, the room's new name, and the new picture downloadable under the group's
        // id.
        assertNotNull(ann.message(Message.Type.groupchat, "GROUP_INFO_CHANGE:", 5000));
        assertNotNull(ann.message(Message.Type.groupchat, "DELETE_USER:" + me + "," + bob.number, 5000));
        assertNotNull(bob.next(p -> p instanceof Presence && p.toXML().contains("affiliation=\"outcast\""), 5000));
        assertEquals("Team Two", ChatPeer.roomName(ann, group));
        assertNotNull(ann.message(Message.Type.groupchat, "GROUP_IMAGE_CHANGE:", 5000));
        assertNotNull(ann.download("groupImage", group, false));

        // add Bob again (GroupEditActivity -> AddContactActivity)
        driver.tap("ivEdit");
        driver.tap("tvAddContact");
        assertEquals(AddContactActivity.class, driver.top().getClass());
        driver.tap("Bob Ray");
        // Adding Bob again sends him a fresh invitation to the same room, and a notice with the
        // app user as actor and Bob as the added number.
        assertEquals(group, bob.invitation(5000));
        assertNotNull(ann.message(Message.Type.groupchat, "ADD_USER:" + me + "," + bob.number, 5000));

        // leave: delete the group from the chat list
        while (!(driver.top() instanceof MainActivity)) {
            driver.back();
        }
        // The match is the name's text view, so the loop climbs its parents until it reaches the
        // row held by the chat list.
        View row = driver.find("Team Two");
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> chats = (AdapterView<?>) row.getParent();
        int position = chats.getPositionForView(row);
        // The long click is fired through the list's listener with the row's position and id, and
        // the settle gives the resulting menu time to show.
        chats.getOnItemLongClickListener().onItemLongClick(chats, row, position, chats.getItemIdAtPosition(position));
        driver.settle(300);
        driver.tap("Delete");
        driver.tap("tvNotNow");
        // Leaving posts DELETE_USER with the app user as both actor and removed number, and Ann
        // then sees the app's occupant go unavailable.
        assertNotNull(ann.message(Message.Type.groupchat, "DELETE_USER:" + me + "," + me, 5000));
        assertNotNull(ann.next(p -> p instanceof Presence && ((Presence) p).getType() == Presence.Type.unavailable
                && p.getFrom().endsWith("/" + me), 5000));
    }

    /**
     * Invited to a peer's group, the app joins it at once: the group and its texts reach the chat
     * list; a notice from before the app joined, replayed from the room's history, is not acted on.
     */
    @Test
    public void anInvitationJoinsThePeersGroup() throws Exception {
        AppDriver driver = new AppDriver();
        String me = ChatPeer.appUser(driver);
        ChatPeer ann = ChatPeer.register("1" + Users.randomNumber()).login();
        // The image notice is sent before the app is invited, so it exists only in the room's
        // history when the app joins.
        String group = ann.createGroup("Ann's team");
        ann.sendGroupNotice(group, "GROUP_IMAGE_CHANGE:", "groupImage");
        ann.invite(group, "Ann's team", me);
        assertTrue(driver.settleUntil(() -> driver.find("Ann's team") != null, 30000));
        // The app's join is proved by its presence from the room under its own number as nickname.
        assertNotNull(ann.next(p -> p instanceof Presence && p.getFrom().equals(group + "@" + ChatPeer.MUC_DOMAIN + "/" + me), 5000));
        ann.sendGroupText(group, "welcome");
        assertTrue(driver.settleUntil(() -> driver.texts().contains("welcome"), 30000));
        driver.tap("Ann's team");
        assertTrue(driver.settleUntil(() -> driver.texts().contains("welcome"), 5000));
        // The notice from before the join must not have produced a "changed the group picture"
        // line; the failure message lists all the texts shown.
        assertFalse(driver.texts(), driver.texts().contains("changed the group picture"));
    }
}
