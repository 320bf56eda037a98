/*
 * Posted to the main thread by ShareVideoResponseHandler.onProgress, it shows the upload progress
 * in the shared notification and restarts the handler's throttle timer.
 */
package com.quatelin.chat;

class ProgressUpdater implements Runnable {
    final long total;
    final long done;
    
    final ShareVideoResponseHandler outer;
 
    ProgressUpdater(ShareVideoResponseHandler outer, long total, long done) {
    	this.outer = outer; 
        this.total = total;
        this.done = done;
    }        

    @Override
    public void run() { 
    	ChatActivity.notificationBuilder.setProgress((int) total, (int) done, false);
    	ChatActivity.notificationManager.notify(outer.notificationId, ChatActivity.notificationBuilder.build());
    	// Resetting these makes onProgress wait another 600 ms before posting again.
    	outer.startTime = System.currentTimeMillis();
    	outer.elapsedTime = 0L;
    }        
}
