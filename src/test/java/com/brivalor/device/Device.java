package com.brivalor.device;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device part of the start command and of the tests: it does what a phone would do for the app under
 * Robolectric, and no more. It idles the main looper, runs the services that the app starts or stops, hands
 * started activities on (the app's own ones are built, others are printed), and fires due AlarmManager alarms
 * as the clock advances.
 */
public final class Device {
    private static StandInServer sServer;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final List<Intent> mHandedOn = new ArrayList<>();

    public Device() {
        // The package manager answers with the app's own icon, as a phone's does.
        shadowOf(mApp.getPackageManager()).setApplicationIcon(mApp.getPackageName(),
                mApp.getApplicationInfo().loadIcon(mApp.getPackageManager()));
    }

    /** Starts the stand-in server once for this JVM, on the sample data in stubs/data. */
    public static synchronized void startServer() {
        if (sServer == null) {
            try {
                sServer = StandInServer.start(new File(System.getProperty("standin.data", "stubs/data")));
            } catch (IOException e) {
                throw new IllegalStateException("The stand-in server does not start", e);
            }
        }
    }

    /** Starts the server, then launches the activity as the launcher would, and runs until the app is idle. */
    public static Device launch(Class<? extends Activity> activityClass, Intent intent) {
        startServer();
        Device device = new Device();
        intent.setComponent(new ComponentName(device.mApp, activityClass));
        device.mActivities.add(Robolectric.buildActivity(activityClass, intent).setup());
        device.idle();
        return device;
    }

    public Activity activity() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).get();
    }

    /** Intents the app started that no component of the app takes: they go to other apps. */
    public List<Intent> handedOn() {
        return mHandedOn;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = mServices.get(serviceClass.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the main looper and hands on started services, activities and finished ones until nothing is left. */
    public void idle() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!handOn())
                return;
        }
    }

    /** Lets the given time pass, in real time for the background threads and on the app's clock. */
    public void waitSeconds(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            idle();
            fireDueAlarms();
        }
    }

    /** Advances the app's clock alone (the alarm tests skip hours this way). */
    public void advanceClock(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        fireDueAlarms();
        idle();
    }

    private boolean handOn() {
        boolean acted = false;
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            startService(intent);
            acted = true;
        }
        while ((intent = shadowOf(mApp).getNextStoppedService()) != null) {
            stopService(intent.getComponent().getClassName());
            acted = true;
        }
        for (String name : new ArrayList<>(mServices.keySet())) {
            Service service = mServices.get(name).get();
            ShadowService shadow = shadowOf(service);
            if (shadow.isStoppedBySelf()) {
                stopService(name);
                acted = true;
            }
        }
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            startActivity(intent);
            acted = true;
        }
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mActivities.get(i);
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                mActivities.remove(i);
                if (i > 0 && i == mActivities.size())
                    mActivities.get(i - 1).resume();
                acted = true;
            }
        }
        return acted;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(mApp.getPackageName())) {
            mHandedOn.add(intent);
            return;
        }
        String name = component.getClassName();
        try {
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(name);
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass, intent).create()
                        .handleIntent().destroy();
                return;
            }
            ServiceController<? extends Service> controller = mServices.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass, intent).create();
                mServices.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            mHandedOn.add(intent);
        }
    }

    private void stopService(String name) {
        ServiceController<? extends Service> controller = mServices.remove(name);
        if (controller != null)
            controller.destroy();
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        ComponentName component = intent.resolveActivity(mApp.getPackageManager());
        if (component == null || !component.getPackageName().equals(mApp.getPackageName())) {
            mHandedOn.add(intent);
            return;
        }
        try {
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(component.getClassName());
            for (ActivityController<? extends Activity> controller : mActivities) {
                if (controller.get().getClass() == activityClass && !controller.get().isFinishing()) {
                    controller.newIntent(intent);
                    return;
                }
            }
            if (!mActivities.isEmpty())
                mActivities.get(mActivities.size() - 1).pause();
            intent.setComponent(component);
            mActivities.add(Robolectric.buildActivity(activityClass, intent).setup());
        } catch (ClassNotFoundException e) {
            mHandedOn.add(intent);
        }
    }

    private void fireDueAlarms() {
        AlarmManager alarmManager = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            boolean rtc = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            long now = rtc ? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now && alarm.operation != null) {
                alarmManager.cancel(alarm.operation);
                try {
                    alarm.operation.send();
                } catch (android.app.PendingIntent.CanceledException e) {
                    // A cancelled alarm has nothing left to do.
                }
            }
        }
    }

    /** The root views of every window, the activities' and the dialogs', bottom first. */
    @SuppressWarnings("unchecked")
    public static List<View> rootViews() {
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            Field views = globalClass.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(global));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a user sees, window by window. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        for (View root : rootViews())
            collectTexts(root, texts);
        return texts;
    }

    private static boolean isVisible(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!isVisible(view))
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectTexts(group.getChildAt(i), texts);
        }
    }

    /** Finds a visible view by its id name or its text, in the top window first. */
    public View find(String idOrText) {
        List<View> roots = rootViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = find(roots.get(i), idOrText);
            if (view != null)
                return view;
        }
        return null;
    }

    private View find(View view, String idOrText) {
        if (!isVisible(view))
            return null;
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                if (view.getResources().getResourceEntryName(view.getId()).equals(idOrText))
                    return view;
            } catch (android.content.res.Resources.NotFoundException e) {
                // A generated id has no name.
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(idOrText))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), idOrText);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Clicks a view as a finger would: the view itself, its clickable parent, or its row in a list. */
    public boolean click(String idOrText) {
        View view = find(idOrText);
        if (view == null)
            return false;
        View target = view;
        while (true) {
            ViewParent parent = target.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                break;
            }
            if (target.isClickable() || !(parent instanceof View)) {
                target.performClick();
                break;
            }
            target = (View) parent;
        }
        idle();
        return true;
    }

    public void back() {
        Activity activity = activity();
        if (activity != null)
            activity.onBackPressed();
        idle();
    }

    /** Draws the top window into a PNG file. */
    public void screenshot(File file) throws IOException {
        List<View> roots = rootViews();
        if (roots.isEmpty())
            return;
        View root = roots.get(roots.size() - 1);
        if (root.getWidth() == 0 || root.getHeight() == 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
