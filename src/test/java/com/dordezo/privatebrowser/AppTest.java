/*
 * Base for Robolectric tests. Before every test it clears the app's static singletons found in the
 * compiled classes, builds the eager ones again, reruns the application's onCreate and points the
 * API addresses at a closed local port. Tests then call launch to go through the splash screen to
 * the browser activity, and use idle or waitFor to run posted work. After each test it waits
 * briefly for the app's own threads to finish.
 */
package com.dordezo.privatebrowser;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.privatebrowser.app.activity.PrivateBrowserActivity;
import com.dordezo.privatebrowser.app.activity.SplashScreenActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Base of the app's tests: a fresh app for every test, started from its launcher as a user starts
 * it, and a way to wait for the work that the app hands to its own threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Robolectric keeps one class loader for all tests, so the app's singletons would carry one
     * test's state into the next: they are dropped before each test, and the application's own
     * set-up runs again.
     */
    @Before
    public void resetSingletons() throws Exception {
        // The compiled classes are found under the directory in the build.dir system property,
        // which every test run must set.
        Path classes = Paths.get(System.getProperty("build.dir"), "classes");
        List<Field> held = new ArrayList<>();
        List<Field> lazy = new ArrayList<>();
        // Files.walk holds open directory handles, so try-with-resources closes the stream.
        try (Stream<Path> files = Files.walk(classes.resolve("com/dordezo"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = classes.relativize(file).toString();
                if (name.endsWith(".class")) {
                    // A path such as com/dordezo/x/Y.class becomes the class name com.dordezo.x.Y.
                    // Loading it with initialize set to false keeps static initialisers from
                    // running for classes nothing has used.
                    held.addAll(dropSingletonOf(Class.forName(name.replace(File.separatorChar, '.').replace(".class", ""), false, getClass().getClassLoader()), lazy));
                }
            }
        }
        // JobManager is outside the walked package, so it is cleared by name.
        dropSingletonOf(com.evernote.android.job.JobManager.class, lazy);
        // Material keeps one snackbar manager: an earlier test's snackbar would stay current in it
        // and keep this test's one waiting.
        dropSingletonOf(Class.forName("com.google.android.material.snackbar.SnackbarManager"), lazy);
        // android-job also keeps a scheduler per API, tied to the first test's application.
        for (com.evernote.android.job.JobApi api : com.evernote.android.job.JobApi.values()) {
            api.invalidateCachedProxy();
        }
        // The getInstance() calls that told lazy singletons from eager ones built them (and what
        // their constructors reach) again: those are dropped once more.
        for (Field field : lazy) {
            field.set(null, null);
        }
        // Singletons built when their class loads are built again, in an order that lets each
        // constructor reach the others.
        for (int round = 0; round < 5 && !held.isEmpty(); round++) {
            for (Iterator<Field> it = held.iterator(); it.hasNext(); ) {
                Field field = it.next();
                try {
                    // The field's type must have a no-argument constructor, and setAccessible lets
                    // a private one be called.
                    Constructor<?> constructor = field.getType().getDeclaredConstructor();
                    constructor.setAccessible(true);
                    field.set(null, constructor.newInstance());
                    it.remove();
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // tried again in the next round
                }
            }
        }
        // onCreate runs after the reset, so the application sets up the new singletons as it does
        // at a real start.
        RuntimeEnvironment.getApplication().onCreate();
        // No test reaches an address that the code names: until a test starts a stand-in server,
        // the API addresses point at a closed port on this machine.
        if (KSPreferencesManager.getInstance().getJSONPreference("URL_ROTATOR_RESULTS") == null) {
            String closed;
            // Port 0 lets the system choose a free port. The socket closes at the end of the
            // block, so the port is known but nothing listens on it and connections are refused.
            try (ServerSocket socket = new ServerSocket(0)) {
                closed = "http://127.0.0.1:" + socket.getLocalPort();
            }
            KSPreferencesManager.getInstance().saveJSONPreference("URL_ROTATOR_RESULTS",
                    new JSONObject().put("authUrl", closed).put("apiUrl", closed).put("simplexUrl", closed));
        }
    }

    /**
     * Clears the class's static instance of its own type and returns the field when the class
     * builds that instance as it loads (its getInstance() does not build one); the other fields
     * go into lazy.
     */
    private static List<Field> dropSingletonOf(Class<?> type, List<Field> lazy) throws ReflectiveOperationException {
        List<Field> eager = new ArrayList<>();
        // A class that was never initialised holds no state, and touching it would initialise it.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        // Unsafe.shouldBeInitialized is reached by reflection. It is true for a class whose static
        // initialiser has not run yet, and such a class is left with nothing cleared.
        if ((Boolean) unsafe.getClass().getMethod("shouldBeInitialized", Class.class).invoke(unsafe, type)) {
            return eager;
        }
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // A singleton is taken to be a static, non-final field whose type is the class itself.
            // The application class's own field is never cleared.
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == type
                    && type != PrivateBrowserApplication.class) {
                field.setAccessible(true);
                // Whether the field held a value is read before it is cleared, because a field
                // that was empty counts as lazy.
                boolean wasSet = field.get(null) != null;
                field.set(null, null);
                // A set field counts as eager only when getInstance gives nothing. The check calls
                // getInstance, which builds a new instance of a lazy singleton, and
                // resetSingletons clears that instance again afterwards.
                if (wasSet && !buildsOnDemand(type)) {
                    eager.add(field);
                } else {
                    lazy.add(field);
                }
            }
        }
        return eager;
    }

    private static boolean buildsOnDemand(Class<?> type) {
        try {
            // Called just after the field was cleared, so a non-null result means the class builds
            // on demand. A missing getInstance, or one that throws, counts as eager.
            return type.getMethod("getInstance").invoke(null) != null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Work that the app handed to its own threads ends in this test, with the callbacks it posts,
     * not in the next one's fresh app.
     */
    @After
    public void letTheAppsThreadsFinish() {
        // Waits at most five seconds and idles the main looper every 20 ms, so callbacks that the
        // threads post are run. It idles once more at the end for anything posted last.
        long end = System.currentTimeMillis() + 5000;
        while (appThreadBusy() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt is set on the thread again and the wait ends early.
                Thread.currentThread().interrupt();
                return;
            }
        }
        idle();
    }

    private static boolean appThreadBusy() {
        // A thread counts as busy when it is RUNNABLE and any frame of its stack belongs to a
        // com.dordezo. class. Waiting, blocked or sleeping threads do not count, and neither does
        // the test thread.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread() || thread.getKey().getState() != Thread.State.RUNNABLE) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.dordezo.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The browser activity of the last launch, to take it through its lifecycle as the system does.
     */
    protected ActivityController<PrivateBrowserActivity> browser;

    /**
     * Starts the app from its launcher, as the system does, and returns the browser activity.
     */
    protected PrivateBrowserActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    protected PrivateBrowserActivity launch(Intent launcherIntent) {
        // The splash activity is fully set up. The intent it started next, with whatever extras it
        // carries, is then used to build the browser activity.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcherIntent).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        browser = Robolectric.buildActivity(PrivateBrowserActivity.class, next).setup();
        // Work the activities posted during set-up runs before the activity is returned.
        idle();
        return browser.get();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while the app's own threads go on.
     */
    protected void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked after each idle, so one that already holds returns without
        // sleeping. After 15 seconds the test fails with the given description.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
