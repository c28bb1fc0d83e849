package de.rendavia.mticket;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's job scheduler keeps no work items; this one keeps them for ShopHost to run. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Each entry holds the job, the work item and the application it was queued in. The list is
     * static and shared across tests, and every access locks it.
     */
    static final List<Object[]> work = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (work) {
            // with the application it was queued in: work an earlier test left goes with that test
            work.add(new Object[] {job, item, org.robolectric.RuntimeEnvironment.getApplication()});
        }
        // The work is still handed to Robolectric's scheduler, so its own view of scheduled jobs
        // stays unchanged.
        return super.enqueue(job, item);
    }
}
