/*
 * Receives Firebase Cloud Messaging messages and shows a phone notification for each one. It then
 * reads the notification body as JSON with "command" and "parms" keys. A "webservice" command
 * either pushes sync command names onto PubVar.AppSettings.MasterServiceCommandStack for other
 * code to pick up, or shows a notification about a new QNR message.
 */
package com.priletia.VMSTeacherApp;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class MyAndroidFirebaseMsgService extends FirebaseMessagingService {

    private static final String TAG = "MyAndroidFCMService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            String PhoneNotification;
            Log.d(TAG, "From: " + remoteMessage.getFrom());
            PhoneNotification = " FCM Recieved ";
            PubVar.PhoneNotification(PhoneNotification, this);

            // getNotification returns null for data-only messages; the resulting exception is
            // caught and logged after the first notification has already been shown.
            String RecievedNotification = remoteMessage.getNotification().getBody();

            runSyncProcess(RecievedNotification);
        } catch (Exception ex) {
            Logger.log("Error in onMessageRecieved $Myandroidmessageservice$" + ex.toString(), true);
        }
    }

    private void createNotification(String messagebody) {
        Intent resultIntent = new Intent(this, ActivityLogin.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    }

    private void runSyncProcess(String messagebody) {
        try {
            // Expects a body such as {"command":"webservice","parms":"ws_parent_synctags"}; if
            // either key is missing, getString throws, the exception is logged and nothing is
            // pushed.
            JSONObject jsonObject = new JSONObject(messagebody);
            String command = jsonObject.getString("command");
            String parms = jsonObject.getString("parms");

            // Both comparisons ignore case. Other commands, and unknown parms values, do nothing.
            if (command.equalsIgnoreCase("webservice")) {
                if (parms.equalsIgnoreCase("ws_parent_downloadmsg")) {
                    PubVar.AppSettings.MasterServiceCommandStack.push("DOWNLOADTABELS");
                } else if (parms.equalsIgnoreCase("ws_parent_synctags")) {
                    // A single tag-sync message queues three commands, in the order TAGNAMES,
                    // APPMASTERSYNC, APPRESOURCES.
                    PubVar.AppSettings.MasterServiceCommandStack.push("TAGNAMES");
                    PubVar.AppSettings.MasterServiceCommandStack.push("APPMASTERSYNC");
                    PubVar.AppSettings.MasterServiceCommandStack.push("APPRESOURCES");
                } else if (parms.equalsIgnoreCase("ws_parent_qnrmsg")) {
                    String ntf = " New QNR notification from parent ";
                    PubVar.PhoneNotification(ntf, this);
                }
            }
        } catch (Exception ex) {
            Logger.log("Error in runSyncProcess - MyANdroidFirebaseMsgServices" + ex.toString(), true);
        }
    }

    private void checkForAppSettings() {
        try {
            PubVar.AppSettings.CheckAppInitialized(this);
            if (!PubVar.AppSettings.isMasterServiceRunning) {
                startService(new Intent(this, MasterServiceV3.class));
                Logger.log("Mastarservice seems to bo false try starting master service", true);
            }
            if (!PubVar.Profile.ProfileFound) {
                Logger.log("Profile not found cheking for profile ", true);
                PubVar.Profile.GetProfileInfo(this);
            }
        } catch (Exception ex) {
            Logger.log("error in checkForAppSettings" + ex.toString(), true);

        }
    }
}
