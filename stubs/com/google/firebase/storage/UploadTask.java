// Stand-in for Firebase Storage's UploadTask. The stand-in's putFile returns a completed
// Task<UploadTask.TaskSnapshot> rather than an UploadTask; only the snapshot (empty: the app reads
// none of it) is kept here.
package com.google.firebase.storage;

public class UploadTask {
    private UploadTask() {
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
