/*
 * Opens Activity_SyncMasterData under Robolectric from six starting states: fresh registration, a
 * recent sync, current data past the cut-off, a stopped server, a server that never answers, and
 * no profile. Each test checks which screen opens next and what the database holds. Downloads
 * finish off the main thread, so results are polled with waitFor. The SyncMasterData singleton's
 * public timing fields are edited so that waits of minutes become seconds.
 */
package com.priletia.VMSTeacherApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.TimerTask;

/** The master data sync screen. */
@RunWith(RobolectricTestRunner.class)
public class SyncMasterDataTest extends AppTestSupport {

    /**
     * Peeks without consuming the next started activity, so it can be called repeatedly inside
     * waitFor; it gives false while nothing has been started.
     */
    private static boolean opened(Activity_SyncMasterData screen, Class<?> next) {
        Intent started = shadowOf(screen).peekNextStartedActivity();
        return started != null && started.getComponent().getClassName().equals(next.getName());
    }

    @Test
    public void freshRegistrationDownloadsEveryGroupThenOpensFrontPage() throws Exception {
        signIn(TEACHER);
        Activity_SyncMasterData screen = Robolectric.buildActivity(Activity_SyncMasterData.class).setup().get();
        // A fresh registration downloads every group, hence the 120 second limit.
        waitFor("the front page", 120000, () -> opened(screen, Activity_FrontPage.class));

        for (int tick : new int[]{R.id.DownloadTagTick, R.id.DownloadSettingsTick, R.id.DownloadResourceTick, R.id.DownloadBranchTick, R.id.DownloadChildTick}) {
            assertEquals(View.VISIBLE, screen.findViewById(tick).getVisibility());
        }
        assertEquals("51", db().GetColValue("SELECT COUNT(1) FROM TAGNAMES"));
        assertEquals("10", db().GetColValue("SELECT COUNT(1) FROM CLASS"));
        assertEquals("2", db().GetColValue("SELECT COUNT(1) FROM BRANCH"));
        assertEquals("12", db().GetColValue("SELECT COUNT(1) FROM CHILDLIST"));
        assertEquals("7", db().GetColValue("SELECT COUNT(1) FROM DASHBOARDICONS"));
        assertEquals("1", db().GetColValue("SELECT COUNT(1) FROM ICONREMOVEMAP"));
        assertEquals("2", db().GetColValue("SELECT COUNT(1) FROM APPMASTERSYNC"));
        assertEquals("0", db().GetColValue("SELECT COUNT(1) FROM APPRESOURCES WHERE SYNCFLAG<>'1'"));
        // The sync must also have created the IDX_FILE_TRANSACTIONID index.
        assertEquals("1", db().GetColValue("SELECT COUNT(1) FROM sqlite_master WHERE name='IDX_FILE_TRANSACTIONID'"));
        assertTrue(new File(PubVar.AppSettings.AppHtmlPath, "vms.css").isFile());
        // Branch images get their own wait, and LENGTH>5 rules out empty or very short paths.
        waitFor("the branch images", 10000, () -> db().GetColValue("SELECT COUNT(1) FROM BRANCH WHERE LENGTH(BRANCHICONLOCALPATH)>5 AND LENGTH(BRANCHBANNERLOCALPATH)>5").equals("2"));
        assertTrue(new File(db().GetColValue("SELECT BRANCHBANNERLOCALPATH FROM BRANCH WHERE BRANCHID='1'")).isFile());
        assertTrue(PubFun.IsNumeric(db().GetColValue("SELECT LASTMASTERSYNCTIME FROM SETUP"), 0L) > 0);

        // a content file that cannot be saved stays queued, and goes through once it can be
        File css = new File(PubVar.AppSettings.AppHtmlPath, "vms.css");
        // A directory now sits at the file's path, so saving vms.css fails while its row is set
        // back to unsynced.
        assertTrue(css.delete() && css.mkdir());
        db().ExecuteQuery("UPDATE APPRESOURCES SET SYNCFLAG='0' WHERE RESOURCE LIKE ?", new Object[]{"%vms.css"});
        SyncMasterData sync = SyncMasterData.getInstance();
        sync.Thread_ResourceDownloadSyncStarTime = 0;
        sync.StartThreadResourceDownloadSync();
        // The main looper is idled for 3 seconds so the pass can try the file and post its UI
        // work; afterwards the row must still be unsynced.
        long until = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("1", db().GetColValue("SELECT COUNT(1) FROM APPRESOURCES WHERE SYNCFLAG='0'"));
        assertTrue(css.delete());
        // The first pass's thread is joined first, so the second pass never overlaps it and the
        // final state comes from the second pass alone.
        sync.Thread_ResourceDownloadSync.join();
        sync.Thread_ResourceDownloadSyncStarTime = 0;
        sync.StartThreadResourceDownloadSync();
        waitFor("the saved file", 10000, () -> css.isFile() && db().GetColValue("SELECT COUNT(1) FROM APPRESOURCES WHERE SYNCFLAG='0'").equals("0"));
    }

    @Test
    public void withinCutOffWithFullTablesGoesStraightToFrontPage() throws Exception {
        signIn(TEACHER);
        syncMasterData();
        // A sync time of now puts the app inside the cut-off; with full tables, setup alone starts
        // the front page and finishes the screen.
        db().ExecuteQuery("UPDATE SETUP SET LASTMASTERSYNCTIME=?", new Object[]{String.valueOf(System.currentTimeMillis())});
        Activity_SyncMasterData screen = Robolectric.buildActivity(Activity_SyncMasterData.class).setup().get();
        assertTrue(opened(screen, Activity_FrontPage.class));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void currentDataPastCutOffTicksEveryGroupWithoutDownloading() throws Exception {
        signIn(TEACHER);
        SyncMasterData sync = syncMasterData();
        // a time value that is no number leaves the check unfinished
        String branchTime = sync.LastTimeValues.get("BRANCH");
        sync.SystemCheckCompleted.clear();
        // An empty string is no number, so CheckSystemTables must return false.
        sync.LastTimeValues.put("BRANCH", "");
        assertFalse(sync.CheckSystemTables());
        sync.LastTimeValues.put("BRANCH", branchTime);
        // Clearing the completed set again makes the screen run the whole check when it opens.
        sync.SystemCheckCompleted.clear();
        Activity_SyncMasterData screen = Robolectric.buildActivity(Activity_SyncMasterData.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.DownloadTagProgress).getVisibility());
        waitFor("the front page", 20000, () -> opened(screen, Activity_FrontPage.class));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.DownloadChildTick).getVisibility());
    }

    @Test
    public void noTimeValuesPastCutOffShowsWarningWhoseIgnoreOpensFrontPage() throws Exception {
        signIn(TEACHER);
        // With the server stopped no time values can be fetched, and the test name says this
        // brings up the warning.
        server.stop();
        Activity_SyncMasterData screen = Robolectric.buildActivity(Activity_SyncMasterData.class).setup().get();
        View warning = screen.findViewById(R.id.LinerLayoutConfigWarning);
        waitFor("the warning", 20000, () -> warning.getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.BtnConfigWarningIgnore).performClick();
        // Ignore starts the front page inside the click itself, so no wait is needed.
        assertTrue(opened(screen, Activity_FrontPage.class));
    }

    @Test
    public void timeValuesThatNeverComeShowTheWarningAfterThreeMinutesAndBackStopsPolling() throws Exception {
        signIn(TEACHER);
        SyncMasterData sync = syncMasterData();
        sync.MastLastTimeValueCheckEndTime = 0;
        // The socket takes connections into its backlog of 5 but never reads or replies, so
        // requests hang instead of failing.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            PubVar.AppSettings.Domain_Ws_url = "http://127.0.0.1:" + silent.getLocalPort() + "/webservice.asp";
            Activity_SyncMasterData screen = Robolectric.buildActivity(Activity_SyncMasterData.class).setup().get();
            View warning = screen.findViewById(R.id.LinerLayoutConfigWarning);
            // After 1.5 seconds with no answer, the warning must still be hidden.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, warning.getVisibility());

            // Moving the check's start back four minutes passes the three minute limit in the test
            // name, so a later tick must show the warning.
            sync.MastLastTimeValueCheckStartTime -= 4 * 60 * 1000;
            waitFor("the warning", 10000, () -> warning.getVisibility() == View.VISIBLE);

            screen.onBackPressed();
            assertTrue(screen.isFinishing());
            // java.util.Timer throws IllegalStateException when asked to schedule after it has
            // been cancelled, so this shows Back cancelled MyTimer.
            assertThrows(IllegalStateException.class, () -> screen.MyTimer.schedule(new TimerTask() {
                public void run() {
                }
            }, 1));
        }
    }

    @Test
    public void noProfileGoesToLogin() {
        // Without signIn there is no profile, so the screen goes to login and finishes.
        Activity_SyncMasterData screen = Robolectric.buildActivity(Activity_SyncMasterData.class).setup().get();
        assertTrue(opened(screen, ActivityLogin.class));
        assertTrue(screen.isFinishing());
    }
}
