/*
 * Wraps one SQLite database, opened through a nested SQLiteOpenHelper and held in static fields,
 * so every caller of getInstance shares the same connection. getInstance must run first, because
 * its first call builds the object whose constructor opens the writable database. Other methods
 * either run statements (single, split on a separator, or with bind arguments) or read results as
 * a cursor, a row map, a first-column list or a single value. Most of them log and swallow
 * exceptions and return false, null or an empty string instead of throwing. The Ykode variants
 * also leave the last error as an HTML fragment in YkodeError.
 */
package com.priletia.VMSTeacherApp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class VMS3DB {

	/**
	 * Static, so it outlives any one VMS3DB object; every query method reads this field rather
	 * than taking a database argument.
	 */
	private static SQLiteDatabase databaseObj=null;
	private static DbHelper dbHelperObj=null;
	private static VMS3DB vms3DbSingleTonObj=null;
	private static final String DBName="teacherdb.sql";
	private static Context context;
	/**
	 * Cleared at the start of each Ykode method and set only when that method catches an
	 * exception, so it is non-empty exactly when the most recent Ykode call failed.
	 */
	public String YkodeError="";

	/**
	 * Opens the database only when the helper or the connection is still missing; any exception is
	 * logged, not thrown, so getInstance still returns an object.
	 */
	private VMS3DB(Context ContextObj){
		//open database
		try{
			if (dbHelperObj==null || databaseObj==null){
				databaseObj=Dbopen(ContextObj);}
		}catch(Exception e){
			Logger.log("Error in VMS3DB"+e.toString(),true);
		}

	}

	/**
	 * The Context is used only on the first call; later calls return the existing object and
	 * ignore their argument.
	 */
	public static VMS3DB getInstance(Context ContextObj) {
		//create the singleton on first use, which opens the db
		if(vms3DbSingleTonObj==null){
			vms3DbSingleTonObj = new VMS3DB(ContextObj);
		}
		return vms3DbSingleTonObj;
	}

	/**
	 * getWritableDatabase is what makes the helper run onCreate or onUpgrade on first open; only
	 * StringIndexOutOfBoundsException is caught here, and other exceptions reach the constructor's
	 * catch.
	 */
	private SQLiteDatabase Dbopen(Context ContextObj) throws SQLException {
		dbHelperObj = new DbHelper(ContextObj);
		try{
			databaseObj = dbHelperObj.getWritableDatabase();
		}catch (java.lang.StringIndexOutOfBoundsException e) {
			Logger.log("Error in dpopen"+e.toString(),true);
		}
		return databaseObj;
	}

	/**
	 * Closes the connection through the helper, but the static fields and the singleton are not
	 * reset.
	 */
	public void Dbclose() {
		dbHelperObj.close();
	}


	/**
	 * contains() tests splitStr literally while String.split treats it as a regular expression, so
	 * a separator with regex characters can test true and still split differently. Example:
	 * "CREATE ...;INSERT ...;" with ";" gives two pieces, each executed. Pieces whose IsNull form
	 * is one character or shorter are skipped. There is no transaction, so if the second statement
	 * fails the first stays applied and the method returns false.
	 */
	public boolean ExecuteMultipleQuery(String sql,String splitStr) {
		String[] sqlarr;
		try {
			//make sure its not  empty
			if (PubFun.IsNull(sql).length() < 1)
				return true;
			if (sql.contains(splitStr)) {
				sqlarr = sql.split(splitStr);
				for (String si : sqlarr) {
					if (PubFun.IsNull(si).length() > 1) {
						databaseObj.execSQL(si);
					}
				}
			} else {
				databaseObj.execSQL(sql);
			}
		} catch (Exception e) {
			Logger.log("error in Executemultiplequery" + e.toString(), true);
			return false;
		}
		return true;
	}

	/**
	 * Both sides are upper-cased, so "images" matches a table created as "IMAGES". It is static
	 * and takes the database explicitly, so the helper can call it during onUpgrade before the
	 * shared field is set.
	 */
	public static boolean isTableExists(String tableName, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where  UPPER(tbl_name) = ?" , new String[]{tableName.toUpperCase()});
		if(cursor!=null) {
			if(cursor.getCount()>0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}

		return false;
	}
	/**
	 * An empty query counts as success and runs nothing.
	 */
	public boolean ExecuteQuery(String sqlQuery) {
		try {
			//to avoid empty query................
			if (PubFun.IsNull(sqlQuery).length() < 1)
				return true;

				databaseObj.execSQL(sqlQuery);
		} catch (Exception e) {
			Logger.Console("Error in ExecuteQuery"+e.toString());
			return false;
		}
		return true;
	}

	// the values go in as bind arguments
	public boolean ExecuteQuery(String sqlQuery, Object[] bindArgs) {
		// Unlike the single-argument overload, there is no empty-query check here.
		try {
			databaseObj.execSQL(sqlQuery, bindArgs);
		} catch (Exception e) {
			Logger.Console("Error in ExecuteQuery"+e.toString());
			return false;
		}
		return true;
	}


	/**
	 * The returned cursor is already on its first row, and the caller must close it. Null means an
	 * empty query, no rows or an error, and these cases cannot be told apart.
	 */
	public Cursor FireQuery(String sqlQuery) {
		Cursor CursorObj;
		if (PubFun.IsNull(sqlQuery).length() < 1)
			return null;
		try {
			CursorObj = databaseObj.rawQuery(sqlQuery, null);
			if (CursorObj == null) {
				return null;
			}
			if(CursorObj.moveToFirst()){
				return CursorObj;
			}
			if(CursorObj!=null) CursorObj.close();
			return null;
		} catch (Exception e) {
			Logger.log("Firequery Error "+e.toString()+sqlQuery.toString(),true);
			return null;
		}
	}


	/**
	 * Reads only the first row; keys are upper-cased column names, and values go through
	 * PubFun.isNULL with "-1" as the second argument. It returns null when there is no row or on
	 * error, never an empty table.
	 */
	public Hashtable<String, String> GetRowData(String sqlQuery) {
		Cursor CursorObj;
		Hashtable<String, String> rowHash = new Hashtable<String, String>();

		try {
			CursorObj = databaseObj.rawQuery(sqlQuery, null);
			if (CursorObj != null&&CursorObj.moveToFirst()) {
				int colCount=CursorObj.getColumnCount();
				for(int i=0;i< colCount;i++){
					rowHash.put(PubFun.isNULL(CursorObj.getColumnName(i), "").toUpperCase(),
							PubFun.isNULL(CursorObj.getString(i), "-1"));
				}
				CursorObj.close();
			}else { if (CursorObj != null) CursorObj.close(); return null; }
		} catch (Exception e) {
			Logger.log("Error in GetData "+e.toString()+sqlQuery.toString(),true);
			return null;
		}

		return rowHash;
	}

	/**
	 * Reads whatever row the caller's cursor is on; it neither moves nor closes the cursor. Values
	 * use "" as the isNULL second argument, not "-1".
	 */
	public Hashtable<String, String> GetRowData(Cursor CursorObj) {
		Hashtable<String, String> rowHash = new Hashtable<String, String>();
		if(CursorObj == null) return  null;
		try {
				int colCount=CursorObj.getColumnCount();
				for(int i=0;i< colCount;i++){
					rowHash.put(CursorObj.getColumnName(i).toUpperCase(),
							PubFun.isNULL(CursorObj.getString(i), ""));
				}
		} catch (Exception e) {
			Logger.log("Error in GetData-CursorObj "+e.toString(),true);
			return null;
		}

		return rowHash;
	}

	/**
	 * There is no try block here, so a cursor exception reaches the caller; a null cursor gives an
	 * empty map.
	 */
	public Map<String, String> GetRowArrayList(Cursor CursorObj) {
		Map<String, String> rowHash = new HashMap<String, String>();
		if(CursorObj == null) return  rowHash;

			int colCount=CursorObj.getColumnCount();
				for(int i=0;i< colCount;i++){
					rowHash.put(PubFun.isNULL(CursorObj.getColumnName(i), "").toUpperCase(),
							PubFun.isNULL(CursorObj.getString(i), ""));
				}

		return rowHash;
	}
	/**
	 * Collects column 0 of every row in order. Since at least one row is added whenever
	 * moveToFirst succeeds, the result is either null (no rows or error) or non-empty.
	 */
	public ArrayList<String> GetArrayList(String sql) {
		Cursor CursorObj;
		ArrayList<String> rowHash = new ArrayList<String>();

		try {
			CursorObj = databaseObj.rawQuery(sql, null);
			if (CursorObj != null&&CursorObj.moveToFirst()) {
					do{
						rowHash.add(PubFun.IsNull(CursorObj.getString(0)));
				    }while(CursorObj.moveToNext());
				CursorObj.close();
			}else { if (CursorObj != null) CursorObj.close(); return null; }
		} catch (Exception e) {
			Logger.log("Error in GetArrayList "+e.toString()+sql.toString(),true);
			return null;
		}

		return rowHash;
	}

	/**
	 * Returns column 0 of the first row. "" comes back both for no row and for an error, so the
	 * caller cannot tell them from an empty value.
	 */
	public String GetColValue(String sql){
		Cursor CursorObj;
		String ColStr ="";
		try {
			CursorObj = databaseObj.rawQuery(sql, null);
			if(CursorObj !=null){
				if(CursorObj.moveToFirst()) ColStr = PubFun.isNULL(CursorObj.getString(0),"");
				CursorObj.close();
			}
		}catch(Exception e){
			Logger.log("Error in GetColValue:: "+e.toString() +sql.toString(),true);
		}
		return ColStr;
	}

	/**
	 * Splits only when "##" occurs after index 0. For "##DROP ..." indexOf is 0, so the whole
	 * string, separator included, goes to execSQL. Pieces are not trimmed or skipped, and the
	 * first failure stops the loop.
	 */
	public boolean YkodeExecuteMultipleQuery(String sql) {
		String[] sqlarr;
		try {
			  YkodeError="";
			  if(sql.indexOf("##") > 0){
			  		sqlarr = sql.split("##");
			  	  	for (String si:sqlarr){
			  	  		databaseObj.execSQL(si);
			  	  	}
			  }else{
			  	  	databaseObj.execSQL(sql);
			  }
		} catch (Exception e) {
			Logger.log("error in Executemultiplequery" + e.toString(),true);
			YkodeError = "<div class='ykodeerror'>" +  e.toString() + "</div>";
			return false;
		}
		return true;
	}

	/**
	 * No empty-query check, so an empty string reaches execSQL and any exception ends up in
	 * YkodeError.
	 */
	public boolean YkodeExecuteQuery(String sqlQuery) {
		try {
			YkodeError="";
				databaseObj.execSQL(sqlQuery);
		} catch (Exception e) {
			Logger.Console("Error in ExecuteQuery"+e.toString()+sqlQuery);
			YkodeError = "<div class='ykodeerror'>" +  e.toString() + "</div>";
			return false;
		}
		return true;
	}


	/**
	 * Null is returned both for no rows and for an error; YkodeError, non-empty only on error,
	 * tells the two apart.
	 */
	public Cursor YkodeFireQuery(String sqlQuery) {
		Cursor CursorObj=null;
		YkodeError="";
		try {
			CursorObj = databaseObj.rawQuery(sqlQuery, null);
			if (CursorObj != null && !CursorObj.moveToFirst()) {
				CursorObj.close();
				CursorObj = null;
			}
		} catch (Exception e) {
			Logger.log("Firequery Error "+e.toString(),true);
			YkodeError = "<div class='ykodeerror'>Error " +  e.toString() + "</div>";
		}
		return CursorObj;

	}

	/**
	 * Joins the first row's columns with no separator, e.g. columns "7" and "A" give "7A". An
	 * error or no row gives "".
	 */
	public String GetRowCSV(String sqlQuery) {
		Cursor CursorObj;
		String rowcsv="";
		try {
			CursorObj = databaseObj.rawQuery(sqlQuery, null);
			if (CursorObj != null&&CursorObj.moveToFirst()) {
				int colCount=CursorObj.getColumnCount();
				rowcsv="";
				for(int i=0;i< colCount;i++){

					rowcsv+= PubFun.isNULL(CursorObj.getString(i), "");
				}
				CursorObj.close();
			}
		} catch (Exception e) {
			Logger.log("Error in GetData "+e.toString()+sqlQuery.toString(),true);
		}

		return rowcsv;
	}


	/**
	 * With version fixed at 1, the framework has no older version to upgrade from, so onUpgrade
	 * runs here only when onCreate calls it.
	 */
	private static class DbHelper extends SQLiteOpenHelper {
		Context DbContext;
		public DbHelper(Context context) {
			super(context, DBName, null, 1);
			this.DbContext = context;
		}


		/**
		 * Runs the schema script, then onUpgrade(db, 1, 2). That drops every table and, because
		 * IMAGES is then gone, runs the same script a second time.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			//Load the schema script from the raw resources and
			//execute it as SQL commands
			this.ExecuteScript( PubFun.GetRawFileInString(R.raw.teacherdb,DbContext),db);

			//Upgrade schema
			onUpgrade(db, 1, 2);
		}

		/**
		 * Case 1 has no break and falls into case 2, so version 1 drops all tables and rebuilds
		 * from the script. Version 3 and others do nothing, and newVersion is ignored.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try{
				switch (oldVersion) {
					case  1:
						dropAllTable(db);
					case  2:
						if(isTableExists("IMAGES",db)){
							dropAllTable(db);
							this.ExecuteScript( PubFun.GetRawFileInString(R.raw.teacherdb,DbContext),db);
						}else{
							this.ExecuteScript( PubFun.GetRawFileInString(R.raw.teacherdb,DbContext),db);
						}
						break;
					case  3:
						break;
					default:
						break;
				}
			}catch (Exception e) {
				Logger.log("error inonUpgrade [VMS3Db]"+e.toString(),true);
			}
		}
		/**
		 * The parameter shadows the static databaseObj on purpose: during onCreate the shared
		 * field is not set yet, so statements must run on the db the framework passes. Callers
		 * here ignore the false returned on failure.
		 */
		private boolean ExecuteScript(String sql,SQLiteDatabase databaseObj) {
			String[] sqlarr=null;
			try {
				if(sql.contains("@@")){
					sqlarr = sql.split("@@");
					for (String si : sqlarr) {
						databaseObj.execSQL(si);
					}
				}else{
					databaseObj.execSQL(sql);
				}

			} catch (Exception e) {
				Logger.log("error in Executemultiplequery" + e.toString(),true);
				return false;
			}
			return true;
		}

		/**
		 * android_metadata and sqlite_sequence are excluded because SQLite will not drop its
		 * internal sqlite_sequence table. A failing DROP ends the loop, since a single try covers
		 * all of it.
		 */
		private void dropAllTable(SQLiteDatabase db){
			try{
				String sql = "SELECT name FROM sqlite_master WHERE type = 'table' " +
						"AND name != 'android_metadata' AND name != 'sqlite_sequence'";
				Cursor c = db.rawQuery(sql, null);
				if (c.moveToFirst()) {
					while ( !c.isAfterLast() ) {
						db.execSQL("DROP TABLE " + c.getString(c.getColumnIndex("name")));
						c.moveToNext();
					}
				}
				c.close();
			}catch (Exception e){
				Logger.Console("error in dropAllTable"+e.toString());
			}
		}

	}

}
