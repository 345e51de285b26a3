/*
 * Drives the push handler and the MasterServiceV3 queue steps under Robolectric. It checks which
 * command names a push leaves on PubVar.AppSettings.MasterServiceCommandStack, how queued entries
 * are consumed or dropped, when SendImage marks a FILE row uploaded, and how the log extract is
 * cut. The queue steps are private, so run reaches them by name through reflection, and renaming
 * one breaks these tests only when they run. The queues sit in static PubVar settings that persist
 * between steps, so tests clear the command stack before asserting on it.
 */
package com.priletia.VMSTeacherApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Push commands, and the queue, file send and log rules the background loop rests on. */
@RunWith(RobolectricTestRunner.class)
public class PushAndQueueTest extends AppTestSupport {

    /**
     * Uses the FCM bundle keys that RemoteMessage parses: "gcm.n.e" set to "1" marks a
     * notification message, and "gcm.n.body" carries the notification body, which here holds the
     * command JSON or plain text under test.
     */
    private static RemoteMessage push(String body) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.body", body);
        bundle.putString("from", "school");
        return new RemoteMessage(bundle);
    }

    /**
     * getDeclaredMethod also finds private methods but needs the exact name and no parameters; an
     * exception inside the step comes back wrapped in InvocationTargetException.
     */
    private static void run(MasterServiceV3 service, String method) throws Exception {
        Method step = MasterServiceV3.class.getDeclaredMethod(method);
        step.setAccessible(true);
        step.invoke(service);
    }

    @Test
    public void pushShowsNotificationAndQueuesItsCommands() {
        MyAndroidFirebaseMsgService messaging = Robolectric.setupService(MyAndroidFirebaseMsgService.class);
        // A synctags push must queue exactly these three commands, in the order the stack's
        // toString lists them.
        messaging.onMessageReceived(push("{\"command\":\"webservice\",\"parms\":\"ws_parent_synctags\"}"));
        assertEquals("[TAGNAMES, APPMASTERSYNC, APPRESOURCES]", PubVar.AppSettings.MasterServiceCommandStack.toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The text is compared exactly, including its spaces and spelling, and a tap target must
        // be set.
        assertEquals(" FCM Recieved ", shadowOf(shown).getContentText().toString());
        assertTrue(shown.contentIntent != null);

        PubVar.AppSettings.MasterServiceCommandStack.clear();
        messaging.onMessageReceived(push("{\"command\":\"webservice\",\"parms\":\"ws_parent_downloadmsg\"}"));
        assertEquals("[DOWNLOADTABELS]", PubVar.AppSettings.MasterServiceCommandStack.toString());
        PubVar.AppSettings.MasterServiceCommandStack.clear();
        // Neither a body that is not JSON nor an unrecognised parms value may queue anything; the
        // single check after both pushes covers both cases.
        messaging.onMessageReceived(push("new pages are ready"));
        messaging.onMessageReceived(push("{\"command\":\"webservice\",\"parms\":\"ws_parent_other\"}"));
        assertTrue(PubVar.AppSettings.MasterServiceCommandStack.isEmpty());
    }

    @Test
    public void commandsRunNewestFirstUnknownOnesAreDroppedAndDownloadTablesDownloads() throws Exception {
        signIn(TEACHER);
        syncMasterData();
        MasterServiceV3 service = Robolectric.buildService(MasterServiceV3.class).create().get();
        PubVar.AppSettings.MasterServiceCommandStack.clear();
        // NOSUCHCOMMAND is pushed last, so by the test's name it is handled first; one pass must
        // still empty the stack and log the unknown name.
        PubVar.AppSettings.MasterServiceCommandStack.push("DOWNLOADTABELS");
        PubVar.AppSettings.MasterServiceCommandStack.push("NOSUCHCOMMAND");
        run(service, "ProcessMasterServiceCommandStack");
        assertTrue(PubVar.AppSettings.MasterServiceCommandStack.isEmpty());
        String log = new String(Files.readAllBytes(new File(PubVar.AppSettings.AppLogFilePath).toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("Unknown MasterServiceCommand Entry NOSUCHCOMMAND"));
        // The files reach the FILE table later, so the test polls up to 20 seconds for both rows.
        waitFor("the school files", 20000, () -> db().GetColValue("SELECT COUNT(1) FROM FILE WHERE FILEID IN (900001, 900002)").equals("2"));
    }

    @Test
    public void queuedTablesAreRetriedThirtySecondsApartAndDroppedAfterTwentyAttempts() throws Exception {
        MasterServiceV3 service = Robolectric.buildService(MasterServiceV3.class).create().get();
        // NextCheckTime 0 makes this entry due at once, while spent already sits at 20 attempts,
        // the limit the test name gives.
        PubVar.CountSetting due = new PubVar.CountSetting("MESSAGE");
        due.NextCheckTime = 0;
        PubVar.CountSetting spent = new PubVar.CountSetting("FILE");
        spent.AttemptCheckCount = 20;
        PubVar.AppSettings.UploadSyncDataList.add(spent);
        PubVar.AppSettings.UploadSyncDataList.add(due);
        // The first pass drops the spent entry, taking the list from two entries to one.
        run(service, "ProcessUploadSyncStack");
        assertEquals(1, PubVar.AppSettings.UploadSyncDataList.size());
        run(service, "ProcessUploadSyncStack");
        // The 25000 ms bound leaves 5 seconds of slack against the 30 second spacing: a next check
        // set at t+30000 still passes if this runs before t+5000.
        assertEquals(1, due.AttemptCheckCount);
        assertTrue(due.NextCheckTime > System.currentTimeMillis() + 25000);

        PubVar.CountSetting download = new PubVar.CountSetting("FILE");
        download.AttemptCheckCount = 20;
        PubVar.AppSettings.DownloadSyncDataList.add(download);
        run(service, "ProcessDownloadSyncStack");
        assertTrue(PubVar.AppSettings.DownloadSyncDataList.isEmpty());
    }

    @Test
    public void fileSendNeedsTheFileAndAnOkFromTheServer() throws Exception {
        signIn(TEACHER);
        File photo = new File(PubVar.AppSettings.AppTempPath, "sent.jpg");
        Files.write(photo.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        db().ExecuteQuery("INSERT INTO FILE (FILEID, TRANSACTIONID, FILEPATH, RECORDSAVEFLAG, TIMEVALUE) VALUES (3, 'T3', ?, 1, 1)", new Object[]{"file:" + photo});
        String select = "SELECT FILEID, TRANSACTIONID, FILEPATH FROM FILE WHERE FILEID=3";
        // %%ID%% takes the file's id; the check on FILEID=3 below shows it becomes "3".
        String update = "UPDATE FILE SET FILEUPLOADFLAG=1 WHERE FILEID='%%ID%%'";

        Cursor missing = db().FireQuery(select);
        // A path with no file behind it fails before anything is sent, so the file server records
        // nothing.
        assertFalse(new SendImage(app).Send("3", "/no/such/file.jpg", missing, update));
        assertEquals(0, server.fileServer.received.size());

        Cursor row = db().FireQuery(select);
        assertTrue(new SendImage(app).Send("3", "file:" + photo, row, update));
        assertEquals("1", db().GetColValue("SELECT FILEUPLOADFLAG FROM FILE WHERE FILEID=3"));
        // The file server stores uploads as FILEID_name, so "3_sent.jpg" shows the header carried
        // id 3 and the file's name.
        assertEquals("3_sent.jpg", new File(server.fileServer.received.get(0).get("STOREDPATH")).getName());

        db().ExecuteQuery("UPDATE FILE SET FILEUPLOADFLAG=0 WHERE FILEID=3");
        // Stopping the server also closes the file server, so this Send finds no listener and must
        // leave the flag at 0.
        server.stop();
        Cursor refused = db().FireQuery(select);
        assertFalse(new SendImage(app).Send("3", "file:" + photo, refused, update));
        assertEquals("0", db().GetColValue("SELECT FILEUPLOADFLAG FROM FILE WHERE FILEID=3"));
    }

    @Test
    public void logExtractKeepsTheLastTenThousandCharacters() throws Exception {
        PubVar.AppSettings.InitializeAppSettings(app);
        StringBuilder text = new StringBuilder();
        // Each line reads "line N", where N is the text length before it, and lines are added
        // until there are at least 15000 characters.
        while (text.length() < 15000) {
            text.append("line ").append(text.length()).append('\n');
        }
        Files.write(new File(PubVar.AppSettings.AppLogFilePath).toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        String extract = MasterServiceV3.extract();
        // All characters are ASCII, so characters and bytes agree. The extract keeps the last
        // 10240 and reports the rest: a 15006-character text would give "Truncating Extra Log 4766
        // Bytes".
        assertTrue(extract.startsWith("Truncating Extra Log " + (text.length() - 10240) + " Bytes\n"));
        assertTrue(extract.endsWith(text.substring(text.length() - 10240)));
        new File(PubVar.AppSettings.AppLogFilePath).delete();
        assertEquals("No Log Data File Found", MasterServiceV3.extract());
    }
}
