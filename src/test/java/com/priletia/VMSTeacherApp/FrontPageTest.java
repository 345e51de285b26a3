/*
 * Exercises the front page activity through its WebView. Each test signs in, syncs master data and
 * opens the page, then fires link URLs straight at the view's WebViewClient, as a tapped link
 * would. Each rendered page is read back from TagName.html in the app's HTML folder, so assertions
 * check the file the app wrote. The tests cover branch choice and its dashboard, the back stack,
 * tag expansion with paging and session values, ykode and vms page actions, buttons, file and
 * external links, relogin and logout. PubVar's shared profile, settings and command stack carry
 * state between a click and its check.
 */
package com.priletia.VMSTeacherApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The front page, its pages, branch choice and the page actions. */
@RunWith(RobolectricTestRunner.class)
public class FrontPageTest extends AppTestSupport {
    private ActivityController<Activity_FrontPage> controller;
    /**
     * Replaced in the logout test, where a new activity is built because relogin finished the
     * first one; web is looked up again with it.
     */
    private Activity_FrontPage front;
    private WebView web;

    @Before
    public void openFrontPage() throws Exception {
        signIn(TEACHER);
        syncMasterData();
        // Emptied so the command stack checks in the tests see only what their own clicks queue.
        PubVar.AppSettings.MasterServiceCommandStack.clear();
        controller = Robolectric.buildActivity(Activity_FrontPage.class).setup();
        front = controller.get();
        // R.id.mytag is the WebView that shows the generated pages.
        web = front.findViewById(R.id.mytag);
    }

    /**
     * Calls shouldOverrideUrlLoading directly, so a URL takes the same path as a link tapped in
     * the page.
     */
    private void click(String url) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /**
     * The tests read each new page from this one file, so a call returns only the most recently
     * written page.
     */
    private String page() throws Exception {
        return new String(Files.readAllBytes(new File(PubVar.AppSettings.AppHtmlPath, "TagName.html").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Returns the class name of the next intent the activity started; it throws a
     * NullPointerException if nothing was started.
     */
    private String startedActivity() {
        return shadowOf(front).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startPageListsBranchesAndChoosingOneLoadsItsDashboard() throws Exception {
        // Opening the activity loads the start page from a file URL and also puts jquery.js next
        // to it.
        assertEquals("file://" + PubVar.AppSettings.AppHtmlPath + "/TagName.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(new File(PubVar.AppSettings.AppHtmlPath, "jquery.js").isFile());
        String start = page();
        assertTrue(start.contains("Welcome Asha Rao"));
        // Each branch link carries its BRANCHID in a ykode go URL.
        assertTrue(start.contains("page=apk_teacher_dashboard&BRANCHID=2'>Green Valley North</a>"));
        assertTrue(start.contains("function callbackfromandroid"));

        // The dashboard embeds a local banner image, so the test waits until both branches have a
        // local banner path before choosing one.
        waitFor("the branch banners", 10000, () -> db().GetColValue("SELECT COUNT(1) FROM BRANCH WHERE LENGTH(BRANCHBANNERLOCALPATH)>5").equals("2"));
        click("ykode://go?page=apk_teacher_dashboard&BRANCHID=1");
        // Choosing branch 1 sets BranchID to 1 and BranchHead to 2; choosing branch 2 below sets
        // BranchHead to 1.
        assertEquals("1", PubVar.Profile.BranchID);
        assertEquals("2", PubVar.Profile.BranchHead);
        String dashboard = page();
        assertTrue(dashboard.contains("Green Valley Main - Asha Rao"));
        assertTrue(dashboard.contains(">Payments</a>"));
        assertTrue(dashboard.contains("<img class='banner' src='" + PubVar.AppSettings.AppHtmlPath + "/branch1_banner.png'>"));

        // the licence map removes the payments icon in the other branch
        click("ykode://go?page=apk_teacher_dashboard&BRANCHID=2");
        assertFalse(page().contains(">Payments</a>"));
        assertEquals("1", PubVar.Profile.BranchHead);

        // An unknown id, 99, only shows a toast and leaves the previous branch, 2, selected.
        click("ykode://go?page=apk_teacher_dashboard&BRANCHID=99");
        assertEquals("Error Selecting Branch.", ShadowToast.getTextOfLatestToast());
        assertEquals("2", PubVar.Profile.BranchID);
    }

    @Test
    public void backWalksTheStackAndRevisitingAPageTrimsIt() throws Exception {
        // Visits dashboard, children, classes and then children again; the revisit trims the stack
        // back to dashboard and children, so one back press returns to the dashboard.
        click("ykode://go?page=apk_teacher_dashboard&BRANCHID=1");
        click("ykode://go?page=APK_Teacher_children");
        click("ykode://go?page=APK_Teacher_classes");
        click("ykode://go?page=APK_Teacher_children");
        front.onBackPressed();
        assertTrue(page().contains("Green Valley Main - Asha Rao"));
        // The dashboard comes back with its tags expanded: no [<$>] marker is left and the child
        // count question is present.
        assertTrue(page().contains("[<$>]") == false && page().contains("How many children?"));
        front.onBackPressed();
        assertTrue(page().contains("Select Branch"));
        front.onBackPressed();
        // One more back press, past the start page, finishes the activity.
        assertTrue(front.isFinishing());
    }

    @Test
    public void tagRulesSubTagsRowTemplatesPagingSessionAndCommands() throws Exception {
        click("ykode://go?page=apk_teacher_dashboard&BRANCHID=1");
        // Choosing a branch stores its name in the session under S_BRANCHNAME.
        assertEquals("Green Valley Main", front.YkodeObj.getSession("S_BRANCHNAME"));
        click("ykode://go?page=APK_Teacher_children");
        String children = page();
        // Page 1 of 2 holds five detail links, and rows alternate white and light green
        // backgrounds, starting with white on row 1.
        assertTrue(children.contains("Page <B>1</B> of 2"));
        assertEquals(5, children.split("page=APK_Teacher_childdetailpage").length - 1);
        assertTrue(children.contains("<tr bgcolor='#ffffff'><td>1</td>") && children.contains("<tr bgcolor='#f1f8e9'><td>2</td>"));
        // the last page, as its page link asks for it
        front.YkodeObj.MyRequestData.put("SQLREPORTPAGENUMBER", "2");
        click("ykode://go?page=APK_Teacher_children");
        String last = page();
        front.YkodeObj.MyRequestData.clear();
        assertTrue(last.contains("Page <B>2</B> of 2") && last.contains("<td>6</td>") && !last.contains("<td>5</td>"));
        assertEquals(3, last.split("page=APK_Teacher_childdetailpage").length - 1);
        // values are put in as they are, a dollar sign too
        db().ExecuteQuery("INSERT INTO CHILDLIST (CHILDID, CHILDNAME, CLASSID, DIV, BRANCHID, DELETED) SELECT '999', ?, CLASSID, DIV, BRANCHID, '0' FROM CHILDLIST WHERE CHILDID='101'", new Object[]{"Aadi $ Verma"});
        click("ykode://go?page=APK_Teacher_children");
        assertTrue(page().contains(">Aadi $ Verma</a>"));

        // short tag names, and file names from paths
        String tag = "INSERT INTO TAGNAMES (TAGNAME, TAGTYPE, TAGVALUE, TAGTEMPLATE) VALUES (?, 'STATIC', '', ?)";
        db().ExecuteQuery(tag, new Object[]{"TOP", "top of page"});
        db().ExecuteQuery(tag, new Object[]{"APK_Teacher_short", "[<$>]TOP[<$>] [<$>]EXEC_FILENAME?FILE=/x/photo.jpg[<$>] [<$>]EXEC_FILENAME?FILE=/photo2.jpg[<$>]"});
        click("ykode://go?page=APK_Teacher_short");
        assertTrue(page().contains("top of page photo.jpg photo2.jpg"));

        // An unknown page renders a missing-tag message with the name in lower case.
        click("ykode://go?page=APK_Teacher_nosuchpage");
        assertTrue(page().contains("Tag: apk_teacher_nosuchpage is Missing"));

        // A compose page for T42 with nothing attached or chosen shows both empty texts, plus an
        // attach link that carries the transaction and the category.
        click("ykode://go?page=APK_Teacher_compose&TRANID=T42&FILECATEGORY=message");
        String compose = page();
        assertTrue(compose.contains("No files attached.") && compose.contains("No receivers chosen."));
        assertTrue(compose.contains("page=ATTACH&INTENTTYPE=GALLERY&TRANID=T42&FILECATEGORY=message"));
        // Going back to the dashboard now offers to reopen T42 as the last draft.
        click("ykode://go?page=apk_teacher_dashboard&BRANCHID=1");
        assertTrue(page().contains("page=APK_Teacher_compose&TRANID=T42&FILECATEGORY=message'>Open last draft"));

        // Gives T42 a file and a receiver; the sendmessage action then marks the file saved and
        // stores the URL-decoded text.
        db().ExecuteQuery("INSERT INTO FILE (TRANSACTIONID, FILEPATH, FILENAME) VALUES ('T42', '/x/a.jpg', 'a.jpg')");
        PubFun.ProcessSendToList("101", "child", "T42", app, "message");
        click("vms://do?page=APK_Teacher_sendmessage&TRANID=T42&MSG=Bring%20crayons");
        assertEquals("1", db().GetColValue("SELECT RECORDSAVEFLAG FROM FILE WHERE TRANSACTIONID='T42'"));
        assertEquals("Bring crayons", db().GetColValue("SELECT MESSAGETEXT FROM MESSAGE WHERE TRANSACTIONID='T42'"));
    }

    @Test
    public void dataActionsAnswerThePageAndQueueUploads() {
        click("ykode://go?page=apk_teacher_dashboard&BRANCHID=1");
        click("vms://do?page=APK_Teacher_childcount");
        assertEquals("javascript:callbackfromandroid('apk\\u005fteacher\\u005fchildcount','8\\u0020children\\u0020in\\u0020Green\\u0020Valley\\u0020Main');",
                shadowOf(web).getLastLoadedUrl());
        // _UPLOADFILE=1 queues UPLOADFILES on the service stack, and _UPLOADSTACK names the table
        // placed first on the upload list.
        click("vms://do?page=APK_Teacher_uploadstatus&_UPLOADFILE=1&_UPLOADSTACK=MESSAGE");
        assertTrue(PubVar.AppSettings.MasterServiceCommandStack.contains("UPLOADFILES"));
        assertEquals("MESSAGE", PubVar.AppSettings.UploadSyncDataList.get(0).TableName);
    }

    @Test
    public void buttonsOpenTableListQueueTagSyncAndRecheck() throws Exception {
        // The sync master button writes the table list, where TAGNAMES is row 7 with 51 rows.
        front.findViewById(R.id.btnSyncMaster).performClick();
        assertTrue(page().contains("<td id='TABLENAME_7'>TAGNAMES</td><td id='ROWSCOUNT_7'>51</td>"));
        // Sync tag queues three commands in this order: TAGNAMES, APPMASTERSYNC, APPRESOURCES.
        front.findViewById(R.id.btnSyncTag).performClick();
        assertEquals("[TAGNAMES, APPMASTERSYNC, APPRESOURCES]", PubVar.AppSettings.MasterServiceCommandStack.toString());
        // Create tag opens the master data sync screen, sets checkMastertime and finishes this
        // activity.
        front.findViewById(R.id.btnCreateTag).performClick();
        assertEquals(Activity_SyncMasterData.class.getName(), startedActivity());
        assertTrue(PubVar.Profile.checkMastertime && front.isFinishing());
    }

    @Test
    public void fileAndAppActions() {
        db().ExecuteQuery("INSERT INTO FILE (FILEID, TRANSACTIONID, FILEPATH) VALUES (5, 'T1', '/x/a.zzz')");
        // deletefile removes the FILE row with the given id.
        click("vms://do?page=deletefile&id=5");
        assertEquals("0", db().GetColValue("SELECT COUNT(1) FROM FILE WHERE FILEID=5"));

        // With activity checking on and no app for .zzz files, preview shows a toast; with
        // checking off, the view intent starts with the given file URI.
        shadowOf(app).checkActivities(true);
        click("vms://do?page=preview&file=/x/a.zzz");
        assertEquals("No handler for this type of file.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);
        click("vms://do?page=preview&file=file:/x/JPEG_1.jpg");
        assertEquals("file:/x/JPEG_1.jpg", shadowOf(front).getNextStartedActivity().getDataString());

        // SENDEMAIL starts a chooser whose wrapped intent has the support address as its first
        // recipient.
        click("vms://do?page=SENDEMAIL");
        Intent mail = shadowOf(front).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@school-mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click("link://www.greenvalley.example/calendar");
        assertEquals("https://www.greenvalley.example/calendar", shadowOf(front).getNextStartedActivity().getDataString());

        click("web://portal");
        Intent portal = shadowOf(front).getNextStartedActivity();
        assertEquals(ShowMyWebContent2.class.getName(), portal.getComponent().getClassName());
        assertTrue(portal.getStringExtra("url").startsWith(server.baseUrl() + "/login.asp?username= " + TEACHER + "&key= " + PubVar.Profile.AuthKey));

        // Syncresources queues the same three commands as the sync tag button and opens the sync
        // screen.
        click("vms://do?page=Syncresources");
        assertEquals(Activity_SyncMasterData.class.getName(), startedActivity());
        assertEquals("[TAGNAMES, APPMASTERSYNC, APPRESOURCES]", PubVar.AppSettings.MasterServiceCommandStack.toString());
    }

    @Test
    public void reloginNeedsNetworkAndLogoutAsksFirst() throws Exception {
        // While offline, relogin only shows a toast and keeps the single SETUP row.
        ConnectivityManager connectivity = goOffline();
        click("vms://do?page=relogin");
        assertEquals("No internet connection found 'Relogin Request' requires active internet connection.", ShadowToast.getTextOfLatestToast());
        assertEquals("1", db().GetColValue("SELECT COUNT(1) FROM SETUP"));

        // a wifi-only phone has no mobile network at all
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        NetworkInfo online = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, online);
        click("vms://do?page=relogin");
        assertEquals("0", db().GetColValue("SELECT COUNT(1) FROM SETUP"));
        assertEquals(ActivityLogin.class.getName(), startedActivity());
        assertTrue(front.isFinishing());

        // logout clears every table of the teacher's, offline too
        goOffline();
        // signIn restores the profile, and a new front page is built because the earlier one
        // finished.
        signIn(TEACHER);
        db().ExecuteQuery("INSERT INTO MESSAGE (TRANSACTIONID) VALUES (?)", new Object[]{"T9"});
        front = Robolectric.buildActivity(Activity_FrontPage.class).setup().get();
        web = front.findViewById(R.id.mytag);
        // Logout asks first, so the positive button and a main-looper idle are both needed before
        // SETUP, CHILDLIST and MESSAGE are emptied.
        click("vms://do?page=Logout");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("0", db().GetColValue("SELECT COUNT(1) FROM SETUP"));
        assertEquals("0", db().GetColValue("SELECT COUNT(1) FROM CHILDLIST"));
        assertEquals("0", db().GetColValue("SELECT COUNT(1) FROM MESSAGE"));
        assertEquals(ActivityLogin.class.getName(), startedActivity());
        assertTrue(front.isFinishing());
    }
}
