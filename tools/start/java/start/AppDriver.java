package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.InAppBillingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in its host as Android would: starts the launcher activity, then every activity and
 * service the app starts, hands results back, and lets a user tap, type and go back. Used by the
 * start command (StartApp) and by the tests.
 */
public class AppDriver {

    public final Application app = RuntimeEnvironment.getApplication();

    private final Deque<Entry> stack = new ArrayDeque<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final java.util.Set<String> listed = new java.util.HashSet<>();
    private final java.util.Set<Class<?>> bound = new java.util.HashSet<>();
    private final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
    private final List<String> external = new ArrayList<>();
    private Toast lastToast;
    private Dialog lastToastDialog;
    private Intent lastExternal;
    private int shots;

    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity caller;
        int requestCode = -1;
        Intent intent;
    }

    public AppDriver() {
        // Frames come as the clock goes, as on a phone, so that an endless animation leaves the looper idle between them.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        Intent bind = new Intent(InAppBillingService.ACTION_BIND).setPackage(InAppBillingService.PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(InAppBillingService.PACKAGE, InAppBillingService.class.getName()), InAppBillingService.binder);
    }

    /** Starts the app as the launcher does and lets it settle. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app.getPackageName(), info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(main, null, -1);
        settle(1500);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** The latest request to another app, with its extras (the camera's EXTRA_OUTPUT ...). */
    public Intent lastExternal() {
        return lastExternal;
    }

    /** Activities the app asked for that belong to other apps (dialer, store, mail ...). */
    public List<String> external() {
        return external;
    }

    /** Runs the main looper for about the given time (real and virtual), following what the app starts. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis() - 20;
        do {
            // a started service is created before the looper runs on, as its message comes first on a phone
            startServices();
            // the clock goes on at least as fast as the time that passed
            long now = System.currentTimeMillis();
            idle(Math.max(20, now - last));
            last = now;
            follow();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        idle(0);
        follow();
    }

    /**
     * Runs the main looper for the time given, or until idle (0). Robolectric gives a receiver one
     * pending result for all the ordered broadcasts queued to it at once (the SIP layer's call
     * states) and throws on the second finish, after the receiver has run: that throw is passed over.
     */
    private static void idle(long millis) {
        while (true) {
            try {
                if (millis > 0) {
                    ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
                } else {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                return;
            } catch (IllegalStateException e) {
                if (!"Broadcast already finished".equals(e.getMessage())) {
                    throw e;
                }
            }
        }
    }

    /** Runs a lifecycle step, which idles the main looper after it: see idle(). */
    private static void lifecycle(Runnable step) {
        try {
            step.run();
        } catch (IllegalStateException e) {
            if (!"Broadcast already finished".equals(e.getMessage())) {
                throw e;
            }
            idle(0);
        }
    }

    /** Settles until the condition holds or the time is up; returns whether it held. */
    public boolean settleUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        boolean held;
        while (!(held = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            settle(100);
        }
        return held;
    }

    private void follow() {
        for (int round = 0; round < 20; round++) {
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                Activity caller = top();
                int requestCode = -1;
                if (caller != null) {
                    ShadowActivity.IntentForResult forResult = shadowOf(caller).peekNextStartedActivityForResult();
                    if (forResult != null && forResult.intent.filterEquals(next)) {
                        requestCode = shadowOf(caller).getNextStartedActivityForResult().requestCode;
                    }
                }
                start(next, caller, requestCode);
                changed = true;
            }
            changed |= startServices();
            changed |= stopServices();
            if (!stack.isEmpty() && top().isFinishing()) {
                Entry done = stack.pop();
                done.controller.pause().stop().destroy();
                if (done.caller != null && done.requestCode >= 0 && !done.caller.isDestroyed()) {
                    shadowOf(done.caller).receiveResult(done.intent, shadowOf(done.controller.get()).getResultCode(),
                            shadowOf(done.controller.get()).getResultIntent());
                }
                if (!stack.isEmpty()) {
                    stack.peek().controller.restart().resume();
                }
                changed = true;
            }
            if (!changed) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Activity caller, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            if (android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
                // The system's page for drawing over other apps: the user turns it on and comes back.
                org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
            }
            external.add(intent.toString());
            lastExternal = intent;
            System.out.println("[start] outside the app: " + intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + component.getClassName(), e);
        }
        Entry cleared = null;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.pop().controller.pause().stop().destroy();
            }
        } else if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0
                || "intent.my.action".equals(intent.getAction())) {
            for (Entry entry : stack) {
                if (entry.controller.get().getClass() == type) {
                    if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) == 0
                            && !"intent.my.action".equals(intent.getAction()) && stack.peek() != entry) {
                        break; // single top reuses it only when it is on top
                    }
                    boolean revealed = stack.peek() != entry;
                    while (stack.peek() != entry) {
                        stack.pop().controller.pause().stop().destroy();
                    }
                    if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) == Intent.FLAG_ACTIVITY_CLEAR_TOP
                            && launchMode(component) == ActivityInfo.LAUNCH_MULTIPLE) {
                        cleared = entry; // Android finishes it too and creates a new one with the intent
                        break;
                    }
                    entry.controller.newIntent(intent);
                    if (revealed) {
                        entry.controller.restart().resume();
                    }
                    return;
                }
            }
        }
        Entry previous = stack.peek();
        if (previous != null) {
            lifecycle(previous.controller::pause);
        }
        Entry entry = new Entry();
        entry.caller = caller;
        entry.requestCode = requestCode;
        entry.intent = intent;
        entry.controller = Robolectric.buildActivity(type, intent);
        stack.push(entry);
        lifecycle(entry.controller::setup);
        idle(20); // its first frame, which a phone draws as the next activity's start goes through the system
        if (previous != null) {
            lifecycle(previous.controller::stop);
        }
        if (cleared != null) {
            stack.remove(cleared);
            lifecycle(cleared.controller::destroy);
        }
        System.out.println("[start] " + type.getSimpleName());
    }

    private int launchMode(ComponentName component) {
        try {
            return app.getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean startServices() {
        boolean started = false;
        for (Map.Entry<Intent, ServiceConnection> bind : ShadowAppServices.take(app)) {
            bind(bind.getKey(), bind.getValue());
            started = true;
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
            started = true;
        }
        return started;
    }

    private void startService(Intent intent) {
        try {
            ServiceController<? extends Service> started = instance(intent).withIntent(intent);
            lifecycle(() -> started.startCommand(0, services.size()));
        } catch (Exception e) {
            System.out.println("[start] service " + intent + ": " + e);
        }
    }

    /** The one instance of the service, created if none runs: its binds and its starts reach it, as on Android. */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> instance(Intent intent) {
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            listRunning(type);
            controller = Robolectric.buildService(type, intent);
            services.put(type, controller);
            lifecycle(controller::create);
        }
        return controller;
    }

    /**
     * Carries out a bind to one of the app's own services (ShadowAppServices) as Android does, once
     * the caller has gone on: the service is created if none runs, onBind is called once for each
     * intent, and its binder reaches the connection. A bound service stays when it is stopped.
     */
    private void bind(Intent intent, ServiceConnection connection) {
        Service service = instance(intent).get();
        bound.add(service.getClass());
        IBinder binder = binders.computeIfAbsent(new Intent.FilterComparison(intent), key -> service.onBind(intent));
        connection.onServiceConnected(intent.getComponent(), binder);
    }

    /** The user removes the app's task in the recent apps: each started service hears onTaskRemoved, then close(). */
    public void removeTask() {
        Intent root = stack.isEmpty() ? null : stack.peekLast().intent;
        for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) {
            service.get().onTaskRemoved(root);
        }
        close();
    }

    /** Whether the app has started this service (it has run in the host since). */
    public boolean started(Class<? extends Service> type) {
        return services.containsKey(type);
    }

    /**
     * Destroys the started services that were stopped (stopService, stopSelf) and are not bound, as
     * Android does, and lists the others as running.
     */
    private boolean stopServices() {
        boolean changed = false;
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            for (Class<?> type : new ArrayList<>(services.keySet())) {
                if (stopped.getComponent() != null && type.getName().equals(stopped.getComponent().getClassName()) && !bound.contains(type)) {
                    services.remove(type).destroy();
                    changed = true;
                }
            }
        }
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(type).get()).isStoppedBySelf() && !bound.contains(type)) {
                services.remove(type).destroy();
                changed = true;
            }
        }
        listRunning(null);
        return changed;
    }

    /**
     * Lists the started services, and the one starting, as running (ActivityManager.getRunningServices);
     * the entries that this driver did not start are kept.
     */
    private void listRunning(Class<?> starting) {
        android.app.ActivityManager manager = (android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (android.app.ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (!listed.contains(info.service.getClassName())) {
                running.add(info);
            }
        }
        listed.clear();
        List<Class<?>> types = new ArrayList<>(services.keySet());
        if (starting != null) {
            types.add(starting);
        }
        for (Class<?> type : types) {
            android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, type);
            info.started = true;
            running.add(info);
            listed.add(type.getName());
        }
        shadowOf(manager).setServices(running);
    }

    /**
     * The app's windows that show, topmost first: those it draws over other apps (the call screen),
     * as the window manager holds them, then screen().
     */
    public List<View> windows() {
        List<View> windows = new ArrayList<>();
        List<View> held = org.robolectric.util.ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
        for (View view : new ArrayList<>(held)) {
            if (view.isShown() && ((WindowManager.LayoutParams) view.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                windows.add(0, view);
            }
        }
        if (screen() != null) {
            windows.add(screen());
        }
        return windows;
    }

    /** The showing dialog's window, or the top activity's; null when the app shows neither. */
    public View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top() == null ? null : top().getWindow().getDecorView();
    }

    /**
     * A view by resource id name, or else by its visible text, in the windows topmost first; "ID N"
     * is the Nth shown view of that id (e.g. the lock of a list's second row).
     */
    public View find(String target) {
        int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
        List<View> windows = windows();
        if (top() != null) {
            windows.add(top().getWindow().getDecorView());
        }
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(\\w+) (\\d+)").matcher(target);
        int nthId = nth.matches() ? app.getResources().getIdentifier(nth.group(1), "id", app.getPackageName()) : 0;
        if (nthId != 0) {
            List<View> all = new ArrayList<>();
            for (View root : windows) {
                collectShown(root, nthId, all);
            }
            int n = Integer.parseInt(nth.group(2));
            return n >= 1 && n <= all.size() ? all.get(n - 1) : null;
        }
        for (View root : windows) {
            View view = id == 0 ? null : root.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        // a text on the screen first (not on a page of a pager that is out of sight), then anywhere shown
        for (boolean onScreen : new boolean[] {true, false}) {
            for (View root : windows) {
                View view = findText(root, target, onScreen);
                if (view != null) {
                    return view;
                }
            }
        }
        return null;
    }

    private static void collectShown(View view, int id, List<View> out) {
        if (view.getId() == id && view.isShown()) {
            out.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectShown(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    private static View findText(View view, String text, boolean onScreen) {
        if (view instanceof TextView && view.isShown() && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())
                && (!onScreen || view.getGlobalVisibleRect(new android.graphics.Rect()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text, onScreen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void tap(String target) {
        View view = find(target);
        if (view == null) {
            throw new IllegalArgumentException("nothing to tap: " + target);
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View && !(view instanceof android.widget.Button)) {
            View parent = (View) view.getParent();
            if (parent instanceof android.widget.AdapterView) {
                break;
            }
            view = parent;
        }
        if (view.getParent() instanceof android.widget.AdapterView && !view.hasOnClickListeners()) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle(800);
    }

    /** Swipes the view (by id or text) to the right, as a finger does (the incoming-call buttons). */
    public void swipe(String target) {
        View view = find(target);
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, 200, 10, 0));
        settle(300);
    }

    /** Long-presses the list row that holds the view (by id or text), as a long touch does. */
    public void longTap(String target) {
        View view = find(target);
        while (view != null && !(view.getParent() instanceof android.widget.AdapterView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new IllegalArgumentException("no list row to long-press: " + target);
        }
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
        settle(800);
    }

    public void type(String target, String text) {
        View view = find(target);
        if (!(view instanceof EditText)) {
            throw new IllegalArgumentException("no text field: " + target);
        }
        ((EditText) view).setText(text);
        settle(300);
    }

    /** Picks the row of a spinner or list that shows the given text, as a user does in its drop-down. */
    public void select(String target, String text) {
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) find(target);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), text)) {
                list.setSelection(i);
                settle(300);
                return;
            }
        }
        throw new IllegalArgumentException("no row " + text + " in " + target);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The user leaves the app and removes it from the recent apps: every activity ends, none resumes. */
    public void close() {
        while (!stack.isEmpty()) {
            stack.pop().controller.pause().stop().destroy();
        }
        settle(300);
    }

    /** The texts of the latest dialog, also when it has closed already (the app's own toasts are dialogs that close themselves). */
    public String lastDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        if (dialog != null) {
            collectAll(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void collectAll(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            out.append(((TextView) view).getText().toString().trim()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectAll(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The user allows, in the system's dialog, the permissions the top activity asked for last. */
    public void allowPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle(800);
    }

    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
        settle(800);
    }

    /**
     * Another app (a picker, the camera ...) that the top activity started for a result with this
     * action answers it, as the user leaves that app.
     */
    public void answer(String action, int resultCode, Intent data) {
        shadowOf(top()).receiveResult(new Intent(action), resultCode, data);
        settle(300);
    }

    /** The phone's network goes up (Wi-Fi) or down, with the broadcast Android sends. */
    public void network(boolean up) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                up ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, up ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
        android.net.NetworkInfo mobile = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.DISCONNECTED);
        org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        org.robolectric.util.ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(up ? wifi : null);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        settle(300);
    }

    /** The user dials a number with the phone's own dialer (NEW_OUTGOING_CALL); returns the number the phone then calls, or null. */
    public String dialOut(String number) {
        String[] dialled = {null};
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        app.sendOrderedBroadcast(call, null, new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                dialled[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        settle(800);
        return dialled[0];
    }

    /** Delivers a text message to the app as the phone does (SMS_RECEIVED with a deliver PDU). */
    public void receiveSms(String from, String body) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {deliverPdu(from, body)});
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        settle(1000);
    }

    static byte[] deliverPdu(String from, String body) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(0x04);
        String digits = from.replaceAll("\\D", "");
        pdu.write(digits.length());
        pdu.write(0x91);
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | low);
        }
        pdu.write(0);
        pdu.write(0);
        for (int i = 0; i < 7; i++) {
            pdu.write(i == 6 ? 0 : 0x11);
        }
        pdu.write(body.length());
        int bits = 0;
        int buffer = 0;
        for (char c : body.toCharArray()) {
            buffer |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(buffer & 0xFF);
                buffer >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(buffer & 0xFF);
        }
        return pdu.toByteArray();
    }

    /** The visible texts of the windows, one a line, with the latest toast (a Toast, or the app's own that closed already). */
    public String texts() {
        StringBuilder out = new StringBuilder();
        for (View window : windows()) {
            collect(window, out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastToastDialog && !dialog.isShowing() && dialog.findViewById(com.quatelin.R.id.tvToastText) != null) {
            lastToastDialog = dialog;
            out.append("[toast] ").append(((TextView) dialog.findViewById(com.quatelin.R.id.tvToastText)).getText()).append('\n');
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            String text = ShadowToast.getTextOfLatestToast();
            if (text == null && toast.getView() != null) {
                StringBuilder custom = new StringBuilder();
                collectAll(toast.getView(), custom);
                text = custom.toString().trim();
            }
            out.append("[toast] ").append(text).append('\n');
        }
        for (android.app.Notification n : notifications()) {
            out.append("[notification] ").append(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)).append(": ")
                    .append(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                out.append(i == 0 ? " [" : ", ").append(n.actions[i].title).append(i == n.actions.length - 1 ? "]" : "");
            }
            out.append('\n');
        }
        return out.toString();
    }

    /** The notifications the app posted and that are still shown, the latest first. */
    public List<android.app.Notification> notifications() {
        List<android.app.Notification> all = new ArrayList<>(shadowOf(notificationManager()).getAllNotifications());
        all.sort((a, b) -> Long.compare(b.when, a.when));
        return all;
    }

    /**
     * The user taps the latest notification, or its action of that title (e.g. Reply), in the
     * notification shade; one that cancels itself on a tap is then gone, as the system does.
     */
    public void tapNotification(String action) throws android.app.PendingIntent.CanceledException {
        android.app.Notification n = notifications().get(0);
        android.app.PendingIntent intent = action == null ? n.contentIntent : null;
        for (int i = 0; action != null && n.actions != null && i < n.actions.length; i++) {
            intent = n.actions[i].title.toString().equals(action) ? n.actions[i].actionIntent : intent;
        }
        if (intent == null) {
            throw new IllegalArgumentException("no action " + action);
        }
        if ((n.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
            for (android.service.notification.StatusBarNotification shown : notificationManager().getActiveNotifications()) {
                if (shown.getNotification() == n) {
                    notificationManager().cancel(shown.getTag(), shown.getId());
                }
            }
        }
        intent.send();
        settle(1000);
    }

    private android.app.NotificationManager notificationManager() {
        return (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = view instanceof EditText && ((EditText) view).getText().length() == 0
                    ? ((EditText) view).getHint() : ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
                out.append(name.isEmpty() ? "" : name + ": ").append(text.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Saves a picture of the screen (PNG) and its visible texts beside it; returns the texts. */
    public String shot(File dir) throws Exception {
        dir.mkdirs();
        // with no activity of the app left, the phone's home screen (white) shows beneath the app's other windows
        String name = String.format("%03d-%s", ++shots, top() == null ? "Home" : top().getClass().getSimpleName());
        View activityRoot = top() == null ? null : top().getWindow().getDecorView();
        int width = 480;
        int height = 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (activityRoot != null) {
            draw(activityRoot, canvas, width, height);
        }
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (windows.get(i) == activityRoot) {
                continue;
            }
            if (windows.get(i) == screen()) {
                canvas.drawColor(0x80000000);
            }
            draw(windows.get(i), canvas, width, height);
        }
        try (FileOutputStream png = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        String texts = texts();
        try (PrintWriter txt = new PrintWriter(new File(dir, name + ".txt"), StandardCharsets.UTF_8.name())) {
            txt.print(texts);
        }
        return texts;
    }

    private static void draw(View root, Canvas canvas, int width, int height) {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, width, Math.min(height, Math.max(root.getMeasuredHeight(), 1)));
        WindowManager.LayoutParams params = root.getLayoutParams() instanceof WindowManager.LayoutParams ? (WindowManager.LayoutParams) root.getLayoutParams() : null;
        int top = root.getMeasuredHeight() < height ? (height - root.getMeasuredHeight()) / 2 : 0;
        if (params != null && (params.gravity & android.view.Gravity.VERTICAL_GRAVITY_MASK) == android.view.Gravity.TOP) {
            top = params.y;
        }
        canvas.save();
        canvas.translate(0, params != null && params.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? top : 0);
        root.draw(canvas);
        canvas.restore();
    }
}
