/*
 * Copies messages saved in tmp_messages back into messages and moves attachment data out of each
 * message row into a separate files table. Each source row is read by column position and its
 * message fields are written to messages. When the row carries file bytes or a thumbnail, a files
 * row is inserted first and its id is stored in the message's file_id, and image attachments also
 * get a scaled JPEG preview. Any exception stops the loop and is rethrown wrapped.
 */
package app.chat;

import android.content.ContentValues;
import android.provider.BaseColumns;
import android.util.Log;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public final class MessagesMigration {

    public static abstract class MessagesRestorer implements BaseColumns {
        public static void restoreMessages(SQLiteDatabase db) throws Exception {
            try {

                // The columns of SELECT * are read by index below, so tmp_messages must keep
                // exactly this order, from _id at 0 through is_downloaded at 23.
                Cursor cursor = db.rawQuery("SELECT * FROM tmp_messages", null);

                while (cursor.moveToNext()) {

                    Long id = cursor.getLong(0);
                    String mid = cursor.getString(1);
                    String cid = cursor.getString(2);
                    String cid_md5 = cursor.getString(3);
                    String rmid = cursor.getString(4);
                    String fmid = cursor.getString(5);
                    String gid = cursor.getString(6);
                    Long d0 = cursor.getLong(7);
                    Long d1 = cursor.getLong(8);
                    Long d2 = cursor.getLong(9);
                    Long dExp = cursor.getLong(10);
                    String message = cursor.getString(11);
                    String messageType = cursor.getString(12);
                    byte[] file = cursor.getBlob(13);
                    String filethumb = cursor.getString(14);
                    long filesize = cursor.getLong(15);
                    int filepartcount = cursor.getInt(16);
                    String filename = cursor.getString(17);
                    int filenumberofpages = cursor.getInt(18);
                    String hash = cursor.getString(19);
                    Long fileCreateDate = cursor.getLong(20);
                    int gelengiden = cursor.getInt(21);
                    int is_new = cursor.getInt(22);
                    int is_downloaded = cursor.getInt(23);



                    ContentValues values = new ContentValues();
                    // Writing _id explicitly keeps each message's original id instead of letting
                    // SQLite assign a new one.
                    values.put("_id", id);
                    values.put("mid", mid);
                    values.put("cid", cid);
                    values.put("cid_md5", cid_md5);
                    values.put("rmid", rmid);
                    values.put("fmid", fmid);
                    values.put("gid", gid);
                    values.put("d0", d0);
                    values.put("d1", d1);
                    values.put("message", message);
                    values.put("message_type", messageType);
                    values.put("gelengiden", gelengiden);
                    values.put("is_new", is_new);
                    values.put("is_downloaded", is_downloaded);

                    // A blob or a thumbnail alone is enough to create a files row; the remaining
                    // file columns are copied as read, even if null or zero.
                    if (file != null || filethumb != null) {

                        // file data moves to its own table, the message keeps a reference
                        ContentValues fileValues = new ContentValues();
                        fileValues.put("file", file);
                        fileValues.put("filethumb", filethumb);
                        fileValues.put("filesize", filesize);
                        fileValues.put("filepartcount", filepartcount);
                        fileValues.put("filename", filename);
                        fileValues.put("filenumberofpages", filenumberofpages);
                        fileValues.put("hash", hash);

                        if (messageType.equals("image") && file != null) {
                            try {
                                // The preview is decoded through ImageUtils with 300 by 300 as the
                                // target size and re-encoded as JPEG. If that fails, the full
                                // image bytes are stored as the preview instead.
                                byte[] preview = ImageUtils.toJpegBytes(ImageUtils.decodeScaledBitmap(file, 300, 300));
                                fileValues.put("imagepreview", preview);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("!!!", "file to preview hatasi: " + e.getMessage());
                                fileValues.put("imagepreview", file);
                            }
                        }

                        // insert returns -1 on failure; file_id is then left out of values, and
                        // the message is still inserted without a file reference.
                        long fileId = db.insert("files", null, fileValues);
                        if (fileId > -1)
                            values.put("file_id", (int) fileId);

                    } else {
                        values.putNull("file_id");
                    }

                    // insert reports failure by returning -1 rather than throwing, and that result
                    // is not checked here.
                    db.insert("messages", null, values);

                }

                cursor.close();

            } catch (Exception ex) {
                throw new Exception(ex);
            }

        }
    }

}
