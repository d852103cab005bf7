/*
 * Stores devices and string key-value properties in a local SQLite database with two tables. Every
 * method gets its handle from getDatabase, which reuses a cached writable database or reopens it
 * once it has been closed. Most methods call close after running their statement, so the next call
 * opens the database again. Device rows are read by column position, so the positions used in the
 * read methods must follow the column order of DeviceTable.
 */
package com.ixnora.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixnora.vetremote.entity.Device;

import java.util.ArrayList;
import java.util.List;

public class DbHelper  extends SQLiteOpenHelper {

	private static final String databaseName="DataBase.db";

	/**
	 * Any change to this number runs onUpgrade, which drops the stored tables and recreates them.
	 */
	private static final int version =2;
	private SQLiteDatabase database;
	
	public DbHelper(Context context) {
		super(context, databaseName, null, version);
	 
	}
	
 
	@Override
	public void onCreate(SQLiteDatabase d) {
		String sqlstatement = "CREATE TABLE IF NOT EXISTS DeviceTable (" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"modle INTEGER," +
					"temp INTEGER," +
					"wind INTEGER," +
					"timerHour INTEGER," +
					"timerMinute INTEGER," +
					"timerSecond INTEGER," +
					"alermHour INTEGER," +
					"alermMinute INTEGER," +
					"alermStatus INTEGER," +
					"isQuiet INTEGER," +
					"customtemp INTEGER" +
					")";

		d.execSQL(sqlstatement);
		sqlstatement = "CREATE TABLE IF NOT EXISTS SystemProperties" +
				" (id INTEGER PRIMARY KEY AUTOINCREMENT," + 
	            "property varchar(255) UNIQUE," + 
	            "value varchar(255))";
		d.execSQL(sqlstatement);	
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	    // An upgrade keeps no data: both tables are dropped, along with Activity3DataTable if it
	    // exists, and onCreate builds empty ones.
	    String drop_program_sqlStatement = "DROP TABLE IF EXISTS DeviceTable";
	    String drop_sysProperties_sqlStatement = "DROP TABLE IF EXISTS SystemProperties";
	    String drop_Activity3Data_sqlStatement = "DROP TABLE IF EXISTS Activity3DataTable";
	    db.execSQL(drop_program_sqlStatement);
	    db.execSQL(drop_sysProperties_sqlStatement);
	    db.execSQL(drop_Activity3Data_sqlStatement);
	    onCreate(db);
	}
	public SQLiteDatabase  getDatabase()
	{
		// The cached handle is replaced after close, because a closed database reports isOpen as
		// false.
		if(database==null||!database.isOpen())
			database = getWritableDatabase();
		
		return database;
	}
	

	@Override
	public void close() {
		// Closes both the helper's own database and the cached handle, so the next getDatabase
		// call opens a fresh one.
		super.close();
		database.close();
	}

	private void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}
	
	public int getMaxDeviceId() {
		int maxId = 0;
		SQLiteDatabase db = getDatabase();
		// An aggregate with no GROUP BY returns exactly one row even on an empty table, and its
		// value is NULL there.
		Cursor cursor = db.rawQuery("SELECT MAX(id) FROM DeviceTable", null);
		if (cursor.moveToNext() && cursor.getCount() > 0) {
			maxId = cursor.getInt(0);
		}
		close();
		closeCursor(cursor);
		return maxId;
	}
	public void delDevice(int id) {
		SQLiteDatabase db = getDatabase();
		String table = "DeviceTable";
		String whereClause = "id=?";
		String[] whereArgs = { String.valueOf(id) };
		db.delete(table, whereClause, whereArgs);
		close();
	}
	public void saveDevice(Device device) {
		// A negative id means the device is new, so it gets one more than the current maximum;
		// with ids 1, 2 and 5 stored, it gets 6. getMaxDeviceId closes the database, and
		// getDatabase below reopens it.
		if (device.id < 0) {
			device.id = getMaxDeviceId() + 1;
		}
		// With id as the primary key, INSERT OR REPLACE overwrites the whole existing row whenever
		// the id is already stored.
		String sqlstatement = "INSERT OR REPLACE INTO DeviceTable ("
				+ "id,"
				+ "modle," 
				+ "temp," 
				+ "wind," 
				+ "timerHour," 
				+ "timerMinute,"
				+ "timerSecond," 
				+ "alermHour," 
				+ "alermMinute," 
				+ "alermStatus," 
				+ "isQuiet," 
				+ "customtemp"
				+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
		SQLiteDatabase db = getDatabase();
		// The order of these values must match the column list above, one value for each of the
		// twelve placeholders.
		Object[] bindArgs = new Object[] { device.id,
				device.modle, 
				device.temp, 
				device.wind, 
				device.timerHour, 
				device.timerMinute, 
				device.timerSecond, 
				device.alermHour, 
				device.alermMinute, 
				device.alermStatus,
				device.isQuiet,
				device.customtemp};
		db.execSQL(sqlstatement, bindArgs);
		close();
	}
	public List<Device> getDevices() {
		List<Device> list = new ArrayList<Device>();
		String table = "DeviceTable";
		// The index given to each getInt call below is this array's position, not the table's.
		String[] columns = { "id", "modle", "temp", "wind", "timerHour", "timerMinute",
				"timerSecond", "alermHour", "alermMinute", "alermStatus","isQuiet","customtemp" };
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db
				.query(table, columns, null, null, null, null, null);
		Device temp = null;
		// With no rows, the loop never runs and an empty list is returned.
		while (cursor.moveToNext()) {
			temp = new Device();
			temp.id = cursor.getInt(0);
			temp.modle= cursor.getInt(1);
			temp.temp= cursor.getInt(2);
			temp.wind= cursor.getInt(3);
			temp.timerHour= cursor.getInt(4);
			temp.timerMinute= cursor.getInt(5);
			temp.timerSecond= cursor.getInt(6);
			temp.alermHour= cursor.getInt(7);
			temp.alermMinute= cursor.getInt(8);
			temp.alermStatus= cursor.getInt(9);
			temp.isQuiet= cursor.getInt(10);
			temp.customtemp= cursor.getInt(11);
			list.add(temp);
		}
		close();
		closeCursor(cursor);
		return list;
	}
	
	public Device findDevice(int id) {
		SQLiteDatabase localDatabase = getDatabase();
		// Reads columns by position from select *, which relies on the CREATE TABLE column order.
		String str = "select *  from DeviceTable where id = " + id;
		Cursor localCursor = localDatabase.rawQuery(str, null);
		// When no row matches, a default Device whose id is -1 is returned rather than null.
		Device device=new Device();
		device.id = -1;
		if(localCursor.getCount()>0){
			// id is the primary key, so the cursor holds at most one row and moving once reaches
			// it.
			localCursor.moveToNext();
			device.id = localCursor.getInt(0);
			device.modle= localCursor.getInt(1);
			device.temp= localCursor.getInt(2);
			device.wind= localCursor.getInt(3);
			device.timerHour= localCursor.getInt(4);
			device.timerMinute= localCursor.getInt(5);
			device.timerSecond= localCursor.getInt(6);
			device.alermHour= localCursor.getInt(7);
			device.alermMinute= localCursor.getInt(8);
			device.alermStatus= localCursor.getInt(9);
			device.isQuiet= localCursor.getInt(10);
			device.customtemp= localCursor.getInt(11);
		}
		close();
		closeCursor(localCursor);
		return device;
	}
	
	public void saveSystemProperty(String property, String value)
	{  
		SQLiteDatabase database = getDatabase();
		// property is UNIQUE, so saving an existing name replaces its row, which updates the
		// stored value.
		String statement= "INSERT OR REPLACE INTO SystemProperties" +  
		        "(property, value) VALUES (?,?)";  
		String[] bindArgs = new String[] {property, value};  
		database.execSQL(statement, bindArgs);
		close();
	}
	
	public String getSystemProperty(String property)
	{
		SQLiteDatabase db = getDatabase();
		String table = "SystemProperties";
		String[] columns = { "value" };
		String selection = "property=?";
		String[] selectionArgs = { property };
		Cursor cursor = db
				.query(table, columns, selection, selectionArgs, null, null, null);
		// Returns null when the property was never saved.
		String value = null;
		// UNIQUE on property means at most one row matches, so only the first row is read.
		if (cursor.moveToNext()) {
			value = cursor.getString(0);
		}
		closeCursor(cursor);
		return value;
	}
}
