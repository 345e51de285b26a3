/*
 * Drives the app end to end under Robolectric. StubSettings starts the local servers, and the
 * permissions that CheckPermission asks for are granted. Each later screen comes from next, which
 * drains the started-activity queue until the expected class appears and builds that activity. The
 * OTP step waits until the server has recorded an SMS for the number, then passes it back to the
 * app. The run ends by opening the branch whose name sorts first through the WebView's URL
 * handler.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.priletia.VMSTeacherApp.ActivityLogin;
import com.priletia.VMSTeacherApp.Activity_FrontPage;
import com.priletia.VMSTeacherApp.Activity_SyncMasterData;
import com.priletia.VMSTeacherApp.AppTestSupport;
import com.priletia.VMSTeacherApp.CheckPermission;
import com.priletia.VMSTeacherApp.PubVar;
import com.priletia.VMSTeacherApp.R;
import com.priletia.VMSTeacherApp.VMS3DB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Starts the app from its launcher activity under Robolectric, with the stand-ins of stubs/ running
 * and the server settings pointed at them, and walks a teacher through it as a person would:
 * grants the permissions, registers the number (-Dmobile=..., default 9876543210), hands the OTP
 * SMS to the app, waits for the master sync and opens the first branch. Prints each screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static void say(String line) {
        System.out.println("[app] " + line);
    }

    // waits for the app to open the expected screen, passing over other started intents, and opens it
    private static <T extends Activity> T next(Application app, Class<T> expected, long timeoutMs) throws Exception {
        Intent[] found = new Intent[1];
        AppTestSupport.waitFor(expected.getSimpleName(), timeoutMs, () -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(expected.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        T screen = Robolectric.buildActivity(expected, found[0]).setup().get();
        say("screen: " + expected.getSimpleName());
        return screen;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SchoolServer server = StubSettings.start(app);
        String mobile = System.getProperty("mobile", "9876543210");
        say("stand-ins: web service " + PubVar.AppSettings.Domain_Ws_url + ", files " + server.filesUrl() + ", file server 127.0.0.1:" + server.fileServer.port());

        CheckPermission gate = Robolectric.buildActivity(CheckPermission.class).setup().get();
        String[] asked = shadowOf(gate).getLastRequestedPermission().requestedPermissions;
        say("screen: CheckPermission asks for " + asked.length + " permissions; the teacher allows them");
        shadowOf(app).grantPermissions(asked);
        // A zero-filled array reports every permission as PERMISSION_GRANTED, which is 0.
        gate.onRequestPermissionsResult(100, asked, new int[asked.length]);

        ActivityLogin login = next(app, ActivityLogin.class, 5000);
        say("login form shown: " + (login.findViewById(R.id.Login_TxtMobileNumber) != null));
        ((EditText) login.findViewById(R.id.Login_TxtMobileNumber)).setText(mobile);
        login.findViewById(R.id.Login_BtnRegister).performClick();
        AppTestSupport.waitFor("the OTP SMS", 20000, () -> server.smsByNumber.containsKey(mobile));
        String sms = server.smsByNumber.get(mobile).get(0);
        say("SMS gateway got: " + sms.replace("\n", " "));
        AppTestSupport.deliverSms(app, sms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        say("number verified: " + PubVar.AppSettings.SMSVerified);

        Activity_SyncMasterData sync = next(app, Activity_SyncMasterData.class, 5000);
        Activity_FrontPage front = next(app, Activity_FrontPage.class, 180000);
        say("master data synced: every group ticked (" + sync.getClass().getSimpleName() + " closed: " + sync.isFinishing() + ")");
        File page = new File(PubVar.AppSettings.AppHtmlPath, "TagName.html");
        say("start page: " + text(page));
        WebView web = front.findViewById(R.id.mytag);
        String branch = VMS3DB.getInstance(app).GetColValue("SELECT BRANCHID FROM BRANCH ORDER BY BRANCHNAME LIMIT 1");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ykode://go?page=apk_teacher_dashboard&BRANCHID=" + branch);
        say("dashboard: " + text(page));
        say("reached: CheckPermission > ActivityLogin > Activity_SyncMasterData > Activity_FrontPage");
        server.stop();
    }

    private static String text(File page) throws Exception {
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        html = html.substring(html.indexOf("<body>") + 6).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return html.length() > 200 ? html.substring(0, 200) + "..." : html;
    }
}
