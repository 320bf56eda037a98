/*
 * Resolves the package of the default home activity, then tries each BaseBadge class in BADGES in
 * order. It builds each one through its no-argument constructor and keeps the first whose target
 * packages include that launcher. setCount forwards to the kept badge, or does nothing.
 */
package e.a.badge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import e.a.badge.tesla.TeslaLauncherBadge;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

import utils.Logger;

/**
 * Sets the unread count on the app's icon, through the badge of the home launcher in use; with a
 * launcher that has no badge the count is dropped.
 */
public final class LauncherBadge {

    /**
     * The registry of supported launchers; each class needs a no-argument constructor, which may
     * be private.
     */
    private static final List<Class<? extends BaseBadge>> BADGES = Arrays.<Class<? extends BaseBadge>>asList(TeslaLauncherBadge.class);

    private final BaseBadge badge;

    private LauncherBadge(BaseBadge badge) {
        this.badge = badge;
    }

    public static LauncherBadge with(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        String launcher = info == null || info.activityInfo == null ? "" : info.activityInfo.packageName;
        for (Class<? extends BaseBadge> type : BADGES) {
            try {
                Constructor<? extends BaseBadge> constructor = type.getDeclaredConstructor();
                // Lets a private constructor be called.
                constructor.setAccessible(true);
                BaseBadge badge = constructor.newInstance();
                if (badge.getTargetPackages().contains(launcher)) {
                    // Set after construction, since the constructor takes no Context; the
                    // application context is used instead of the caller's.
                    badge.context = context.getApplicationContext();
                    return new LauncherBadge(badge);
                }
            } catch (Exception e) {
                // A badge that fails to build or answer is logged, and the next one is tried.
                Logger.logWarning("Badge", "badge " + type.getSimpleName() + ": " + e);
            }
        }
        // With no match, the badge is null and setCount returns at once.
        return new LauncherBadge(null);
    }

    public void setCount(int count) {
        if (badge == null) {
            return;
        }
        try {
            badge.setBadgeCount(count);
        } catch (BadgeException e) {
            // A failure is logged, not thrown, so callers need no error handling.
            Logger.logWarning("Badge", "setBadgeCount(" + count + "): " + e.getMessage());
        }
    }
}
