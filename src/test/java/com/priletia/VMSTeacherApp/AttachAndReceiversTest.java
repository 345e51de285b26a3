/*
 * Drives AttachFiles, Activity_SelectReceipients, the child and division pickers and the login
 * screen's clearable field under Robolectric. Before each test the teacher is signed in and master
 * data is synced. Pickers are simulated by taking the next activity started for a result and
 * feeding an answer back. Results are checked in the FILE rows of transaction T7, the receiver
 * rows of T9, the TagName.html page the screens write, and toasts. Pictures are real PNG bytes
 * built in memory, so the app decodes true sizes.
 */
package com.priletia.VMSTeacherApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Attach files, choose receivers, child and division pickers, clearable field, camera file URIs. */
@RunWith(RobolectricTestRunner.class)
public class AttachAndReceiversTest extends AppTestSupport {

    /**
     * JUnit runs the superclass startApp first, so the server is running before sign-in and sync.
     */
    @Before
    public void synced() throws Exception {
        signIn(TEACHER);
        syncMasterData();
    }

    /** A real PNG picture of the given size, as a camera or gallery app would leave it. */
    private static byte[] png(int width, int height) throws Exception {
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            // Each scanline begins with filter byte 0, followed by one red, green and blue byte
            // per pixel taken from x, y and a constant.
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(new byte[]{(byte) x, (byte) y, 90});
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[raw.size() + 1024];
        // A single deflate call writes the compressed data into the buffer, and copyOf trims it to
        // the returned byte count.
        byte[] idat = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The fixed signature bytes that open every PNG file.
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // IHDR holds 13 bytes: 4 for the width, 4 for the height, then bit depth 8, colour type 2
        // (RGB) and zeros for compression, filter and interlace.
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.array());
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        // Each chunk is written as a big-endian length, the type, the data, then a CRC-32 over
        // type and data only, as PNG requires.
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        // The cast keeps the low 32 bits of the CRC, which is all it has.
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private File picture(String name, int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), png(width, height));
        return file;
    }

    private AttachFiles attach(String type) {
        // Every attach in this class uses transaction T7 and category message, so files() sees all
        // of their rows.
        Intent intent = new Intent(app, AttachFiles.class).putExtra("FILETYPE", type).putExtra("TRANID", "T7").putExtra("FILECATEGORY", "message");
        return Robolectric.buildActivity(AttachFiles.class, intent).setup().get();
    }

    private void pick(Activity activity, Intent data) {
        // Answers the last request started for a result with RESULT_OK and the given data, as a
        // picker app would.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    private String files(String column) {
        // The rows are ordered by FILEID and joined with "|", so tests with several files can
        // check the order of their names.
        return db().GetColValue("SELECT group_concat(" + column + ", '|') FROM (SELECT " + column + " FROM FILE WHERE TRANSACTIONID='T7' ORDER BY FILEID)");
    }

    @Test
    public void galleryPictureFromThePageIsCopiedRecordedAndShownOnReturn() throws Exception {
        org.robolectric.android.controller.ActivityController<Activity_FrontPage> controller = Robolectric.buildActivity(Activity_FrontPage.class).setup();
        Activity_FrontPage front = controller.get();
        WebView web = front.findViewById(R.id.mytag);
        // The first link opens the dashboard for branch 1, and the second opens the compose page
        // for T7, the page that the attach link below belongs to.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ykode://go?page=apk_teacher_dashboard&BRANCHID=1");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ykode://go?page=APK_Teacher_compose&TRANID=T7&FILECATEGORY=message");

        // a child picked earlier must not stop later results from showing
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "vms://do?page=SELECTCHILD");
        ShadowActivity.IntentForResult childPicker = shadowOf(front).getNextStartedActivityForResult();
        assertEquals(ActivityPrivateMemberList.class.getName(), childPicker.intent.getComponent().getClassName());
        // Pausing and resuming around the result matches what the activity goes through when a
        // picker returns.
        controller.pause();
        shadowOf(front).receiveResult(childPicker.intent, Activity.RESULT_OK, new Intent().putExtra("ID", "101"));
        controller.resume();

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "vms://do?page=ATTACH&INTENTTYPE=GALLERY&TRANID=T7&FILECATEGORY=message");
        ShadowActivity.IntentForResult attachRequest = shadowOf(front).getNextStartedActivityForResult();
        controller.pause();
        // AttachFiles is built from the exact intent the front page started, so it receives that
        // page's TRANID and FILECATEGORY.
        AttachFiles attach = Robolectric.buildActivity(AttachFiles.class, attachRequest.intent).setup().get();
        File source = picture("beach.png", 200, 100);
        pick(attach, new Intent().setData(Uri.fromFile(source)));
        assertTrue(attach.isFinishing());

        String saved = files("FILEPATH");
        // The picked file is copied into AppTempPath under its own name.
        assertEquals(PubVar.AppSettings.AppTempPath + "/beach.png", saved);
        // A picture 200 wide and 100 high must be recorded as height 100 and width 200.
        assertEquals("100|200", files("HEIGHT") + "|" + files("WIDTH"));
        // FILESIZEKB is expected to hold the saved file's length in bytes.
        assertEquals(String.valueOf(new File(saved).length()), files("FILESIZEKB"));
        assertEquals("png", files("FILETYPE"));

        // Even a cancelled answer to the front page must rebuild the page, which then lists the
        // file already recorded.
        shadowOf(front).receiveResult(attachRequest.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        String page = new String(Files.readAllBytes(new File(PubVar.AppSettings.AppHtmlPath, "TagName.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(page.contains("<td>beach.png</td>"));
    }

    @Test
    public void cameraWritesThroughTheProviderAndSeveralOrDocumentsAreTakenAsGiven() throws Exception {
        installCamera();

        AttachFiles cameraAttach = attach("CAMERAPICTURE");
        ShadowActivity.IntentForResult shot = shadowOf(cameraAttach).getNextStartedActivityForResult();
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture intent's output URI must come from the app's FileProvider authority.
        assertEquals("com.priletia.VMSTeacherApp.provider", output.getAuthority());
        // Writing through the content resolver stands for the camera saving its shot.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(png(1600, 1200));
        }
        shadowOf(cameraAttach).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // The stored path keeps its "file:" prefix and points to a JPEG_ file in AppTempPath; it
        // is stripped below for decoding.
        assertTrue(files("FILEPATH").startsWith("file:" + PubVar.AppSettings.AppTempPath + "/JPEG_"));
        android.graphics.BitmapFactory.Options stored = new android.graphics.BitmapFactory.Options();
        // inJustDecodeBounds reads only the size of the stored file, without loading its pixels.
        stored.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(files("FILEPATH").substring("file:".length()), stored);
        assertEquals("1200|1600", files("HEIGHT") + "|" + files("WIDTH"));
        // Both the recorded and the stored size stay 1600 by 1200, so the shot is not scaled.
        assertEquals("1200|1600", stored.outHeight + "|" + stored.outWidth);
        assertTrue(PubFun.IsNumeric(files("FILESIZEKB"), 0) > 0);

        AttachFiles gallery = attach("GALLERY");
        // Two items in ClipData stand for a multiple selection in the gallery.
        ClipData several = ClipData.newRawUri("pictures", Uri.fromFile(picture("one.png", 10, 10)));
        several.addItem(new ClipData.Item(Uri.fromFile(picture("two.png", 20, 20))));
        Intent chosen = new Intent();
        chosen.setClipData(several);
        pick(gallery, chosen);
        // endsWith is used because the camera row from above comes first among the T7 rows.
        assertTrue(files("FILENAME").endsWith("|one.png|two.png"));

        File report = new File(PubVar.AppSettings.AppTempPath, "report.txt");
        Files.write(report.toPath(), "marks".getBytes(StandardCharsets.UTF_8));
        // A content URI from the app's own provider stands for a document shared by another app.
        Uri shared = androidx.core.content.FileProvider.getUriForFile(app, "com.priletia.VMSTeacherApp.provider", report);
        AttachFiles document = attach("DOCUMENT");
        pick(document, new Intent().setData(shared));
        assertTrue(files("FILENAME").endsWith("report.txt"));
        // "marks" is 5 bytes long, so the recorded size is 5.
        assertEquals("5", db().GetColValue("SELECT FILESIZEKB FROM FILE WHERE FILENAME LIKE '%report.txt'"));
    }

    @Test
    public void fileIntakeRefusesBigFilesAndEmptyChoices() throws Exception {
        File big = new File(app.getCacheDir(), "lecture.mp4");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // A 27 MB file, set by length alone, is over the 25 MB limit named in the toast.
            file.setLength(27L * 1024 * 1024);
        }
        AttachFiles tooBig = attach("DOCUMENT");
        pick(tooBig, new Intent().setData(Uri.fromFile(big)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The Allowed Size To Upload Is Less Than 25MB"));

        AttachFiles nothing = attach("GALLERY");
        // A "file:" URI with no path stands for a choice that resolves to nothing.
        pick(nothing, new Intent().setData(Uri.parse("file:")));
        assertEquals("No Files were chosen, Try Again.", ShadowToast.getTextOfLatestToast());
        // Neither refused choice may leave a FILE row for T7.
        assertEquals("", files("FILEID"));
        assertTrue(tooBig.isFinishing() && nothing.isFinishing());
    }

    private Activity_SelectReceipients receivers(String category) {
        // Receiver tests use branch 1 and transaction T9.
        PubVar.Profile.BranchID = "1";
        Intent intent = new Intent(app, Activity_SelectReceipients.class).putExtra("TRANID", "T9").putExtra("FILECATEGORY", category);
        return Robolectric.buildActivity(Activity_SelectReceipients.class, intent).setup().get();
    }

    private String listed() throws Exception {
        return new String(Files.readAllBytes(new File(PubVar.AppSettings.AppHtmlPath, "TagName.html").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void receiversByChildClassDivisionsAndWholeBranchAreListedAndRemovable() throws Exception {
        PubVar.Profile.BranchHead = "2";
        Activity_SelectReceipients screen = receivers("message");
        // With BranchHead "2", the button for everyone must be visible for the message category.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnToEveryone).getVisibility());
        assertTrue(listed().contains("No receivers chosen yet."));

        screen.findViewById(R.id.btnToChild).performClick();
        // Child 101 takes its name from the synced child list.
        pick(screen, new Intent().putExtra("ID", "101").putExtra("MODULENAME", "SELECTCHILD"));
        assertTrue(listed().contains("<td>Aarav Shah</td><td>child</td>"));

        screen.findViewById(R.id.btnToSTD).performClick();
        AlertDialog classes = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(classes).clickOnItem(0);
        Intent divisionRequest = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Choosing the first class starts the division picker with that class's ID, 1.
        assertEquals("1", divisionRequest.getStringExtra("ID"));
        // The trailing comma in "11,12," matches the form the division picker returns, and two
        // divisions must be listed.
        shadowOf(screen).receiveResult(divisionRequest, Activity.RESULT_OK, new Intent().putExtra("ID", "11,12,").putExtra("MODULENAME", "SELECTDIVISION"));
        assertTrue(listed().contains("<td>Nursery A</td><td>div</td>") && listed().contains("<td>Nursery B</td><td>div</td>"));

        String id = db().GetColValue("SELECT MESSAGEID FROM MESSAGE WHERE RECEIVERID='12'");
        WebView web = screen.findViewById(R.id.showSelection);
        // The delete link carries the MESSAGEID of the receiver row to remove.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "vms://do?page=delete&id=" + id);
        assertEquals("Selected User Removed", ShadowToast.getTextOfLatestToast());
        assertTrue(!listed().contains("Nursery B"));

        screen.findViewById(R.id.btnToEveryone).performClick();
        // Choosing everyone must leave a single branch row for T9, replacing the child and
        // division rows added before.
        assertEquals("Branch|1|Green Valley Main", db().GetColValue("SELECT RECEIVERTYPE || '|' || RECEIVERID || '|' || RECEIVERNAME FROM MESSAGE WHERE TRANSACTIONID='T9'"));
        assertEquals("1", db().GetColValue("SELECT COUNT(1) FROM MESSAGE WHERE TRANSACTIONID='T9'"));

        screen.findViewById(R.id.btnDone).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void receiverRulesPerCategoryAndWithoutClasses() throws Exception {
        PubVar.Profile.BranchHead = "1";
        Activity_SelectReceipients holiday = receivers("holiday");
        // With BranchHead "1" and the holiday category, neither the child button nor the everyone
        // button is shown.
        assertEquals(View.INVISIBLE, holiday.findViewById(R.id.btnToChild).getVisibility());
        assertEquals(View.INVISIBLE, holiday.findViewById(R.id.btnToEveryone).getVisibility());

        PubFun.ProcessSendToList("41,42,", "div", "T9", app, "holiday");
        // Division 41 for T9 is already in SCHOOLCALENDER from the holiday call, so the event call
        // adds nothing and the count stays 2.
        PubFun.ProcessSendToList("41", "div", "T9", app, "event");
        // The name of branch 2 comes from the BRANCH table.
        PubFun.ProcessSendToList("2", "Branch", "T9", app, "pta");
        // Child 999 is not in CHILDLIST, so the name falls back to "child 999".
        PubFun.ProcessSendToList("999", "child", "T9", app, "message");
        assertEquals("2", db().GetColValue("SELECT COUNT(1) FROM SCHOOLCALENDER WHERE TRANSACTIONID='T9'"));
        assertEquals("Green Valley North", db().GetColValue("SELECT RECEIVERNAME FROM PTAMEETINGS WHERE TRANSACTIONID='T9'"));
        assertEquals("child 999", db().GetColValue("SELECT RECEIVERNAME FROM MESSAGE WHERE TRANSACTIONID='T9'"));

        // With the CLASS table emptied, the class button must show a toast instead of a list.
        db().ExecuteQuery("DELETE FROM CLASS");
        holiday.findViewById(R.id.btnToSTD).performClick();
        assertEquals("Please wait class master not synced", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void childPickerListsFiltersAndReturnsTheChild() {
        PubVar.Profile.BranchID = "1";
        ActivityPrivateMemberList picker = Robolectric.buildActivity(ActivityPrivateMemberList.class,
                new Intent(app, ActivityPrivateMemberList.class).putExtra("CLASS", "caller")).setup().get();
        ListView list = picker.findViewById(R.id.listViewPrivateMemberList);
        // Branch 1 has 8 children in the synced data; the search filters on names.
        assertEquals(8, list.getAdapter().getCount());
        ((EditText) picker.findViewById(R.id.inputMemberSearch)).setText("nair");
        assertEquals(0, list.getAdapter().getCount());
        ((EditText) picker.findViewById(R.id.inputMemberSearch)).setText("shah");
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Names and details are shown in upper case.
        assertEquals("AARAV SHAH", ((TextView) row.findViewById(R.id.member_name)).getText().toString());
        assertEquals("STD: NURSERY A PARENT 1:MEERA SHAH", ((TextView) row.findViewById(R.id.member_details)).getText().toString());
        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("101", shadowOf(picker).getResultIntent().getStringExtra("ID"));
        assertEquals("SELECTCHILD", shadowOf(picker).getResultIntent().getStringExtra("MODULENAME"));
    }

    @Test
    public void divisionPickerOffersDivisionsWithChildrenAndNeedsOne() {
        PubVar.Profile.BranchID = "1";
        PubVar.Profile.ClassID = "1";
        PubVar.Profile.ClassName = "Nursery";
        Activity_SelectDivisionList picker = Robolectric.buildActivity(Activity_SelectDivisionList.class,
                new Intent(app, Activity_SelectDivisionList.class).putExtra("ID", "1")).setup().get();
        assertEquals("Select Division For Nursery", ((TextView) picker.findViewById(R.id.playschoolnamediv)).getText().toString());
        ListView list = picker.findViewById(R.id.listViewDivList);
        // populateItems makes the list create its rows, so getChildAt can read the first one.
        shadowOf(list).populateItems();
        assertEquals(1, list.getAdapter().getCount());
        // Only a division with children is offered, with its child count in brackets.
        assertEquals("A (3)", ((TextView) list.getChildAt(0)).getText().toString());

        picker.findViewById(R.id.divSubmit).performClick();
        // Submitting before any selection must be refused with a toast.
        assertEquals("Please select any one of division", ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(0);
        picker.findViewById(R.id.divSubmit).performClick();
        // The IDs come back comma separated with a trailing comma, the same form the receivers
        // screen splits.
        assertEquals("11,", shadowOf(picker).getResultIntent().getStringExtra("ID"));
        assertEquals("SELECTDIVISION", shadowOf(picker).getResultIntent().getStringExtra("MODULENAME"));
    }

    @Test
    public void clearableFieldShowsIconsClearsOnTapAndKeepsTenCharacters() {
        PubVar.Profile.Reauthenticate = true;
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ClearableEditText field = login.findViewById(R.id.Login_TxtMobileNumber);
        assertNotNull(field.getCompoundDrawables()[0]);
        // While the field is empty, only the left drawable is set and there is no clear icon on
        // the right.
        assertNull(field.getCompoundDrawables()[2]);
        field.measure(0, 0);
        // The measured height must fit at least one line of text plus the top and bottom compound
        // padding.
        assertTrue(field.getMeasuredHeight() >= field.getLineHeight() + field.getCompoundPaddingTop() + field.getCompoundPaddingBottom());
        field.setText("987654321012");
        // A 12-digit entry must be cut to its first 10 characters.
        assertEquals("9876543210", field.getText().toString());
        assertNotNull(field.getCompoundDrawables()[2]);
        field.layout(0, 0, 400, 80);
        long now = SystemClock.uptimeMillis();
        // The field is laid out 400 wide and touched at x 395, inside the right end where the
        // clear icon sits, so the text is cleared and the icon goes away.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 395, 40, 0));
        assertEquals("", field.getText().toString());
        assertNull(field.getCompoundDrawables()[2]);
    }
}
