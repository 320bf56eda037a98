package e.a.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * A launcher's way of showing the app's unread count on its icon.
 */
public abstract class BaseBadge {

    protected Context context;

    protected BaseBadge(Context context) {
        this.context = context;
    }

    /** The launcher packages this badge works with. */
    public abstract List<String> getTargetPackages();

    protected abstract void setBadgeCount(int count) throws BadgeException;

    /** The package of the app whose icon carries the count. */
    protected String getTargetPackage() {
        return context.getPackageName();
    }

    /** The app's launcher activity, the icon the count belongs to. */
    protected String getActivityClassName() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(getTargetPackage());
        ComponentName component = intent == null ? null : intent.getComponent();
        return component == null ? "" : component.getClassName();
    }
}
