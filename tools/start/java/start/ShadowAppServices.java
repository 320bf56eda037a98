package start;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's bindService, for the start command and the tests (robolectric.properties): a bind to one
 * of the app's own services waits for the app's driver, which hands it the one instance that the
 * service's starts reach too (AppDriver.bind), as on Android. Other binds (the billing stand-in's) go
 * on to Robolectric as before.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowAppServices extends ShadowContextImpl {

    private static final List<Map.Entry<Intent, ServiceConnection>> binds = new ArrayList<>();
    private static Context binding;

    @RealObject
    private Context context;

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(context.getPackageName())) {
            return super.bindService(intent, connection, flags);
        }
        // the binds of an app that ran earlier in this host went with it
        if (context.getApplicationContext() != binding) {
            binds.clear();
            binding = context.getApplicationContext();
        }
        binds.add(new AbstractMap.SimpleEntry<>(intent, connection));
        return true;
    }

    /** The binds to its own services that the app has made since the last call. */
    static List<Map.Entry<Intent, ServiceConnection>> take(Context app) {
        List<Map.Entry<Intent, ServiceConnection>> taken = new ArrayList<>(app == binding ? binds : Collections.emptyList());
        binds.clear();
        return taken;
    }
}
