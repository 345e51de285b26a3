/*
 * Starts two MasterServiceV3 uploads, files and then sync data with an empty argument, on the
 * AsyncTask background thread, logging before and after on the UI thread. resp stays null unless
 * doInBackground catches an exception, whose message is then passed to onPostExecute, which
 * ignores it.
 */
package com.priletia.VMSTeacherApp;

import android.os.AsyncTask;

public class AsyncTaskRunner extends AsyncTask<String, String, String> {

    private String resp;

    @Override
    protected String doInBackground(String... params) {
        try {
            tryUploadingRemainngData();

        } catch (Exception e) {
            resp = e.getMessage();
            Logger.log(e.toString(), true);
        }
        return resp;
    }


    @Override
    protected void onPostExecute(String result) {
        Logger.log("Process compleated", false);
    }


    @Override
    protected void onPreExecute() {
        Logger.log("Process starts", false);
    }


    @Override
    protected void onProgressUpdate(String... text) {
    }

    private void tryUploadingRemainngData() {
        try {

            new MasterServiceV3().StartThread_UploadFiles();
            new MasterServiceV3().StartThread_UploadSyncData("");
        } catch (Exception e) {
            Logger.log("Error While Uploading data $ActivityFrontpage$" + e.toString(), true);
        }
    }


}
