// Stand-in for firebase-storage's progress listener: receives a snapshot as an upload proceeds.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
