/*
 * Runs notice syncs as scheduled jobs, choosing the order sync for job id 6104 and the general
 * notice sync otherwise, on a single worker thread so syncs never overlap. A map touched only on
 * the main thread tracks the run per job id, letting a newer start cancel an older run and
 * ensuring a stale run never reports completion for its replacement.
 */
package top.evtetix.preview;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class NoticeJobService extends JobService {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<Integer, Run> active = new HashMap<>();

    @Override public boolean onStartJob(JobParameters parameters) {
        boolean orders = parameters.getJobId() == OrderNotices.JOB;
        boolean ready = orders ? OrderNotices.canPost(this)
                : NoticeNotifications.isEnabled(this) && NoticeNotifications.canPost(this);
        // Returning false tells the scheduler there is no pending work when posting is not
        // allowed.
        if (!ready) return false;
        Network network = Build.VERSION.SDK_INT >= 28 ? parameters.getNetwork() : null;
        if (Build.VERSION.SDK_INT >= 28 && network == null) return false;
        Run run = new Run(parameters);
        // A restart of the same job id interrupts the previous sync; its later finished callback
        // is then ignored by the identity check below.
        Run previous = active.put(parameters.getJobId(), run);
        if (previous != null) previous.work.cancel(true);
        run.work = worker.submit(() -> {
            try {
                if (orders) OrderNotices.sync(this, network); else NoticeNotifications.sync(this, network);
            } finally {
                main.post(() -> {
                    // Skips jobFinished when onStopJob already removed this run or a newer run has
                    // replaced it.
                    if (active.get(parameters.getJobId()) != run) return;
                    active.remove(parameters.getJobId());
                    jobFinished(parameters, false);
                });
            }
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        Run run = active.get(parameters.getJobId());
        if (run != null && run.parameters == parameters) {
            active.remove(parameters.getJobId());
            run.work.cancel(true);
        }
        // Asks the scheduler to reschedule a stopped job only if posting is still allowed.
        return parameters.getJobId() == OrderNotices.JOB
                ? OrderNotices.canPost(this) : NoticeNotifications.isEnabled(this)
                && NoticeNotifications.canPost(this);
    }

    @Override public void onDestroy() {
        worker.shutdownNow();
        active.clear();
        super.onDestroy();
    }

    private static final class Run {
        final JobParameters parameters;
        Future<?> work;
        Run(JobParameters parameters) { this.parameters = parameters; }
    }
}
