// Stand-in for firebase-storage's upload task: copies the local file into the bucket's local folder
// (see FirebaseStorage) on a background thread, can be paused, resumed and cancelled, and reports
// progress, success and failure to its listeners on the main thread. It is the play-services Task
// of its snapshot; complete listeners receive this task itself.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    private final FirebaseStorage storage;
    final StorageReference reference;
    private final File source;
    private final File target;
    private final StorageMetadata metadata;
    private final TaskCompletionSource<TaskSnapshot> completion = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile long bytesTransferred;
    private volatile long totalByteCount;
    private boolean paused;
    private boolean cancelled;

    UploadTask(FirebaseStorage storage, StorageReference reference, File source, File target, StorageMetadata metadata) {
        this.storage = storage;
        this.reference = reference;
        this.source = source;
        this.target = target;
        this.metadata = metadata;
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                copy();
            }
        }, "UploadTask " + target.getName()).start();
    }

    private void copy() {
        totalByteCount = source.length();
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    waitWhilePaused();
                    out.write(buffer, 0, n);
                    bytesTransferred += n;
                    final TaskSnapshot snapshot = getSnapshot();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (OnProgressListener<? super TaskSnapshot> listener : progressListeners) {
                                listener.onProgress(snapshot);
                            }
                        }
                    });
                }
            }
            storage.activeUploads.remove(this);
            completion.setResult(getSnapshot());
        } catch (Exception e) {
            target.delete();
            storage.activeUploads.remove(this);
            completion.setException(e);
        }
    }

    private synchronized void waitWhilePaused() throws IOException, InterruptedException {
        while (paused && !cancelled) {
            wait();
        }
        if (cancelled) {
            throw new IOException("The upload was cancelled");
        }
    }

    public TaskSnapshot getSnapshot() {
        return new TaskSnapshot(metadata, bytesTransferred, totalByteCount);
    }

    /** True while the copy runs: not paused and not finished. */
    public synchronized boolean isInProgress() {
        return !paused && !completion.getTask().isComplete();
    }

    public synchronized boolean isPaused() {
        return paused && !completion.getTask().isComplete();
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    /** The task then fails with an IOException. */
    public synchronized void cancel() {
        cancelled = true;
        notifyAll();
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        completion.getTask().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        completion.getTask().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        completion.getTask().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(OnFailureListener listener) {
        completion.getTask().addOnFailureListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        completion.getTask().addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        completion.getTask().addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnCompleteListener(final OnCompleteListener<TaskSnapshot> listener) {
        completion.getTask().addOnCompleteListener(new OnCompleteListener<TaskSnapshot>() {
            @Override
            public void onComplete(Task<TaskSnapshot> task) {
                listener.onComplete(UploadTask.this);
            }
        });
        return this;
    }

    @Override
    public Exception getException() {
        return completion.getTask().getException();
    }

    @Override
    public TaskSnapshot getResult() {
        return completion.getTask().getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return completion.getTask().getResult(exceptionType);
    }

    @Override
    public boolean isCanceled() {
        return completion.getTask().isCanceled();
    }

    @Override
    public boolean isComplete() {
        return completion.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return completion.getTask().isSuccessful();
    }

    /** The state of an upload: its metadata and how many of its bytes have been copied. */
    public static class TaskSnapshot {
        private final StorageMetadata metadata;
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(StorageMetadata metadata, long bytesTransferred, long totalByteCount) {
            this.metadata = metadata;
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
