/*
 * Runs one full pass of the background sync service against the test server and checks what it
 * uploaded, stored and scheduled. The test signs in and syncs master data. It then seeds one saved
 * message with a saved file, one unsaved file, and a queued FILE download. Next it wakes the
 * service, first by broadcast and then by onStartCommand. The shared PubVar settings, the service
 * command stack, and the server's upload, file and log lists hold all the state the assertions
 * read. Every poll interrupts the worker thread so that its waits end early.
 */
package com.priletia.VMSTeacherApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** The background loop uploads saved work and files, downloads new rows and posts the log. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest extends AppTestSupport {

    @Test
    public void loopUploadsSavedMessageAndFileDownloadsSchoolFilesAndPostsLog() throws Exception {
        // Signing in and syncing master data come first; the receiver name checked later for child
        // 101 is not set by this test, so it has to come from that data.
        signIn(TEACHER);
        syncMasterData();
        // Emptied so the stack check below sees only the command this test sends.
        PubVar.AppSettings.MasterServiceCommandStack.clear();
        File photo = new File(PubVar.AppSettings.AppTempPath, "class.jpg");
        Files.write(photo.toPath(), "picture bytes".getBytes(StandardCharsets.UTF_8));
        // Only T5's file row is marked saved with RECORDSAVEFLAG=1; T6 keeps the column default,
        // and the end of the test expects it still not uploaded.
        db().ExecuteQuery("INSERT INTO FILE (TRANSACTIONID, FILEPATH, FILENAME, RECORDSAVEFLAG) VALUES ('T5', ?, 'class.jpg', 1)", new Object[]{photo.getPath()});
        db().ExecuteQuery("INSERT INTO FILE (TRANSACTIONID, FILEPATH, FILENAME) VALUES ('T6', ?, 'draft.jpg')", new Object[]{photo.getPath()});
        // Adds child 101 as a receiver of transaction T5; the update then marks that message saved
        // and gives it its text.
        PubFun.ProcessSendToList("101", "child", "T5", app, "message");
        db().ExecuteQuery("UPDATE MESSAGE SET RECORDSAVEFLAG=1, MESSAGETEXT='Sports day' WHERE TRANSACTIONID='T5'");

        // Kept in a variable so its retry counters can be read after the pass.
        PubVar.CountSetting queued = new PubVar.CountSetting("FILE");
        PubVar.AppSettings.DownloadSyncDataList.add(queued);

        MasterServiceV3 service = Robolectric.buildService(MasterServiceV3.class).create().get();
        // The broadcast only queues the command; idling the main looper delivers it, and the stack
        // must then hold exactly UPLOADFILES before the service runs.
        app.sendBroadcast(new android.content.Intent(PubVar.INTENTNAMES.INTENT_RECEIVER_MASTERSERVICE).putExtra("COMMAND", "UPLOADFILES"));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[UPLOADFILES]", PubVar.AppSettings.MasterServiceCommandStack.toString());
        // The intent is null here, so the work must come from the command stack and the shared
        // lists.
        service.onStartCommand(null, 0, 1);

        // Waits up to 30 seconds for four things: the message and file upload flags, two
        // downloaded files whose web path is longer than five characters, and at least one posted
        // log.
        waitFor("the whole pass", 30000, () -> {
            // Wakes the worker from any sleep so the next pass runs without waiting out its delay.
            PubVar.MainTaskThread.interrupt();
            return db().GetColValue("SELECT SYNCFLAG FROM MESSAGE WHERE TRANSACTIONID='T5'").equals("1")
                    && db().GetColValue("SELECT FILEUPLOADFLAG FROM FILE WHERE TRANSACTIONID='T5'").equals("1")
                    && db().GetColValue("SELECT COUNT(1) FROM FILE WHERE DOWNLOADFLAG='1' AND LENGTH(FILEWEBPATH)>5").equals("2")
                    && !server.logs.isEmpty();
        });
        // a queued download is retried once and then waits its 30 s; no table's next download lies in the future
        waitFor("the queued download", 10000, () -> {
            PubVar.MainTaskThread.interrupt();
            return queued.AttemptCheckCount > 0;
        });
        // Exactly one attempt has been made, and its next check lies at most 30 seconds ahead.
        assertEquals(1, queued.AttemptCheckCount);
        assertTrue(queued.NextCheckTime <= System.currentTimeMillis() + 30000);
        assertTrue(PubFun.IsNumeric(db().GetColValue("SELECT MAX(LASTPROCESSSTARTTIMEDOWNLOAD*1) FROM APPMASTERSYNC"), 0L) <= System.currentTimeMillis());

        // The first recorded upload is the message; the receiver id, the receiver name and the
        // text are joined with bars so they are checked in one comparison.
        Map<String, String> upload = server.uploads.get(0);
        assertEquals("ws_teacher_uploadmessage", upload.get("PAGE"));
        assertEquals("101|Aarav Shah|Sports day", upload.get("RECEIVERID") + "|" + upload.get("RECEIVERNAME") + "|" + upload.get("MESSAGETEXT"));

        Map<String, String> received = server.fileServer.received.get(0);
        // Only T5's file reaches the file server, and its stored copy holds the same bytes that
        // were written above.
        assertEquals(1, server.fileServer.received.size());
        assertEquals("T5", received.get("TRANSACTIONID"));
        assertEquals("picture bytes", new String(Files.readAllBytes(new File(received.get("STOREDPATH")).toPath()), StandardCharsets.UTF_8));
        // T6 was never marked saved, so its upload flag stays 0.
        assertEquals("0", db().GetColValue("SELECT FILEUPLOADFLAG FROM FILE WHERE TRANSACTIONID='T6'"));

        // File id 900001 is a school file fetched during the pass; its local copy must start with
        // the circular's text.
        String circular = db().GetColValue("SELECT FILEPATH FROM FILE WHERE FILEID=900001");
        assertTrue(new String(Files.readAllBytes(new File(circular).toPath()), StandardCharsets.UTF_8).startsWith("Green Valley School circular"));
        // The first posted log may be at most 10240 characters plus a 40-character allowance, and
        // it must hold a line the app writes to its log.
        assertTrue(server.logs.get(0).length() <= 10240 + 40);
        assertTrue(server.logs.get(0).contains("Extracting log data") || server.logs.get(0).contains("In setProfile"));
    }
}
