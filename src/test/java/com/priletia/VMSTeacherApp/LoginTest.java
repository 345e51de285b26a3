/*
 * Checks the sign-in path from the permission gate to the sync screen, with the test server
 * answering registration and recording the OTP texts it sends. Registering a number makes the
 * server record an SMS holding the 23-character AuthKey. Delivering that text through the SMS
 * Retriever broadcast verifies the number; otherwise a countdown of about a minute leads to
 * entering the key by hand. Main-looper idling drives the timers and dialogs, while waitFor polls
 * for results of background work. State passes between steps through PubVar's profile and settings
 * and through the SETUP table.
 */
package com.priletia.VMSTeacherApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Permission gate, registration by mobile number, SMS verification, key by hand. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    private ActivityLogin openLogin() {
        return Robolectric.buildActivity(ActivityLogin.class).setup().get();
    }

    /**
     * Types the number and clicks Register; the result arrives later, from the server or as a
     * toast.
     */
    private void register(ActivityLogin login, String mobile) {
        ((EditText) login.findViewById(R.id.Login_TxtMobileNumber)).setText(mobile);
        login.findViewById(R.id.Login_BtnRegister).performClick();
    }

    @Test
    public void permissionGateOpensLoginOnGrantRefusalAndWhenGranted() {
        // The first launch asks for permissions including CAMERA; the all-zero result array means
        // every permission was granted, since PERMISSION_GRANTED is 0.
        ActivityController<CheckPermission> first = Robolectric.buildActivity(CheckPermission.class).setup();
        String[] asked = shadowOf(first.get()).getLastRequestedPermission().requestedPermissions;
        assertTrue(List.of(asked).contains(Manifest.permission.CAMERA));
        int[] granted = new int[asked.length];
        first.get().onRequestPermissionsResult(100, asked, granted);
        assertEquals(ActivityLogin.class.getName(), shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.get().isFinishing());

        CheckPermission refused = Robolectric.buildActivity(CheckPermission.class).setup().get();
        // once asked, a later launch explains first; Cancel goes on without the permissions
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityLogin.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
        // A result with the first permission denied still leads to login.
        int[] denied = new int[asked.length];
        denied[0] = PackageManager.PERMISSION_DENIED;
        refused.onRequestPermissionsResult(100, asked, denied);
        assertEquals(ActivityLogin.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());

        // Once the permissions are granted, a launch skips the request and opens login at once.
        shadowOf(app).grantPermissions(asked);
        CheckPermission already = Robolectric.buildActivity(CheckPermission.class).setup().get();
        assertEquals(ActivityLogin.class.getName(), shadowOf(already).getNextStartedActivity().getComponent().getClassName());
        assertTrue(already.isFinishing());
    }

    @Test
    public void registeredNumberIsVerifiedBySmsAndOpensSync() throws Exception {
        ActivityLogin login = openLogin();
        // Opening the login screen starts MasterServiceV3.
        assertEquals(MasterServiceV3.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        register(login, TEACHER);
        // Registration runs in the background, so the test polls the server's SMS record.
        waitFor("the OTP SMS", 10000, () -> server.smsByNumber.containsKey(TEACHER));
        String sms = server.smsByNumber.get(TEACHER).get(0);
        assertEquals(23, PubVar.Profile.AuthKey.length());
        assertTrue(sms.contains(PubVar.Profile.AuthKey));

        // The verified flag is set as soon as the text is delivered, but the sync screen opens
        // only after about two seconds of looper time.
        deliverSms(app, sms);
        assertTrue(PubVar.AppSettings.SMSVerified);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Activity_SyncMasterData.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The saved profile holds the user name and teacher id 7 returned by the server.
        assertEquals(TEACHER, db().GetColValue("SELECT USERNAME FROM SETUP"));
        assertEquals("7", db().GetColValue("SELECT TEACHERID FROM SETUP"));

        // a restart with the saved profile goes straight on
        PubVar.Profile.Reauthenticate = false;
        ActivityLogin again = openLogin();
        assertEquals(Activity_SyncMasterData.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void smsRetrieverTimeoutOrOtherTextLeavesNumberUnverified() {
        // The known key is missing from the delivered text, and the second broadcast carries a
        // TIMEOUT status; neither may set SMSVerified.
        PubVar.Profile.AuthKey = "ABCDEFGHJKLMNPQRSTUVWXY";
        deliverSms(app, "<#> OTP: ZZZZ");
        Intent timeout = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        timeout.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.TIMEOUT));
        app.sendBroadcast(timeout);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!PubVar.AppSettings.SMSVerified);
    }

    @Test
    public void countDownRunsOutToKeyEntryWhereTheKeyIsChecked() throws Exception {
        ActivityLogin login = openLogin();
        register(login, "5550000001"); // every number waits for its OTP
        waitFor("the OTP SMS", 10000, () -> server.smsByNumber.containsKey("5550000001"));
        // 61 seconds of looper time runs the countdown out; the intent it starts is then used to
        // build the key-entry screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Intent keyEntry = shadowOf(login).getNextStartedActivity();
        assertEquals(Activity_Register.class.getName(), keyEntry.getComponent().getClassName());

        Activity_Register register = Robolectric.buildActivity(Activity_Register.class, keyEntry).setup().get();
        ((EditText) register.findViewById(R.id.txt_AuthKey)).setText("WRONGKEY");
        register.findViewById(R.id.btn_register).performClick();
        assertEquals("Invalid Authorization Key, enter proper authorization key or Try Changing Number", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).getNextStartedActivity());

        ((EditText) register.findViewById(R.id.txt_AuthKey)).setText(PubVar.Profile.AuthKey);
        register.findViewById(R.id.btn_register).performClick();
        assertEquals(Activity_SyncMasterData.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PubVar.Profile.AuthKey, db().GetColValue("SELECT AUTHKEY FROM SETUP"));

        // The change number button leads back to login.
        register.findViewById(R.id.btn_changeNuber).performClick();
        assertEquals(ActivityLogin.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongInputsOnTheLoginForm() throws Exception {
        ActivityLogin login = openLogin();
        // A nine-digit number is rejected at once with a toast.
        register(login, "987654321");
        assertEquals("Please Enter Valid Mobile Number", ShadowToast.getTextOfLatestToast());

        // An unknown number shows the not-registered text together with the no-internet panel.
        register(login, "9000000000");
        TextView message = login.findViewById(R.id.txtloginnoInternet);
        waitFor("the not registered text", 10000, () -> message.getText().toString().contains("not registered"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.Login_PnlNoInernet).getVisibility());

        // With the server stopped, the panel shows the no internet text, and even after 61 seconds
        // nothing starts while the button reads TRY AGAIN.
        server.stop();
        register(login, TEACHER);
        waitFor("the no internet text", 10000, () -> message.getText().toString().startsWith("No Internet connection"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("TRY AGAIN", ((TextView) login.findViewById(R.id.Login_BtnRegister)).getText().toString());
    }
}
