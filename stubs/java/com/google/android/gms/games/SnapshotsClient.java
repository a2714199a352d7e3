// Stand-in for Google Play Games saved games, which are Google's own and not rebuilt here.
// Snapshots live per app under its files dir; an opened one stays open, and can't be opened again,
// until it is committed or discarded. The picker screen is Google's UI, so the picker
// intent only carries its arguments and a run hands the pick back through onActivityResult.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    private static final Set<String> OPEN = ConcurrentHashMap.newKeySet();

    private final File directory;

    SnapshotsClient(Context context) {
        directory = new File(context.getFilesDir(), "snapshots");
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete,
                                                int maxSnapshots) {
        Intent intent = new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT")
                .putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots);
        return new Task<>(intent, null);
    }

    /**
     * In this stub conflictPolicy is ignored and open never reports a conflict, unlike Play Games,
     * which uses the policy to resolve conflicting saved versions.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        File data = new File(new File(directory, name), "data");
        try {
            if (!data.exists() && !createIfNotFound) {
                throw new FileNotFoundException("Snapshot not found: " + name);
            }
            if (!OPEN.add(data.getParent())) {
                throw new IOException("Snapshot is already open: " + name);
            }
            byte[] bytes = data.exists() ? Files.readAllBytes(data.toPath()) : new byte[0];
            return new Task<>(new DataOrConflict<>(new Snapshot(name, bytes)), null);
        } catch (IOException e) {
            return new Task<>(null, e);
        }
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        SnapshotMetadata metadata = snapshot.getMetadata();
        File folder = new File(directory, metadata.getUniqueName());
        try {
            folder.mkdirs();
            Files.write(new File(folder, "data").toPath(), snapshot.getSnapshotContents().readFully());
            Files.write(new File(folder, "description").toPath(),
                    change.getDescription().getBytes(StandardCharsets.UTF_8));
            OPEN.remove(folder.getPath());
            return new Task<>(metadata, null);
        } catch (IOException e) {
            return new Task<>(null, e);
        }
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        OPEN.remove(new File(directory, snapshot.getMetadata().getUniqueName()).getPath());
        return new Task<>(null, null);
    }

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        /**
         * Always false in this stub, while the real class returns true when a conflict is left for
         * the caller to resolve.
         */
        public boolean isConflict() {
            return false;
        }

        public T getData() {
            return data;
        }
    }
}
