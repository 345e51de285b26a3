/*
 * Holds process-wide static state for the teacher app: server URLs, storage paths and sync queues
 * in AppSettings, the cached SETUP row in Profile, and broadcast action names in INTENTNAMES. It
 * also has device, file, image, notification and network helpers. CheckAppInitialized sets
 * AppContext first, then calls InitializeAppSettings, which builds the folder paths.
 * InitializeAppSettings fills Profile.IMEI through getIMEI, creates the folders and picks the
 * URLs; CheckAppInitialized then loads the profile with GetProfileInfo. SetProfile writes a server
 * JSON reply into SETUP and reloads the same static fields, so every reader sees the last stored
 * row.
 */
package com.priletia.VMSTeacherApp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;
import java.util.UUID;

import org.json.JSONObject;

public class PubVar {
    public static Thread MainTaskThread=null;
    public static boolean CheckYkodeCss_Flag=false;
    public static boolean gcmUpdateAlerts=false;
    public static boolean GCMUpdated=false;

    public static boolean ReloginFlag =false;
    /**
     * Profile.GetProfileInfo clears this whenever it reads a SETUP row with a non-zero TEACHERID.
     */
    public static boolean AuthenticationFailed =false;

    public static boolean authentication=true;




    /**
     * Reloads the whole profile from SETUP first, so Profile.IMEI holds the stored value. That
     * value is used when it has at least 5 characters; otherwise an id is derived. On any
     * exception the error is logged and the empty string is returned.
     */
    public static String getIMEI(Context context) {
        String imei = "";
        try {
            // Side effect: every Profile field is overwritten from the SETUP row, not just IMEI.
            Profile.GetProfileInfo(context);
            // A stored "" or "0" is shorter than 5 characters, so it falls through to getUniqueID.
            if (Profile.IMEI.length()<5)
            {
                imei=getUniqueID(context);
            }
            else
            {
                imei=Profile.IMEI;
            }
        } catch (Exception e) {
            Logger.log("[PubFun] $getIMEI$ :: error = " + e.toString(), true);
        }
        return imei;
    }

    /**
     * Tries each source in turn and consults the next one only while the current candidate is
     * shorter than 5 characters: device id, then ANDROID_ID, then a subscriber-based value, then a
     * random UUID. Nothing is stored, so a random result differs on each call.
     */
    public static String getUniqueID(Context context)
    {
        try {
            // STEP 1: device id from the telephony service
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null device id becomes "" so the length check below works. If the telephony call
            // throws (for example a SecurityException without phone-state permission), the catch
            // block takes over.
            String uuid=tManager.getDeviceId()!=null?tManager.getDeviceId():"";

            if (uuid.length()<5)
            {
                // If ANDROID_ID comes back null, the length check that follows throws and control
                // moves to the catch block.
                uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            // STEP 2
            if (uuid.length()<5)
            {
                uuid = "subsID" + ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            }

            // STEP 3: if no id found generate a random one
            return uuid.length()<5 ? String.valueOf(UUID.randomUUID()) : uuid;
        } catch (Exception e) {
            Logger.log("Error getUniqeID" + e.toString(), true);
            // The fallback keeps ANDROID_ID only when it is non-null and at least 5 characters;
            // otherwise it returns a fresh random UUID.
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return androidId != null && androidId.length() >= 5 ? androidId : String.valueOf(UUID.randomUUID());
        }
    }

    /**
     * Returns the byte length as a decimal string, so a 2048-byte file gives "2048". A missing
     * file and an exception both give "0", which an empty file also gives.
     */
    public static String getFileSize(String filepath)
    {
        String fileSize="0";
        try
        {
            File file=new File(filepath);

            if (file.exists())
            {
                fileSize=String.valueOf(file.length());
            }
        }
        catch (Exception e)
        {
            Logger.log("Error in pubvar $getfilesize$ "+e.toString(),true);
        }
        return fileSize;
    }


    /**
     * The result is "height,width", height first: an image 1080 tall and 1920 wide gives
     * "1080,1920". An exception gives "0,0".
     */
    public static String getHeightWidth(String imgPath)
    {
        int imageHeight=0;
        int imageWidth=0;
        try
        {
            imgPath=PubFun.getRealPathFromURI(imgPath);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outHeight and outWidth without allocating pixels. If
            // decoding fails, the platform sets both to -1, giving "-1,-1".
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgPath, options);
            imageHeight = options.outHeight;
            imageWidth = options.outWidth;

        }
        catch (Exception e)
        {
            Logger.log("Error in getHeightWidth"+e.toString(),true);
        }
        return String.valueOf(imageHeight)+","+String.valueOf(imageWidth);
    }

    /**
     * Avoids repeating the maker when the model already begins with it. startsWith is
     * case-sensitive, so maker "maker" with model "maker Z1" gives "Maker Z1", while maker "Maker"
     * with model "maker Z1" gives "Maker maker Z1".
     */
    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer))
        {
            return capitalize(model);
        }
        else
        {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as is; null or empty input gives
     * "".
     */
    private static String capitalize(String s)
    {
        if (s == null || s.length() == 0)
        {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first))
        {
            return s;
        }
        else
        {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    /**
     * Posts a notification with a fixed title and the given text; tapping it opens ActivityLogin
     * and dismisses it. The intent is built from AppSettings.AppContext, so that must have been
     * set by initialization. If building fails, the exception is only logged.
     */
    public static void PhoneNotification(String Message, Context context) {
        try {

            PendingIntent pendingIntent;
            Intent openIntent;
            openIntent = new Intent(AppSettings.AppContext, ActivityLogin.class);


            // Request code 0 with FLAG_UPDATE_CURRENT means a matching earlier pending intent is
            // updated in place rather than a new one being created.
            pendingIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The vibration pattern waits 1000 ms and then vibrates for 1000 ms. The green light
            // turns on for 3000 ms and off for 3000 ms.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.teacher_small)
                    .setContentTitle("New VMS Update")
                    .setContentText(Message)
                    .setContentIntent(pendingIntent)
                    .setVibrate(new long[]{1000,1000}).setLights(Color.GREEN, 3000, 3000)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id of 0 makes each call replace the previous notification instead of
            // stacking a new one.
            notificationManager.notify(0, notificationBuilder.build());

        } catch (Exception ex) {
            Logger.log("Pushnotification " + ex.toString(), true);
        }
    }


    /**
     * Static configuration: server URLs, storage paths filled in by InitializeAppSettings, SMS and
     * tag flags, and the shared sync queues.
     */
    public static final class AppSettings {
        public static String Domain_Ws_url="http://school-portal.example/webservice.asp";
        public static String Domain_Tag_url="https://school-sync.example/tagnames.asp";
        public static String Domain_Sms_url="https://www.smszone.in/vmsalert.asp?";
        public static final int TotalThreads = 5;

        public static String AppName = "VMSEDUT";
        public static String AppLogFileName = "Teacherlog.txt";

        /**
         * These paths stay empty until InitializeAppSettings runs; callers test their length to
         * know whether setup has happened.
         */
        public static String AppPath = "";
        public static String AppExternalPath = "";
        public static String AppLogFilePath = "";
        public static String AppChildImagesPath = "";

        public static String AppProfilePath = "";
        public static String AppHtmlPath ="";
        public static String AppConfigPath = "";
        public static String AppTempPath = "";
        public static String AppVerNo = "13";
        /**
         * createFolders appends a tagged message here for each failure; InitializeAppSettings
         * treats any content as failure.
         */
        public static String ErrorCreatingDefaultFolders = "";

        public static boolean SMSmessageSent=false;
        public static boolean SMSVerified=false;
        public static boolean DownloadTags=true;
        public static String OriginatingNumber="";


        /**
         * Set by CheckAppInitialized to the application context, and overwritten by
         * InitializeAppSettings with whatever context it is given. PhoneNotification and
         * SetProfile read it.
         */
        public static Context AppContext;




        /**
         * A read-only mount reports a different state, so only a fully mounted, writable card
         * returns true.
         */
        public static boolean isSDCardMounted() {
            boolean isSDPresent = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
            return isSDPresent;
        }

        /**
         * Runs three stages in order: ensure AppContext, ensure the paths, ensure the profile is
         * loaded. Any failing stage or exception returns false. GetProfileInfo also returns true
         * when SETUP has no row, so before first login this returns true with ProfileFound still
         * false. Each such call queries SETUP again.
         */
        public static boolean CheckAppInitialized(Context appContext) {
            try {
                if (AppContext == null)
                    AppContext = appContext.getApplicationContext();

                if (AppContext == null)
                    return false;

                // paths are set up either already or by initializing now
                if (!((PubFun.IsNull(AppPath).length() >= 1) && (PubFun.IsNull(AppExternalPath).length() >= 1))
                        && !InitializeAppSettings(appContext))
                    return false;


                // GetProfileInfo returns false only when it throws, so an empty SETUP table does
                // not fail this step.
                if (Profile.ProfileFound == false || Profile.Authentication == false) {
                    if (!Profile.GetProfileInfo(AppContext))
                        return false;
                }


                return true;
            } catch (Exception ex) {
                Logger.log("[PubVar] $CheckAppInitialized$ :: error = " + ex.toString(), true);
            }
            return false;
        }

        /**
         * Computes the paths once per process: once AppPath is longer than 1 character, later
         * calls return true at once, though AppContext is still replaced each time. Internal data
         * goes under filesDir/VMSEDUT. Everything else goes under the first external files dir,
         * for example <ext>/VMSEDUT/Teacherlog.txt and <ext>/VMSEDUT/childimages.
         */
        public static boolean InitializeAppSettings(Context appContext) {
            AppName = "VMSEDUT";
            AppContext = appContext;

            if (AppPath.length() > 1)
                return true;


            AppPath = appContext.getFilesDir().getAbsolutePath() + "/" + AppName;
            // Index 0 is the primary external directory. If that entry is null, toString throws;
            // with no local catch, the exception reaches CheckAppInitialized, which logs it and
            // returns false.
            AppExternalPath = ContextCompat.getExternalFilesDirs(appContext,null)[0].toString() + "/" + AppName;
            AppLogFilePath = AppExternalPath + "/" + AppLogFileName;

            AppChildImagesPath  = AppExternalPath + "/childimages";

            AppProfilePath = AppExternalPath + "/profile";
            AppConfigPath = AppExternalPath + "/config";
            AppTempPath = AppExternalPath + "/Sent";
            AppHtmlPath=AppPath+"/TagOutFiles";

            // getIMEI reads SETUP, so the database must be usable here. This also refreshes every
            // Profile field.
            Profile.IMEI  = PubVar.getIMEI(AppContext);

            // CHECK if Default directory path is writable, other wise we must abort.
            createFolders();

            // Both branches set the web-service URL to the same https value, replacing the field's
            // initial value. Only API 23 and above also reassign the tag and SMS URLs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                Domain_Ws_url = "https://school-portal.example/webservice.asp";
                Domain_Tag_url = "https://school-sync.example/tagnames.asp";
                Domain_Sms_url = "https://www.smszone.in/vmsalert.asp?";
            }
            else
            {
                Domain_Ws_url =  "https://school-portal.example/webservice.asp";
            }

            // Any folder failure returns false. The paths are already assigned, however, so a
            // later call exits early at the AppPath check without retrying folder creation.
            if (ErrorCreatingDefaultFolders.length() > 1) //set if error occured creating dir.
            {
                Log.d("InitializeAppSettings", ErrorCreatingDefaultFolders);
                return false;

            }

            return true;
        }

        /**
         * Resets the error text, then tries each directory in turn and keeps going after a
         * failure. Each parent is tried before its children: AppPath before AppHtmlPath, and
         * AppExternalPath before its subfolders. An exception appends its text and skips the
         * remaining directories.
         */
        public static void createFolders() {
            try {
                ErrorCreatingDefaultFolders = "";

                if (PubFun.CreteDirectorIfNotExists(AppPath) == false)
                    ErrorCreatingDefaultFolders += "[CreateFolder]:Failed Creating " + AppPath;


                // First we check if APP External Path Exists.
                if (PubFun.CreteDirectorIfNotExists(AppExternalPath) == false)
                    ErrorCreatingDefaultFolders += "[CreateFolder]:Failed Creating " + AppExternalPath;

                if (PubFun.CreteDirectorIfNotExists(AppChildImagesPath) == false)
                    ErrorCreatingDefaultFolders += "[CreateFolder]:Failed Creating " + AppChildImagesPath;
                if (PubFun.CreteDirectorIfNotExists(AppProfilePath) == false)
                    ErrorCreatingDefaultFolders += "[CreateFolder]:Failed Creating " + AppProfilePath;


                if (PubFun.CreteDirectorIfNotExists(AppConfigPath) == false)
                    ErrorCreatingDefaultFolders += "[CreateFolder]:Failed Creating " + AppConfigPath;
                if (PubFun.CreteDirectorIfNotExists(AppTempPath) == false)
                    ErrorCreatingDefaultFolders += "[CreateFolder]:Failed Creating " + AppTempPath;

                if (PubFun.CreteDirectorIfNotExists(AppHtmlPath) == false)
                    ErrorCreatingDefaultFolders += "[CreateFolder]:Failed Creating " + AppHtmlPath;
            } catch (Exception ex) {
                ErrorCreatingDefaultFolders += "[Login]:[createFolder]:" + ex.toString();
            }

        }

        public static boolean isMasterServiceRunning=false;

        /**
         * Process-wide work queues: the stack holds pending master-service commands, and each list
         * holds one CountSetting per table for upload, download or file sync.
         */
        public static Stack<String> MasterServiceCommandStack = new Stack<String>();
        public static ArrayList<CountSetting> UploadSyncDataList = new ArrayList<CountSetting>();
        public static ArrayList<CountSetting> DownloadSyncDataList = new ArrayList<CountSetting>();
        public static ArrayList<CountSetting> FileSyncDataList = new ArrayList<CountSetting>();
        public static boolean MasterServiceSystemTableChecked = false;

    }

    /**
     * Per-table retry schedule. A new entry is due one second after creation: created at 1,000,000
     * ms, its NextCheckTime is 1,001,000, with zero attempts.
     */
    static class CountSetting {
        public String TableName = "";
        public long NextCheckTime = 0L;
        public int AttemptCheckCount = 0;

        public CountSetting(String tableName) {
            this.NextCheckTime = System.currentTimeMillis() + 1000;
            this.AttemptCheckCount = 0;
            TableName = tableName;
        }
    }

    /**
     * Static cache of the single SETUP row. GetProfileInfo fills it and SetProfile writes the row
     * and then refreshes it.
     */
    public static final class Profile {


        public static String UserName = "";
        public static String TeacherName = "";
        /**
         * The initial value is shorter than 10 characters, so the first getAuthKey call reads the
         * key from SETUP.
         */
        public static String AuthKey = "1111";
        public static String EmailAddress = "";
        public static String IMEI = "";
        public static String ClassID = "";

        public static String BranchID = "";
        public static String BranchName = "";
        public static String LicenseData="";
        public static String ClassName = "";
        public static String ServerIPAddress="school-portal.example";
        public static int ServerPort = 1009;
        public static String GcmID="";
        /**
         * True once a SETUP row has been read. ProfileFound additionally needs a non-zero
         * TEACHERID.
         */
        public static boolean Authentication = false;
        public static boolean ProfileFound=false;
        public static int TeacherId=0;

        public static String CurrentDivision="";


        public static String BRANCHBGCOLOR ="#fff";
        public static String BRANCHTITLECOLOR ="#000";
        public static String BRANCHNAME ="";
        public static String BRANCHBANNERPATH ="";
        public static String BRANCHICONLOCALPATH ="";
        public static String BRANCHICONWEBPATH ="";
        public static boolean Reauthenticate =false;


        public static String BranchHead="";


        public static boolean checkMastertime=false;
        public static boolean gcmUpdateAlerts=false;


        public static long LastLoginMilliSecond=0;
        /**
         * Loaded from CUSTOFFMILISECONDSWITHOUTLOGIN; SetProfile's insert path writes a fixed
         * value to that column.
         */
        public static long CutOffMilliSecondTime=0; //could be 3 days fixed
        public static long LastMasterSyncTimeMilliSecond=0;



        /**
         * Uses the cached key only when it has at least 10 characters; otherwise it reads SETUP
         * again. An empty read or an exception gives "GETAUTH:ERROR". A stored key of 1 to 9
         * characters is returned but re-read on every call. If the read yields null, the length
         * check throws, giving the error text, and the next call resets the key to "" first.
         */
        public static String getAuthKey(Context context)
        {
            try {
                if (AuthKey == null)
                    AuthKey = "";
                if (AuthKey.length() < 10) {
                    AuthKey = VMS3DB.getInstance(context).GetColValue("SELECT AUTHKEY FROM SETUP LIMIT 1");
                    if (AuthKey.length() < 1)
                        return "GETAUTH:ERROR";
                    return AuthKey;
                }
                    return AuthKey;

            }
            catch (Exception e)
            {
                Logger.Console("error in getTeacherid"+e.toString());
            }
            return "GETAUTH:ERROR";

        }

        /**
         * A positive cached id is returned without a query; otherwise SETUP is read and -1 is the
         * fallback handed to PubFun.IsNumeric. A stored id of 0 or less is queried again on every
         * call. An exception returns "-1".
         */
        public static String getTeacherId(Context context)
        {
            try {
                if (TeacherId <= 0)
                    TeacherId = PubFun.IsNumeric(VMS3DB.getInstance(context).GetColValue("SELECT TEACHERID FROM SETUP LIMIT 1"),-1);

                return String.valueOf(TeacherId);
            }
            catch (Exception e)
            {
                Logger.Console("error in getTeacherid"+e.toString());
            }
            return "-1";
        }





        /**
         * Has three outcomes. A row fills every field and sets Authentication. An empty result
         * clears only Authentication and leaves the other fields untouched. A null cursor clears
         * only ProfileFound. All three return true; only an exception returns false.
         */
        public static boolean GetProfileInfo(Context context){
            try {

                Cursor c = VMS3DB.getInstance(context).FireQuery("SELECT * FROM SETUP LIMIT 1");
                if (c != null) {
                    if (c.getCount() > 0) {
                        TeacherName = PubFun.isNULL(c, "TEACHERNAME", "");
                        UserName = PubFun.isNULL(c, "USERNAME", "");
                        AuthKey = PubFun.isNULL(c, "AUTHKEY", "");
                        EmailAddress = PubFun.isNULL(c, "EMAILADDRESS", "");
                        IMEI = PubFun.isNULL(c, "IMEI", "");
                        ClassID = PubFun.isNULL(c, "CLASSID", "");
                        // parseInt throws on a non-integer TEACHERID such as "". The method then
                        // returns false with the fields above already overwritten; the same
                        // applies to PORT below.
                        TeacherId = Integer.parseInt(PubFun.isNULL(c, "TEACHERID", "0"));
                        BranchHead = PubFun.isNULL(c, "BRANCHHEAD", "0");
                        ServerIPAddress = PubFun.isNULL(c, "SERVERADDRESS", "0");
                        ServerPort = Integer.parseInt(PubFun.isNULL(c, "PORT", "0"));
                        GcmID = PubFun.isNULL(c, "GCMID", "");
                        LastLoginMilliSecond = PubFun.IsNumeric(PubFun.isNULL(c, "LASTLOGINMILISECONDS", ""),0L);



                        String lastMasterSyncTime=PubFun.isNULL(c, "LASTMASTERSYNCTIME", "0");
                        LastMasterSyncTimeMilliSecond = PubFun.IsNumeric(lastMasterSyncTime,0L);

                        String cuttofftime=PubFun.isNULL(c, "CUSTOFFMILISECONDSWITHOUTLOGIN", "0");
                        CutOffMilliSecondTime = PubFun.IsNumeric(cuttofftime,0L);


                        // Authentication is set before the TEACHERID test, so a row with TEACHERID
                        // 0 leaves it true while ProfileFound is false and AuthenticationFailed is
                        // kept.
                        Authentication=true;
                       if ( TeacherId==0)
                           ProfileFound=false;
                       else
                       {
                           ProfileFound=true;
                           PubVar.AuthenticationFailed=false;
                       }


                    } else
                       Authentication=false;
                    // Runs after either branch of the row-count test, so the cursor is closed
                    // whether or not a row was found.
                    c.close();

                } else {
                   // Authentication keeps its previous value on this path.
                   ProfileFound=false;
                }


                return true;
            } catch (Exception ex) {

                Logger.log("[PubFun] $GetProfileInfo$ :: error = " + ex.toString(), true);
                return false;
            }
        }

        // doubles single quotes so a value can sit inside an SQL string literal
        private static String sqlQuote(String value) {
            // A value like O'Neil becomes O''Neil; null is passed through unchanged.
            return value == null ? null : value.replace("'", "''");
        }

        /**
         * With Insert true, SETUP is emptied and one new row is written; otherwise every SETUP row
         * is updated. IMEI, AuthKey and GcmID come from the current static fields, not the JSON,
         * so the caller must set them first. Invalid JSON or an exception returns false.
         */
        public static boolean SetProfile(String jsonResponce, boolean Insert) {
            try {
                Logger.log("In setProfile", true);
                VMS3DB db =VMS3DB.getInstance(AppSettings.AppContext);
                String cmd="";
                if (Insert) {
                    db.ExecuteQuery("DELETE FROM SETUP");
                    // TEACHERVERIFIED, LASTMASTERSYNCTIME and the cutoff column take fixed values
                    // here. The update template has no TEACHERID, BRANCHID, USERNAME, IMEI,
                    // INSTALLDATE or GCMID placeholders, so those replace calls leave it
                    // unchanged.
                    cmd="Insert into SETUP (TEACHERID, BRANCHID, TEACHERNAME, USERNAME, TEACHERVERIFIED, LASTSYNCTIME, INSTALLDATE, IMEI, EMAILADDRESS, AUTHKEY, CLASSID, SERVERADDRESS, PORT,GCMID,LASTLOGINMILISECONDS,LASTMASTERSYNCTIME,CUSTOFFMILISECONDSWITHOUTLOGIN,BRANCHHEAD) Values ('%%TEACHERID%%', '%%BRANCHID%%','%%TEACHERNAME%%', '%%USERNAME%%', '1', '%%LASTSYNCTIME%%', '%%INSTALLDATE%%', '%%IMEI%%', '%%EMAILADDRESS%%', '%%AUTHKEY%%', '%%CLASSID%%', '%%SERVERADDRESS%%','%%PORT%%','%%GCMID%%','%%LASTLOGINMILISECONDS%%','0','259200000','%%BRANCHHEAD%%')";
                }
                else {
                    cmd="Update Setup SET LASTSYNCTIME='%%LASTSYNCTIME%%', TEACHERNAME='%%TEACHERNAME%%', " +
                            "EMAILADDRESS='%%EMAILADDRESS%%', " +
                            "AUTHKEY='%%AUTHKEY%%', " +
                            "CLASSID='%%CLASSID%%', " +
                            "SERVERADDRESS='%%SERVERADDRESS%%', " +
                            "PORT='%%PORT%%', " +
                            "LASTLOGINMILISECONDS='%%LASTLOGINMILISECONDS%%',"+
                            "BRANCHHEAD='%%BRANCHHEAD%%'";
                }


                JSONObject jStr = PubFun.GetJsonObject(jsonResponce);
                if (jStr == null )
                {
                    Logger.log("Error Invalid SetProfile Server Response. "+jsonResponce,true);
                    return false;
                }

                // The JSON key USERID fills TEACHERID. If any value passed to replace is null,
                // String.replace throws and the catch block returns false.
                cmd=cmd.replace("%%TEACHERID%%", sqlQuote(PubFun.GetJsonStr(jStr, "USERID")));
                cmd=cmd.replace("%%TEACHERNAME%%",sqlQuote(PubFun.GetJsonStr(jStr, "NAME")));
                cmd=cmd.replace("%%BRANCHID%%", sqlQuote(PubFun.GetJsonStr(jStr, "BRANCHID")));
                cmd=cmd.replace("%%USERNAME%%", sqlQuote(PubFun.GetJsonStr(jStr, "USERNAME")));
                cmd=cmd.replace("%%LASTSYNCTIME%%", sqlQuote(PubFun.GetJsonStr(jStr, "LASTSYNCTIME")));
                cmd=cmd.replace("%%INSTALLDATE%%", sqlQuote(PubFun.GetCurrentDateTime()));
                cmd=cmd.replace("%%IMEI%%", sqlQuote(IMEI));
                cmd=cmd.replace("%%EMAILADDRESS%%",sqlQuote(PubFun.GetJsonStr(jStr, "EMAILADDRESS")));
                cmd=cmd.replace("%%CLASSID%%",sqlQuote(PubFun.GetJsonStr(jStr, "CLASSID")));
                cmd=cmd.replace("%%AUTHKEY%%",  sqlQuote(AuthKey));
                cmd=cmd.replace("%%SERVERADDRESS%%",sqlQuote(PubFun.GetJsonStr(jStr, "SERVERADDRESS")));
                cmd=cmd.replace("%%PORT%%", sqlQuote(PubFun.GetJsonStr(jStr, "PORT")));
                cmd=cmd.replace("%%GCMID%%", sqlQuote(GcmID));
                cmd=cmd.replace("%%BRANCHHEAD%%", sqlQuote(PubFun.GetJsonStr(jStr, "BRANCHHEAD")));
                // The current time in milliseconds contains only digits, so it is inserted without
                // quoting.
                cmd=cmd.replace("%%LASTLOGINMILISECONDS%%", String.valueOf(System.currentTimeMillis()));


                Logger.log("try inserting in db",true);
                db.ExecuteQuery(cmd);
                Logger.log("inserted sucess",true);



                // Reloads the static fields so they match the stored row; the reload's own result
                // is not checked.
                GetProfileInfo(AppSettings.AppContext);
                return true;

            } catch (Exception ex) {
                Logger.log("Error SaveSetupData " + ex.toString(), true);
            }
            return false;
        }


    }

    /**
     * Broadcast action strings; the senders and receivers of each update must use the same
     * constant.
     */
    public static final class INTENTNAMES {
        public static final String INTENT_RECEIVER_MASTERSERVICE = "android.intent.action.MasterServiceUpdate";

        public static final String INTENT_RECEIVER_UPLOADEDTOSERVER = "android.intent.action.uploadedtoserver";
        public static final String INTENT_RECEIVER_SYNCDOWNLOADED = "android.intent.action.SyncDownloaded";
        public static final String INTENT_RECEIVER_TAGDOWNLOADED = "android.intent.action.MasterTagDownloaded";
        public static final String INTENT_RECEIVER_RESOURCEDOWNLOADED = "android.intent.action.ResourceDownloaded";
        public static final String INTENT_TABLEUPDATED="android.intent.action.TableUpdated";
    }

    /**
     * Only the mobile and Wi-Fi network types are checked, and CONNECTING counts as connected. For
     * example, Wi-Fi CONNECTING with no mobile info returns true. A missing network type counts as
     * disconnected, and an exception returns false.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;

        try {
            ConnectivityManager connectivity =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // a wifi-only device has no mobile network info
            NetworkInfo.State mobileNetwork = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null ? connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() : null;
            NetworkInfo.State wifiNetwork = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null ? connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() : null;
            connected = (mobileNetwork == NetworkInfo.State.CONNECTED || mobileNetwork == NetworkInfo.State.CONNECTING
                    || wifiNetwork == NetworkInfo.State.CONNECTED || wifiNetwork == NetworkInfo.State.CONNECTING);
        }
        catch (Exception e)
        {
            Logger.log("Error in isNotworkConnected"+e.toString(),true);
        }
        return connected;

    }
}
