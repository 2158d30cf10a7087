/*
 * Wraps a cached thread pool that runs import runnables. executeTasks submits a batch and blocks
 * until every task finishes, executeTask runs one task without waiting, and stopAllThreads
 * interrupts running tasks and rejects new ones.
 */
package com.weltavia.service.ImportServices;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ImportExecutor {
    ThreadPoolExecutor mThreadPoolExecutor = null;

    public ImportExecutor() {
        mThreadPoolExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    }

    public void executeTasks(List<BaseRunnable> mtasks) throws InterruptedException {
        mThreadPoolExecutor.invokeAll(mtasks);
    }

    public void stopAllThreads() {
        mThreadPoolExecutor.shutdownNow();
    }

    public void executeTask(Runnable task) {
        mThreadPoolExecutor.execute(task);
    }
}
