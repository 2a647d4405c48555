/*
 * Drives the app under Robolectric the way a phone would, for the start command and for tests.
 * Creating a Device ends the previous one's activities and services, clears static app state, and
 * sets up location, permissions, storage and share targets. launch then builds the first activity
 * and calls idle, which alternates main-looper idling with handOn until a pass does nothing.
 * handOn runs started and stopped services, sends network locations, does web and video work,
 * builds started activities and retires finishing ones. waitSeconds and advanceClock move time and
 * fire due alarms between idles, while find, click, tap, swipe, back and screenshot act on windows
 * read from the framework's root-view list.
 */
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
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device part of the start command and of the tests: it does what a phone would do for the app under
 * Robolectric, and no more. It idles the main looper, runs the services that the app starts or stops, hands
 * started activities on (the app's own ones are built, others are printed), and fires due AlarmManager alarms
 * as the clock advances.
 */
public final class Device {
    /**
     * The server this sandbox started; server() drops the reference once the shared system
     * property no longer holds this sandbox's stop action.
     */
    private static StandInServer sServer;
    /** Stops sServer; kept in the system properties, which every Robolectric sandbox of the JVM shares. */
    private static Runnable sServerStop;
    /**
     * Key under which the current server's stop Runnable is stored in the system properties; the
     * value is an object, so it is read with get rather than getProperty.
     */
    private static final String SERVER_STOP_KEY = "standin.server.stop";

    /**
     * The application Robolectric built; every component is judged as the app's own or handed on
     * by comparing its package with this one's package name.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The activity stack, bottom first: the last element is the top activity that activity(),
     * topRoot and back act on.
     */
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    /**
     * Running services other than IntentServices, keyed by class name: at most one controller per
     * class, so a repeated start reuses it.
     */
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    /** The last start id given to each running service: stopSelf(id) stops it only for that id. */
    private final Map<String, Integer> mStartIds = new HashMap<>();
    /**
     * Backs handedOn(): intents whose component lies outside the app's package, resolves to
     * nothing, or names a class that can't be loaded.
     */
    private final List<Intent> mHandedOn = new ArrayList<>();
    /** The time skipped by advanceClock, and for each alarm the app set, how much had been skipped then. */
    private long mSkippedMillis;
    /**
     * Identity keys tie each entry to the exact alarm object that the shadow returned; an entry
     * holds mSkippedMillis at the first fireDueAlarms pass that saw the alarm.
     */
    private final Map<ShadowAlarmManager.ScheduledAlarm, Long> mAlarmSkips = new IdentityHashMap<>();
    /** Where the network location provider places the phone; null when location is off. */
    private final Location mNetworkLocation;
    /** Network location listeners that have had their fix since they registered. */
    private final Set<LocationListener> mFixedListeners = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
    /** Fetches the pages of the WebViews and plays the files of the VideoViews, as a phone does. */
    private final WebAndVideoViews mWebAndVideo = new WebAndVideoViews();
    /** The newest Device of this sandbox: a new one ends its process. */
    private static Device sCurrent;

    /**
     * Builds a fresh phone state for the current Application; launch and reboot both create one.
     */
    public Device() {
        // A new Device is a new process of the app: the earlier one's activities and services are destroyed (so its
        // players and proxies stop streaming), as a phone does when it restarts the app.
        if (sCurrent != null)
            sCurrent.endProcess();
        // Recorded before any setup step, so end() or the next Device can tear this one down even
        // if a later step throws.
        sCurrent = this;
        // Each test is a new process: support-v4 keeps its LocalBroadcastManager in a static field, which must not
        // carry an earlier test's Application and receivers (they would skin this test's views, for one).
        Class<?> broadcastManager = android.support.v4.content.LocalBroadcastManager.class;
        // The singleton field is private, so it is read by reflection; it is cleared only when it
        // belongs to another Application, so a manager made for this one stays.
        Object broadcasts = ReflectionHelpers.getStaticField(broadcastManager, "mInstance");
        if (broadcasts != null && ReflectionHelpers.getField(broadcasts, "mAppContext") != mApp)
            ReflectionHelpers.setStaticField(broadcastManager, "mInstance", null);
        // Nor the location fix that LocationUtil keeps in a static field.
        ReflectionHelpers.setStaticField(com.brivalor.util.LocationUtil.class, "sPrefetchedLocation", null);
        // A phone's framework clock reads the wall time (Robolectric's starts in 1970): DateUtils.isToday then agrees
        // with the JVM clock that the app reads. It only moves forward.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Location is on with a network fix at -Dlocation=LAT,LON (default: downtown Montreal); "off" turns it off.
        String place = System.getProperty("location", "45.5088,-73.5617");
        // The last known location and the provider's enabled flag are both set on the shadow, so
        // the app sees a consistent provider before any listener registers.
        LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // Any value but "off" must be two comma-separated numbers: "45.5,-73.5" gives latitude
        // 45.5 and longitude -73.5, and a malformed value throws here.
        if (place.equals("off")) {
            mNetworkLocation = null;
        } else {
            mNetworkLocation = new Location(LocationManager.NETWORK_PROVIDER);
            mNetworkLocation.setLatitude(Double.parseDouble(place.split(",")[0].trim()));
            mNetworkLocation.setLongitude(Double.parseDouble(place.split(",")[1].trim()));
            // 500 metres, a coarse accuracy fitting a network provider.
            mNetworkLocation.setAccuracy(500);
            mNetworkLocation.setTime(System.currentTimeMillis());
            // A copy is stored, so the provider's last known location and mNetworkLocation are
            // separate objects.
            shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, new Location(mNetworkLocation));
        }
        // With location off the network provider reports disabled, and deliverNetworkFix never
        // sends a location.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, mNetworkLocation != null);
        // The manifest's permissions are granted at install, as a phone does for an app that targets SDK 22.
        try {
            // GET_PERMISSIONS fills requestedPermissions from the manifest; the field is null when
            // the manifest requests none, hence the check.
            String[] permissions = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (permissions != null)
                shadowOf(mApp).grantPermissions(permissions);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so a miss means a broken setup rather
            // than a test outcome.
            throw new IllegalStateException(e);
        }
        // The phone's external storage is a folder kept after the run with -Dsdcard=DIR (else a temporary one); it
        // exists, as a phone's storage root does.
        if (System.getProperty("sdcard") != null) {
            File sdcard = new File(System.getProperty("sdcard"));
            // mkdirs also creates missing parents and leaves an existing folder from an earlier
            // run as it is.
            sdcard.mkdirs();
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        }
        // The package manager answers with the app's own icon, as a phone's does.
        shadowOf(mApp.getPackageManager()).setApplicationIcon(mApp.getPackageName(),
                mApp.getApplicationInfo().loadIcon(mApp.getPackageManager()));
        // The media player takes any data source, as a phone's does for a live stream (PhoneMediaPlayer reads it).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        // Apps that take a shared text (ACTION_SEND), as a phone has them.
        installShareApp("com.google.android.gm", "Gmail");
        installShareApp("com.facebook.katana", "Facebook");
        installShareApp("com.android.mms", "Messaging");
        installShareApp("com.dropbox.android", "Dropbox");
    }

    /** Ends the app's process at the end of a test (its @After), so that none of its work runs into the next test. */
    public static void end() {
        // With no Device made, no components are ended; clearing sCurrent keeps the next
        // constructor from ending this process a second time.
        if (sCurrent != null)
            sCurrent.endProcess();
        sCurrent = null;
    }

    /** Destroys the activities, top first, and the services of this Device. */
    private void endProcess() {
        // Closing top first unwinds the stack, so each activity is destroyed after the ones
        // started above it.
        for (int i = mActivities.size() - 1; i >= 0; i--)
            mActivities.get(i).close();
        mActivities.clear();
        // Iterates over a copy of the keys because stopService removes entries from mServices.
        for (String name : new ArrayList<>(mServices.keySet()))
            stopService(name);
    }

    /**
     * Registers an outside activity, the package name plus ".ShareActivity", matching ACTION_SEND
     * for text/plain in the default category, so resolveActivity and share choosers find it;
     * addActivityIfNotPresent lets later Devices reuse the entry.
     */
    private void installShareApp(String packageName, String label) {
        ComponentName component = new ComponentName(packageName, packageName + ".ShareActivity");
        android.content.pm.ActivityInfo activityInfo = shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(component);
        activityInfo.nonLocalizedLabel = label;
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // The literal type is well formed; the catch exists only because the exception is
            // checked.
            filter.addDataType("text/plain");
        } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Starts the stand-in server once for this JVM, on the sample data in stubs/data (or back on it after a test's data). */
    public static synchronized void startServer() {
        // The standin.data property overrides the default folder, which is relative to the working
        // directory.
        startServer(new File(System.getProperty("standin.data", "stubs/data")));
    }

    /** Starts the stand-in server on a test's own data folder, in place of one that serves another folder. */
    public static synchronized void startServer(File dataDir) {
        try {
            // dataDir is made canonical before the comparison, so a relative and an absolute path
            // to the same folder keep the running server.
            if (server() != null && !sServer.getDataDir().equals(dataDir.getCanonicalFile())) {
                sServer.stop();
                sServer = null;
            }
            // Reached on the first call, after a folder change, or when another sandbox's server
            // has taken over.
            if (server() == null) {
                // Test classes with other Robolectric settings (e.g. graphics mode) run in another sandbox, with a
                // Device class and server of its own: that server gives the port up first.
                Object other = System.getProperties().get(SERVER_STOP_KEY);
                // Runnable is a JDK type that every sandbox can see, so a server started by
                // another sandbox's own classes can still be stopped here, freeing its port.
                if (other instanceof Runnable)
                    ((Runnable) other).run();
                sServer = StandInServer.start(dataDir);
                // The method reference is made once and kept, so server() can compare the stored
                // property with it by identity.
                sServerStop = sServer::stop;
                System.getProperties().put(SERVER_STOP_KEY, sServerStop);
            }
        } catch (IOException e) {
            throw new IllegalStateException("The stand-in server does not start", e);
        }
    }

    /** The stand-in server of this JVM, or null before startServer() (or once another sandbox's server took over). */
    public static synchronized StandInServer server() {
        // Identity check: if another sandbox has since stored its own stop action, it stopped this
        // sandbox's server, and the reference is dropped.
        if (sServer != null && System.getProperties().get(SERVER_STOP_KEY) != sServerStop)
            sServer = null;
        return sServer;
    }

    /**
     * Starts the server if none runs (a test's own data stays), then launches the activity as the launcher would, and
     * runs until the app is idle.
     */
    public static Device launch(Class<? extends Activity> activityClass, Intent intent) {
        // A running server is reused whatever folder it serves, so a test that called
        // startServer(dir) first keeps its data.
        if (server() == null)
            startServer();
        // Creating the Device ends the previous Device's process before the new activity is built.
        Device device = new Device();
        // The caller's Intent object itself is given the explicit component.
        intent.setComponent(new ComponentName(device.mApp, activityClass));
        // The top activity's window has the focus, as on a phone.
        device.mActivities.add(Robolectric.buildActivity(activityClass, intent).setup().windowFocusChanged(true));
        // idle lets the first screen's posted work, started services and follow-up activities run
        // before the caller inspects anything.
        device.idle();
        return device;
    }

    /**
     * The phone restarts: the app's process ends and its alarms are lost, BOOT_COMPLETED reaches the app's
     * receivers, then the launcher opens the activity again.
     */
    public static Device reboot(Class<? extends Activity> activityClass, Intent intent) {
        // The old process ends first; then every scheduled alarm is cancelled through
        // AlarmManager, emptying the shadow's list as a reboot does.
        end();
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            alarmManager.cancel(alarm.operation);
        // The new process loads its resources anew: none of the drawables that the earlier one kept (or recycled).
        Object resources = ReflectionHelpers.callInstanceMethod(app.getResources(), "getImpl");
        // -1 sets every configuration-change bit, so no cached drawable counts as unaffected by
        // the change.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(resources, "mDrawableCache"),
                "onConfigurationChange", ReflectionHelpers.ClassParameter.from(int.class, -1));
        // Sent before the new process has a Device; the bare Device made next idles the looper so
        // the receivers run and the services they start are handed on, and launch then ends that
        // Device in turn.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        new Device().idle();
        return launch(activityClass, intent);
    }

    public Activity activity() {
        // The top of the stack, which may be finishing until the next idle removes it; null before
        // launch or after end().
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).get();
    }

    /** The newest live activity of the class, which another one (an ad, say) may cover; null if none. */
    public <T extends Activity> T activity(Class<T> activityClass) {
        // Searches top down so the newest match wins; isInstance also matches subclasses.
        for (int i = mActivities.size() - 1; i >= 0; i--)
            if (activityClass.isInstance(mActivities.get(i).get()))
                return activityClass.cast(mActivities.get(i).get());
        return null;
    }

    /** Intents the app started that no component of the app takes: they go to other apps. */
    public List<Intent> handedOn() {
        // The live list, not a copy: callers see intents the app starts later.
        return mHandedOn;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        // Only running services kept in mServices are found; IntentServices are created and
        // destroyed within one hand-on, so this gives null for them.
        ServiceController<? extends Service> controller = mServices.get(serviceClass.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the main looper and hands on started services, activities and finished ones until nothing is left. */
    public void idle() {
        // At most 100 rounds: if every round starts new work, idle stops after that instead of
        // hanging the test.
        for (int i = 0; i < 100; i++) {
            // The looper runs first, so posted work settles and queues its intents before handOn
            // takes them.
            shadowOf(Looper.getMainLooper()).idle();
            if (!handOn())
                return;
        }
    }

    /** Lets the given time pass, in real time for the background threads and on the app's clock. */
    public void waitSeconds(double seconds) {
        // Deadline in real nanoseconds: 1.5 seconds is 1,500,000,000 ns, about 30 rounds of 50 ms.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            try {
                // Sleeping gives background threads real time, while the looper's clock moves by
                // the same 50 ms below.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns early, so the caller can still see the
                // interruption.
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Scrollers run before idle, so a settling pager or list completes moves that
            // otherwise need drawn frames.
            for (View root : rootViews())
                runScrollers(root);
            idle();
            // Alarms are checked every slice, so one falling due during the wait fires within
            // about 50 ms of its time.
            fireDueAlarms();
        }
    }

    /** Advances the app's clock alone (the alarm tests skip hours this way). */
    public void advanceClock(Duration duration) {
        // Fires alarms already due and records the current skip for alarms not yet seen, so only
        // time skipped from here on counts toward them.
        fireDueAlarms();
        // In steps (at most 600): the services, activities and alarms that the app starts meanwhile run on time, as on
        // a phone (a screen's sync reply must not reach it after the screen has gone).
        long left = duration.toMillis();
        // 3 hours (10,800,000 ms) gives 18,000 ms steps, 600 of them; 30 seconds gives 30,000/600
        // = 50, raised to 100 ms, so 300 steps.
        long step = Math.max(100, left / 600);
        while (left > 0) {
            // The last slice takes whatever is left, so the total skipped equals the duration
            // exactly.
            long slice = Math.min(step, left);
            left -= slice;
            // Only the looper's clock moves; the JVM wall clock does not, which fireDueAlarms
            // makes up for on wall-clock alarms by reading this count.
            mSkippedMillis += slice;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice));
            // Alarms fire before idle, so the work they start runs within the same slice.
            fireDueAlarms();
            idle();
        }
    }

    /**
     * One pass over pending work, returning true if anything was started, stopped, sent or
     * finished, which makes idle run another round. Services come before activities, so an
     * activity a service starts during this pass is built in the same pass.
     */
    private boolean handOn() {
        boolean acted = false;
        Intent intent;
        // Each intent is taken off Robolectric's queue as it is read, so the same start is never
        // run twice.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            startService(intent);
            acted = true;
        }
        while ((intent = shadowOf(mApp).getNextStoppedService()) != null) {
            // A stop for a service that isn't running only clears its maps.
            stopService(intent.getComponent().getClassName());
            acted = true;
        }
        // A copy of the keys, because stopService removes entries during the loop.
        for (String name : new ArrayList<>(mServices.keySet())) {
            Service service = mServices.get(name).get();
            ShadowService shadow = shadowOf(service);
            if (shadow.isStoppedBySelf()) {
                // The max picks whichever of stopSelf(id) and stopSelfResult(id) recorded an id; 0
                // stops outright. Two starts give ids 1 and 2: stopSelf(1) keeps the service,
                // stopSelf(2) stops it.
                int stopId = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
                if (stopId == 0 || stopId == mStartIds.get(name)) {
                    stopService(name);
                    acted = true;
                } else {
                    // An older start id: a newer start keeps the service running, as on a phone.
                    ReflectionHelpers.setField(shadow, "selfStopped", false);
                    ReflectionHelpers.setField(shadow, "stopSelfId", 0);
                    ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
                }
            }
        }
        // |= keeps acted true once any step acted while still running every later step.
        acted |= deliverNetworkFix();
        // The current windows' roots are passed in; the web and video work counts as acting like
        // any other step.
        acted |= mWebAndVideo.run(rootViews());
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            startActivity(intent);
            acted = true;
        }
        // Walks top down, so removing index i shifts no index still to be visited.
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mActivities.get(i);
            if (controller.get().isFinishing()) {
                // A finishing activity is paused, stopped and destroyed in the framework's order.
                controller.pause().stop().destroy();
                mActivities.remove(i);
                // Only when the removed one was the top, so i now equals the new size, does the
                // one below resume and regain focus. Three activities, top at 2 finishes: size
                // becomes 2 and i is 2, so index 1 resumes.
                if (i > 0 && i == mActivities.size())
                    mActivities.get(i - 1).resume().windowFocusChanged(true);
                acted = true;
            }
        }
        return acted;
    }

    /**
     * Implicit intents and components of other packages are handed on; an IntentService handles
     * its one intent and is destroyed; any other service is created once and gets a new start id
     * per start.
     */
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
            // Counts starts per service: the first gets id 1, the next 2, until the service stops
            // and its count is removed, so a later start begins again at 1.
            int startId = mStartIds.merge(name, 1, Integer::sum);
            // The stored controller takes each new intent, so onStartCommand sees every start
            // while onCreate ran only once.
            controller.withIntent(intent).startCommand(0, startId);
        } catch (ClassNotFoundException e) {
            // A component in the app's package whose class isn't on the classpath is handed on
            // like an outside one.
            mHandedOn.add(intent);
        }
    }

    /**
     * Also drops the start count, so a later start begins at id 1 again.
     */
    private void stopService(String name) {
        ServiceController<? extends Service> controller = mServices.remove(name);
        mStartIds.remove(name);
        if (controller != null)
            controller.destroy();
    }

    /**
     * Resolving through the package manager lets implicit intents reach the app's activities or
     * the share entries that the constructor installs; anything outside the app's package is
     * handed on.
     */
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
                // Wherever it sits in the stack, a live instance of the class receives the intent
                // through newIntent, and no second copy is built; it isn't moved to the top.
                if (controller.get().getClass() == activityClass && !controller.get().isFinishing()) {
                    controller.newIntent(intent);
                    return;
                }
            }
            // The old top pauses and loses focus but isn't stopped; it resumes when the new top
            // finishes.
            if (!mActivities.isEmpty())
                mActivities.get(mActivities.size() - 1).pause().windowFocusChanged(false);
            // The resolved component is set, so the new activity's getIntent() names it
            // explicitly.
            intent.setComponent(component);
            mActivities.add(Robolectric.buildActivity(activityClass, intent).setup().windowFocusChanged(true));
        } catch (ClassNotFoundException e) {
            mHandedOn.add(intent);
        }
    }

    /** Gives each newly registered network location listener a fresh fix, as the provider would. */
    private boolean deliverNetworkFix() {
        LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        List<LocationListener> listeners = shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER);
        // Drops listeners that have unregistered, so one that registers again later counts as new
        // and gets a fresh location.
        mFixedListeners.retainAll(listeners);
        // Nothing is sent with location off or when every current listener already had one;
        // otherwise handOn would report work on every pass and idle would never settle.
        if (mNetworkLocation == null || mFixedListeners.containsAll(listeners))
            return false;
        mFixedListeners.addAll(listeners);
        // A fresh copy stamped with the current wall time and elapsed realtime, so the app sees a
        // recent location rather than the one made at construction.
        Location fix = new Location(mNetworkLocation);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        return true;
    }

    /**
     * Fires each PendingIntent alarm whose trigger has passed on its own clock: wall-clock alarms
     * against JVM time plus time skipped since the alarm was first seen, others against
     * elapsedRealtime, which idleFor moves.
     */
    private void fireDueAlarms() {
        AlarmManager alarmManager = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // Iterates over a copy because cancelling and re-setting alarms changes the shadow's list
        // during the loop.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadowOf(alarmManager).getScheduledAlarms())) {
            boolean rtc = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            // The app reads the JVM clock for wall-clock alarms, which advanceClock can't move: the time skipped
            // since the app set the alarm counts as passed for it.
            Long skippedBefore = mAlarmSkips.putIfAbsent(alarm, mSkippedMillis);
            long skipped = (skippedBefore == null) ? 0 : mSkippedMillis - skippedBefore;
            long now = rtc ? System.currentTimeMillis() + skipped : android.os.SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now && alarm.operation != null) {
                // Cancelled before sending, so a handler that sets the alarm again doesn't have
                // its new alarm cancelled by this step.
                alarmManager.cancel(alarm.operation);
                mAlarmSkips.remove(alarm);
                // A repeating alarm comes back at its next period after now, as on a phone.
                long interval = alarm.getIntervalMs();
                if (interval > 0) {
                    // The first period boundary after now: trigger 1,000, interval 600, now 2,500
                    // gives 1,500/600 + 1 = 3 periods, so 2,800.
                    long next = alarm.getTriggerAtMs() + ((now - alarm.getTriggerAtMs()) / interval + 1) * interval;
                    // For wall-clock alarms the skipped time is taken back out, since the new
                    // alarm starts its own skip count at 0 when first seen.
                    alarmManager.setRepeating(alarm.getType(), next - (rtc ? skipped : 0), interval, alarm.operation);
                }
                try {
                    // Sent after the repeat is set, so a handler that cancels its PendingIntent
                    // also cancels the repeat.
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
        // Reads the framework's private list of window roots by reflection and returns a copy, so
        // windows added or removed later don't change the caller's list.
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            Field views = globalClass.getDeclaredField("mViews");
            views.setAccessible(true);
            // mViews holds one root per added window, in the order the windows were added.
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

    /**
     * A view counts as visible only when it and its ancestors are shown and some part of it lies
     * on screen; a view of zero size or scrolled fully off fails the second test.
     */
    private static boolean isVisible(View view) {
        // A WebView shows its page over its parent (under Robolectric it measures to nothing).
        if (view instanceof android.webkit.WebView && view.getParent() instanceof View)
            return view.isShown() && isVisible((View) view.getParent());
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /**
     * Depth first, parents before children, so texts come out in layout order; an invisible group
     * hides its whole subtree.
     */
    private void collectTexts(View view, List<String> texts) {
        if (!isVisible(view))
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are skipped and others trimmed, so "  Play " is collected as "Play".
            if (text != null && text.toString().trim().length() > 0)
                texts.add(text.toString().trim());
        }
        // A WebView shows the text of its page.
        if (mWebAndVideo.pageText(view) != null && !mWebAndVideo.pageText(view).isEmpty())
            texts.add(mWebAndVideo.pageText(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectTexts(group.getChildAt(i), texts);
        }
    }

    /** Finds a visible view by its id name or its text, in the top window first. */
    public View find(String idOrText) {
        // The newest window is searched first, so a dialog's view wins over a same-named view
        // beneath it.
        List<View> roots = rootViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = find(roots.get(i), idOrText);
            if (view != null)
                return view;
        }
        return null;
    }

    private View find(View view, String idOrText) {
        return find(view, idOrText, true);
    }

    private View find(View view, String idOrText, boolean onScreen) {
        if (onScreen ? !isVisible(view) : !view.isShown())
            return null;
        // Only positive ids can have resource entries; a positive generated id without one throws
        // NotFoundException, caught below.
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                // Matches the bare entry name, such as "play" for R.id.play, without package or
                // type.
                if (view.getResources().getResourceEntryName(view.getId()).equals(idOrText))
                    return view;
            } catch (android.content.res.Resources.NotFoundException e) {
                // A generated id has no name.
            }
        }
        // && binds tighter than ||, so a page-text match needs no TextView; text matches are
        // trimmed and ignore case, while the id match above is exact and tried first.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(idOrText)
                || idOrText.equalsIgnoreCase(mWebAndVideo.pageText(view)))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), idOrText, onScreen);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * The root view of the top window, which a finger reaches: the top activity's newest dialog (or other window),
     * which stays above the activity's own window, else that window; null if no activity runs.
     */
    private View topRoot() {
        Activity top = activity();
        if (top == null)
            return null;
        View decor = top.getWindow().getDecorView();
        List<View> roots = rootViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            // Unwraps ContextWrappers until an Activity or a plain context is reached, to find the
            // activity that owns the window.
            Context context = roots.get(i).getContext();
            while (context instanceof android.content.ContextWrapper && !(context instanceof Activity))
                context = ((android.content.ContextWrapper) context).getBaseContext();
            // Takes the newest shown window, other than the decor itself, that belongs to the top
            // activity; windows of other contexts are passed over.
            if (roots.get(i) != decor && roots.get(i).isShown() && context == top)
                return roots.get(i);
        }
        return decor;
    }

    /** Clicks a view of the top window as a finger would: the view itself, its clickable parent, or its row in a list. */
    public boolean click(String idOrText) {
        View root = topRoot();
        if (root == null)
            return false;
        // Visible matches come first; only when none exists does the search look off screen.
        View view = find(root, idOrText);
        if (view == null) {
            // A finger first scrolls a view that lies off the screen into sight.
            view = find(root, idOrText, false);
            if (view == null)
                view = scrollListsTo(root, idOrText);
            if (view == null)
                return false;
            // The true argument asks the scrolling parents to jump rather than animate, so the
            // view is in place after one idle.
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            idle();
        }
        if (view instanceof android.webkit.WebView) {
            // A finger on a web page: the WebView takes the touch and follows the link.
            mWebAndVideo.tap((android.webkit.WebView) view);
            idle();
            return true;
        }
        View target = view;
        while (true) {
            ViewParent parent = target.getParent();
            // A view inside an AdapterView is clicked as its row, so the list's item listener
            // fires with its position and id.
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                break;
            }
            // The walk stops at the first clickable view, or at the root when none is clickable;
            // that root still gets performClick.
            if (target.isClickable() || !(parent instanceof View)) {
                // A disabled view takes the tap without acting on it, as on a phone.
                if (target.isEnabled())
                    target.performClick();
                break;
            }
            target = (View) parent;
        }
        idle();
        return true;
    }

    /** Scrolls the window's visible lists, a screen at a time, until a row shows the view. */
    private View scrollListsTo(View root, String idOrText) {
        // Each visible list is rewound to its first row, then scrolled half its height at a time,
        // at most 50 times, until the view appears or the last row shows.
        List<android.widget.AbsListView> lists = new ArrayList<>();
        collectLists(root, lists);
        for (android.widget.AbsListView list : lists) {
            list.setSelection(0);
            idle();
            for (int n = 0; n < 50; n++) {
                View view = find(list, idOrText, false);
                if (view != null)
                    return view;
                // Once the last row shows the end is reached, and further scrolls would change
                // nothing.
                if (list.getLastVisiblePosition() >= list.getCount() - 1)
                    break;
                // Half a height keeps rows overlapping between steps; Math.max keeps a list of
                // zero height moving by one pixel.
                list.scrollListBy(Math.max(1, list.getHeight() / 2));
                idle();
            }
        }
        return null;
    }

    /**
     * Touches a view of the top window at a point given as fractions of its width and height: a finger's down and up
     * on the window, which hands them to the view under the point (a time picker's wheel, the sleep delay dial).
     */
    public boolean tap(String idOrText, float x, float y) {
        // Equal end points make swipe send a down and an up with no moves.
        return swipe(idOrText, x, y, x, y);
    }

    /** A finger's down at a point of a view of the top window, its move to another point in half a second, and its up. */
    public boolean swipe(String idOrText, float x1, float y1, float x2, float y2) {
        View root = topRoot();
        View view = (root == null) ? null : find(root, idOrText);
        if (view == null)
            return false;
        int[] at = new int[2];
        // Points are in window coordinates because the events go to the window's root: x 0.5 on a
        // 200-pixel view at window x 40 gives 140.
        view.getLocationInWindow(at);
        long down = android.os.SystemClock.uptimeMillis();
        // A swipe sends 10 moves; a tap sends none.
        int moves = (x1 == x2 && y1 == y2) ? 0 : 10;
        // For a swipe, i runs 0 to 11: 0 is the down at the start, 1 to 10 move until the end
        // point at 10, and 11 is the up there; a tap sends only a down (0) and an up (1).
        for (int i = 0; i <= moves + 1; i++) {
            float part = (moves == 0) ? 0 : Math.min(1f, (float) i / moves);
            int action = (i == 0) ? MotionEvent.ACTION_DOWN : (i > moves) ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times step 50 ms from the down time, so a swipe's up is stamped 550 ms later;
            // the clock itself doesn't move.
            MotionEvent event = MotionEvent.obtain(down, down + 50L * i, action,
                    at[0] + (x1 + (x2 - x1) * part) * view.getWidth(), at[1] + (y1 + (y2 - y1) * part) * view.getHeight(), 0);
            root.dispatchTouchEvent(event);
            // Returned to MotionEvent's pool once dispatched, since obtain can reuse pooled
            // events.
            event.recycle();
        }
        idle();
        return true;
    }

    private static void collectLists(View view, List<android.widget.AbsListView> lists) {
        if (!isVisible(view))
            return;
        // A list's children aren't searched, so lists nested inside a list aren't collected.
        if (view instanceof android.widget.AbsListView)
            lists.add((android.widget.AbsListView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectLists(((ViewGroup) view).getChildAt(i), lists);
    }

    /** Runs the views' scrollers as a phone's drawn frames do (a pager or a list settles on its page). */
    private static void runScrollers(View view) {
        // computeScroll moves a view's scroller to the current time's position; calling it across
        // the tree stands in for a draw pass.
        view.computeScroll();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                runScrollers(((ViewGroup) view).getChildAt(i));
    }

    /**
     * The back key goes to a dialog or other window above the activity as a key press, otherwise
     * to the top activity.
     */
    public void back() {
        Activity activity = activity();
        View top = topRoot();
        // topRoot is never null while an activity exists, so top can be dispatched to here.
        if (activity != null && top != activity.getWindow().getDecorView()) {
            // The back key goes to the top window first: a dialog closes.
            top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        } else if (activity != null)
            activity.onBackPressed();
        idle();
    }

    /** Draws the top window into a PNG file. */
    public void screenshot(File file) throws IOException {
        View root = topRoot();
        // A window not yet laid out has zero size, and no file is written.
        if (root == null || root.getWidth() == 0 || root.getHeight() == 0)
            return;
        // ARGB_8888 keeps full colour and transparency for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
