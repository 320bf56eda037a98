/*
 * Reports an unread count to a launcher by inserting one row into its notifier content provider.
 * The row's tag joins the target package and activity class name supplied by BaseBadge.
 */
package e.a.badge.tesla;

import android.content.ContentValues;
import android.net.Uri;

import e.a.badge.BadgeException;
import e.a.badge.BaseBadge;

import java.util.Arrays;
import java.util.List;

/**
 * Writes the unread count to the Tesla notifier content provider.
 */
public class TeslaLauncherBadge extends BaseBadge {

    protected TeslaLauncherBadge() {
        super(null);
    }

	@Override
	public List<String> getTargetPackages() {
		return Arrays.asList("com.teslacoilsw.launcher");
	}

	@Override
	protected void setBadgeCount(int count) throws BadgeException {
		// An IllegalArgumentException from the insert is dropped, so the count is silently not
		// applied. Any other exception is rethrown as BadgeException, carrying only its message.
		try {
		    ContentValues contentValues = new ContentValues();
		    contentValues.put("tag", getTargetPackage() + "/" + getActivityClassName());
		    contentValues.put("count", count);

		    context.getContentResolver().insert(Uri.parse("content://com.teslacoilsw.notifier/unread_count"), contentValues);
		} catch (IllegalArgumentException ignored) {
		} catch (Exception e) {
		    throw new BadgeException(e.getMessage());
		}
	}
}
