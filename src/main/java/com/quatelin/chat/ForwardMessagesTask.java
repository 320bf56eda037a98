/*
 * Forwards the items queued in the shared static Data.accounts list to a single contact or group,
 * whose JID and chat type arrive as the task's two string parameters. Text items (type 0) are sent
 * straight through the chat connection, while file items (type 1 or 2) each start a thread that
 * sends a GET request to the FileForward endpoint and, on success, shares the file into the chat.
 * The instance fields recipientJid and chatType are set before any request starts and are read
 * again later in the response callback. Once the background loop returns, the shared list is
 * replaced with an empty one.
 */
package com.quatelin.chat;

import android.os.AsyncTask;
import android.os.Looper;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import data.Data;
import data.ChatDatabase;
import data.ConnectionPrefs;
import data.GroupMember;
import data.AppConfig;

import java.util.ArrayList;
import java.util.List;

import utils.Logger;

public class ForwardMessagesTask extends AsyncTask<String, Void, Void> {
    /**
     * Set by forwardMessages from params and read by forwardFile's response callback, so the
     * defaults are overwritten before any file request is made.
     */
    private String recipientJid = "";
    private String chatType = "chat";

    /**
     * The url argument is the file id, and title receives the item's message id. Values are joined
     * into the query string as given, and the request is queued asynchronously, so this method
     * returns before any response arrives.
     */
    private void forwardFile(final String url, final String sender, String msgrecipients, final int type, final String title) {
        Logger.logDebug("ForwardMessages", "FILE FORWARD REQUEST");

        Data data = Data.getInstance();
        String username = data.connectionManager.getPhone();
        data = Data.getInstance();
        String token = data.connectionManager.getPassword();

        final String params = "user=" + username + "&" +
                "token=" + token +
                "&" + "os=android&" +
                "fileId=" + url +
                "&" + "from=" + sender +
                "&" + "recipients=" + msgrecipients;

        // Masking works because the token is always followed by "&os=", so the pattern
        // "&token=<token>&" matches exactly once.
        Logger.logDebug("ForwardMessages", "FILE FORWARD PARAMS: " + params.replace("&token=" + token + "&", "&token=***&"));

        String fullurl = AppConfig.apiBaseUrl + "FileForward" + "?" + params;
        // Method 0 is a GET request
        StringRequest request = new StringRequest(
                0,
                fullurl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.logInfo("ForwardMessages", "FILE FORWARD RESPONSE: " + response.toString());

                        // Type 1 is an image, anything else is sent as a video
                        if (type == 1) {
                            try {
                                Data.connectionConfig.shareFile(recipientJid, recipientJid, url, "image/jpeg", "", "title", 0L, chatType, "image", title);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            // forwardMessages only calls this for types 1 and 2, so type 2 takes
                            // this video branch.
                            try {
                                Data.connectionConfig.shareFile(recipientJid, recipientJid, url, "video/mp4", "", "title", 0L, chatType, "video", title);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logErrorMessage("ForwardMessages", "FILE FORWARD ERROR: " + error.getMessage());
                    }
                }
        );

        // 120000 ms timeout with 0 retries, so a slow upload fails after two minutes instead of
        // being sent again; the multiplier has no effect without retries.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        Data.getInstance().addToRequestQueue(request);
    }

    /**
     * Expects params[0] as the recipient JID and params[1] as "chat" or "muc", and fewer than two
     * parameters throws. A text item with any other chat type is skipped, while a file item with
     * any chat type other than "chat" is treated as a group.
     */
    protected Void forwardMessages(String... params) {

        recipientJid = params[0];
        chatType = params[1];

        for (int i = 0; i < Data.accounts.size(); i++) {
            // Type 0 is a text message
            if (Data.accounts.get(i).type == 0) {
                if (chatType.equals("chat")) {
                    // One-to-one chat
                    try {
                        Logger.logDebug("ForwardMessages", "send chat message");
                        // One-to-one recipients get the configured chat domain appended; group
                        // messages use the JID unchanged.
                        Data.connectionConfig.sendChatMessage(recipientJid + "@" + ConnectionPrefs.getConnService(Data.appContext), Data.accounts.get(i).text, Data.accounts.get(i).messageId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (chatType.equals("muc")) {
                    // Group chat
                    try {
                        Logger.logDebug("ForwardMessages", "send muc message");
                        Data.connectionConfig.sendGroupMessage2(recipientJid, Data.accounts.get(i).text, Data.accounts.get(i).messageId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (Data.accounts.get(i).type == 1 || Data.accounts.get(i).type == 2) {
                String recipients = "";
                if (chatType.equals("chat")) {
                    // One-to-one chat
                    recipients = recipientJid;
                } else {
                    // The member list is read between open and close, so the connection is
                    // released before any thread starts.
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                    List<GroupMember> iter = ChatDatabase.getInstance(Data.currentActivity).getMembers2(recipientJid);
                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                    // Builds a comma-separated list, e.g. members 111 and 222 give "111,222," and
                    // the trim below makes it "111,222". An empty group stays "".
                    for (int j = 0; j < iter.size(); j++) {
                        recipients += iter.get(j).number + ",";
                    }
                    if (recipients.length() > 0) {
                        recipients = recipients.substring(0, recipients.length() - 1);
                    }
                }

                // The values are copied into finals because the Runnable can only capture
                // effectively final locals, and because clearQueue may replace Data.accounts
                // before the thread reads them.
                final int index = i;
                final String recipientList = recipients;
                final String itemFileId = Data.accounts.get(index).fileId;
                final String itemSenderJid = Data.accounts.get(index).senderJid;
                final int itemType = Data.accounts.get(index).type;
                final String itemMessageId = Data.accounts.get(index).messageId;

                // Each file item gets its own thread, which uses the item values copied above.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        Looper.prepare(); //For Preparing Message Pool for the child Thread

                        try {
                            forwardFile(itemFileId, itemSenderJid, recipientList, itemType, itemMessageId);
                        } catch (Exception e) {
                            Logger.logErrorMessage("ForwardMessages", "Exception: " + e);
                        }
                    }
                });
                // Threads are not joined, so doInBackground can finish and the queue can be
                // cleared while file requests are still in flight.
                thread.start();
            }
        }

        return null;
    }

    /**
     * Assigns a new list instead of clearing the old one in place, so code still holding the
     * previous reference keeps its contents.
     */
    protected void clearQueue(Void result) {
        // Empty the list of messages to forward
        Data.accounts = new ArrayList<>();

        super.onPostExecute(result);
    }

    @Override
    protected Void doInBackground(String... params) {
        // Runs on AsyncTask's background thread, and onPostExecute runs only after this returns.
        return forwardMessages(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        clearQueue(result);
    }
}
