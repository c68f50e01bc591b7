package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ChatDatabase extends SQLiteOpenHelper {

	private Context context;

	/**
	 * Each upgradeToN step runs only when oldVersion is below N, inside one transaction. On any
	 * exception the transaction is not marked successful. user_version is written back to
	 * oldVersion so the next open starts the upgrade from there again, and the callback, when not
	 * null, receives the exception.
	 */
	public void upgradeTo14(SQLiteDatabase db, int oldVersion, int newVersion, MigrationLauncher.ErrorCallback callback){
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

				db.execSQL(FilesDetailsMigration.FilesDetailsContract.copyFilesDetailsSql);

				db.execSQL("CREATE INDEX idx_files_details_file_id ON files_details(file_id);");
				db.execSQL("CREATE INDEX idx_files_details_hash ON files_details(hash);");
				// IF EXISTS lets this run on databases that never had idx_files_hash.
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

			    // Runs after empty gid values are set to NULL and after the conversations table
			    // exists, but before the triggers are created. The triggers therefore react only
			    // to message changes made after the copy.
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

                // Delivery state maps to conversation status: d3 set gives 300, otherwise d2 set
                // gives 250. With neither set, the CASE yields NULL and status is overwritten with
                // NULL.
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
				db.execSQL("PRAGMA user_version = "+oldVersion+";");
				if (callback!=null) {
					callback.onError(e);
				}
			}
		}
	}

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

	public void upgradeTo18(SQLiteDatabase db, int oldVersion, int newVersion, MigrationLauncher.ErrorCallback callback){

		if (oldVersion < 18) {
			db.beginTransaction();
			try{
				Log.e("DB-update","db upgrade işlemi yapılıyor");
				// Existing messages get 0, so they read as not starred.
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
	 * Failures are only logged, and the caller gets no signal.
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
	 * Returns the new row id, or -1 on failure.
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
	 * Makes sure a chatsettings row exists for cid, then writes one column into it. "silent" takes
	 * a Long or null, and null stores NULL. "pindate" takes a Long or null, and null stores 0. Any
	 * other key takes a String. A value of the wrong type, for example an Integer for "silent",
	 * throws ClassCastException and the method returns -1. Otherwise it returns the number of rows
	 * updated.
	 */
	public Long updateChatSettings(SQLiteDatabase DB, String cid, String key, Object value){
		long result = -1;
		try {
			ContentValues cv = new ContentValues();
			cv.put("cid", cid);

			// getChatSettingsByCid also returns null when its query fails, which here leads to an
			// insert.
			if (getChatSettingsByCid(DB, cid)==null) {
				DB.insert("chatsettings", null, cv);
			}

			if ("silent".equals(key)) {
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


				chatSettings.setCid(cid);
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
	 * Members are set to an empty map, since this reads only the groups table. Returns null when
	 * no row matches or the query fails.
	 */
	public ChatUserInfo getGroupByGid(SQLiteDatabase db, String gid){

		ChatUserInfo group = null;
		try {

			Cursor cursor = null;

			cursor = db.rawQuery("SELECT * FROM groups WHERE gid = ? LIMIT 1", new String[]{gid});

			if (cursor.getCount() > 0) {
				cursor.moveToFirst(); // do not loop, if get more than one record, use first record only

				group = new ChatUserInfo();

				String cGid = cursor.getString(cursor.getColumnIndex("gid"));
				String gpublic_key = cursor.getString(cursor.getColumnIndex("gpublic_key"));
				String gprivate_key = cursor.getString(cursor.getColumnIndex("gprivate_key"));
				String gtitle = cursor.getString(cursor.getColumnIndex("gtitle"));
				String gimage = cursor.getString(cursor.getColumnIndex("gimage"));
				String gcreate_user = cursor.getString(cursor.getColumnIndex("gcreate_user"));
				long gcreate_time = cursor.getLong(cursor.getColumnIndex("gcreate_time"));
				String gdescription = cursor.getString(cursor.getColumnIndex("gdescription"));

				HashMap<String, String> groupMembers = new HashMap<>();
				group.setGid(cGid);
				group.setPublicKey(gpublic_key);
				group.setPrivateKey(gprivate_key);
				group.setTitle(gtitle);
				group.setImage(gimage);
				group.setCreateUser(gcreate_user);
				group.setCreateTime(gcreate_time);
				group.setDescription(gdescription);
				group.setMembers(groupMembers);

			}
			cursor.close();
		} catch (Exception ex) {
			Log.d("!!!", "DB HELPER getCidFromMd5 ERROR " + ex.getMessage());
		}
		return group;
	}


	/**
	 * Returns the first userprofile row, or null when the table is empty or the query fails.
	 */
	public AccountData findUserProfile(SQLiteDatabase db){

		AccountData userProfile = null;
		try {

			Cursor cursor = null;

			cursor = db.rawQuery("SELECT * FROM userprofile", null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst(); // do not loop, if get more than one record, use first record only

				userProfile = new AccountData();

				String phone = cursor.getString(cursor.getColumnIndex("phone"));
				String eposta = cursor.getString(cursor.getColumnIndex("eposta"));
				String screen_name = cursor.getString(cursor.getColumnIndex("screen_name"));
				String status = cursor.getString(cursor.getColumnIndex("status"));
				String contact_name = cursor.getString(cursor.getColumnIndex("contact_name"));
				String server_token = cursor.getString(cursor.getColumnIndex("server_token"));


				userProfile.setPhone(phone);
				userProfile.setEposta(eposta);
				userProfile.setScreenName(screen_name);
				userProfile.setStatus(status);
				userProfile.setContactName(contact_name);
				userProfile.setServerToken(server_token);


			}
			cursor.close();
		} catch (Exception ex) {
			Log.d("!!!", "DB HELPER findContactByEPosta ERROR " + ex.getMessage());
		}
		return userProfile;
	}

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
	 * No where clause, so every userprofile row gets the new value. Returns the row count, or -1
	 * on error.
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
	 * Adds the end-to-end encryption notice only when the chat has no stored message yet, and
	 * returns it. Returns null when a message already exists or the chat type is neither "group"
	 * nor "direct". d0 is set one below the incoming message's d0 so the notice sorts before it,
	 * for example 1700 becomes 1699. Without a d0, the current clock time is used.
	 */
	public Message addSecurityMessage(SQLiteDatabase db, Message msg) {
		Message securityMessage = null;
		if (msg.getChatType().equals("group")) {
			Cursor gsCursor = db.rawQuery("select * from messages where gid=? limit 1", new String[]{msg.getGid()});
			gsCursor.moveToFirst();
			int gsCount = gsCursor.getCount();
			gsCursor.close();
			if (gsCount == 0) {
				ContentValues values = new ContentValues();
				Long d0 = Clock.now();
				String eposta = AppManager.getInstance().getUser().getEposta();
				// The mid is an MD5 over a random int, the user's eposta and the timestamp, so two
				// notices made in the same millisecond still differ unless the random values
				// collide.
				String mid = Crypto.md5(String.valueOf(new Random().nextInt()) + eposta + d0);
				securityMessage = new Message();
				securityMessage.setMid(mid);
				securityMessage.setGid(msg.getGid());
				securityMessage.setMessage("Bu sohbette gönderdiğiniz tüm mesajlar uçtan uca şifrelenme ile korunmaktadır.");
				securityMessage.setMessageType("securityinfo");
				securityMessage.setIsNew(false);
				if (msg.getD0() != null) {
					securityMessage.setD0(msg.getD0() - 1);
				} else {
					securityMessage.setD0(d0);
				}
				values.put("mid", securityMessage.getMid());
				values.put("gid", securityMessage.getGid());
				values.put("message", securityMessage.getMessage());
				values.put("message_type", securityMessage.getMessageType());
				values.put("is_new", 0);
				values.put("d0", securityMessage.getD0());
				long result = db.insert("messages", null, values);


				securityMessage.setId(result);
			}
		} else if (msg.getChatType().equals("direct")) {
			// For outgoing messages (direction 1) the chat is keyed by the recipient, otherwise by
			// the sender.
			String securityCid = msg.getDirection() == 1 ? msg.getTo() : msg.getFrom();

			// Only rows without a group count, so group messages sharing this cid do not suppress
			// the direct-chat notice.
			Cursor dsCursor = db.rawQuery("select * from messages where cid=? AND (gid IS NULL OR gid == '') limit 1", new String[]{securityCid});
			dsCursor.moveToFirst();
			int dsCount = dsCursor.getCount();
			dsCursor.close();

			if (dsCount == 0) {
				ContentValues values = new ContentValues();
				Long d0 = Clock.now();
				String eposta = AppManager.getInstance().getUser().getEposta();
				String mid = Crypto.md5(String.valueOf(new Random().nextInt()) + eposta + d0);
				securityMessage = new Message();
				securityMessage.setMid(mid);
				securityMessage.setCid(securityCid);
				securityMessage.setMessage("Bu sohbette gönderdiğiniz tüm mesajlar uçtan uca şifrelenme ile korunmaktadır.");
				securityMessage.setMessageType("securityinfo");
				securityMessage.setIsNew(false);
				if (msg.getD0() != null) {
					securityMessage.setD0(msg.getD0() - 1);
				} else {
					securityMessage.setD0(d0);
				}
				values.put("mid", securityMessage.getMid());
				values.put("cid", securityMessage.getCid());
				values.put("message", securityMessage.getMessage());
				values.put("message_type", securityMessage.getMessageType());
				values.put("is_new", 0);
				values.put("d0", securityMessage.getD0());

				long result = db.insert("messages", null, values);
				Log.d("!!!", "isInserted security message: " + result);

				securityMessage.setId(result);
			}
		}

		return securityMessage;
	}

	/**
	 * The eposta column holds the recipient for direct messages and the gid for group messages. d2
	 * and d3 start as NULL. Any other type returns -1 without writing.
	 */
	public Long addMessageStatus(SQLiteDatabase db, Message ms, String type) {
		if (type.equals("direct")) {
			long result = -1;
			try {

				ContentValues cv = new ContentValues();
				cv.put("mid", ms.getMid());
				cv.put("eposta", ms.getTo());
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
				cv.put("mid", ms.getMid());
				cv.put("eposta", ms.getGid());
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
	 * The fixed _id of 1 with replace keeps globalsettings at a single row, and each call
	 * overwrites it.
	 */
	public Long addGlobalSetting(SQLiteDatabase db, GlobalSettings gs){

		long result = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("_id", 1);
			values.put("settings", gs.getSettings());

			result = db.replace("globalsettings", null, values);

		} catch (Exception  ex) {
			Log.d("!!!", "DB HELPER addGlobalSetting ERROR " + ex.getMessage());
			result = -1;
		}
		return result;
	}


	public Long addCall(SQLiteDatabase db, CallRecord ca) {
		long result = -1;
		try {

			ContentValues values = new ContentValues();
			values.put("cid", ca.getCid());
			values.put("room_name", ca.getRoomName());
			values.put("call_starttime", ca.getStartTime());
			values.put("call_endtime", ca.getEndTime());
			values.put("call_transferreddata", ca.getTransferredData());
			values.put("gelengiden", ca.getDirection());
			values.put("is_new", ca.getIsNew());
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
	 * Deletes calls room by room and stops at the first name that matches no row or throws,
	 * returning -1. Deletions already done are kept. Returns 1 when every name removed at least
	 * one row, and also for an empty list.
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
	 * A positive file id on the message is used as is. Otherwise a new file record is written only
	 * when at least one of file, thumb or path is set. -1 means the message has no file.
	 */
	public int resolveFileId(SQLiteDatabase db, Message msg) {
		int fileId = -1;

		if (msg.getFileId() <= 0) {
			if (msg.getFile() == null && msg.getFileThumb() == null && msg.getFilePath() == null) {
				return -1;
			}
			fileId = Integer.parseInt(insertFileRecord(db, msg));
			if (fileId <= 0) {
				return -1;
			}
		} else {
			fileId = msg.getFileId();
		}

		return fileId;
	}


	/**
	 * The encryption notice is written before the message itself, with a d0 one below it. Any
	 * exception, including one from the notice or file steps, is logged and returns -1.
	 */
	public Long addMessage(SQLiteDatabase db, Message msg) {
		long result = -1;
		try {

			addSecurityMessage(db, msg);

			ContentValues cv = new ContentValues();

			cv.put("mid", msg.getMid());
            String cid = msg.getDirection() == 1 ? msg.getTo() : msg.getFrom();
			cv.put("cid", cid);
			cv.put("cid_md5", Crypto.md5(cid));
			cv.put("rmid", msg.getRmid());
			cv.put("fmid", msg.getFmid());
			// An empty gid leaves the column NULL, the same form upgradeTo15 gives old messages
			// with an empty gid.
			if(StringUtils.isNotEmpty(msg.getGid())){
				cv.put("gid", msg.getGid());
			}
			cv.put("d0", msg.getD0());
			cv.put("message", msg.getMessage());
			cv.put("message_type", msg.getMessageType());
			cv.put("gelengiden", msg.getDirection());
			cv.put("is_new", msg.isNew());
			cv.put("is_downloaded", msg.getIsDownloaded());


			int file_id = resolveFileId(db, msg);
			if (file_id <= 0) {
				cv.putNull("file_id");
			} else {
				msg.setFileId(file_id);
				cv.put("file_id", msg.getFileId());
			}

			result = db.insert("messages", null, cv);
		} catch (Exception ex) {
			Log.d("!!!", "DB HELPER addMessage ERROR " + ex.getMessage());
			result = -1;
		}
		return result;
	}

	/**
	 * Returns the first matching preview, or null when there is none or the query fails.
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
	 * A forwarded message (non-empty fmid) reuses the file id already stored for that mid, so the
	 * file is not stored twice. Otherwise a files row is inserted and, only if that succeeds, a
	 * files_details row pointing at it.
	 */
	private String insertFileRecord(SQLiteDatabase db, Message msg) {


		if (StringUtils.isNotEmpty(msg.getFmid())) {
			String insertedFileId = getFileIdByMid(db, msg.getFmid());
			if (StringUtils.isNotEmpty(insertedFileId)) {
				return insertedFileId;
			}
		}


		ContentValues cvf = new ContentValues();
		cvf.put("file", msg.getFile());

		long file_row_id = db.insert("files", null, cvf);

		if (file_row_id > 0) {

			ContentValues contentValues = new ContentValues();

			contentValues.put("file_id", (int) file_row_id);
			contentValues.put("filethumb", msg.getFileThumb());
			contentValues.put("filesize", msg.getFileSize());
			contentValues.put("filepartcount", msg.getFilePartCount());
			contentValues.put("filename", msg.getFileName());
			contentValues.put("filenumberofpages", msg.getFileNumberOfPages());
			contentValues.put("hash", msg.getHash());
			contentValues.put("imagepreview", msg.getImagePreview());
			contentValues.put("filepath", msg.getFilePath());
			contentValues.put("hash", msg.getHash());
			contentValues.put("is_downloaded", msg.getIsDownloaded());


			db.insert("files_details", null, contentValues);

		}
		// Returned as text for resolveFileId to parse. A failed insert yields "-1".
		return "" + (int) file_row_id;
	}

	/**
	 * Returns the number of groups removed, 0 if none matched, or -1 on error.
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

	public int updateGroupTitle(SQLiteDatabase db, ChatUserInfo userInfo) {
		int result;
		try {
			ContentValues args = new ContentValues();
			args.put("gtitle", userInfo.getTitle());

			result = db.update("groups", args, "gid = ?", new String[]{userInfo.getGid()});

		} catch (Exception ex) {
			Log.d("!!!", "DB HELPER updateMessage ERROR " + ex.getMessage());
			result = -1;
		}
		return result;
	}


}
