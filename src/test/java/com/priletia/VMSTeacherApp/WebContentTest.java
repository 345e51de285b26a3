/*
 * Covers two screens: ShowMyWebContent2, the portal opened on the login URL with the teacher's
 * key, and ShowMyWebContent, a plain viewer. The tests reach the WebView's clients, download
 * listener and file chooser through Robolectric shadows and call them directly. They then check
 * the activity each link starts, which URL the view loads, and what the page's file callback
 * receives. MediaProvider sits under the media authority and records the path it is asked about,
 * so the test can find the camera file and write into it before reporting the result.
 */
package com.priletia.VMSTeacherApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

/** Portal pages and the web content viewer. */
@RunWith(RobolectricTestRunner.class)
public class WebContentTest extends AppTestSupport {
    /**
     * Last array the page's file callback received; null until the callback runs.
     */
    private Uri[] chosen;

    /** The device's media provider, which Android asks to index a camera output file given as a file: URI. */
    public static class MediaProvider extends android.content.ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; it holds the path from
         * the most recent call so the test can find it.
         */
        static File scanned;

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            // The arg string is taken as the file's path, and the answer puts a fixed content URI
            // under EXTRA_STREAM.
            scanned = new File(arg);
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }

        /**
         * onCreate returns true so the provider counts as started; the other operations return
         * null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    private ShowMyWebContent2 portal() throws Exception {
        signIn(TEACHER);
        // Replacing "webservice" turns .../webservice.asp into .../login.asp, the portal page the
        // server serves, and that page checks the key against the one it issued.
        String url = PubVar.AppSettings.Domain_Ws_url.replace("webservice", "login") + "?username=" + TEACHER + "&key=" + PubVar.Profile.AuthKey;
        ShowMyWebContent2 screen = Robolectric.buildActivity(ShowMyWebContent2.class, new Intent(app, ShowMyWebContent2.class).putExtra("url", url)).setup().get();
        shadowOf(screen).clearNextStartedActivities(); // the storage permission request
        return screen;
    }

    private String opened(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls see
        // consecutive starts; with nothing started it returns null and this throws.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getAction() + " " + next.getDataString();
    }

    @Test
    public void portalOpensTheLoginUrlAndKeepsOnlyPortalPagesInside() throws Exception {
        ShowMyWebContent2 screen = portal();
        WebView web = screen.findViewById(R.id.mytag);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "/login.asp?username=" + TEACHER));
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Mail links go out as ACTION_VIEW, and phone links as ACTION_DIAL.
        client.shouldOverrideUrlLoading(web, "mailto:office@greenvalley.example");
        assertEquals(Intent.ACTION_VIEW + " mailto:office@greenvalley.example", opened(screen));
        client.shouldOverrideUrlLoading(web, "tel:9876543210");
        assertEquals(Intent.ACTION_DIAL + " tel:9876543210", opened(screen));
        // A page on the same server loads inside the WebView instead of starting an activity.
        client.shouldOverrideUrlLoading(web, server.baseUrl() + "/login.asp?page=welcome");
        assertEquals(server.baseUrl() + "/login.asp?page=welcome", shadowOf(web).getLastLoadedUrl());
        // A page on another host is handed out through ACTION_VIEW.
        client.shouldOverrideUrlLoading(web, "https://www.greenvalley.example/news");
        assertEquals(Intent.ACTION_VIEW + " https://www.greenvalley.example/news", opened(screen));

        // A download start must queue exactly one DownloadManager request for the same URL.
        shadowOf(web).getDownloadListener().onDownloadStart(server.filesUrl() + "circular.txt", "Mozilla", "attachment; filename=circular.txt", "text/plain", 60);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(server.filesUrl() + "circular.txt", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void fileInputOffersCameraAndHandsBackPicturesOrTheNewPhoto() throws Exception {
        installCamera();
        // Registered under MediaStore.AUTHORITY, so media provider calls reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ShowMyWebContent2 screen = portal();
        WebView web = screen.findViewById(R.id.mytag);
        ValueCallback<Uri[]> callback = value -> chosen = value;

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The camera capture intent must be the first of EXTRA_INITIAL_INTENTS on the intent
        // wrapped inside the chooser.
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent[] extra = (Intent[]) inner.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, extra[0].getAction());
        ClipData pictures = ClipData.newRawUri("pictures", Uri.parse("content://media/1"));
        pictures.addItem(new ClipData.Item(Uri.parse("content://media/2")));
        Intent picked = new Intent();
        picked.setClipData(pictures);
        // A result holding two ClipData items must reach the callback as two URIs in the same
        // order.
        screen.onActivityResult(1, Activity.RESULT_OK, picked);
        assertEquals(2, chosen.length);
        assertEquals("content://media/2", chosen[1].toString());

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        // The path read here is the one MediaProvider recorded last, after the chooser was opened
        // again.
        File photo = MediaProvider.scanned;
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // With bytes in the file, a result with no Intent must hand back just that photo's path.
        screen.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(1, chosen.length);
        assertEquals(photo.getPath(), chosen[0].getPath());
    }

    @Test
    public void viewerShowsTheUrlOrTheOfflinePageAndBackReloadsThenCloses() {
        String url = "https://www.greenvalley.example/results";
        ShowMyWebContent viewer = Robolectric.buildActivity(ShowMyWebContent.class, new Intent(app, ShowMyWebContent.class).putExtra("url", url)).setup().get();
        WebView web = viewer.findViewById(R.id.webContent);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link inside the viewer loads in place.
        client.shouldOverrideUrlLoading(web, url + "/class1");
        assertEquals(url + "/class1", shadowOf(web).getLastLoadedUrl());

        ConnectivityManager connectivity = goOffline();
        // While offline, loading any resource swaps the page for the bundled no_internet.html.
        client.onLoadResource(web, url + "/logo.png");
        assertEquals("file:///android_res/raw/no_internet.html", shadowOf(web).getLastLoadedUrl());

        // Back from the offline page reloads the URL the viewer opened with, not the last page,
        // and keeps the screen open.
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(!viewer.isFinishing());

        // the offline page's own load does not load it once more
        client.onLoadResource(web, "file:///android_res/raw/no_internet.html");
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // a wifi-only phone has no mobile network at all
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        client.onLoadResource(web, url + "/logo.png");
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // keys other than Back keep their usual work
        viewer.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(!viewer.isFinishing());
        // With the page back online, Back now finishes the viewer.
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(viewer.isFinishing());
    }
}
