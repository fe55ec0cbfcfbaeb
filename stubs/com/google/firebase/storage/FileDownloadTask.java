// Stand-in for Firebase Storage's FileDownloadTask. The stand-in's getFile returns a completed
// Task<FileDownloadTask.TaskSnapshot> rather than a FileDownloadTask; only the snapshot is kept.
package com.google.firebase.storage;

public class FileDownloadTask {
    private FileDownloadTask() {
    }

    public static class TaskSnapshot {
        private final long bytes;

        TaskSnapshot(long bytes) {
            this.bytes = bytes;
        }

        public long getBytesTransferred() {
            return bytes;
        }

        public long getTotalByteCount() {
            return bytes;
        }
    }
}
