/*
 * Pulls master reference tables from the server into the local database and tracks when each one
 * has caught up with the server. CallBackObj stores the server's latest time value for each table
 * in LastTimeValues. CheckSystemTables then compares the local maximums against those values. It
 * marks each table that has caught up in SystemCheckCompleted, and for a lagging table it starts a
 * background download thread. The StartThread methods all share one pattern: a guard stops
 * overlapping or too-frequent runs, and then SyncData.DownLoadDataFromServer is called with the
 * table name, the service, the SQL templates with %NAME% placeholders, and a max-value query.
 * Resource rows arrive with SyncFlag 0 and are then applied or downloaded by
 * StartThreadResourceDownloadSync, whose file callback flips the flag.
 */
package com.priletia.VMSTeacherApp;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * One process-wide instance, reached through getInstance, owns the per-table comparison state and
 * one thread handle per download kind.
 */
public class SyncMasterData {
    /**
     * Each of these static fields is a "not before" deadline in epoch milliseconds.
     * CheckSystemTables starts a stage's download only once the current time has passed the
     * deadline, and then pushes the deadline 40000 ms ahead. At most one attempt per stage per 40
     * s therefore comes from that method, even if it is called in a tight loop.
     */
    static long AppBranchSyncLastTime;
    static long AppChildSyncLastTime;
    static long AppClassDivSyncLastTime;
    static long AppDashBoardSyncLastTime;
    static long AppGroupMasterSyncLastTime;
    static long AppIconremovemapSyncLastTime;
    static long AppResourcesDownloadLastTime;
    static long AppResourcesLastTime;
    static long AppSyncMasterLastTime;
    static long AppTagNameLastTime;
    /**
     * The context is kept statically because the download threads and callbacks look up VMS3DB and
     * VolleyWebService through it long after construction.
     */
    private static Context ContextObj = null;
    private static SyncMasterData MyInstance = null;

    /**
     * Maps a table key such as "BRANCH" to the server's latest value as a numeric string, filled
     * only by CallBackObj. Until that callback has run, get returns null. The TAGNAMES check then
     * just fails its equality test, but the first Long.valueOf on a null server value throws, and
     * CheckSystemTables catches that and returns false.
     */
    Hashtable<String, String> LastTimeValues = new Hashtable<String, String>();
    /**
     * Holds the keys of stages that have passed, each mapped to "1". Nothing in this class removes
     * an entry, so once a stage passes it is not queried again for the life of this instance.
     */
    Hashtable<String, String> SystemCheckCompleted = new Hashtable<String, String>();
    SyncData SyncDataObj = null;
    /**
     * The end time is stamped by CallBackObj after every server response, whether or not the
     * result was "success".
     */
    long MastLastTimeValueCheckStartTime = 0;
    long MastLastTimeValueCheckEndTime = 0;
    /**
     * A diagnostic trace of the last stage examined, in the form "label:localValue:serverValue"
     * (the resource-sync stage shows only a count). It is reset to empty at the start of each
     * CheckSystemTables call.
     */
    public String LastTempTimeValue = "";
    /**
     * Each download kind keeps its last thread and that thread's start time. The matching
     * StartThread method returns without work while the old thread is not TERMINATED or alive, or
     * while fewer than 60000 ms have passed since it began running.
     */
    Thread Thread_BranchDownload = null;
    long Thread_BranchDownloadStarTime = 0;
    Thread Thread_ChildListDownload = null;
    long Thread_ChildListDownloadStarTime = 0;

    Thread Thread_AppIconRemoveMapDownload = null;
    long Thread_AppIconRemoveMapDownloadStarTime = 0;
    Thread Thread_GroupMasterDownload = null;
    long Thread_GroupMasterStarTime = 0;
    Thread Thread_ClassDivDownload = null;
    long Thread_ClassDivStarTime = 0;
    Thread Thread_DashBoardIconDownload = null;
    long Thread_DashBoardIconStarTime = 0;
    Thread Thread_ResourcesDownload = null;
    long Thread_ResourceDownloadStarTime = 0;
    Thread Thread_ResourceDownloadSync = null;
    long Thread_ResourceDownloadSyncStarTime = 0;
    Thread Thread_TagDownload = null;
    long Thread_TagDownloadStarTime = 0;
    Thread Thread_SyncSettings = null;
    long Thread_SyncSettingsStarTime = 0;


    /**
     * Private so that instances come only from getInstance. The SyncData helper is built once here
     * and shared by every download thread.
     */
    private SyncMasterData(Context context) {
        ContextObj = context;
        SyncDataObj = new SyncData(context);
    }

    /**
     * With mNew equal to 0 this returns the current instance, which may be null, and never creates
     * one. Any other value creates the instance on the first call only. A later call's context is
     * ignored, because the constructor does not run again.
     */
    public static SyncMasterData getInstance(Context context, int mNew) {
        if (mNew == 0) {
            return MyInstance;
        }

        if (MyInstance == null) {
            MyInstance = new SyncMasterData(context);
        }
        return MyInstance;
    }

    /**
     * Returns null until getInstance(context, mNew) has been called with a non-zero mNew.
     */
    public static SyncMasterData getInstance() {
        return MyInstance;

    }

    // Each stage after the resources check only runs once all earlier stages are complete.
    public boolean CheckSystemTables() {

        // Returns true only when every stage that is not yet marked passes on this call. The tag
        // and resource-version stages are always examined. Each later stage also requires
        // completed to still be true, so one lagging early stage skips every stage after it.
        // Example: if local max Tagid is "120" and the server reports "125", completed becomes
        // false and a tag download may start. APPRESOURCES is still checked, but APPRESOURCESSYNC
        // through CHILDLIST are skipped. A later call resumes at the first unmarked stage.
        boolean completed = true;
        String val = "";

        try {
            VMS3DB MyDBObj = VMS3DB.getInstance(ContextObj);
            // The trace is cleared so that after a call it shows only the stage that was examined
            // last on that call.
            LastTempTimeValue = "";

            if (!SystemCheckCompleted.containsKey("TAGNAMES")) {
                // This stage compares the text case-insensitively, not as a number, and without
                // returnZeroIfNull. A local value that is ahead of the server therefore also
                // counts as not yet complete.
                val = MyDBObj.GetColValue("SELECT max(Tagid) cnt FROM tagnames");
                LastTempTimeValue = "pages:" + val + ":" + LastTimeValues.get("TAGNAMES");
                if (val.equalsIgnoreCase(LastTimeValues.get("TAGNAMES"))) {
                    SystemCheckCompleted.put("TAGNAMES", "1");

                } else {
                    completed = false;
                    // The download starts only after the 40 s deadline has passed. Passing false
                    // keeps StartThreadTagDownload's own 60 s and running-thread guard in force.
                    if (AppTagNameLastTime < System.currentTimeMillis()) {
                        AppTagNameLastTime = System.currentTimeMillis() + 40000;
                        StartThreadTagDownload(false);
                    }
                }
            }

            if (!SystemCheckCompleted.containsKey("APPRESOURCES")) {
                // In SQLite, TimeValue*1 makes max compare numerically even if the values are
                // stored as text, so "10" beats "9". An unusable or empty result is replaced by
                // returnZeroIfNull with the server value or "0".
                val = returnZeroIfNull(MyDBObj.GetColValue("SELECT max(TimeValue*1) cnt FROM appresources"), LastTimeValues.get("APPRESOURCES"));
                LastTempTimeValue = "Resources:" + val + ":" + LastTimeValues.get("APPRESOURCES");
                // Uses >=, so a local copy equal to or newer than the server's value passes.
                // Example: local 1700 against server 1650 marks APPRESOURCES complete.
                if (Long.valueOf(val) >= Long.valueOf(LastTimeValues.get("APPRESOURCES"))) {
                    SystemCheckCompleted.put("APPRESOURCES", "1");

                } else {
                    completed = false;
                    if (AppResourcesLastTime < System.currentTimeMillis()) {
                        AppResourcesLastTime = System.currentTimeMillis() + 40000;
                        StartThreadAppResource();
                    }
                }
            }

            // Reached only when tags and resource versions are current. It counts rows still
            // waiting with syncflag 0. The fallback is the previous stage's val, so an unusable
            // count reuses that number.
            if (!SystemCheckCompleted.containsKey("APPRESOURCESSYNC") && completed) {

                val = returnZeroIfNull(MyDBObj.GetColValue("SELECT count(1) as cnt FROM appresources where syncflag=0"), val);
                LastTempTimeValue = "SyncResources: " + val;
                // The stage passes when PubFun.IsNumeric reads the count as zero or less.
                // Otherwise the thread that applies or downloads the pending rows is started.
                if (PubFun.IsNumeric(val, 0) <= 0) {
                    SystemCheckCompleted.put("APPRESOURCESSYNC", "1");

                } else {
                    completed = false;
                    if (AppResourcesDownloadLastTime < System.currentTimeMillis()) {
                        AppResourcesDownloadLastTime = System.currentTimeMillis() + 40000;
                        StartThreadResourceDownloadSync();
                    }
                }
            }

            // The sync-configuration table is checked next, after all resource rows have been
            // applied.
            if (!SystemCheckCompleted.containsKey("APPMASTERSYNC") && completed) {
                val = returnZeroIfNull(MyDBObj.GetColValue("SELECT max(TimeValue) cnt FROM APPMASTERSYNC"), LastTimeValues.get("APPMASTERSYNC"));
                LastTempTimeValue = "APPMASTERSYNC:" + val + ":" + LastTimeValues.get("APPMASTERSYNC");
                if (Long.valueOf(val) >= Long.valueOf(LastTimeValues.get("APPMASTERSYNC"))) {
                    SystemCheckCompleted.put("APPMASTERSYNC", "1");

                } else {
                    completed = false;
                    if (AppSyncMasterLastTime < System.currentTimeMillis()) {
                        AppSyncMasterLastTime = System.currentTimeMillis() + 40000;
                        StartThreadAppMasterSync();
                    }
                }
            }

            // The branch rows are compared by max TimeValue against the server value, with the
            // same 40 s throttle before a new download.
            if (!SystemCheckCompleted.containsKey("BRANCH") && completed) {

                val = returnZeroIfNull(MyDBObj.GetColValue("SELECT max(TimeValue) cnt FROM branch"), LastTimeValues.get("BRANCH"));
                LastTempTimeValue = "BRANCH:" + val + ":" + LastTimeValues.get("BRANCH");

                if (Long.valueOf(val) >= Long.valueOf(LastTimeValues.get("BRANCH"))) {
                    SystemCheckCompleted.put("BRANCH", "1");

                } else {
                    completed = false;
                    if (AppBranchSyncLastTime < System.currentTimeMillis()) {
                        AppBranchSyncLastTime = System.currentTimeMillis() + 40000;
                        StartThreadBranchDownload();
                    }
                }
            }

            // The icon-removal mappings are checked only after the branch stage passes. As in the
            // stages around it, an unusable local value falls back to the server value and so
            // passes.
            if ((!SystemCheckCompleted.containsKey("ICONREMOVEMAP") && completed)) {

                val = returnZeroIfNull(MyDBObj.GetColValue("SELECT max(TimeValue) cnt FROM ICONREMOVEMAP "), LastTimeValues.get("ICONREMOVEMAP"));
                LastTempTimeValue = "Licences:" + val + ":" + LastTimeValues.get("ICONREMOVEMAP");

                if (Long.valueOf(val) >= Long.valueOf(LastTimeValues.get("ICONREMOVEMAP"))) {
                    SystemCheckCompleted.put("ICONREMOVEMAP", "1");

                } else {
                    completed = false;
                    if (AppIconremovemapSyncLastTime < System.currentTimeMillis()) {
                        AppIconremovemapSyncLastTime = System.currentTimeMillis() + 40000;
                        StartThreadAppIconRemoveMapDownload();
                    }
                }
            }


            // The dashboard icons follow the same compare, mark or download pattern.
            if (!SystemCheckCompleted.containsKey("DASHBOARDICONS") && completed) {

                val = returnZeroIfNull(MyDBObj.GetColValue("SELECT max(TimeValue) cnt FROM DASHBOARDICONS "), LastTimeValues.get("DASHBOARDICONS"));
                LastTempTimeValue = "Icons:" + val + ":" + LastTimeValues.get("DASHBOARDICONS");

                if (Long.valueOf(val) >= Long.valueOf(LastTimeValues.get("DASHBOARDICONS"))) {
                    SystemCheckCompleted.put("DASHBOARDICONS", "1");

                } else {
                    completed = false;
                    if (AppDashBoardSyncLastTime < System.currentTimeMillis()) {
                        AppDashBoardSyncLastTime = System.currentTimeMillis() + 40000;
                        StartThreadDashBoardIconDownload();
                    }
                }
            }


            // The class and division rows follow the same compare, mark or download pattern.
            if (!SystemCheckCompleted.containsKey("CLASS") && completed) {

                val = returnZeroIfNull(MyDBObj.GetColValue("SELECT max(TimeValue) cnt FROM Class"), LastTimeValues.get("CLASS"));
                LastTempTimeValue = "CLASS:" + val + ":" + LastTimeValues.get("CLASS");

                if (Long.valueOf(val) >= Long.valueOf(LastTimeValues.get("CLASS"))) {
                    SystemCheckCompleted.put("CLASS", "1");

                } else {
                    completed = false;
                    if (AppClassDivSyncLastTime < System.currentTimeMillis()) {
                        AppClassDivSyncLastTime = System.currentTimeMillis() + 40000;
                        StartThreadClassDivDownload();
                    }
                }
            }

            // The child list is the last stage. When it passes, every key is marked, and later
            // calls run no queries at all.
            if (!SystemCheckCompleted.containsKey("CHILDLIST") && completed) {

                val = returnZeroIfNull(MyDBObj.GetColValue("SELECT max(TimeValue) cnt FROM CHILDLIST"), LastTimeValues.get("CHILDLIST"));
                LastTempTimeValue = "CHILD:" + val + ":" + LastTimeValues.get("CHILDLIST");

                if (Long.valueOf(val) >= Long.valueOf(LastTimeValues.get("CHILDLIST"))) {

                    SystemCheckCompleted.put("CHILDLIST", "1");

                } else {
                    completed = false;
                    if (AppChildSyncLastTime < System.currentTimeMillis()) {
                        AppChildSyncLastTime = System.currentTimeMillis() + 40000;
                        StartThreadChildListDownload();
                    }
                }

            }
        } catch (Exception e) {
            // Any failure in any stage makes the call report incomplete. Stages already marked
            // during this call keep their marks.
            completed = false;
            Logger.log("error in startmaintask" + e.toString(), true);
        }
        return completed;
    }


    /**
     * Normalises a single-column query result. Text containing "val" or "%" is replaced by
     * fallbackValue, and an empty string becomes "0". Any exception, such as contains on a null
     * value, also yields "0". Example: ("", "500") returns "0", and ("%x", "500") returns "500",
     * which then equals the server value and passes the >= check.
     */
    public String returnZeroIfNull(String value, String fallbackValue) {
        try {
            if ((value.contains("val") || (value.contains("%")))) {
                value = fallbackValue;
            } else if (value.length() <= 0 || value == "") {
                value = "0";
            }
        } catch (Exception e) {
            Logger.log("error" + e.toString(), true);
            value = "0";
        }
        return value;
    }

    /**
     * Downloads branch rows on a new named thread, unless the guard below finds a run still active
     * or recent.
     */
    public void StartThreadBranchDownload() {
        if ((Thread_BranchDownload != null)) {
            // Example: a run that started at t and ended at t+5 s blocks calls made at t+30 s by
            // the 60 s window, but allows one at t+61 s.
            if (Thread_BranchDownload.getState() != Thread.State.TERMINATED || Thread_BranchDownload.isAlive() || Thread_BranchDownloadStarTime + 60000 > System.currentTimeMillis()) {
                return;
            }
        }

        Thread_BranchDownload = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The start time is stamped inside run. Until the thread is scheduled, the
                    // non-TERMINATED state check is what blocks a second start.
                    Thread_BranchDownloadStarTime = System.currentTimeMillis();
                    // The update template keeps the local icon or banner path when the web path is
                    // unchanged or the new path is shorter than 10 characters. Otherwise it blanks
                    // the local path.
                    SyncDataObj.DownLoadDataFromServer("BRANCH", "WS_Syn_Branch", "Insert Into BRANCH(BRANCHID, BRANCHNAME, BRANCHHEAD, BRANCHICONWEBPATH,  BRANCHBANNERWEBPATH, BRANCHBGCOLOR, BRANCHTITLECOLOR, TIMEVALUE,BRANCHEMAIL) Values ('%BRANCHID%', '%BRANCHNAME%', '%BRANCHHEAD%', '%BRANCHICONWEBPATH%', '%BRANCHBANNERWEBPATH%', '%BRANCHBGCOLOR%', '%BRANCHTITLECOLOR%','%TVALUE%','%BRANCHEMAIL%')", "Update BRANCH SET BRANCHNAME='%BRANCHNAME%', BRANCHHEAD = '%BRANCHHEAD%',  BRANCHICONWEBPATH='%BRANCHICONWEBPATH%', BRANCHICONLOCALPATH= (CASE WHEN BRANCHICONWEBPATH='%BRANCHICONWEBPATH%' OR LENGTH('%BRANCHICONWEBPATH%')<10 THEN BRANCHICONLOCALPATH ELSE '' END), BRANCHBANNERWEBPATH='%BRANCHBANNERWEBPATH%', BRANCHBANNERLOCALPATH= (CASE WHEN BRANCHBANNERWEBPATH='%BRANCHBANNERWEBPATH%' OR LENGTH('%BRANCHBANNERWEBPATH%')<10 THEN BRANCHBANNERLOCALPATH ELSE '' END), BRANCHBGCOLOR = '%BRANCHBGCOLOR%', BRANCHTITLECOLOR = '%BRANCHTITLECOLOR%',TIMEVALUE='%TVALUE%', BRANCHEMAIL= '%BRANCHEMAIL%' Where BranchID = '%BRANCHID%'", "BRANCHID", "select max(TimeValue) as ID from Branch", "BRANCH");
                } catch (Exception e) {
                    Logger.log("error in thread StartThreadBranchDownload " + e.toString(), true);
                }
            }
        });
        Thread_BranchDownload.setName("Thread_Branch");
        Thread_BranchDownload.start();
    }

    public void StartThreadChildListDownload() {
        if (Thread_ChildListDownload != null) {
            if (Thread_ChildListDownload.getState() != Thread.State.TERMINATED || Thread_ChildListDownload.isAlive() || Thread_ChildListDownloadStarTime + 60000 > System.currentTimeMillis()) {
                return;
            }
        }

        Thread_ChildListDownload = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread_ChildListDownloadStarTime = System.currentTimeMillis();
                    // The insert sets IMAGESYNCFLAG, SYNCFLAG and NEWFLAG to 1 and EDITFLAG to 0.
                    // The update resets the same flags and blanks IMAGELOCALPATH only when
                    // IMAGEWEBPATH changes.
                    SyncDataObj.DownLoadDataFromServer("CHILDLIST", "Ws_teacher_getchildlist", "INSERT INTO CHILDLIST (CHILDID, FEES, CHILDNAME, STD, DIV, BIRTHDATE, PARENT1NAME,  PARENT2NAME, PARENT1NUMBER, PARENT2NUMBER,IMAGEWEBPATH, EMAILADDRESS,ADDRESS, BRANCHID, IMAGESYNCFLAG, CLASSID, SYNCFLAG, EDITFLAG,NEWFLAG,TIMEVALUE,DELETED,ROLLNO ) VALUES ('%CHILDID%','%FEES%','%CHILDNAME%','%STD%','%DIV%','%BIRTHDATE%','%PARENT1NAME%', '%PARENT2NAME%','%PARENT1NO%','%PARENT2NO%','%IMAGEWEBPATH%', '%EMAILADDRESS%','%ADDRESS%','%BRANCHID%','1', '%CLASSID%', '1', '0','1','%TVALUE%','%DELETED%','%RollNumber%')", "Update CHILDLIST Set  FEES = '%FEES%' , CHILDNAME = '%CHILDNAME%', STD = '%STD%', DIV = '%DIV%', BIRTHDATE = '%BIRTHDATE%', PARENT1NAME = '%PARENT1NAME%',  PARENT2NAME = '%PARENT2NAME%', PARENT1NUMBER = '%PARENT1NO%', PARENT2NUMBER = '%PARENT2NO%' ,  IMAGEWEBPATH = '%IMAGEWEBPATH%', IMAGELOCALPATH = (CASE WHEN IMAGEWEBPATH='%IMAGEWEBPATH%' THEN IMAGELOCALPATH ELSE '' END),   EMAILADDRESS = '%EMAILADDRESS%', ADDRESS = '%ADDRESS%', BRANCHID = '%BRANCHID%',  CLASSID = '%CLASSID%', NEWFLAG='1', SYNCFLAG='1', EDITFLAG='0', IMAGESYNCFLAG='1', TIMEVALUE='%TVALUE%',DELETED = '%DELETED%', ROLLNO= '%ROLLNUMBER%'  Where Childid = '%Childid%'", "CHILDID", "select max(TimeValue) as ID from ChildList", "CHILDLIST");
                } catch (Exception e) {
                    Logger.log("error in thread StartThreadChildList " + e.toString(), true);
                }
            }
        });
        Thread_ChildListDownload.setName("Thread_ChildList");
        Thread_ChildListDownload.start();
    }

    //ICONREMOVEMAP (ICONREMOVEMAPID, ICONID , COMPANYID ,BRANCHID ,LICENSENAME  ,TIMEVALUE)
    public void StartThreadAppIconRemoveMapDownload() {
        if (Thread_AppIconRemoveMapDownload != null) {
            if (Thread_AppIconRemoveMapDownload.getState() != Thread.State.TERMINATED || Thread_AppIconRemoveMapDownload.isAlive() || Thread_AppIconRemoveMapDownloadStarTime + 60000 > System.currentTimeMillis()) {
                return;
            }
        }

        Thread_AppIconRemoveMapDownload = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread_AppIconRemoveMapDownloadStarTime = System.currentTimeMillis();
                    // The rows are matched on ICONREMOVEMAPID. The update rewrites every other
                    // column, including TIMEVALUE.
                    SyncDataObj.DownLoadDataFromServer("ICONREMOVEMAP", "WS_TEACHER_LICENSEREMOVEMAP_DOWNLOAD", "INSERT INTO ICONREMOVEMAP (ICONREMOVEMAPID, ICONID , COMPANYID ,BRANCHID ,LICENSENAME  ,TIMEVALUE) VALUES ('%ICONREMOVEID%', '%ICONID%', '%COMPANYID%', '%BRANCHID%', '%LICENSENAME%', '%TVALUE%')", "UPDATE ICONREMOVEMAP SET ICONID='%ICONID%' , COMPANYID='%COMPANYID%' ,BRANCHID='%BRANCHID%' ,LICENSENAME='%LICENSENAME%'  ,TIMEVALUE='%TVALUE%' where ICONREMOVEMAPID='%ICONREMOVEID%' ", "ICONREMOVEMAPID", "select max(TimeValue) as ID from ICONREMOVEMAP", "ICONREMOVEMAPID");
                } catch (Exception e) {
                    Logger.log("error in thread StartThreadBranchDownload " + e.toString(), true);
                }
            }
        });
        Thread_AppIconRemoveMapDownload.setName("Thread_AppIconRemove");
        Thread_AppIconRemoveMapDownload.start();
    }

    /**
     * Uses the same guard pattern as the other downloads. It passes empty insert and update
     * templates together with a max-TimeValue query on GroupMaster.
     */
    public void StartThreadGroupMasterDownload() {
        if (Thread_GroupMasterDownload != null) {
            if (Thread_GroupMasterDownload.getState() != Thread.State.TERMINATED || Thread_GroupMasterDownload.isAlive() || Thread_GroupMasterStarTime + 60000 > System.currentTimeMillis()) {
                return;
            }
        }

        Thread_GroupMasterDownload = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread_GroupMasterStarTime = System.currentTimeMillis();
                    SyncDataObj.DownLoadDataFromServer("CHILDLIST", "Ws_teacher_getchildlist", "", "", "CHILDID", "select max(TimeValue) as ID from GroupMaster", "CHILDLIST");
                } catch (Exception e) {
                    Logger.log("error in thread StartThreadChildList " + e.toString(), true);
                }
            }
        });
        Thread_GroupMasterDownload.setName("Thread_ChildList");
        Thread_GroupMasterDownload.start();
    }

    public void StartThreadClassDivDownload() {
        if (Thread_ClassDivDownload != null) {
            if (Thread_ClassDivDownload.getState() != Thread.State.TERMINATED || Thread_ClassDivDownload.isAlive() || Thread_ClassDivStarTime + 60000 > System.currentTimeMillis()) {
                return;
            }
        }

        Thread_ClassDivDownload = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread_ClassDivStarTime = System.currentTimeMillis();
                    // Each row's insert template deletes the matching class and division pair and
                    // then inserts it, with the two statements separated by "##". No update
                    // template or ID column is given.
                    SyncDataObj.DownLoadDataFromServer("CLASS", "Ws_teacher_classes", "delete from class where classid='%classid%' and divid='%divid%'## INSERT INTO CLASS (CLASSID, CLASSNAME,DIVID,DIVNAME,TIMEVALUE) VALUES ('%CLASSID%','%CLASSNAME%','%DIVID%','%DIVNAME%','%TVALUE%') ", "", "", " select max(TimeValue) as ID from CLASS ", "CLASS");
                } catch (Exception e) {
                    Logger.log("error in thread StartThreadClassDiv " + e.toString(), true);
                }
            }
        });
        Thread_ClassDivDownload.setName("Thread_ClassDiv");
        Thread_ClassDivDownload.start();
    }

    public void StartThreadDashBoardIconDownload() {
        if (Thread_DashBoardIconDownload != null) {
            if (Thread_DashBoardIconDownload.getState() != Thread.State.TERMINATED || Thread_DashBoardIconDownload.isAlive() || Thread_DashBoardIconStarTime + 60000 > System.currentTimeMillis()) {
                return;
            }
        }

        Thread_DashBoardIconDownload = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread_DashBoardIconStarTime = System.currentTimeMillis();
                    // The update template blanks IMAGELOCALPATH only when IMAGEWEBPATH changes.
                    // This table's time placeholder is %TIMEVALUE%, not %TVALUE%.
                    SyncDataObj.DownLoadDataFromServer("DASHBOARDICONS", "Ws_apkteacher_dashboard", "INSERT INTO DASHBOARDICONS(ICONID, ICONNAME, ICONBASE64SRC, ICONBASE64BG, IMAGEWEBPATH, BRANCHID, CHILDID, COMPANYID, PAGELINKTEACHER,TIMEVALUE,ACTIVEFLAG) VALUES ('%ICONID%', '%ICONNAME%', '%ICONBASE64SRC%', '%ICONBASE64BG%', '%IMAGEWEBPATH%', '%BRANCHID%', '%CHILDID%', '%COMPANYID%', '%PAGELINKTEACHER%','%TIMEVALUE%' ,'%ACTIVE%')", "UPDATE DASHBOARDICONS SET  ICONNAME = '%ICONNAME%', ICONBASE64SRC= '%ICONBASE64SRC%', ICONBASE64BG= '%ICONBASE64BG%', IMAGEWEBPATH='%IMAGEWEBPATH%', IMAGELOCALPATH = (CASE WHEN IMAGEWEBPATH='%IMAGEWEBPATH%' THEN IMAGELOCALPATH ELSE '' END), BRANCHID = '%BRANCHID%', CHILDID = '%CHILDID%', COMPANYID = '%COMPANYID%', PAGELINKTEACHER= '%PAGELINKTEACHER%', ACTIVEFLAG = '%ACTIVE%', TIMEVALUE='%TIMEVALUE%' WHERE ICONID = '%ICONID%'", "ICONID", "select max(TimeValue) as ID from DASHBOARDICONS", "DASHBOARDICONS");
                } catch (Exception e) {
                    Logger.log("error in thread StartThreadDashBoardIcon " + e.toString(), true);
                }
            }
        });
        Thread_DashBoardIconDownload.setName("Thread_DashBoardIcons");
        Thread_DashBoardIconDownload.start();
    }

    public void StartThreadAppResource() {
        if (Thread_ResourcesDownload != null) {
            if (Thread_ResourcesDownload.getState() != Thread.State.TERMINATED || Thread_ResourcesDownload.isAlive() || Thread_ResourceDownloadStarTime + 60000 > System.currentTimeMillis()) {
                return;
            }
        }

        Thread_ResourcesDownload = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread_ResourceDownloadStarTime = System.currentTimeMillis();
                    // Both templates write SyncFlag '0'. Every new or changed resource therefore
                    // becomes pending for StartThreadResourceDownloadSync and holds back the
                    // APPRESOURCESSYNC stage.
                    SyncDataObj.DownLoadDataFromServer("AppResources", "WS_ApkTeacher_AppResources", "Insert Into AppResources (UniqueID, AppType, ResourceType, ResourceName, Resource, Description, TimeValue, EntryDate, SyncFlag)  values ('%UniqueID%', '%AppType%', '%ResourceType%', '%ResourceName%', '%Resource%', '%Description%', '%TimeValue%', '%EntryDate%', '0')", "Update AppResources set UniqueID='%UniqueID%', AppType='%AppType%', ResourceType='%ResourceType%', ResourceName='%ResourceName%', Resource ='%Resource%', Description='%Description%', TimeValue='%TimeValue%', EntryDate='%EntryDate%', SyncFlag='0' where UniqueID='%Uniqueid%' ", "Uniqueid", "select max(TimeValue) as ID from AppResources", "AppResources");
                } catch (Exception e) {
                    Logger.log("error in startmaintask" + e.toString(), true);
                }
            }
        });
        Thread_ResourcesDownload.setName("Thread_Resources");
        Thread_ResourcesDownload.start();
    }

    /**
     * Processes every AppResources row whose SyncFlag is 0, on its own guarded thread.
     */
    public void StartThreadResourceDownloadSync() {
        if (Thread_ResourceDownloadSync != null) {
            if (Thread_ResourceDownloadSync.getState() != Thread.State.TERMINATED || Thread_ResourceDownloadSync.isAlive() || Thread_ResourceDownloadSyncStarTime + 60000 > System.currentTimeMillis()) {
                return;
            }
        }

        Thread_ResourceDownloadSync = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    VMS3DB MyDBObj = VMS3DB.getInstance(ContextObj);
                    Thread_ResourceDownloadSyncStarTime = System.currentTimeMillis();
                    Cursor dbObject = MyDBObj.FireQuery("select UniqueID, AppType, ResourceType, ResourceName, Resource from AppResources where Syncflag='0'");
                    // Reads the cursor's current row before advancing, and leaves the loop once
                    // moveToNext reports no further row.
                    while (dbObject != null) {
                        Hashtable<String, String> rowRes = MyDBObj.GetRowData(dbObject);
                        // A "DB" resource holds SQL statements separated by "##". SyncFlag is set
                        // to 1 only when ExecuteMultipleQuery reports success, so a failing row
                        // stays pending and the sync stage keeps retrying it.
                        if (rowRes.get("RESOURCETYPE").equalsIgnoreCase("DB")) {
                            Logger.Console("EXECUTING:" + rowRes.get("RESOURCE"));
                            if (MyDBObj.ExecuteMultipleQuery(rowRes.get("RESOURCE"), "##")) {
                                Logger.Console("EXECUTING" + rowRes.get("RESOURCE"));
                                String nqry = "Update AppResources set SyncFlag='1' where UniqueId = '" + rowRes.get("UNIQUEID") + "'";
                                Logger.Console(nqry);
                                MyDBObj.ExecuteQuery(nqry);
                            } else {
                                Logger.Console("EXECUTION FAILED:" + rowRes.get("RESOURCE"));
                            }
                        } else {
                            // For any other resource type, RESOURCE is a web address whose file is
                            // saved under AppHtmlPath. The flag update travels with the request as
                            // QUERY and is run by FileDownloadCallBackObj, so the row stays
                            // pending until the download succeeds.
                            Map<String, String> postparam = new HashMap<String, String>();
                            postparam.put("QUERY", "update AppResources set SyncFlag=1 where Uniqueid='" + rowRes.get("UNIQUEID") + "'");
                            String webaddress = rowRes.get("RESOURCE");
                            Logger.Console("DOWNLOADING :" + webaddress);
                            VolleyWebService.getInstance(ContextObj).ImageWebService(webaddress, postparam, PubVar.AppSettings.AppHtmlPath, ContextObj, FileDownloadCallBackObj);
                        }
                        if (!dbObject.moveToNext())
                            break;
                    }
                    if (dbObject != null)
                        dbObject.close();
                } catch (Exception e) {
                    Logger.log("error in startmaintask" + e.toString(), true);
                }
            }
        });
        Thread_ResourceDownloadSync.setName("Thread_TagResourceDownloadSync");
        Thread_ResourceDownloadSync.start();
    }


    /**
     * With isServiceStart set to true, the guard is bypassed. A new thread starts even while the
     * old one runs, and the handle is overwritten. CheckSystemTables passes false.
     */
    public void StartThreadTagDownload(final boolean isServiceStart) {
        if (Thread_TagDownload != null) {
            if (Thread_TagDownload.getState() != Thread.State.TERMINATED || Thread_TagDownload.isAlive() || Thread_TagDownloadStarTime + 60000 > System.currentTimeMillis()) {
                if (!isServiceStart)
                    return;
            }
        }

        Thread_TagDownload = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread_TagDownloadStarTime = System.currentTimeMillis();

                    // Unlike the other downloads, the service address comes from app settings
                    // rather than being a fixed service name.
                    String URLTAGNAME = PubVar.AppSettings.Domain_Tag_url;
                    VMS3DB.getInstance(ContextObj).GetColValue("select max(tagid) as id from Tagnames");

                    // Each tag row deletes any existing row with the same TAGNAME and then inserts
                    // it. The two statements are separated by "@@" here, not by "##".
                    String tmp = "DELETE FROM TAGNAMES WHERE TAGNAME='%TAGNAME%' @@" +
                            "  Insert Into TagNames(  UNIQUENO,TAGNAME,TAGTYPE,TAGVALUE,TAGTEMPLATE,NOTFOUNDMESSAGE,TAGDESCRIPTION,LASTMODIFIED,USERRIGHTS, ADDTABLE,NOOFROWS,NOOFCOLS,TDCOLOR2,TDCOLOR1,DYQUERY,METATAGS,PAGETITLE,CATEGORIES,TAGID) " +
                            " Values ( '%UNIQUENO%', '%TAGNAME%', '%TAGTYPE%', '%TAGVALUE%', '%TAGTEMPLATE%', '%NOTFOUNDMESSAGE%', '%TAGDESCRIPTION%', '%LASTMODIFIED%', '%USERRIGHTS%',  '%ADDTABLE%', '%NOOFROWS%', '%NOOFCOLS%', '%TDCOLOR2%', '%TDCOLOR1%', '%DYQUERY%', '%METATAGS%', '%PAGETITLE%', '%CATEGORIES%', '%TAGID%' )";

                    SyncDataObj.DownLoadDataFromServer("TAGNAMES", URLTAGNAME, tmp, "", "", "select max(TAGID) as ID from TAGNAMES ", "TAGNAMES");

                } catch (Exception e) {
                    Logger.log("error in startmaintask" + e.toString(), true);
                }

            }
        });
        Thread_TagDownload.setName("Thread_TagDownload");
        Thread_TagDownload.start();
    }

    /**
     * Runs the QUERY parameter only when ReturnCode is 1 and the file path is longer than one
     * character. A path containing "noconnectionerror" or "volley" in any case is treated as an
     * error instead. In every other case the row's SyncFlag stays 0.
     */
    public VolleyWebService.VolleyFileDownloadCallBack FileDownloadCallBackObj = new VolleyWebService.VolleyFileDownloadCallBack() {
        @Override
        public void CallBack(String webaddress, String filepath, int ReturnCode, Map<String, String> params) {
            try {
                if (ReturnCode == 1 && filepath.length() > 1) {
                    if (filepath.toLowerCase().contains("noconnectionerror") || filepath.toLowerCase().contains("volley")) {
                        Logger.log("Error downloading file ", true);
                    } else {
                        String query = params.get("QUERY");
                        VMS3DB MyDbObj = VMS3DB.getInstance(ContextObj);
                        MyDbObj.ExecuteQuery(query);
                    }
                } else {
                    Logger.Console("VolleyFileDownloadError: " + webaddress + " : " + filepath);
                }
            } catch (Exception e) {
                Logger.log("error in startmaintask" + e.toString(), true);
            }
        }
    };

    /**
     * Looks at every resource whose type starts with CONTENT. It takes the part after the last "/"
     * and lowercases it, so "files/Page.HTML" becomes "page.html". If that name is longer than 3
     * characters and the file is absent from AppHtmlPath, it runs an update setting that row's
     * syncflag to '1'.
     */
    private void chekAndReDownloadFile() {
        try {
            Cursor cursor = VMS3DB.getInstance(ContextObj).FireQuery("select Uniqueid, Resource from Appresources where resourcetype like 'CONTENT%'");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor != null) {
                        String rescource = PubFun.isNULL(cursor, "Resource", "");
                        String uniqueid = PubFun.isNULL(cursor, "UNIQUEID", "");
                        if (rescource.length() > 10 || rescource != "") {
                            String mFileName = rescource.substring(rescource.lastIndexOf("/") + 1);
                            File file = new File(PubVar.AppSettings.AppHtmlPath + "/" + mFileName.toLowerCase());

                            if (!file.exists() && (mFileName.length() > 3)) {
                                String updateQuery = "Update appresources set syncflag ='1' where Uniqueid='" + uniqueid + "'";
                                VMS3DB MyDbObj = VMS3DB.getInstance(ContextObj);
                                MyDbObj.FireQuery(updateQuery);
                            }

                        }
                        // The current row is handled before moving on, and the loop ends when no
                        // next row exists. The cursor is closed only when it had at least one row.
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Logger.log("error in chekAndDownloadFile" + e.toString(), true);
        }
    }


    /**
     * On a "success" response, this stores the server's latest value for each of nine tables and
     * then runs the all-tables equality check. GROUPMASTER is stored but is not one of the stages
     * in CheckSystemTables.
     */
    public VolleyWebService.VolleyWebServiceCallBack CallBackObj = new VolleyWebService.VolleyWebServiceCallBack() {
        @Override
        public void FuncWebServiceCalBack(String webaddress, String responseString, int ReturnCode, Map<String, String> params) {
            if (ReturnCode == 1 && responseString.length() > 1) {
                JSONObject resultObj = PubFun.GetJsonObject(responseString);
                if (PubFun.GetJsonStr(resultObj, "result").equalsIgnoreCase("success")) {
                    LastTimeValues.put("TAGNAMES", PubFun.GetJsonStr(resultObj, "TAGNAMES"));
                    LastTimeValues.put("APPRESOURCES", PubFun.GetJsonStr(resultObj, "APPRESOURCES"));
                    LastTimeValues.put("APPMASTERSYNC", PubFun.GetJsonStr(resultObj, "APPMASTERSYNC"));
                    LastTimeValues.put("BRANCH", PubFun.GetJsonStr(resultObj, "BRANCH"));
                    LastTimeValues.put("CHILDLIST", PubFun.GetJsonStr(resultObj, "CHILDLIST"));
                    LastTimeValues.put("GROUPMASTER", PubFun.GetJsonStr(resultObj, "GROUPMASTER"));
                    LastTimeValues.put("DASHBOARDICONS", PubFun.GetJsonStr(resultObj, "DASHBOARDICONS"));
                    LastTimeValues.put("CLASS", PubFun.GetJsonStr(resultObj, "CLASS"));
                    LastTimeValues.put("ICONREMOVEMAP", PubFun.GetJsonStr(resultObj, "ICONREMOVEMAP"));
                    CheckIfMasterTablesAreCreatedAndMasterDataIsImported();
                }
            }
            MastLastTimeValueCheckEndTime = System.currentTimeMillis();
        }
    };

    /**
     * Downloads the sync-configuration rows, each replaced by SyncId through a delete and then an
     * insert separated by "@@". No update template or ID column is passed.
     */
    public void StartThreadAppMasterSync() {
        if (Thread_SyncSettings != null) {
            if (Thread_SyncSettings.getState() != Thread.State.TERMINATED || Thread_SyncSettings.isAlive() || Thread_SyncSettingsStarTime + 60000 > System.currentTimeMillis()) {
                return;
            }
        }

        Thread_SyncSettings = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread_SyncSettingsStarTime = System.currentTimeMillis();
                    SyncDataObj.DownLoadDataFromServer("APPMASTERSYNC", "WS_ApkTeacher_AppMasterSync", "DELETE FROM AppMasterSync WHERE SyncId='%SyncId%' @@ " +
                            "  Insert Into AppMasterSync (  SyncId, AppType, TableName, Description, AlertToUser, DownloadMsg, UploadMsg, ProcessInterval,  DownloadWebServiceName, UploadWebServiceName,  DownloadIDColName, DownloadIDColQuery, InsertQuery, UpdateQuery, UploadFetchQuery, AfterUploadUpdateQuery, IsImageLinked, TimeValue, UpdateDate )" +
                            " values (  '%SyncId%', '%AppType%', '%TableName%', '%Description%', '%AlertToUser%', '%DownloadMsg%', '%UploadMsg%', '%ProcessInterval%',  '%DownloadWebServiceName%', '%UploadWebServiceName%',  '%DownloadIDColName%', '%DownloadIDColQuery%', '%InsertQuery%', '%UpdateQuery%', '%UploadFetchQuery%', '%AfterUploadUpdateQuery%', '%IsImageLinked%', '%TimeValue%', '%UpdateDate%')", "", "", "select max(TIMEVALUE) as ID from AppMasterSync", "APPMASTERSYNC");

                } catch (Exception e) {
                    Logger.log("error in startmaintask" + e.toString(), true);
                }

            }
        });
        Thread_SyncSettings.setName("Thread_SyncSetting");
        Thread_SyncSettings.start();

    }

    /**
     * Builds one query that returns 'a' only when each local maximum equals its server value
     * exactly, which is stricter than the >= checks in CheckSystemTables. A local value that is
     * ahead fails. An empty table yields NULL and fails, except ICONREMOVEMAP, where IFNULL lets
     * an empty table match a server value of 0. A missing server value makes replaceAll throw, and
     * that is caught and reported as false.
     */
    public boolean CheckIfMasterTablesAreCreatedAndMasterDataIsImported() {
        boolean status = false;
        try {
            String qry = "Select 'a' where  ((Select max(tagid) from TagNames) = %TAGNAMES%) and ((Select max(TimeValue) from AppResources) = %APPRESOURCES%) and ((Select max(TimeValue) from APPMASTERSYNC) = %APPMASTERSYNC%) and ((Select max(TimeValue) from BRANCH) = %BRANCH%) and ((Select max(TimeValue) from CHILDLIST) = %CHILDLIST%) and ((Select max(TimeValue) from DASHBOARDICONS) = %DASHBOARDICONS%) and ((Select max(TimeValue) from CLASS) = %CLASS%) and IFNULL((Select max(TimeValue) from ICONREMOVEMAP ),0)=%ICONREMOVEMAP%";
            qry = qry.replaceAll("%TAGNAMES%", LastTimeValues.get("TAGNAMES"));
            qry = qry.replaceAll("%APPRESOURCES%", LastTimeValues.get("APPRESOURCES"));
            qry = qry.replaceAll("%APPMASTERSYNC%", LastTimeValues.get("APPMASTERSYNC"));
            qry = qry.replaceAll("%BRANCH%", LastTimeValues.get("BRANCH"));
            qry = qry.replaceAll("%CHILDLIST%", LastTimeValues.get("CHILDLIST"));
            qry = qry.replaceAll("%DASHBOARDICONS%", LastTimeValues.get("DASHBOARDICONS"));
            qry = qry.replaceAll("%CLASS%", LastTimeValues.get("CLASS"));
            qry = qry.replaceAll("%ICONREMOVEMAP%", LastTimeValues.get("ICONREMOVEMAP"));


            VMS3DB MyDBObj = VMS3DB.getInstance(ContextObj);
            if (MyDBObj.GetColValue(qry).equalsIgnoreCase("a")) {
                // The shared settings flag is set to true only on a full match. This method never
                // sets it to false.
                PubVar.AppSettings.MasterServiceSystemTableChecked = true;
                status = true;
            }

        } catch (Exception ex) {
            Logger.log("error in CheckIfMasterTablesAreCreatedAndMasterDataIsImported" + ex.toString(), true);

        }
        return status;
    }

    /**
     * Checks row counts against fixed minimums. TagNames must have at least 6 rows before anything
     * else is checked. After that, any table under its minimum is appended to the list: TagNames
     * 50, AppResources 20, APPMASTERSYNC 2, BRANCH 1, DASHBOARDICONS 5, CLASS 10. Example: 30 tag
     * rows add "Tagnames,", and the method returns false.
     */
    public boolean CheckIfMasterTablesAreCreated() {
        VMS3DB MyDBObj = VMS3DB.getInstance(ContextObj);
        boolean status = false;
        try {
            String missingtable = "";
            long val = PubFun.IsNumeric(MyDBObj.GetColValue("Select count('a') as cnt from TagNames"), 0L);
            if (val < 6) {
                Logger.log("Master Tables Not Created ", true);
                PubVar.AppSettings.MasterServiceSystemTableChecked = false;
                return status;
            } else {
                val = PubFun.IsNumeric(MyDBObj.GetColValue("Select count('a') as cnt from TagNames"), 0L);
                if (val < 50) {
                    missingtable = missingtable + "Tagnames,";
                }

                val = PubFun.IsNumeric(MyDBObj.GetColValue("Select count('a') as cnt from AppResources"), 0L);
                if (val < 20) {
                    missingtable += "AppResources,";
                }

                val = PubFun.IsNumeric(MyDBObj.GetColValue("Select count('a') as cnt from APPMASTERSYNC"), 0L);
                if (val < 2) {
                    missingtable = missingtable + "APPMASTERSYNC,";
                }

                val = PubFun.IsNumeric(MyDBObj.GetColValue("Select count('a') as cnt from BRANCH"), 0L);
                if (val < 1) {
                    missingtable = missingtable + "Branch,";
                }

                val = PubFun.IsNumeric(MyDBObj.GetColValue("Select count('a') as cnt from DASHBOARDICONS"), 0L);
                if (val < 5) {
                    missingtable = missingtable + "DashboardIcons,";
                }

                val = PubFun.IsNumeric(MyDBObj.GetColValue("Select count('a') as cnt from CLASS"), 0L);
                if (val < 10) {
                    missingtable = missingtable + "Class,";
                }


                // The shortest entry, "Class,", is 6 characters long, so a length over 5 means at
                // least one table fell short.
                if (missingtable.length() > 5) {
                    Logger.log("Missing Master Tables " + missingtable, true);
                    PubVar.AppSettings.MasterServiceSystemTableChecked = false;
                    return status;
                } else {
                    status = true;
                }
            }
        } catch (Exception ex) {
            // A query failure returns false without changing MasterServiceSystemTableChecked.
            return status;
        }
        try {
            PubVar.AppSettings.MasterServiceSystemTableChecked = true;
        } catch (Exception ex) {

        }


        return status;
    }


}
