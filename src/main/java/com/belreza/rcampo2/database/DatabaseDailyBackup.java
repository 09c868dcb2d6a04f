/*
 * Makes at most one zipped database backup per user per day. It first checks a per-user date
 * stored in the session, then the modification day of the newest file in the backup directory. If
 * neither shows today, it zips the database, keeps the five newest backups, empties the zip
 * directory and records today's date. It returns true only when a backup was made; any exception
 * is logged and gives false.
 */
package com.belreza.rcampo2.database;

import com.belreza.rcampo2.account.SessionManager;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.joda.time.DateTime;

public class DatabaseDailyBackup {

    private User user;

    public DatabaseDailyBackup(User user) {
        this.user = user;
    }

    public boolean execute() {
        return this.execute(this.user);
    }

    public boolean execute(User user) {
        try {
            if(user==null || !user.isAuthenticated()) return false;

            SessionManager sessionManager = user.getSessionManager();

            // The key includes the user id, so each user's last backup date is tracked separately
            // in the session.
            String keyLatestBackup = user.getId()+"_latest_backup_date";
            String latest = sessionManager.getString(keyLatestBackup);

            DateTimeLisbon dtlNow = DateTimeLisbon.instance();
            String todayDate = dtlNow.str().date();

            // Dates are compared as strings from DateTimeLisbon; a match means a backup already
            // happened today.
            if(latest!=null && todayDate!=null && todayDate.equalsIgnoreCase(latest)) return false;

            String backupDir = user.getFileSystemUtil().getBackupDir();
            File[] files = user.getFileSystemUtil().getFiles(backupDir, null);
            if(files!=null && files.length > 0) {
                // newest first
                Arrays.sort( files, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        return Long.compare(file2.lastModified(), file1.lastModified());
                    }
                });

                // The newest file's modification time is truncated to the start of its day and
                // compared with the start of today. At or after today means a backup exists
                // already, so today's date is stored and the next call stops at the session check.
                DateTime dateTimeFile = new DateTime(files[0].lastModified());
                dateTimeFile = dateTimeFile.withTimeAtStartOfDay();

                DateTime todayTimeSoD = DateTime.now().withTimeAtStartOfDay();
                if(dateTimeFile.compareTo(todayTimeSoD)>=0) {
                    sessionManager.put( keyLatestBackup, todayDate);
                    return false;
                }
            }

            user.getDatabase().zip();

            // keepLatest is given 5, so only the five newest files in the backup directory are
            // kept after each new zip.
            int maximumBackups = 5;
            user.getFileSystemUtil().keepLatest( backupDir, null, maximumBackups );

            user.getFileSystemUtil().deleteFiles(user.getFileSystemUtil().getZipDir(),null );

            // The date is stored only after the zip and cleanup finish; an exception before this
            // leaves it unset, so the next call tries again.
            sessionManager.put( keyLatestBackup, todayDate);

            return true;
        }
        catch (Exception e) {
            Logger.me( this.getClass(), "executeBackup", e);
        }
        return false;
    }
}
