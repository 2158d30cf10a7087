// Stand-in for firebase-storage's reference: a path in the bucket's local folder (see FirebaseStorage).
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** The reference at path below this one, e.g. "uploads" then "a.jpg" gives "uploads/a.jpg". */
    public StorageReference child(String pathString) {
        String childPath = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(storage, path.isEmpty() ? childPath : path + "/" + childPath);
    }

    /** Starts copying the local file at uri into the bucket folder at this reference's path. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        UploadTask task = new UploadTask(storage, this, new File(uri.getPath()),
                new File(storage.root, path), metadata);
        storage.activeUploads.add(task);
        task.start();
        return task;
    }

    /** Uploads not yet finished to this reference or to a path below it. */
    public List<UploadTask> getActiveUploadTasks() {
        List<UploadTask> tasks = new ArrayList<>();
        for (UploadTask task : storage.activeUploads) {
            String taskPath = task.reference.path;
            if (path.isEmpty() || taskPath.equals(path) || taskPath.startsWith(path + "/")) {
                tasks.add(task);
            }
        }
        return tasks;
    }
}
