/*
 * Owns the SQLite file that holds the receiver settings table, and maps rows to and from
 * DBContactModel. The constructor opens a writable database at once, which makes the framework run
 * onCreate for a new file or onUpgrade for an older version before any other method is used. The
 * handle is kept in _db for every later call. Inserts return the new row id or -1, and updates and
 * deletes return the count of rows changed. Rows are picked by the _ID key, or for getById by a
 * scan of every row.
 */
package tw.com.fensavia.rxdblib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG = "DBHelper";
	
	private static final String DATABASE_NAME = "settings.db";
	private static final int DATABASE_VERSION = 3;
	
	/**
	 * Opened once in the constructor and reused by every query and write.
	 */
	private SQLiteDatabase _db;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Calling getWritableDatabase here triggers onCreate or onUpgrade, so schema changes
		// happen as soon as the helper is built.
		_db = this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only NAME and ID are NOT NULL, so an insert with a null name or ID fails and returns -1.
		db.execSQL("CREATE TABLE "+ DBConstants.TABLE_NAME + " ("
				+ DBConstants._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + DBConstants.NAME
				+ " TEXT NOT NULL, " + DBConstants.ID + " TEXT NOT NULL, "
				+ DBConstants.PASSWORD + " TEXT, " + DBConstants.CHANNELS
				+ " INTEGER, " + DBConstants.PHONENAME + " TEXT, "
				+ DBConstants.PUSH_SETTING + " INTEGER, " + DBConstants.SERVER_ADDRESS + " TEXT, "
				+ DBConstants.SERVER_PORT + " INTEGER)");
		
		Log.d(TAG, "onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The switch keys on the gap between versions, not on the old version itself; with version
		// 3, a gap of 2 means a database from version 1 and a gap of 1 means one from version 2.
		int diffVersion = newVersion - oldVersion;
		Log.d(TAG, "onUpgrade : "+oldVersion+" to "+newVersion);
		switch (diffVersion) {
		case 2:
			// add the phone name and push setting columns, then fall through to add the server columns
			String upgradeQueryPhoneName = "ALTER TABLE " + DBConstants.TABLE_NAME + " ADD COLUMN " + DBConstants.PHONENAME + " TEXT;";
			String upgradeQueryPushSetting = "ALTER TABLE " + DBConstants.TABLE_NAME + " ADD COLUMN " + DBConstants.PUSH_SETTING + " INTEGER;";
			db.execSQL(upgradeQueryPhoneName);
			db.execSQL(upgradeQueryPushSetting);
		// Reached directly from version 2, or by fall-through from version 1, so both paths end
		// with the server columns added.
		case 1:
			String upgradeQueryServerAddress = "ALTER TABLE " + DBConstants.TABLE_NAME + " ADD COLUMN " + DBConstants.SERVER_ADDRESS + " TEXT;";
			String upgradeQueryServerPort = "ALTER TABLE " + DBConstants.TABLE_NAME + " ADD COLUMN " + DBConstants.SERVER_PORT + " INTEGER;";
			db.execSQL(upgradeQueryServerAddress);
			db.execSQL(upgradeQueryServerPort);
			break;
		default:
			// unknown upgrade path: recreate the table
			db.execSQL("DROP TABLE IF EXISTS RX_settings");
			onCreate(db);
			break;
		}
	}
	
	// Insert a new item 
	public long add(String Name, String RxId, String Password){
		// Writes the default mask 0x1111 (all channels on) and push setting 0; phone name and
		// server fields are left null, and RxId is stored as given.
		ContentValues cv = new ContentValues();
		cv.put(DBConstants.NAME, Name);
		cv.put(DBConstants.ID, RxId);
		cv.put(DBConstants.PASSWORD, Password);
		cv.put(DBConstants.CHANNELS, 0x1111);
		cv.put(DBConstants.PUSH_SETTING, 0);
		return _db.insert(DBConstants.TABLE_NAME, null, cv);
	}

	public long add(DBContactModel DBData){
		ContentValues cv = new ContentValues();
		cv.put(DBConstants.NAME, DBData.getName());
		cv.put(DBConstants.ID, DBData.getRxId());
		cv.put(DBConstants.PASSWORD, DBData.getRxPw());
		cv.put(DBConstants.CHANNELS, DBData.getChannels());
		cv.put(DBConstants.PHONENAME, DBData.getPhoneName());
		// Push setting is stored as 0 here whatever the model holds; the update overloads change
		// it later. The ID comes from getRxId, so it has no spaces.
		cv.put(DBConstants.PUSH_SETTING, 0);
		cv.put(DBConstants.SERVER_ADDRESS, DBData.getServerAddress());
		cv.put(DBConstants.SERVER_PORT, DBData.getServerPort());
		return _db.insert(DBConstants.TABLE_NAME, null, cv);
	}
	
	// Get all values
	public Cursor getAll() {
		// Selects every column of every row, with no filter or sort.
		Cursor cursor = _db.query(DBConstants.TABLE_NAME, new String[] {
				DBConstants._ID, DBConstants.NAME, DBConstants.ID,
				DBConstants.PASSWORD, DBConstants.CHANNELS, DBConstants.PHONENAME, DBConstants.PUSH_SETTING, DBConstants.SERVER_ADDRESS, DBConstants.SERVER_PORT }, null,
				null, null, null, null);
		if (cursor != null) {
			// The cursor is left on its first row, so a caller that walks it with moveToNext alone
			// would skip that row; getById calls moveToFirst again first.
			cursor.moveToFirst();
		}
		return cursor;
	} 
	
	// Get the number of list item
    public int getListNumber(){
        // Opens a full query only to count rows, and closes it.
        Cursor cursor = getAll();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
		
	// Get a single item
	public DBContactModel get(long rowId) throws SQLException {
		
		// Distinct query filtered on the row id, which is written straight into the where clause.
		Cursor cursor = _db.query(true, DBConstants.TABLE_NAME,
				new String[] { DBConstants._ID, DBConstants.NAME,
						DBConstants.ID, DBConstants.PASSWORD,
						DBConstants.CHANNELS, DBConstants.PHONENAME, DBConstants.PUSH_SETTING, DBConstants.SERVER_ADDRESS, DBConstants.SERVER_PORT },
						DBConstants._ID + "=" + rowId, null,
				null, null, null, null);
		DBContactModel DBdata = new DBContactModel();

		// If no row matches, moveToFirst fails and null is returned.
		if (cursor != null && cursor.moveToFirst()) {
			// The id set on the model is the rowId argument, which equals the matched row key.
			DBdata.setId(rowId);
			DBdata.setName(cursor.getString(cursor
					.getColumnIndex(DBConstants.NAME)));
			DBdata.setRxId(cursor.getString(cursor
					.getColumnIndex(DBConstants.ID)));
			DBdata.setRxPw(cursor.getString(cursor
					.getColumnIndex(DBConstants.PASSWORD)));
			DBdata.setChannels(cursor.getInt(cursor
					.getColumnIndex(DBConstants.CHANNELS)));
			DBdata.setPhoneName(cursor.getString(cursor
					.getColumnIndex(DBConstants.PHONENAME)));
			DBdata.setPushSetting(cursor.getInt(cursor
					.getColumnIndex(DBConstants.PUSH_SETTING)));
			DBdata.setServerAddress(cursor.getString(cursor
					.getColumnIndex(DBConstants.SERVER_ADDRESS)));
			DBdata.setServerPort(cursor.getInt(cursor
					.getColumnIndex(DBConstants.SERVER_PORT)));
		} else {
			DBdata = null;
		}
		if (cursor != null)
			cursor.close();

		return DBdata;
	}

	// Get a single item by RXId
	public DBContactModel getById(String rxId) throws SQLException {

		// Walks every row and compares IDs in Java, so the cost grows with the table size; the
		// first row whose ID equals rxId, ignoring case, wins.
		Cursor cursor = getAll();
		DBContactModel DBdata = new DBContactModel();

		if (cursor != null) {
			// An empty table returns null.
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}
			do {
				if (cursor.getString(cursor.getColumnIndex(DBConstants.ID)).equalsIgnoreCase(rxId)) {
					// getInt reads the row key as an int, which is then widened to the model's
					// long.
					DBdata.setId(cursor.getInt(cursor.getColumnIndex(DBConstants._ID)));
					DBdata.setName(cursor.getString(cursor.getColumnIndex(DBConstants.NAME)));
					DBdata.setRxId(cursor.getString(cursor.getColumnIndex(DBConstants.ID)));
					DBdata.setRxPw(cursor.getString(cursor.getColumnIndex(DBConstants.PASSWORD)));
					DBdata.setChannels(cursor.getInt(cursor.getColumnIndex(DBConstants.CHANNELS)));
					DBdata.setPhoneName(cursor.getString(cursor.getColumnIndex(DBConstants.PHONENAME)));
					DBdata.setPushSetting(cursor.getInt(cursor.getColumnIndex(DBConstants.PUSH_SETTING)));
					DBdata.setServerAddress(cursor.getString(cursor.getColumnIndex(DBConstants.SERVER_ADDRESS)));
					DBdata.setServerPort(cursor.getInt(cursor.getColumnIndex(DBConstants.SERVER_PORT)));
					cursor.close();
					return DBdata;
				}
			} while (cursor.moveToNext());
			cursor.close();
			return null;
		}

		return null;
	}


	
	// Delete an item
	public int delete(long rowId){
		// Returns the number of rows removed, which is 0 when no row has that id.
		return _db.delete(DBConstants.TABLE_NAME, DBConstants._ID + "=" + rowId, null);
	}
		
	
	// Update an item
	public int update( DBContactModel DBData ){
		// Overwrites every column, push setting included, of the row whose key equals the model's
		// id; a model that never had setId called targets key 0.
		ContentValues cv = new ContentValues();
		cv.put(DBConstants.NAME,DBData.getName());
		cv.put(DBConstants.ID,DBData.getRxId());
		cv.put(DBConstants.PASSWORD,DBData.getRxPw());
		cv.put(DBConstants.CHANNELS,DBData.getChannels());
		cv.put(DBConstants.PHONENAME,DBData.getPhoneName());
		cv.put(DBConstants.PUSH_SETTING,DBData.getPushSetting());
		cv.put(DBConstants.SERVER_ADDRESS,DBData.getServerAddress());
		cv.put(DBConstants.SERVER_PORT,DBData.getServerPort());
		return _db.update(DBConstants.TABLE_NAME, cv, DBConstants._ID + "=" + DBData.getId(), null);
	}
	
	// Update an item Name, ID, Password
	public int update(long rowId, String Name, String RxId, String Password){
		// Changes only name, ID and password; unlike update(DBContactModel), RxId is stored as
		// given, spaces included.
		ContentValues cv = new ContentValues();
		cv.put( DBConstants.NAME, Name );
		cv.put( DBConstants.ID, RxId );
		cv.put( DBConstants.PASSWORD, Password );
		return _db.update(DBConstants.TABLE_NAME, cv, DBConstants._ID + "=" + rowId, null);
	}

	/**
	 * Changes only the phone name and push setting of the row.
	 */
	public int update(long rowId, String phoneName, int pushSetting){
		ContentValues cv = new ContentValues();
		cv.put( DBConstants.PHONENAME, phoneName );
		cv.put( DBConstants.PUSH_SETTING, pushSetting );
		return _db.update(DBConstants.TABLE_NAME, cv, DBConstants._ID + "=" + rowId, null);
	}

	/**
	 * Changes only the server address and port of the row.
	 */
	public int updateServerInfo(long rowId, String serverAddress, int serverPort){
		ContentValues cv = new ContentValues();
		cv.put( DBConstants.SERVER_ADDRESS, serverAddress );
		cv.put( DBConstants.SERVER_PORT, serverPort );
		return _db.update(DBConstants.TABLE_NAME, cv, DBConstants._ID + "=" + rowId, null);
	}

	// Update an item channel
	public int update( long rowId , int Channels){
		// Channels is the nibble mask, e.g. 0x0011 for CH 1 and CH 2.
		ContentValues cv = new ContentValues();
		cv.put( DBConstants.CHANNELS, Channels );
		return _db.update(DBConstants.TABLE_NAME, cv, DBConstants._ID + "=" + rowId, null);

	}
}
