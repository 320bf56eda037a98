/*
 * Turns each image picked in the selection screen into a scaled, rotation-corrected copy and hands
 * it to whichever chat surfaces are active for display and upload. doInBackground reads the shared
 * static selection list and builds the recipient string for a group or single chat. For each image
 * it then shows a pending message and, when a network is available, starts the upload. The call
 * overlay service gets the image, and so does either the call screen or the chat screen, so one
 * image can appear in two places. The selection screen is closed once the batch is done.
 */
package dortevik.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.quatelin.call.IncomingCallActivitym;
import com.quatelin.chat.ChatActivity;

import data.AppConfig;
import data.ChatDatabase;
import data.Data;
import data.GroupMember;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import services.CallOverlayViewService;

import utils.Logger;
import utils.NetworkUtils;
import utils.Utils2;

class ImageSendTask extends AsyncTask<String, Void, Void> {

    final String logTag = "LongOperation";

    /**
     * Expects params[0] as the chat id and params[1] as the chat type; with fewer than two params
     * it throws before any work. It only acts when more than one image is selected, so a single
     * selection leaves the task doing nothing and the selection screen open.
     */
    @Override
    protected Void doInBackground(String... params) {
        String jid = params[0];
        String type = params[1];

        if (ImageSelectActivity.selectedImages.size() > 1) {
            for (int i = 0; i < ImageSelectActivity.selectedImages.size(); i++) {
                // Seconds-based name offset by one second per index so names within one batch
                // differ, e.g. 1700000000500 ms at i = 2 gives 1700000002.
                String picname = (System.currentTimeMillis() + i * 1000) / 1000 + "";
                Uri path = Uri.parse("file://" + ImageSelectActivity.selectedImages.get(i).path);
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(Data.currentActivity.getContentResolver(), path);
                    bitmap = Utils2.scaleDownToMax(bitmap);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, stream);
                    bitmap = Utils2.rotateImageByExif(Data.currentActivity, bitmap, path);
                    path = Uri.parse(Utils2.saveAndHideBitmap(bitmap, picname));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (path != null) {
                    Logger.logInfo(logTag, "send file: " + i);

                    try {
                        String toString = "";
                        List<GroupMember> membersList = new ArrayList<GroupMember>();
                        if (type.equals("muc")) {
                            // Group chat: the recipients are all members, comma-separated
                            ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                            membersList = ChatDatabase.getInstance(Data.currentActivity)
                                    .getMembers2(jid);
                            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                            for (int j = 0; j < membersList.size(); j++) {
                                toString += membersList.get(j).number + ",";
                            }
                            // Drops the trailing comma left by the loop, so members a and b give
                            // "a,b"; with no members the string stays empty.
                            if (membersList.size() > 0 && (toString.length() > 1)
                                    && (toString.substring(toString
                                    .length() - 1, toString.length()).equals(","))) {
                                toString = toString
                                        .substring(0, toString.length() - 1);
                            }
                            Logger.logInfo(logTag, "recipients: " + toString);
                        } else {
                            toString = jid;
                        }

                        // Offline, the image is only shown with status "-1" and nothing is
                        // uploaded; online it is shown with status "3" and then uploaded. The same
                        // rule repeats for the call and chat screens below.
                        if (Utils2.isMyServiceRunning2(CallOverlayViewService.class)) {
                            if (!NetworkUtils.isNetworkAvailable()) {
                                CallOverlayViewService.displayImageMessage("", path + "",
                                        Data.connectionManager.getPhone(), null, "-1",
                                        picname, 1, picname);
                            } else {
                                CallOverlayViewService.displayImageMessage("", path + "",
                                        Data.connectionManager.getPhone(), null, "3",
                                        picname, 1, picname);

                                CallOverlayViewService.uploadImage2(path, jid, toString,
                                        picname);
                            }
                        }

                        // The call screen takes priority over the chat screen, so only one of the
                        // two gets the image, independently of the overlay above.
                        if (IncomingCallActivitym.activity != null) {
                            if (!NetworkUtils.isNetworkAvailable()) {
                                IncomingCallActivitym.displayImageMessage(
                                        "", path + "", Data.connectionManager.getPhone(), null, "-1",
                                        picname, 1, picname);
                            } else {
                                IncomingCallActivitym.displayImageMessage(
                                        "", path + "", Data.connectionManager.getPhone(), null, "3",
                                        picname, 1, picname);

                                IncomingCallActivitym
                                        .uploadAndShareImage2(path, jid, toString, picname);
                            }
                        } else if (!NetworkUtils.isNetworkAvailable()) {
                            ChatActivity.displayImageMessage(
                                    "", path + "", Data.connectionManager.getPhone(), null, "-1",
                                    picname, 1, picname);
                        } else {
                            ChatActivity.displayImageMessage(
                                    "", path + "", Data.connectionManager.getPhone(), null, "3",
                                    picname, 1, picname);

                            ChatActivity.uploadAndShareImage(path, jid, toString, picname);
                        }

                        // Recycled only after every surface has been handed the path, since they
                        // receive the saved file's URI rather than the bitmap.
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
            // Runs once after the whole batch, whether or not individual images failed.
            ImageSelectActivity.instance.finish();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        handleResult(result);
    }

    /**
     * Empty hook for subclasses to react once sending ends; result is always null.
     */
    protected void handleResult(Void result) {
    }
}
