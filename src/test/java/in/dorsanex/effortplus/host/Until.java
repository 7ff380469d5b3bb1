package in.dorsanex.effortplus.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

/** Waits for work the app runs off the main thread (AsyncTasks, worker threads) while the main looper runs. */
public final class Until {
    private Until() {
    }

    public static void done(String what, Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 30_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Lets every AsyncTask the app executed so far finish (they run one after another), then delivers their results. */
    public static void asyncTasksDone() throws Exception {
        for (int round = 0; round < 3; round++) {
            java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
            android.os.AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
            if (!latch.await(60, java.util.concurrent.TimeUnit.SECONDS)) throw new AssertionError("AsyncTasks still running");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What a map stand-in holds ("markers", "polylines"): the test reads the screen's map as a person sees it. */
    public static <T> List<T> onMap(Object googleMap, String what) {
        return ReflectionHelpers.getField(googleMap, what);
    }
}
