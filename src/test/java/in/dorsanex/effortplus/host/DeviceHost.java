package in.dorsanex.effortplus.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Does what a device does for the app and nothing more: creates and resumes the activities it
 * starts, runs the services and the job work it starts or enqueues (ending a service once it
 * stops itself), grants the permissions it
 * asks for (as a user taps "Allow"), and idles the main looper.
 */
public class DeviceHost {
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<ServiceController<? extends android.app.Service>> services = new ArrayList<>();
    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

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
            for (ServiceController<? extends android.app.Service> running : new ArrayList<>(services)) {
                if (shadowOf(running.get()).isStoppedBySelf()) {
                    services.remove(running);
                    running.destroy();
                    busy = true;
                }
            }
            Intent service = shadowApp.getNextStartedService();
            if (service != null && service.getComponent() != null) {
                startService(service);
                busy = true;
            }
            Intent next = shadowApp.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    screens.add(Robolectric.buildActivity(cls, next).setup());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                busy = true;
            }
            if (!busy) {
                return;
            }
        }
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

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<android.app.Service> cls = (Class<android.app.Service>) Class.forName(intent.getComponent().getClassName());
            // as on a device, a service that runs takes the start itself: no second instance
            for (ServiceController<? extends android.app.Service> running : services) {
                if (running.get().getClass() == cls && !shadowOf(running.get()).isStoppedBySelf()) {
                    running.withIntent(intent).startCommand(0, 1);
                    return;
                }
            }
            services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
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

    /** Clicks the visible view that shows the given text, as a user's tap would. */
    public static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new IllegalStateException("No visible \"" + text + "\" on " + activity.getClass().getSimpleName());
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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
