// Stand-in for firebase-storage (not served by any registry). A bucket is a local folder,
// <java.io.tmpdir>/firebase-storage/<bucket> (the app's cache folder on a device): uploads are
// copied there under their reference path, where the code can read them back.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseStorage {

    private static final Map<String, FirebaseStorage> INSTANCES = new HashMap<>();

    final File root;
    final List<UploadTask> activeUploads = new CopyOnWriteArrayList<>();

    private FirebaseStorage(File root) {
        this.root = root;
    }

    /** The storage of the app's configured bucket. */
    public static FirebaseStorage getInstance(FirebaseApp app) {
        return getInstance("gs://" + app.getOptions().getStorageBucket());
    }

    /** The storage of the bucket named in url, e.g. "gs://my-bucket". */
    public static synchronized FirebaseStorage getInstance(String url) {
        String bucket = url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "").replaceAll("/+$", "");
        FirebaseStorage storage = INSTANCES.get(bucket);
        if (storage == null) {
            File base = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
            storage = new FirebaseStorage(new File(base, bucket));
            INSTANCES.put(bucket, storage);
        }
        return storage;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
