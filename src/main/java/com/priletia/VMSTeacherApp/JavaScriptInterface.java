package com.priletia.VMSTeacherApp;

/**
 * Download support for ShowMyWebContent2: turns the URL a page offers for download into one the
 * DownloadManager can fetch.
 */
public class JavaScriptInterface {

    // "blob:https://host/id" stands for data served from https://host/id; other URLs pass as they are
    public static String getBase64StringFromBlobUrl(String url) {
        String value = PubFun.IsNull(url);
        if (value.toLowerCase().startsWith("blob:")) {
            value = value.substring(5);
        }
        return value;
    }
}
