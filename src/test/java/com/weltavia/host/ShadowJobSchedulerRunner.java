package com.weltavia.host;

import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's job scheduler for the app's own jobs. Robolectric's scheduler only keeps a list of
 * pending jobs; this one also runs them as the system does: a job's service must be declared in
 * the manifest with the BIND_JOB_SERVICE permission, the service is created and bound, its job
 * engine is started with the job's parameters and takes the enqueued work items one by one
 * (JobIntentService), and the service is destroyed when the job finishes or its work runs out.
 * A scheduled job runs once its deadline (or, without one, its delay) has passed; jobs that wait
 * for content changes and the libraries' jobs (WorkManager runs its work in-process) are only kept.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobSchedulerRunner extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final Map<Integer, RunningJob> running = new HashMap<>();

    /** One run of a job: its service, its parameters and the work items not yet handed out. */
    private static final class RunningJob extends IJobCallback.Stub {
        final int jobId;
        final ArrayDeque<JobWorkItem> work = new ArrayDeque<>();
        ServiceController<? extends Service> service;
        boolean finished;

        RunningJob(int jobId) {
            this.jobId = jobId;
        }

        @Override
        public JobWorkItem dequeueWork(int id) {
            synchronized (running) {
                JobWorkItem next = work.poll();
                if (next == null) {
                    // the last work item is done: the job ends
                    finish();
                }
                return next;
            }
        }

        @Override
        public boolean completeWork(int id, int workId) {
            return true;
        }

        @Override
        public void jobFinished(int id, boolean reschedule) {
            synchronized (running) {
                finish();
            }
        }

        @Override
        public void acknowledgeStartMessage(int id, boolean ongoing) {
            if (!ongoing) {
                synchronized (running) {
                    finish();
                }
            }
        }

        @Override
        public void acknowledgeStopMessage(int id, boolean reschedule) {
        }

        @Override
        public void acknowledgeGetTransferredDownloadBytesMessage(int id, int workId, long bytes) {
        }

        @Override
        public void acknowledgeGetTransferredUploadBytesMessage(int id, int workId, long bytes) {
        }

        @Override
        public void updateEstimatedNetworkBytes(int id, JobWorkItem item, long down, long up) {
        }

        @Override
        public void updateTransferredNetworkBytes(int id, JobWorkItem item, long down, long up) {
        }

        @Override
        public void setNotification(int id, int notificationId, android.app.Notification n, int policy) {
        }

        // called with the lock held
        private void finish() {
            if (finished) {
                return;
            }
            finished = true;
            running.remove(jobId);
            ServiceController<? extends Service> s = service;
            new Handler(Looper.getMainLooper()).post(() -> s.unbind().destroy());
        }
    }

    @Override
    @Implementation
    public int schedule(JobInfo job) {
        int result = super.schedule(job);
        if (ownJob(job) && job.getTriggerContentUris() == null) {
            long delay = job.getMaxExecutionDelayMillis() > 0 ? job.getMaxExecutionDelayMillis() : job.getMinLatencyMillis();
            synchronized (running) {
                if (!running.containsKey(job.getId())) {
                    RunningJob run = new RunningJob(job.getId());
                    running.put(job.getId(), run);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> start(job, run), delay);
                }
            }
        }
        return result;
    }

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        int result = super.enqueue(job, work);
        if (ownJob(job)) {
            synchronized (running) {
                RunningJob run = running.get(job.getId());
                if (run == null) {
                    run = new RunningJob(job.getId());
                    running.put(job.getId(), run);
                    RunningJob starting = run;
                    new Handler(Looper.getMainLooper()).post(() -> start(job, starting));
                }
                run.work.add(work);
            }
        }
        return result;
    }

    @Resetter
    public static void reset() {
        synchronized (running) {
            running.clear();
        }
    }

    /** A job of the app's own code; the system refuses one whose service may not be bound as a job. */
    private static boolean ownJob(JobInfo job) {
        ComponentName service = job.getService();
        try {
            ServiceInfo info = RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(service, 0);
            if (!"android.permission.BIND_JOB_SERVICE".equals(info.permission)) {
                throw new IllegalArgumentException("Scheduled service " + service + " does not require android.permission.BIND_JOB_SERVICE permission");
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("No such service " + service);
        }
        return service.getClassName().startsWith(RuntimeEnvironment.getApplication().getPackageName() + ".");
    }

    // on the main thread: create and bind the job's service and start its job
    @SuppressWarnings("unchecked")
    private static void start(JobInfo job, RunningJob run) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(job.getService().getClassName());
            Intent bind = new Intent().setComponent(job.getService());
            run.service = Robolectric.buildService(type, bind).create();
            IJobService engine = IJobService.Stub.asInterface(run.service.get().onBind(bind));
            JobParameters params = new JobParameters(run, null, job.getId(), job.getExtras(), new Bundle(), null, 0,
                    job.getMaxExecutionDelayMillis() > 0, false, false, null, null, null);
            engine.startJob(params);
        } catch (ClassNotFoundException | RemoteException e) {
            throw new IllegalStateException("job " + job.getId() + " could not start", e);
        }
    }
}
