/*
 * Holds SQL that copies each files row into files_details, turning files._id into file_id. It sets
 * is_downloaded to 1 when any message referencing that file has is_downloaded = 1, and to 0
 * otherwise.
 */
package app.chat;

import android.provider.BaseColumns;

public class FilesDetailsMigration {

    public static abstract class FilesDetailsContract implements BaseColumns {

        public static String copyFilesDetailsSql = "INSERT INTO files_details(file_id, filethumb, filesize, filepartcount, filename, filenumberofpages, hash, imagepreview, filepath, is_downloaded) " +
                    "SELECT _id, filethumb, filesize, filepartcount, filename, filenumberofpages, hash, imagepreview, filepath, ( CASE " +
                    "WHEN ( SELECT EXISTS(SELECT 1 FROM messages WHERE messages.file_id = files._id AND messages.is_downloaded = 1 )) THEN 1 " +
                    "ELSE 0  END  ) FROM files";

    }

}
