// Stand-in for Firebase Storage's UploadTask. The stand-in's putFile/putBytes return a completed
// Task<UploadTask.TaskSnapshot> rather than an UploadTask; only the snapshot is kept here.
package com.google.firebase.storage;

public class UploadTask {
    private UploadTask() {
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
