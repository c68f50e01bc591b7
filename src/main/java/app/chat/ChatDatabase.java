/*
 * Keeps the chat app's data in one SQLCipher-encrypted database, reached through a single shared
 * helper, and holds most of the SQL that reads or writes it. onCreate builds the full current
 * schema. onUpgrade only adds two tables and one column and records pending-upgrade flags in
 * SharedPreferences; the version-gated migrate and upgradeTo methods do the heavier schema work
 * and put user_version back to oldVersion when they fail. New messages enter through addMessage,
 * which may first store a security notice and files/files_details rows. Triggers on messages and
 * message_status then keep one conversations row per chat current. Most other methods take an open
 * SQLiteDatabase, run one query, map cursor columns by position or name onto Message,
 * Conversation, ChatGroup or similar objects, and return them or push each through a
 * SettingsCallback, logging errors and returning -1, null or an empty list.
 */
package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;
import com.melvarex.dev.ui.search.SearchActivity;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;


/**
 * Extends SQLCipher's SQLiteOpenHelper, so opening the database runs onCreate for a file with no
 * schema and onUpgrade when the stored user_version is below DATABASE_VERSION. Nearly every other
 * method takes the database handle as a parameter instead of opening it, so the caller decides
 * which handle and transaction a call runs in.
 */
public class ChatDatabase extends SQLiteOpenHelper {
    /**
     * Kept from the first getInstance call; onUpgrade reads SharedPreferences through it and
     * getFileBytesByMid opens content URIs through its content resolver.
     */
    private Context context;
    /**
     * Raising this number makes the helper call onUpgrade with the old stored version; the version
     * gates below compare oldVersion against thresholds from 4 up to 18.
     */
    private static final int DATABASE_VERSION = 18;
    private static final String DATABASE_NAME = "yildiz.db";
    /**
     * The one shared helper, created lazily by getInstance and never replaced afterwards.
     */
    private static ChatDatabase instance;
    private ChatDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // SQLCipher needs its native libraries loaded before any database is opened, so this runs
        // in the constructor, ahead of the first open through this helper.
        SQLiteDatabase.loadLibs(context);
    }
    /**
     * Synchronized so two threads arriving first at once cannot each build a helper; once the
     * instance exists, later context arguments are ignored and the first context stays in use.
     */
    public static synchronized ChatDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ChatDatabase(context);
        }
        return instance;
    }
    //////////////////////////////////////////////////////////////////// CREATE YENİ DATABASE ////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a database file with no schema yet and builds every table, index and
        // trigger in its latest layout, so none of the migration methods are needed for such a
        // file. All statements share one try block: an exception skips the statements after it and
        // is only logged, not rethrown.
        Log.d("!!!", "DATABASE_HELPER ON_CREATE");
        try {
            Log.d("!!!","MESSAGES TABLOSU OLUSTURULUYOR");
            // groups is created first because the FOREIGN KEY clauses of groupsusers and messages
            // refer to groups(gid).
            db.execSQL("CREATE TABLE IF NOT EXISTS groups (gid TEXT PRIMARY KEY,gpublic_key TEXT,gprivate_key TEXT,gtitle TEXT,gimage BLOB,gcreate_user TEXT,gcreate_time BIGINT,gdescription TEXT" +" )");
            String CREATE_GROUPS_USERS_TABLE = "CREATE TABLE IF NOT EXISTS groupsusers (_id INTEGER PRIMARY KEY AUTOINCREMENT,gid TEXT,guser TEXT,guserrole TEXT," +" CONSTRAINT fk_groupusr_grp FOREIGN KEY(gid) REFERENCES groups(gid) )";
            db.execSQL(CREATE_GROUPS_USERS_TABLE);
            // Holds group key pairs for a forwarded message, one row per mid, which the UNIQUE
            // constraint enforces; deleteTempForwardedMessages later removes rows by f_createdate.
            String CREATE_TABLE_TEMPFORWARDEDMESSAGESGROUP = "CREATE TABLE IF NOT EXISTS tempforwardedmessagesgroup (mid TEXT NOT NULL UNIQUE,tempto TEXT,gpublic_key TEXT,gprivate_key TEXT,f_createdate TEXT )";
            db.execSQL(CREATE_TABLE_TEMPFORWARDEDMESSAGESGROUP);
            // Serves the mid lookups in getTempForwardedGroup and getTempForwardedGroupKeys.
            db.execSQL("CREATE INDEX idx_tempforwardedmessagesgroup_mid ON tempforwardedmessagesgroup(mid);");
            // One row per chat id. silent holds a mute-until time in milliseconds that
            // getChatSettingsByCid drops once it has passed; shownotification starts as '1' and
            // pindate as 0, the same value updateChatSettings writes when asked to store a null
            // pin date.
            String createchatsettings = "CREATE TABLE IF NOT EXISTS chatsettings (cid TEXT PRIMARY KEY,silent BIGINT,tone TEXT,block TEXT,shownotification TEXT DEFAULT '1' ,pindate BIGINT DEFAULT 0" +
                        " )";
            db.execSQL(createchatsettings);

            // Tracks file parts during transfer: one row per part name (midpath) of a file id
            // (mid), with status '0' until updateFileData sets '1'. deleteFileParts removes all of
            // a file's rows once every part is '1'.
            String createfileupdownload = "CREATE TABLE IF NOT EXISTS fileupdownload (mid TEXT,midpath TEXT,file TEXT,type TEXT,status TEXT)";
            db.execSQL(createfileupdownload);

            // message_status Table
            String CREATE_MESSAGE_STATUS_TABLE = "CREATE TABLE IF NOT EXISTS message_status (mid TEXT NOT NULL,eposta TEXT NOT NULL,d2 BIGINT,d3 BIGINT, PRIMARY KEY (mid, eposta) )";
            // One row per message and recipient address; the composite primary key rejects a
            // second row for the same pair. d2 and d3 drive the 250 and 300 status codes in the
            // read queries and in TR_MessageStatus_After_Update.
            db.execSQL(CREATE_MESSAGE_STATUS_TABLE);
            // file Table
            String CREATE_TABLE_FILES = "CREATE TABLE IF NOT EXISTS files (_id INTEGER PRIMARY KEY AUTOINCREMENT,file BLOB )" ;
            // Holds the file content as a blob; files_details keeps the metadata for the same file
            // under file_id = files._id.
            db.execSQL(CREATE_TABLE_FILES);
            // RECIPIENT PUBLIC KEYS TABLOSU
            String CREATE_RECIPIENTS_TABLE = "CREATE TABLE IF NOT EXISTS recipientpublickeys (eposta TEXT PRIMARY KEY,public_key TEXT )" ;
            // eposta is the primary key, so the REPLACE in addOrReplaceRecipientPublicKey keeps
            // exactly one key per address.
            db.execSQL(CREATE_RECIPIENTS_TABLE);
            // Calls Table
            String CREATE_TABLE_CALLS = "CREATE TABLE IF NOT EXISTS calls (_id INTEGER PRIMARY KEY AUTOINCREMENT,cid TEXT,room_name TEXT,call_starttime BIGINT,call_endtime BIGINT,call_transferreddata BIGINT,gelengiden INTEGER,is_new INTEGER,call_type TEXT,call_status INTEGER )" ;
            // room_name is the column updateCall and deleteCallsByRoomName2 match on; is_new is
            // the flag getCalls reports and resetCallsIsNew clears.
            db.execSQL(CREATE_TABLE_CALLS);
            // Globalsettings Table
            String CREATE_TABLE_GLOBALSETTINGS = "CREATE TABLE IF NOT EXISTS globalsettings (_id INTEGER PRIMARY KEY,settings TEXT  )" ;
            // Holds the settings JSON; addGlobalSetting always writes _id 1 with REPLACE, so
            // repeated saves keep one row.
            db.execSQL(CREATE_TABLE_GLOBALSETTINGS);
             // Files Details Table
            String CREATE_TABLE_FILESDETAILS = "CREATE TABLE IF NOT EXISTS files_details (_id INTEGER PRIMARY KEY AUTOINCREMENT,file_id INTEGER, filethumb TEXT,filesize INTEGER,filepartcount INTEGER,filename TEXT,filenumberofpages INTEGER,hash TEXT,imagepreview BLOB,filepath TEXT,is_downloaded INTEGER )" ;
            // Metadata per stored file; is_downloaded = 1 and filepath IS NULL are the filters the
            // storage-size queries use to find files kept inside the database.
            db.execSQL(CREATE_TABLE_FILESDETAILS);
            // file_id is the join key from messages in nearly every message query, and hash is the
            // lookup key for getFileIdByHash and getStoredFileIdByHash.
            db.execSQL("CREATE INDEX idx_files_details_file_id ON files_details(file_id);");
            db.execSQL("CREATE INDEX idx_files_details_hash ON files_details(hash);");
            // CONVERSATION Table
            String CREATE_CONVERSATION_TABLE = "CREATE TABLE IF NOT EXISTS conversations (conversations_id TEXT PRIMARY KEY," +
                    "mid TEXT, cid TEXT,gid TEXT,d0 BIGINT,message TEXT,message_type TEXT,badge INTEGER,status INTEGER,gelengiden INTEGER" +
                    " )" ;
            // One row per chat, keyed by conversations_id, which the insert trigger sets to the
            // group id or to the contact cid. badge counts unread messages, and status mirrors the
            // delivery state of the chat's latest message.
            db.execSQL(CREATE_CONVERSATION_TABLE);
            // message Table
            String CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,mid TEXT NOT NULL UNIQUE,cid TEXT,cid_md5 TEXT,rmid TEXT,fmid TEXT,gid TEXT,d0 BIGINT,d1 BIGINT,message TEXT," +
                    "message_type INTEGER,gelengiden INTEGER,is_new INTEGER DEFAULT 1,is_downloaded INTEGER,file_id INTEGER, starred INTEGER DEFAULT 0,"+
                    "CONSTRAINT fk_msg_grp_gid FOREIGN KEY(gid) REFERENCES groups(gid) " +
                    "CONSTRAINT fk_msg_file_id FOREIGN KEY(file_id) REFERENCES files(_id) " +
                    " )";
            // mid is UNIQUE, so inserting the same message id twice fails. The column order fixes
            // the positions that the cursor code reads by index: 0 _id, 1 mid, 2 cid, 3 cid_md5, 4
            // rmid, 5 fmid, 6 gid, 7 d0, 8 d1, 9 message, 10 message_type, 11 gelengiden, 12
            // is_new, 13 is_downloaded, 14 file_id, 15 starred. Adding a column anywhere but the
            // end shifts those reads.
            db.execSQL(CREATE_MESSAGE_TABLE);
            // migrateToVersion5 drops and recreates this same index name around its rebuild of
            // messages.
            db.execSQL("CREATE INDEX idx_messagesmid_cid ON messages(mid, cid);");

            /* conversations table triggers */
            String CREATE_CONVERSATION_INSERT_TRIGGER = "CREATE TRIGGER IF NOT EXISTS TR_Messages_After_Insert\n" +
                    "  AFTER INSERT ON messages\n" +
                    "  WHEN NEW.message_type NOT IN ('call')\n" +
                    "  BEGIN\n" +
                    "  INSERT INTO conversations(conversations_id, mid, cid, gid, d0, message, message_type, badge, status, gelengiden) \n" +
                    "  VALUES(\n" +
                    "   CASE WHEN (NEW.gid IS NOT NULL OR NEW.gid !='') THEN NEW.gid ELSE NEW.cid END,\n" +
                    "\tNEW.mid,\n" +
                    "   NEW.cid, \n" +
                    "\tNEW.gid, \n" +
                    "\tNEW.d0,\n" +
                    "\tNEW.message,\n" +
                    "\tNEW.message_type,\n" +
                    "\tNEW.is_new,\n" +
                    "\t0,\n" +
                    "\tNEW.gelengiden)\n" +
                    "\tON CONFLICT(conversations_id) \n" +
                    "\t\tDO UPDATE SET \n" +
                    "\t\t\tmid = NEW.mid,\n" +
                    "\t\t\tcid = NEW.cid,\n" +
                    "\t\t\td0 = NEW.d0,\n" +
                    "\t\t\tmessage = NEW.message,\n" +
                    "\t\t\tmessage_type = NEW.message_type,\n" +
                    "\t\t\tbadge = badge + NEW.is_new,\n" +
                    "\t\t\tstatus = 0,\n" +
                    "\t\t\tgelengiden = NEW.gelengiden;\n" +
                    "  END;";
            // Every new message except type 'call' upserts its chat's conversations row. The key
            // is NEW.gid when the CASE test holds and NEW.cid otherwise; for a NULL gid, IS NOT
            // NULL is false and != '' is NULL, so the ELSE applies. That is why addMessage leaves
            // gid unset for direct messages. A first message seeds badge with is_new; later ones
            // add is_new, so badge 2 plus an unread message (is_new 1) becomes 3, and status is
            // reset to 0.
            db.execSQL(CREATE_CONVERSATION_INSERT_TRIGGER);

            // Fires on every UPDATE of messages, including is_new, starred, d1 and message_type
            // changes. It touches only the conversations row whose mid is this message, meaning
            // only while it is still the chat's latest message: status becomes 100 once d1 is set,
            // -100 when only d0 is set, otherwise 0, and message_type is copied over.
            String CREATE_CONVERSATION_UPDATE_TRIGGER = "CREATE TRIGGER TR_Messages_After_Update\n" +
                    "AFTER UPDATE ON messages\n" +
                    "BEGIN\n" +
                        "\tUPDATE conversations SET\n" +
                        "\tstatus=(\n" +
                        "\t\t\tCASE\n" +
                        "\t\t\t\tWHEN NEW.d1 IS NOT NULL THEN \"100\"\n" +
                        "\t\t\t\tWHEN NEW.d0 IS NOT NULL THEN \"-100\"\n" +
                        "\t\t\t\tELSE \"0\"\n" +
                        "\t\t\tEND),\n" +
                        "\t\t\tmessage_type =  NEW.message_type\n" +
                        "\tWHERE mid=NEW.mid;\n" +
                    "END;";
            db.execSQL(CREATE_CONVERSATION_UPDATE_TRIGGER);

            // message_status update trigger
            String CREATE_MESSAGESTATUS_UPDATE_TRIGGER = "CREATE TRIGGER IF NOT EXISTS TR_MessageStatus_After_Update\n" +
                    "\tAFTER UPDATE ON message_status\n" +
                    "BEGIN\n" +
                    "\tUPDATE conversations SET\n" +
                    "\tstatus=(\n" +
                        "\t\t\tCASE\n" +
                        "\t\t\t\tWHEN NEW.d3 IS NOT NULL THEN 300\n" +
                        "\t\t\t\tWHEN NEW.d2 IS NOT NULL THEN 250\n" +
                        "\t\t\tEND\n" +
                    "\t\t)\n" +
                    "\tWHERE mid = NEW.mid;\n" +
                    "END;";
            // When a receipt row changes, the conversation showing that mid gets 300 if this row
            // has d3, or 250 if it has d2. With neither set, the CASE has no ELSE and writes NULL.
            db.execSQL(CREATE_MESSAGESTATUS_UPDATE_TRIGGER);
            // contacts and userprofile as the migrations leave them (v7/v11), so a new file has them too
            db.execSQL("CREATE TABLE IF NOT EXISTS contacts (phone TEXT UNIQUE,eposta TEXT PRIMARY KEY,eposta_md5 TEXT,screen_name TEXT,status TEXT,contact_name TEXT )");
            db.execSQL("CREATE TABLE IF NOT EXISTS userprofile (phone TEXT NOT NULL UNIQUE,eposta TEXT UNIQUE,screen_name TEXT,status TEXT,contact_name TEXT,server_token TEXT )");
        } catch (Exception error) { Log.d("!!!", "Database Helper onCreate hatasi: " + error.getMessage());}
        Log.d("!!!","MESSAGES TABLOSU OLUSTURULDU");}
    //////////////////////////////////////////////////////////////////// UPGRADE EXISTING DATABASE ////////////////////////////////////////////////////////////////////////
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs during the helper's open with oldVersion read from user_version. It makes the
        // chatsettings and fileupdownload tables and the is_downloaded column itself. For every
        // other step it only records in SharedPreferences that an upgrade is pending, and the
        // schema work is left to the version-gated methods below.
        Log.d("!!!", "DATABASE_HELPER ON_UPGRADE");

        // Created unconditionally with IF NOT EXISTS, so every upgrade path has these two tables
        // whatever version it starts from.
        String createchatsettings = "CREATE TABLE IF NOT EXISTS chatsettings (cid TEXT PRIMARY KEY,silent BIGINT,tone TEXT,block TEXT,shownotification TEXT DEFAULT '1' ,pindate BIGINT DEFAULT 0" +
                " )";
        db.execSQL(createchatsettings);

        String createfileupdownload = "CREATE TABLE IF NOT EXISTS fileupdownload (mid TEXT,midpath TEXT,file TEXT,type TEXT,status TEXT)";
        db.execSQL(createfileupdownload);

        // Only databases older than version 4 lack is_downloaded. columnExists guards the ALTER
        // because SQLite rejects adding a column that already exists, which would abort the whole
        // onUpgrade.
        if (oldVersion < 4) {
            // VERSION 3 to VERSION 4 upgrade processes
            // is_downloaded column
            boolean isDownloadedColumnExists = columnExists(db, "messages", "is_downloaded");
            if(!isDownloadedColumnExists) {
                db.execSQL("ALTER TABLE messages ADD COLUMN is_downloaded INTEGER;");
                // Rows that already carried file content are marked downloaded (1), and the others
                // stay NULL. The statement relies on the old messages table having a file column.
                db.execSQL("UPDATE messages SET is_downloaded = 1 WHERE file IS NOT NULL AND file != \"\" ");
            }
        }
        // Every gate writes the same three keys to the same preferences file, so the last gate
        // passed wins. Upgrading from 3 runs all of them and leaves newVersion 18, oldVersion 3
        // and hasUpdate true. commit writes synchronously, so the flags are stored before the open
        // returns.
        if(oldVersion < 5){
            SharedPreferences prefs = context.getSharedPreferences("dev.yildiz.sharedpreferences.db.version", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt("newVersion", 5);
            prefsEdit.putInt("oldVersion", oldVersion);
            prefsEdit.putBoolean("hasUpdate", true);
            prefsEdit.commit();
        }

        if(oldVersion < 6){
            SharedPreferences prefs = context.getSharedPreferences("dev.yildiz.sharedpreferences.db.version", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt("newVersion", 6);
            prefsEdit.putInt("oldVersion", oldVersion);
            prefsEdit.putBoolean("hasUpdate", true);
            prefsEdit.commit();
        }

        if(oldVersion < 7){
            SharedPreferences prefs = context.getSharedPreferences("dev.yildiz.sharedpreferences.db.version", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt("newVersion", 7);
            prefsEdit.putInt("oldVersion", oldVersion);
            prefsEdit.putBoolean("hasUpdate", true);
            prefsEdit.commit();
        }

        if(oldVersion < 8){
            SharedPreferences prefs = context.getSharedPreferences("dev.yildiz.sharedpreferences.db.version", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt("newVersion", 8);
            prefsEdit.putInt("oldVersion", oldVersion);
            prefsEdit.putBoolean("hasUpdate", true);
            prefsEdit.commit();
        }

        if(oldVersion < 9){
            SharedPreferences prefs = context.getSharedPreferences("dev.yildiz.sharedpreferences.db.version", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt("newVersion", 9);
            prefsEdit.putInt("oldVersion", oldVersion);
            prefsEdit.putBoolean("hasUpdate", true);
            prefsEdit.commit();
        }

        if(oldVersion < 10){
            SharedPreferences prefs = context.getSharedPreferences("dev.yildiz.sharedpreferences.db.version", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt("newVersion", 10);
            prefsEdit.putInt("oldVersion", oldVersion);
            prefsEdit.putBoolean("hasUpdate", true);
            prefsEdit.commit();
        }

        if(oldVersion < 11){
            SharedPreferences prefs = context.getSharedPreferences("dev.yildiz.sharedpreferences.db.version", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt("newVersion", 11);
            prefsEdit.putInt("oldVersion", oldVersion);
            prefsEdit.putBoolean("hasUpdate", true);
            prefsEdit.commit();
        }

        if(oldVersion < 12){
            SharedPreferences prefs = context.getSharedPreferences("dev.yildiz.sharedpreferences.db.version", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt("newVersion", 12);
            prefsEdit.putInt("oldVersion", oldVersion);
            prefsEdit.putBoolean("hasUpdate", true);
            prefsEdit.commit();
        }

        // oldVersion 12 and 13 both first match this gate, so either one records newVersion 14
        // here before the later gates overwrite it.
        if(oldVersion < 14){
            SharedPreferences prefs = context.getSharedPreferences("dev.yildiz.sharedpreferences.db.version", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt("newVersion", 14);
            prefsEdit.putInt("oldVersion", oldVersion);
            prefsEdit.putBoolean("hasUpdate", true);
            prefsEdit.commit();
        }

        if(oldVersion < 15){
            SharedPreferences prefs = context.getSharedPreferences("dev.yildiz.sharedpreferences.db.version", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt("newVersion", 15);
            prefsEdit.putInt("oldVersion", oldVersion);
            prefsEdit.putBoolean("hasUpdate", true);
            prefsEdit.commit();
        }

        if(oldVersion < 16){
            SharedPreferences prefs = context.getSharedPreferences("dev.yildiz.sharedpreferences.db.version", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt("newVersion", 16);
            prefsEdit.putInt("oldVersion", oldVersion);
            prefsEdit.putBoolean("hasUpdate", true);
            prefsEdit.commit();
        }

        if(oldVersion < 17){
            SharedPreferences prefs = context.getSharedPreferences("dev.yildiz.sharedpreferences.db.version", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt("newVersion", 17);
            prefsEdit.putInt("oldVersion", oldVersion);
            prefsEdit.putBoolean("hasUpdate", true);
            prefsEdit.commit();
        }

        if(oldVersion < 18){
            SharedPreferences prefs = context.getSharedPreferences("dev.yildiz.sharedpreferences.db.version", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt("newVersion", 18);
            prefsEdit.putInt("oldVersion", oldVersion);
            prefsEdit.putBoolean("hasUpdate", true);
            prefsEdit.commit();
        }
    }

    /**
     * Version 5 step. Rebuilds groups, groupsusers and messages into their new layout in one
     * transaction and moves per-recipient delivery times from messages into message_status. It
     * does nothing when oldVersion is 5 or more. On failure it ends the transaction unmarked,
     * which rolls it back, then sets user_version back to oldVersion so the next open runs
     * onUpgrade again, and reports the exception through errorCallback when one is given.
     */
    public void migrateToVersion5(SQLiteDatabase database, int oldVersion, int newVersion, MigrationLauncher.ErrorCallback errorCallback) {
        if (oldVersion < 5) {
            database.beginTransaction();
            try{
                Log.e("DB-update", "db upgrade işlemi yapılıyor" );

                // mid_cid index drop
                String DROP_MESSAGES_MID_CID_INDEX = "DROP INDEX IF EXISTS idx_messagesmid_cid";
                // The new messages table gets an index with this same name. A rename carries the
                // old index along with tmp_messages, so it is dropped first to free the name.
                database.execSQL(DROP_MESSAGES_MID_CID_INDEX);

                // messages İÇİN TEMP TABLOYA TASIMA BASLA --------------------------------------------------------------------------------

                // MESSAGES TABLOSUNU TMPMESSAGE OLARAK RENAME EDELIM.
                String RENAME_TABLE_MESSAGES_TO_TEMPMESSAGES = "ALTER TABLE MESSAGES RENAME TO tmp_messages";
                // The old rows wait in tmp_messages until restoreMessages has copied them into the
                // new table; the temporary table is dropped only after that.
                database.execSQL(RENAME_TABLE_MESSAGES_TO_TEMPMESSAGES);

                // groups İÇİN TABLO YENİDEN AÇILDI. groupsusers groups tablosuna foreign key ile bağlı olduğu için once groups olusturuldu
                String RENAME_TABLE_GROUPS_TO_TMPGROUPS = "ALTER TABLE groups RENAME TO tmp_groups";
                // groups is rebuilt through a copy rather than altered. It has to exist again
                // before groupsusers and messages are recreated, because their FOREIGN KEY clauses
                // point at it.
                database.execSQL(RENAME_TABLE_GROUPS_TO_TMPGROUPS);

                String CREATE_GROUPS_TABLE = "CREATE TABLE IF NOT EXISTS groups (gid TEXT PRIMARY KEY,gpublic_key TEXT,gprivate_key TEXT,gtitle TEXT,gimage BLOB,gcreate_user TEXT,gcreate_time BIGINT,gdescription TEXT" +" )";
                database.execSQL(CREATE_GROUPS_TABLE);

                String INSERTINFOS_TMPGROUPS_TABLE = "INSERT INTO groups SELECT * FROM tmp_groups";
                // SELECT * copies by position, so tmp_groups must have the same eight columns in
                // the same order as the new table.
                database.execSQL(INSERTINFOS_TMPGROUPS_TABLE);

                String DROP_TMPGROUPS_TABLE = "DROP TABLE tmp_groups;";
                database.execSQL(DROP_TMPGROUPS_TABLE);

                // groupsusers İÇİN TABLO YENİDEN AÇILDI; yalnızca groups tablosunda olan gid'ler kopyalanır
                String RENAME_TABLE_GROUPSUSERS_TO_TMPGROUPSUSERS = "ALTER TABLE groupsusers RENAME TO tmp_groupsusers";
                database.execSQL(RENAME_TABLE_GROUPSUSERS_TO_TMPGROUPSUSERS);

                String CREATE_GROUPS_USERS_TABLE = "CREATE TABLE IF NOT EXISTS groupsusers (_id INTEGER PRIMARY KEY AUTOINCREMENT,gid TEXT,guser TEXT,guserrole TEXT," +" CONSTRAINT fk_groupusr_grp FOREIGN KEY(gid) REFERENCES groups(gid) )";
                database.execSQL(CREATE_GROUPS_USERS_TABLE);

                String INSERTINFOS_TMPGROUPSUSERS_TABLE = "INSERT INTO groupsusers(gid, guser, guserrole) SELECT * FROM tmp_groupsusers WHERE tmp_groupsusers.gid IN (SELECT gid from groups)";
                // Only memberships whose gid still exists in groups are copied, so no copied row
                // breaks fk_groupusr_grp. SELECT * must return exactly gid, guser and guserrole,
                // in that order, to fit the three named columns, and _id is numbered anew.
                database.execSQL(INSERTINFOS_TMPGROUPSUSERS_TABLE);

                String DROP_TMPGROUPSUSERS_TABLE = "DROP TABLE tmp_groupsusers;";
                database.execSQL(DROP_TMPGROUPSUSERS_TABLE);

                // Messages_Status Table table create

                String CREATE_MESSAGE_STATUS_TABLE = "CREATE TABLE IF NOT EXISTS message_status (mid TEXT NOT NULL,eposta TEXT NOT NULL,d2 BIGINT,d3 BIGINT, PRIMARY KEY (mid, eposta) )";
                database.execSQL(CREATE_MESSAGE_STATUS_TABLE);

                // Mesajların status bilgilerini insert ettik
                String INSERT_MESSSAGE_INFO_TMPMESSAGETABLE_TO_MESSAGESTATUSTABLE = "INSERT INTO message_status SELECT mid, cid, d2, d3 FROM tmp_messages WHERE gelengiden = 1 AND mid IS NOT NULL AND cid IS NOT NULL AND (gid IS NULL OR gid = '' ) AND "
                        +"(message_type = 'text' OR message_type = 'image' OR message_type = 'pdf' OR message_type = 'docx' OR message_type = 'doc' "
                        + "OR message_type = 'xlsx' OR message_type = 'xls' OR message_type = 'xla' OR message_type = 'xlt' "
                        + "OR message_type = 'pptx' OR message_type = 'ppt' OR message_type = 'txt' OR message_type = 'rtf' "
                        + "OR message_type = 'audio' OR message_type = 'video' ); ";
                // Fills message_status from old outgoing (gelengiden = 1) direct messages of the
                // listed types, using cid as the recipient address and carrying the old d2 and d3
                // over. Group messages, rows lacking mid or cid, and other types get no receipt
                // row. This has to run while tmp_messages still exists.
                database.execSQL(INSERT_MESSSAGE_INFO_TMPMESSAGETABLE_TO_MESSAGESTATUSTABLE);

                // files Table table create
                String CREATE_TABLE_FILES = "CREATE TABLE IF NOT EXISTS files (_id INTEGER PRIMARY KEY AUTOINCREMENT,file BLOB )" ;
                // files must exist before messages is created, because fk_msg_file_id refers to
                // files(_id).
                database.execSQL(CREATE_TABLE_FILES);

                // messages table create
                String CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,mid TEXT NOT NULL UNIQUE,cid TEXT,cid_md5 TEXT,rmid TEXT,fmid TEXT,gid TEXT,d0 BIGINT,d1 BIGINT,message TEXT," +
                        "message_type INTEGER,gelengiden INTEGER,is_new INTEGER DEFAULT 1,is_downloaded INTEGER,file_id INTEGER, starred INTEGER DEFAULT 0,"+
                        "CONSTRAINT fk_msg_grp_gid FOREIGN KEY(gid) REFERENCES groups(gid) " +
                        "CONSTRAINT fk_msg_file_id FOREIGN KEY(file_id) REFERENCES files(_id) " +
                        " )";
                database.execSQL(CREATE_MESSAGE_TABLE);

                //messages table index create
                String  CREATE_MESSAGES_MID_CID_INDEX = "CREATE INDEX idx_messagesmid_cid ON messages(mid, cid);";
                database.execSQL(CREATE_MESSAGES_MID_CID_INDEX);

                // MESAJLARI GERİ YAZMA
                MessagesMigration.MessagesRestorer.restoreMessages(database);

                // tmp_messages TEMP TABLE DROP
                String DROP_TEMP_TABLE_TMPMESSAGES = "DROP TABLE tmp_messages;";
                // Dropped only after restoreMessages, since that step reads its rows from
                // tmp_messages.
                database.execSQL(DROP_TEMP_TABLE_TMPMESSAGES);


                database.setTransactionSuccessful();
                database.endTransaction();
            }catch (Exception error){
                Log.d("!!!", "******* ONEMLI DB UPGRADE HATASI" + error.getMessage());
                database.endTransaction();
                // Runs after endTransaction, so the rollback has already restored the old tables
                // before user_version is lowered for a retry on the next open.
                database.execSQL("PRAGMA user_version = " + oldVersion + ";");
                if(errorCallback != null){
                    errorCallback.onError(error);
                }
            }
        }
    }

    /**
     * Version 6 step: adds the recipientpublickeys table. It is skipped from version 6 on, and on
     * failure user_version is lowered to oldVersion so the step is attempted again on the next
     * open.
     */
    public void createRecipientKeysTable(SQLiteDatabase database, int oldVersion, int newVersion, MigrationLauncher.ErrorCallback errorCallback) {
        if (oldVersion < 6) {
            database.beginTransaction();
            try{
                Log.e("DB-update", "db upgrade işlemi yapılıyor" );

                // RECIPIENT PUBLIC KEYS TABLOSU
                String CREATE_RECIPIENTS_TABLE = "CREATE TABLE IF NOT EXISTS recipientpublickeys (eposta TEXT PRIMARY KEY,public_key TEXT )" ;
                database.execSQL(CREATE_RECIPIENTS_TABLE);
                database.setTransactionSuccessful();
                database.endTransaction();
            }catch (Exception error){
                Log.d("!!!", "******* ONEMLI DB UPGRADE HATASI" + error.getMessage());
                database.execSQL("PRAGMA user_version = " + oldVersion + ";");
                if(errorCallback != null){
                    errorCallback.onError(error);
                }
            }
        }
    }

    /**
     * Version 7 step: rebuilds contacts into the layout with phone UNIQUE and eposta as primary
     * key, by renaming, creating, copying and dropping. The positional SELECT * needs tmp_contacts
     * to have the same six columns in order. A duplicate eposta or phone among the old rows makes
     * the copy fail, and control goes to the catch block, which lowers user_version.
     */
    public void migrateContactsTable(SQLiteDatabase database, int oldVersion, int newVersion, MigrationLauncher.ErrorCallback errorCallback) {
        if (oldVersion < 7) {
            database.beginTransaction();
            try{
                Log.e("DB-update", "db upgrade işlemi yapılıyor" );

                // contacts İÇİN TEMP TABLOYA TASIMA BASLA --------------------------------------------------------------------------------


                String RENAME_TABLE_CONTACTS_TO_TMPCONTACTS = "ALTER TABLE contacts RENAME TO tmp_contacts;";
                // Renaming first frees the name contacts for the new definition while keeping the
                // old rows for the copy.
                database.execSQL(RENAME_TABLE_CONTACTS_TO_TMPCONTACTS);

                String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS contacts (phone TEXT UNIQUE,"
                        + "eposta TEXT PRIMARY KEY,"
                        + "eposta_md5 TEXT,"
                        + "screen_name TEXT,"
                        + "status TEXT,"
                        + "contact_name TEXT" +
                        " )";
                database.execSQL(CREATE_CONTACTS_TABLE);

                String INSERT_TMPCONTACTS_TABLE = "INSERT INTO contacts SELECT * FROM tmp_contacts";
                database.execSQL(INSERT_TMPCONTACTS_TABLE);

                String DROP_TMPCONTACTS_TABLE = "DROP TABLE tmp_contacts;";
                database.execSQL(DROP_TMPCONTACTS_TABLE);

                database.setTransactionSuccessful();
                database.endTransaction();
            }catch (Exception error){
                Log.d("!!!", "******* ONEMLI DB UPGRADE HATASI" + error.getMessage());
                database.execSQL("PRAGMA user_version = " + oldVersion + ";");
                if(errorCallback != null){
                    errorCallback.onError(error);
                }
            }
        }
    }

    /**
     * Version 8 step: adds the calls table. On failure user_version drops back to oldVersion and
     * errorCallback is told.
     */
    public void createCallsTable(SQLiteDatabase database, int oldVersion, int newVersion, MigrationLauncher.ErrorCallback errorCallback) {
        if (oldVersion < 8) {
            database.beginTransaction();
            try{
                Log.e("DB-update", "db upgrade işlemi yapılıyor" );

                // Calls Table
                String CREATE_TABLE_CALLS = "CREATE TABLE IF NOT EXISTS calls (_id INTEGER PRIMARY KEY AUTOINCREMENT,cid TEXT,room_name TEXT,call_starttime BIGINT,call_endtime BIGINT,call_transferreddata BIGINT,gelengiden INTEGER,is_new INTEGER,call_type TEXT,call_status INTEGER )" ;
                database.execSQL(CREATE_TABLE_CALLS);

                database.setTransactionSuccessful();
                database.endTransaction();
            }catch (Exception error){
                Log.d("!!!", "******* ONEMLI DB UPGRADE HATASI" + error.getMessage());
                database.execSQL("PRAGMA user_version = " + oldVersion + ";");
                if(errorCallback != null){
                    errorCallback.onError(error);
                }
            }
        }
    }

    public void upgradeToVersion9(SQLiteDatabase database, int oldVersion, int newVersion, MigrationLauncher.ErrorCallback errorCallback) {
        if (oldVersion < 9) {
            database.beginTransaction();
            try{
                Log.e("DB-update", "db upgrade işlemi yapılıyor" );

                database.setTransactionSuccessful();
                database.endTransaction();
            }catch (Exception error){
                Log.d("!!!", "******* ONEMLI DB UPGRADE HATASI" + error.getMessage());
                database.execSQL("PRAGMA user_version = " + oldVersion + ";");
                if(errorCallback != null){
                    errorCallback.onError(error);
                }
            }
        }
    }
    /**
     * Version 10 step: adds the globalsettings table that addGlobalSetting and getGlobalSettings
     * use.
     */
    public void createGlobalSettingsTable(SQLiteDatabase database, int oldVersion, int newVersion, MigrationLauncher.ErrorCallback errorCallback) {
        if (oldVersion < 10) {
            database.beginTransaction();
            try{
                Log.e("DB-update", "db upgrade işlemi yapılıyor" );

                // Globalsettings Table ekleme
                String CREATE_TABLE_GLOBALSETTINGS = "CREATE TABLE IF NOT EXISTS globalsettings (_id INTEGER PRIMARY KEY,settings TEXT  )" ;
                database.execSQL(CREATE_TABLE_GLOBALSETTINGS);

                database.setTransactionSuccessful();
                database.endTransaction();
            }catch (Exception error){
                Log.d("!!!", "******* ONEMLI DB UPGRADE HATASI" + error.getMessage());
                database.execSQL("PRAGMA user_version = " + oldVersion + ";");
                if(errorCallback != null){
                    errorCallback.onError(error);
                }
            }
        }
    }

    public void migrateUserProfileTable(SQLiteDatabase database, int oldVersion, int newVersion, MigrationLauncher.ErrorCallback errorCallback){
        if (oldVersion < 11) {
            database.rawExecSQL("PRAGMA foreign_keys = OFF;");
            database.beginTransaction();
            try{
                Log.e("DB-update", "db upgrade işlemi yapılıyor" );

                // user profile table migrate
                database.execSQL(UserProfileMigration.UserProfileContract.dropTmpUserprofileSql);
                database.execSQL(UserProfileMigration.UserProfileContract.renameUserprofileSql);
                // This CREATE sets the target userprofile layout (phone NOT NULL UNIQUE, eposta
                // UNIQUE, server_token added) that the contract's copy statement then fills from
                // the renamed table.
                database.execSQL("CREATE TABLE IF NOT EXISTS userprofile (phone TEXT NOT NULL UNIQUE,eposta TEXT UNIQUE,screen_name TEXT,status TEXT,contact_name TEXT,server_token TEXT )");
                database.execSQL(UserProfileMigration.UserProfileContract.copyUserprofileSql);
                database.execSQL(UserProfileMigration.UserProfileContract.dropTmpTableSql);

                // contacts İÇİN TEMP TABLOYA TASIMA BASLA --------------------------------------------------------------------------------
                database.execSQL(ContactsTableContract.ContactsTableColumns.dropTempContacts);

                String RENAME_TABLE_CONTACTS_TO_TMPCONTACTS = "ALTER TABLE contacts RENAME TO tmp_contacts;";
                // contacts gets the same rename, create, copy and drop cycle as in the version 7
                // step, but copies with ContactsTableContract's statement instead of SELECT *.
                database.execSQL(RENAME_TABLE_CONTACTS_TO_TMPCONTACTS);

                String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS contacts (phone TEXT UNIQUE,"
                        + "eposta TEXT PRIMARY KEY,"
                        + "eposta_md5 TEXT,"
                        + "screen_name TEXT,"
                        + "status TEXT,"
                        + "contact_name TEXT" +
                        " )";
                database.execSQL(CREATE_CONTACTS_TABLE);

                database.execSQL(ContactsTableContract.ContactsTableColumns.copyTempContacts);

                String DROP_TMPCONTACTS_TABLE = "DROP TABLE tmp_contacts;";
                database.execSQL(DROP_TMPCONTACTS_TABLE);

                // CHATSETTINGS migration scripts

                database.execSQL(ChatSettingsContract.ChatSettingsColumns.dropTempTable);
                // chatsettings is rebuilt by ChatSettingsContract statements run in this fixed
                // order: drop temp, create temp, copy, setShowNotificationFromSilent, drop the
                // original, then rename the temp table to chatsettings.
                database.execSQL(ChatSettingsContract.ChatSettingsColumns.createTempTable);
                database.execSQL(ChatSettingsContract.ChatSettingsColumns.copyToTempTable);
                database.execSQL(ChatSettingsContract.ChatSettingsColumns.setShowNotificationFromSilent);
                database.execSQL(ChatSettingsContract.ChatSettingsColumns.dropChatSettingsTable);
                database.execSQL(ChatSettingsContract.ChatSettingsColumns.renameTempToChatSettings);

                database.setTransactionSuccessful();
                database.endTransaction();

                database.rawExecSQL("PRAGMA foreign_keys = ON;");
            }catch (Exception error){
                Log.d("!!!", "******* ONEMLI DB UPGRADE HATASI" + error.getMessage());
                database.rawExecSQL("PRAGMA foreign_keys = ON;");
                database.execSQL("PRAGMA user_version = " + oldVersion + ";");
                if(errorCallback != null){
                    errorCallback.onError(error);
                }
            }
        }
    }

    /**
     * Version 12 step: adds f_createdate to tempforwardedmessagesgroup, which
     * deleteTempForwardedMessages filters on, together with the mid index that onCreate also
     * makes.
     */
    public void addFileCreateDateColumn(SQLiteDatabase database, int oldVersion, int newVersion, MigrationLauncher.ErrorCallback errorCallback) {
        if (oldVersion < 12) {
            database.beginTransaction();
            try{
                Log.e("DB-update", "db upgrade işlemi yapılıyor" );

                String ADD_FILE_ICOLUMN_TEMPFORWARDEDMESSAGESGROUP = "ALTER TABLE tempforwardedmessagesgroup ADD COLUMN f_createdate TEXT;";
                database.execSQL(ADD_FILE_ICOLUMN_TEMPFORWARDEDMESSAGESGROUP);
                database.execSQL("CREATE INDEX idx_tempforwardedmessagesgroup_mid ON tempforwardedmessagesgroup(mid);");
                database.setTransactionSuccessful();
                database.endTransaction();
            }catch (Exception error){
                Log.d("!!!", "******* ONEMLI DB UPGRADE HATASI" + error.getMessage());
                database.execSQL("PRAGMA user_version = " + oldVersion + ";");
                if(errorCallback != null){
                    errorCallback.onError(error);
                }
            }
        }
    }

    // ---- from ChatDatabase.2.java ----


	public void upgradeTo14(SQLiteDatabase db, int oldVersion, int newVersion, MigrationLauncher.ErrorCallback callback){
		// Version 14 step: creates files_details, fills it with FilesDetailsContract's copy
		// statement, adds the file_id and hash indexes and drops the old idx_files_hash, all in
		// one transaction. On failure user_version is lowered to oldVersion and callback is told.
		if (oldVersion < 14) {
			db.beginTransaction();
			try{
				Log.e("DB-update","db upgrade işlemi yapılıyor");

				// file details tablosunu oluştuyor
				db.execSQL("CREATE TABLE IF NOT EXISTS files_details ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "file_id INTEGER, "
						+ "filethumb TEXT,"
						+ "filesize INTEGER,"
						+ "filepartcount INTEGER,"
						+ "filename TEXT,"
						+ "filenumberofpages INTEGER,"
						+ "hash TEXT,"
						+ "imagepreview BLOB,"
						+ "filepath TEXT,"
						+ "is_downloaded INTEGER "
						+ ")");

				// Runs after the CREATE so the copy statement has its target table.
				db.execSQL(FilesDetailsMigration.FilesDetailsContract.copyFilesDetailsSql);

				db.execSQL("CREATE INDEX idx_files_details_file_id ON files_details(file_id);");
				db.execSQL("CREATE INDEX idx_files_details_hash ON files_details(hash);");
				db.execSQL("DROP INDEX IF EXISTS idx_files_hash");
				db.setTransactionSuccessful();
				db.endTransaction();
			}catch (Exception e) {
				Log.d("!!!", "******* ONEMLI DB UPGRADE HATASI"+ e.getMessage());
				db.execSQL("PRAGMA user_version = "+oldVersion+";");
				if (callback!=null) {
					callback.onError(e);
				}
			}
		}
	}

	public void upgradeTo15(SQLiteDatabase db, int oldVersion, int newVersion, MigrationLauncher.ErrorCallback callback){
		// Version 15 step: creates conversations and the three triggers that keep it current.
		// Empty gid values become NULL first, which is the value the insert trigger's CASE needs
		// to fall back to cid. This UPDATE runs before TR_Messages_After_Update exists, so it
		// fires nothing. On failure the transaction is ended unmarked, which rolls back, and
		// user_version is lowered.
		if (oldVersion < 15) {
			db.beginTransaction();
			try{
				Log.e("DB-update","db upgrade işlemi yapılıyor");

				// messages tablosunda boş gid değerlerini NULL yapıyoruz.
				db.execSQL("UPDATE messages" + "\n" +
						"SET gid = NULL" + "\n" +
						  "WHERE gid == '' ");

				// önce conversations table'ı create edelim.
				db.execSQL("CREATE TABLE IF NOT EXISTS conversations ("
						+ "conversations_id TEXT PRIMARY KEY,"
						+ "mid TEXT, "
						+ "cid TEXT,"
						+ "gid TEXT,"
						+ "d0 BIGINT,"
						+ "message TEXT,"
						+ "message_type TEXT,"
						+ "badge INTEGER,"
						+ "status INTEGER,"
						+ "gelengiden INTEGER "
						+ ")");

			    // Seeds conversations from the messages already stored. It runs before the insert
			    // trigger is created, so the seeding is not repeated by the trigger, and it
			    // receives context as well as this transaction's handle.
			    ConversationsMigration.ConversationsCopier.copyMessages(db, context);

				// Yeni mesaj geldiğinde conversations tablosunu günelleten trigger create ediliyor.
				db.execSQL("CREATE TRIGGER IF NOT EXISTS TR_Messages_After_Insert"+"\n"+
								"  AFTER INSERT ON messages" +"\n"+
								"  WHEN NEW.message_type NOT IN ('call')" +"\n"+
								"  BEGIN" +"\n"+
								"  INSERT INTO conversations(conversations_id, mid, cid, gid, d0, message, message_type, badge, status, gelengiden) " +"\n"+
								"  VALUES(" +"\n"+
								"   CASE WHEN (NEW.gid IS NOT NULL OR NEW.gid !='') THEN NEW.gid ELSE NEW.cid END,\n\t" +
								"NEW.mid,"
								+ "\n" +
								"   NEW.cid, " +"\n"+
								"\tNEW.gid, " +"\n"+
								"\tNEW.d0," +"\n"+
								"\tNEW.message," +"\n"+
								"\tNEW.message_type," +"\n"+
								"\tNEW.is_new,"+"\n"+
								"\t0,"+"\n"+
								"\tNEW.gelengiden)"+"\n"+
								  "\tON CONFLICT(conversations_id) " +"\n"+
								"\t\tDO UPDATE SET " +"\n\t\t\t"+
									"mid = NEW.mid," +"\n\t\t\t"+
								"cid = NEW.cid," +"\n\t\t\t"+
								"d0 = NEW.d0," +"\n\t\t\t"+
								"message = NEW.message," +"\n\t\t\t"+
								"message_type = NEW.message_type," +"\n\t\t\t"+
								"badge = badge + NEW.is_new," +"\n\t\t\t"+
								"status = 0," +"\n\t\t\t"+
								"gelengiden = NEW.gelengiden;"         +"\n"+
				"  END;");

                // Mesaj güncellendiğinde conversations'ı güncelleyen trigger create ediliyor.
                db.execSQL("CREATE TRIGGER TR_Messages_After_Update\n" +
						"AFTER UPDATE ON messages\n" +
						"BEGIN\n" +
						"\tUPDATE conversations SET\n" +
						"\tstatus=(\n" +
						"\t\t\tCASE\n" +
						"\t\t\t\tWHEN NEW.d1 IS NOT NULL THEN \"100\"\n" +
						"\t\t\t\tWHEN NEW.d0 IS NOT NULL THEN \"-100\"\n" +
						"\t\t\t\tELSE \"0\"\n" +
						"\t\t\tEND),\n" +
						"\t\t\tmessage_type =  NEW.message_type\n" +
						"\tWHERE mid=NEW.mid;\n" +
						"END;");

                // Same receipt trigger as in onCreate: a status update sets 300 for d3 and 250 for
                // d2 on the conversation whose latest message this is.
                db.execSQL("CREATE TRIGGER IF NOT EXISTS TR_MessageStatus_After_Update\n" +
						"\tAFTER UPDATE ON message_status\n" +
						"BEGIN\n" +
						"\tUPDATE conversations SET\n" +
						"\tstatus=(\n" +
						"\t\t\tCASE\n" +
						"\t\t\t\tWHEN NEW.d3 IS NOT NULL THEN 300\n" +
						"\t\t\t\tWHEN NEW.d2 IS NOT NULL THEN 250\n" +
						"\t\t\tEND\n" +
						"\t\t)\n" +
						"\tWHERE mid = NEW.mid;\n" +
						"END;");

				db.setTransactionSuccessful();
				db.endTransaction();
			}catch (Exception e) {
				Log.d("!!!", "******* ONEMLI DB UPGRADE HATASI"+ e.getMessage());
				// Ending the transaction unmarked rolls back the new table and triggers before
				// user_version is lowered.
				db.endTransaction();
				db.execSQL("PRAGMA user_version = "+oldVersion+";");
				if (callback!=null) {
					callback.onError(e);
				}
			}
		}
	}

	/**
	 * Version 16 step: runs ChatSettingsContract.addPinDateColumn in a transaction, lowering
	 * user_version to oldVersion on failure.
	 */
	public void upgradeTo16(SQLiteDatabase db, int oldVersion, int newVersion, MigrationLauncher.ErrorCallback callback){

		if (oldVersion < 16) {
			db.beginTransaction();
			try{
				Log.e("DB-update","db upgrade işlemi yapılıyor");
				db.execSQL(ChatSettingsContract.ChatSettingsColumns.addPinDateColumn);

				db.setTransactionSuccessful();
				db.endTransaction();
			}catch (Exception e) {
				Log.d("!!!", "******* ONEMLI DB UPGRADE HATASI"+ e.getMessage());
				db.execSQL("PRAGMA user_version = "+oldVersion+";");
				if (callback!=null) {
					callback.onError(e);
				}
			}
		}

	}

	/**
	 * Version 17 step: runs ChatSettingsContract.clearTone in a transaction, lowering user_version
	 * to oldVersion on failure.
	 */
	public void upgradeTo17(SQLiteDatabase db, int oldVersion, int newVersion, MigrationLauncher.ErrorCallback callback){

		if (oldVersion < 17) {
			db.beginTransaction();
			try{
				Log.e("DB-update","db upgrade işlemi yapılıyor");
				db.execSQL(ChatSettingsContract.ChatSettingsColumns.clearTone);
				db.setTransactionSuccessful();
				db.endTransaction();
			}catch (Exception e) {
				Log.d("!!!", "******* ONEMLI DB UPGRADE HATASI"+ e.getMessage());
				db.execSQL("PRAGMA user_version = "+oldVersion+";");
				if (callback!=null) {
					callback.onError(e);
				}
			}
		}

	}

	/**
	 * Version 18 step: adds messages.starred with default 0. The columnExists check skips the
	 * whole step when starred is already there, as it is for tables made by onCreate or
	 * migrateToVersion5, because SQLite rejects adding the same column twice.
	 */
	public void upgradeTo18(SQLiteDatabase db, int oldVersion, int newVersion, MigrationLauncher.ErrorCallback callback){

		if (oldVersion < 18 && !columnExists(db, "messages", "starred")) {
			db.beginTransaction();
			try{
				Log.e("DB-update","db upgrade işlemi yapılıyor");
				db.execSQL("ALTER TABLE messages ADD COLUMN starred INTEGER DEFAULT 0;");
				db.setTransactionSuccessful();
				db.endTransaction();
			}catch (Exception e) {
				Log.d("!!!", "******* ONEMLI DB UPGRADE HATASI"+ e.getMessage());
				db.execSQL("PRAGMA user_version = "+oldVersion+";");
				if (callback!=null) {
					callback.onError(e);
				}
			}
		}

	}

	/**
	 * Appends a key pair row. getPrivateKey later reads the row with the highest _id, so the pair
	 * added most recently is the one used. Failures are only logged.
	 */
	public void addEcdhKeys(SQLiteDatabase db, String publicKey, String privateKey){
		try {

			ContentValues cv = new ContentValues();
			cv.put("public_key", publicKey);
			cv.put("private_key", privateKey);

			db.insert("ecdhkeys", null, cv);
		} catch (Exception ex) {
			Log.d("!!!", "DB HELPER addPublicPrivateKeys ERROR " + ex.getMessage());

		}
	}

	/**
	 * Returns the new rowid, or -1 when the insert fails, including a second row for the same mid,
	 * which the UNIQUE constraint rejects.
	 */
	public long addTempForwardedMessageGroup(SQLiteDatabase db, String mid, String tempTo, String gPublicKey, String gPrivateKey, String createDate) {
		long result = -1;
		try {

			ContentValues cv = new ContentValues();
			cv.put("mid", mid);
			cv.put("tempto", tempTo);
			cv.put("gpublic_key", gPublicKey);
			cv.put("gprivate_key", gPrivateKey);
			cv.put("f_createdate", createDate);


			result = db.insert("tempforwardedmessagesgroup", null, cv);
		} catch (Exception ex) {
			Log.d("!!!", "DB HELPER addTempForwardedMessageGroup ERROR " + ex.getMessage());
			result = -1;
		}
		return result;
	}

	/**
	 * Sets one chatsettings column for cid, creating the row first: when getChatSettingsByCid
	 * finds none, a bare row holding only cid is inserted, and the same ContentValues, now also
	 * holding the chosen column, then updates it. silent and pindate must arrive as Long; a boxed
	 * Integer fails the cast and -1 is returned. Every other key must name a column and take a
	 * String. Example: key pindate with 5000L stores 5000 and returns 1.
	 */
	public Long updateChatSettings(SQLiteDatabase DB, String cid, String key, Object value){
		long result = -1;
		try {
			ContentValues cv = new ContentValues();
			cv.put("cid", cid);

			if (getChatSettingsByCid(DB, cid)==null) {
				DB.insert("chatsettings", null, cv);
			}

			if ("silent".equals(key)) {
				// A null silent clears the mute entirely, while a null pindate below is stored as
				// 0, the column's unpinned default.
				if (value == null) {
					cv.putNull(key);
				}else{
					cv.put(key, (long) value);
				}
			}else if ("pindate".equals(key)) {
				if (value == null) {
					cv.put(key, 0);
				}else{
					cv.put(key, (long) value);
				}
			}else{
				cv.put(key, (String) value);
			}


			result = DB.update("chatsettings", cv,"cid = ?", new String[]{cid});
		} catch (Exception ex) {
			Log.d("!!!", "DB HELPER updateChatSettings ERROR: " + ex.getMessage());
			result = -1;
		}
		return result;
	}

	/**
	 * Returns null when no row exists or the query fails. silent is a mute-until time in
	 * milliseconds. A NULL column reads as 0 through getLong, so an unset mute and an expired one
	 * both come back as null, while silent = now + 60000 is returned as is.
	 */
	public ChatSettings getChatSettingsByCid(SQLiteDatabase db, String cidMD5){

		ChatSettings chatSettings = null;
		try {

			Cursor cursor = null;

			cursor = db.rawQuery("SELECT * FROM chatsettings WHERE cid = ? LIMIT 1", new String[]{cidMD5});

			if (cursor.getCount() > 0) {
				cursor.moveToFirst(); // do not loop, if get more than one record, use first record only

				chatSettings = new ChatSettings();

				String cid = cursor.getString(cursor.getColumnIndex("cid"));
				long silent = cursor.getLong(cursor.getColumnIndex("silent"));
				String tone = cursor.getString(cursor.getColumnIndex("tone"));
				String block = cursor.getString(cursor.getColumnIndex("block"));
				String shownotification = cursor.getString(cursor.getColumnIndex("shownotification"));
				long pindate = cursor.getLong(cursor.getColumnIndex("pindate"));


				chatSettings.setChatId(cid);
				// sessize alma süresi geçmişse silent değeri boş bırakılıyor
				if(System.currentTimeMillis() >= silent){
					chatSettings.setSilent((java.lang.Long) null);
				} else {
					chatSettings.setSilent(silent);
				}
				chatSettings.setTone(tone);
				chatSettings.setBlock(block);
				chatSettings.setShowNotification(shownotification);
				chatSettings.setPinDate(pindate);

			}
			cursor.close();
		} catch (Exception ex) {
			Log.d("!!!", "DB HELPER getCidFromMd5 ERROR " + ex.getMessage());
		}
		return chatSettings;
	}

	/**
	 * Maps the group row onto ChatGroup with this pairing: gpublic_key to topic, gprivate_key to
	 * displayName, gtitle to name, gimage (read as a string) to iconUrl and gcreate_user to owner.
	 * The member map is always empty, because groupsusers is not read. Returns null when gid is
	 * unknown or the query fails.
	 */
	public ChatGroup getGroupByGid(SQLiteDatabase db, String gid){

		ChatGroup group = null;
		try {

			Cursor cursor = null;

			cursor = db.rawQuery("SELECT * FROM groups WHERE gid = ? LIMIT 1", new String[]{gid});

			if (cursor.getCount() > 0) {
				cursor.moveToFirst(); // do not loop, if get more than one record, use first record only

				group = new ChatGroup();

				String cGid = cursor.getString(cursor.getColumnIndex("gid"));
				String gpublic_key = cursor.getString(cursor.getColumnIndex("gpublic_key"));
				String gprivate_key = cursor.getString(cursor.getColumnIndex("gprivate_key"));
				String gtitle = cursor.getString(cursor.getColumnIndex("gtitle"));
				String gimage = cursor.getString(cursor.getColumnIndex("gimage"));
				String gcreate_user = cursor.getString(cursor.getColumnIndex("gcreate_user"));
				long gcreate_time = cursor.getLong(cursor.getColumnIndex("gcreate_time"));
				String gdescription = cursor.getString(cursor.getColumnIndex("gdescription"));

				HashMap<String, String> groupMembers = new HashMap<>();
				group.setGroupId(cGid);
				group.setTopic(gpublic_key);
				group.setDisplayName(gprivate_key);
				group.setName(gtitle);
				group.setIconUrl(gimage);
				group.setOwner(gcreate_user);
				group.setCreatedOn(Long.valueOf(gcreate_time));
				group.setDescription(gdescription);
				group.addMembers(groupMembers);

			}
			cursor.close();
		} catch (Exception ex) {
			Log.d("!!!", "DB HELPER getCidFromMd5 ERROR " + ex.getMessage());
		}
		return group;
	}


	/**
	 * Reads the first userprofile row into a UserAccount; server_token is stored in its lastName
	 * field. Returns null when there is no profile.
	 */
	public UserAccount findUserProfile(SQLiteDatabase db){

		UserAccount userProfile = null;
		try {

			Cursor cursor = null;

			cursor = db.rawQuery("SELECT * FROM userprofile", null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst(); // do not loop, if get more than one record, use first record only

				userProfile = new UserAccount();

				String phone = cursor.getString(cursor.getColumnIndex("phone"));
				String eposta = cursor.getString(cursor.getColumnIndex("eposta"));
				String screen_name = cursor.getString(cursor.getColumnIndex("screen_name"));
				String status = cursor.getString(cursor.getColumnIndex("status"));
				String contact_name = cursor.getString(cursor.getColumnIndex("contact_name"));
				String server_token = cursor.getString(cursor.getColumnIndex("server_token"));


				userProfile.setPhone(phone);
				userProfile.setEmail(eposta);
				userProfile.setScreenName(screen_name);
				userProfile.setStatus(status);
				userProfile.setContactName(contact_name);
				userProfile.setLastName(server_token);


			}
			cursor.close();
		} catch (Exception ex) {
			Log.d("!!!", "DB HELPER findContactByEPosta ERROR " + ex.getMessage());
		}
		return userProfile;
	}

	/**
	 * phone is NOT NULL UNIQUE, so a null phone or a second profile with the same phone is
	 * rejected by the insert, and the outcome is not reported to the caller.
	 */
	public void insertUserProfile(SQLiteDatabase db, String phone, String eposta, String screen_name, String status,
								  String contact_name, String server_token){

		ContentValues values = new ContentValues();
		values.put("phone", phone);
		values.put("eposta", eposta);
		values.put("screen_name", screen_name);
		values.put("status", status);
		values.put("contact_name", contact_name);
		values.put("server_token", server_token);

		db.insert("userprofile", null, values);
	}



	/**
	 * No WHERE clause is given, so the named column changes on every userprofile row. columnName
	 * is used as a column key, so an unknown name makes the update throw, which returns -1.
	 */
	public int updateUserProfileField(SQLiteDatabase db, String columnName, String data) {
		int result;
		try {
			ContentValues args = new ContentValues();
			args.put(columnName, data);


			result = db.update("userprofile", args, null, null);
		} catch (Exception ex) {
			Log.d("!!!", "DB HELPER updateMessage ERROR " + ex.getMessage());
			result = -1;
		}
		return result;
	}

	/**
	 * Stores a local securityinfo notice as the first row of a conversation that has none yet, and
	 * returns it. It returns null when the conversation already has rows or the channel type is
	 * neither 'group' nor 'direct'. The notice's timestamp is one millisecond before msg's (5000
	 * gives 4999), or the current time when msg has none, so it sorts ahead of the message that
	 * caused it.
	 */
	public Message addSecurityMessage(SQLiteDatabase db, Message msg) {
		Message securityMessage = null;
		if (msg.getChannelType().equals("group")) {
			// Any stored row with this gid, of any type, counts as an existing conversation.
			Cursor gsCursor = db.rawQuery("select * from messages where gid=? limit 1", new String[]{msg.getLocation()});
			gsCursor.moveToFirst();
			int gsCount = gsCursor.getCount();
			gsCursor.close();
			if (gsCount == 0) {
				ContentValues values = new ContentValues();
				Long d0 = Clock.currentTimeMillis();
				String eposta = ChatManager.getInstance().getLoggedUser().getEmail();
				// The id is an MD5 over a random int, the user's address and the current time, so
				// two notices made in the same millisecond still get different ids unless the
				// random ints collide.
				String mid = Crypto.md5(String.valueOf(new Random().nextInt()) + eposta + d0);
				securityMessage = new Message();
				securityMessage.setId(mid);
				securityMessage.setLocation(msg.getLocation());
				securityMessage.setMimeType("Bu sohbette gönderdiğiniz tüm mesajlar uçtan uca şifrelenme ile korunmaktadır.");
				securityMessage.setType("securityinfo");
				securityMessage.setUnread(false);
				if (msg.getTimestamp() != null) {
					securityMessage.setTimestamp(msg.getTimestamp() - 1);
				} else {
					securityMessage.setTimestamp(d0);
				}
				values.put("mid", securityMessage.getId());
				values.put("gid", securityMessage.getLocation());
				values.put("message", securityMessage.getMimeType());
				values.put("message_type", securityMessage.getType());
				// is_new 0 keeps the notice out of the unread count: the insert trigger adds
				// is_new to badge.
				values.put("is_new", 0);
				values.put("d0", securityMessage.getTimestamp());
				// This insert fires the conversations trigger like any message, so an empty chat's
				// conversations row is first created from the notice and then overwritten by the
				// real message.
				long result = db.insert("messages", null, values);


				securityMessage.setLocalId(result);
			}
		} else if (msg.getChannelType().equals("direct")) {
			// size 1 marks a message sent by the user, the same rule addMessage uses: the other
			// party is then the recipient, otherwise the sender.
			String securityCid = msg.getSize() == 1 ? msg.getRecipient() : msg.getSender();

			// Only rows without a gid count, so group messages that share this cid do not suppress
			// the direct-chat notice.
			Cursor dsCursor = db.rawQuery("select * from messages where cid=? AND (gid IS NULL OR gid == '') limit 1", new String[]{securityCid});
			dsCursor.moveToFirst();
			int dsCount = dsCursor.getCount();
			dsCursor.close();

			if (dsCount == 0) {
				ContentValues values = new ContentValues();
				Long d0 = Clock.currentTimeMillis();
				String eposta = ChatManager.getInstance().getLoggedUser().getEmail();
				String mid = Crypto.md5(String.valueOf(new Random().nextInt()) + eposta + d0);
				securityMessage = new Message();
				securityMessage.setId(mid);
				securityMessage.setConversationId(securityCid);
				securityMessage.setMimeType("Bu sohbette gönderdiğiniz tüm mesajlar uçtan uca şifrelenme ile korunmaktadır.");
				securityMessage.setType("securityinfo");
				securityMessage.setUnread(false);
				if (msg.getTimestamp() != null) {
					securityMessage.setTimestamp(msg.getTimestamp() - 1);
				} else {
					securityMessage.setTimestamp(d0);
				}
				values.put("mid", securityMessage.getId());
				values.put("cid", securityMessage.getConversationId());
				values.put("message", securityMessage.getMimeType());
				values.put("message_type", securityMessage.getType());
				values.put("is_new", 0);
				values.put("d0", securityMessage.getTimestamp());

				long result = db.insert("messages", null, values);
				Log.d("!!!", "isInserted security message: " + result);

				securityMessage.setLocalId(result);
			}
		}

		return securityMessage;
	}

	/**
	 * Creates one pending receipt (d2 and d3 NULL) for a sent message, keyed by the recipient
	 * address for 'direct' and by the group id for 'group'. Any other type returns -1 without
	 * writing. A second call for the same message and address hits the composite primary key and
	 * returns -1.
	 */
	public Long addMessageStatus(SQLiteDatabase db, Message ms, String type) {
		if (type.equals("direct")) {
			long result = -1;
			try {

				ContentValues cv = new ContentValues();
				cv.put("mid", ms.getId());
				cv.put("eposta", ms.getRecipient());
				cv.putNull("d2");
				cv.putNull("d3");


				result = db.insert("message_status", null, cv);
			} catch (Exception ex) {
				Log.d("!!!", "DB HELPER addMessageStatus ERROR " + ex.getMessage());
				result = -1;
			}
			return result;

		} else if (type.equals("group")) {
			long result = -1;
			try {

				ContentValues cv = new ContentValues();
				cv.put("mid", ms.getId());
				cv.put("eposta", ms.getLocation());
				cv.putNull("d2");
				cv.putNull("d3");


				result = db.insert("message_status", null, cv);
			} catch (Exception ex) {
				Log.d("!!!", "DB HELPER addMessageStatus ERROR " + ex.getMessage());
				result = -1;
			}
			return result;
		} else {
			return -1L;
		}
	}

	/**
	 * Stores the whole settings object as JSON in row _id 1. REPLACE deletes and reinserts that
	 * row, so repeated saves never add a second one.
	 */
	public Long addGlobalSetting(SQLiteDatabase db, GlobalSettings gs){

		long result = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("_id", 1);
			values.put("settings", gs.toJson());

			result = db.replace("globalsettings", null, values);

		} catch (Exception  ex) {
			Log.d("!!!", "DB HELPER addGlobalSetting ERROR " + ex.getMessage());
			result = -1;
		}
		return result;
	}


	/**
	 * Inserts one call row, with the call id in cid and the caller side in gelengiden; returns the
	 * new rowid, or -1 on failure.
	 */
	public Long addCall(SQLiteDatabase db, CallRecord ca) {
		long result = -1;
		try {

			ContentValues values = new ContentValues();
			values.put("cid", ca.getCallId());
			values.put("room_name", ca.getRoomName());
			values.put("call_starttime", ca.getStartTime());
			values.put("call_endtime", ca.getEndTime());
			values.put("call_transferreddata", ca.getTransferData());
			values.put("gelengiden", ca.getCallerSide());
			values.put("is_new", ca.getNewFlag());
			values.put("call_type", ca.getCallType());
			values.put("call_status", ca.getCallStatus());


			result = db.insert("calls", null, values);
		} catch (Exception ex) {
			Log.d("!!!", "DB HELPER addCall ERROR " + ex.getMessage());
			result = -1;
		}
		return result;
	}



	/**
	 * Deletes calls room by room without a transaction. It stops at the first name that deletes
	 * nothing or throws and returns -1, while rows for earlier names stay deleted. Example:
	 * ['a','b','c'] where 'b' has no rows deletes 'a', returns -1 and never reaches 'c'. With
	 * every name matched, or an empty list, it returns 1.
	 */
	public int deleteCallsByRoomName2(SQLiteDatabase db, List<String> roomNamelist) {
		int result = -1;

		for (int i=0;i<roomNamelist.size();i++) {

			try {


				result = db.delete("calls", "room_name = ?", new String[]{roomNamelist.get(i)});

				if (result != 0) {

					Log.d("%%%", (String) roomNamelist.get(i) + "'yı sildim");

				}else{
					Log.d("%%%", "deleteCallsByRoomName() result: " + result);
					return -1;
				}
			} catch (Exception e) {
				Log.d("!!!", "DB HELPER deleteCall ERROR " + e.getMessage());
				Log.d("%%%", (String) roomNamelist.get(i) + "'yi Silemedim çünkü kullnaılıyor. " + e.getMessage());
				return -1;
			}
		}

		return 1;

	}

	/**
	 * Chooses the files row a message points to. A positive flags value is an existing file id and
	 * is used unchanged. Otherwise, a message with no thumbnail, caption or iv gets no file (-1),
	 * and anything else gets an id from insertFileRecord, which may reuse one. Example: flags 7
	 * returns 7; flags 0 with only a caption inserts a row and returns its id, say 12.
	 */
	public int resolveFileId(SQLiteDatabase db, Message msg) {
		int fileId = -1;

		if (msg.getFlags() <= 0) {
			if (msg.getThumbnail() == null && msg.getCaption() == null && msg.getIv() == null) {
				return -1;
			}
			// insertFileRecord always returns digits, so the parse succeeds. A failed insert comes
			// back as -1 and is caught by the check below.
			fileId = Integer.parseInt(insertFileRecord(db, msg));
			if (fileId <= 0) {
				return -1;
			}
		} else {
			fileId = msg.getFlags();
		}

		return fileId;
	}


	/**
	 * Stores one message in three steps: any security notice, then optional file rows, then the
	 * messages row, whose insert fires the conversations trigger. Returns the new rowid, or -1 on
	 * any failure, including a duplicate mid.
	 */
	public Long addMessage(SQLiteDatabase db, Message msg) {
		long result = -1;
		try {

			// Runs before this message is inserted, so the empty-conversation check still sees no
			// rows and the notice gets the lower _id.
			addSecurityMessage(db, msg);

			ContentValues cv = new ContentValues();

			cv.put("mid", msg.getId());
            // Sent messages (size 1) are filed under the recipient and received ones under the
            // sender, so cid always names the other party. cid_md5 lets getCidFromMd5 find the
            // address again from its hash.
            String cid = msg.getSize() == 1 ? msg.getRecipient() : msg.getSender();
			cv.put("cid", cid);
			cv.put("cid_md5", Crypto.md5(cid));
			cv.put("rmid", msg.getFileName());
			cv.put("fmid", msg.getThumbnailUrl());
			// Direct messages leave gid unset rather than storing an empty string; a NULL gid is
			// what makes the insert trigger key the conversation by cid.
			if(StringUtils.isNotEmpty(msg.getLocation())){
				cv.put("gid", msg.getLocation());
			}
			cv.put("d0", msg.getTimestamp());
			cv.put("message", msg.getMimeType());
			cv.put("message_type", msg.getType());
			cv.put("gelengiden", msg.getSize());
			// gelengiden receives the size value and is_new the unread flag; the loaders later
			// read these same columns back as size and unread.
			cv.put("is_new", msg.isUnread());
			cv.put("is_downloaded", msg.getRetryCount());


			int file_id = resolveFileId(db, msg);
			if (file_id <= 0) {
				cv.putNull("file_id");
			} else {
				// The resolved id is written back into msg's flags, so the caller sees the file id
				// that was stored and a later resolveFileId on the same object reuses it.
				msg.setFlags(file_id);
				cv.put("file_id", msg.getFlags());
			}

			result = db.insert("messages", null, cv);
		} catch (Exception ex) {
			Log.d("!!!", "DB HELPER addMessage ERROR " + ex.getMessage());
			result = -1;
		}
		return result;
	}

	/**
	 * Returns the imagepreview blob of the first files_details row for file_id, or null when there
	 * is none or the query fails.
	 */
	public byte[] getImagePreview(SQLiteDatabase db, int file_id) {
		byte[] imagepreview = null;
		try {

			Cursor cursor = null;

			cursor = db.rawQuery("SELECT imagepreview FROM files_details WHERE file_id = ?", new Integer[]{file_id});

			if (cursor.getCount() > 0) {
				cursor.moveToFirst(); // do not loop, if get more than one record, use first record only
				imagepreview = cursor.getBlob(0);
			}
			cursor.close();
		} catch (Exception ex) {
			Log.d("!!!", "DB HELPER findContactByEPosta ERROR " + ex.getMessage());
		}
		return imagepreview;
	}

	/**
	 * Returns, as a string, the file id to store for msg. When msg's thumbnailUrl (stored as fmid)
	 * names a message that already has a file_id, that id is returned and nothing is inserted.
	 * Otherwise the thumbnail bytes go into files and the metadata into files_details under the
	 * new _id. A failed files insert returns '-1' and writes no details row.
	 */
	private String insertFileRecord(SQLiteDatabase db, Message msg) {


		if (StringUtils.isNotEmpty(msg.getThumbnailUrl())) {
			String insertedFileId = getFileIdByMid(db, msg.getThumbnailUrl());
			if (StringUtils.isNotEmpty(insertedFileId)) {
				return insertedFileId;
			}
		}


		ContentValues cvf = new ContentValues();
		cvf.put("file", msg.getThumbnail());

		long file_row_id = db.insert("files", null, cvf);

		if (file_row_id > 0) {

			ContentValues contentValues = new ContentValues();

			// Message fields carry the metadata under other names: caption is filethumb, duration
			// filesize, width filepartcount, url filename, subject hash, encryptionKey the preview
			// image and iv the file path. The read methods map the columns back the same way.
			contentValues.put("file_id", (int) file_row_id);
			contentValues.put("filethumb", msg.getCaption());
			contentValues.put("filesize", msg.getDuration());
			contentValues.put("filepartcount", msg.getWidth());
			contentValues.put("filename", msg.getUrl());
			contentValues.put("filenumberofpages", msg.getPageCount());
			contentValues.put("hash", msg.getSubject());
			contentValues.put("imagepreview", msg.getEncryptionKey());
			contentValues.put("filepath", msg.getIv());
			contentValues.put("hash", msg.getSubject());
			contentValues.put("is_downloaded", msg.getRetryCount());


			// The outcome of this insert is not checked, so the new files id is returned even if
			// the details row was not written.
			db.insert("files_details", null, contentValues);

		}
		return "" + (int) file_row_id;
	}

	/**
	 * Deletes the groups row only; messages and groupsusers rows for the gid are not touched.
	 * Returns the number of rows deleted, or -1 on error.
	 */
	public int removeGroupByGid(SQLiteDatabase db, String gid) {
		int result = -1;
		try {
			result = db.delete("groups", "gid = ? ", new String[]{gid});
		} catch (Exception ex) {
			Log.d("!!!", "DB HELPER removeGroupByGid ERROR " + ex.getMessage());
			result = -1;
		}


		return result;
	}

	/**
	 * Changes only gtitle. Returns the rows updated, 0 for an unknown gid, or -1 on error.
	 */
	public int updateGroupTitle(SQLiteDatabase db, ChatGroup userInfo) {
		int result;
		try {
			ContentValues args = new ContentValues();
			args.put("gtitle", userInfo.getName());

			result = db.update("groups", args, "gid = ?", new String[]{userInfo.getGroupId()});

		} catch (Exception ex) {
			Log.d("!!!", "DB HELPER updateMessage ERROR " + ex.getMessage());
			result = -1;
		}
		return result;
	}



    // ---- from ChatDatabase.3.java ----


    public int updateGroup(SQLiteDatabase database, ChatGroup user) {
        // Updates the title, public key (taken from topic), creator and creation time of an
        // existing group, leaving gprivate_key, gimage and gdescription unchanged. Returns the
        // rows changed, 0 when gid is unknown, or -1 on error.
        try {
            ContentValues values = new ContentValues();
            values.put("gtitle", user.getName());
            values.put("gpublic_key", user.getTopic());
            values.put("gcreate_user", user.getOwner());
            values.put("gcreate_time", user.getCreatedOn());

            return database.update("groups", values, "gid = ?", new String[]{user.getGroupId()});
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
        }
        return -1;
    }


    /**
     * Inserts the group or, when gid exists, overwrites its creator, time, both keys and title
     * while keeping the stored gimage and gdescription. A first insert stores an empty string as
     * gimage and the category value as gdescription. Returns 1 whenever the statement runs,
     * whether it inserted or updated, and -1 if it throws. The ON CONFLICT DO UPDATE form needs an
     * SQLite build with upsert support.
     */
    public Long upsertGroup(SQLiteDatabase database, ChatGroup user) {
        try {

            String sql = "INSERT INTO groups(gid, gpublic_key, gprivate_key, gtitle, gimage, gcreate_user, gcreate_time, gdescription) \n" +
                    "VALUES(?, ?, ?, ?, \"\", ?, ?, ?)\n" +
                    "ON CONFLICT(gid) DO UPDATE SET\n" +
                    "gcreate_user = excluded.gcreate_user,\n" +
                    "gcreate_time = excluded.gcreate_time,\n" +
                    "gpublic_key = excluded.gpublic_key,\n" +
                    "gprivate_key = excluded.gprivate_key,\n" +
                    "gtitle = excluded.gtitle";

            database.execSQL(
                    sql,
                    new Object[]{
                            user.getGroupId(),
                            user.getTopic(),
                            user.getDisplayName(),
                            user.getName(),
                            user.getOwner(),
                            user.getCreatedOn(),
                            user.getCategory()
                    }
            );

            return 1L;
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER upsertGroup ERROR: " + e.getMessage());
        }
        return -1L;
    }

    /**
     * Nulls both keys, which drops the group from getGroupIds, since that lists only groups
     * holding at least one key.
     */
    public int clearGroupKeys(SQLiteDatabase database, ChatGroup user) {
        try {
            ContentValues values = new ContentValues();
            values.putNull("gpublic_key");
            values.putNull("gprivate_key");

            return database.update("groups", values, "gid = ?", new String[]{user.getGroupId()});
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
        }

        return -1;
    }

    /**
     * Matches files_details by file_id; returns the rows changed, or -1 on error.
     */
    public int updateImagePreview(SQLiteDatabase database, int fileId, byte[] imagePreview) {
        try {
            ContentValues values = new ContentValues();
            values.put("imagepreview", imagePreview);
            return database.update("files_details", values, "file_id = ?", new String[]{String.valueOf(fileId)});

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
        }
        return -1;
    }


    /**
     * Replaces the blob of the files row behind mid, found through that message's file_id, and for
     * image messages also the preview in files_details. The preview update runs only when the blob
     * update changed a row, and messageType is read only in that case. Returns the blob update's
     * row count, or -1 on error.
     */
    @Deprecated
    public int updateFileData(SQLiteDatabase database, String mid, byte[] contactFile, byte[] imagePreview, String messageType) {
        try {
            ContentValues values = new ContentValues();
            values.put("file", contactFile);
            int result = database.update("files", values, "_id IN (SELECT file_id FROM messages where mid = ?)", new String[]{mid});
            if (result > 0 && messageType.equals("image")) {
                ContentValues valuesImage = new ContentValues();
                valuesImage.put("imagepreview", imagePreview);
                database.update("files_details", valuesImage, "file_id IN (SELECT file_id FROM messages where mid = ?)", new String[]{mid});
            }
            return result;

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
        }

        return -1;
    }


    /**
     * Sets is_downloaded on the details of the file that message mid points to. A message without
     * a file_id matches nothing, and 0 is returned.
     */
    public int updateDownloadedState(SQLiteDatabase database, String mid, int downloadedState) {
        try {
            ContentValues values = new ContentValues();
            values.put("is_downloaded", downloadedState);

            return database.update("files_details", values, "file_id IN (SELECT file_id FROM messages where mid = ?)", new String[]{mid});

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateIsFileDownloaded ERROR " + e.getMessage());
        }
        return -1;
    }


    /**
     * This update fires TR_Messages_After_Update, which also rewrites the conversation's status
     * and type when this is the chat's latest message.
     */
    public int updateStarred(SQLiteDatabase database, String mid, int starred) {
        try {
            ContentValues values = new ContentValues();
            values.put("starred", starred);
            return database.update("messages", values, "mid = ?", new String[]{mid});

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
        }
        return -1;
    }

    /**
     * Sets d2 on every receipt row of mid at once. Each changed row fires
     * TR_MessageStatus_After_Update, which moves the conversation to 250 unless that row already
     * has d3.
     */
    public int updateStatusD2(SQLiteDatabase database, String mid, String status) {
        try {
            ContentValues statusValues = new ContentValues();
            statusValues.put("d2", status);
            return database.update("message_status", statusValues, "mid = ?", new String[]{mid});

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
        }
        return -1;
    }


    /**
     * Sets d3 on every receipt row of mid, and the receipt trigger then moves the conversation
     * showing this message to 300.
     */
    public int updateStatusD3(SQLiteDatabase database, String mid, String status) {
        try {
            ContentValues statusValues = new ContentValues();
            statusValues.put("d3", status);
            return database.update("message_status", statusValues, "mid = ?", new String[]{mid});

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
        }
        return -1;
    }

    /**
     * Stores the expiry value in d1. The update trigger then sets status 100 on the conversation
     * if this is its latest message.
     */
    public int updateMessageD1(SQLiteDatabase database, Message message) {
        try {
            ContentValues values = new ContentValues();
            values.put("d1", message.getExpiresAt());
            return database.update("messages", values, "mid = ?", new String[]{message.getId()});

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
        }
        return -1;
    }

    // Direct conversations are keyed by an address containing "@"; anything else is a group id
    private boolean isGroupId(String conversationId) {
        // For example, 'x@y' is treated as a direct chat and 'abc123' as a group id.
        return !conversationId.contains("@");
    }

    /**
     * Returns only the text messages of one chat, newest first. Columns are read by position in
     * the messages layout: 4 rmid to fileName, 5 fmid to thumbnailUrl, 11 gelengiden to size, 13
     * is_downloaded to retryCount and 15 starred to errorCode. Only group rows get a channel type
     * here.
     */
    public List<Message> getMessages(SQLiteDatabase database, String recipient) {
        List<Message> result = new ArrayList<>();

        String query = "";
        if (isGroupId(recipient)) {
            query = "SELECT messages.*";
            query += "\nFROM messages ";
            query += "\nWHERE gid = ? ";
            query += "\nAND \nmessages.message_type = 'text' ";
            query += "\nORDER BY _id DESC";
        } else {
            query = "SELECT messages.*";
            query += "\nFROM messages ";
            query += "\nWHERE cid = ? ";
            query += "\n and (messages.gid is null  or messages.gid=='') ";
            query += "\nAND \nmessages.message_type = 'text' ";
            query += "\nORDER BY _id DESC";
        }


        try {
            Cursor cursor = database.rawQuery(query, new String[]{recipient});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Message message = new Message();
                    Long local_id = cursor.getLong(0);
                    String mid = cursor.getString(1);
                    String cid = cursor.getString(2);
                    String sender = cursor.getString(3);
                    String fileName = cursor.getString(4);
                    String fileType = cursor.getString(5);
                    String gid = cursor.getString(6);
                    Long timestamp = cursor.getLong(7);
                    Long expireTime = cursor.getLong(8);
                    String mimeType = cursor.getString(9);
                    String type = cursor.getString(10);
                    int is_unread = cursor.getInt(11);
                    int encrption = cursor.getInt(13);
                    int decrption = cursor.getInt(14);
                    int encryptionerrCode = cursor.getInt(15);


                    message.setLocalId(local_id);
                    message.setId(mid);
                    message.setConversationId(cid);
                    message.setFileName(fileName);
                    message.setThumbnailUrl(fileType);
                    message.setLocation(gid);
                    message.setTimestamp(timestamp);
                    message.setExpiresAt(expireTime);
                    message.setMimeType(mimeType);
                    message.setType(type);
                    message.setSize(is_unread);
                    message.setRetryCount(encrption);
                    message.setErrorCode(encryptionerrCode);

                    if (StringUtils.isNotEmpty(gid))
                        message.setChannelType("group");
                    result.add(message);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getMessages ERROR " + e.getMessage());
        }

        return result;
    }


    /**
     * Lists the mids of downloaded files of the given types in one chat, newest first. The type
     * names are joined by StringUtils.joinQuoted and placed into the IN list as text. The
     * fd.is_downloaded = 1 test also drops messages with no files_details match, so the LEFT JOIN
     * acts as an inner join. A null recipient returns an empty list.
     */
    public List<String> getMessageIds(SQLiteDatabase database, String recipient, String[] message_type) {

        List<String> result = new ArrayList<>();

        String message_type_json = StringUtils.joinQuoted(message_type);

        String query = "";
        if (recipient == null) return result;

        // Uses the same '@' rule as isGroupId, written inline so a null recipient can be turned
        // away before it is used.
        boolean isDirect = recipient.contains("@");

        if (isDirect) {
            query = "SELECT messages.mid ";
            query += "\nFROM messages ";
            query += "\nLEFT OUTER JOIN files_details fd ON (messages.file_id=fd.file_id)";
            query += "\nWHERE cid = ?";
            query += "\nAND \n(gid IS NULL OR gid = '') ";
            query += "\nAND \nmessage_type IN (" + message_type_json + ")";
            query += "\nAND \nfd.is_downloaded = 1 ";
            query += "\n ORDER BY \nmessages._id DESC";

        } else {
            query = "SELECT messages.mid ";
            query += "\nFROM messages ";
            query += "\nLEFT OUTER JOIN files_details fd ON (messages.file_id=fd.file_id)";
            query += "\nWHERE gid = ?";
            query += "\nAND \nmessage_type IN (" + message_type_json + ")";
            query += "\nAND \nfd.is_downloaded = 1 ";
            query += "\n ORDER BY \nmessages._id DESC";
        }


        try {
            Cursor cursor = database.rawQuery(query, new String[]{recipient});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    result.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getMessages ERROR " + e.getMessage());
        }

        return result;
    }


    /**
     * currentPage is a row offset in LIMIT offset, count, not a page number: currentPage 40 with
     * itemsPerPage 20 returns rows 41 to 60 of the chat, newest first. condition is pasted into
     * the WHERE clause unchanged and must be a complete boolean expression over messages and f.
     * File details come from joined columns 16 to 23; the preview blob (22) goes to encryptionKey
     * and is_downloaded (23) to retryCount.
     */
    public List<Message> getMessagesPage(SQLiteDatabase database, String recipient, int currentPage, String condition, int itemsPerPage) {
        List<Message> result = new ArrayList<>();

        String query = "";
        if (recipient == null) return result;

        boolean isDirect = recipient.contains("@");

        if (isDirect) {
            query = "SELECT messages.*, \n" +
                    "f.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded\n" +
                    "FROM messages \n" +
                    "LEFT OUTER JOIN files_details f ON (messages.file_id=f.file_id)\n" +
                    "WHERE cid = ?\n" +
                    "AND \n" +
                    "(gid IS NULL OR gid = '') \n" +
                    "AND \n" +
                    condition + "\n" +
                    " ORDER BY _id DESC LIMIT " + currentPage + ", " + itemsPerPage;

        } else {
            query = "SELECT messages.*, \n" +
                    "f.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded\n" +
                    "FROM messages \n" +
                    "LEFT OUTER JOIN files_details f ON (messages.file_id=f.file_id)\n" +
                    "WHERE gid = ?\n" +
                    "AND \n" +
                    condition + "\n" +
                    " ORDER BY _id DESC LIMIT " + currentPage + ", " + itemsPerPage;
        }

        try {
            Cursor cursor = database.rawQuery(query, new String[]{recipient});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Message message = new Message();
                    Long local_id = cursor.getLong(0);
                    String mid = cursor.getString(1);
                    String cid = cursor.getString(2);
                    String sender = cursor.getString(3);
                    String fileName = cursor.getString(4);
                    String fileType = cursor.getString(5);
                    String gid = cursor.getString(6);
                    Long timestamp = cursor.getLong(7);
                    Long expireTime = cursor.getLong(8);
                    String mimeType = cursor.getString(9);
                    String type = cursor.getString(10);
                    int is_unread = cursor.getInt(11);
                    int decrption = cursor.getInt(14);
                    int errCode = cursor.getInt(15);
                    type.equals("image");
                    String fileThumb = cursor.getString(16);
                    long fileSize = cursor.getLong(17);
                    int filePartCount = cursor.getInt(18);
                    String detailFileName = cursor.getString(19);
                    int numberOfPages = cursor.getInt(20);
                    byte[] image = cursor.getBlob(22);
                    int isDownloaded = cursor.getInt(23);


                    message.setLocalId(local_id);
                    message.setId(mid);
                    message.setConversationId(cid);
                    message.setFileName(fileName);
                    message.setThumbnailUrl(fileType);
                    message.setLocation(gid);
                    message.setTimestamp(timestamp);
                    message.setExpiresAt(expireTime);
                    message.setMimeType(mimeType);
                    message.setType(type);
                    message.setSize(is_unread);
                    message.setErrorCode(errCode);
                    message.setRetryCount(isDownloaded);
                    message.setCaption(fileThumb);
                    message.setDuration(fileSize);
                    message.setThumbnail(null);
                    message.setWidth(filePartCount);
                    message.setUrl(detailFileName);
                    message.setPageCount(numberOfPages);
                    message.setEncryptionKey(image);
                    if (StringUtils.isNotEmpty(gid))
                        message.setChannelType("group");
                    result.add(message);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getMessages ERROR " + e.getMessage());
        }

        return result;
    }


    /**
     * Counts the messages of one chat that meet the same kind of raw condition getMessagesPage
     * takes. Returns 0 for a null recipient or on error.
     */
    public int countFilesWithType(SQLiteDatabase database, String recipient, String condition) {
        int result = 0;

        String query = "";
        if (recipient == null) return result;

        boolean isDirect = recipient.contains("@");

        if (isDirect) {
            query = "SELECT COUNT(*) \n" +
                    "FROM messages \n" +
                    "LEFT OUTER JOIN files_details f ON (messages.file_id=f.file_id)\n" +
                    "WHERE cid = ?\n" +
                    "AND \n" +
                    "(gid IS NULL OR gid = '') \n" +
                    "AND \n" +
                    condition + "\n";

        } else {
            query = "SELECT COUNT(*) \n" +
                    "FROM messages \n" +
                    "LEFT OUTER JOIN files_details f ON (messages.file_id=f.file_id)\n" +
                    "WHERE gid = ?\n" +
                    "AND \n" +
                    condition + "\n";
        }

        try {
            Cursor cursor = database.rawQuery(query, new String[]{recipient});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    result = cursor.getInt(0);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getFilesCountWithType ERROR " + e.getMessage());
        }

        return result;
    }


    /**
     * Counts one chat's starred messages, leaving out those deleted for everyone. COUNT(starred)
     * equals the row count here, because starred = 1 already excludes NULLs.
     */
    public int countStarredMessages(SQLiteDatabase database, String recipient) {
        int countOfStarred = 0;
        String query = "";
        if (isGroupId(recipient)) {
            query = "SELECT COUNT(starred)\n" +
                    "FROM messages\n" +
                    "WHERE \n" +
                    "message_type NOT IN('delete_message_from_all')\n" +
                    "AND starred = 1\n" +
                    "AND gid = ?";
        } else {
            query = "SELECT COUNT(starred)\n" +
                    "FROM messages\n" +
                    "WHERE \n" +
                    " (gid is null  or gid=='')\n" +
                    "AND message_type NOT IN('delete_message_from_all')\n" +
                    "AND starred = 1\n" +
                    "AND cid = ?";
        }

        try {
            Cursor cursor = database.rawQuery(query, new String[]{recipient});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                countOfStarred = cursor.getInt(0);
            }
            cursor.close();

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getFilesCountWithType ERROR " + e.getMessage());
        }
        return countOfStarred;
    }


    /**
     * COUNT always returns exactly one row, so the answer rests on its value: true when it is at
     * least 1, false otherwise or on error.
     */
    public boolean hasStarredMessages(SQLiteDatabase database, String recipient) {
        String query = "";
        if (isGroupId(recipient)) {
            query = "SELECT COUNT(starred)\n" +
                    "FROM messages\n" +
                    "WHERE \n" +
                    "message_type NOT IN('delete_message_from_all')\n" +
                    "AND starred = 1\n" +
                    "AND gid = ?\n" +
                    "LIMIT 1";
        } else {
            query = "SELECT COUNT(starred)\n" +
                    "FROM messages\n" +
                    "WHERE \n" +
                    " (gid is null  or gid=='')\n" +
                    "AND message_type NOT IN('delete_message_from_all')\n" +
                    "AND starred = 1\n" +
                    "AND cid = ?\n" +
                    "LIMIT 1";
        }

        try {
            Cursor cursor = database.rawQuery(query, new String[]{recipient});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                if(cursor.getInt(0) >= 1) {
                    cursor.close();
                    return  true;
                }
            }
            cursor.close();

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getFilesCountWithType ERROR " + e.getMessage());
        }
        return false;
    }


    /**
     * Starred messages of one chat, newest first, without those deleted for everyone, joined with
     * receipt status, file details and contact names. Status is 300, 250, 100, -100 or 0, taken
     * from the first CASE branch that holds. Columns follow messages.* (0 to 15), then status
     * (16), file details (17 to 24) and screen_name and contact_name (25 and 26).
     */
    public List<Message> getStarredMessages(SQLiteDatabase database, String recipient) {

        List<Message> result = new ArrayList<>();

        String query = "";

        boolean isGroup = isGroupId(recipient);
        // The logged-in user is needed to name the sender of messages the user sent.
        User account = ChatManager.getInstance().getLoggedUser();

        if (isGroup) {
            query = "select m.*,\n" +
                    "CASE \n" +
                    "WHEN ms.d3 IS NOT NULL THEN 300\n" +
                    "WHEN ms.d2 IS NOT NULL THEN 250\n" +
                    "WHEN m.d1 IS NOT NULL THEN 100\n" +
                    "WHEN m.d0 IS NOT NULL THEN -100 \n" +
                    "else 0\n" +
                    "end as status,\n" +
                    "f.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                    "c.screen_name, c.contact_name\n" +
                    "from \n" +
                    "messages m\n" +
                    "LEFT OUTER JOIN contacts c\n" +
                    "ON (m.cid = c.eposta)\n" +
                    "LEFT OUTER JOIN message_status ms\n" +
                    "ON (m.mid=ms.mid) \n" +
                    "LEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                    " where m.starred = 1 \n" +
                    " AND  m.gid = ? \n" +
                    " AND m.message_type NOT IN('delete_message_from_all')\n order by _id desc";

        } else {
            query = "select m.*,\n" +
                    "CASE \n" +
                    "WHEN ms.d3 IS NOT NULL THEN 300\n" +
                    "WHEN ms.d2 IS NOT NULL THEN 250\n" +
                    "WHEN m.d1 IS NOT NULL THEN 100\n" +
                    "WHEN m.d0 IS NOT NULL THEN -100 \n" +
                    "else 0\n" +
                    "end as status,\n" +
                    "f.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                    "c.screen_name, c.contact_name\n" +
                    "from \n" +
                    "messages m\n" +
                    "LEFT OUTER JOIN contacts c\n" +
                    "ON (m.cid = c.eposta)\n" +
                    "LEFT OUTER JOIN message_status ms\n" +
                    "ON (m.mid=ms.mid) \n" +
                    "LEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                    " where m.starred = 1 \n" +
                    " and (m.gid is null  or m.gid=='') \n" +
                    " and cid = ?\n" +
                    " AND m.message_type NOT IN('delete_message_from_all')\n order by _id desc";

        }

        try {
            Cursor cursor = database.rawQuery(query, new String[]{recipient});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Message message = new Message();
                    Long local_id = cursor.getLong(0);
                    String mid = cursor.getString(1);
                    String cid = cursor.getString(2);
                    cursor.getString(3);
                    String fileName = cursor.getString(4);
                    String fileType = cursor.getString(5);
                    String gid = cursor.getString(6);
                    Long timestamp = cursor.getLong(7);
                    Long expireTime = cursor.getLong(8);
                    String mimeType = cursor.getString(9);
                    String type = cursor.getString(10);
                    int isOutgoing = cursor.getInt(11);
                    int is_unread = cursor.getInt(12);
                    int decrption = cursor.getInt(14);
                    int errCode = cursor.getInt(15);
                    Long dStatus = cursor.getLong(16);
                    type.equals("image");
                    String fileThumb = cursor.getString(17);
                    long fileSize = cursor.getLong(18);
                    int filePartCount = cursor.getInt(19);
                    String detailFileName = cursor.getString(20);
                    int numberOfPages = cursor.getInt(21);
                    String filehash = cursor.getString(22);
                    byte[] image = cursor.getBlob(23);

                    // Group messages are addressed to the group, direct ones to the contact
                    String messageRecipient = gid != null ? gid : cid;
                    // Outgoing messages were sent by the current account
                    String sender = isOutgoing == 1 ? account.getEmail() : cid;

                    int isDownloaded = cursor.getInt(24);
                    String screenName = cursor.getString(25);
                    String contactName = cursor.getString(26);

                    message.setLocalId(local_id);
                    message.setId(mid);
                    message.setConversationId(cid);
                    message.setFileName(fileName);
                    message.setThumbnailUrl(fileType);
                    message.setLocation(gid);
                    message.setTimestamp(timestamp);
                    message.setExpiresAt(expireTime);
                    message.setSender(sender);
                    message.setRecipient(messageRecipient);
                    message.setMimeType(mimeType);
                    message.setType(type);
                    message.setStatus(dStatus);
                    message.setSize(isOutgoing);
                    message.setUnread(is_unread > 0);
                    message.setRetryCount(isDownloaded);
                    message.setFlags(decrption);
                    message.setErrorCode(errCode);


                    message.setCaption(fileThumb);
                    message.setDuration(fileSize);
                    message.setThumbnail(null);
                    message.setWidth(filePartCount);
                    message.setUrl(detailFileName);
                    message.setPageCount(numberOfPages);
                    message.setEncryptionKey(image);
                    message.setSubject(filehash);

                    // Without a contact name or screen name, direct rows show the derived sender
                    // and group rows the raw cid.
                    if (contactName != null) message.setSenderFullname(contactName);
                    else if (screenName != null) message.setSenderFullname(screenName);
                    else if (!StringUtils.isNotEmpty(gid)) message.setSenderFullname(sender);
                    else message.setSenderFullname(cid);

                    if (StringUtils.isNotEmpty(gid))
                        message.setChannelType("group");
                    else
                        message.setChannelType("direct");

                    result.add(message);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return result;

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getMessages ERROR " + e.getMessage());
        }
        return result;
    }


    // ---- from ChatDatabase.4.java ----
    // Reads starred messages, loads the messages of a conversation, runs text searches
    // and builds the security notice message.

    private static final String SEARCH_ALL = "SEARCH_ALL";
    /**
     * Search mode keys that searchMessages compares with equals; each value is the same as its
     * constant name.
     */
    private static final String SEARCH_LOCATION = "SEARCH_LOCATION";
    private static final String SEARCH_DOCUMENT = "SEARCH_DOCUMENT";
    private static final String SEARCH_CONTACT = "SEARCH_CONTACT";
    private static final String SEARCH_LINK = "SEARCH_LINK";


    /**
     * All starred messages across chats, newest first. The local names do not match the columns
     * they read: message holds rmid (4), d0 holds fmid (5), d1 holds gid (6), gelengiden holds d0
     * (7), d2 holds d1 (8), messageType holds message (9) and size holds gelengiden (11). The
     * setters receive the values in that column order.
     */
    public List<Message> getStarredMessages(SQLiteDatabase dbInstance) {
        List<Message> messages = new ArrayList<>();
        User user = ChatManager.getInstance().getLoggedUser();

        try {

            String query = "select m.*,\n" +
                    "CASE \n" +
                    "WHEN ms.d3 IS NOT NULL THEN 300\n" +
                    "WHEN ms.d2 IS NOT NULL THEN 250\n" +
                    "WHEN m.d1 IS NOT NULL THEN 100\n" +
                    "WHEN m.d0 IS NOT NULL THEN -100 \n" +
                    "else 0\n" +
                    "end as status,\n" +
                    "f.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                    "c.screen_name, c.contact_name\n" +
                    "from \n" +
                    "messages m\n" +
                    "LEFT OUTER JOIN contacts c\n" +
                    "ON (m.cid = c.eposta)\n" +
                    "LEFT OUTER JOIN message_status ms\n" +
                    "ON (m.mid=ms.mid) \n" +
                    "LEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                    " where m.starred = 1 \n " +
                    "AND m.message_type NOT IN('delete_message_from_all')\n " +
                    "order by _id desc";

            Cursor csr = dbInstance.rawQuery(query, null);

            if (csr.moveToFirst()) {
                while (!csr.isAfterLast()) {
                    Message msg = new Message();

                    Long _id = csr.getLong(0);
                    String mid = csr.getString(1);
                    String cid = csr.getString(2);
                    csr.getString(3);
                    String message = csr.getString(4);
                    String d0 = csr.getString(5);
                    String d1 = csr.getString(6);
                    Long gelengiden = csr.getLong(7);
                    Long d2 = csr.getLong(8);
                    String messageType = csr.getString(9);
                    String type = csr.getString(10);
                    int size = csr.getInt(11);
                    int unread = csr.getInt(12);
                    int flags = csr.getInt(14);
                    int errorCode = csr.getInt(15);
                    Long status = csr.getLong(16);
                    type.equals("image");

                    String caption = csr.getString(17);
                    long duration = csr.getLong(18);
                    int width = csr.getInt(19);
                    String url = csr.getString(20);
                    int pageCnt = csr.getInt(21);
                    String hash = csr.getString(22);
                    byte[] thumbnail = csr.getBlob(23);

                    // d1 holds the gid column here, so group rows are addressed to the group and
                    // direct rows to the contact.
                    String recipientId = d1 != null ? d1 : cid;
                    String sender = cid;

                    // 1 marks a message sent by the logged-in user
                    if (size == 1) {
                        sender = user.getEmail();
                    }

                    // Offsets 24 to 26 are is_downloaded, screen_name and contact_name, the
                    // columns after the eight file-detail columns that begin at 17.
                    int is_downloaded = csr.getInt(23 + 1);
                    String screen_name = csr.getString(23 + 2);
                    String contact_name = csr.getString(23 + 3);

                    msg.setLocalId(_id);
                    msg.setId(mid);
                    msg.setConversationId(cid);
                    msg.setFileName(message);
                    msg.setThumbnailUrl(d0);
                    msg.setLocation(d1);
                    msg.setTimestamp(gelengiden);
                    msg.setExpiresAt(d2);
                    msg.setSender(sender);
                    msg.setRecipient(recipientId);
                    msg.setMimeType(messageType);
                    msg.setType(type);
                    msg.setStatus(status);
                    msg.setSize(size);
                    msg.setUnread(unread > 0);
                    msg.setRetryCount(is_downloaded);
                    msg.setFlags(flags);
                    msg.setErrorCode(errorCode);
                    msg.setCaption(caption);
                    msg.setDuration(duration);
                    msg.setThumbnail(null);
                    msg.setWidth(width);
                    msg.setUrl(url);
                    msg.setPageCount(pageCnt);
                    msg.setEncryptionKey(thumbnail);
                    msg.setSubject(hash);

                    String fullname = cid;

                    if (contact_name != null) {
                        fullname = contact_name;
                    } else if (screen_name != null) {
                        fullname = screen_name;
                    } else {
                        // Without any stored name, direct rows show the sender while group rows
                        // keep cid.
                        if (!StringUtils.isNotEmpty(d1)) {
                            fullname = sender;
                        }
                    }

                    msg.setSenderFullname(fullname);

                    if (StringUtils.isNotEmpty(d1)) {
                        msg.setChannelType("group");
                    } else {
                        msg.setChannelType("direct");
                    }

                    messages.add(msg);
                    csr.moveToNext();
                }
            }

            csr.close();

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getMessages ERROR " + e.getMessage());
        }


        return messages;
    }

    /**
     * Pushes the newest messages of one chat to callback one at a time, tagged 'from_get_messages'
     * and newest first, and returns 1, or -1 on error. limit is 50 for page 0 and page + 25
     * otherwise, so page 50 reads 75 rows, which makes page the number of rows already shown. An
     * empty chat gets a single unsaved security notice, tagged 'temp_security_message', instead.
     */
    public int loadMessages(SQLiteDatabase dbInstance, String email, String conversationId, int page, final SettingsCallback callback) {

        int limit = 50;

        if (page != 0) {
            limit = page + 25;
        }

        // For groups the status looks at every receipt row of the message: 300 when none has d3
        // NULL, 250 when none has d2 NULL. A message with no receipt rows at all also passes NOT
        // EXISTS and gets 300. Group queries skip 'rejoin' rows, and the direct query below skips
        // 'addmember' rows.
        String query = "select m.*,\n" +
                "CASE \n" +
                "WHEN NOT EXISTS(SELECT x.mid FROM message_status as x WHERE x.mid=m.mid AND x.d3 IS NULL) THEN 300\n" +
                "WHEN NOT EXISTS(SELECT x.mid FROM message_status as x WHERE x.mid=m.mid AND x.d2 IS NULL) THEN 250\n" +
                "WHEN m.d1 IS NOT NULL THEN 100\n" +
                "WHEN m.d0 IS NOT NULL THEN -100\n" +
                "else 0\n" +
                "end as status,\n" +
                "f.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                "c.screen_name, c.contact_name\n" +
                "from \n" +
                "messages m\n" +
                "LEFT OUTER JOIN contacts c\n" +
                "ON (m.cid = c.eposta)\n" +
                "LEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                " where m.message_type!='rejoin' \n " +
                "AND  m.gid = ? \n " +
                "order by _id desc limit ?";

        // Direct chats join the receipt row directly, so its d3 or d2 decides the status, as in
        // the other loaders.
        if (!isGroupId(conversationId)) {
            query = "select m.*,\n" +
                    "CASE \n" +
                    "WHEN ms.d3 IS NOT NULL THEN 300\n" +
                    "WHEN ms.d2 IS NOT NULL THEN 250\n" +
                    "WHEN m.d1 IS NOT NULL THEN 100\n" +
                    "WHEN m.d0 IS NOT NULL THEN -100 \n" +
                    "else 0\n" +
                    "end as status,\n" +
                    "f.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                    "c.screen_name, c.contact_name\n" +
                    "from \n" +
                    "messages m\n" +
                    "LEFT OUTER JOIN contacts c\n" +
                    "ON (m.cid = c.eposta)\n" +
                    "LEFT OUTER JOIN message_status ms\n" +
                    "ON (m.mid=ms.mid) \n" +
                    "LEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                    " where m.message_type!='addmember' \n " +
                    "and (m.gid is null  or m.gid=='') \n " +
                    "and cid = ?\n " +
                    "order by _id desc limit ?";
        }

        try {
            Cursor csr = dbInstance.rawQuery(query, new String[]{conversationId, String.valueOf(limit)});

            if (csr.moveToFirst()) {
                while (!csr.isAfterLast()) {
                    Message msg = new Message();

                    Long _id = csr.getLong(0);
                    String mid = csr.getString(1);
                    String cid = csr.getString(2);
                    csr.getString(3);
                    String message = csr.getString(4);
                    String d0 = csr.getString(5);
                    String location = csr.getString(6);
                    Long gelengiden = csr.getLong(7);
                    Long d2 = csr.getLong(8);
                    String messageType = csr.getString(9);
                    String type = csr.getString(10);
                    int size = csr.getInt(11);
                    int unread = csr.getInt(12);
                    int flags = csr.getInt(14);
                    int errorCode = csr.getInt(15);
                    Long status = csr.getLong(16);
                    type.equals("image");

                    String caption = csr.getString(17);
                    long duration = csr.getLong(18);
                    int width = csr.getInt(19);
                    String url = csr.getString(20);
                    int pageCnt = csr.getInt(21);
                    String hash = csr.getString(22);
                    byte[] thumbnail = csr.getBlob(23);
                    // size is gelengiden: 0 means received, so the other party (conversationId) is
                    // the sender and email the recipient; any other value reverses them. Received
                    // group rows take the sender from the cid column, because conversationId is
                    // then the group.
                    String sender = size == 0 ? conversationId : email;
                    String recipient = size == 0 ? email : conversationId;

                    if (location != null && size == 0) {
                        sender = cid;
                    }

                    int is_downloaded = csr.getInt(23 + 1);
                    String screen_name = csr.getString(23 + 2);
                    String contact_name = csr.getString(23 + 3);

                    msg.setLocalId(_id);
                    msg.setId(mid);
                    msg.setConversationId(cid);
                    msg.setFileName(message);
                    msg.setThumbnailUrl(d0);
                    msg.setLocation(location);
                    msg.setTimestamp(gelengiden);
                    msg.setExpiresAt(d2);
                    msg.setSender(sender);
                    msg.setRecipient(recipient);
                    msg.setMimeType(messageType);
                    msg.setType(type);
                    msg.setStatus(status);
                    msg.setSize(size);
                    msg.setUnread(unread > 0);
                    msg.setRetryCount(is_downloaded);
                    msg.setFlags(flags);
                    msg.setErrorCode(errorCode);
                    msg.setCaption(caption);
                    msg.setDuration(duration);
                    msg.setThumbnail(null);
                    msg.setWidth(width);
                    msg.setUrl(url);
                    msg.setPageCount(pageCnt);
                    msg.setEncryptionKey(thumbnail);
                    msg.setSubject(hash);

                    String fullname = cid;

                    if (contact_name != null) {
                        fullname = contact_name;
                    } else if (screen_name != null) {
                        fullname = screen_name;
                    } else {
                        if (!StringUtils.isNotEmpty(location)) {
                            fullname = sender;
                        }
                    }

                    msg.setSenderFullname(fullname);

                    if (StringUtils.isNotEmpty(location)) {
                        msg.setChannelType("group");
                    } else {
                        msg.setChannelType("direct");
                    }

                    // Each message is delivered through the callback rather than collected, so the
                    // caller sees rows as they are read.
                    callback.onConversationChanged(msg, "from_get_messages");
                    csr.moveToNext();
                }
            } else {
                // Reached only when the cursor has no rows; the notice is built in memory and
                // never stored.
                if (csr.getCount() == 0) {
                    // no messages yet: show the security notice

                    callback.onConversationChanged(createSecurityNotice(), "temp_security_message");
                }
            }

            csr.close();

            return 1;

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getMessages ERROR " + e.getMessage());
        }

        return -1;
    }

    /**
     * Builds the notice in memory only. localId -1 marks it as unsaved, and no conversation or
     * channel is set on it. The mid is the MD5 of a random int, the address and the time, as in
     * addSecurityMessage.
     */
    private Message createSecurityNotice() {
        Long gelengiden = Clock.currentTimeMillis();
        String email = ChatManager.getInstance().getLoggedUser().getEmail();
        String mid = String.valueOf(new Random().nextInt()) + email + gelengiden;

        Message msg = new Message();

        mid = Crypto.md5(mid);

        msg.setLocalId(-1L);
        msg.setTimestamp(gelengiden);
        msg.setId(mid);
        msg.setMimeType("Bu sohbette g\u00f6nderdi\u011finiz t\u00fcm mesajlar u\u00e7tan uca \u015fifrelenme ile korunmaktad\u0131r.");
        msg.setType("securityinfo");

        return msg;

    }

    /**
     * Searches every chat for text, 50 rows per offset step (offset 2 gives LIMIT 100,50), except
     * SEARCH_LINK, which returns all matches. The search text goes through
     * StringUtils.stripAccents, while stored text has its Turkish letters swapped for ASCII ones
     * and is lowercased in SQL. LIKE ignores ASCII case by default, so a stored 'Çiçek' becomes
     * 'cicek' and matches 'cicek' or 'CICEK'.
     */
    public List<Message> searchMessages(SQLiteDatabase dbInstance, String text, int offset, String searchType) {
        String textSearched = StringUtils.stripAccents(text);

        User user = ChatManager.getInstance().getLoggedUser();
        List<Message> messages = new ArrayList<>();
        Cursor csr = null;

        if (searchType.equals(SEARCH_ALL)) {
            String query = "SELECT messages._id, mid, cid, gid, d0, message, message_type, gelengiden, fd.filename, fd.filesize, fd.filenumberofpages, fd.is_downloaded\n" +
                    "FROM messages \n" +
                    "LEFT JOIN files_details fd ON messages.message_type IN('pdf', 'doc', 'docx', 'xls', 'xlsx', 'xla', 'xlt', 'ppt', 'pptx', 'txt', 'rtf') AND messages.file_id = fd.file_id\n" +
                    "WHERE (\n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('text', 'location', 'contact') AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(message, '\u0130','i'), '\u00c7', 'c'), '\u015e', 's'), '\u011e', 'g'), '\u00d6', 'o'), '\u00dc', 'u'), '\u0131', 'i'), '\u00e7', 'c'), '\u015f', 's'), '\u011f', 'g'), '\u00f6', 'o'), '\u00fc', 'u')) LIKE ?\n" +
                    "\t)\n" +
                    "\tOR \n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('pdf', 'doc', 'docx', 'xls', 'xlsx', 'xla', 'xlt', 'ppt', 'pptx', 'txt', 'rtf') AND fd.filename IS NOT NULL AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(fd.filename, '\u0130','i'), '\u00c7', 'c'), '\u015e', 's'), '\u011e', 'g'), '\u00d6', 'o'), '\u00dc', 'u'), '\u0131', 'i'), '\u00e7', 'c'), '\u015f', 's'), '\u011f', 'g'), '\u00f6', 'o'), '\u00fc', 'u')) LIKE ?\n" +
                    "\t)\n" +
                    ") ORDER BY messages._id DESC LIMIT " + offset * 50 + ",50";

            // The same pattern is bound twice: once for the message-text branch and once for the
            // file-name branch.
            csr = dbInstance.rawQuery(query, new String[]{"%" + textSearched + "%", "%" + textSearched + "%"});
        } else if (searchType.equals(SEARCH_DOCUMENT)) {
            String query = "SELECT messages._id, mid, cid, gid, d0, message, message_type, gelengiden, fd.filename, fd.filesize, fd.filenumberofpages, fd.is_downloaded\n" +
                    "FROM messages \n" +
                    "LEFT JOIN files_details fd ON messages.message_type IN('pdf', 'doc', 'docx', 'xls', 'xlsx', 'xla', 'xlt', 'ppt', 'pptx', 'txt', 'rtf') AND messages.file_id = fd.file_id\n" +
                    "WHERE (\n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('pdf', 'doc', 'docx', 'xls', 'xlsx', 'xla', 'xlt', 'ppt', 'pptx', 'txt', 'rtf') AND fd.filename IS NOT NULL AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(fd.filename, '\u0130','i'), '\u00c7', 'c'), '\u015e', 's'), '\u011e', 'g'), '\u00d6', 'o'), '\u00dc', 'u'), '\u0131', 'i'), '\u00e7', 'c'), '\u015f', 's'), '\u011f', 'g'), '\u00f6', 'o'), '\u00fc', 'u')) LIKE  ?\n" +
                    "\t)\n" +
                    ") ORDER BY messages._id DESC LIMIT " + offset * 50 + ",50";

            csr = dbInstance.rawQuery(query, new String[]{"%" + textSearched + "%"});
        } else if (searchType.equals(SEARCH_CONTACT)) {
            // Contact and location searches select placeholder file columns, so every mode returns
            // the same twelve columns for the shared mapping loop below.
            String query = "SELECT messages._id, mid, cid, gid, d0, message, message_type, gelengiden, \"\" AS filename, 0 as filesize, 0 as filenumberofpages, 0 as is_downloaded\n" +
                    "FROM messages \n" +
                    "WHERE (\n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('contact') AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(message, '\u0130','i'), '\u00c7', 'c'), '\u015e', 's'), '\u011e', 'g'), '\u00d6', 'o'), '\u00dc', 'u'), '\u0131', 'i'), '\u00e7', 'c'), '\u015f', 's'), '\u011f', 'g'), '\u00f6', 'o'), '\u00fc', 'u')) LIKE ?\n" +
                    "\t)\n" +
                    ") ORDER BY messages._id DESC LIMIT " + offset * 50 + ",50";

            csr = dbInstance.rawQuery(query, new String[]{"%" + textSearched + "%"});
        } else if (searchType.equals(SEARCH_LOCATION)) {
            String query = "SELECT messages._id, mid, cid, gid, d0, message, message_type, gelengiden, \"\" AS filename, 0 as filesize, 0 as filenumberofpages, 0 as is_downloaded\n" +
                    "FROM messages \n" +
                    "WHERE (\n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('location') AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(message, '\u0130','i'), '\u00c7', 'c'), '\u015e', 's'), '\u011e', 'g'), '\u00d6', 'o'), '\u00dc', 'u'), '\u0131', 'i'), '\u00e7', 'c'), '\u015f', 's'), '\u011f', 'g'), '\u00f6', 'o'), '\u00fc', 'u')) LIKE ?\n" +
                    "\t)\n" +
                    ") ORDER BY messages._id DESC LIMIT " + offset * 50 + ",50";

            csr = dbInstance.rawQuery(query, new String[]{"%" + textSearched + "%"});
        } else if (searchType.equals(SEARCH_LINK)) {
            String query = "SELECT messages._id, mid, cid, gid, d0, message, message_type, gelengiden, \"\" AS filename, 0 as filesize, 0 as filenumberofpages, 0 as is_downloaded\n" +
                    "FROM messages \n" +
                    "WHERE (\n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('text') AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(message, '\u0130','i'), '\u00c7', 'c'), '\u015e', 's'), '\u011e', 'g'), '\u00d6', 'o'), '\u00dc', 'u'), '\u0131', 'i'), '\u00e7', 'c'), '\u015f', 's'), '\u011f', 'g'), '\u00f6', 'o'), '\u00fc', 'u')) LIKE ?\n" +
                    "\t)\n" +
                    ") ORDER BY messages._id DESC ";

            csr = dbInstance.rawQuery(query, new String[]{"%" + textSearched + "%"});
        }

        try {

            // An unknown searchType leaves csr null; the exception from moveToFirst is caught and
            // logged, and an empty list is returned.
            if (csr.moveToFirst()) {

                while (!csr.isAfterLast()) {
                    // Columns follow the SELECT list: 4 is d0 and becomes the timestamp, and 7 is
                    // gelengiden and becomes size.
                    Long _id = csr.getLong(0);
                    String mid = csr.getString(1);
                    String cid = csr.getString(2);
                    String gid = csr.getString(3);
                    Long gelengiden = csr.getLong(4);
                    String message = csr.getString(5);
                    String messageType = csr.getString(6);
                    int size = csr.getInt(7);
                    String fileName = csr.getString(8);
                    long fileSize = csr.getLong(9);
                    int pageCount = csr.getInt(10);
                    int isDownloaded = csr.getInt(11);

                    Message msg = new Message();

                    msg.setLocalId(_id);
                    msg.setId(mid);
                    msg.setConversationId(cid);
                    msg.setLocation(gid);
                    msg.setTimestamp(gelengiden);
                    msg.setMimeType(message);
                    // Each result carries the searched text in its text field, next to the full
                    // message text in mimeType.
                    msg.setText(textSearched);
                    msg.setType(messageType);
                    msg.setSize(size);
                    msg.setUrl(fileName);
                    msg.setDuration(fileSize);
                    msg.setPageCount(pageCount);
                    msg.setRetryCount(isDownloaded);

                    if (StringUtils.isNotEmpty(gid)) {
                        msg.setChannelType("group");
                    } else {
                        msg.setChannelType("direct");
                    }

                    String sender = cid;

                    // size 1 marks a message the user sent, so the user is the sender; otherwise
                    // the cid party is.
                    if (size == 1) {
                        sender = user.getEmail();
                    }

                    String recipient = gid == null ? cid : gid;

                    msg.setSender(sender);
                    msg.setRecipient(recipient);

                    messages.add(msg);

                    csr.moveToNext();
                }


            } else {
                // Any search that finds nothing sets this static flag, whatever its searchType.
                SearchActivity.linkSearchActive = true;
            }
            csr.close();

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER searchTextInDatabase ERROR " + e.getMessage());
        }

        return messages;
    }


    // ---- from ChatDatabase.5.java ----

        public List<Message> searchTextInMessages(SQLiteDatabase db, String channelId, String query) {
            // Searches one chat and returns bare Messages holding only localId and mid. No ORDER
            // BY is given, so row order is not fixed. Text and location messages match on their
            // text and documents on the joined file name, with the same Turkish folding as
            // searchMessages.
            query = StringUtils.stripAccents(query);

            List<Message> responseData = new ArrayList<>();

            String queryStringGroup ="SELECT messages._id, mid, message, fd.filename\n" +
                    "FROM messages \n" +
                    "LEFT JOIN files_details fd ON messages.message_type IN('pdf', 'doc', 'docx', 'xls', 'xlsx', 'xla', 'xlt', 'ppt', 'pptx', 'txt', 'rtf') AND messages.file_id = fd.file_id\n" +
                    "WHERE gid = ?  AND (\n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('text', 'location') AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(message, 'İ','i'), 'Ç', 'c'), 'Ş', 's'), 'Ğ', 'g'), 'Ö', 'o'), 'Ü', 'u'), 'ı', 'i'), 'ç', 'c'), 'ş', 's'), 'ğ', 'g'), 'ö', 'o'), 'ü', 'u')) LIKE ?\n" +
                    "\t)\n" +
                    "\tOR \n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('pdf', 'doc', 'docx', 'xls', 'xlsx', 'xla', 'xlt', 'ppt', 'pptx', 'txt', 'rtf') AND fd.filename IS NOT NULL AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(fd.filename, 'İ','i'), 'Ç', 'c'), 'Ş', 's'), 'Ğ', 'g'), 'Ö', 'o'), 'Ü', 'u'), 'ı', 'i'), 'ç', 'c'), 'ş', 's'), 'ğ', 'g'), 'ö', 'o'), 'ü', 'u')) LIKE ?\n" +
                    "\t)\n" +
                    ");";

            String queryStringPerson = "SELECT messages._id, mid, message, fd.filename\n" +
                    "FROM messages \n" +
                    "LEFT JOIN files_details fd ON messages.message_type IN('pdf', 'doc', 'docx', 'xls', 'xlsx', 'xla', 'xlt', 'ppt', 'pptx', 'txt', 'rtf') AND messages.file_id = fd.file_id\n" +
                    "WHERE \n" +
                    "cid = ?  \n" +
                    "AND (gid IS NULL OR gid =='')\n" +
                    "AND (\n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('text', 'location') AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(message, 'İ','i'), 'Ç', 'c'), 'Ş', 's'), 'Ğ', 'g'), 'Ö', 'o'), 'Ü', 'u'), 'ı', 'i'), 'ç', 'c'), 'ş', 's'), 'ğ', 'g'), 'ö', 'o'), 'ü', 'u')) LIKE ?\n" +
                    "\t)\n" +
                    "\tOR \n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('pdf', 'doc', 'docx', 'xls', 'xlsx', 'xla', 'xlt', 'ppt', 'pptx', 'txt', 'rtf') AND fd.filename IS NOT NULL AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(fd.filename, 'İ','i'), 'Ç', 'c'), 'Ş', 's'), 'Ğ', 'g'), 'Ö', 'o'), 'Ü', 'u'), 'ı', 'i'), 'ç', 'c'), 'ş', 's'), 'ğ', 'g'), 'ö', 'o'), 'ü', 'u')) LIKE ?\n" +
                    "\t)\n" +
                    ");";


            String selectQuery = isGroupId(channelId) ? queryStringGroup : queryStringPerson;

            try {
                // Bound in placeholder order: the chat id, then the pattern for the text branch
                // and for the file-name branch.
                Cursor cursor = db.rawQuery(selectQuery, new String[]{channelId, "%" + query + "%", "%" + query + "%"});

                if(cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Long localId = cursor.getLong(0);
                        String message_id = cursor.getString(1);

                        Message message = new Message();
                        message.setLocalId(localId);
                        message.setId(message_id);

                        responseData.add(message);

                        cursor.moveToNext();
                    }
                }

                cursor.close();

                return responseData;
            } catch (Exception ex) {
                Log.d("!!!","DB HELPER searchTextInMessages ERROR " + ex.getMessage());
            }

            return responseData;
        }

        /**
         * Loads a window around one stored message: up to 25 rows with _id at or below messageId
         * (a local _id) plus up to LIMIT rows above it, combined by UNION, which also drops
         * duplicate rows. channelType carries the chat id (passed to isGroupId and bound as gid or
         * cid), and username is the user's address. Every row is pushed as 'loadMessageBetween'.
         * The row at position totalCount - LIMIT is also pushed first as
         * 'loadMessageBetweenLastMessage' (position 15 of 40 rows), and the anchor row is pushed
         * again as 'highlightMessage' after the loop.
         */
        public int loadMessagesAround(SQLiteDatabase db, String username, String channelType, SettingsCallback syncEventAdapter, String messageId) {
            String queryStringGroup =  "SELECT * FROM\n" +
                    "\t(\n" +
                    "\t\tSELECT\n" +
                    "\t\t\t0,\n" +
                    "\t\t\tM.*,\n" +
                    "\t\t\tCASE \n" +
                    "\t\t\tWHEN MS.d3 IS NOT NULL THEN 300\n" +
                    "\t\t\tWHEN MS.d2 IS NOT NULL THEN 250\n" +
                    "\t\t\tWHEN m.d1 IS NOT NULL THEN 100\n" +
                    "\t\t\tWHEN m.d0 IS NOT NULL THEN -100 \n" +
                    "\t\t\telse 0\n" +
                    "\t\t\tend as status,\n" +
                    "\t\t\tf.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                    "\t\t\tc.screen_name, c.contact_name\n" +
                    "\t\tFROM messages AS M \n" +
                    "\t\tLEFT OUTER JOIN contacts c ON (m.cid = c.eposta)\n" +
                    "\t\tLEFT OUTER JOIN message_status as MS ON MS.mid = M.mid\n" +
                    "\t\tLEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                    "\t\t WHERE message_type != 'rejoin' \n" +
                    "\t\t AND  gid = ? \n" +
                    "\t\t AND M._id <= ?\n" +
                    "\t\t ORDER BY M._id DESC\n" +
                    "\t\t LIMIT 25\n" +
                    "\t )\n" +
                    "\t UNION\n" +
                    "\t SELECT * FROM (\n" +
                    "\t\tSELECT\n" +
                    "\t\t\t0,\n" +
                    "\t\t\tM.*,\n" +
                    "\t\t\tCASE \n" +
                    "\t\t\tWHEN MS.d3 IS NOT NULL THEN 300\n" +
                    "\t\t\tWHEN MS.d2 IS NOT NULL THEN 250\n" +
                    "\t\t\tWHEN m.d1 IS NOT NULL THEN 100\n" +
                    "\t\t\tWHEN m.d0 IS NOT NULL THEN -100 \n" +
                    "\t\t\telse 0\n" +
                    "\t\t\tend as status,\n" +
                    "\t\t\tf.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                    "\t\t\tc.screen_name, c.contact_name\n" +
                    "\t\tFROM messages AS M \n" +
                    "\t\tLEFT OUTER JOIN contacts c ON (m.cid = c.eposta)\n" +
                    "\t\tLEFT OUTER JOIN message_status as MS ON MS.mid = M.mid\n" +
                    "\t\tLEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                    "\t\t WHERE message_type!='rejoin' \n" +
                    "\t\t AND gid = ? AND M._id > ?\n" +
                    "\t\t ORDER BY M._id ASC\n" +
                    "\t\t LIMIT ?\n" +
                    "\t)";

            String queryStringPerson = "SELECT * FROM\n" +
                    "\t(\n" +
                    "\t\tSELECT\n" +
                    "\t\t\t0,\n" +
                    "\t\t\tM.*,\n" +
                    "\t\t\tCASE \n" +
                    "\t\t\tWHEN MS.d3 IS NOT NULL THEN 300\n" +
                    "\t\t\tWHEN MS.d2 IS NOT NULL THEN 250\n" +
                    "\t\t\tWHEN m.d1 IS NOT NULL THEN 100\n" +
                    "\t\t\tWHEN m.d0 IS NOT NULL THEN -100 \n" +
                    "\t\t\telse 0\n" +
                    "\t\t\tend as status,\n" +
                    "\t\t\tf.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                    "\t\t\tc.screen_name, c.contact_name\n" +
                    "\t\tFROM messages AS M \n" +
                    "\t\tLEFT OUTER JOIN contacts c ON (m.cid = c.eposta)\n" +
                    "\t\tLEFT OUTER JOIN message_status as MS ON MS.mid = M.mid\n" +
                    "\t\tLEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                    "\t\t WHERE message_type != 'addmember' \n" +
                    "\t\t AND (gid IS NULL OR gid == '')\n" +
                    "\t\t AND cid = ? AND M._id <= ?\n" +
                    "\t\t ORDER BY M._id DESC\n" +
                    "\t\t LIMIT 25\n" +
                    "\t )\n" +
                    "\t UNION\n" +
                    "\t SELECT * FROM (\n" +
                    "\t\tSELECT\n" +
                    "\t\t\t0,\n" +
                    "\t\t\tM.*,\n" +
                    "\t\t\tCASE \n" +
                    "\t\t\tWHEN MS.d3 IS NOT NULL THEN 300\n" +
                    "\t\t\tWHEN MS.d2 IS NOT NULL THEN 250\n" +
                    "\t\t\tWHEN m.d1 IS NOT NULL THEN 100\n" +
                    "\t\t\tWHEN m.d0 IS NOT NULL THEN -100 \n" +
                    "\t\t\telse 0\n" +
                    "\t\t\tend as status,\n" +
                    "\t\t\tf.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                    "\t\t\tc.screen_name, c.contact_name\n" +
                    "\t\tFROM messages AS M \n" +
                    "\t\tLEFT OUTER JOIN contacts c ON (m.cid = c.eposta)\n" +
                    "\t\tLEFT OUTER JOIN message_status as MS ON MS.mid = M.mid\n" +
                    "\t\tLEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                    "\t\t WHERE message_type != 'addmember' \n" +
                    "\t\t AND (gid IS NULL OR gid == '')\n" +
                    "\t\t AND cid = ? AND M._id > ?\n" +
                    "\t\t ORDER BY M._id ASC\n" +
                    "\t\t LIMIT ?\n" +
                    "\t)";

            String query = isGroupId(channelType) ? queryStringGroup : queryStringPerson;
            int LIMIT = 25;
            int totalCount = 0;
            Message currentMessage = null;
            try {
                // Bound in placeholder order: chat and anchor for the older half, chat and anchor
                // again for the newer half, then the newer half's LIMIT.
                Cursor cursor = db.rawQuery(query, new String[]{channelType, messageId, channelType, messageId, String.valueOf(LIMIT)});
                totalCount = cursor.getCount();
                if(cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Message msg = new Message();

                        // column 0 is the constant selected before M.*
                        Long localId = cursor.getLong(1);
                        String mid = cursor.getString(2);
                        String channel = cursor.getString(3);
                        cursor.getString(4);
                        String fileName = cursor.getString(5);
                        String thumbnailUrl = cursor.getString(6);
                        String groupId = cursor.getString(7);
                        Long timestamp = cursor.getLong(8);
                        Long expiresAt = cursor.getLong(9);
                        String mimeType = cursor.getString(10);
                        String type =  cursor.getString(11);
                        int direction = cursor.getInt(12);
                        cursor.getInt(13);
                        int flags = cursor.getInt(15);
                        int errorCode = cursor.getInt(16);
                        Long status = cursor.getLong(17);
                        boolean edit = type.equals("image");
                        String caption = cursor.getString(18);
                        long duration = cursor.getLong(19);
                        int width = cursor.getInt(20);
                        String url = cursor.getString(21);
                        int pageCount = cursor.getInt(22);
                        String subject = cursor.getString(23);
                        byte[] encryptionKey = cursor.getBlob(24);

                        // direction 0: the message came from the other side of the conversation
                        String senderId = direction==0 ? channelType:username;
                        String recipientId = direction==0 ? username:channelType;
                        // Received group rows name their sender in the cid column, because
                        // channelType is then the group id.
                        if(groupId != null && direction==0){
                            senderId=channel;
                        }

                        int retryCount = cursor.getInt(25);
                        String screenName = cursor.getString(26);
                        String contactName = cursor.getString(27);

                        msg.setLocalId(localId);
                        msg.setId(mid);
                        msg.setConversationId(channel);
                        msg.setFileName(fileName);
                        msg.setThumbnailUrl(thumbnailUrl);
                        msg.setLocation(groupId);
                        msg.setTimestamp(timestamp);
                        msg.setExpiresAt(expiresAt);
                        msg.setSender(senderId);
                        msg.setRecipient(recipientId);
                        msg.setMimeType(mimeType);
                        msg.setType(type);
                        msg.setStatus(status);
                        msg.setSize(direction);
                        msg.setRetryCount(retryCount);
                        msg.setFlags(flags);
                        msg.setErrorCode(errorCode);
                        msg.setCaption(caption);
                        msg.setDuration(duration);
                        msg.setThumbnail(null);
                        msg.setWidth(width);
                        msg.setUrl(url);
                        msg.setPageCount(pageCount);
                        msg.setEncryptionKey(encryptionKey);
                        msg.setSubject(subject);

                        String senderVal = channel;
                        if (contactName != null) {
                            senderVal = contactName;
                        } else if (screenName != null) {
                            senderVal = screenName;
                        } else if(!StringUtils.isNotEmpty(groupId)) {
                            senderVal = senderId;
                        }

                        msg.setSenderFullname(senderVal);

                        if (StringUtils.isNotEmpty(groupId)) {
                            msg.setChannelType("group");
                        } else {
                            msg.setChannelType("direct");
                        }

                        // The anchor is matched on the local _id, the same value the query
                        // compares M._id against.
                        if(messageId.equals(String.valueOf(localId))){
                            currentMessage = msg;
                        }

                        if(cursor.getPosition() == (totalCount -LIMIT)){
                            Log.d("!!!","last element");
                            syncEventAdapter.onConversationChanged(msg, "loadMessageBetweenLastMessage");
                        }
                        syncEventAdapter.onConversationChanged(msg, "loadMessageBetween");

                        cursor.moveToNext();
                    }

                    // Sent after the loop, so the whole window has already been delivered before
                    // the highlight request.
                    if(currentMessage != null){
                        syncEventAdapter.onConversationChanged(currentMessage, "highlightMessage");
                    }
                }

                cursor.close();

                return 1;
            } catch (Exception ex) {
                Log.d("!!!","DB HELPER getMessages ERROR " + ex.getMessage());
                return -1;
            }
        }

        /**
         * Pages forward: up to 50 rows with _id above messageId, oldest first. channelType holds
         * the chat id and channel the user's address, used as sender or recipient. Each row goes
         * out as 'loadMoreMessageAfter', except the row at position totalCount - 25 (position 25
         * of a full 50-row page), which goes out only as 'loadMoreMessageLastMessageAfter'. An
         * empty page sets MessageListActivity.allMessagesLoaded.
         */
        public int loadMoreMessagesAfter(SQLiteDatabase db, String channel, String channelType, SettingsCallback syncEventAdapter, String messageId) {
            String queryStringGroup =  "SELECT\n" +
                    "M.*,\n" +
                    "CASE \n" +
                    "WHEN MS.d3 IS NOT NULL THEN 300\n" +
                    "WHEN MS.d2 IS NOT NULL THEN 250\n" +
                    "WHEN m.d1 IS NOT NULL THEN 100\n" +
                    "WHEN m.d0 IS NOT NULL THEN -100 \n" +
                    "else 0\n" +
                    "end as status,\n" +
                    "f.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                    "c.screen_name, c.contact_name\n" +
                    "FROM messages AS M \n" +
                    "LEFT OUTER JOIN contacts c ON (m.cid = c.eposta)\n" +
                    "LEFT OUTER JOIN message_status as MS ON MS.mid = M.mid\n" +
                    "LEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                    "WHERE message_type != 'rejoin' \n" +
                    "AND gid = ? AND M._id > ?\n" +
                    "ORDER BY M._id ASC\n" +
                    "LIMIT ?";

            String queryStringPerson = "SELECT\n" +
                    "M.*,\n" +
                    "CASE \n" +
                    "WHEN MS.d3 IS NOT NULL THEN 300\n" +
                    "WHEN MS.d2 IS NOT NULL THEN 250\n" +
                    "WHEN m.d1 IS NOT NULL THEN 100\n" +
                    "WHEN m.d0 IS NOT NULL THEN -100 \n" +
                    "else 0\n" +
                    "end as status,\n" +
                    "f.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                    "c.screen_name, c.contact_name\n" +
                    "FROM messages AS M \n" +
                    "LEFT OUTER JOIN contacts c ON (m.cid = c.eposta)\n" +
                    "LEFT OUTER JOIN message_status as MS ON MS.mid = M.mid\n" +
                    "LEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                    " WHERE message_type != 'addmember' \n" +
                    "AND (gid IS NULL OR gid = '')\n" +
                    "AND cid = ? AND M._id > ?\n" +
                    "ORDER BY M._id ASC\n" +
                    "LIMIT ?";

            String query = isGroupId(channelType) ? queryStringGroup : queryStringPerson;
            int LIMIT = 50;
            int totalCount = 0;
            long startTime = System.currentTimeMillis();
            try {
                Cursor cursor = db.rawQuery(query, new String[]{channelType, messageId, String.valueOf(LIMIT)});
                totalCount = cursor.getCount();
                if(cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Message msg = new Message();

                        Long localId = cursor.getLong(0);
                        String mid = cursor.getString(1);
                        String channel2 = cursor.getString(2);
                        cursor.getString(3);
                        String fileName = cursor.getString(4);
                        String thumbnailUrl = cursor.getString(5);
                        String groupId = cursor.getString(6);
                        Long timestamp = cursor.getLong(7);
                        Long expiresAt = cursor.getLong(8);
                        String mimeType = cursor.getString(9);
                        String type =  cursor.getString(10);
                        int direction = cursor.getInt(11);
                        int flags = cursor.getInt(14);
                        int errorCode = cursor.getInt(15);
                        Long status = cursor.getLong(16);
                        boolean edit = type.equals("image");
                        String caption = cursor.getString(17);
                        long duration = cursor.getLong(18);
                        int width = cursor.getInt(19);
                        String url = cursor.getString(20);
                        int pageCount = cursor.getInt(21);
                        String subject = cursor.getString(22);
                        byte[] encryptionKey = cursor.getBlob(23);

                        // direction 0: the message came from the other side of the conversation
                        String senderId = direction==0 ? channelType:channel;
                        // Received group rows below take their sender from the cid column, because
                        // channelType is then the group id.
                        String recipientId = direction==0 ? channel:channelType;
                        if(groupId != null && direction==0){
                            senderId=channel2;
                        }

                        int retryCount = cursor.getInt(24);
                        String screenName = cursor.getString(25);
                        String contactName = cursor.getString(26);

                        msg.setLocalId(localId);
                        msg.setId(mid);
                        msg.setConversationId(channel2);
                        msg.setFileName(fileName);
                        msg.setThumbnailUrl(thumbnailUrl);
                        msg.setLocation(groupId);
                        msg.setTimestamp(timestamp);
                        msg.setExpiresAt(expiresAt);
                        msg.setSender(senderId);
                        msg.setRecipient(recipientId);
                        msg.setMimeType(mimeType);
                        msg.setType(type);
                        msg.setStatus(status);
                        msg.setSize(direction);
                        msg.setRetryCount(retryCount);
                        msg.setFlags(flags);
                        msg.setErrorCode(errorCode);
                        msg.setCaption(caption);
                        msg.setDuration(duration);
                        msg.setThumbnail(null);
                        msg.setWidth(width);
                        msg.setUrl(url);
                        msg.setPageCount(pageCount);
                        msg.setEncryptionKey(encryptionKey);
                        msg.setSubject(subject);

                        String senderVal = channel2;
                        if (contactName != null) {
                            senderVal = contactName;
                        } else if (screenName != null) {
                            senderVal = screenName;
                        }else if(!StringUtils.isNotEmpty(groupId)) {
                            senderVal = senderId;
                        }

                        msg.setSenderFullname(senderVal);

                        // Only group rows get a channel type here; direct rows keep whatever the
                        // new Message starts with.
                        if (StringUtils.isNotEmpty(groupId)) {
                            msg.setChannelType("group");
                        }

                        if(cursor.getPosition() == (totalCount - 25)){
                            Log.d("!!!","last element");
                            syncEventAdapter.onConversationChanged(msg, "loadMoreMessageLastMessageAfter");
                        } else {
                            syncEventAdapter.onConversationChanged(msg, "loadMoreMessageAfter");
                        }

                        cursor.moveToNext();
                    }

                } else {
                    MessageListActivity.allMessagesLoaded = true;
                }

                cursor.close();

                long finishTime = System.currentTimeMillis();
                Log.d("!!!",String.valueOf(finishTime-startTime));

                return 1;
            } catch (Exception ex) {
                Log.d("!!!","DB HELPER getMessages ERROR " + ex.getMessage());
                return -1;
            }
        }

    // ---- from ChatDatabase.6.java ----
    private static final String TAGSIERA = "!!!";
    /**
     * Page size bound into loadMoreMessages' LIMIT.
     */
    private static final int RECORDS_PER_PAGE = 50;

    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_MESSAGES = "messages";
    private static final String TABLE_RECIPIENTPUBLICKEYS = "recipientpublickeys";


    /**
     * Pages backward: up to 50 rows with _id below lastid, newest first, each pushed to
     * eventListener as 'loadMoreMessage'. An empty page sets MessageListActivity.noMoreMessages.
     * userCid is the user's address and cid the chat id, so sender and recipient follow gelengiden
     * as in the other loaders.
     */
    public int loadMoreMessages(SQLiteDatabase db, String userCid, String cid, SettingsCallback eventListener, String lastid) {
        boolean isGroup = isGroupId(cid);
        long start = System.currentTimeMillis();

        String sqltext =
                isGroup ? "SELECT\n" +
                        "M.*,\n" +
                        "CASE \n" +
                        "WHEN MS.d3 IS NOT NULL THEN 300\n" +
                        "WHEN MS.d2 IS NOT NULL THEN 250\n" +
                        "WHEN m.d1 IS NOT NULL THEN 100\n" +
                        "WHEN m.d0 IS NOT NULL THEN -100 \n" +
                        "else 0\n" +
                        "end as status,\n" +
                        "f.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                        "c.screen_name, c.contact_name\n" +
                        "FROM messages AS M \n" +
                        "LEFT OUTER JOIN contacts c ON (m.cid = c.eposta)\n" +
                        "LEFT OUTER JOIN message_status as MS ON MS.mid = M.mid\n" +
                        "LEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                        " WHERE message_type != 'rejoin' \n" +
                        "AND gid = ? AND M._id < ?\n" +
                        "ORDER BY M._id DESC\n" +
                        "LIMIT ?"
                        :
                        "SELECT\n" +
                                "M.*,\n" +
                                "CASE \n" +
                                "WHEN MS.d3 IS NOT NULL THEN 300\n" +
                                "WHEN MS.d2 IS NOT NULL THEN 250\n" +
                                "WHEN m.d1 IS NOT NULL THEN 100\n" +
                                "WHEN m.d0 IS NOT NULL THEN -100 \n" +
                                "else 0\n" +
                                "end as status,\n" +
                                "f.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                                "c.screen_name, c.contact_name\n" +
                                "FROM messages AS M \n" +
                                "LEFT OUTER JOIN contacts c ON (m.cid = c.eposta)\n" +
                                "LEFT OUTER JOIN message_status as MS ON MS.mid = M.mid\n" +
                                "LEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                                " WHERE message_type != 'addmember' \n" +
                                "AND (gid IS NULL OR gid = '')\n" +
                                "AND cid = ? AND M._id < ?\n" +
                                "ORDER BY M._id DESC\n" +
                                "LIMIT ?";
        try {
            // Bound in placeholder order: chat id, the exclusive upper _id bound, then the page
            // size.
            String parameters[] = new String[]{cid, lastid, String.valueOf(RECORDS_PER_PAGE)};

            Cursor cursorMessages = db.rawQuery(sqltext, parameters);
            if (cursorMessages.moveToFirst()) {
                while (!cursorMessages.isAfterLast()) {
                    Message message = new Message();

                    Long _id = cursorMessages.getLong(0);
                    String mid = cursorMessages.getString(1);
                    String cidTo = cursorMessages.getString(2);
                    cursorMessages.getString(3);
                    String rmid = cursorMessages.getString(4);
                    String fmid = cursorMessages.getString(5);
                    String gid = cursorMessages.getString(6);
                    Long d0 = cursorMessages.getLong(7);
                    Long d1 = cursorMessages.getLong(8);
                    String text = cursorMessages.getString(9);
                    String messageType = cursorMessages.getString(10);
                    int gelenGiden = cursorMessages.getInt(11);
                    int fileId = cursorMessages.getInt(14);
                    int messageFlag = cursorMessages.getInt(15);
                    Long conversationStatus = cursorMessages.getLong(16);

                    messageType.equals("image");
                    String fileThumbPath = cursorMessages.getString(17);
                    long fileSize = cursorMessages.getLong(18);
                    int partCount = cursorMessages.getInt(19);
                    String fileName = cursorMessages.getString(20);
                    int fileNumberOfPages = cursorMessages.getInt(21);
                    String fileHash = cursorMessages.getString(22);
                    byte[] imagePreview = cursorMessages.getBlob(23);

                    // gelengiden 0 marks a received message: the chat is the sender and the user
                    // the recipient; any other value reverses them.
                    String gfrom = gelenGiden == 0 ? cid : userCid;
                    String gto = gelenGiden == 0 ? userCid : cid;
                    // incoming group messages carry their sender in the cid column
                    if (gid != null)
                        if (gelenGiden == 0)
                            gfrom = cidTo;

                    final int isDownloaded = cursorMessages.getInt(24);
                    final String screenName = cursorMessages.getString(25);
                    final String contactName = cursorMessages.getString(26);
                    message.setLocalId(_id);
                    message.setId(mid);
                    message.setConversationId(cidTo);
                    message.setFileName(rmid);
                    message.setThumbnailUrl(fmid);
                    message.setLocation(gid);
                    message.setTimestamp(d0);
                    message.setExpiresAt(d1);
                    message.setSender(gfrom);
                    message.setRecipient(gto);
                    message.setMimeType(text);
                    message.setType(messageType);
                    message.setStatus(conversationStatus);
                    message.setSize(gelenGiden);
                    message.setRetryCount(isDownloaded);
                    message.setFlags(fileId);
                    message.setErrorCode(messageFlag);
                    message.setCaption(fileThumbPath);
                    message.setDuration(fileSize);
                    message.setThumbnail((byte[]) null);
                    message.setWidth(partCount);
                    message.setUrl(fileName);
                    message.setPageCount(fileNumberOfPages);
                    message.setSubject(fileHash);
                    message.setEncryptionKey(imagePreview);

                    String displayName = cidTo;
                    if (contactName != null)
                        displayName = contactName;
                    else if (screenName != null)
                        displayName = screenName;
                    else if (!StringUtils.isNotEmpty(gid))
                        displayName = gfrom;

                    message.setSenderFullname(displayName);

                    // "group" for a group's row, "direct" otherwise, as getMessageByMid sets it.
                    if (StringUtils.isNotEmpty(gid))
                        message.setChannelType("group");
                    else
                        message.setChannelType("direct");

                    eventListener.onConversationChanged(message, "loadMoreMessage");

                    cursorMessages.moveToNext();
                }
            } else {
                MessageListActivity.noMoreMessages = true;
            }
            cursorMessages.close();

            long duration = System.currentTimeMillis() - start;
            Log.d(TAGSIERA, "" + duration);
            return 1;
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER getMessages ERROR " + exce.getMessage());
            return -1;
        }
    }

    // Falls back to the stored file path when the file blob is empty.
    @Deprecated
    public byte[] getFileBytesByMid(SQLiteDatabase database, String mid) {
        byte[] result = null;
        try {
            Cursor cursor = database.rawQuery("SELECT file FROM files WHERE _id IN (SELECT file_id FROM messages where mid = ?)", new String[]{mid});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getBlob(0);

                if (result == null) {
                    cursor = database.rawQuery("SELECT filepath FROM files_details WHERE file_id IN (SELECT file_id FROM messages where mid = ?)", new String[]{mid});

                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        String filepath = cursor.getString(0);
                        if (filepath != null) {
                            try {
                                Uri uri = Uri.parse(filepath);
                                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                                result = FileUtils.readAllBytes(inputStream);
                            } catch (Exception e2) {
                                try {
                                    Uri uri = Uri.parse(filepath);
                                    String path = FileUtils.getPathFromUri(context, uri);
                                    String newFilePath = "file://" + path;
                                    InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(newFilePath));
                                    result = FileUtils.readAllBytes(inputStream);
                                } catch (Exception e3) {
                                    String newFilePath = "file://" + filepath;
                                    InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(newFilePath));
                                    result = FileUtils.readAllBytes(inputStream);
                                }
                            }
                        }
                    }
                }
            }
            cursor.close();
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER findContactByEPosta ERROR " + exce.getMessage());
        }
        return result;
    }

    /**
     * Returns the message's file_id as text: '' when no message has this mid, and null when the
     * message exists without a file_id. Callers test with isNotEmpty to cover both cases.
     */
    public String getFileIdByMid(SQLiteDatabase db, String mid) {
        String fileId = "";
        try {
            Cursor cursor = db.rawQuery("SELECT file_id FROM messages WHERE mid = ?", new String[]{mid});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                fileId = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER findContactByEPosta ERROR " + exce.getMessage());
        }
        return fileId;
    }

    // Only matches files whose content is stored as a blob or as a file path.
    public int getStoredFileIdByHash(SQLiteDatabase db, String hash) {
        // Returns -1 when no stored file has this hash; the INNER JOIN also requires a files row
        // behind the details.
        int fileId = -1;
        try {
            Cursor cursor = db.rawQuery("SELECT file_id FROM files_details\n" +
                    "INNER JOIN files ON files._id = files_details.file_id \n" +
                    "AND (files_details.filepath IS NOT NULL OR TYPEOF(file) != 'null') AND files_details.hash = ?\n" +
                    "LIMIT 1", new String[]{hash});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                fileId = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER getFileIdByHash ERROR " + exce.getMessage());
        }
        return fileId;
    }

    /**
     * Matches on hash alone, whether or not the file content is stored; returns -1 when there is
     * no match.
     */
    public int getFileIdByHash(SQLiteDatabase db, String hash) {
        int fileId = -1;
        try {
            Cursor cursor = db.rawQuery("SELECT file_id FROM files_details WHERE hash = ? LIMIT 1", new String[]{hash});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                fileId = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER getFileIdByHash ERROR " + exce.getMessage());
        }
        return fileId;
    }

    /**
     * Returns null when no key is stored for the address or the query fails.
     */
    public String getPublicKeyByEposta(SQLiteDatabase db, String eposta) {
        String publicKey = null;
        try {
            Cursor cursor = db.rawQuery("SELECT public_key FROM recipientpublickeys WHERE eposta = ? LIMIT 1", new String[]{eposta});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                publicKey = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception exception) {
            Log.d(TAGSIERA, "DB HELPER getCidFromMd5 ERROR " + exception.getMessage());
        }
        return publicKey;
    }

    public int deleteRecipientPublicKeyByEPosta(SQLiteDatabase database, String eposta) {
        try {
            int result = database.delete(TABLE_RECIPIENTPUBLICKEYS, "eposta = ?", new String[]{eposta});
            return result;

        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER deleteRecipientPublicKeyByEPosta ERROR " + exce.getMessage());
            return -1;
        }
    }

    /**
     * REPLACE keeps one key per address, since eposta is the primary key. Returns the rowid, or -1
     * on error.
     */
    public Long addOrReplaceRecipientPublicKey(SQLiteDatabase database, String eposta, String publicKey) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("eposta", eposta);
            contentValues.put("public_key", publicKey);

            Long result = database.replace(TABLE_RECIPIENTPUBLICKEYS, null, contentValues);

            return result;

        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER addOrReplaceRecipientPublicKey ERROR: " + exce.getMessage());
            return -1l;
        }
    }

    /**
     * Uses the same status rule as loadMessages' group query: 300 when every receipt row has d3,
     * 250 when every one has d2, else 100 with d1, -100 with d0, else 0. A message with no receipt
     * rows counts as 300. Returns -1 when the mid is unknown.
     */
    public long getMessageStatus(SQLiteDatabase db, String globalId) {
        long result = -1;
        try {
            String sqlQuery = "SELECT\n"
                    + "CASE\n"
                    + "WHEN NOT EXISTS(SELECT x.mid FROM message_status as x WHERE x.mid=messages.mid AND x.d3 IS NULL) THEN 300\n"
                    + "WHEN NOT EXISTS(SELECT x.mid FROM message_status as x WHERE x.mid=messages.mid AND x.d2 IS NULL) THEN 250\n"
                    + "WHEN messages.d1 IS NOT NULL THEN 100\n"
                    + "WHEN messages.d0 IS NOT NULL THEN -100\n"
                    + "else 0\n"
                    + "end as status\n"
                    + "FROM messages\n"
                    + "WHERE messages.mid = ?\n"
                    + "LIMIT 1";

            Cursor cursor = db.rawQuery(sqlQuery, new String[]{globalId});
            while (cursor.moveToNext()) {
                result = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception sqex) {
            Log.d(TAGSIERA, "DB HELPER findContactByEPosta ERROR " + sqex.getMessage());
        }

        return result;
    }

    /**
     * One entry per receipt row of the message, named by contact_name when the address is a saved
     * contact and by the address otherwise. d2 and d3 stay null when unset rather than turning
     * into 0.
     */
    public List<MessageKey> getMessageReceipts(SQLiteDatabase db, String globalId) {
        List<MessageKey> receiptList = new ArrayList<>();
        try {
            String sql = "SELECT \n"
                    + "CASE \n"
                    + "	WHEN c.contact_name IS NOT NULL THEN c.contact_name\n"
                    + "	ELSE ms.eposta\n"
                    + "END AS FullName,\n"
                    + "ms.d2, ms.d3\n"
                    + "FROM message_status ms\n"
                    + "LEFT OUTER JOIN contacts c ON (ms.eposta = c.eposta)\n"
                    + "WHERE ms.mid = ?";

            Cursor cursor = db.rawQuery(sql, new String[]{globalId});
            while (cursor.moveToNext()) {
                String fullName = cursor.getString(cursor.getColumnIndex("FullName"));
                // isNull is checked first because getLong would turn a NULL into 0, which could
                // not be told apart from a real time.
                Long d2 = cursor.isNull(cursor.getColumnIndex("d2")) ? null :
                        cursor.getLong(cursor.getColumnIndex("d2"));
                Long d3 = cursor.isNull(cursor.getColumnIndex("d3")) ? null :
                        cursor.getLong(cursor.getColumnIndex("d3"));

                receiptList.add(new MessageKey("", fullName, d2, d3));
            }
            cursor.close();
        } catch (Exception sqex) {
            Log.d(TAGSIERA, "DB HELPER findContactByEPosta ERROR " + sqex.getMessage());
        }

        return receiptList;
    }

    /**
     * Loads one message, with its file blob, file details and contact names, reading columns by
     * name. For direct rows, gelengiden 1 makes the user the sender and cid the recipient, and 0
     * the reverse. Group rows put the group id on the side opposite the user. Any other gelengiden
     * leaves both sides as cid.
     */
    public Message getMessageByMid(SQLiteDatabase db, String globalId) {
        Message message = null;
        try {
            String sqlQuery = "SELECT m.*,\n" +
                    "f.file,\n" +
                    "fd.filethumb, fd.filesize, fd.filepartcount, fd.filename, fd.filenumberofpages, fd.hash, fd.imagepreview, fd.is_downloaded,\n" +
                    "c.screen_name AS ScreenName, c.contact_name AS ContactName\n" +
                    "FROM messages m\n" +
                    "LEFT OUTER JOIN contacts c ON (m.cid = c.eposta)\n" +
                    "LEFT OUTER JOIN files f ON (m.file_id=f._id)\n" +
                    "LEFT OUTER JOIN files_details fd ON (m.file_id=fd.file_id)\n" +
                    "WHERE m.mid = ?";

            Cursor cursor = db.rawQuery(sqlQuery, new String[]{globalId});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                message = new Message();

                Long _id = cursor.getLong(cursor.getColumnIndex("_id"));
                String mid = cursor.getString(cursor.getColumnIndex("mid"));
                String cid = cursor.getString(cursor.getColumnIndex("cid"));
                String rmid = cursor.getString(cursor.getColumnIndex("rmid"));
                String fmid = cursor.getString(cursor.getColumnIndex("fmid"));
                String gid = cursor.getString(cursor.getColumnIndex("gid"));
                Long d0 = cursor.isNull(cursor.getColumnIndex("d0")) ? null :
                        cursor.getLong(cursor.getColumnIndex("d0"));
                Long d1 = cursor.isNull(cursor.getColumnIndex("d1")) ? null :
                        cursor.getLong(cursor.getColumnIndex("d1"));
                String message1 = cursor.getString(cursor.getColumnIndex("message"));
                String message_type = cursor.getString(cursor.getColumnIndex("message_type"));
                int file_id = cursor.getInt(cursor.getColumnIndex("file_id"));
                String screenName = cursor.getString(cursor.getColumnIndex("ScreenName"));
                String contactName = cursor.getString(cursor.getColumnIndex("ContactName"));

                int gelenGiden = cursor.getInt(cursor.getColumnIndex("gelengiden"));

                String gfrom = cid;
                String gto = cid;
                if (gelenGiden == 1) {
                    gfrom = ChatManager.getInstance().getLoggedUser().getEmail();
                    gto = cid;
                } else if (gelenGiden == 0) {
                    gto = ChatManager.getInstance().getLoggedUser().getEmail();
                    gfrom = cid;
                }
                if (StringUtils.isNotEmpty(gid)) {
                    if (gelenGiden == 1) {
                        gfrom = ChatManager.getInstance().getLoggedUser().getEmail();
                        gto = gid;
                    } else if (gelenGiden == 0) {
                        gto = ChatManager.getInstance().getLoggedUser().getEmail();
                        gfrom = gid;
                    }
                }
                // Only media, location and document types read the joined file columns; other
                // types leave those Message fields unset.
                if (message_type.equals("image")
                        || message_type.equals("pdf")
                        || message_type.equals("location")
                        || message_type.equals("audio")
                        || message_type.equals("video")
                        || message_type.equals("doc")
                        || message_type.equals("docx")
                        || message_type.equals("xls")
                        || message_type.equals("xlsx")
                        || message_type.equals("xla")
                        || message_type.equals("xlt")
                        || message_type.equals("ppt")
                        || message_type.equals("pptx")
                        || message_type.equals("txt")
                        || message_type.equals("rtf")) {
                    byte[] file = cursor.getBlob(cursor.getColumnIndex("file"));

                    String fileThumb = cursor.getString(cursor.getColumnIndex("filethumb"));
                    long fileSize = cursor.getLong(cursor.getColumnIndex("filesize"));
                    int filePartCount = cursor.getInt(cursor.getColumnIndex("filepartcount"));
                    String filename = cursor.getString(cursor.getColumnIndex("filename"));
                    int fileNumberOfPages = cursor.getInt(cursor.getColumnIndex("filenumberofpages"));
                    String hash = cursor.getString(cursor.getColumnIndex("hash"));
                    byte[] imagePreview = cursor.getBlob(cursor.getColumnIndex("imagepreview"));
                    int is_downloaded = cursor.getInt(cursor.getColumnIndex("is_downloaded"));

                    message.setCaption(fileThumb);
                    message.setDuration(fileSize);
                    message.setThumbnail(file);
                    message.setWidth(filePartCount);
                    message.setUrl(filename);
                    message.setPageCount(fileNumberOfPages);
                    message.setSubject(hash);
                    message.setEncryptionKey(imagePreview);
                    message.setRetryCount(is_downloaded);
                }

                message.setId(mid);
                message.setConversationId(cid);
                message.setMimeType(message1);
                message.setTimestamp(d0);
                // Status here comes from the message row alone, with a different mapping from the
                // queries: 100 with d1, 0 with only d0, -100 with neither. Receipt rows are not
                // consulted.
                message.setStatus(Long.valueOf(d1 != null ? 100L : (d0 != null ? 0L : -100L)));
                message.setFileName(rmid);
                message.setThumbnailUrl(fmid);
                message.setLocation(gid);
                message.setLocalId(_id);
                message.setExpiresAt(d1);
                message.setSize(gelenGiden);
                message.setSender(gfrom);
                message.setRecipient(gto);
                message.setType(message_type);
                message.setFlags(file_id);

                String displayName = cid;
                if (contactName != null)
                    displayName = contactName;
                else if (screenName != null)
                    displayName = screenName;
                else if (!StringUtils.isNotEmpty(gid))
                    displayName = gfrom;

                message.setSenderFullname(displayName);

                if (StringUtils.isNotEmpty(gid))
                    message.setChannelType("group");
                else
                    message.setChannelType("direct");
            }
            cursor.close();
        } catch (Exception sqex) {
            Log.d(TAGSIERA, "DB HELPER findContactByEPosta ERROR " + sqex.getMessage());
        }

        return message;
    }

    /**
     * Keeps the row but retypes it. The update trigger copies the new type into the conversation
     * when it is the latest message, and the starred queries filter this type out.
     */
    public int markMessageDeletedForAll(SQLiteDatabase db, String mid) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("message_type", "delete_message_from_all");

            int result = db.update(TABLE_MESSAGES, contentValues, "mid = ?", new String[]{mid});
            return result;

        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER updateMessage ERROR " + exce.getMessage());
            return -1;
        }
    }

    /**
     * The file id is read before the delete, because afterwards no row links mid to it.
     * deleteOrphanFiles then drops the file only when no other message still refers to it.
     */
    public int deleteMessage(SQLiteDatabase db, String messageId) {
        try {
            String fileId = getFileIdByMid(db, messageId);
            int result = db.delete(TABLE_MESSAGES, "mid = ?", new String[]{messageId});
            ArrayList<String> list = new ArrayList<>();
            list.add(fileId);
            deleteOrphanFiles(db, list);
            return result;
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER deleteFileParts ERROR " + exce.getMessage());
            return -1;
        }
    }

    /**
     * Recovers an address from the cid_md5 that addMessage stored; returns null when no message
     * carries that hash.
     */
    public String getCidFromMd5(SQLiteDatabase db, String cidMd5) {
        String result = null;
        try {
            Cursor cursor = db.rawQuery("SELECT cid FROM messages WHERE cid_md5 = ? LIMIT 1", new String[]{cidMd5});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception exception) {
            Log.d(TAGSIERA, "DB HELPER getCidFromMd5 ERROR " + exception.getMessage());
        }
        return result;
    }

    /**
     * Reads the newest pair by _id; returns null when the table has no rows.
     */
    public String getPrivateKey(SQLiteDatabase database) {
        String str = null;
        try {
            Cursor query = database.rawQuery("SELECT private_key FROM ecdhkeys ORDER BY _id DESC LIMIT 1", null);
            if (query.getCount() > 0) {
                query.moveToFirst();
                str = query.getString(0);
                query.close();
                return str;
            }
            query.close();
            return null;
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER getPrivateKey ERROR " + exce.getMessage());
        }
        return str;
    }

    /**
     * A plain insert: an existing eposta or phone breaks the primary key or UNIQUE constraint and
     * the row is not added, while replaceContact overwrites instead.
     */
    public void addContact(SQLiteDatabase database, String phone, String email, String emailHash, String display_name, String status, String custom_name) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("phone", phone);
            contentValues.put("eposta", email);
            contentValues.put("eposta_md5", emailHash);
            contentValues.put("screen_name", display_name);
            contentValues.put("status", status);
            contentValues.put("contact_name", custom_name);
            database.insert(TABLE_CONTACTS, null, contentValues);
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER addContact ERROR " + exce.getMessage());
        }
    }

    /**
     * Packs the forwarded-group row for mid into NotificationContent: header gets the mid,
     * subtitle tempto, body the public key, footer the private key and tag f_createdate. Returns
     * null when no row exists.
     */
    public NotificationContent getTempForwardedGroup(SQLiteDatabase db, String globalId) {
        NotificationContent data = null;
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM tempforwardedmessagesgroup WHERE mid = ?", new String[]{globalId});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                data = new NotificationContent();

                String tempTo = cursor.getString(cursor.getColumnIndex("tempto"));
                String gpublic_key = cursor.getString(cursor.getColumnIndex("gpublic_key"));
                String gprivate_key = cursor.getString(cursor.getColumnIndex("gprivate_key"));
                String temp_group_time = cursor.getString(cursor.getColumnIndex("f_createdate"));

                data.setHeader(globalId);
                data.setSubtitle(tempTo);
                data.setBody(gpublic_key);
                data.setFooter(gprivate_key);
                data.setTag(temp_group_time);
            }
            cursor.close();
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER findContactByEPosta ERROR " + exce.getMessage());
        }
        return data;
    }

    /**
     * Display name falls back from contact_name to screen_name to the address; returns null for an
     * unknown address.
     */
    public User getContactByEposta(SQLiteDatabase db, String eposta) {
        User user = null;
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM contacts WHERE eposta = ?", new String[]{eposta});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                user = new UserAccount();

                String phone = cursor.getString(cursor.getColumnIndex("phone"));
                String email = cursor.getString(cursor.getColumnIndex("eposta"));
                String screen_name = cursor.getString(cursor.getColumnIndex("screen_name"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                String contact_name = cursor.getString(cursor.getColumnIndex("contact_name"));

                user.setPhone(phone);
                user.setEmail(email);
                user.setScreenName(screen_name);
                user.setStatus(status);
                user.setContactName(contact_name);

                String name = email;
                if (contact_name != null)
                    name = contact_name;
                else if (screen_name != null)
                    name = screen_name;

                user.setDisplayName(name);
            }
            cursor.close();
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER findContactByEPosta ERROR " + exce.getMessage());
        }
        return user;
    }

    /**
     * Returns {public key, private key} for the forwarded group, or null when no row exists.
     */
    public String[] getTempForwardedGroupKeys(SQLiteDatabase db, String guuid) {
        String[] result = null;
        try {
            Cursor cursor = db.rawQuery("SELECT gpublic_key, gprivate_key FROM tempforwardedmessagesgroup WHERE mid = ? LIMIT 1", new String[]{guuid});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = new String[2];

                String gPublicKey = cursor.getString(0);
                String gPrivateKey = cursor.getString(1);

                result[0] = gPublicKey;
                result[1] = gPrivateKey;
            }
            cursor.close();
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER getPrivateKey ERROR " + exce.getMessage());
        }
        return result;
    }

    /**
     * Lists only groups holding at least one key; clearGroupKeys removes a group from this list.
     */
    public List<String> getGroupIds(SQLiteDatabase db) {
        List<String> result = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery("SELECT gid FROM groups WHERE  gpublic_key IS NOT NULL OR gprivate_key IS NOT NULL", null);
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER getPrivateKey ERROR " + exce.getMessage());
        }
        return result;
    }

    // ---- from ChatDatabase.7.java ----
    // Group, call, contact, conversation and message queries, updates and deletions
    // against the local SQLCipher store.

    public String[] getGroupKeys(SQLiteDatabase sqLiteDatabase, String gid) {
        // Returns {gpublic_key, gprivate_key} for the group, or null when gid is unknown.
        String[] keys = null;

        try {
            Cursor query = sqLiteDatabase.rawQuery("SELECT gpublic_key, gprivate_key FROM groups WHERE gid = ? LIMIT 1", new String[]{gid});

            if(query.getCount() > 0) {
                query.moveToFirst();
                keys = new String[2];
                String gpublic_key = query.getString(0);
                String gprivate_key = query.getString(1);
                keys[0] = gpublic_key;
                keys[1] = gprivate_key;
            }

            query.close();
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getPrivateKey ERROR " + e.getMessage());
        }
        return keys;
    }

    /**
     * Returns every group and also pushes each one to callback.onGroupChanged, tagged
     * 'from_get_contacts', as it is read. Fields use the same pairing as getGroupByGid, and member
     * maps are empty.
     */
    public CopyOnWriteArrayList<ChatGroup> getGroups(SQLiteDatabase sqLiteDatabase, SettingsCallback callback) {
        CopyOnWriteArrayList<ChatGroup> chatUserInfos = new CopyOnWriteArrayList<>();

        try {
            Cursor query = sqLiteDatabase.rawQuery("SELECT * FROM groups", null);


            while (query.moveToNext()) {
                ChatGroup chatUserInfo = new ChatGroup();
                String gid = query.getString(query.getColumnIndex("gid"));
                String gpublic_key = query.getString(query.getColumnIndex("gpublic_key"));
                String gprivate_key = query.getString(query.getColumnIndex("gprivate_key"));
                String gtitle = query.getString(query.getColumnIndex("gtitle"));
                String gimage = query.getString(query.getColumnIndex("gimage"));
                String gcreate_user = query.getString(query.getColumnIndex("gcreate_user"));
                long gcreate_time = query.getLong(query.getColumnIndex("gcreate_time"));
                String gdescription = query.getString(query.getColumnIndex("gdescription"));
                HashMap<String, String> memberMap = new HashMap<>();

                chatUserInfo.setGroupId(gid);
                chatUserInfo.setTopic(gpublic_key);
                chatUserInfo.setDisplayName(gprivate_key);
                chatUserInfo.setName(gtitle);
                chatUserInfo.setIconUrl(gimage);
                chatUserInfo.setOwner(gcreate_user);
                chatUserInfo.setCreatedOn(Long.valueOf(gcreate_time));
                chatUserInfo.setDescription(gdescription);
                chatUserInfo.addMembers(memberMap);

                chatUserInfos.add(chatUserInfo);

                callback.onGroupChanged(chatUserInfo, "from_get_contacts");
            }
            query.close();

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getContacts ERROR " + e.getMessage());
        }
        return chatUserInfos;
    }

    /**
     * Matches on room_name, so every call row sharing the room gets the same end time, transferred
     * data, new flag and status.
     */
    public int updateCall(SQLiteDatabase sqLiteDatabase, CallRecord callRecord) {
        int result;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("call_endtime", callRecord.getEndTime());
            contentValues.put("call_transferreddata", callRecord.getTransferData());
            contentValues.put("is_new", callRecord.getNewFlag());
            contentValues.put("call_status", Integer.valueOf(callRecord.getCallStatus()));

            result = sqLiteDatabase.update("calls", contentValues, "room_name = ?", new String[]{callRecord.getRoomName()});


        } catch (Exception e) {

            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
            result = -1;
        }

        return result;
    }

    public int updateContactName(SQLiteDatabase sqLiteDatabase, String eposta, String contactName) {
        int result;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("contact_name", contactName);

            result = sqLiteDatabase.update("contacts", contentValues, "eposta = ?", new String[]{eposta});


        } catch (Exception e) {

            Log.d("!!!", "DB HELPER updateThumbVideoAndImagePreview ERROR " + e.getMessage());
            result = -1;
        }

        return result;
    }

    /**
     * REPLACE deletes any existing row that conflicts on eposta or on the UNIQUE phone before
     * inserting, so a phone number moving to another address removes the old address's row.
     */
    public Long replaceContact(SQLiteDatabase sqLiteDatabase, String getsPhone_No, String getsEmail_Address, String getsEmailMD5, String getsScreenName, String getsStatus, String contactName) {
        Long result;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("phone", getsPhone_No);
            contentValues.put("eposta", getsEmail_Address);
            contentValues.put("eposta_md5", getsEmailMD5);
            contentValues.put("screen_name", getsScreenName);
            contentValues.put("status", getsStatus);
            contentValues.put("contact_name", contactName);

            result = sqLiteDatabase.replace("contacts", null, contentValues);


        } catch (Exception e) {

            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
            result = -1L;
        }

        return result;
    }


    /**
     * f_createdate is TEXT, so the comparison is textual: currenttime must have the same format
     * and digit count as the stored values for <= to order them by time.
     */
    public int deleteTempForwardedMessages(SQLiteDatabase sqLiteDatabase, String currenttime) {
        try {
            int countRemoved = sqLiteDatabase.delete("tempforwardedmessagesgroup", "f_createdate <= ?", new String[]{currenttime});
            return countRemoved;

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER deleteMessageStatusByEPosta ERROR " + e.getMessage());
            return -1;
        }
    }

    /**
     * Deletes by primary key; returns the rows removed (0 or 1), or -1 on error.
     */
    public int deleteContact(SQLiteDatabase sqLiteDatabase, String getsEmail_Address) {
        try {
            int countRemoved = sqLiteDatabase.delete("contacts", "eposta = ?", new String[]{getsEmail_Address});
            return countRemoved;

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER deleteMessageStatusByEPosta ERROR " + e.getMessage());
            return -1;
        }
    }

    /**
     * Parses every settings row, pushes each result to callback and returns the last one parsed.
     * With no rows it returns a fresh GlobalSettings without calling the callback.
     */
    public GlobalSettings getGlobalSettings(SQLiteDatabase sqLiteDatabase, SettingsCallback callback) {
        GlobalSettings settings = new GlobalSettings();

        try {
            Cursor query = sqLiteDatabase.rawQuery("SELECT * FROM globalsettings", null);


            while (query.moveToNext()) {
                String json = query.getString(query.getColumnIndex("settings"));
                settings = ContactParser.settingsFromJson(json);
                callback.onReminderChanged(settings, "from_db_get_globalsettings");
            }
            query.close();

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getContacts ERROR " + e.getMessage());
        }
        return settings;
    }

    /**
     * Returns all calls in table order and pushes each to callback.onContactChanged. Calls still
     * flagged new are passed to callCallback.onSuccess first; resetCallsIsNew clears those flags.
     */
    public CopyOnWriteArrayList<CallRecord> getCalls(SQLiteDatabase sqLiteDatabase, SettingsCallback callback, CallCallback callCallback) {
        CopyOnWriteArrayList<CallRecord> callRecords = new CopyOnWriteArrayList<>();

        try {
            Cursor query = sqLiteDatabase.rawQuery("SELECT * FROM calls", null);


            while (query.moveToNext()) {
                CallRecord callRecord = new CallRecord();
                String cid = query.getString(query.getColumnIndex("cid"));
                String room_name = query.getString(query.getColumnIndex("room_name"));
                Long call_starttime = query.getLong(query.getColumnIndex("call_starttime"));
                Long call_endtime = query.getLong(query.getColumnIndex("call_endtime"));
                Long call_transferreddata = query.getLong(query.getColumnIndex("call_transferreddata"));
                int gelengiden = query.getInt(query.getColumnIndex("gelengiden"));
                int is_new = query.getInt(query.getColumnIndex("is_new"));
                String call_type = query.getString(query.getColumnIndex("call_type"));
                int call_status = query.getInt(query.getColumnIndex("call_status"));

                callRecord.setCallId(cid);
                callRecord.setRoomName(room_name);
                callRecord.setStartTime(call_starttime);
                callRecord.setEndTime(call_endtime);
                callRecord.setTransferData(call_transferreddata);
                callRecord.setCallerSide(gelengiden);
                callRecord.setNewFlag(Boolean.valueOf(is_new > 0));
                callRecord.setCallType(call_type);
                callRecord.setCallStatus(call_status);

                callRecords.add(callRecord);
                if (is_new > 0)
                    callCallback.onSuccess(callRecord);
                callback.onContactChanged(callRecord, "from_get_calls");
            }
            query.close();

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getContacts ERROR " + e.getMessage());
        }
        return callRecords;
    }

    /**
     * Returns all contacts and pushes each to callback.onSessionChanged as it is built.
     */
    public CopyOnWriteArrayList<User> getContacts(SQLiteDatabase sqLiteDatabase, SettingsCallback callback) {
        CopyOnWriteArrayList<User> accounts = new CopyOnWriteArrayList<>();

        try {
            Cursor query = sqLiteDatabase.rawQuery("SELECT * FROM contacts", null);


            while (query.moveToNext()) {
                User account = new UserAccount();
                String phone_no = query.getString(query.getColumnIndex("phone"));
                String email_address = query.getString(query.getColumnIndex("eposta"));
                String screen_name = query.getString(query.getColumnIndex("screen_name"));
                String status = query.getString(query.getColumnIndex("status"));
                String contact_name = query.getString(query.getColumnIndex("contact_name"));

                account.setPhone(phone_no);
                account.setEmailAddress(email_address);
                account.setScreenName(screen_name);
                account.setContactName(contact_name);
                account.setStatus(status);

                // Display name falls back from contact name to screen name to e-mail address
                account.setDisplayName(contact_name != null ? contact_name : screen_name != null ? screen_name : email_address);

                accounts.add(account);
                callback.onSessionChanged(account, "from_get_contacts");
            }
            query.close();

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getContacts ERROR " + e.getMessage());
        }
        return accounts;
    }

    /**
     * Builds one Conversation from its conversations row, filled in from groups and chatsettings
     * for group chats and from the presence handler's user for direct ones. Returns null when no
     * row matches. The badge column becomes unreadCount and isNew, and gelengiden becomes
     * priority.
     */
    public Conversation getConversation(SQLiteDatabase sqLiteDatabase, String cid) {
        Conversation groupItem = null;
        try {
            Cursor query = sqLiteDatabase.rawQuery("SELECT conversations_id, mid, cid, gid, d0, message, message_type, badge, status, gelengiden FROM conversations WHERE conversations_id = ? LIMIT 1", new String[]{cid});

            while (query.moveToNext()) {
                groupItem = new Conversation();
                User account = ChatManager.getInstance().getLoggedUser();
                String conversations_id = query.getString(0);
                String mid = query.getString(1);
                String cid_result = query.getString(2);
                String gid = query.getString(3);
                Long d0 = query.getLong(4);
                String message = query.getString(5);
                String message_type = query.getString(6);
                int is_new_int = query.getInt(7);
                long status = query.getLong(8);
                int priority_int = query.getInt(9);

                boolean isNew = is_new_int > 0;

                if (StringUtils.isNotEmpty(gid)) {
                    ChatGroup chatUserInfo = getGroupByGid(sqLiteDatabase, gid);
                    ChatSettings chatSettings = getChatSettingsByCid(sqLiteDatabase, gid);

                    // Chat settings land in other Conversation fields: tone as statusText, block
                    // as creatorId, shownotification as creatorName and pindate as lastReadTime.
                    if (chatSettings != null) {
                        groupItem.setSilent(chatSettings.getSilent());
                        groupItem.setStatusText(chatSettings.getTone());
                        groupItem.setCreatorId(chatSettings.getBlock());
                        groupItem.setCreatorName(chatSettings.getShowNotification());
                        groupItem.setLastReadTime(chatSettings.getPinDate());
                    }

                    groupItem.setChannelType("group");
                    groupItem.setConversationId(conversations_id);
                    groupItem.setTimestamp(d0);
                    groupItem.setIsNew(Boolean.valueOf(isNew));
                    groupItem.setRecipientFullname(chatUserInfo.getName());
                    groupItem.setContactId(chatUserInfo.getGroupId());
                    groupItem.setContactFullname(chatUserInfo.getName());
                    groupItem.setMessageType(message_type);
                    groupItem.setLastMessageText(message);
                    groupItem.setSourceId(cid_result);
                    groupItem.setUnreadCount(is_new_int);
                    groupItem.setSourceName(mid);
                    groupItem.setPriority(priority_int);
                    groupItem.setStatus(status);
                } else {
                    String senderFullName = null;
                    String screen_name = null;
                    String imageBase64 = null;

                    // Names and picture come from the in-memory presence handler, not the contacts
                    // table, so a user unknown there leaves the name fields null.
                    User SenderAccount = ChatManager.getInstance().getMessageSender().findPresenceHandler(cid_result);

                    if (SenderAccount != null) {
                        senderFullName = SenderAccount.getContactName();
                        screen_name = SenderAccount.getScreenName();
                        imageBase64 = SenderAccount.getProfilePictureBase64();
                    }

                    ChatSettings chatSettings = getChatSettingsByCid(sqLiteDatabase, cid_result);

                    if (chatSettings != null) {
                        groupItem.setSilent(chatSettings.getSilent());
                        groupItem.setStatusText(chatSettings.getTone());
                        groupItem.setCreatorId(chatSettings.getBlock());
                        groupItem.setCreatorName(chatSettings.getShowNotification());
                        groupItem.setLastReadTime(chatSettings.getPinDate());
                    }

                    groupItem.setConversationId(conversations_id);
                    groupItem.setIsNew(Boolean.valueOf(isNew));
                    groupItem.setRecipient(account.getEmail());
                    groupItem.setRecipientFullname(account.getDisplayName());
                    groupItem.setSender(cid_result);
                    groupItem.setSenderFullname(senderFullName != null ? senderFullName : screen_name);
                    groupItem.setTimestamp(d0);
                    groupItem.setChannelType("direct");
                    groupItem.setTitle(imageBase64);
                    groupItem.setPriority(priority_int);
                    groupItem.setMessageType(message_type);
                    groupItem.setSourceName(mid);
                    groupItem.setLastMessageText(message);
                    groupItem.setSourceId(cid_result);
                    groupItem.setUnreadCount(is_new_int);
                    groupItem.setStatus(status);

                    // Recipient was just set to the user's own address, so this branch applies:
                    // the contact is the sender, and a missing name falls back to the sender's
                    // address.
                    if (groupItem.getRecipient().equals(account.getEmail())) {
                        groupItem.setContactId(groupItem.getSender());
                        groupItem.setContactFullname(groupItem.getSenderFullname());

                        String name = groupItem.getSenderFullname();

                        if (name == null)
                            name = groupItem.getSender();

                        groupItem.setSenderFullname(name);
                    } else {
                        groupItem.setContactId(groupItem.getRecipient());
                        groupItem.setContactFullname(groupItem.getRecipientFullname());
                    }
                }
            }
            query.close();
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getConversations ERROR " + e.getMessage());
        }
        return groupItem;
    }

    /**
     * Reads every conversation, latest d0 first, and pushes each built Conversation to
     * callback.onMessageChanged. The building rules match getConversation.
     */
    public List<Conversation> getConversations(SQLiteDatabase sqLiteDatabase, SettingsCallback callback) {
        List<Conversation> groupItemList = new ArrayList<>();
        try {
            Cursor query = sqLiteDatabase.rawQuery("SELECT conversations_id, mid, cid, gid, d0, message, message_type, badge, status, gelengiden FROM conversations ORDER BY d0 DESC", null);

            while (query.moveToNext()) {
                Conversation groupItem = new Conversation();
                User account = ChatManager.getInstance().getLoggedUser();
                String conversations_id = query.getString(query.getColumnIndex("conversations_id"));
                String mid = query.getString(query.getColumnIndex("mid"));
                String cid_result = query.getString(query.getColumnIndex("cid"));
                String gid = query.getString(query.getColumnIndex("gid"));
                Long d0 = query.getLong(query.getColumnIndex("d0"));
                String message = query.getString(query.getColumnIndex("message"));
                String message_type = query.getString(query.getColumnIndex("message_type"));
                int is_new_int = query.getInt(query.getColumnIndex("badge"));
                long status = query.getLong(query.getColumnIndex("status"));
                int priority_int = query.getInt(query.getColumnIndex("gelengiden"));

                boolean isNew = is_new_int > 0;

                if (StringUtils.isNotEmpty(gid)) {
                    ChatGroup chatUserInfo = getGroupByGid(sqLiteDatabase, gid);
                    // Group conversations whose group row no longer exists are skipped entirely.
                    if (chatUserInfo == null) continue;
                    ChatSettings chatSettings = getChatSettingsByCid(sqLiteDatabase, gid);

                    if (chatSettings != null) {
                        groupItem.setSilent(chatSettings.getSilent());
                        groupItem.setStatusText(chatSettings.getTone());
                        groupItem.setCreatorId(chatSettings.getBlock());
                        groupItem.setCreatorName(chatSettings.getShowNotification());
                        groupItem.setLastReadTime(chatSettings.getPinDate());
                    }

                    groupItem.setChannelType("group");
                    groupItem.setConversationId(conversations_id);
                    groupItem.setTimestamp(d0);
                    groupItem.setIsNew(Boolean.valueOf(isNew));
                    groupItem.setRecipientFullname(chatUserInfo.getName());
                    groupItem.setContactId(chatUserInfo.getGroupId());
                    groupItem.setContactFullname(chatUserInfo.getName());
                    groupItem.setMessageType(message_type);
                    groupItem.setLastMessageText(message);
                    groupItem.setSourceId(cid_result);
                    groupItem.setUnreadCount(is_new_int);
                    groupItem.setSourceName(mid);
                    groupItem.setPriority(priority_int);
                    groupItem.setStatus(status);
                } else {
                    String senderFullName = null;
                    String screen_name = null;
                    String imageBase64 = null;

                    User SenderAccount = ChatManager.getInstance().getMessageSender().findPresenceHandler(cid_result);

                    if (SenderAccount != null) {
                        senderFullName = SenderAccount.getContactName();
                        screen_name = SenderAccount.getScreenName();
                        imageBase64 = SenderAccount.getProfilePictureBase64();
                    }

                    ChatSettings chatSettings = getChatSettingsByCid(sqLiteDatabase, cid_result);

                    if (chatSettings != null) {
                        groupItem.setSilent(chatSettings.getSilent());
                        groupItem.setStatusText(chatSettings.getTone());
                        groupItem.setCreatorId(chatSettings.getBlock());
                        groupItem.setCreatorName(chatSettings.getShowNotification());
                        groupItem.setLastReadTime(chatSettings.getPinDate());
                    }

                    groupItem.setConversationId(conversations_id);
                    groupItem.setIsNew(Boolean.valueOf(isNew));
                    groupItem.setLastMessageText(message);
                    groupItem.setRecipient(account.getEmail());
                    groupItem.setRecipientFullname(account.getDisplayName());
                    groupItem.setSender(cid_result);
                    groupItem.setSenderFullname(senderFullName != null ? senderFullName : screen_name);
                    groupItem.setTimestamp(d0);
                    groupItem.setChannelType("direct");
                    groupItem.setTitle(imageBase64);
                    groupItem.setPriority(priority_int);
                    groupItem.setMessageType(message_type);
                    groupItem.setSourceName(mid);
                    groupItem.setSourceId(cid_result);
                    groupItem.setUnreadCount(is_new_int);
                    groupItem.setStatus(status);

                    if (groupItem.getRecipient().equals(account.getEmail())) {
                        groupItem.setContactId(groupItem.getSender());
                        groupItem.setContactFullname(groupItem.getSenderFullname());

                        String name = groupItem.getSenderFullname();

                        if (name == null)
                            name = groupItem.getSender();

                        groupItem.setSenderFullname(name);
                    } else {
                        groupItem.setContactId(groupItem.getRecipient());
                        groupItem.setContactFullname(groupItem.getRecipientFullname());
                    }
                }

                // Conversations are delivered through the callback only
                callback.onMessageChanged(groupItem, "deneme");
            }
            query.close();
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getConversations ERROR " + e.getMessage());
        }
        return groupItemList;
    }

    /**
     * Deletes one chat's messages, keeping starred ones unless deleteStarred is true. On success
     * callback gets (null, cid); when nothing was deleted, or on error, it gets an exception and
     * '1'.
     */
    public void deleteMessages(SQLiteDatabase sqLiteDatabase, String cid, boolean deleteStarred, Connection.ResultCallback callback) {
        try {
            String where = isGroupId(cid)
                    ? (deleteStarred ? "gid = ?" : "gid = ? AND starred=0")
                    : (deleteStarred ? "cid = ? AND (gid IS NULL OR gid = '')" : "cid = ? AND (gid IS NULL OR gid = '') AND starred=0");
            // File ids are gathered first from every message in the chat, kept starred ones
            // included; deleteOrphanFiles rechecks each afterwards, so a file still used by a kept
            // message survives.
            ArrayList<String> fileIds = getFileIds(sqLiteDatabase, cid);
            Log.d("%%%", fileIds.size() + " Say\u0131s\u0131");

            if (sqLiteDatabase.delete("messages", where, new String[]{cid}) > 0) {
                // Receipt rows are removed by address: for direct chats that is the contact's
                // address, and for groups the group id that addMessageStatus stores as eposta.
                deleteMessageStatus(sqLiteDatabase, cid);
                deleteOrphanFiles(sqLiteDatabase, fileIds);
                callback.onResult(null, cid);
            } else {
                callback.onResult(new Exception("no rows to delete"), "1");
            }
        } catch (Exception e) {
            callback.onResult(e, "1");
        }
    }

    /**
     * Same as deleteMessages with starred messages included, except that success is reported even
     * when no rows matched.
     */
    public void clearChat(SQLiteDatabase sqLiteDatabase, String cid, Connection.ResultCallback callback) {
        try {
            String where = isGroupId(cid) ? "gid = ?" : "cid = ? AND (gid IS NULL OR gid = '')";
            ArrayList<String> fileIds = getFileIds(sqLiteDatabase, cid);
            Log.d("%%%", fileIds.size() + " Say\u0131s\u0131");

            sqLiteDatabase.delete("messages", where, new String[]{cid});
            deleteMessageStatus(sqLiteDatabase, cid);
            deleteOrphanFiles(sqLiteDatabase, fileIds);
            callback.onResult(null, cid);
        } catch (Exception e) {
            callback.onResult(e, "1");
        }
    }

    private int deleteMessageStatus(SQLiteDatabase sqLiteDatabase, String cid) {
        try {
            int countRemoved = sqLiteDatabase.delete("message_status", "eposta = ?", new String[]{cid});
            return countRemoved;

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER deleteMessageStatusByEPosta ERROR " + e.getMessage());
            return -1;
        }
    }

    // Removes file records that no remaining message refers to
    private void deleteOrphanFiles(SQLiteDatabase sqLiteDatabase, List<String> fileIds) {
        // count starts at -999 and becomes 1 only when some message still uses the id. With no
        // such message the files row is deleted, and only if that removed a row is the
        // files_details row deleted too. An id of '' matches nothing in either table.
        Log.d("@@@@@", fileIds.toString());
        for (int i = 0; i < fileIds.size(); i++) {
            int count = -999;
            try {
                Cursor queryNew = sqLiteDatabase.rawQuery("SELECT (file_id) FROM messages WHERE file_id = ? LIMIT 1", new String[]{fileIds.get(i)});

                if (queryNew.moveToFirst()) {
                    while (!queryNew.isAfterLast()) {
                        count = queryNew.getCount();
                        queryNew.moveToNext();
                    }
                }
                queryNew.close();
                if (count <= 0) {
                    int countRemoved = sqLiteDatabase.delete("files", "_id = ?", new String[]{fileIds.get(i)});
                    if (countRemoved > 0) {
                        sqLiteDatabase.delete("files_details", "file_id = ?", new String[]{fileIds.get(i)});
                    }
                }
                Log.d("%%%", fileIds.get(i) + "'y\u0131 sildim");
            } catch (Exception e) {
                Log.d("!!!", "DB HELPER deleteFileParts ERROR " + e.getMessage());
                Log.d("%%%", fileIds.get(i) + "'yi Silemedim \u00e7\u00fcnk\u00fc kullna\u0131l\u0131yor. " + e.getMessage());
            }
        }
    }

    /**
     * Returns the distinct, non-empty file ids of one chat; NULL file_id values come back as null
     * and are dropped by isNotEmpty.
     */
    private ArrayList<String> getFileIds(SQLiteDatabase sqLiteDatabase, String cid) {
        ArrayList<String> fileid = new ArrayList<>();
        String query = isGroupId(cid) ? "SELECT DISTINCT file_id FROM messages WHERE gid = ?" : "SELECT DISTINCT file_id FROM messages WHERE cid = ? AND (gid IS NULL OR gid = '')";
        try {
            Cursor result = sqLiteDatabase.rawQuery(query, new String[]{cid});

            if (result != null)
                if (result.getCount() > 0) {
                    while (result.moveToNext()) {
                        String file = result.getString(result.getColumnIndex("file_id"));
                        if (StringUtils.isNotEmpty(file))
                            fileid.add(file);
                    }
                }
            result.close();

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER findContactByEPosta ERROR " + e.getMessage());
        }
        return fileid;
    }

    /**
     * Clears the new flag on every call at once; returns 1 on success and 0 on error.
     */
    public int resetCallsIsNew(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("UPDATE calls SET is_new = 0");
            return 1;

        } catch (Exception e) {
            Log.d("!!!", "setCallsIsNewFalse UPDATE ERROR: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Removes only the list entry. The chat's messages stay, and the next inserted message
     * recreates the row through the insert trigger.
     */
    public int deleteConversation(SQLiteDatabase sqLiteDatabase, String cid) {
        try {
            int countRemoved = sqLiteDatabase.delete("conversations", "conversations_id = ? ", new String[]{cid});

            return countRemoved;

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER removeGroupByGid ERROR " + e.getMessage());
            return -1;
        }
    }

    /**
     * Writes Conversation fields back with the same pairing the readers use: sourceName to mid,
     * priority to gelengiden and sourceId to cid. badge and gid are not changed.
     */
    public int updateConversation(SQLiteDatabase sqLiteDatabase, Conversation groupItem) {
        int result;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("mid", groupItem.getSourceName());
            contentValues.put("d0", groupItem.getTimestamp());
            contentValues.put("message", groupItem.getLastMessageText());
            contentValues.put("message_type", groupItem.getMessageType());
            contentValues.put("status", Long.valueOf(groupItem.getStatus()));
            contentValues.put("gelengiden", Integer.valueOf(groupItem.getPriority()));
            contentValues.put("cid", groupItem.getSourceId());

            result = sqLiteDatabase.update("conversations", contentValues, "conversations_id = ?", new String[]{groupItem.getConversationId()});
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateThumbVideoAndImagePreview ERROR " + e.getMessage());
            result = -1;
        }
        return result;
    }

    /**
     * messageId is matched against conversations_id, so it must be the chat id, not a message mid.
     */
    public int updateConversationStatus(SQLiteDatabase sqLiteDatabase, String messageId, long status) {
        int result;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", Long.valueOf(status));

            result = sqLiteDatabase.update("conversations", contentValues, "conversations_id = ?", new String[]{messageId});
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateThumbVideoAndImagePreview ERROR " + e.getMessage());
            result = -1;
        }
        return result;
    }

    /**
     * Sets the chat's unread counter to 0; markMessagesRead does not touch it, so both are needed
     * to fully mark a chat read.
     */
    public int resetBadgeCount(SQLiteDatabase sqLiteDatabase, String messageId) {
        int result;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("badge", Integer.valueOf(0));

            result = sqLiteDatabase.update("conversations", contentValues, "conversations_id = ?", new String[]{messageId});
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateThumbVideoAndImagePreview ERROR " + e.getMessage());
            result = -1;
        }
        return result;
    }

    /**
     * Clears is_new on the chat's unread messages one row at a time inside a transaction, so all
     * the updates commit together. Each update also fires the messages update trigger. callback
     * gets (null, list of mids) when any row changed, and (exception, cid) when none did or
     * something failed.
     */
    public void markMessagesRead(SQLiteDatabase sqLiteDatabase, String cid, Connection.ResultCallback callback) {
        String query = isGroupId(cid) ? "SELECT mid FROM messages WHERE gid = ? AND is_new = 1" : "SELECT mid FROM messages WHERE cid = ? AND (gid IS NULL OR gid = '') AND is_new = 1";
        int updateCount = 0;
        Cursor result = null;

        try {
            result = sqLiteDatabase.rawQuery(query, new String[]{cid});
            ArrayList<String> mids = new ArrayList<>();

            while (result.moveToNext()) {
                mids.add(result.getString(0));
            }

            // The mids are collected first so the updates run by key inside one transaction rather
            // than while the read cursor is walked.
            sqLiteDatabase.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("is_new", Integer.valueOf(0));

            for (String mid : mids) {
                updateCount += sqLiteDatabase.update("messages", contentValues, "mid = ?", new String[]{mid});
            }

            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();

            Log.d("!!!", "updated rows: " + updateCount);

            // Zero updates are reported as an error: the throw below is caught and turned into
            // callback.onResult(e, cid).
            if (updateCount > 0)
                callback.onResult(null, mids);
            else
                throw new Exception("no rows to update");

            result.close();
        } catch (Exception e) {
            callback.onResult(e, cid);

            if (result != null)
                result.close();
        }
    }

    /**
     * Records the parts of one file in fileupdownload with status '0', each row keyed by mid (the
     * file id) and midpath (the part name). Returns false only when an insert throws, and rows
     * written before that stay.
     */
    public boolean writeFileParts(SQLiteDatabase sqLiteDatabase, int fileParts, String ext, String fileid, String filePart, byte[] file) {
        ContentValues contentValues = new ContentValues();
        // Without a given part path, an empty placeholder row is written for every part
        if (filePart == null) {
            for (int index = 0; index < fileParts; ++index) {
                try {
                    // Part names are numbered from 1: fileid 'abc', three parts and ext 'pdf' give
                    // abc:_1_.pdf, abc:_2_.pdf and abc:_3_.pdf. With fileParts 0 no row is written
                    // and true is returned.
                    filePart = fileid + ":_" + (index + 1) + "_." + ext;
                    contentValues.put("mid", fileid);
                    contentValues.put("midpath", filePart);
                    contentValues.put("file", "");
                    contentValues.put("type", ext);
                    contentValues.put("status", "0");
                    sqLiteDatabase.insert("fileupdownload", null, contentValues);
                } catch (Exception e) {
                    Log.d("!!!", "DB HELPER writeFileAllParts ERROR " + e.getMessage());
                    return false;
                }
            }
        } else {
            try {
                contentValues.put("mid", fileid);
                contentValues.put("midpath", filePart);
                contentValues.put("file", file);
                contentValues.put("type", ext);
                contentValues.put("status", "0");
                sqLiteDatabase.insert("fileupdownload", null, contentValues);
            } catch (Exception e) {
                Log.d("!!!", "DB HELPER writeFileAllParts ERROR " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    // ---- from ChatDatabase.8.java ----

    public int countFileParts(SQLiteDatabase db, String mid) {
        // Returns the number of part rows stored for the file id, or 0 on error.
        try {
            Cursor cursor = db.rawQuery("SELECT midpath FROM fileupdownload WHERE mid = ?", new String[]{mid});
            int count = cursor.getCount();
            cursor.close();
            return count;
        } catch (Exception e) {
            Log.i("!!!", "getFileError" + e.getMessage());
            return 0;
        }
    }

    /**
     * Returns '0' or '1' for a stored part, and '-1' when the part is not found or the query
     * fails.
     */
    public String getFileStatus(SQLiteDatabase db, String mid, String midPath) {
        try {
            Cursor cursor = db.rawQuery("SELECT status FROM fileupdownload WHERE mid = ? AND midpath = ?", new String[]{mid, midPath});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String status = cursor.getString(cursor.getColumnIndex("status"));
                cursor.close();
                return status;
            }
        } catch (Exception e) {
            Log.i("!!!", "getFileError" + e.getMessage());
        }
        return "-1";
    }

    /**
     * Returns the part's bytes, or null when the part is not found or the query fails.
     */
    public byte[] getFileData(SQLiteDatabase db, String mid, String midPath) {
        try {
            Cursor cursor = db.rawQuery("SELECT file FROM fileupdownload WHERE mid = ? AND midpath = ?", new String[]{mid, midPath});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getBlob(cursor.getColumnIndex("file"));
            }
            cursor.close();
        } catch (Exception e) {
            Log.i("!!!", "getFileError" + e.getMessage());
        }
        return null;
    }

    /**
     * Marks a part done (status '1') and stores its bytes when given; null bytes only change the
     * status. Matching is by midpath alone, which the fileid prefix in writeFileParts makes unique
     * per file. Write-ahead logging is enabled first, and the null-bytes path also sets
     * SQLCipher's cipher_memory_security off.
     */
    public int updateFileData(SQLiteDatabase db, String midPath, byte[] fileBytes) {
        if (fileBytes == null) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("status", "1");
                db.enableWriteAheadLogging();
                db.execSQL("PRAGMA cipher_memory_security = OFF;");
                return db.update("fileupdownload", contentValues, "midpath = ?", new String[]{midPath});
            } catch (Exception e) {
                Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
                return -1;
            }
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("file", fileBytes);
            contentValues.put("status", "1");
            db.enableWriteAheadLogging();
            return db.update("fileupdownload", contentValues, "midpath = ?", new String[]{midPath});
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
            return -1;
        }
    }

    // Removes the stored parts of one file id, so a repeated upload starts from no parts
    public int clearFileParts(SQLiteDatabase db, String mid) {
        // Returns the number of part rows removed, or 0 on error.
        try {
            return db.delete("fileupdownload", "mid = ?", new String[]{mid});
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER clearFileParts ERROR " + e.getMessage());
            return 0;
        }
    }

    /**
     * Deletes the parts of every file whose parts are all done. status is TEXT '0' or '1' and SUM
     * treats it as a number, so COUNT - SUM is the number of unfinished parts: statuses 1, 1, 0
     * give 3 - 2 = 1 and are kept, while 1, 1, 1 give 0 and are deleted. The rollback journal is
     * turned off first, so this delete cannot be rolled back.
     */
    public int deleteFileParts(SQLiteDatabase db) {
        try {
            db.rawExecSQL("PRAGMA journal_mode=OFF;");
            System.currentTimeMillis();
            db.execSQL("DELETE FROM fileupdownload WHERE mid IN (SELECT mid FROM fileupdownload GROUP BY mid HAVING COUNT(mid) - SUM(status)=0)");
            return 1;
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER deleteFileParts ERROR " + e.getMessage());
            return 0;
        }
    }

    public boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (columnName.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("name")))) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the file thumb of the message's file details, or null when there is none or on
     * error.
     */
    public String getFileThumb(SQLiteDatabase db, String mid) {
        try {
            Cursor cursor = db.rawQuery("SELECT filethumb FROM files_details AS fd LEFT JOIN messages AS m ON m.file_id = fd.file_id WHERE mid = ?", new String[]{mid});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndex("filethumb"));
            }
            cursor.close();
        } catch (Exception e) {
            Log.i("!!!", "getFileThumbByMid" + e.getMessage());
        }
        return null;
    }

    /**
     * Updates both fields on the details row of fileId; returns the rows changed, or -1 on error.
     */
    public int updateThumbAndImagePreview(SQLiteDatabase db, byte[] imagePreview, String fileThumb, String fileId) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("filethumb", fileThumb);
            contentValues.put("imagepreview", imagePreview);
            return db.update("files_details", contentValues, "file_id = ?", new String[]{fileId});
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateThumbVideoAndImagePreview ERROR " + e.getMessage());
            return -1;
        }
    }

    /**
     * Returns '' when the message has no file details or its path is NULL.
     */
    public String getFilePath(SQLiteDatabase db, String messageId) {
        Cursor cursor = db.rawQuery("SELECT filepath FROM files_details WHERE file_id IN (SELECT file_id FROM messages where mid = ?)", new String[]{messageId});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String filePath = cursor.getString(0);
            if (filePath != null) {
                return filePath;
            }
        }
        return "";
    }

    /**
     * Builds a Conversation from the chat's newest message (highest _id) instead of the
     * conversations table. Direct chats skip 'addmember' rows, and the group query reduces to any
     * row with this gid. Returns null when the chat has no messages. Unlike getConversation,
     * pindate is not copied into lastReadTime.
     */
    public Conversation getLastMessage(SQLiteDatabase db, String source_id) {
        String sql = isGroupId(source_id) ? "SELECT _id, cid, gid, (d0), message, message_type, (is_new), mid, gelengiden\nFROM messages\nWHERE _id IN (\n\tSELECT max(_id) from messages\n\tWHERE (message_type = 'addmember' OR (gid IS NOT NULL AND gid != ''))\n\tAND  gid = ?\n)" : "SELECT _id, cid, gid, (d0), message, message_type, (is_new), mid, gelengiden\nFROM messages\nWHERE _id IN (\n\tSELECT max(_id) from messages\n\tWHERE message_type != 'addmember' AND (gid IS NULL OR gid == '')\n\tAND  cid = ?\n)";
        Conversation groupItem = null;
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{source_id});
            if (cursor.moveToNext()) {
                groupItem = new Conversation();
                User currentUser = ChatManager.getInstance().getLoggedUser();
                Long.valueOf(cursor.getLong(0));
                String cid = cursor.getString(1);
                String gid = cursor.getString(2);
                Long timestamp = Long.valueOf(cursor.getLong(3));
                String messageText = cursor.getString(4);
                String messageType = cursor.getString(5);
                int unreadCount = cursor.getInt(6);
                String mid = cursor.getString(7);
                int priority = cursor.getInt(8);
                // priority holds gelengiden; only messages the user sent (1) look up their receipt
                // status, and received ones get -1.
                long status = priority == 1 ? getMessageStatus(db, mid) : -1L;
                boolean isNew = false;
                if (unreadCount > 0) {
                    isNew = true;
                }
                if (StringUtils.isNotEmpty(gid)) {
                    ChatGroup group = getGroupByGid(db, gid);
                    ChatSettings settings = getChatSettingsByCid(db, gid);
                    if (settings != null) {
                        groupItem.setSilent(settings.getSilent());
                        groupItem.setStatusText(settings.getTone());
                        groupItem.setCreatorId(settings.getBlock());
                        groupItem.setCreatorName(settings.getShowNotification());
                    }
                    groupItem.setChannelType("group");
                    groupItem.setConversationId(group.getGroupId());
                    groupItem.setTimestamp(timestamp);
                    groupItem.setIsNew(Boolean.valueOf(isNew));
                    groupItem.setRecipientFullname(group.getName());
                    groupItem.setContactId(group.getGroupId());
                    groupItem.setContactFullname(group.getName());
                    groupItem.setMessageType(messageType);
                    groupItem.setLastMessageText(messageText);
                    groupItem.setSourceId(cid);
                    groupItem.setUnreadCount(unreadCount);
                    groupItem.setSourceName(mid);
                    groupItem.setPriority(priority);
                    groupItem.setStatus(status);
                } else {
                    // Contact details come from the message sender's in-memory contact list; an
                    // unknown contact leaves the name and picture null.
                    User contact = ChatManager.getInstance().getMessageSender().getContact(cid);
                    String senderFullname = null;
                    String displayName = contact != null ? contact.getDisplayName() : null;
                    String username = contact != null ? contact.getScreenName() : null;
                    String title = contact != null ? contact.getProfilePictureBase64() : null;
                    ChatSettings settings = getChatSettingsByCid(db, cid);
                    if (settings != null) {
                        groupItem.setSilent(settings.getSilent());
                        groupItem.setStatusText(settings.getTone());
                        groupItem.setCreatorId(settings.getBlock());
                        groupItem.setCreatorName(settings.getShowNotification());
                    }
                    groupItem.setConversationId(cid);
                    groupItem.setIsNew(Boolean.valueOf(isNew));
                    groupItem.setLastMessageText(messageText);
                    groupItem.setSourceId(cid);
                    groupItem.setRecipient(currentUser.getEmail());
                    groupItem.setRecipientFullname(currentUser.getDisplayName());
                    groupItem.setSender(cid);
                    if (displayName != null) {
                        senderFullname = displayName;
                    }
                    if (senderFullname == null) {
                        senderFullname = username;
                    }
                    groupItem.setSenderFullname(senderFullname);
                    groupItem.setTimestamp(timestamp);
                    groupItem.setChannelType("direct");
                    groupItem.setTitle(title);
                    groupItem.setUnreadCount(unreadCount);
                    groupItem.setMessageType(messageType);
                    groupItem.setSourceName(mid);
                    groupItem.setPriority(priority);
                    groupItem.setStatus(status);
                    if (groupItem.getRecipient().equals(currentUser.getEmail())) {
                        groupItem.setContactId(groupItem.getSender());
                        groupItem.setContactFullname(groupItem.getSenderFullname());
                        groupItem.setSenderFullname(groupItem.getSenderFullname() != null ? groupItem.getSenderFullname() : groupItem.getSender());
                    } else {
                        groupItem.setContactId(groupItem.getRecipient());
                        groupItem.setContactFullname(groupItem.getRecipientFullname());
                    }
                }
            } else {
                cursor.close();
            }
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getLastMessageInConversation ERROR " + e.getMessage());
        }
        return groupItem;
    }

    /**
     * Lists downloaded files kept inside the database (filepath NULL) of at least fileSizeStr
     * bytes, largest first, as Messages carrying file fields and a type. The subquery groups
     * messages by file and type, so a file shared by two messages of one type appears once, and a
     * file with no message of the listed types appears with a null type. FD.* maps 1 file_id to
     * flags, 2 filethumb to caption, 3 filesize to duration, 5 filename to url, 8 preview to
     * encryptionKey, 9 filepath to iv and 10 is_downloaded to retryCount.
     */
    public ArrayList<Message> getFilesOverSize(SQLiteDatabase db, String fileSizeStr) {
        ArrayList<Message> messages = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery("SELECT FD.*, M.message_type AS _filetype\n" +
                            "FROM files_details AS FD\n" +
                            "LEFT JOIN (\n" +
                            "    SELECT file_id, message_type\n" +
                            "    FROM messages\n" +
                            "\tWHERE message_type IN ('pdf', 'doc', 'docx', 'xlsx', 'xls', 'xla', 'xlt', 'pptx', 'ppt', 'txt', 'rtf', 'audio', 'video')\n" +
                            "    GROUP BY file_id, message_type\n" +
                            ") AS M ON M.file_id = FD.file_id\n" +
                            "WHERE FD.filepath IS NULL\n" +
                            "    AND FD.filesize >= ?\n" +
                            "    AND FD.is_downloaded = 1\n" +
                            "ORDER BY FD.filesize DESC",
                    new String[]{fileSizeStr});
            while (cursor.moveToNext()) {
                cursor.getInt(0);
                int flags = cursor.getInt(1);
                String caption = cursor.getString(2);
                long duration = cursor.getLong(3);
                int width = cursor.getInt(4);
                String url = cursor.getString(5);
                int pageCount = cursor.getInt(6);
                String subject = cursor.getString(7);
                byte[] encryptionKey = cursor.getBlob(8);
                String iv = cursor.getString(9);
                int retryCount = cursor.getInt(10);
                String type = cursor.getString(11);
                Message mMessage = new Message();
                mMessage.setType(type);
                mMessage.setRetryCount(retryCount);
                mMessage.setFlags(flags);
                mMessage.setCaption(caption);
                mMessage.setDuration(Long.valueOf(duration));
                mMessage.setWidth(width);
                mMessage.setUrl(url);
                mMessage.setPageCount(pageCount);
                mMessage.setEncryptionKey(encryptionKey);
                mMessage.setSubject(subject);
                mMessage.setIv(iv);
                messages.add(mMessage);
            }
            cursor.close();
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getFilesOverByte ERROR " + e.getMessage());
        }
        return messages;
    }

    /**
     * The inner LIMIT 2 stops the count at two, which is enough to tell one referring message from
     * several; true means at least two messages share the file.
     */
    public boolean hasMultipleMessagesForFile(SQLiteDatabase db, int fileId) {
        try {
            Cursor cursor = db.rawQuery("SELECT\n" +
                            "\tCOUNT(*) file_count\n" +
                            "FROM\n" +
                            "\t(SELECT mid FROM messages WHERE file_id = ? LIMIT 2)",
                    new Integer[]{fileId});
            if (cursor.moveToNext()) {
                return cursor.getInt(0) > 1;
            }
            cursor.close();
            return false;
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER isThereMoreThanOneMessageForFileId ERROR " + e.getMessage());
            return false;
        }
    }

    /**
     * Like getFilesOverSize, but with one row per message using the file, so a shared file appears
     * once per message. Message columns follow FD.* at 11 to 16, and starred (16) goes to
     * errorCode. A details row with no message gets type 'unknown' and a random id. Names come
     * from the in-memory group and contact handlers first, then the database, falling back to ''
     * for groups and to the address for contacts.
     */
    public ArrayList<Message> getFileMessagesOverSize(SQLiteDatabase db, String fileSizeStr) {
        ArrayList<Message> messages = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery("SELECT FD.*,\n M.message_type, M.d0, M.mid, M.cid, M.gid, M.starred\nFROM files_details AS FD \nLEFT JOIN messages AS M \nON M.file_id = FD.file_id \nWHERE FD.filesize >= ? AND\nFD.filepath IS NULL AND\nFD.is_downloaded = 1\nORDER BY FD.filesize DESC", new String[]{fileSizeStr});
            while (cursor.moveToNext()) {
                cursor.getInt(0);
                int flags = cursor.getInt(1);
                String caption = cursor.getString(2);
                long duration = cursor.getLong(3);
                int width = cursor.getInt(4);
                String url = cursor.getString(5);
                int pageCount = cursor.getInt(6);
                String subject = cursor.getString(7);
                byte[] encryptionKey = cursor.getBlob(8);
                String iv = cursor.getString(9);
                int retryCount = cursor.getInt(10);
                String type = cursor.getString(11);
                if (!StringUtils.isNotEmpty(type)) {
                    type = "unknown";
                }
                Long timestamp = cursor.getLong(12);
                if (timestamp == null) {
                    timestamp = 0L;
                }
                String id = cursor.getString(13);
                if (!StringUtils.isNotEmpty(id)) {
                    id = new Message.MessageBuilder().withRandomId().build().getId();
                }
                String conversationId = cursor.getString(14);
                String location = cursor.getString(15);
                int errorCode = cursor.getInt(16);
                Message mMessage = new Message();
                mMessage.setType(type);
                mMessage.setRetryCount(retryCount);
                mMessage.setFlags(flags);
                mMessage.setCaption(caption);
                mMessage.setDuration(Long.valueOf(duration));
                mMessage.setWidth(width);
                mMessage.setUrl(url);
                mMessage.setPageCount(pageCount);
                mMessage.setEncryptionKey(encryptionKey);
                mMessage.setSubject(subject);
                mMessage.setIv(iv);
                mMessage.setTimestamp(timestamp);
                mMessage.setId(id);
                mMessage.setConversationId(conversationId);
                mMessage.setLocation(location);
                mMessage.setErrorCode(errorCode);
                if (StringUtils.isNotEmpty(location)) {
                    mMessage.setChannelType("group");
                    mMessage.setRecipient(location);
                    // The in-memory group handler is asked first; the database lookup runs only
                    // when it has no entry.
                    ChatGroup group = ChatManager.getInstance().getGroupHandler().getGroupByGid(location);
                    if (group == null) {
                        group = getGroupByGid(db, location);
                    }
                    if (group == null) {
                        mMessage.setSenderFullname("");
                    } else {
                        mMessage.setSenderFullname(group.getName());
                    }
                } else {
                    mMessage.setChannelType("direct");
                    mMessage.setRecipient(conversationId);
                    User contact = ChatManager.getInstance().getMessageSender().getContact(conversationId);
                    if (contact == null) {
                        contact = getContactByEposta(db, conversationId);
                    }
                    if (contact == null) {
                        mMessage.setSenderFullname(conversationId);
                    } else {
                        String fullname = conversationId;
                        if (StringUtils.isNotEmpty(contact.getDisplayName())) {
                            fullname = contact.getDisplayName();
                        }
                        mMessage.setSenderFullname(fullname);
                    }
                }
                messages.add(mMessage);
            }
            cursor.close();
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getFilesOverByte ERROR " + e.getMessage());
        }
        return messages;
    }

    /**
     * For each direct cid and each group gid, sums the sizes of the distinct downloaded files kept
     * inside the database, and keys the total by the Conversation that the group handler finds for
     * that id. The query orders by size, and the LinkedHashMap keeps the cursor's order. A file
     * shared by two chats counts toward both. Chats without such files give a NULL sum and are
     * left out.
     */
    public LinkedHashMap<Conversation, Long> getTotalFileSizesByConversation(SQLiteDatabase db) {
        LinkedHashMap<Conversation, Long> conversationFileSizeMap = new LinkedHashMap<>();
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM (\n" +
                            "\tSELECT\n" +
                            "\t\tmessages.cid,\n" +
                            "\t\t(\n" +
                            "\t\t\tSELECT SUM(fd.filesize) FROM files_details as fd\n" +
                            "\t\t\tWHERE fd.filepath IS NULL AND fd.is_downloaded = 1 AND fd.file_id IN (\n" +
                            "\t\t\t\tSELECT DISTINCT m.file_id FROM messages m\n" +
                            "\t\t\t\tWHERE m.cid=messages.cid AND\n" +
                            "\t\t\t\t(gid IS NULL OR gid = '')\n" +
                            "\t\t\t)\n" +
                            "\t\t)  as file_size\n" +
                            "\tFROM\n" +
                            "\t\tmessages\n" +
                            "\tWHERE\n" +
                            "\t\t(gid IS NULL OR gid = '') AND\n" +
                            "\t\tmessages.file_id IS NOT NULL\n" +
                            "\tGROUP BY messages.cid\n" +
                            "\tUNION\n" +
                            "\tSELECT\n" +
                            "\t\tmessages.gid,\n" +
                            "\t\t(\n" +
                            "\t\t\tSELECT SUM(fd.filesize) FROM files_details as fd\n" +
                            "\t\t\tWHERE fd.filepath IS NULL AND fd.is_downloaded = 1 AND fd.file_id IN (\n" +
                            "\t\t\t\tSELECT DISTINCT m.file_id FROM messages m\n" +
                            "\t\t\t\tWHERE m.gid=messages.gid\n" +
                            "\t\t\t)\n" +
                            "\t\t) as file_size\n" +
                            "\tFROM\n" +
                            "\t\tmessages\n" +
                            "\tWHERE\n" +
                            "\t\tgid IS NOT NULL AND gid != '' AND\n" +
                            "\t\tmessages.file_id IS NOT NULL\n" +
                            "\tGROUP BY messages.gid\n" +
                            "ORDER BY file_size DESC\n" +
                            ")\n" +
                            "WHERE file_size IS NOT NULL",
                    null);

            while (cursor.moveToNext()) {
                String source_id = cursor.getString(0);
                Long totalFileSize = cursor.getLong(1);

                // The Conversation comes from the group handler's in-memory list rather than from
                // this table.
                Conversation groupItem = ChatManager.getInstance().getGroupHandler().findConversation(source_id);

                conversationFileSizeMap.put(groupItem, totalFileSize);
            }

            cursor.close();
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getTotalOfFileSizesInConversations ERROR " + e.getMessage());
        }
        return conversationFileSizeMap;
    }

    /**
     * Returns every message that uses fileId, with its type, time and addressing; group rows are
     * addressed to the group and direct rows to cid.
     */
    public List<Message> getMessagesByFile(SQLiteDatabase db, String fileId) {
        ArrayList<Message> messageList = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery("SELECT M.message_type, M.d0, M.mid, M.cid, M.gid FROM messages AS M WHERE file_id = ?",
                    new String[]{fileId});

            while (cursor.moveToNext()) {
                String messageType = cursor.getString(0);
                Long timestamp = cursor.getLong(1);
                String messageId = cursor.getString(2);
                String conversationId = cursor.getString(3);
                String location = cursor.getString(4);


                Message message = new Message();
                message.setType(messageType);
                message.setTimestamp(timestamp);
                message.setId(messageId);
                message.setConversationId(conversationId);
                message.setLocation(location);

                if (StringUtils.isNotEmpty(location)) {
                    message.setChannelType("group");
                    message.setRecipient(location);
                } else {
                    message.setChannelType("direct");
                    message.setRecipient(conversationId);
                }
                messageList.add(message);
            }

            cursor.close();
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getAllMidsByFileId ERROR " + e.getMessage());
        }
        return messageList;
    }

    /**
     * Downloaded files of one chat, largest first, one row per message; s is a direct address when
     * it contains '@' and a group id otherwise. The column layout and name fallbacks match
     * getFileMessagesOverSize, but there is no 'unknown' type or random-id default.
     */
    public ArrayList<Message> getFilesByRecipient(SQLiteDatabase db, String s) {
        ArrayList<Message> messages = new ArrayList<>();
        String sql;
        if (s.contains("@")) {
            sql = "SELECT  FD.*, \nM.message_type, M.d0, M.mid, M.cid, M.gid, M.starred\nFROM messages AS M \nLEFT JOIN files_details AS FD \nON FD.file_id = M.file_id \nWHERE M.cid = ?\nAND (M.file_id IS NOT NULL AND M.file_id != '') \nAND FD.is_downloaded == 1 \nAND (M.gid IS NULL OR M.gid == '') \nORDER BY FD.filesize DESC";
        } else {
            sql = "SELECT  FD.*, \nM.message_type, M.d0, M.mid, M.cid, M.gid, M.starred\nFROM messages AS M \nLEFT JOIN files_details AS FD \nON FD.file_id = M.file_id \nWHERE M.gid = ?\nAND (M.file_id IS NOT NULL AND M.file_id != '') \nAND FD.is_downloaded = 1 \nORDER BY FD.filesize DESC";
        }
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{s});
            while (cursor.moveToNext()) {
                cursor.getInt(0);
                int flags = cursor.getInt(1);
                String caption = cursor.getString(2);
                long duration = cursor.getLong(3);
                int width = cursor.getInt(4);
                String url = cursor.getString(5);
                int pageCount = cursor.getInt(6);
                String subject = cursor.getString(7);
                byte[] encryptionKey = cursor.getBlob(8);
                String iv = cursor.getString(9);
                int retryCount = cursor.getInt(10);
                String type = cursor.getString(11);
                Long timestamp = cursor.getLong(12);
                String id = cursor.getString(13);
                String conversationId = cursor.getString(14);
                String location = cursor.getString(15);
                int errorCode = cursor.getInt(16);

                Message message = new Message();
                message.setType(type);
                message.setRetryCount(retryCount);
                message.setFlags(flags);
                message.setCaption(caption);
                message.setDuration(Long.valueOf(duration));
                message.setWidth(width);
                message.setUrl(url);
                message.setPageCount(pageCount);
                message.setEncryptionKey(encryptionKey);
                message.setSubject(subject);
                message.setIv(iv);
                message.setTimestamp(timestamp);
                message.setId(id);
                message.setConversationId(conversationId);
                message.setLocation(location);
                message.setErrorCode(errorCode);

                if (StringUtils.isNotEmpty(location)) {
                    message.setChannelType("group");
                    message.setRecipient(location);
                    ChatGroup groupMessage = ChatManager.getInstance().getGroupHandler().getGroupByGid(location);
                    if (groupMessage == null) {
                        groupMessage = getGroupByGid(db, location);
                    }

                    message.setSenderFullname(groupMessage == null ? "" : groupMessage.getName());
                } else {
                    message.setChannelType("direct");
                    message.setRecipient(conversationId);

                    User receiver = ChatManager.getInstance().getMessageSender().getContact(conversationId);
                    if (receiver == null) {
                        receiver = getContactByEposta(db, conversationId);
                    }
                    String fullname = conversationId;
                    if (receiver != null) fullname = StringUtils.isNotEmpty(receiver.getDisplayName()) ? receiver.getDisplayName() : conversationId;
                    message.setSenderFullname(fullname);
                }
                messages.add(message);
            }

            cursor.close();
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getFilesOverByte ERROR " + e.getMessage());
        }
        return messages;
    }
}
