/*
 * Listens for SMS Retriever broadcasts and marks the phone number verified when a received SMS
 * contains the profile's AuthKey. On SUCCESS the message text is checked and
 * PubVar.AppSettings.SMSVerified is set; on TIMEOUT the wait is only logged, and other status
 * codes and actions are ignored.
 */
package com.priletia.VMSTeacherApp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class AllBroadcastReceiver extends BroadcastReceiver {
    public AllBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Any exception while reading the extras or status is caught below and only logged.
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                switch (status.getStatusCode()) {

                    case CommonStatusCodes.SUCCESS:
                        // Get SMS message contents
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);

                        // A plain substring test: the key may appear anywhere in the SMS, and here
                        // the flag is only ever set true, never cleared.
                        if(message.contains(PubVar.Profile.AuthKey)){
                            //set this flag that mobile number has been verified.
                            PubVar.AppSettings.SMSVerified=true;
                        }
                        break;

                    case CommonStatusCodes.TIMEOUT:
                        Logger.log("SMS Waiting timmed out",true);
                        break;
                }
            }
        }
        catch (Exception ex){
            Logger.log("errro in checkAndIntitiateAppServices"+ex.toString(),true);
        }
    }

    private void checkAndIntitiateAppServices(Context context){
        try{
            // Re-runs app initialisation when no profile is loaded or the main task thread is
            // missing or has stopped.
            if(!PubVar.Profile.ProfileFound || PubVar.MainTaskThread==null ||
                    !PubVar.MainTaskThread.isAlive()){
                PubVar.AppSettings.CheckAppInitialized(context);
            }
        }
        catch (Exception ex){
            Logger.log("errro in checkAndIntitiateAppServices"+ex.toString(),true);
        }
    }
}
