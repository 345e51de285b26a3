/*
 * Runs as a sticky background Android service that keeps one shared loop thread alive and drives
 * periodic data sync, file uploads and log uploads from it. The loop wakes every 30 seconds and
 * loads the profile until it is found. It then drains a command stack filled by the broadcast
 * receiver, retries queued per-table upload and download requests held in shared lists, and
 * roughly every 200 seconds starts full upload and download passes. Each kind of work runs on its
 * own worker thread, and each StartThread_ method refuses a new worker while the previous one is
 * still running or started too recently. Most workers read the AppMasterSync or File tables to
 * decide what to send or fetch, then hand the transfer to SyncData or SendImage, sharing state
 * through static settings and profile objects.
 */
package com.priletia.VMSTeacherApp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class MasterServiceV3 extends Service {

    public boolean MasterServiceTimerIsRunning = false;
    Context ServiceContext;
    SyncData SyncDataObj;
    BroadcastReceiver MasterServiceBroadCastReceiver;
    /**
     * Each worker kind keeps a thread handle and a start time in milliseconds that its run method
     * sets on entry. The matching StartThread_ method reads both to decide whether a new worker
     * may start, so a long-running worker keeps blocking new ones even after its start window has
     * passed.
     */
    Thread Thread_DownloadSyncData =null;
    long  Thread_DownloadSyncDataStarTime=0;

    Thread Thread_ReLogin = null;
    long Thread_ReloginDataStarTime = 0;

    Thread Thread_UplaodSyncData=null;
    long Thread_UplaodSyncDataStarTime=0;

    Thread Thread_UpladFiles=null;
    long Thread_UploadFilesStarTime=0;

    public MasterServiceV3() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The static flag lets other parts of the app see that the service exists; onDestroy
            // clears it again.
            PubVar.AppSettings.isMasterServiceRunning = true;
            // Registering here means commands broadcast from elsewhere are queued as soon as the
            // service is created, before onStartCommand starts the loop thread.
            StartReceiver();

            ServiceContext=this;
            // The download, relogin and upload workers share this SyncData instance; the download
            // and upload workers rebuild it if it is still null.
            SyncDataObj = new SyncData(ServiceContext);
        }catch (Exception ex){
            Logger.log( "ERROR:[MasterService] "+ex.toString(),true);
        }

    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    public void onDestroy(){
        try {
            PubVar.AppSettings.isMasterServiceRunning = false;
            // Unregistering pairs with StartReceiver in onCreate; an exception here is logged.
            this.unregisterReceiver(this.MasterServiceBroadCastReceiver);
            super.onDestroy();
        }catch (Exception ex){
            Logger.log( "ERROR:[MasterService] $onDestory$ "+ex.toString(),true);
        }
    }
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            PubVar.AppSettings.isMasterServiceRunning = true;
            ServiceContext=this;
            // The loop thread is held in a static field, so repeated start commands or a recreated
            // service reuse a live loop instead of starting a second one. A new loop starts only
            // when none exists or the old one has died, for example after an exception ended it.
            if(PubVar.MainTaskThread==null){StartMainTask();}
            else{
                if(!PubVar.MainTaskThread.isAlive()){
                    StartMainTask();
                }
            }
        }catch (Exception ex){
            // On failure the flag is cleared so the rest of the app sees the service as not
            // running.
            PubVar.AppSettings.isMasterServiceRunning = false;
            Logger.log( "ERROR:[MasterService] MASTER SERVICE WOULD BE STOPPED. "+ex.toString(),true);
        }

        // START_STICKY asks the system to recreate the service after killing it, which calls
        // onStartCommand again and restarts the loop if needed.
        return Service.START_STICKY;
    }
    public void onTaskRemoved(Intent rootIntent){
    }
    //main service loop, runs every 30 seconds
    private void StartMainTask(){
        PubVar.MainTaskThread = new Thread(){public void run(){
            // Both deadlines start at the current time, so the log send and the periodic sync fire
            // on the first pass in which the clock has moved past them.
            Long TimeNextUpdate = System.currentTimeMillis();
            Long TimeNextLogSend =System.currentTimeMillis();

            try {

                    while (true) {
                        // Until a profile is found, each pass retries loading it and checking
                        // initialization, and the periodic sync below waits for it.
                        if(!PubVar.Profile.ProfileFound){
                            PubVar.Profile.GetProfileInfo(ServiceContext);
                            PubVar.AppSettings.CheckAppInitialized(ServiceContext);
                        }

                        // The command, upload-queue and download-queue checks run every pass, so a
                        // queued request waits at most about 30 seconds plus the time taken by the
                        // work before it.
                        if (PubVar.AppSettings.MasterServiceCommandStack.empty()==false) {   ProcessMasterServiceCommandStack();      }
                        if (PubVar.AppSettings.UploadSyncDataList.size()>0) {  ProcessUploadSyncStack(); }
                        if (PubVar.AppSettings.DownloadSyncDataList .size()>0) {  ProcessDownloadSyncStack(); }
                        // The log is sent every 1800000 ms (30 minutes), measured from the
                        // previous send.
                        if (System.currentTimeMillis() > TimeNextLogSend){  TimeNextLogSend= System.currentTimeMillis() + 1800000 ;  SendLogData(); }

                        if (System.currentTimeMillis() > TimeNextUpdate){
                                if(PubVar.Profile.ProfileFound){
                                    StartThread_UploadFiles();
                                    StartThread_UploadSyncData("");
                                    StartThread_DownloadSyncData("");
                                    // The next periodic pass is set 200000 ms ahead but only
                                    // checked every 30 s, so passes end up about seven sleeps,
                                    // roughly 210 s, apart. When the profile is missing the
                                    // deadline is not moved, so the check repeats on each pass.
                                    TimeNextUpdate=System.currentTimeMillis()+200000;
                                }else{
                                    Logger.log("Profile not found checking in startMainTast masterservice",true);
                                }
                        }
                        SleepTask(30000);
                    }

            } catch (Exception e) {
                // Any exception from the loop body ends the thread; onStartCommand restarts it
                // when the service next receives a start command.
                Logger.log("error in startmaintask" + e.toString(), true);
            }
        }};
        PubVar.MainTaskThread.setName("VMS_MasterServicethread");
        PubVar.MainTaskThread.start();
    }

    private void ProcessUploadSyncStack(){
        try {
            PubVar.CountSetting SyncData = null;
            // Each queued table gets at most 20 attempts, at least 30 s apart, because
            // NextCheckTime is pushed forward before the upload worker is asked to start. The
            // attempt is counted even when the worker refuses because another upload is running.
            // An entry that never gets through is dropped after 20 attempts, about ten minutes or
            // more.
            for (int i = 0; i < PubVar.AppSettings.UploadSyncDataList.size(); i++) {
                SyncData = PubVar.AppSettings.UploadSyncDataList.get(i);
                if (SyncData.AttemptCheckCount < 20) {
                    if (SyncData.NextCheckTime < System.currentTimeMillis()) {
                        SyncData.AttemptCheckCount++;
                        SyncData.NextCheckTime = System.currentTimeMillis() + 30000 ;
                        StartThread_UploadSyncData(SyncData.TableName);
                    }
                } else {
                    Logger.log("Removing Item " + SyncData.TableName + " from upload que after waiting for 20 attempts.", true);
                    // Entries that reached 20 attempts are removed here instead of being retried.
                    PubVar.AppSettings.UploadSyncDataList.remove(i);
                }
            }
        }catch (Exception e){
            Logger.log("error in ProcessUploadSyncStack"+e.toString(),true);
        }
    }

    private void ProcessDownloadSyncStack(){
        try {
            PubVar.CountSetting SyncData = null;
            for (int i = 0; i < PubVar.AppSettings.DownloadSyncDataList.size(); i++) {
                SyncData = PubVar.AppSettings.DownloadSyncDataList.get(i);
                // Same schedule as the upload queue: up to 20 attempts, at least 30 s apart, each
                // asking the download worker to handle only that table.
                if (SyncData.AttemptCheckCount < 20) {
                    if (SyncData.NextCheckTime < System.currentTimeMillis()) {
                        SyncData.NextCheckTime = System.currentTimeMillis() + 30000 ;
                        SyncData.AttemptCheckCount++;
                        StartThread_DownloadSyncData(SyncData.TableName);
                    }
                } else {
                    // Entries at 20 or more attempts are removed, but the log line is written only
                    // for counts above 20.
                    if(SyncData.AttemptCheckCount>20){
                        Logger.log("Removing Item " + SyncData.TableName + " from download que after waiting for 20 attempts.", true);
                    }

                    PubVar.AppSettings.DownloadSyncDataList.remove(i);
                }
            }
        }catch (Exception e){
            Logger.log("error in ProcessDownloadSyncStack"+e.toString(),true);
        }
    }

    private void ProcessMasterServiceCommandStack(){
        try {
            String MasterServiceCommand = "";
            // The stack is drained completely on each pass, so commands run last-in first-out;
            // each known command is handed to SyncMasterData or to one of this service's worker
            // starters.
            while (PubVar.AppSettings.MasterServiceCommandStack.empty() == false) {
                MasterServiceCommand = PubVar.AppSettings.MasterServiceCommandStack.pop();
                if (MasterServiceCommand.equalsIgnoreCase("APPRESOURCES")) {
                    SyncMasterData.getInstance().StartThreadAppResource();
                }else if (MasterServiceCommand.equalsIgnoreCase("APPRESOURCES_PROCESS")) {
                    SyncMasterData.getInstance().StartThreadResourceDownloadSync();
                } else if (MasterServiceCommand.equalsIgnoreCase("APPMASTERSYNC")) {
                    SyncMasterData.getInstance().StartThreadAppMasterSync();
                } else if (MasterServiceCommand.equalsIgnoreCase("TAGNAMES")) {
                    SyncMasterData.getInstance().StartThreadTagDownload(true);
                } else if (MasterServiceCommand.equalsIgnoreCase("UPLOADFILES")) {
                    StartThread_UploadFiles();
                } else if (MasterServiceCommand.equalsIgnoreCase("DOWNLOADTABELS")) {
                    StartThread_DownloadSyncData("");
                } else {
                    Logger.log("Unknown MasterServiceCommand Entry " + MasterServiceCommand, true);
                }
            }
        }catch (Exception e){
            Logger.log("error in ProcessMasterServiceCommandStack"+e.toString(),true);
        }
    }

    //----------------------------------------------MISC-------------------------------------------------
    public void SleepTask(int SleepTime){
        // An interrupted sleep is only logged, so the loop goes on to its next pass early.
        try{Thread.sleep(SleepTime);}catch (Exception ex){Logger.log( "Error Sleep In SleepTask Thread",true);}
    }

    public void StartThread_DownloadSyncData(String TableName){

        if(Thread_DownloadSyncData!=null){
            // A new download worker is refused while the previous thread has not terminated or
            // started less than 60000 ms ago. Example: a worker that started at 100000 ms and
            // finished at 110000 ms still blocks a call at 150000 ms, because 160000 > 150000; a
            // call at 170000 ms starts a new one. A refused request is not queued here.
            if(  Thread_DownloadSyncData.getState()!=Thread.State.TERMINATED ||  Thread_DownloadSyncData.isAlive() || Thread_DownloadSyncDataStarTime+ 60000 >System.currentTimeMillis()  ){return;}
        }

        Thread_DownloadSyncData=new Thread(new Runnable() {
            public void run() {
                Cursor SyncData = null;
                try {
                    VMS3DB objVMS3DB = VMS3DB.getInstance(MasterServiceV3.this);
                    Hashtable<String, String> SyncDataField;
                    // The start time is stamped when the worker actually runs, so the 60-second
                    // window counts from then, not from the call.
                    Thread_DownloadSyncDataStarTime=System.currentTimeMillis();
                    long ProcessInterval;

                    String Query="Select  SyncId, TableName, ProcessInterval,  ProcessingStatusDownload, LastProcessStartTimeDownload, " +
                            "LastProcessEndTimeDownload, ProcessingStatusUpload, LastProcessStartTimeUpload, LastProcessEndTimeUpload, " +
                            "DownloadWebServiceName, UploadWebServiceName, DownloadIdColName, DownloadIdColQuery,  InsertQuery, UpdateQuery, " +
                            "UploadFetchQuery, AfterUploadUpdateQuery,  IsImageLinked from AppMasterSync ";

                    // An empty or single-character table name adds no filter, so every configured
                    // table is checked.
                    if(PubFun.IsNull(TableName).length()>1){
                        Query=Query + " where lower(tablename)='"+ TableName.toLowerCase()+"'";
                    }

                    SyncData=objVMS3DB.FireQuery(Query);

                    // The loop reads the current row before moving, so it expects FireQuery to
                    // return a cursor already on its first row; a null cursor skips the loop.
                    while (SyncData!=null){
                        SyncDataField=objVMS3DB.GetRowData(SyncData);
                        // Row fields are looked up by upper-case column names, and the interval is
                        // read with 0 as its default.
                        ProcessInterval= PubFun.IsNumeric(SyncDataField.get("PROCESSINTERVAL"),0);
                        // An explicitly requested table uses a 60000 ms interval instead of its
                        // configured one, so queued retries are not held back by a long schedule.
                        if(SyncDataField.get("TABLENAME").equalsIgnoreCase(TableName)){ProcessInterval=60000;}

                        if(ProcessInterval==0){
                            // A zero interval means the table is downloaded at most every 300000
                            // ms (5 minutes).
                            ProcessInterval=300000;
                        }

                        // Example: with a last start of 1000000 and a 300000 interval, the table
                        // is fetched only once the clock passes 1300000; a start time read as 0
                        // makes the table due at once.
                        if (PubFun.IsNumeric(SyncDataField.get("LASTPROCESSSTARTTIMEDOWNLOAD"),0L) + ProcessInterval  < System.currentTimeMillis()) {
                            long CurrentTime= PubFun.GetTimeMilliSecond();
                            // The start time is written before the download is launched, so later
                            // checks see the table as recently started.
                            objVMS3DB.ExecuteQuery("Update AppMasterSync set ProcessingStatusDownload='0', LastProcessEndTimeDownload='0', " +
                                    "LastProcessStartTimeDownload='"+ CurrentTime +"' where SyncId='"+ SyncDataField.get("SYNCID")+ "'");

                            Map PostParameters = new HashMap();
                            PostParameters.put("UPDATESYNCQUERY","update AppMasterSync set ProcessingStatusDownload='0', LastProcessingEndTimeDownload='%systemtime%', " +
                                    "LastProcessTimeDownload=%systemtime%-LastProcessStartTimeDownload where SyncFlag='"+ SyncDataField.get("SYNCID")+ "'");

                            if(SyncDataObj==null){SyncDataObj = new SyncData(MasterServiceV3.this);}

                            // Each due row hands its web service name, insert and update
                            // statements, id column, id query and sync id to SyncData, which
                            // performs the transfer.
                            SyncDataObj.DownLoadDataFromServer(SyncDataField.get("TABLENAME"),
                                    SyncDataField.get("DOWNLOADWEBSERVICENAME"),
                                    SyncDataField.get("INSERTQUERY"),
                                    SyncDataField.get("UPDATEQUERY"),
                                    SyncDataField.get("DOWNLOADIDCOLNAME"),
                                    SyncDataField.get("DOWNLOADIDCOLQUERY"),
                                    SyncDataField.get("SYNCID"));
                        }

                        // A false result from moveToNext means the last row has been handled,
                        // which ends the loop.
                        if (SyncData.moveToNext() == false) { break; }
                    }
                }
                catch (Exception e) {
                    Logger.log("MasterServiceV3"+ e.toString(), true);
                }
                finally {
                    // The cursor is closed in finally, so an exception on any row still releases
                    // it.
                    if (SyncData!=null){SyncData.close();}
                }
            }
        });
        Thread_DownloadSyncData.setName("Thread_DownloadSync");
        Thread_DownloadSyncData.start();
    }

    public void StartThread_ReLogin(String tableName){

        if(Thread_ReLogin!=null){
            // Same 60000 ms guard as the download worker, keyed on the relogin start time.
            if(  Thread_ReLogin.getState()!=Thread.State.TERMINATED || Thread_ReLogin.isAlive() || Thread_ReloginDataStarTime+ 60000 >System.currentTimeMillis()  ){return;}
        }

        Thread_ReLogin=new Thread(new Runnable() {
            public void run() {
                try {
                    VMS3DB objVMS3DB = VMS3DB.getInstance(MasterServiceV3.this);

                    Thread_ReloginDataStarTime=System.currentTimeMillis();

                    String Query="";
                    // The GCM id is embedded as a literal column, so the query returns it
                    // alongside the stored sync time, teacher and user values.
                    Query="Select  LASTSYNCTIME,TEACHERID,USERNAME, '"+ PubVar.Profile.GcmID+"' as GCMID from Setup Limit 1";

                     Map PostParameters = new HashMap();

                     // The relogin reuses the download path with the SETUP table and the
                     // WS_TEACHER_LOGIN service. It passes empty insert and update statements and
                     // the Setup query as the id-column query.
                     SyncDataObj.DownLoadDataFromServer("SETUP","WS_TEACHER_LOGIN",
                        "","","TEACHERID",Query,"SETUP");

                }
                catch (Exception e) {
                    Logger.log("error in run Relogin. " + e.toString(), true);
                }
            }
        });
        Thread_ReLogin.setName("Thread_ReLogin");
        Thread_ReLogin.start();
    }

    public void StartThread_UploadSyncData(String TableName){

        if(Thread_UplaodSyncData!=null){
            // Uploads use a shorter 20000 ms window than downloads, and each refusal is logged
            // with the thread's state, showing whether a worker is running or only inside its
            // window.
            if(  Thread_UplaodSyncData.getState()!=Thread.State.TERMINATED || Thread_UplaodSyncData.isAlive() || Thread_UplaodSyncDataStarTime+ 20000 >System.currentTimeMillis()  ){
                Logger.log("Thread State"+Thread_UplaodSyncData.getState(),true);
                return;
            }
        }

        Thread_UplaodSyncData=new Thread(new Runnable() {
            public void run() {
                Cursor SyncData = null;
                try {
                    VMS3DB objVMS3DB = VMS3DB.getInstance(MasterServiceV3.this);
                    Hashtable<String, String> SyncDataField;
                    Map PostParameters = null;
                    String Query="";
                    Thread_UplaodSyncDataStarTime=System.currentTimeMillis();

                    Query="Select  SyncId, TableName, ProcessInterval,  ProcessingStatusDownload, LastProcessStartTimeDownload, " +
                            "LastProcessEndTimeDownload, ProcessingStatusUpload, LastProcessStartTimeUpload, LastProcessEndTimeUpload, " +
                            "DownloadWebServiceName, UploadWebServiceName, DownloadIdColName, DownloadIdColQuery,  InsertQuery, UpdateQuery, " +
                            "UploadFetchQuery, AfterUploadUpdateQuery,  IsImageLinked from AppMasterSync " +
                            " WHERE LENGTH(UPLOADWEBSERVICENAME)>1 and LENGTH(UPLOADFETCHQUERY)>1 ";

                    // With a table name, the filter is appended with "and" because the base query
                    // already has a WHERE clause requiring an upload service and a fetch query.
                    if(PubFun.IsNull(TableName).length()>1){
                        Query=Query + " and lower(tablename)='" + TableName.toLowerCase()+"'";
                    }

                    SyncData=objVMS3DB.FireQuery(Query);


                    while (SyncData!=null){
                        SyncDataField=objVMS3DB.GetRowData(SyncData);
                        // upload when the last start is older than a minute or no upload is in progress
                        if(PubFun.IsNumeric(SyncDataField.get("LASTPROCESSSTARTTIMEUPLOAD"),0L) + 60000  < System.currentTimeMillis() || SyncDataField.get("PROCESSINGSTATUSUPLOAD").equalsIgnoreCase("0")) {

                            boolean HasLinkedImages = false;
                            // Tables marked as image-linked also start the file upload worker and
                            // tell UploadDataToServer that linked images exist.
                            if (PubFun.IsNumeric(SyncDataField.get("ISIMAGELINKED"), 0) == 1) {
                                StartThread_UploadFiles();
                                HasLinkedImages = true;

                            }
                            // The row is marked in progress with a fresh start time before the
                            // upload begins, so the check above treats it as busy for the next
                            // minute.
                            objVMS3DB.ExecuteQuery("Update AppMasterSync set ProcessingStatusUpload='1', LastProcessEndTimeUpload='0', " +
                                    "LastProcessStartTimeUpload='"+System.currentTimeMillis()+ "' where SyncId='"+ SyncDataField.get("SYNCID")+ "'");

                            PostParameters = new HashMap();
                            PostParameters.put("UPDATESYNCQUERY","update AppMasterSync set ProcessingStatusUpload='0', LastProcessEndTimeUpload='%systemtime%', " +
                                    "LastProcessTimeDownload=%systemtime%-LastProcessStartTimeDownload where SyncFlag='"+ SyncDataField.get("SYNCID")+ "'");

                           // Unlike the download worker, a missing SyncData is rebuilt with
                           // ServiceContext, the service instance assigned in onCreate and
                           // onStartCommand.
                           if(SyncDataObj==null){SyncDataObj = new SyncData(ServiceContext);}

                            //asynchrunous
                            SyncDataObj.UploadDataToServer(SyncDataField.get("DOWNLOADIDCOLNAME"),
                                    SyncDataField.get("TABLENAME"),
                                    SyncDataField.get("UPLOADFETCHQUERY"),
                                    SyncDataField.get("AFTERUPLOADUPDATEQUERY"),
                                    SyncDataField.get("UPLOADWEBSERVICENAME"),
                                    SyncDataField.get("SYNCID"), PostParameters, HasLinkedImages);
                        }
                        if (SyncData.moveToNext() == false) {
                            break;
                        }
                    }

                }catch (Exception ex){
                    Logger.log("error in StartThread_UploadSyncData"+ex.toString(),true);
                }finally {
                    if(SyncData!=null){SyncData.close();}
                }
            }});
        Thread_UplaodSyncData.setName("Thread_UploadSync");
        Thread_UplaodSyncData.start();
    }

    public void StartThread_UploadFiles(){

        // The 40000 ms window is checked first, even before a thread exists, so a worker that
        // ended quickly still blocks new file uploads for 40 seconds after it started.
        if(Thread_UploadFilesStarTime>0){
            if(Thread_UploadFilesStarTime+ 40000 >System.currentTimeMillis() ){ return ; }
        }

        if(Thread_UpladFiles!=null){
            if(  Thread_UpladFiles.getState()!=Thread.State.TERMINATED ||  Thread_UpladFiles.isAlive() ){  return;}
        }

        Thread_UpladFiles=new Thread(new Runnable() {

            public void run() {

                String Query="";
                try {
                    Thread_UploadFilesStarTime=System.currentTimeMillis();
                    // Only saved files not yet uploaded and with fewer than 20 upload errors are
                    // selected.
                    Query="Select 'SP_VMS3_File' AS SPNAME, FILEID,TRANSACTIONID, FROMID, FILECATEGORY,  FILETYPE,FILEPATH,HEIGHT,WIDTH,DURATION, FILESIZEKB,FILEENTRYDATE  from File where FILEUPLOADFLAG=0 and FILEUPLOADERRORCOUNT<20 ";
                    Query=Query+ " AND RECORDSAVEFLAG=1 ";
                    // TIMEVALUE must be below this run's start time; the markers 1 and 2 written
                    // below both pass that test, so FILEUPLOADFLAG is what keeps sent files out of
                    // later runs.
                    Query=Query+ " AND TIMEVALUE <" +String.valueOf(Thread_UploadFilesStarTime);
                    VMS3DB objVMS3DB = VMS3DB.getInstance(MasterServiceV3.this);
                    Cursor FileData = objVMS3DB.FireQuery(Query);
                    SendImage objSendImage= new SendImage(MasterServiceV3.this);
                    long UpdateCount = Thread_UploadFilesStarTime;
                    while (FileData != null) {
                        // Checking the interrupt flag per file lets the thread be stopped between
                        // files.
                        if (Thread.interrupted()) {break;}
                        String fileId= PubFun.isNULL(FileData,"FILEID",  "0");


                        Log.d("profile::","File ID "+fileId );
                        // Each file is stamped with TIMEVALUE 1 before SendImage is handed the
                        // update that sets FILEUPLOADFLAG to 1 and TIMEVALUE to 2 for that file
                        // and transaction.
                        String updateQuery = "Update File set timevalue= 1  where fileid=" +fileId;
                        objVMS3DB.ExecuteQuery(updateQuery);
                        objSendImage.Send(fileId, PubFun.isNULL(FileData,"FILEPATH",  "0"),FileData,
                                "update FILE set FILEUPLOADFLAG=1, TIMEVALUE = 2 where FileId='" + fileId +
                                        "' and TransactionId = '"+PubFun.isNULL(FileData,"TRANSACTIONID","0")+"'" );

                        if (FileData.moveToNext() == false) {
                            break;
                        }
                        }
                    if (FileData != null) FileData.close();


                }catch (Exception ex){
                    Logger.log( "Thread:UploadFiles Error "+ex.toString() ,true);
                }
            }
        });

        Thread_UpladFiles.setName("Thread_UploadFiles");
        Thread_UpladFiles.start();
    }

    //------------------ Reciever
    //declare a Broadcast reciever and call it if you want to send some command to service from outside
    class Receiver extends BroadcastReceiver {
        /**
         * Only the MasterServiceUpdate action is acted on; the SyncDownloaded action it is also
         * registered for falls through without effect. Commands shorter than two characters are
         * ignored, and accepted ones wait on the stack until the loop's next pass, up to 30
         * seconds later.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ((intent.getAction()).equalsIgnoreCase("android.intent.action.MasterServiceUpdate")) {
                    String MasterServiceCommand = PubFun.GetIntentData("COMMAND",intent);
                    if (MasterServiceCommand.length() > 1) {
                        PubVar.AppSettings.MasterServiceCommandStack.push(MasterServiceCommand);
                    }
                }
            }catch (Exception ex){
                Logger.log("error in BroadcastReciever in on Recieve"+ex.toString(),true);
            }
        }
    }

    private void StartReceiver(){
        try {
            IntentFilter ServiceIntentFilter;
            ServiceIntentFilter = new IntentFilter();
            // These action strings must match the one checked in onReceive and those sent by the
            // broadcasting code.
            ServiceIntentFilter.addAction("android.intent.action.MasterServiceUpdate");
            ServiceIntentFilter.addAction("android.intent.action.SyncDownloaded");
            MasterServiceBroadCastReceiver = new Receiver();
            registerReceiver(MasterServiceBroadCastReceiver, ServiceIntentFilter);
        }catch (Exception ex){
            Logger.log("error in startReciever"+ex.toString(),true);
        }
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reads the whole log file into memory and returns at most its last 10240 characters, with a
     * truncation note in front when the log is longer. Example: a 15000-character log gives
     * "Truncating Extra Log 4760 Bytes", a newline, then the last 10240 characters. A missing file
     * returns a fixed message, and a read error returns an empty string.
     */
    public static String
    extract()
    {
        File logfile= new File(PubVar.AppSettings.AppLogFilePath);
        if(!logfile.exists()){ return "No Log Data File Found"; }

        String logcommand="";

        String output="";
        try {
            FileInputStream fin = new FileInputStream(logfile);
            output = PubFun.convertStreamToString(fin);
            fin.close();

            // keep only the last 10240 characters of the log
            if (output.length()> 10240){
                logcommand="Truncating Extra Log "+(output.length()-10240)+" Bytes";
                logcommand += "\n";
                logcommand += output.substring(output.length()-10240);
            }else{
                logcommand=output;
            }

        }catch(Exception ex){
            Logger.logError("Extract",ex);
        }
        // This log line is written after the file was read, so it shows up only in the next
        // extract.
        Logger.log("Extracting log data",true);
        return logcommand;
    }

    private void SendLogData(){
        String LogData=extract();
        // Single quotes are stripped from the log text before it is posted.
        LogData=LogData.replace("'","");
        try{
            Map PostParameters = new HashMap();
            PostParameters.put("ID", PubVar.Profile.TeacherId+"");
            PostParameters.put("KEY", PubVar.Profile.AuthKey);
            PostParameters.put("IMEI", PubVar.Profile.IMEI);
            PostParameters.put("LOGTYPE", "Teacher");
            PostParameters.put("LOG", LogData);
            PostParameters.put("VersionNO", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode +"");
            Map PostParameters_File = new HashMap();
            PostParameters_File.put("FilePath", PubVar.AppSettings.AppLogFilePath);
            // The upload is asynchronous; its result arrives in UploadLog, which calls
            // SendLogData_PostExecute with "1".
            VolleyWebService.getInstance(ServiceContext).FutureWebService(PostParameters,PostParameters_File, "ws_app_logdata",ServiceContext,UploadLog);

        }catch (Exception ex){
            Logger.logError("Error SendLog:  ",ex);
        }

       // This direct call passes an empty string, so it writes nothing; only the callback's "1"
       // reaches the logging branch.
       SendLogData_PostExecute("");

    }

    private void SendLogData_PostExecute(String ReturnData){
        try{
            // Only "1" writes the two log lines; any other value does nothing.
            if(ReturnData.equalsIgnoreCase("1")){
                Logger.log("Deleting log data file it was sent",true);
                Logger.log("Deleted log data file",true);
            }
        }catch (Exception ex){
            Logger.logError("Error SendLogData_postexecute:",ex);
        }

    }

    VolleyWebService.VolleyFileDownloadCallBack FileDownloadCallBackObj =new VolleyWebService.VolleyFileDownloadCallBack() {
        @Override
        public void CallBack(String ServiceName, String result, int ApiErrorNumber, Map PostParameters) {
            try {

                // A result is accepted when the error number is 1 or the result has more than one
                // character, and then the SQL in the QUERY parameter is run; other responses are
                // only written to the console.
                if (ApiErrorNumber == 1 || result.length() > 1) {

                    String query = (String) PostParameters.get("QUERY");
                    VMS3DB objVMS3DB = VMS3DB.getInstance(MasterServiceV3.this);
                    objVMS3DB.ExecuteQuery(query);

                } else {
                    Logger.Console("VolleyFileDownloadError: " + ServiceName + " : " + result);
                }
            }catch (Exception ex){
                Logger.log("error in FileDownloadCallBackObj"+ex.toString(),true);
            }

        }
    };

    private VolleyWebService.VolleyWebServiceCallBack UploadLog=new VolleyWebService.VolleyWebServiceCallBack() {
        @Override
        public void FuncWebServiceCalBack(String ServiceName, String result, int ApiErrorNumber, Map PostParameters) {
            // The log upload counts as successful when the error number is 0 or the result is
            // longer than one character; otherwise nothing is done.
            if(ApiErrorNumber==0 || result.length()>1) {
                Logger.log("got response from webservice for log",true);
                SendLogData_PostExecute("1");
            }
        }
    };

}
