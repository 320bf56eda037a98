/*
 * Runnable that UploadCallback posts to the main thread: it pushes byte counts into
 * IncomingCallActivitym.listAdapter, re-posts that object's build() result as the upload
 * notification, and restarts the owner's throttle timer.
 */
package com.quatelin.call;

class ProgressUpdater implements Runnable
{
	final UploadCallback owner;
	final long total;
	final long progress;
	
	ProgressUpdater(UploadCallback owner, long total, long progress)
	{
		this.owner = owner;
		this.total = total;
		this.progress = progress;
	}	
	@Override
	public void run()
	{
		// The arguments are the maximum, the current value and false for a determinate progress
		// bar.
		IncomingCallActivitym.listAdapter.setProgress((int)total, (int)progress, false);
		IncomingCallActivitym.notificationManager.notify(owner.notificationId, IncomingCallActivitym.listAdapter.build());	
		owner.startTime = System.currentTimeMillis();
		owner.elapsed = 0;
	}
}
