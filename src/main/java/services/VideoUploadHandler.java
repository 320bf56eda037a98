/*
 * Handles the HTTP callbacks of a video upload for CallOverlayViewService. It throttles progress
 * updates onto that service's shared notification. On success it passes the server's fileId, along
 * with the message details it was built with, to uploadVideoThumb for the next step. Failure and
 * finish both cancel the notification identified by notificationId.
 */
package services;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

import utils.Logger;

final class VideoUploadHandler extends JsonHttpResponseHandler {
    /**
     * Start of the current throttle window. It stays 0 until the first update, so the first
     * measured elapsed is huge and the second progress callback already refreshes the
     * notification.
     */
    long startTime;
    final Uri videoUri;
    final Uri thumbUri;
    final String chatJid;
    final String messageId;
    final String senderName;
    final String caption;
    final int notificationId;
    long elapsed = 0;

    VideoUploadHandler(Uri vUri, Uri tUri, String chatJid, String msgId, String senderName, String caption, int notificationId) {
        this.videoUri = vUri;
        this.thumbUri = tUri;
        this.chatJid = chatJid;
        this.messageId = msgId;
        this.senderName = senderName;
        this.caption = caption;
        this.notificationId = notificationId;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE VIDEO FAILED");
        CallOverlayViewService.notificationManager.cancel(notificationId);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject fileResponse) {
        Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE VIDEO SUCCESS");
        Logger.logInfo("CallOverlayViewService", "UPLOAD AND SHARE VIDEO RESPONSE: " + fileResponse.toString());
        try {
            // A response without fileId throws here, the exception is printed, and no thumbnail
            // upload follows.
            String ftoken = fileResponse.getString("fileId");
            CallOverlayViewService.uploadVideoThumb(videoUri, thumbUri, chatJid, messageId, ftoken, senderName, caption);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress(final long current, final long total) {
        super.onProgress(current, total);
        // Example: after a reset, callbacks at 100, 400 and 700 ms set elapsed to 100, 400 and
        // 700. The next callback sees 700 > 600 and posts an update.
        if (elapsed > 600) {
            // The notification is updated on the main looper, and the window is reset there too.
            // Callbacks that arrive before the runnable runs still see elapsed above 600.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    CallOverlayViewService.notificationBuilder.setProgress((int) total, (int) current, false);
                    CallOverlayViewService.notificationManager.notify(notificationId, CallOverlayViewService.notificationBuilder.build());

                    startTime = System.currentTimeMillis();
                    elapsed = 0;
                }
            };
            mainHandler.post(myRunnable);

        } else {
            elapsed = new Date().getTime() - startTime;
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        CallOverlayViewService.notificationManager.cancel(notificationId);
    }
}
