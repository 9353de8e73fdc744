/*
 * Restores the speed dial database on a loader's background thread from a zip holding an entry
 * with the same name the backup task writes, returning true on success. The entry is read into a
 * temporary file beside the database, which is then renamed over the database, and only after that
 * is the speed dial refresher told to reload. Starting the loader forces a load and stopping it
 * cancels that load.
 */
package com.zenmevio.adblocker.speeddial.backup;

import android.content.Context;

import com.zenmevio.adblocker.speeddial.SpeedDialRefresher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DatabaseRestoreTask extends android.support.v4.content.AsyncTaskLoader<Boolean> {

    private final File backupFile;

    public DatabaseRestoreTask(final Context context, final File backupFile) {
        super(context);
        this.backupFile = backupFile;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public Boolean loadInBackground() {
        return restoreDatabase();
    }

    public Boolean restoreDatabase() {
        // An absent or unreadable archive fails before the temporary file is created, so there is
        // nothing to clean up.
        if (!this.backupFile.exists() || !this.backupFile.canRead()) {
            return false;
        }

        final File databaseFile = this.getContext().getDatabasePath("speeddial1.db");
        // The entry is copied beside the database and replaces it only once read whole, so a broken
        // archive, or one without the entry, leaves the database as it was.
        final File restoredFile = new File(databaseFile.getPath() + ".restore");
        boolean found = false;

        try (FileInputStream fileInputStream = new FileInputStream(this.backupFile);
             ZipInputStream inputStream = new ZipInputStream(fileInputStream)) {
            try (FileOutputStream outputStream = new FileOutputStream(restoredFile)) {
                ZipEntry zipEntry;
                // Only the speed dial database entry is copied; other entries are skipped
                while ((zipEntry = inputStream.getNextEntry()) != null) {
                    if ("speeddial1.db".equals(zipEntry.getName())) {
                        found = true;
                        int length;
                        final byte[] buffer = new byte[8192];
                        while ((length = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, length);
                        }
                    }
                }
            }
            // An archive without the entry and a failed rename both delete the temporary copy and
            // report false, leaving the current database in place; the refresh runs only after a
            // successful rename.
            if (!found || !restoredFile.renameTo(databaseFile)) {
                restoredFile.delete();
                return false;
            }
            SpeedDialRefresher.refresh(getContext());
        } catch (final IOException e) {
            // Any read or write error, such as a corrupt archive, also removes the partial
            // temporary copy.
            restoredFile.delete();
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
