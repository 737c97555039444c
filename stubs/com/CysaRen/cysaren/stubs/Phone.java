/*
 * Stand-in for the phone that hosts the app: the part of Android that a test host lacks. It creates
 * the app's services and hands their binders to bindService, starts and stops the services the app
 * starts, launches the activities the app starts and hands back their results, answers the system
 * screens the app asks for (Bluetooth enable: granted, as a user would), and runs the main looper in
 * step with real time while the app's timers and threads run; its clock reads today's date. Its SD card
 * is mounted and its display draws the top screen and its dialogs when they change; it can be turned.
 */
package com.CysaRen.cysaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.CysaRen.cysaren.BehindService;
import com.CysaRen.cysaren.ConnectService;
import com.CysaRen.cysaren.UartHandleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents for other apps (a browser, say), kept for a run to read. */
    public final List<Intent> external = new ArrayList<>();
    /** The phone's SMS store (content://sms), empty at first. */
    public final SmsInbox sms = SmsInbox.register();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<ActivityController<? extends Activity>, IntentForResult> requests = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Screens of these classes are not launched: their intents are kept in held, and the top activity
     * pauses and resumes as if the user opened the screen and came straight back.
     */
    public final Set<Class<? extends Activity>> hold = new HashSet<>();
    public final List<Intent> held = new ArrayList<>();
    private static Phone last;
    private final Set<View> drawn = Collections.newSetFromMap(new IdentityHashMap<>());
    private Bitmap frame;

    public Phone() {
        // Its clock reads today's date and time, as a phone's does; it runs at the pace it did.
        // Set first, while the main looper is empty, so nothing queued becomes due at once.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The previous phone's app process ends: its UART timer stops and no device is around.
        if (last != null) {
            ReflectionHelpers.callInstanceMethod(last.service(UartHandleService.class), "stopUartTask");
            // Its screens end with it, newest first, so their timers stop too; what they start or
            // stop on the way out is no concern of the new process.
            for (int i = last.stack.size() - 1; i >= 0; i--) {
                try {
                    last.stack.get(i).pause().stop().destroy();
                } catch (RuntimeException e) {
                    // what the old process registered (receivers, bindings) is gone already
                }
            }
            while (shadowOf(app).getNextStoppedService() != null || shadowOf(app).getNextStartedService() != null
                    || shadowOf(app).getNextStartedActivityForResult() != null) {
                // dropped
            }
        }
        last = this;
        Device.reset();
        Sound.reset();
        // A new phone runs a new app process: the app's singletons start empty.
        for (String f : new String[] {"DataManager.mDataManager", "DBAdapter.mDBAdapter",
                "RecordUploaded.instance", "WarningDialog.mPreDialog", "WarningDialog.sp"}) {
            String[] cf = f.split("\\.");
            try {
                ReflectionHelpers.setStaticField(Class.forName("com.CysaRen.cysaren." + cf[0]), cf[1], null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN", "android.permission.READ_SMS");
        new File(Environment.getDataDirectory(), "data/" + app.getPackageName()).mkdirs();
        // The phone's SD card is in and mounted: the app keeps its records there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Its own card, not the previous phone's, which a thread left over from that process may have looked up last.
        ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bindable(ConnectService.class);
        bindable(UartHandleService.class);
    }

    private void bindable(Class<? extends Service> cls) {
        ServiceController<? extends Service> sc = Robolectric.buildService(cls).create();
        services.put(cls.getName(), sc);
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                sc.get().onBind(intent));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> sc = services.get(cls.getName());
        return sc == null ? null : (T) sc.get();
    }

    /** Starts an activity as the launcher or the app would, and runs until it settles. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        open(new IntentForResult(intent, -1));
        run(200);
        return (T) top();
    }

    public <T extends Activity> T launch(Class<T> cls) {
        return launch(new Intent(app, cls));
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The open activities, the oldest first. */
    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) {
            list.add(c.get());
        }
        return list;
    }

    private void open(IntentForResult request) {
        Intent intent = request.intent;
        if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            // The user grants it: the radio comes on and the caller gets RESULT_OK.
            Bluetooth.setEnabled(true);
            shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, null);
            return;
        }
        ComponentName cn = intent.getComponent();
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            external.add(intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (hold.contains(cls)) {
            held.add(intent);
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause().stop().restart().resume();
            }
            return;
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        requests.put(c, request);
        c.setup();
    }

    /** Turns the phone: the top screen is made again for the other orientation, as Android does. */
    public void rotate() {
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        stack.get(stack.size() - 1).configurationChange(config);
        step();
    }

    /** One turn of the phone: due main-looper work, then what the app started, stopped or finished. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        draw();
        Intent s;
        while ((s = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> sc = services.get(s.getComponent().getClassName());
            if (sc == null) {
                sc = Robolectric.buildService(serviceClass(s), s).create();
                services.put(s.getComponent().getClassName(), sc);
            }
            sc.withIntent(s).startCommand(0, 1);
        }
        while ((s = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> sc = services.get(s.getComponent().getClassName());
            if (sc != null && sc.get() instanceof BehindService) {
                services.remove(s.getComponent().getClassName()).destroy();
            }
        }
        IntentForResult r;
        while ((r = shadowOf(app).getNextStartedActivityForResult()) != null) {
            open(r);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            IntentForResult request = requests.remove(c);
            c.pause().stop().destroy();
            if (wasTop && !stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                if (request.requestCode >= 0) {
                    shadowOf(below.get()).receiveResult(request.intent,
                            shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                }
                below.restart().resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        draw();
    }

    /** The display: draws the top activity's window and its dialogs when first shown or changed. */
    private void draw() {
        for (View v : windows()) {
            if (v.getWidth() > 0 && v.getHeight() > 0 && (v.isDirty() || drawn.add(v))) {
                if (frame == null || frame.getWidth() != v.getWidth() || frame.getHeight() != v.getHeight()) {
                    frame = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                }
                v.draw(new Canvas(frame));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent s) {
        try {
            return (Class<? extends Service>) Class.forName(s.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the phone for ms of real time, the main looper's clock keeping pace. */
    public void run(long ms) {
        until(() -> false, ms);
    }

    /** Runs the phone until cond holds or ms of real time pass; tells which. */
    public boolean until(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        long ticked = System.currentTimeMillis();
        while (true) {
            step();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // The main looper's clock moves on as far as real time did.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(now - ticked, TimeUnit.MILLISECONDS);
            ticked = now;
        }
    }

    /** The dialogs that are showing over the top activity, the newest last. */
    public List<Dialog> dialogs() {
        List<Dialog> list = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (d.isShowing() && (!(c instanceof Activity) || c == top())) {
                list.add(d);
            }
        }
        return list;
    }

    /** What the user reads: the visible texts of the top activity, then of each open dialog. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        List<View> windows = windows();
        for (int i = 0; i < windows.size(); i++) {
            if (i > 0 || top() == null) {
                sb.append("| ");
            }
            texts(windows.get(i), sb);
        }
        return sb.toString();
    }

    /** The windows on the display: the top activity's, then each open dialog's, the newest last. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        if (top() != null) {
            windows.add(top().getWindow().getDecorView());
        }
        for (Dialog d : dialogs()) {
            windows.add(d.getWindow().getDecorView());
        }
        return windows;
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), sb);
            }
        }
    }

    /** Clicks the visible view that shows text, in the newest dialog first, then the top activity. */
    public void click(String text) {
        View v = locate(text);
        View item = v;
        while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        if (item.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) item.getParent();
            int pos = list.getPositionForView(item);
            list.performItemClick(item, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
        step();
    }

    /**
     * Long-presses the visible view that shows text, in the newest dialog first: a row in a list gets
     * its item long click and then, unless that handled it, the list's context menu (a dialog).
     */
    public void longClick(String text) {
        View v = locate(text);
        while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView) && !v.isLongClickable()) {
            v = (View) v.getParent();
        }
        v.performLongClick();
        step();
    }

    /** The visible view that shows text, in the newest dialog first, then the top activity. */
    private View locate(String text) {
        View v = null;
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0 && v == null; i--) {
            v = find(windows.get(i), text);
        }
        if (v == null) {
            throw new AssertionError("nothing reads \"" + text + "\" on:\n" + screen());
        }
        return v;
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
