/*
 * Gives each Robolectric test a cleared app state before it starts: it nulls the database, web
 * service and sync singletons through reflection, zeroes the sync times and resets the PubVar
 * settings and profile. Then it starts the stub school server, and stops it after the test. The
 * helpers drive the main looper, broadcast SMS results, register a camera app, take the network
 * down, and sign the teacher in from the server's login answer. syncMasterData needs signIn first,
 * because it sends the profile's teacher id and auth key.
 */
package com.priletia.VMSTeacherApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.SchoolServer;
import stubs.StubSettings;

/** Fresh app state and running stand-ins for each test; the app keeps its state in statics. */
public abstract class AppTestSupport {
    /**
     * The mobile number that subclasses sign in with; the stub server answers login for it.
     */
    protected static final String TEACHER = "9876543210";
    protected Application app;
    protected SchoolServer server;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Statics are cleared before the server starts, so nothing from the previous test's
        // singletons or profile leaks into this one.
        resetStatics();
        server = StubSettings.start(app);
    }

    @After
    public void stopServers() {
        server.stop();
    }

    /**
     * Nulling each singleton makes the next getInstance build a new one for this test's
     * application.
     */
    private static void resetStatics() throws Exception {
        set(VMS3DB.class, "vms3DbSingleTonObj", null);
        set(VMS3DB.class, "databaseObj", null);
        set(VMS3DB.class, "dbHelperObj", null);
        // threads of the previous test may still run: open this test's database before one of them
        // opens that test's, whose folder is gone
        VMS3DB.getInstance(RuntimeEnvironment.getApplication());
        set(VolleyWebService.class, "instance", null);
        set(SyncMasterData.class, "MyInstance", null);
        // Every last-sync time goes back to 0, so no test starts with a sync time recorded by an
        // earlier one.
        for (String field : new String[]{"AppBranchSyncLastTime", "AppChildSyncLastTime", "AppClassDivSyncLastTime", "AppDashBoardSyncLastTime",
                "AppIconremovemapSyncLastTime", "AppResourcesDownloadLastTime", "AppResourcesLastTime", "AppSyncMasterLastTime", "AppTagNameLastTime"}) {
            set(SyncMasterData.class, field, 0L);
        }
        PubVar.CheckYkodeCss_Flag = false;
        PubVar.AppSettings.AppPath = "";
        PubVar.AppSettings.AppContext = null;
        PubVar.AppSettings.SMSVerified = false;
        PubVar.AppSettings.SMSmessageSent = false;
        PubVar.AppSettings.MasterServiceSystemTableChecked = false;
        // The lists are cleared in place rather than replaced, so any code holding the same list
        // objects sees them empty.
        PubVar.AppSettings.MasterServiceCommandStack.clear();
        PubVar.AppSettings.UploadSyncDataList.clear();
        PubVar.AppSettings.DownloadSyncDataList.clear();
        PubVar.Profile.ProfileFound = false;
        PubVar.Profile.Authentication = false;
        PubVar.Profile.Reauthenticate = false;
        PubVar.Profile.checkMastertime = false;
        PubVar.Profile.TeacherId = 0;
        PubVar.Profile.AuthKey = "1111";
        PubVar.Profile.UserName = "";
        PubVar.Profile.BranchID = "";
        PubVar.Profile.BranchHead = "";
    }

    /**
     * Works only on static fields, because the owner instance passed is null; setAccessible lets
     * it reach private ones.
     */
    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Idles the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // The condition is tested before the deadline check, so a condition that already holds
        // returns at once, even with a zero timeout.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Idling runs the callbacks that background work has posted to the main thread, and
            // the short sleep gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs whatever was posted at the moment the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands an SMS to the app as the phone's SMS retriever does. */
    public static void deliverSms(Context context, String message) {
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        Bundle extras = new Bundle();
        // A SUCCESS status, with the message text in EXTRA_SMS_MESSAGE, is the shape of a
        // retrieved SMS; idling then delivers it to the registered receivers.
        extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        extras.putString(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        sms.putExtras(extras);
        context.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs a camera app, so that the capture intent resolves. */
    protected void installCamera() {
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers the camera for ACTION_IMAGE_CAPTURE only, so resolving that intent finds it
        // and other intents are not affected.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Takes the phone off mobile data and wifi; returns the connectivity service for more changes. */
    protected android.net.ConnectivityManager goOffline() {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo offline = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_MOBILE, 0, false, android.net.NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, offline);
        // Both mobile data and wifi get the same disconnected info, so neither network reports a
        // connection.
        shadowOf(connectivity).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, offline);
        return connectivity;
    }

    /** Saves the profile that the login page answers for the teacher, as a verified login does. */
    protected void signIn(String mobile) throws Exception {
        String answer = server.login(mobile);
        // The auth key is read from the answer first, then SetProfile stores the rest of the same
        // answer.
        PubVar.Profile.AuthKey = new JSONObject(answer).getString("AUTHKEY");
        PubVar.Profile.SetProfile(answer, true);
    }

    /** Runs the master sync of SyncMasterData against the stand-in until every table is current. */
    protected SyncMasterData syncMasterData() throws Exception {
        SyncMasterData sync = SyncMasterData.getInstance(app, PubVar.Profile.TeacherId);
        Map<String, String> values = new HashMap<>();
        values.put("TEACHERID", String.valueOf(PubVar.Profile.TeacherId));
        values.put("AUTHKEY", PubVar.Profile.AuthKey);
        // Starts the sync by requesting the master time values, with the sync object's own
        // callback receiving the answer.
        VolleyWebService.getInstance(app).FutureWebService(values, null, "WS_APKTeacher_MasterTimeValues", app, sync.CallBackObj);
        // The first wait ends when the time-values answer has been handled, which sets the end
        // time above 0.
        waitFor("time values", 10000, () -> sync.MastLastTimeValueCheckEndTime > 0);
        // The second wait polls CheckSystemTables every 200 ms or so, for up to 60 seconds, until
        // it reports that every table is up to date.
        waitFor("master sync", 60000, () -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            return sync.CheckSystemTables();
        });
        return sync;
    }

    protected VMS3DB db() {
        return VMS3DB.getInstance(app);
    }
}
