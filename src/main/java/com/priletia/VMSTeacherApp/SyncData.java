/*
 * Keeps a local VMS3DB database and a web service in step through VolleyWebService, in both
 * directions. An upload sends each row picked by a fetch query, along with profile credentials. A
 * download sends one request for each row of an id query. Both hand the shared CallBackObj a
 * metadata map whose TYPE entry sends the response to OnSuccess_Upload or OnSuccess_Download.
 * Downloaded JSON rows become SQL by filling %key% placeholders and are run with
 * ExecuteMultipleQuery. The BRANCH and FILE tables also start image or file downloads, and their
 * callbacks write the saved local path back into the same table.
 */
package com.priletia.VMSTeacherApp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncData {
	protected Context SyncDataContext = null;
	protected VMS3DB SyncDataDb = null;
	/**
	 * Maps an upper-cased sync id or file code to an epoch-millisecond expiry; while now is before
	 * it, new requests for that code return at once, e.g. an entry of 1000 with a clock of 900
	 * skips the call.
	 */
	protected HashMap<String, Long> SyncProcessingList = new HashMap<String, Long>();
	String priviousId = "";
	String CurrentId = "";

	/**
	 * Takes the database singleton for the given context, so every SyncData instance shares one
	 * database object.
	 */
	SyncData(Context context) {
		SyncDataContext = context;
		SyncDataDb = VMS3DB.getInstance(SyncDataContext);
	}

	/**
	 * For each row of fetchQuery, builds a request from the row's columns plus PAGE, TEACHERID,
	 * KEY and VER, and puts TYPE, QUERY, ID and SYNCID into addVal. The caller must supply
	 * TABLENAME and IDCOLNAME in addVal if OnSuccess_Upload is to use them.
	 */
	public void UploadDataToServer(String idCol, String tableName,
			String fetchQuery, String updateQuery, String webPage,
			String syncId, Map<String, String> addVal,boolean hasLinkedImages) {
		// An empty syncId becomes "Unknown", so the throttle key and the SYNCID sent back are
		// never empty.
		if (syncId.length() < 1)
			syncId = "Unknown";
		if ((SyncProcessingList.containsKey(syncId
				.toUpperCase()))
				&& (SyncProcessingList.get(syncId.toUpperCase()) > System
						.currentTimeMillis()))
			return;
		Map<String, String> mapValues = new HashMap<String, String>();
		try {
			Cursor dbCursorData = SyncDataDb
					.FireQuery(fetchQuery);
			String recordId;
			// With no rows to send, the uploadedtoserver broadcast still goes out so listeners see
			// the upload as done; the application context stands in when this instance has none.
			if (dbCursorData == null) {
				if (SyncDataContext == null)
					SyncDataContext = PubVar.AppSettings.AppContext;
				SyncDataContext.sendBroadcast(new Intent(
						"android.intent.action.uploadedtoserver"));
				return;
			}
			do {
				if (dbCursorData == null)
					break;
				// The profile is checked again for every row; a failed lookup logs and skips only
				// that row, and the loop goes on.
				if (PubVar.Profile.GetProfileInfo(SyncDataContext)) {
					mapValues = SyncDataDb.GetRowArrayList(dbCursorData);
					// The row's ID column, or "0" when absent, travels to the callback as ID.
					recordId = PubFun.isNULL(dbCursorData, "ID", "0");
					mapValues.put("PAGE", webPage);
					mapValues.put("TEACHERID",
							String.valueOf(PubVar.Profile.TeacherId));
					mapValues.put("KEY", PubVar.Profile.AuthKey);
					mapValues.put("VER", PubVar.AppSettings.AppVerNo);
					addVal.put("TYPE", "UPLOAD");
					addVal.put("QUERY", updateQuery);
					addVal.put("ID", recordId);
					addVal.put("SYNCID", syncId);
					VolleyWebService.getInstance(SyncDataContext)
							.FutureWebService(mapValues, addVal, webPage,
									SyncDataContext, CallBackObj);
				} else {
					Logger.log("Profile not found error ", true);
				}
			} while (dbCursorData.moveToNext());
			dbCursorData.close();
		} catch (Exception e) {
			Logger.log("error in SyncDataToServer [MasterService]", true);
		}
	}

	private boolean checkId(String value) {
		try {
			CurrentId = value;
			boolean StringMatch = priviousId.equalsIgnoreCase(CurrentId);
			if (StringMatch == true) {
				priviousId = CurrentId;
				return true;
			} else {
				priviousId = CurrentId;
				return false;
			}
		} catch (Exception e) {
			Logger.log("error in checkId" + e.toString(), true);
			return false;
		}
	}

	/**
	 * Requests server data for one table, one request per row of the id query. The throttle entry
	 * set below is removed when CallBackObj gets a response for the same filecode. A repeat call
	 * is therefore blocked until that response arrives or five minutes pass.
	 */
	public void DownLoadDataFromServer(String tableName, String filecode,
			String insertQuery, String updateQuery, String idCol,
			String fetchQuery, String SyncId) {
		if ((SyncProcessingList.containsKey(filecode
				.toUpperCase()))
				&& (SyncProcessingList.get(filecode.toUpperCase()) > System
						.currentTimeMillis()))
			return;
		// block repeated requests for this code for five minutes
		SyncProcessingList.put(filecode.toUpperCase(),
				System.currentTimeMillis() + 300000);
		// Carries the table name, id column and insert/update templates to OnSuccess_Download,
		// which decides per record which template to run.
		Map<String, String> addvalueswithdownload = new HashMap<String, String>();
		try {
			addvalueswithdownload.put("TYPE", "DOWNLOAD");
			addvalueswithdownload.put("IDCOLNAME", idCol);
			addvalueswithdownload.put("INSERTQUERY", insertQuery);
			addvalueswithdownload.put("UPDATEQUERY", updateQuery);
			addvalueswithdownload.put("TABLENAME", tableName);
			addvalueswithdownload.put("SYNCID", SyncId);
			Map<String, String> keyvalues = new HashMap<String, String>();
			// A fetch query longer than one character gets its profile placeholders filled.
			// Otherwise a max-id query is built, e.g. idCol STUDENTID and table STUDENT give
			// "Select max(STUDENTID) as ID from STUDENT". With no id column, "Select 'a' " yields
			// one row, so a single request goes out.
			if (fetchQuery.length() > 1)
				fetchQuery = fetchQuery.length() > 1 ? ParseQuery(fetchQuery)
						: fetchQuery;
			else
				fetchQuery = idCol.length() > 1 ? "Select max(" + idCol
						+ ") as ID from " + tableName : "Select 'a' ";
			Cursor dbCursor = SyncDataDb
					.FireQuery(fetchQuery);
			if (dbCursor != null) {
				do {
					if (dbCursor == null)
						break;
					Map<String, String> values = SyncDataDb
							.GetRowArrayList(dbCursor);
					// An ID that is empty or the text null, as max() over an empty table can give,
					// is sent as 0.
					if ((values.containsKey("ID"))
							&& (values.get("ID").length() < 1 || values
									.get("ID").equalsIgnoreCase("null")))
						values.put("ID", "0");
					values.put("TEACHERID",
							String.valueOf(PubVar.Profile.TeacherId));
					values.put("BRANCHID",
							PubVar.Profile.BranchID);
					values.put("KEY", PubVar.Profile.AuthKey);
					// VER here is the package versionCode, not the AppVerNo setting that uploads
					// send.
					values.put(
							"VER",
							String.valueOf(SyncDataContext
									.getPackageManager()
									.getPackageInfo(
											SyncDataContext.getPackageName(), 0).versionCode));
					values.put("GCMID", PubVar.Profile.GcmID);
					values.put("apptype", "teacher");

					VolleyWebService.getInstance(SyncDataContext)
							.FutureWebService(values, addvalueswithdownload,
									filecode, SyncDataContext, CallBackObj);
				} while (dbCursor.moveToNext());
				dbCursor.close();
			} else {
				// The callback gets success 0, so nothing is dispatched, but the throttle entry
				// for filecode is still cleared.
				CallBackObj.FuncWebServiceCalBack(filecode,
						"NO Record Found For Table " + tableName, 0,
						addvalueswithdownload);
			}

		} catch (Exception e) {
			Logger.log("[ProcessTable MasterService] " + tableName
					+ e.toString(), true);

		}
	}

	/**
	 * Fills the case-insensitive %teacherid%, %branchid% and %authkey% placeholders from the
	 * current profile.
	 */
	private String ParseQuery(String Query) {
		return Query
				.replaceAll("(?i)%teacherid%",
						String.valueOf(PubVar.Profile.TeacherId))
				.replaceAll("(?i)%branchid%",
						PubVar.Profile.BranchID)
				.replaceAll("(?i)%authkey%", PubVar.Profile.AuthKey);
	}

	/**
	 * A response is dispatched only when success is nonzero, the message is non-empty, TYPE is
	 * present and the lowercased message contains "success". Clearing the throttle entry and
	 * running UPDATESYNCQUERY happen whatever the outcome.
	 */
	private VolleyWebService.VolleyWebServiceCallBack CallBackObj = new VolleyWebService.VolleyWebServiceCallBack() {

		public void FuncWebServiceCalBack(String filecode, String msg,
				int success, Map<String, String> additional) {
			if (success != 0 && msg.length() >= 1) {
				if (additional.containsKey("TYPE")
						&& msg.toLowerCase().contains("success")) {
					if (PubFun.IsNull(additional, "TYPE", "")
							.equalsIgnoreCase("UPLOAD")) {
						OnSuccess_Upload(msg, additional);
						Intent intent = new Intent(
								"android.intent.action.uploadedtoserver");
						SyncDataContext.sendBroadcast(intent);
					} else if (additional.get("TYPE")
							.equalsIgnoreCase("DOWNLOAD")) {
						OnSuccess_Download(filecode, msg, additional);
					}

				} else {
					Logger.Console("WebServiceError:UnknowType."
							+ filecode + " : " + msg);
				}
			}
			if (SyncProcessingList.containsKey(filecode.toUpperCase()))
				SyncProcessingList.remove(filecode.toUpperCase());
			if (additional.containsKey("UPDATESYNCQUERY")) {
				String Query = additional.get("UPDATESYNCQUERY");
				// %systemtime% becomes the current milliseconds, and the text is split into
				// statements on "##".
				Query = Query.replaceAll("(?i)%systemtime%",
						String.valueOf(PubFun.GetTimeMilliSecond()));
				SyncDataDb.ExecuteMultipleQuery(Query, "##");
			}

		}
	};

	/**
	 * Every top-level key of the JSON response fills its %key% placeholder in QUERY. For example,
	 * {"RECID":"12"} turns "update X set SRV='%recid%'" into "update X set SRV='12'". The id
	 * column's value is then filled again, and the statements are run split on "##". A non-empty
	 * TABLENAME also stamps LASTPROCESSENDTIMEDOWNLOAD in APPMASTERSYNC.
	 */
	public void OnSuccess_Upload(String responseText,
			Map<String, String> addvalues) {

		String tablename = PubFun.IsNull(addvalues, "TABLENAME", "");
		String updateQuery = PubFun.IsNull(addvalues, "QUERY", "");
		String finalupdatequery;
		String idCol = PubFun.IsNull(addvalues, "IDCOLNAME", "");
		String id = "";
		VMS3DB database;
		try {
			JSONObject jsonobject = PubFun.GetJsonObject(responseText);
			boolean processResult = false;
			if (jsonobject != null) {
				database = VMS3DB.getInstance(SyncDataContext);
				Iterator<String> response = jsonobject.keys();
				String key;
				String value;
				while (response.hasNext()) {
					key = response.next();
					value = jsonobject.getString(key);
					// Values go through sqlLiteralReplacement, so quotes stay valid SQL and $ or \
					// are not read as regex group references.
					finalupdatequery = updateQuery.replaceAll("(?i)%" + key
							+ "%", sqlLiteralReplacement(value));
					updateQuery = finalupdatequery;

				}
				id = PubFun.GetJsonStr(jsonobject, idCol);
				if (id.length() > 0) {
					finalupdatequery = updateQuery.replaceAll("(?i)%"
							+ idCol + "%", sqlLiteralReplacement(id));
					updateQuery = finalupdatequery;
				}

				processResult = database.ExecuteMultipleQuery(updateQuery, "##");
			}
			if (tablename.length() > 0) {
				updateQuery ="Update APPMASTERSYNC SET LASTPROCESSENDTIMEDOWNLOAD='"+String.valueOf(System.currentTimeMillis())+"' where lower(TableName) = '"+tablename.toLowerCase()+"'";
				SyncDataDb.ExecuteQuery(updateQuery);
			}

		} catch (Exception e) {
			Logger.log("Error:UploadWs: " + e.toString(), true);
		}

	}

	/**
	 * The "setup" table replaces the profile from the raw message. Other tables go through
	 * ProcessJsonData, and only a positive count starts the table's follow-up work, the
	 * SyncDownloaded broadcast and the LASTPROCESSSTARTTIMEDOWNLOAD stamp. A count of 0 or -1 is
	 * only logged.
	 */
	public void OnSuccess_Download(String filecode, String msg,
			Map<String, String> addvalues) {
		String tablename = PubFun.IsNull(addvalues, "TABLENAME", "");
		String insert = PubFun.IsNull(addvalues, "INSERTQUERY", "");
		String update = PubFun.IsNull(addvalues, "UPDATEQUERY", "");
		String idcol = PubFun.IsNull(addvalues, "IDCOLNAME", "");
		try {
			int processCount;
			if (tablename.equalsIgnoreCase("setup")) {
				PubVar.Profile.SetProfile(msg, false);
			} else {
				 processCount = ProcessJsonData(msg, insert, update, idcol,
							tablename);
				if (processCount > 0) {
					if (tablename.equalsIgnoreCase("APPRESOURCES")) {
						// Leaves the resource processing to whatever consumes
						// MasterServiceCommandStack.
						PubVar.AppSettings.MasterServiceCommandStack.push("APPRESOURCES_PROCESS");
					}else if (tablename.equalsIgnoreCase("BRANCH")) {
						String localPathColumn="BRANCHBANNERLOCALPATH";
						String webPathColumn="BRANCHBANNERWEBPATH";
						// Two passes over BRANCH: banners first, then icons, each filling its own
						// local-path column.
						downloadImages(webPathColumn,localPathColumn,"BRANCH","BRANCHID");
						localPathColumn="BRANCHICONLOCALPATH";
						webPathColumn="BRANCHICONWEBPATH";
						downloadImages(webPathColumn,localPathColumn,"BRANCH","BRANCHID");
					}else if (tablename.equalsIgnoreCase("FILE")) {
						StartThreadDownloadFilesSync();
					}
					Intent cmdIntent = new Intent("android.intent.action.SyncDownloaded").putExtra("android.intent.action.TableUpdated",tablename);
					SyncDataContext.sendBroadcast(cmdIntent);
					if (tablename.length() > 0) {
						update ="Update APPMASTERSYNC SET LASTPROCESSSTARTTIMEDOWNLOAD='"+String.valueOf(System.currentTimeMillis())+"' where lower(TableName) = '"+tablename.toLowerCase()+"'";
						SyncDataDb.ExecuteQuery(update);
					}
				}else {
					Logger.Console("ProcessJson Failed. No Records."+tablename+idcol+insert);
				}
			}
		} catch (Exception e) {
			Logger.log("Download Data FromServerSuccess:Error " + filecode
					+ msg + e.toString(), true);
		}
	}

	/**
	 * Picks rows whose local-path column is shorter than five characters, i.e. not yet downloaded.
	 * For each, it requests the web path into AppHtmlPath with http: rewritten to https:. It also
	 * passes an update statement whose %filepath% the callback fills with the saved file's path.
	 */
	private void downloadImages(String webPathColumn,String localPathColumn, String tablename,String idColumn) {
		try {
			String selectQuery = "Select "+webPathColumn+","+idColumn+" From "+tablename+" where length("+localPathColumn+") <5";
			Cursor cursor = VMS3DB.getInstance(SyncDataContext).FireQuery(selectQuery);
			do {
				if (cursor==null) {
					return;
				}
				String value = PubFun.isNULL(cursor, webPathColumn, "0");
				if (value.contains("http:")) {
					value = value.replaceAll("http:","https:");
				}
				String query = "Update "+tablename+" set "+localPathColumn +"= '%filepath%' where "+idColumn+"= "+ PubFun.isNULL(cursor, idColumn, "0");
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("ID",idColumn);
				parameters.put("UpdateQuery",query);
				VolleyWebService.getInstance(SyncDataContext)
				.ImageWebService(value, parameters, PubVar.AppSettings.AppHtmlPath, SyncDataContext,DownnloadBranchImageCallBack);
			} while (cursor.moveToNext());
			cursor.close();
		} catch (Exception e) {
			Logger.log("Error"+e.toString(), true);
		}
	}

	/**
	 * A FilePath containing "noconnectionerror" or "volley" is error text, not a path, so nothing
	 * is written. The local path stays short and the row is picked up on the next BRANCH sync.
	 */
	VolleyWebService.VolleyFileDownloadCallBack DownnloadBranchImageCallBack = new VolleyWebService.VolleyFileDownloadCallBack() {
		public void CallBack(String Url, String FilePath, int Success, Map<String, String> additional){
			try {
				if (Success == 1) {
					if ((FilePath.toLowerCase().contains("noconnectionerror"))
							|| (FilePath.toLowerCase().contains("volley")))
						return;
					// Uses literal replace, so a saved path with $ or \ is inserted unchanged.
					String query = additional.get("UpdateQuery").replace("%filepath%", FilePath);
					VMS3DB.getInstance(SyncDataContext).ExecuteQuery(query);
				} else {
					Logger.Console("VolleyFileDownloadError: " + Url + " : "
							+ FilePath);
				}
			}catch (Exception e) {
				Logger.log("error in startmaintask" + e.toString(), true);
			}	
		}
	};
	/**
	 * Returns -1 when the response is not JSON or lacks a data array, and 0 when result is not
	 * exactly "success". Otherwise it returns how many records had their statements run
	 * successfully. A record with no id column, table name or update template always uses the
	 * insert template.
	 */
	public int ProcessJsonData(String responeData, String insert,
			String update, String idCol, String tablename) {
		int counter = 0;
		try {
			JSONObject jsonobject = PubFun.GetJsonObject(responeData);
			if (jsonobject == null)
				return -1;
			String result = PubFun.GetJsonStr(jsonobject, "result");
			if (!result.equals("success"))
				return 0;
			JSONArray jarray = PubFun.GetJsonArray(jsonobject, "data");
			if (jarray == null)
				return -1;
			for (int i = 0; i <= jarray.length() - 1; i++) {
				String recordQuery;
				if (((idCol.length() <= 0) || (tablename.length() <= 0) || (update
						.length() <= 0))) {
					recordQuery = insert;
				} else {
					String recordId = PubFun.GetJsonStr(
							jarray.getJSONObject(i), idCol);
					// For example, idCol STUDENTID, table STUDENT and record id 7 give "Select
					// STUDENTID from STUDENT where STUDENTID='7'"; a non-empty answer means the
					// row exists and the update template is used.
					String query = "Select %colname% from %tablename% where %colname%='%idvalue%'"
							.replaceAll("(?i)%colname%", idCol)
							.replaceAll("(?i)%tablename%", tablename)
							.replaceAll("(?i)%idvalue%", sqlLiteralReplacement(recordId));
					String response = SyncDataDb.GetColValue(query);
					if (response.length() > 0) {
						recordQuery = update.replaceAll("(?i)%" + idCol
								+ "%", sqlLiteralReplacement(response));
					} else
						recordQuery = insert;
				}
				String updateQuery = PrepareQuery(jarray.getJSONObject(i),
						recordQuery);
				// The != compares string identity, not text; an empty result from PrepareQuery
				// skips the record without counting it.
				if ((updateQuery.length() > 0)
						&& (updateQuery != recordQuery)) {
					boolean processResult = false;
						String delimiter = "##";
						// These three tables split their statements on "@@"; every other table
						// splits on "##".
						if(tablename.equalsIgnoreCase("TAGNAMES")||tablename.equalsIgnoreCase("APPMASTERSYNC")||tablename.equalsIgnoreCase("APPRESOURCES")){
							delimiter = "@@";
						}
						processResult = SyncDataDb
							.ExecuteMultipleQuery(updateQuery,delimiter);
					if (processResult)
						counter++;
				}
			}
		} catch (Exception e) {
			Logger.log(
					"[MasterService] *ERROR* IN $ProcessJsonData$ :: error = "
							+ responeData + e.toString(), true);
		}
		Logger.Console("ROWS PROCESSED "+tablename+" "+String.valueOf(counter));
		return counter;
	}

	/**
	 * Doubles single quotes for an SQL literal, then quotes $ and \ for use as a replaceAll
	 * replacement, e.g. O'Neil becomes O''Neil.
	 */
	private static String sqlLiteralReplacement(String value) {
		return Matcher.quoteReplacement(value.replace("'", "''"));
	}

	/**
	 * Replaces each "%key%" with the key's value, quotes doubled. An empty object or any exception
	 * returns "", which ProcessJsonData treats as a record to skip.
	 */
	public static String PrepareQuery(JSONObject obj, String query) {
		try {
			Iterator<String> keys = obj.keys();
			if (obj.length() <= 0)
				return "";
			String key;
			while (keys.hasNext()) {
				key = keys.next();
				String value = PubFun.GetJsonStr(obj, key).replaceAll(
						"(?i)'", "''");
				query = PubFun.replaceAll(("%" + key + "%").trim(), value,
						query, true);
			}
		} catch (Exception e) {
			query = "";
			Logger.log(
					"[MasterSerivce] *ERROR* IN $PrepareQuery$ :: query = "
							+ " error = " + e.toString(), true);
		}

		return query;
	}

	/**
	 * Handle and start time of the file download thread, used to stop overlapping runs.
	 */
	Thread Thread_DownloadFilesSync = null;
	long Thread_DownloadFilesSyncStarTime = 0;

	public void StartThreadDownloadFilesSync() {
		if (Thread_DownloadFilesSync != null) {
			// A new thread starts only when no earlier one exists, or it has terminated and
			// started at least 60 seconds ago.
			if ((Thread_DownloadFilesSync.getState() != Thread.State.TERMINATED)
					|| (Thread_DownloadFilesSync.isAlive())
					|| ((Thread_DownloadFilesSyncStarTime + 60000 > System
							.currentTimeMillis())))
				return;

		}

		Thread_DownloadFilesSync = new Thread(new Runnable() {
			public void run() {
				VMS3DB db;
				try {
					db = VMS3DB.getInstance(SyncDataContext);
					Hashtable<String, String> ht;
					// The start time is recorded inside the thread, so the 60-second gap counts
					// from when the work actually began.
					Thread_DownloadFilesSyncStarTime = System
							.currentTimeMillis();
					Cursor dbCursor = db
							.FireQuery("select FileId, FileWebPath, TranSactionID from File where DOWNLOADFLAG='0' and LENGTH(FILEPATH)<5 and LENGTH(FILEWEBPATH)>5");
					Map<String, String> parameter;
					while (dbCursor != null) {
						ht = db.GetRowData(dbCursor);
						parameter = new HashMap<String, String>();
						// On success, the callback sets DownloadFlag to 1 and stores the saved
						// path, so the file drops out of later selections.
						parameter
								.put("QUERY",
										"update File set DownloadFlag='1',FilePath='%filepath%' where FileID='"
												+ ht.get("FILEID") + "'");
						String url = ht.get("FILEWEBPATH");
						VolleyWebService.getInstance(SyncDataContext)
								.ImageWebService(url, parameter,
										PubVar.AppSettings.AppTempPath,
										SyncDataContext, DownnloadFilesCallBack);
						if (!dbCursor.moveToNext())
							break;
					}

					if (dbCursor != null) {
						dbCursor.close();
					}
				} catch (Exception e) {
					Logger.log("error in startmaintask" + e.toString(), true);
				}
			}
		});
		Thread_DownloadFilesSync.setName("Thread_DownloadFilesSync");
		Thread_DownloadFilesSync.start();
	}

	/**
	 * Same error-text check as the branch image callback; a failed download keeps DOWNLOADFLAG
	 * '0', so the file is retried on the next run.
	 */
	VolleyWebService.VolleyFileDownloadCallBack DownnloadFilesCallBack = new VolleyWebService.VolleyFileDownloadCallBack() {
		public void CallBack(String Url, String FilePath, int Success,
				Map<String, String> additional) {
			try {
				if (Success == 1) {
					if ((FilePath.toLowerCase().contains("noconnectionerror"))
							|| (FilePath.toLowerCase().contains("volley")))
						return;
					String query = additional.get("QUERY").replace("%filepath%",
							FilePath);
					VMS3DB.getInstance(SyncDataContext).ExecuteQuery(query);
				} else {
					Logger.Console("VolleyFileDownloadError: " + Url + " : "
							+ FilePath);
				}

			} catch (Exception e) {
				Logger.log("error in startmaintask" + e.toString(), true);
			}
		}
	};
}
