/*
 * Hosts a web page in a WebView and links it to device features. onCreate asks for storage and
 * camera permission, loads the URL from the "url" extra, and hands page downloads to
 * DownloadManager. PQChromeClient answers the page's file input with a chooser offering the camera
 * or any content, and keeps the page callback in mUploadMessage. onActivityResult later compresses
 * the camera file and returns either its URI or the picked URIs through that callback. PQClient
 * routes links to the page, the dialer, a mail app or other apps, and keeps PriviousURL and the
 * progress dialog in step with page loads; Back walks the WebView history before leaving.
 */
package com.priletia.VMSTeacherApp;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowMyWebContent2 extends Activity {

    // Storage Permissions variables
    private static String[] PERMISSIONS_STORAGE = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA};

    //persmission method.
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have read or write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only write permission is checked, but the request asks for read, write and camera
        // together.
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    private WebSettings webSettings;
    private WebView webView;
    private SwipeRefreshLayout mswipeview = null;
    /**
     * Holds "file:" plus the camera output path, set each time the chooser offers the camera;
     * onActivityResult strips the prefix to read and compress the file.
     */
    private String mCameraPhotoPath = null;
    /**
     * Length of the camera file after the chooser returns. A non-zero value means the camera saved
     * a photo, which then takes the place of any picked content.
     */
    private long size = 0;
    /**
     * The URL loadURL opens; it starts as the url extra and is overwritten by each intercepted
     * link and each finished page.
     */
    private String PriviousURL = "";
    String strLocalImagePath = "";
    String strGalleryImagePath = "";
    private static final String TAG = ShowMyWebContent2.class.getSimpleName();
    /**
     * Same value as REQUEST_EXTERNAL_STORAGE, but used only as the activity-result code of the
     * file chooser.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Callback from the page's file input; it must get one onReceiveValue per chooser.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    ProgressDialog progressDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            // Results of other requests, or results with no pending page callback, go to the
            // default handling.
            if (requestCode != INPUT_FILE_REQUEST_CODE || mUploadMessage == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            } else {
                try {
                    // Reads the camera file size before compressing; if no camera path was set,
                    // the exception is logged and size keeps its earlier value.
                    String localfile = mCameraPhotoPath.replace("file:", "");
                    size = new File(localfile).length();

                    PubFun.CompressImage(localfile);
                } catch (Exception ex) {
                    Log.e("Error!", "Error while opening image file" + ex.getLocalizedMessage());
                }
            }

            // Nothing came back and no camera file was prepared, so the page is told the pick was
            // cancelled.
            if (intent == null && mCameraPhotoPath == null) {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
                return;
            }
            Integer isSize = 0;
            ClipData images = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    // Several picked items arrive as ClipData; a single pick arrives only as the
                    // data string.
                    images = intent.getClipData();
                } catch (Exception ex) {
                    Log.e("Error!", ex.getLocalizedMessage());
                }
            }
            if (images == null && intent != null && intent.getDataString() != null) {
                isSize = intent.getDataString().length();
            } else if (images != null) {
                isSize = images.getItemCount();
            }
            Uri[] results = new Uri[isSize];
            if (resultCode == Activity.RESULT_OK) {
                // File.createTempFile leaves the camera file empty, so the size is non-zero only
                // if the camera wrote the photo; then the page gets just the camera URI.
                if (size != 0) {
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else if (intent != null) {
                    if (intent.getClipData() == null) {
                        results = new Uri[]{Uri.parse(intent.getDataString())};
                    } else {
                        // Each selected item's URI fills one slot of results, which was sized to
                        // the item count above.
                        for (int i = 0; i < images.getItemCount(); i++) {
                            results[i] = images.getItemAt(i).getUri();
                        }
                    }
                }
            }
            mUploadMessage.onReceiveValue(results);
            // Clearing the callback makes later results fall through to the default handling at
            // the top.
            mUploadMessage = null;

        } catch (Exception ex) {
            Logger.log("Error" + ex.toString(), true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frontpage);
        // The permission request runs without blocking, so the page starts loading before the user
        // answers.
        verifyStoragePermissions(this);
        webView = (WebView) findViewById(R.id.mytag);
        webView.canGoBack();
        // This first dialog is closed by onPageFinished once progress passes 70.
        progressDialog = ProgressDialog.show(ShowMyWebContent2.this, "Please wait", "", true);
        PriviousURL = PubFun.GetIntentData("url", getIntent());
        loadURL();

        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimeType,
                    long contentLength) {

                try {
                    /*******    Code To Download Files From Any URL        *******/

                    String baseurl = JavaScriptInterface.getBase64StringFromBlobUrl(url);
                    // The request downloads the address returned by
                    // JavaScriptInterface.getBase64StringFromBlobUrl, while cookies and the file
                    // name come from the page URL.
                    DownloadManager.Request request = new DownloadManager.Request(
                            Uri.parse(baseurl));
                    request.setMimeType(mimeType);
                    //------------------------COOKIE!!------------------------
                    String cookies = CookieManager.getInstance().getCookie(url);
                    // The download carries the same cookies the WebView holds for the page URL.
                    request.addRequestHeader("cookie", cookies);
                    //------------------------COOKIE!!------------------------
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                    request.allowScanningByMediaScanner();
                    // The system shows progress and keeps a notification after completion; the
                    // file goes to the public Downloads folder under the name URLUtil guesses.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));

                    final DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);

                } catch (Exception ex) {
                    Logger.log("error " + ex.toString(), true);
                }

            }
        });
    }

    private void loadURL() {
        String strLink = PubVar.AppSettings.Domain_Ws_url.replace("webservice", "login");
        String strLinkToOpen = strLink + "?username=" + PubVar.Profile.UserName +"&key=" + PubVar.Profile.AuthKey + "&logintype=S";
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webView.setWebViewClient(new PQClient());
        webView.setWebChromeClient(new PQChromeClient());
        // Uses a hardware layer from KitKat up and a software layer from Honeycomb up to KitKat;
        // older versions keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.loadUrl(PriviousURL);
        webView.loadUrl(PriviousURL);
    }

    /**
     * Answers the page's file input with a system chooser offering the camera and any openable
     * content.
     */
    public class PQChromeClient extends WebChromeClient {

        // For Android 5.0+
        @Override
        public boolean onShowFileChooser(
                WebView view, ValueCallback<Uri[]> filePath,
                FileChooserParams fileChooserParams) {
            // Double check that we don't have any existing callbacks
            if (mUploadMessage != null) {
                // A callback still pending from an earlier chooser gets null before it is
                // replaced, so it is not left unanswered.
                mUploadMessage.onReceiveValue(null);
            }

            mUploadMessage = filePath;
            Log.e("FileCooserParams => ", filePath.toString());

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera option is offered only if an app can take the picture and its output file
            // could be created.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // Accepts any MIME type and lets the user pick several items at once.
            contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            contentSelectionIntent.setType("*/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            // Puts the camera intent as an extra choice next to the content picker.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            startActivityForResult(Intent.createChooser(chooserIntent, "Select images"), INPUT_FILE_REQUEST_CODE);
            // Returning true tells WebView that the result will come through mUploadMessage.
            return true;
        }

    }

    public class PQClient extends WebViewClient {

        //This method is will block the specified URL from opening inside a webview.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each intercepted link becomes PriviousURL, and links are routed as follows. mailto
            // links, matched case-sensitively, open in a mail app, and welcome or login pages
            // always load here. Of the other links, tel opens the dialer, any link containing
            // "vms" loads here, and the rest go to an outside app, with a log entry if none can
            // open them.
            PriviousURL = url;
            if (url.contains("mailto:") == true) {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } else if ((url.toLowerCase().contains("page=welcome") == false) && (url.toLowerCase().contains("page=login") == false) && (url.toLowerCase().contains("login.asp") == false)) {
                if (url.contains("tel:") == true) {
                    Uri number = Uri.parse(url);
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                    startActivity(callIntent);
                    return true;
                } else if (url.contains("vms")) {
                    view.loadUrl(url);
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (Exception ex) {
                        Logger.log("No app for link " + url + " " + ex.toString(), true);
                    }
                }
            } else {
                view.loadUrl(url);
            }
            // Returning true keeps WebView from loading the link itself; in-app loads happen only
            // through the explicit loadUrl calls above.
            return true;
        }

        //show the progress dialog on page start load and hide it after complete load.
        @Override
        public void onPageStarted(WebView view, String url,
                android.graphics.Bitmap favicon) {

            // Once onPageFinished has cleared the dialog, a new one is built here but never shown,
            // so later page loads show no dialog.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(ShowMyWebContent2.this);
                progressDialog.setMessage("Loading...");
                progressDialog.hide();
            }
        }

        @Override
        public void onLoadResource(WebView view, String weburl) {
            super.onLoadResource(view, weburl);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            PriviousURL = url;
            if (mswipeview != null) {
                mswipeview.setRefreshing(false);
            }
            try {
                //set the progress bar.
                if (view.getProgress() > 70) {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Creates an empty .jpg under the app's external files directory in VMSEDUT/Sent, named JPEG_
     * plus a yyyyMMdd_HHmmss stamp. createTempFile adds its own characters before ".jpg", so two
     * files made in the same second do not clash. It returns null on any failure, which drops the
     * camera option from the chooser.
     */
    private File createImageFile() {
        try {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";

            //directory
            File storageDir = new File(getExternalFilesDir(null) + "/VMSEDUT/Sent") ;
            if (!storageDir.exists() && !storageDir.isDirectory()) {
                // mkdirs also creates any missing parent folders.
                storageDir.mkdirs();
            }

            //make new image file
            File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
            strLocalImagePath = "file:" + imageFile.getAbsolutePath();

            return imageFile;
        } catch (Exception ex) {
            Logger.log("[NewImageWithDescription]:[createImageFile]:" + ex.toString(), true);
            return null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; on the first page it falls to the default
        // handling, which closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack())
                webView.goBack();
            else {
                return super.onKeyDown(keyCode, event);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
