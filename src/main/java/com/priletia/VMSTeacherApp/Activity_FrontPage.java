/*
 * Hosts a WebView front page where pages are shown by name with a parameter string through
 * YkodeObj.ShowTag. Each page shown is kept on BackNavigationStack as a {name, parameters} pair.
 * onResume registers the broadcast receiver and copies profile values into session keys. It then
 * either shows the start page and wires the WebView bridge, or reloads the page on top of the
 * stack. Calls from the page arrive in the bridge callback, which dispatches on uritype and action
 * to database work, other activities, upload threads or a new page. Activities started with
 * request code 1 return extras that are merged into the top page's parameters before it is shown
 * again.
 */
package com.priletia.VMSTeacherApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Hashtable;
import java.util.Set;
import java.util.Stack;

public class Activity_FrontPage extends Activity implements View.OnClickListener {
    /**
     * Bound to this activity when it is constructed, and used throughout for showing pages,
     * setting session values, splitting parameter strings and reading values from them.
     */
    Ykode YkodeObj = new Ykode(this);

    /**
     * Each entry is {pageName, parameterString}, and the top entry names the page last pushed.
     * Back navigation, CheckPreviousPage and PushParametersToCurentPageParameters read the top
     * entry, and the bridge callback pushes onto it.
     */
    Stack<String[]> BackNavigationStack = new Stack<String[]>();
    protected ProgressDialog progressDialog;
    /**
     * After a peek this refers to the same array as the stack top, so assigning TempTagDetails[1]
     * also changes the parameters stored in that stack entry.
     */
    String[] TempTagDetails = new String[2];
    Receiver MyReceiver = new Receiver();
    /**
     * Set by PushParametersToCurentPageParameters. CheckPreviousPage does nothing while it is
     * still empty.
     */
    String PageNameBeforeIntent = "";
    WebView MyTag;
    AsyncTaskRunner runner = new AsyncTaskRunner();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PubVar.AppSettings.InitializeAppSettings(getApplicationContext());

        // The layout and MyTag are set up only when this check passes; otherwise the activity
        // finishes right after the toast.
        if (!PubVar.AppSettings.CheckAppInitialized(getApplicationContext())) {
            Toast.makeText(
                    Activity_FrontPage.this,
                    "Error: Initialising Main-Activity. Please restart App. ",
                    Toast.LENGTH_LONG).show();
            finish();
        } else {
            setContentView(R.layout.frontpage);
            MyTag = (WebView) findViewById(R.id.mytag);
        }

        // Runs in both branches. An AsyncTask instance can be executed only once, and this field
        // is created once per activity.
        runner.execute();

    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example when the activity finished before onResume; the catch logs
            // it.
            unregisterReceiver(MyReceiver);
        } catch (Exception e) {
            Logger.log(e.toString(), true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves whatever TempTagDetails last held, which is normally the page most recently shown
        // or peeked.
        savedInstanceState.putString("LASTPAGE", TempTagDetails[0]);
        savedInstanceState.putString("LASTPARAMS", TempTagDetails[1]);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void SetGlobalVariables() {
        YkodeObj.setMySession("S_TEACHERID",
                String.valueOf(PubVar.Profile.TeacherId));
        YkodeObj.setMySession("S_TEACHERNAME",
                PubVar.Profile.TeacherName);
        YkodeObj.setMySession("S_AUTHKEY", PubVar.Profile.AuthKey);
        YkodeObj.setMySession("S_IMEI", PubVar.Profile.IMEI);
        YkodeObj.setMySession("S_GCMID", PubVar.Profile.GcmID);
        YkodeObj.setMySession("S_HTMLPATH", "file://" + PubVar.AppSettings.AppHtmlPath);
    }

    @Override
    public void onBackPressed() {
        try {
            // The top entry is the page on screen, so it is popped first and the entry beneath it
            // is shown. Example: [selectbranch, dashboard] becomes [selectbranch] and selectbranch
            // is shown; [selectbranch] becomes empty and the activity finishes.
            if (!BackNavigationStack.empty()) {
                BackNavigationStack.pop();
            }
            if (!BackNavigationStack.empty()) {
                TempTagDetails = BackNavigationStack.peek();
                YkodeObj.ShowTag(TempTagDetails[0], TempTagDetails[1],
                        MyTag, Activity_FrontPage.this);
            } else {
                finish();
            }
        } catch (Exception e) {

            Logger.log("error in on backpressed" + e.toString(), true);
        }
    }

    /**
     * Set by onActivityResult, which Android delivers before onResume. onResume then skips its
     * setup and reload, because CheckPreviousPage has already redisplayed the page with the
     * returned extras. It is cleared at the end of onResume so the next resume runs normally.
     */
    boolean ResumeAfterOnActivityResult = false;

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (!ResumeAfterOnActivityResult) {
                //////Checking Application Class Variables////////////////
                if (!PubVar.AppSettings.InitializeAppSettings(getApplicationContext())) {
                    Toast.makeText(this, "Error Initilaizing App", Toast.LENGTH_LONG).show();
                    finish();
                }
                // The CSS check repeats on every normal resume until the shared flag becomes true.
                if (!PubVar.CheckYkodeCss_Flag) {
                    YkodeObj.CheckCSSFiles();
                }
                StartReceiver();
                SetGlobalVariables();
                // On the first resume the stack is empty, so the start page is pushed and the
                // bridge is wired. Later resumes reload the top page through CheckPreviousPage
                // with the activity's launching intent.
                if (BackNavigationStack.empty()) {
                    InitializeActivity();
                } else {

                    CheckPreviousPage(getIntent());

                }
            }
            ResumeAfterOnActivityResult = false;
        } catch (Exception e) {
            Log.d("error", e.toString());
        }
    }

    // Reloads the current page with the returned intent extras appended to its parameters
    private void CheckPreviousPage(Intent intent) {
        try {
            // Acts only after PushParametersToCurentPageParameters has recorded a page name, which
            // happens just before this activity leaves for another screen.
            if (PageNameBeforeIntent.length() > 0 && !BackNavigationStack.empty()) {
                TempTagDetails = BackNavigationStack.peek();
                String parameters = "";
                if (intent.getExtras() != null) {
                    Bundle getBundle = intent.getExtras();
                    Set<String> keys = getBundle.keySet();
                    // Builds key=value pairs joined by &, in the Bundle's key-set order. Each
                    // value is concatenated as text, so a null value becomes "null".
                    for (String eachkey : keys) {
                        Object obj = getBundle.get(eachkey);
                        if (parameters.length() > 0) {
                            parameters += "&";
                        }
                        parameters += eachkey + "=" + obj;
                    }
                }

                // Example: top parameters "TRANID=5" and extras {COUNT=2} give "&COUNT=2", so
                // ShowTag receives "TRANID=5&COUNT=2". With empty top parameters no leading & is
                // added. The combined string goes only to ShowTag; the stack entry keeps its old
                // parameters.
                parameters = TempTagDetails[1].length() > 0 ? "&" + parameters : parameters;
                YkodeObj.ShowTag(TempTagDetails[0], TempTagDetails[1] + parameters, MyTag, Activity_FrontPage.this);
            }
        } catch (Exception e) {
            Logger.log("Error in CheckPrevious Page " + e.toString(), true);
        }
    }

    /**
     * Handles two of the four actions registered in StartReceiver: SyncDownloaded shows the
     * TableUpdated extra in a toast, and uploadedtoserver dismisses the dialog field if it is set.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction()
                        .equalsIgnoreCase("android.intent.action.SyncDownloaded")) {
                    Toast.makeText(
                            Activity_FrontPage.this,
                            "Table Updated "
                                    + intent.getExtras().get(
                                    "android.intent.action.TableUpdated"),
                            Toast.LENGTH_LONG).show();
                }
                // Throws on a null action; the catch logs it.
                if (intent.getAction()
                        .equalsIgnoreCase("android.intent.action.uploadedtoserver")) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                }
            } catch (Exception e) {
                Logger.log("Error in Reciever in ActivityForntpage" + e.toString(), true);
            }
        }

    }

    private void StartReceiver() {
        // Called on every resume that does not follow an activity result, and unregistered in
        // onDestroy. TAGUPDATED and showTag are registered, but the receiver takes no action for
        // them.
        IntentFilter myfilter = new IntentFilter();
        myfilter.addAction("android.intent.action.TAGUPDATED");
        myfilter.addAction("android.intent.action.uploadedtoserver");
        myfilter.addAction("android.intent.action.SyncDownloaded");
        myfilter.addAction("android.intent.showTag");
        registerReceiver(MyReceiver, myfilter);

    }

    private void InitializeActivity() {

        try {
            // The start page is pushed before it is shown so the stack top matches the display.
            // The bridge is wired only here, when the stack is empty.
            BackNavigationStack.push(new String[]{"apk_teacher_selectbranch", ""});
            SetWebViewCallBack();
            YkodeObj.ShowTag("apk_teacher_selectbranch", "", MyTag, Activity_FrontPage.this);

        } catch (Exception e) {

            Logger.log("error in Activity_TestCreatetag" + e.toString(), true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    ///// main btns
    protected ProgressDialog dialog;

    @Override
    public void onClick(View v) {
        int ViewId = v.getId();
        try {
            // Each button id is checked separately. This one sets checkMastertime, opens the sync
            // screen with a checkfiles extra and closes this activity.
            if (ViewId == R.id.btnCreateTag) {
                PubVar.Profile.checkMastertime = true;
                startActivity(new Intent(Activity_FrontPage.this, Activity_SyncMasterData.class).putExtra("checkfiles", "checkfiles"));
                finish();
            }

            if (ViewId == R.id.btnSyncTag) {

                Toast.makeText(Activity_FrontPage.this, "Downloading Tags", Toast.LENGTH_LONG).show();
                // Pushes three command names onto the shared command stack in this order; no
                // thread is started here.
                PubVar.AppSettings.MasterServiceCommandStack.push("TAGNAMES");
                PubVar.AppSettings.MasterServiceCommandStack.push("APPMASTERSYNC");
                PubVar.AppSettings.MasterServiceCommandStack.push("APPRESOURCES");
                Toast.makeText(Activity_FrontPage.this, " Syncingn Tag and resources", Toast.LENGTH_LONG).show();

            }
            if (ViewId == R.id.btnSyncMaster) {
                // Shows the page without pushing a stack entry, so the stack top still names the
                // previous page and Back pops that one.
                YkodeObj.ShowTag("APK_Teacher_ViewTableList", "", MyTag, Activity_FrontPage.this);
            }
        } catch (Exception e) {
            Logger.log("Activity_Frontpage Onclick" + e.toString(), true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK with request code 1 and a non-null intent is handled; every
        // startActivityForResult call in this class uses code 1.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                if (intent != null) {
                    ResumeAfterOnActivityResult = true;
                    CheckPreviousPage(intent);
                }
            }
        }
    }

    ///// Web View
    private void SetWebViewCallBack() {
        // Registers one callback with a new WebViewBridge, taking the arguments target, action,
        // parameters and uritype. "vms" runs native actions, "Web" opens a login URL, "link" opens
        // a browser, and any other uritype with a non-empty action navigates to that page.
        try {
            WebViewBridge webObj = new WebViewBridge(Activity_FrontPage.this);
            webObj.BridgeWebView(MyTag, new WebViewBridge.CallBack() {
                @Override
                public void Call(String target, String action, String parameters, String uritype) {

                    // Parsed once and shared by every branch below.
                    Hashtable<String, String> ParamHash = YkodeObj.splitParameters(parameters);
                    if (uritype.equalsIgnoreCase("vms")) {
                        if (action.equalsIgnoreCase("ATTACH")) {
                            // The parameters are merged into the top page first, so
                            // CheckPreviousPage can rebuild that page with them when the picker
                            // returns.
                            PushParametersToCurentPageParameters(ParamHash);
                            AttachFilesToCategory(ParamHash);
                        } else if (action.equalsIgnoreCase("SELECTCHILD")) {
                            PushParametersToCurentPageParameters(ParamHash);
                            // This class's fully qualified name is passed as the CLASS extra, and
                            // request code 1 routes the result through onActivityResult.
                            Intent oIntent = new Intent(PubVar.AppSettings.AppContext, ActivityPrivateMemberList.class);
                            oIntent.putExtra("CLASS", "com.priletia.VMSTeacherApp.Activity_FrontPage");
                            startActivityForResult(oIntent, 1);

                        } else if (action.equalsIgnoreCase("SELECTRECEIPIENT")) {
                            PushParametersToCurentPageParameters(ParamHash);
                            String TranId = YkodeObj.GetHashData(ParamHash, "TRANID");
                            String FileCategory = YkodeObj.GetHashData(ParamHash, "FILECATEGORY");
                            Intent oIntent = new Intent(PubVar.AppSettings.AppContext, Activity_SelectReceipients.class);
                            oIntent.putExtra("FILECATEGORY", FileCategory);
                            oIntent.putExtra("TRANID", TranId);
                            startActivityForResult(oIntent, 1);
                        } else if (action.equalsIgnoreCase("deletefile")) {
                            // Single quotes in the id are doubled so the value stays inside the
                            // SQL string literal. The current page is not reloaded afterwards.
                            String strSql = "DELETE FROM FILE WHERE FILEID= \'"
                                    + YkodeObj.GetHashData(ParamHash, "id").replace("'", "''") + "\'";
                            VMS3DB.getInstance(Activity_FrontPage.this).ExecuteQuery(strSql);


                        } else if (action.equalsIgnoreCase("preview")) {
                            String filepath = YkodeObj.GetHashData(ParamHash, "file");
                            // The regex "\\\\" matches one backslash, so all backslashes are
                            // removed; for example "a\/b.jpg" becomes "a/b.jpg".
                            filepath = filepath.replaceAll("\\\\", "");
                            // Sets PageNameBeforeIntent, so the resume after the viewer closes
                            // reloads this page through CheckPreviousPage.
                            PushParametersToCurentPageParameters(ParamHash);
                            displayFileInGallary(filepath);

                        } else if (action.equalsIgnoreCase("downloadallsettings")) {
                            PubVar.Profile.checkMastertime = true;
                            startActivity(new Intent(Activity_FrontPage.this, Activity_SyncMasterData.class));
                            finish();
                        } else if (action.equalsIgnoreCase("SENDEMAIL")) {
                            sendEmail();
                        } else if (action.equalsIgnoreCase("RESYNCTOSERVER")) {
                            // The two upload threads are started on separate MasterServiceV3
                            // instances, one after the other.
                            new MasterServiceV3().StartThread_UploadFiles();
                            new MasterServiceV3().StartThread_UploadSyncData("");
                            Toast.makeText(Activity_FrontPage.this, "Trying syncing to server.Please wait and check after sometime. If status remain same then press sync button again.", Toast.LENGTH_LONG).show();
                        } else if (action.equalsIgnoreCase("Syncresources")) {
                            Toast.makeText(Activity_FrontPage.this, "Downloading Tags", Toast.LENGTH_LONG).show();
                            // Pushes the same three commands as the btnSyncTag button, then also
                            // opens the sync screen and finishes this activity.
                            PubVar.AppSettings.MasterServiceCommandStack.push("TAGNAMES");
                            PubVar.AppSettings.MasterServiceCommandStack.push("APPMASTERSYNC");
                            PubVar.AppSettings.MasterServiceCommandStack.push("APPRESOURCES");
                            Toast.makeText(Activity_FrontPage.this, " Syncingn Tag and resources", Toast.LENGTH_LONG).show();
                            PubVar.Profile.checkMastertime = true;
                            startActivity(new Intent(Activity_FrontPage.this, Activity_SyncMasterData.class).putExtra("checkfiles", "checkfiles"));
                            finish();

                        } else if (action.equalsIgnoreCase("relogin")) {
                            // Partial relogin needs a network connection; Logout asks for
                            // confirmation first and then clears more tables.
                            UserRelogin(false);

                        } else if (action.equalsIgnoreCase("Logout")) {
                            confirmationLogout();

                        } else {

                            // The default case passes the action and the unparsed parameters to
                            // GetTag. The result goes back to the page through callbackfromandroid
                            // after any upload flags are handled.
                            String data = YkodeObj.GetTag(action, parameters, Activity_FrontPage.this);
                            if (ParamHash.containsKey("_UPLOADFILE")) {
                                MasterServiceV3 oservice = new MasterServiceV3();
                                oservice.StartThread_UploadFiles();
                                PubVar.AppSettings.MasterServiceCommandStack.push("UPLOADFILES");
                            }
                            if (ParamHash.containsKey("_UPLOADSTACK")) {
                                MasterServiceV3 oservice = new MasterServiceV3();
                                oservice.StartThread_UploadSyncData("");
                                // The _UPLOADSTACK value is wrapped in a CountSetting and queued
                                // after the sync thread has been started.
                                PubVar.AppSettings.UploadSyncDataList.add(new PubVar.CountSetting(ParamHash.get("_UPLOADSTACK")));
                            }

                            // Both values go through toJsStringLiteral, so quotes or line breaks
                            // in them cannot end the JavaScript string early.
                            MyTag.loadUrl("javascript:callbackfromandroid(" + toJsStringLiteral(action) + "," + toJsStringLiteral(data) + ");");
                        }

                    } else if (uritype.equalsIgnoreCase("Web")) {
                        target = target.replaceAll("(?i)web://", "");
                        String cdeurl = PubVar.AppSettings.Domain_Ws_url.replace("webservice",
                                "login")
                                + "?username= "
                                + PubVar.Profile.UserName
                                + "&key= "
                                + PubVar.Profile.AuthKey
                                + "&target="
                                + target;
                        startActivity(new Intent(Activity_FrontPage.this, ShowMyWebContent2.class)
                                .putExtra("url", cdeurl));

                    } else if (uritype.equalsIgnoreCase("link")) {

                        String urllink = target.substring(7);// remove scheme prefix
                        String input;
                        // API 23 (M) and later get https, older versions get http.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            input = "https://" + urllink;

                        } else {

                            input = "http://" + urllink;
                        }

                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(input));
                        startActivity(i);


                    } else if (action.length() > 0) {
                        // If the page is already on the stack, the stack is cut back to below its
                        // entry so pushing it again adds no duplicate. Example: [selectbranch,
                        // dashboard, X] going to dashboard becomes [selectbranch], then the new
                        // dashboard entry is pushed.
                        if (CheckIfPageFoundInStack(action)) {
                            ClearStackTillPageFound(action);
                        }
                        // A dashboard request with BRANCHID must load that branch first. If no row
                        // is found, nothing is pushed, even though the stack may already have been
                        // cut back above.
                        if (action.equalsIgnoreCase("apk_teacher_dashboard") && ParamHash.containsKey("BRANCHID")) {
                            if (!SelectBranch(ParamHash.get("BRANCHID"))) {
                                Toast.makeText(Activity_FrontPage.this, "Error Selecting Branch.", Toast.LENGTH_LONG).show();
                            } else {
                                BackNavigationStack.push(new String[]{action, parameters});
                                YkodeObj.ShowTag(action, parameters, MyTag, Activity_FrontPage.this);
                            }
                        } else {
                            BackNavigationStack.push(new String[]{action, parameters});
                            YkodeObj.ShowTag(action, parameters, MyTag, Activity_FrontPage.this);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.log("error in SetWebViewCallBack [ViewAlerts]" + e.toString(), true);
        }
    }

    /**
     * YES runs the full logout through UserRelogin(true); NO only closes the dialog.
     */
    private void confirmationLogout() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle("Confirmation");
            builder.setMessage("Are you sure you wants to Logout?");

            // Set up the buttons
            builder.setPositiveButton("YES",	new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Logout clears every personal table and needs no network connection.
                    UserRelogin(true);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("NO",	new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();

        } catch (Exception e) {
            Logger.log("error in markFileAsDeleted", true);
        }
    }

    private void UserRelogin(Boolean isCompleteLogout) {
        try {
            // A full logout clears ten tables and goes to login. A relogin needs a network
            // connection, clears four tables, sets ReloginFlag and reads the IMEI before going to
            // login. The progress dialog is shown and dismissed within the same call.
            if (isCompleteLogout) {

                VMS3DB.getInstance(this)
                        .YkodeExecuteMultipleQuery(
                                "delete from SETUP ## delete from CHILDLIST  ## delete from BRANCH ## delete from ICONREMOVEMAP ## delete from DASHBOARDICONS  ## delete from MESSAGE ## delete from SCHOOLCALENDER ## delete from FILE## delete from PAYMENTS## delete from ATTENDANCE");
                startActivity(new Intent(this, ActivityLogin.class));
                finish();
            } else {

                if (PubVar.isNetworkConnected(this)) {
                    progressDialog = ProgressDialog
                            .show(this, "Please wait while we reconfigure your app.",
                                    "", true);
                    PubVar.ReloginFlag = true;
                    PubVar.getIMEI(this);
                    VMS3DB.getInstance(this)
                            .YkodeExecuteMultipleQuery(
                                    "delete from setup ## delete from childlist  ## delete from branch ## delete from iconremovemap");
                    startActivity(new Intent(this, ActivityLogin.class));
                    progressDialog.dismiss();
                    finish();
                } else {
                    Toast.makeText(
                            this,
                            "No internet connection found 'Relogin Request' requires active internet connection.",
                            Toast.LENGTH_LONG).show();
                }
            }

        } catch (Exception e) {
            Logger.log("Error " + e.toString(), true);
        }
    }

    private void sendEmail() {

        try {
            // The body is teacher name, branch name and user name separated by commas. The
            // message/rfc822 type makes the chooser list email apps.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{"support@school-mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Test");
            emailIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    PubVar.Profile.TeacherName + "," + PubVar.Profile.BRANCHNAME + ","
                            + PubVar.Profile.UserName);
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent,
                    "Choose an email provider :"));

        } catch (Exception e) {
            Logger.log("Error in sendEmail $ActivityFrontPage$" + e.toString(), true);
        }
    }

    private boolean SelectBranch(String BranchId) {
        boolean retValue = false;
        try {
            // Quotes in BranchId are doubled before the id is placed in the SQL literal.
            // GetRowData returning null means no matching branch.
            Hashtable<String, String> objData = VMS3DB.getInstance(this).GetRowData("SELECT BRANCHID, BRANCHNAME, BRANCHHEAD, BRANCHICONWEBPATH, BRANCHICONLOCALPATH, BRANCHBANNERLOCALPATH, BRANCHBGCOLOR, BRANCHTITLECOLOR FROM BRANCH WHERE BRANCHID ='" + BranchId.replace("'", "''") + "'");
            if (objData != null) {
                // Copies eight columns into the profile and into S_ session keys.
                // BRANCHBANNERLOCALPATH is stored under the names BRANCHBANNERPATH and
                // S_BRANCHBANNERPATH.
                PubVar.Profile.BranchID = objData.get("BRANCHID");
                PubVar.Profile.BRANCHNAME = objData.get("BRANCHNAME");
                PubVar.Profile.BranchHead = objData.get("BRANCHHEAD");
                PubVar.Profile.BRANCHICONWEBPATH = objData.get("BRANCHICONWEBPATH");
                PubVar.Profile.BRANCHICONLOCALPATH = objData.get("BRANCHICONLOCALPATH");
                PubVar.Profile.BRANCHBGCOLOR = objData.get("BRANCHBGCOLOR");
                PubVar.Profile.BRANCHTITLECOLOR = objData.get("BRANCHTITLECOLOR");
                PubVar.Profile.BRANCHBANNERPATH = objData.get("BRANCHBANNERLOCALPATH");
                YkodeObj.setMySession("S_BRANCHID", objData.get("BRANCHID"));
                YkodeObj.setMySession("S_BRANCHNAME", objData.get("BRANCHNAME"));
                YkodeObj.setMySession("S_BRANCHICONWEBPATH", objData.get("BRANCHICONWEBPATH"));
                YkodeObj.setMySession("S_BRANCHICONLOCALPATH", objData.get("BRANCHICONLOCALPATH"));
                YkodeObj.setMySession("S_BRANCHBGCOLOR", objData.get("BRANCHBGCOLOR"));
                YkodeObj.setMySession("S_BRANCHTITLECOLOR", objData.get("BRANCHTITLECOLOR"));
                YkodeObj.setMySession("S_BRANCHBANNERPATH", objData.get("BRANCHBANNERLOCALPATH"));
                YkodeObj.setMySession("S_BRANCHID", objData.get("BRANCHID"));
                retValue = true;
            }

        } catch (Exception e) {
            Logger.log("ERROR SelectBranch  " + e.toString(), true);
        }
        // True only when a row was found and copied; a missing row or any exception gives false.
        return retValue;
    }

    private boolean CheckIfPageFoundInStack(String page) {
        if (BackNavigationStack.isEmpty()) {
            return false;
        } else {
            // Stack iterates from bottom to top, comparing names without case, and returns true at
            // the first match.
            for (String[] item : BackNavigationStack) {
                if (item[0].equalsIgnoreCase(page)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pops until the top names the page, then pops that entry too, so the page and everything
     * above it are removed. Calling peek on an empty stack throws EmptyStackException, so the
     * stack must not be empty on entry. If the stack empties before a match is found, the method
     * returns. With duplicate entries, only the topmost match and the entries above it are
     * removed.
     */
    private void ClearStackTillPageFound(String page) {
        while (!BackNavigationStack.peek()[0].equalsIgnoreCase(page)) {
            BackNavigationStack.pop();
            if (BackNavigationStack.empty()) {
                return;
            }
        }
        BackNavigationStack.pop();
    }

    /**
     * Same unwinding as ClearStackTillPageFound, with apk_teacher_dashboard as the fixed page
     * name.
     */
    private void ClearStackTillDashBoard() {
        while (!BackNavigationStack.peek()[0].equalsIgnoreCase("apk_teacher_dashboard")) {
            BackNavigationStack.pop();
            if (BackNavigationStack.empty()) {
                return;
            }
        }
        BackNavigationStack.pop();
    }

    private void PushParametersToCurentPageParameters(Hashtable<String, String> ParamHash) {
        try {
            if (!BackNavigationStack.empty()) {

                // Records the top page's name and works on its array directly, so the merged
                // string written to TempTagDetails[1] is stored in that stack entry.
                TempTagDetails = BackNavigationStack.peek();
                PageNameBeforeIntent = TempTagDetails[0];
                Hashtable<String, String> CurrentPageParamHash = new Hashtable<String, String>();
                String parameters = "";
                if (TempTagDetails[1].length() > 0) {
                    CurrentPageParamHash = YkodeObj.splitParameters(TempTagDetails[1]);
                }

                // Incoming values replace existing values for the same key. The string is rebuilt
                // in Hashtable order, so key order can change.
                for (String key : ParamHash.keySet()) { // traversing
                    CurrentPageParamHash.put(key, ParamHash.get(key));
                }

                for (String key : CurrentPageParamHash.keySet()) {// forming string
                    // Any key=value pair is at least two characters, so this adds a separator
                    // before every pair after the first. Example: {A=1, B=2} gives "A=1&B=2", in
                    // whatever order the keys come.
                    if (parameters.length() > 1) {
                        parameters += "&";
                    }
                    parameters += key + "=" + CurrentPageParamHash.get(key);

                }
                TempTagDetails[1] = parameters;
            }
        } catch (Exception e) {

            Logger.log("Error in PushParametersToCurentparameters" + e.toString(), true);
        }
    }

    private void AttachFilesToCategory(Hashtable<String, String> ParamHash) {
        try {
            String TranId = YkodeObj.GetHashData(ParamHash, "TRANID");
            String FileCategory = YkodeObj.GetHashData(ParamHash, "FILECATEGORY");
            String FileType = YkodeObj.GetHashData(ParamHash, "INTENTTYPE");
            // Only these three types open AttachFiles, with request code 1; VIDEO and any other
            // type do nothing.
            if (FileType.equalsIgnoreCase("CAMERAPICTURE") || FileType.equalsIgnoreCase("DOCUMENT") || FileType.equalsIgnoreCase("GALLERY")) {
                Intent oIntent = new Intent(Activity_FrontPage.this, AttachFiles.class);
                oIntent.putExtra("FILETYPE", FileType);
                oIntent.putExtra("TRANID", TranId);
                oIntent.putExtra("FILECATEGORY", FileCategory);
                startActivityForResult(oIntent, 1);

            } else if (FileType.equalsIgnoreCase("VIDEO")) {
            }

        } catch (Exception e) {

            Logger.log("Error in AttachFilesToCategory" + e.toString(), true);

        }
    }

    private void displayFileInGallary(String currentFile) {
        try {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String mimeType;
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            if (!currentFile.toUpperCase().contains("FILE:")) {
                currentFile = "file://" + currentFile;

            }

            // fileExt returns null when there is no dot, and the MIME type is then looked up from
            // a null extension. NEW_TASK is set on the intent before it starts, and a missing
            // viewer is reported in a toast.
            mimeType = myMime.getMimeTypeFromExtension(fileExt(currentFile));
            newIntent.setDataAndType(Uri.parse(currentFile), mimeType);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(newIntent);

            } catch (ActivityNotFoundException e) {

                Toast.makeText(this, "No handler for this type of file.",
                        Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            Logger.log("Errro in displayFileInGallary", true);
        }
    }

    private static String toJsStringLiteral(String value) {
        // String.valueOf turns a null value into the text "null".
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    private String fileExt(String url) {
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();
        }

    }

}
