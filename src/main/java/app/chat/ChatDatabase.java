package app.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Single open helper for the encrypted chat database. DATABASE_VERSION decides whether onCreate
 * runs on a new file or onUpgrade runs when the stored user_version is lower.
 */
public class ChatDatabase extends SQLiteOpenHelper {
    private Context context;
    /**
     * Raising this makes onUpgrade run with the stored version as oldVersion. Each step is gated
     * by oldVersion, so a new version needs its own block with a matching bound.
     */
    private static final int DATABASE_VERSION = 18;
    private static final String DATABASE_NAME = "yildiz.db";
    private static ChatDatabase instance;
    private ChatDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Kept for the SharedPreferences writes in onUpgrade.
        this.context = context;
        // SQLCipher's native libraries have to be loaded before any database is opened. Loading
        // them in the only constructor gives every helper from getInstance the libraries.
        SQLiteDatabase.loadLibs(context);
    }
    /**
     * Synchronized so that concurrent first calls build only one helper. Only the context from the
     * first call is kept, and later calls get the existing instance whatever context they pass.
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
        // Builds the full current schema on a new file. All statements share one try block, so if
        // one throws, the ones after it are skipped. The exception is only logged, and onCreate
        // still returns normally.
        Log.d("!!!", "DATABASE_HELPER ON_CREATE");
        try {
            Log.d("!!!","MESSAGES TABLOSU OLUSTURULUYOR");
            db.execSQL("CREATE TABLE IF NOT EXISTS groups (gid TEXT PRIMARY KEY,gpublic_key TEXT,gprivate_key TEXT,gtitle TEXT,gimage BLOB,gcreate_user TEXT,gcreate_time BIGINT,gdescription TEXT" +" )");
            String CREATE_GROUPS_USERS_TABLE = "CREATE TABLE IF NOT EXISTS groupsusers (_id INTEGER PRIMARY KEY AUTOINCREMENT,gid TEXT,guser TEXT,guserrole TEXT," +" CONSTRAINT fk_groupusr_grp FOREIGN KEY(gid) REFERENCES groups(gid) )";
            db.execSQL(CREATE_GROUPS_USERS_TABLE);
            String CREATE_TABLE_TEMPFORWARDEDMESSAGESGROUP = "CREATE TABLE IF NOT EXISTS tempforwardedmessagesgroup (mid TEXT NOT NULL UNIQUE,tempto TEXT,gpublic_key TEXT,gprivate_key TEXT,f_createdate TEXT )";
            db.execSQL(CREATE_TABLE_TEMPFORWARDEDMESSAGESGROUP);
            // Runs only on a new file, so the index name cannot exist yet; unlike the tables, this
            // CREATE INDEX has no IF NOT EXISTS.
            db.execSQL("CREATE INDEX idx_tempforwardedmessagesgroup_mid ON tempforwardedmessagesgroup(mid);");
            String createchatsettings = "CREATE TABLE IF NOT EXISTS chatsettings (cid TEXT PRIMARY KEY,silent BIGINT,tone TEXT,block TEXT,shownotification TEXT DEFAULT '1' ,pindate BIGINT DEFAULT 0" +
                        " )";
            db.execSQL(createchatsettings);

            String createfileupdownload = "CREATE TABLE IF NOT EXISTS fileupdownload (mid TEXT,midpath TEXT,file TEXT,type TEXT,status TEXT)";
            db.execSQL(createfileupdownload);

            // message_status Table
            String CREATE_MESSAGE_STATUS_TABLE = "CREATE TABLE IF NOT EXISTS message_status (mid TEXT NOT NULL,eposta TEXT NOT NULL,d2 BIGINT,d3 BIGINT, PRIMARY KEY (mid, eposta) )";
            // One row per message and recipient; the composite key rejects a second row with the
            // same mid and eposta.
            db.execSQL(CREATE_MESSAGE_STATUS_TABLE);
            // file Table
            String CREATE_TABLE_FILES = "CREATE TABLE IF NOT EXISTS files (_id INTEGER PRIMARY KEY AUTOINCREMENT,file BLOB )" ;
            db.execSQL(CREATE_TABLE_FILES);
            // RECIPIENT PUBLIC KEYS TABLOSU
            String CREATE_RECIPIENTS_TABLE = "CREATE TABLE IF NOT EXISTS recipientpublickeys (eposta TEXT PRIMARY KEY,public_key TEXT )" ;
            db.execSQL(CREATE_RECIPIENTS_TABLE);
            // Calls Table
            String CREATE_TABLE_CALLS = "CREATE TABLE IF NOT EXISTS calls (_id INTEGER PRIMARY KEY AUTOINCREMENT,cid TEXT,room_name TEXT,call_starttime BIGINT,call_endtime BIGINT,call_transferreddata BIGINT,gelengiden INTEGER,is_new INTEGER,call_type TEXT,call_status INTEGER )" ;
            db.execSQL(CREATE_TABLE_CALLS);
            // Globalsettings Table
            String CREATE_TABLE_GLOBALSETTINGS = "CREATE TABLE IF NOT EXISTS globalsettings (_id INTEGER PRIMARY KEY,settings TEXT  )" ;
            db.execSQL(CREATE_TABLE_GLOBALSETTINGS);
             // Files Details Table
            String CREATE_TABLE_FILESDETAILS = "CREATE TABLE IF NOT EXISTS files_details (_id INTEGER PRIMARY KEY AUTOINCREMENT,file_id INTEGER, filethumb TEXT,filesize INTEGER,filepartcount INTEGER,filename TEXT,filenumberofpages INTEGER,hash TEXT,imagepreview BLOB,filepath TEXT,is_downloaded INTEGER )" ;
            db.execSQL(CREATE_TABLE_FILESDETAILS);
            db.execSQL("CREATE INDEX idx_files_details_file_id ON files_details(file_id);");
            db.execSQL("CREATE INDEX idx_files_details_hash ON files_details(hash);");
            // CONVERSATION Table
            String CREATE_CONVERSATION_TABLE = "CREATE TABLE IF NOT EXISTS conversations (conversations_id TEXT PRIMARY KEY," +
                    "mid TEXT, cid TEXT,gid TEXT,d0 BIGINT,message TEXT,message_type TEXT,badge INTEGER,status INTEGER,gelengiden INTEGER" +
                    " )" ;
            db.execSQL(CREATE_CONVERSATION_TABLE);
            // message Table
            String CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,mid TEXT NOT NULL UNIQUE,cid TEXT,cid_md5 TEXT,rmid TEXT,fmid TEXT,gid TEXT,d0 BIGINT,d1 BIGINT,message TEXT," +
                    "message_type INTEGER,gelengiden INTEGER,is_new INTEGER DEFAULT 1,is_downloaded INTEGER,file_id INTEGER, starred INTEGER DEFAULT 0,"+
                    "CONSTRAINT fk_msg_grp_gid FOREIGN KEY(gid) REFERENCES groups(gid) " +
                    "CONSTRAINT fk_msg_file_id FOREIGN KEY(file_id) REFERENCES files(_id) " +
                    " )";
            db.execSQL(CREATE_MESSAGE_TABLE);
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
            // Every inserted message except type 'call' upserts its conversation row. A non-null
            // gid becomes the conversation key, and a null gid falls back to cid. On a new key
            // badge starts at is_new. On an existing key badge grows by is_new: a badge of 2 plus
            // a message with is_new 1 gives 3, while is_new 0 leaves it at 2. status goes back to
            // 0, and gid is not rewritten on conflict.
            db.execSQL(CREATE_CONVERSATION_INSERT_TRIGGER);

            // Fires after any update of a message row but only touches the conversation whose mid
            // equals this message, which the insert trigger keeps at the newest message. d1 wins
            // over d0, and neither gives 0. SQLite reads the double-quoted "100" and "-100" as
            // string literals, and the column's integer affinity stores them as numbers.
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
            // d3 wins over d2: 300 when d3 is set, else 250 when d2 is set. With both null the
            // CASE has no ELSE, so status becomes NULL. Only the conversation whose mid is this
            // message changes.
            db.execSQL(CREATE_MESSAGESTATUS_UPDATE_TRIGGER);
        } catch (Exception error) { Log.d("!!!", "Database Helper onCreate hatasi: " + error.getMessage());}
        Log.d("!!!","MESSAGES TABLOSU OLUSTURULDU");}
    //////////////////////////////////////////////////////////////////// UPGRADE EXISTING DATABASE ////////////////////////////////////////////////////////////////////////
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // These two tables are created on every upgrade path; IF NOT EXISTS makes that harmless
        // when they already exist.
        Log.d("!!!", "DATABASE_HELPER ON_UPGRADE");

        String createchatsettings = "CREATE TABLE IF NOT EXISTS chatsettings (cid TEXT PRIMARY KEY,silent BIGINT,tone TEXT,block TEXT,shownotification TEXT DEFAULT '1' ,pindate BIGINT DEFAULT 0" +
                " )";
        db.execSQL(createchatsettings);

        String createfileupdownload = "CREATE TABLE IF NOT EXISTS fileupdownload (mid TEXT,midpath TEXT,file TEXT,type TEXT,status TEXT)";
        db.execSQL(createfileupdownload);

        // Adds is_downloaded only if it is missing, so a rerun after user_version has been reset
        // does not fail on a duplicate column. Rows that have a non-empty file value are marked
        // downloaded.
        if (oldVersion < 4) {
            // VERSION 3 to VERSION 4 upgrade processes
            // is_downloaded column
            boolean isDownloadedColumnExists = columnExists(db, "messages", "is_downloaded");
            if(!isDownloadedColumnExists) {
                db.execSQL("ALTER TABLE messages ADD COLUMN is_downloaded INTEGER;");
                db.execSQL("UPDATE messages SET is_downloaded = 1 WHERE file IS NOT NULL AND file != \"\" ");
            }
        }
        // Each block below overwrites the same three keys, and the bounds are cumulative, so the
        // last matching block wins. From oldVersion 9 the blocks for 10 to 18 all run and leave
        // newVersion 18, oldVersion 9, hasUpdate true. There is no bound of 13, so a database at
        // 12 or 13 is first caught by the block for 14. commit() writes synchronously, so the
        // flags are on disk before onUpgrade returns.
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
     * Rebuilds groups, groupsusers and messages and moves delivery data into message_status, all
     * in one transaction. The body only runs below version 5.
     */
    public void migrateToVersion5(SQLiteDatabase database, int oldVersion, int newVersion, MigrationLauncher.ErrorCallback errorCallback) {
        if (oldVersion < 5) {
            database.beginTransaction();
            try{
                Log.e("DB-update", "db upgrade işlemi yapılıyor" );

                // mid_cid index drop
                String DROP_MESSAGES_MID_CID_INDEX = "DROP INDEX IF EXISTS idx_messagesmid_cid";
                // An index keeps its name when its table is renamed, so it is dropped first;
                // otherwise creating idx_messagesmid_cid on the new messages table below would
                // fail with a name clash.
                database.execSQL(DROP_MESSAGES_MID_CID_INDEX);

                // messages İÇİN TEMP TABLOYA TASIMA BASLA --------------------------------------------------------------------------------

                // MESSAGES TABLOSUNU TMPMESSAGE OLARAK RENAME EDELIM.
                String RENAME_TABLE_MESSAGES_TO_TEMPMESSAGES = "ALTER TABLE MESSAGES RENAME TO tmp_messages";
                database.execSQL(RENAME_TABLE_MESSAGES_TO_TEMPMESSAGES);

                // groups İÇİN TABLO YENİDEN AÇILDI. groupsusers groups tablosuna foreign key ile bağlı olduğu için once groups olusturuldu
                String RENAME_TABLE_GROUPS_TO_TMPGROUPS = "ALTER TABLE groups RENAME TO tmp_groups";
                // groups is rebuilt before groupsusers so that the gid filter in the groupsusers
                // copy sees the copied groups.
                database.execSQL(RENAME_TABLE_GROUPS_TO_TMPGROUPS);

                String CREATE_GROUPS_TABLE = "CREATE TABLE IF NOT EXISTS groups (gid TEXT PRIMARY KEY,gpublic_key TEXT,gprivate_key TEXT,gtitle TEXT,gimage BLOB,gcreate_user TEXT,gcreate_time BIGINT,gdescription TEXT" +" )";
                database.execSQL(CREATE_GROUPS_TABLE);

                String INSERTINFOS_TMPGROUPS_TABLE = "INSERT INTO groups SELECT * FROM tmp_groups";
                // SELECT * copies by position, so tmp_groups must have the same eight columns in
                // the same order as the new groups table.
                database.execSQL(INSERTINFOS_TMPGROUPS_TABLE);

                String DROP_TMPGROUPS_TABLE = "DROP TABLE tmp_groups;";
                database.execSQL(DROP_TMPGROUPS_TABLE);

                // groupsusers İÇİN TABLO YENİDEN AÇILDI; yalnızca groups tablosunda olan gid'ler kopyalanır
                String RENAME_TABLE_GROUPSUSERS_TO_TMPGROUPSUSERS = "ALTER TABLE groupsusers RENAME TO tmp_groupsusers";
                database.execSQL(RENAME_TABLE_GROUPSUSERS_TO_TMPGROUPSUSERS);

                String CREATE_GROUPS_USERS_TABLE = "CREATE TABLE IF NOT EXISTS groupsusers (_id INTEGER PRIMARY KEY AUTOINCREMENT,gid TEXT,guser TEXT,guserrole TEXT," +" CONSTRAINT fk_groupusr_grp FOREIGN KEY(gid) REFERENCES groups(gid) )";
                database.execSQL(CREATE_GROUPS_USERS_TABLE);

                // SELECT * has to yield exactly gid, guser and guserrole in that order; _id is
                // assigned afresh. Rows whose gid has no group are left out.
                String INSERTINFOS_TMPGROUPSUSERS_TABLE = "INSERT INTO groupsusers(gid, guser, guserrole) SELECT * FROM tmp_groupsusers WHERE tmp_groupsusers.gid IN (SELECT gid from groups)";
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
                // Must run while tmp_messages still exists. Only rows with gelengiden = 1, no
                // group and one of the listed types are copied, with cid stored as eposta. A
                // repeated mid and cid pair breaks the composite key and aborts the whole
                // migration.
                database.execSQL(INSERT_MESSSAGE_INFO_TMPMESSAGETABLE_TO_MESSAGESTATUSTABLE);

                // files Table table create
                String CREATE_TABLE_FILES = "CREATE TABLE IF NOT EXISTS files (_id INTEGER PRIMARY KEY AUTOINCREMENT,file BLOB )" ;
                // files is created before messages, whose file_id references it.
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
                // Dropped only after restoreMessages has copied the rows back into the new
                // messages table.
                database.execSQL(DROP_TEMP_TABLE_TMPMESSAGES);


                database.setTransactionSuccessful();
                database.endTransaction();
            }catch (Exception error){
                Log.d("!!!", "******* ONEMLI DB UPGRADE HATASI" + error.getMessage());
                // user_version is the number the open helper compares with DATABASE_VERSION;
                // putting oldVersion back makes the next open run the upgrade from that version
                // again. The other steps below do the same in their catch blocks.
                database.execSQL("PRAGMA user_version = " + oldVersion + ";");
                if(errorCallback != null){
                    errorCallback.onError(error);
                }
            }
        }
    }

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

    public void migrateContactsTable(SQLiteDatabase database, int oldVersion, int newVersion, MigrationLauncher.ErrorCallback errorCallback) {
        if (oldVersion < 7) {
            database.beginTransaction();
            try{
                Log.e("DB-update", "db upgrade işlemi yapılıyor" );

                // contacts İÇİN TEMP TABLOYA TASIMA BASLA --------------------------------------------------------------------------------


                String RENAME_TABLE_CONTACTS_TO_TMPCONTACTS = "ALTER TABLE contacts RENAME TO tmp_contacts;";
                database.execSQL(RENAME_TABLE_CONTACTS_TO_TMPCONTACTS);

                String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS contacts (phone TEXT UNIQUE,"
                        + "eposta TEXT PRIMARY KEY,"
                        + "eposta_md5 TEXT,"
                        + "screen_name TEXT,"
                        + "status TEXT,"
                        + "contact_name TEXT" +
                        " )";
                database.execSQL(CREATE_CONTACTS_TABLE);

                // SELECT * copies by position into the six new columns. A different column count,
                // or a repeated phone or eposta value, makes this statement throw.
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

                // Version 9 brings no schema change; this step only commits an empty transaction.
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
                // phone is now NOT NULL and UNIQUE, so copied rows with a null or repeated phone
                // make the copy throw.
                database.execSQL("CREATE TABLE IF NOT EXISTS userprofile (phone TEXT NOT NULL UNIQUE,eposta TEXT UNIQUE,screen_name TEXT,status TEXT,contact_name TEXT,server_token TEXT )");
                database.execSQL(UserProfileMigration.UserProfileContract.copyUserprofileSql);
                database.execSQL(UserProfileMigration.UserProfileContract.dropTmpTableSql);

                // contacts İÇİN TEMP TABLOYA TASIMA BASLA --------------------------------------------------------------------------------
                database.execSQL(ContactsTableContract.ContactsTableColumns.dropTempContacts);

                String RENAME_TABLE_CONTACTS_TO_TMPCONTACTS = "ALTER TABLE contacts RENAME TO tmp_contacts;";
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
                // Foreign keys are turned back on here as well, so a failed step does not leave
                // the connection without them.
                database.rawExecSQL("PRAGMA foreign_keys = ON;");
                database.execSQL("PRAGMA user_version = " + oldVersion + ";");
                if(errorCallback != null){
                    errorCallback.onError(error);
                }
            }
        }
    }

    public void addFileCreateDateColumn(SQLiteDatabase database, int oldVersion, int newVersion, MigrationLauncher.ErrorCallback errorCallback) {
        if (oldVersion < 12) {
            database.beginTransaction();
            try{
                Log.e("DB-update", "db upgrade işlemi yapılıyor" );

                // Assumes neither f_createdate nor the index exists yet; either one throws and
                // sends the step to the catch block.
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
}
