/*
 * Writes the speed dial database into a one-entry zip at a given path on a loader's background
 * thread, returning true on success. Starting the loader forces a load and stopping it cancels
 * that load, and the backup method can also be called directly.
 */
package com.zenmevio.adblocker.speeddial.backup;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DatabaseBackupTask extends android.support.v4.content.AsyncTaskLoader<Boolean> {

    private final File backupFile;

    public DatabaseBackupTask(final Context context, final File backupFile) {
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
        return backupDatabase();
    }

    public Boolean backupDatabase() {
        // If the parent directory is missing and cannot be created, the backup fails before any
        // file is opened.
        if (!this.backupFile.getParentFile().exists()) {
            if (!this.backupFile.getParentFile().mkdirs()) {
                return false;
            }
        }

        final File databaseFile = this.getContext().getDatabasePath("speeddial1.db");

        // Closing the zip stream writes the archive's central directory, so the zip is complete
        // only once this block ends; a missing database throws here and yields false.
        try (FileOutputStream outputStream = new FileOutputStream(this.backupFile);
             ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)) {
            try (FileInputStream inputStream = new FileInputStream(databaseFile)) {
                zipOutputStream.putNextEntry(new ZipEntry("speeddial1.db"));
                int length;
                final byte[] buffer = new byte[8192];
                while ((length = inputStream.read(buffer)) > 0) {
                    zipOutputStream.write(buffer, 0, length);
                }
            }
        } catch (final IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
