// Stand-in for Firebase Storage's StorageReference: a path under the storage folder (see
// FirebaseStorage). Each call does its file work at once and returns a completed Task.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    /** Slashes at either end and doubled slashes are dropped, so "a/" + "b" is "a/b". */
    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(part);
        }
        return new StorageReference(root, joined.toString());
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return "/" + path;
    }

    public Task<ListResult> listAll() {
        File[] children = file().listFiles();
        List<StorageReference> items = new ArrayList<>();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (!child.isDirectory()) items.add(child(child.getName()));
            }
        }
        return Tasks.forResult(new ListResult(items));
    }

    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : ActivityThread.currentApplication().getContentResolver().openInputStream(uri)) {
            write(in);
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            // A failure comes back as the raw IOException, where Firebase gives a
            // StorageException.
            return Tasks.forException(e);
        }
    }

    public Task<FileDownloadTask.TaskSnapshot> getFile(File destination) {
        try (InputStream in = new FileInputStream(file());
             OutputStream out = new FileOutputStream(destination)) {
            copy(in, out);
            return Tasks.forResult(new FileDownloadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> delete() {
        if (!file().isFile() || !file().delete()) {
            // Firebase reports a missing object as a StorageException with ERROR_OBJECT_NOT_FOUND,
            // not as a FileNotFoundException.
            return Tasks.forException(new FileNotFoundException("Object does not exist: " + getPath()));
        }
        return Tasks.forResult(null);
    }

    private File file() {
        return new File(root, path);
    }

    private void write(InputStream in) throws IOException {
        file().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file())) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
