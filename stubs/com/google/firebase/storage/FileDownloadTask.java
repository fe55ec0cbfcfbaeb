// Stand-in for Firebase Storage's FileDownloadTask. The stand-in's getFile returns a completed
// Task<FileDownloadTask.TaskSnapshot> rather than a FileDownloadTask; only the snapshot (empty:
// the app reads none of it) is kept.
package com.google.firebase.storage;

public class FileDownloadTask {
    private FileDownloadTask() {
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
