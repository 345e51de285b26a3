/*
 * Shows the page named by the "url" intent extra in a WebView with JavaScript and DOM storage on,
 * behind a progress dialog. The WebViewClient loads followed links in the same view. As each
 * resource loads, it dismisses the dialog once progress is full, or switches to the bundled
 * no_internet.html page when isNetworkConnected finds no mobile or wifi link. Each followed link
 * pushes the start URL onto searchHistory, and onKeyDown uses that list to decide whether Back
 * reloads the start page or closes the screen.
 */
package com.priletia.VMSTeacherApp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

public class ShowMyWebContent extends Activity {
    WebView MywebView = null;
    Intent intent = null;
    String Url;
    ProgressDialog progressDialog;
    /**
     * Gains one copy of the start URL per followed link and loses one per Back press, so its size
     * is how many Back presses still reload the start page.
     */
    private ArrayList<String> searchHistory;
    int searchHistoryPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_showmywebcontent);
            searchHistory = new ArrayList<String>();

            MywebView = (WebView) findViewById(R.id.webContent);
            intent = getIntent();

            progressDialog = ProgressDialog.show(ShowMyWebContent.this, "Please wait", "Syncing and configuring all your data from server..", true);
            Url = PubFun.GetIntentData("url", getIntent());
            // With no url extra, no page is loaded and no client is attached.
            if (Url != null) {
                MywebView.loadUrl(Url);
                MywebView.getSettings().setJavaScriptEnabled(true);
                MywebView.getSettings().setBuiltInZoomControls(false);
                MywebView.getSettings().setDomStorageEnabled(true);
                MywebView.overlayVerticalScrollbar();
                MywebView.canGoBack();
                MywebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        // Records the start URL, not the clicked one, then loads the clicked link
                        // in this same view.
                        searchHistory.add(Url);
                        view.loadUrl(url);
                        return false;
                    }

                    @Override
                    public void onLoadResource(WebView view, String weburl) {
                        super.onLoadResource(view, weburl);
                        Log.d("WEBCLIENT", "onLoadResource");
                        if (isNetworkConnected()) {
                            // This runs once per resource, so the dialog is dismissed only when
                            // the page's overall progress has reached 100.
                            if (MywebView.getProgress() == 100) {
                                progressDialog.dismiss();
                            }
                        } else if (!weburl.equals("file:///android_res/raw/no_internet.html")) {
                            // the offline page's own load must not load it again
                            progressDialog.dismiss();
                            MywebView.loadUrl("file:///android_res/raw/no_internet.html");
                        }
                    }

                });
            }
        } catch (Exception ex) {
            Logger.log("error Oncreate" + ex.toString(), true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Resumes the WebView work that onPause paused.
            MywebView.onResume();
        } catch (Exception ex) {
            Logger.log("Error in onResume " + ex.toString(), true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            MywebView.onPause();
        } catch (Exception ex) {
            Logger.log("Error in onResume " + ex.toString(), true);
        }
    }

    //Check the device for connectivity
    private boolean isNetworkConnected() {
        // CONNECTING counts as connected for either network; when neither network qualifies, or
        // the lookup throws, false is returned.
        boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // a wifi-only device has no mobile network info
            NetworkInfo.State mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null ? cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() : null;
            NetworkInfo.State wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() : null;

            if (mobileNetwork == NetworkInfo.State.CONNECTED || mobileNetwork == NetworkInfo.State.CONNECTING) {
                return true;
            } else if (wifiNetwork == NetworkInfo.State.CONNECTED || wifiNetwork == NetworkInfo.State.CONNECTING) {
                return true;
            }
        } catch (Exception ex) {
            Logger.log("Error in isNotworkConnected" + ex.toString(), true);
        }
        return connected;
    }

    //Back reloads the page while there is history, else closes the screen; other keys keep their usual work
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Example: after two followed links the list holds two copies of Url. The first two Back
        // presses each remove one and reload Url, and the third finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && searchHistory.size() > 0) {
            searchHistory.remove(Url);
            MywebView.loadUrl(Url);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
