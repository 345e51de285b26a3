/*
 * Decides at launch whether the teacher's master data is fresh enough to go straight to the front
 * page, or whether it must be re-synced, the user re-authenticated, or logged in again. When a
 * sync is needed it shows a progress layout, asks the WS_APKTeacher_MasterTimeValues web service
 * for master time values with SyncMasterDataObj's callback, and polls every five seconds with
 * MyTask on a Timer thread. MyTask and UpdateProgressBars read state held on the shared
 * SyncMasterData object and on PubVar, and post every view change to the UI thread. Once every
 * group is ticked and the system tables check out, the sync time is written to Setup and StartMain
 * opens the front page.
 */
package com.priletia.VMSTeacherApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_SyncMasterData extends Activity implements View.OnClickListener {

    /**
     * One Timer serves the activity; onBackPressed cancels it, while StartMain relies on
     * FlagCloseMyTask and the task's own cancel instead.
     */
    Timer MyTimer = new Timer();
    TimerTask MyTaskObj = new MyTask();
    TextView showCount;
    WebView WebViewObj;
    SyncMasterData SyncMasterDataObj=null;
    /**
     * Set by StartMain; the next timer run sees it and cancels the task, so polling stops after
     * leaving this screen.
     */
    private boolean FlagCloseMyTask=false;
    /**
     * Keeps the three-minute warning in MyTask from being posted more than once.
     */
    private boolean FlagCheckIfMasterTablesAreCreated=false;
    static boolean FirstTime=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            boolean AppInitilized = PubVar.AppSettings.CheckAppInitialized(getApplicationContext());
            if(!AppInitilized){
                Toast.makeText(this, "Error: Initialising Sync-Master. Please restart App. ", Toast.LENGTH_LONG).show();
            }
            else{
                if (SyncMasterDataObj==null) {
                    SyncMasterDataObj = SyncMasterData.getInstance(this, PubVar.Profile.TeacherId);
                }
            }
            SynMasterData_Activity();
        }
        catch (Exception ex){
            Toast.makeText(this, "Error: Starting Select Branch. " + ex.toString(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void SynMasterData_Activity() {

        try{
            FirstTime = false;
            Hashtable<String, String> rowData;
            VMS3DB DBObj = VMS3DB.getInstance(this);
            // Cleared so that MyTask re-runs CheckSystemTables, unless the fast path below marks
            // it checked.
            PubVar.AppSettings.MasterServiceSystemTableChecked=false;

            //get setup time to lead current setup if found.
            rowData = DBObj.GetRowData("select LASTMASTERSYNCTIME ," +
                    " CUSTOFFMILISECONDSWITHOUTLOGIN from Setup" +
                    " Limit 1");
            // Loaded before the branch below, which reads ProfileFound, Authentication,
            // checkMastertime and TeacherId from the profile.
            PubVar.Profile.GetProfileInfo(this);

            if (rowData != null) {
                PubVar.Profile.LastMasterSyncTimeMilliSecond = PubFun.IsNumeric(rowData.get("LASTMASTERSYNCTIME"), 0L);
                // The stored cut-off is multiplied by 15; for example a stored 60000 gives 900000
                // ms, so a last sync at 1000000 stays fresh until 1900000.
                PubVar.Profile.CutOffMilliSecondTime = 15 *
                        PubFun.IsNumeric(rowData.get("CUSTOFFMILISECONDSWITHOUTLOGIN"), 0L);
            }

            if(PubVar.Profile.ProfileFound) {
                // Fast path: still inside the window, master tables present and no forced master
                // time check, so the sync screen is skipped entirely.
                if( PubVar.Profile.LastMasterSyncTimeMilliSecond + PubVar.Profile.CutOffMilliSecondTime > System.currentTimeMillis()
                        && SyncMasterDataObj.CheckIfMasterTablesAreCreated()
                        && PubVar.Profile.checkMastertime == false) {
                    PubVar.AppSettings.MasterServiceSystemTableChecked = true;
                    //start main if conditions is alright.
                    StartMain();
                }
                else if((PubVar.Profile.LastMasterSyncTimeMilliSecond + PubVar.Profile.CutOffMilliSecondTime)
                        < System.currentTimeMillis() && PubVar.Profile.Authentication == true || PubVar.Profile.checkMastertime)
                {

                    //next check if login is authenticated
                    setContentView(R.layout.activity_syncmasterdata);
                    // Bound before the timer starts, because every MyTask run writes the received
                    // value into this view.
                    showCount = (TextView) findViewById(R.id.showCount);

                    //now start time value syncing.
                    HashMap<String, String> MapValues = new HashMap();
                    MapValues.put("TEACHERID", String.valueOf(PubVar.Profile.TeacherId));
                    MapValues.put("AUTHKEY", PubVar.Profile.AuthKey);
                    // The timer task reads this start time for its three-minute check.
                    SyncMasterDataObj.MastLastTimeValueCheckStartTime=System.currentTimeMillis();
                    //calling volly for making network calls
                    VolleyWebService volleyObj = VolleyWebService.getInstance(Activity_SyncMasterData.this);
                    // The response goes to SyncMasterDataObj.CallBackObj; MyTask sees its effect
                    // only through the SyncMasterDataObj fields it polls.
                    volleyObj.FutureWebService(MapValues, null, "WS_APKTeacher_MasterTimeValues", Activity_SyncMasterData.this, SyncMasterDataObj.CallBackObj);

                    // A fresh task is needed because Timer.schedule throws IllegalStateException
                    // for a TimerTask that was already scheduled or cancelled.
                    MyTaskObj = new MyTask();
                    // First run after one second, then every five seconds, on the Timer's own
                    // background thread.
                    MyTimer.schedule(MyTaskObj, 1000, 5000);
                }
                else {

                    //as not authenticated till now, re-authenticate user
                    Toast.makeText(this, "Closing App. Re-Authentication Required", Toast.LENGTH_LONG).show();
                    // Both flags are set and the activity finishes without starting another
                    // screen.
                    PubVar.Profile.Reauthenticate=true;
                    PubVar.Profile.Authentication=true;

                    finish();
                }
            }
            else{ // atleast if profile is not found call login activity.

                Toast.makeText(this, "Re-Login Again. Not Logged in", Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, ActivityLogin.class));

                //no need to call sync activity
                finish();
            }
        }catch (Exception ex){
            Toast.makeText(this, "Error " + ex.toString(), Toast.LENGTH_LONG).show();
            Logger.log("[FragmentHomework] *ERROR* IN $onCreateView$ :: error = " + ex.toString(), true);
            finish();
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Cancelling the Timer discards MyTask, so no later run touches this finished activity.
        MyTimer.cancel();
        //call ending of finish
        finish();
    }

    @Override
    public void onClick(View v) {
        // The Ignore button in the configuration warning lets the user go on to the front page
        // without waiting for the sync.
        if(v.getId()==R.id.BtnConfigWarningIgnore){
            StartMain();
        }
    }

    private void StartMain(){
        // StartMain does not cancel the Timer itself; this flag makes the pending MyTask cancel on
        // its next run.
        FlagCloseMyTask=true;
        startActivity(new Intent(this, Activity_FrontPage.class));
        finish();
    }

    /**
     * Returns true only when all five groups (tags, settings, resources, branch, children) have
     * their keys in SystemCheckCompleted, swapping each finished group's spinner for a tick. The
     * visibility check makes repeated calls no-ops, and because it touches views it must run on
     * the UI thread, which MyTask ensures through runOnUiThread.
     */
    private boolean UpdateProgressBars(){
        boolean ReturnValue=true;

        if (SyncMasterDataObj.SystemCheckCompleted.containsKey("TAGNAMES") == true) {
            if (((ProgressBar) findViewById(R.id.DownloadTagProgress)).getVisibility() == View.VISIBLE) {
                ((ProgressBar) findViewById(R.id.DownloadTagProgress)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.DownloadTagTick)).setVisibility(View.VISIBLE);
            }
        }
        else{
            ReturnValue=false;
        }
        if (SyncMasterDataObj.SystemCheckCompleted.containsKey("APPMASTERSYNC") == true) {
            if (((ProgressBar) findViewById(R.id.DownloadSettingsProgress)).getVisibility() == View.VISIBLE) {
                ((ProgressBar) findViewById(R.id.DownloadSettingsProgress)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.DownloadSettingsTick)).setVisibility(View.VISIBLE);
            }
        }
        else{
            ReturnValue=false;
        }

        // The resource group needs three keys, APPRESOURCES, APPRESOURCESSYNC and DASHBOARDICONS,
        // before its tick is shown.
        if ((SyncMasterDataObj.SystemCheckCompleted.containsKey("APPRESOURCES") == true
                && SyncMasterDataObj.SystemCheckCompleted.containsKey("APPRESOURCESSYNC") == true)
                &&  SyncMasterDataObj.SystemCheckCompleted.containsKey("DASHBOARDICONS") == true) {
            if (((ProgressBar) findViewById(R.id.DownloadResourceProgress)).getVisibility() == View.VISIBLE) {
                ((ProgressBar) findViewById(R.id.DownloadResourceProgress)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.DownloadResourceTick)).setVisibility(View.VISIBLE);
            }
        }
        else{
            ReturnValue=false;
        }

        if (SyncMasterDataObj.SystemCheckCompleted.containsKey("BRANCH") == true) {
            if (((ProgressBar) findViewById(R.id.DownloadBranchProgress)).getVisibility() == View.VISIBLE) {
                ((ProgressBar) findViewById(R.id.DownloadBranchProgress)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.DownloadBranchTick)).setVisibility(View.VISIBLE);
            }
        }
        else{
            ReturnValue=false;
        }

        // The child group is ticked only when both CHILDLIST and CLASS are done.
        if ((SyncMasterDataObj.SystemCheckCompleted.containsKey("CHILDLIST") == true
            && SyncMasterDataObj.SystemCheckCompleted.containsKey("CLASS") == true)) {
            if (((ProgressBar) findViewById(R.id.DownloadChildProgress)).getVisibility() == View.VISIBLE) {
                ((ProgressBar) findViewById(R.id.DownloadChildProgress)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.DownloadChildTick)).setVisibility(View.VISIBLE);
            }
        }
        else{
            ReturnValue=false;
        }
        return ReturnValue;
    }

    /**
     * Polls on the Timer thread; the system table check runs here, while every view change is
     * posted to the UI thread.
     */
    private class MyTask extends TimerTask {
        public void run() {
            try {
                //we first check if timer is to be stopped.
                if (FlagCloseMyTask) {
                    cancel();
                    return;
                }
                if(SyncMasterDataObj.MastLastTimeValueCheckEndTime>0) { //if sync is finished.
                    if (SyncMasterDataObj.LastTimeValues.size() > 0) { //check if we have data in LastTimeValues table
                        //check the system tables if not yet checked, a master time check is requested, or no group is ticked yet.
                        if (!PubVar.AppSettings.MasterServiceSystemTableChecked || PubVar.Profile.checkMastertime || SyncMasterDataObj.SystemCheckCompleted.isEmpty()) {
                            // Runs the table check off the UI thread and keeps its result;
                            // clearing checkMastertime makes a forced check happen only once.
                            PubVar.AppSettings.MasterServiceSystemTableChecked = SyncMasterDataObj.CheckSystemTables();
                            PubVar.Profile.checkMastertime = false;
                        }
                        Activity_SyncMasterData.this.runOnUiThread(new Runnable() {
                            public void run() {
                                showCount.setText(SyncMasterDataObj.LastTempTimeValue);
                                if (UpdateProgressBars()) {//all is fine
                                    // Both maps are cleared once every group is ticked; if the
                                    // tables were not yet confirmed, the next run finds
                                    // LastTimeValues empty and takes the branch below.
                                    SyncMasterDataObj.SystemCheckCompleted.clear();
                                    SyncMasterDataObj.LastTimeValues.clear();
                                    if(PubVar.AppSettings.MasterServiceSystemTableChecked) {
                                        //finally close linear layout and dysplay StartMain scree.
                                        String strsql = "Update Setup set LASTSYNCTIME='%time%', LASTMASTERSYNCTIME='%time%'".replaceAll("(?i)%time%",String.valueOf(System.currentTimeMillis()));
                                        // The same current time goes into LASTSYNCTIME and
                                        // LASTMASTERSYNCTIME; the latter starts the freshness
                                        // window read on the next launch.
                                        VMS3DB.getInstance(Activity_SyncMasterData.this).ExecuteQuery(strsql);
                                        MyTask.this.cancel();
                                        StartMain();
                                    }
                                }
                            }
                        });
                    }
                    //we have no updated data from last time value sync service.
                    else{
                        // No values came back: with the window expired the configuration warning
                        // is shown and polling continues; otherwise the front page opens.
                        Activity_SyncMasterData.this.runOnUiThread(new Runnable(){
                            public void run() {
                                showCount.setText(SyncMasterDataObj.LastTempTimeValue);
                                if((PubVar.Profile.LastMasterSyncTimeMilliSecond + PubVar.Profile.CutOffMilliSecondTime) < System.currentTimeMillis()) {
                                    //here we display option to open settings page. if cut-off time has passed.
                                    ((LinearLayout) findViewById(R.id.LinerLayoutConfigWarning)).setVisibility(View.VISIBLE);
                                }
                                else {
                                    //as we have continousely not received updated master values. so we skip this activity.
                                    MyTask.this.cancel();
                                    StartMain();
                                }
                            }
                        });
                    }
                }
                //after 3 mins without sync-time the warning is shown once.
                else if(SyncMasterDataObj.MastLastTimeValueCheckStartTime+(1000*60*3)<System.currentTimeMillis()
                        && !FlagCheckIfMasterTablesAreCreated
                        && SyncMasterDataObj.CheckIfMasterTablesAreCreated()){
                    // Reached only while no end time is recorded. Example: a start time of 1000000
                    // first qualifies after 1180000, since three minutes is 180000 ms, and only if
                    // the master tables exist; the flag is set before posting so later runs skip
                    // this.
                    FlagCheckIfMasterTablesAreCreated = true;

                    Activity_SyncMasterData.this.runOnUiThread(new Runnable() {
                        public void run() {
                            ((LinearLayout) findViewById(R.id.LinerLayoutConfigWarning)).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
            catch (Exception ex){
                // Catching here keeps the Timer thread alive, since an exception escaping run
                // would terminate the Timer and stop all polling.
                Logger.log("error in MyTask [ViewChildList]" + ex.toString(), true);
            }
        }
    }

    /**
     * Shows a modal dialog that back or an outside touch cannot dismiss; its OK button simply
     * closes it.
     */
    private void ShowMessage(String Title, String Message) {
        new AlertDialog.Builder(Activity_SyncMasterData.this)
                .setTitle(Title)
                .setMessage(Message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }
}
