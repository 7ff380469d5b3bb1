/*
 * Records every job and work item passed to enqueue in a shared queue, then lets the Robolectric
 * scheduler handle it as usual, so DeviceHost.settle can poll one entry per round and run its
 * onHandleWork.
 */
package in.dorsanex.effortplus.host;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayDeque;
import java.util.Deque;

/** Keeps the work that JobIntentServices enqueue, so that the device host can run it. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class CapturingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Each entry holds the JobInfo then the JobWorkItem, oldest first; reads and writes lock on
     * this deque.
     */
    static final Deque<Object[]> WORK = new ArrayDeque<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        // DeviceHost polls under the same lock.
        synchronized (WORK) {
            WORK.add(new Object[] {job, work});
        }
        return super.enqueue(job, work);
    }
}
