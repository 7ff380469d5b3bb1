package in.dorsanex.effortplus.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Does what a device does for the app and nothing more: creates and resumes the activities it
 * starts (pausing and stopping the screen below, which is resumed with the result it asked for when
 * the top one finishes), runs the services and the job work it starts or enqueues (one instance of
 * a service, which takes each new start and bind (see BoundServices), until it stops itself or is
 * stopped), mounts its external storage, grants the permissions it
 * asks for (as a user taps "Allow"), lets its AsyncTasks run and idles the main looper.
 */
public class DeviceHost {
    /** The running services of the device, by class name: one instance each, whoever starts or binds it. */
    static final Map<String, ServiceController<? extends android.app.Service>> services = new LinkedHashMap<>();
    private static int startId;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Set<Activity> stopped = Collections.newSetFromMap(new IdentityHashMap<>());
    /** For a screen started for a result: the screen that asked and its request. */
    private final Map<Activity, Object[]> requests = new IdentityHashMap<>();
    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** The device's external storage is mounted, as on a phone. */
    public DeviceHost() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(controller);
        settle();
        return controller.get();
    }

    /** Runs what the app has started until nothing is left, at most a bounded number of rounds. */
    public void settle() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        for (int round = 0; round < 50; round++) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = current();
            if (top != null) {
                ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
                if (request != null && answered.add(request)) {
                    shadowApp.grantPermissions(request.requestedPermissions);
                    int[] granted = new int[request.requestedPermissions.length];
                    java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                    top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                    busy = true;
                }
            }
            Object[] work;
            synchronized (CapturingJobScheduler.WORK) {
                work = CapturingJobScheduler.WORK.poll();
            }
            if (work != null) {
                runJobWork((JobInfo) work[0], (JobWorkItem) work[1]);
                busy = true;
            }
            for (Map.Entry<String, ServiceController<? extends android.app.Service>> running : new ArrayList<>(services.entrySet())) {
                if (shadowOf(running.getValue().get()).isStoppedBySelf()) {
                    services.remove(running.getKey());
                    running.getValue().destroy();
                    busy = true;
                }
            }
            Intent stop = shadowApp.getNextStoppedService();
            if (stop != null) {
                ServiceController<? extends android.app.Service> ended = stop.getComponent() == null ? null : services.remove(stop.getComponent().getClassName());
                if (ended != null) ended.destroy();
                busy = true;
            }
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                if (screen.get().isFinishing()) {
                    finish(screen);
                    busy = true;
                }
            }
            Intent service = shadowApp.getNextStartedService();
            if (service != null && service.getComponent() != null) {
                startService(service);
                busy = true;
            }
            // the starts so far, each with its request code (both lists take the latest first): opened in
            // the order the app made them, so the one started last is on top
            List<Object[]> starts = new ArrayList<>();
            for (Intent next; (next = shadowApp.getNextStartedActivity()) != null; ) {
                starts.add(0, new Object[] {next, ReflectionHelpers.callInstanceMethod(
                        Shadow.extract(InstrumentationRegistry.getInstrumentation()), "getNextStartedActivityForResult")});
            }
            for (Object[] start : starts) {
                Intent next = (Intent) start[0];
                if (next.getComponent() != null) {
                    try {
                        @SuppressWarnings("unchecked")
                        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                        open(cls, next, current(), (ShadowActivity.IntentForResult) start[1]);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
                busy = true;
            }
            if (!busy) {
                busy = asyncTasksPosted();
            }
            if (!busy) {
                return;
            }
        }
    }

    /**
     * Lets the AsyncTasks the app executed so far (one after another) and its loaders' tasks run, a
     * bounded time; true if they posted to the main thread.
     */
    private static boolean asyncTasksPosted() {
        CountDownLatch latch = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        try {
            latch.await(10, TimeUnit.SECONDS);
            ThreadPoolExecutor loaders = ReflectionHelpers.getStaticField(Class.forName("android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
            for (long end = System.nanoTime() + 10_000_000_000L; (loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty()) && System.nanoTime() < end; ) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The new screen goes on top of the caller, which pauses and then stops; a request for a result is kept. */
    private void open(Class<? extends Activity> cls, Intent intent, Activity caller, ShadowActivity.IntentForResult request) {
        ActivityController<? extends Activity> below = caller == null ? null : controller(caller);
        if (below != null) below.pause();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        if (below != null && !below.get().isFinishing()) {
            below.stop();
            stopped.add(caller);
        }
        if (caller != null && request != null && request.intent == intent && request.requestCode >= 0) {
            requests.put(screen.get(), new Object[] {caller, intent});
        }
    }

    /**
     * A finished screen pauses, its result goes back to the screen that asked for it, the screen
     * below comes back (restarted, then resumed) and the finished one stops and is destroyed.
     */
    private void finish(ActivityController<? extends Activity> screen) {
        Activity finished = screen.get();
        Activity below = current();
        boolean back = below != null && screens.indexOf(screen) > screens.indexOf(controller(below)) && stopped.remove(below);
        screens.remove(screen);
        if (!stopped.contains(finished)) screen.pause();
        if (back) controller(below).restart();
        Object[] request = requests.remove(finished);
        if (request != null && !((Activity) request[0]).isDestroyed()) {
            shadowOf((Activity) request[0]).receiveResult((Intent) request[1], shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        if (back) controller(below).resume();
        if (!stopped.remove(finished)) screen.stop();
        screen.destroy();
    }

    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get() == activity) return screen;
        }
        return null;
    }

    /** The running instance of the service the intent names, created if there is none. */
    @SuppressWarnings("unchecked")
    static ServiceController<? extends android.app.Service> running(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            try {
                services.put(name, Robolectric.buildService((Class<android.app.Service>) Class.forName(name), intent).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return services.get(name);
    }

    private void runJobWork(JobInfo job, JobWorkItem item) {
        try {
            Class<?> cls = Class.forName(job.getService().getClassName());
            @SuppressWarnings("unchecked")
            Object service = Robolectric.buildService((Class<android.app.Service>) cls).create().get();
            Method onHandleWork = findMethod(cls, "onHandleWork");
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(service, item.getIntent());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void startService(Intent intent) {
        running(intent).withIntent(intent).startCommand(0, ++startId);
    }

    private static Method findMethod(Class<?> cls, String name) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == 1) {
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The screen on top: the last started activity that is not finishing. */
    public Activity current() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity a = screens.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /** Clicks the visible view that shows the given text (or has that description or id name), as a user's tap would. */
    public static void tap(Activity activity, String text) {
        if (!tap(activity.getWindow().getDecorView(), text)) {
            throw new IllegalStateException("No visible \"" + text + "\" on " + activity.getClass().getSimpleName());
        }
    }

    /** Clicks the visible view under root that shows the given text; false when there is none. */
    public static boolean tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            return false;
        }
        // the touch goes to the innermost clickable view under it, or picks the list row it is in
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return true;
            }
            if (v.isClickable() || v.hasOnClickListeners()) {
                v.performClick();
                return true;
            }
        }
        view.performClick();
        return true;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription())) || text.equals(idName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The entry name of the view's id (an icon without text is tapped by it), or null. */
    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    /** The texts a person sees on the current screen. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
