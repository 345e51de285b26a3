/*
 * Entry screen that either forwards a stored, still-valid profile straight to the master-data sync
 * screen or shows a form where the user registers a mobile number. The register button sends the
 * number, IMEI, app version and device details to the ws_teacher_login service, and the shared
 * callback routes the reply to TryRegisterCallBack. On success that method stores the returned
 * auth key and user name and, for a 23-character key, asks the server to text the key as an OTP
 * and starts the SMS Retriever. A 60-second countdown then checks PubVar.AppSettings.SMSVerified
 * on each tick: once it is true the stored reply is saved as the profile and the home intent
 * starts, and if time runs out the user goes to Activity_Register with that reply. State is shared
 * through PubVar and through fields here such as TryRegisterCallBack_Response, timer and counter.
 */
package com.priletia.VMSTeacherApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActivityLogin extends Activity implements View.OnClickListener {
    EditText txtmobileNo;
    Button registerbtn;
    /**
     * Parsed form of the last login reply, set in TryRegisterCallBack and null when the reply
     * could not be parsed.
     */
    JSONObject RegisterObj = null;
    AlertDialog TermsConditionAlertDialog;
    /**
     * Raw login reply, kept so that LoginUser can save it as the profile and Activity_Register can
     * receive it as the serverresponse extra.
     */
    String TryRegisterCallBack_Response = "";
    /**
     * Result of LoginUser when it is called from the one-minute wait thread, read afterwards on
     * the UI thread to decide whether to show the error toast.
     */
    boolean SaveSetup = false;
    public TextView counterText;
    public TextView txtInternetError;
    /**
     * Countdown ticks elapsed; the label shows 60 - counter, and RegisterBtnClick resets it to 0
     * before each attempt.
     */
    public int counter;
    CountDownTimer timer;
    /**
     * One callback serves both requests and is dispatched by service name: the SMS-send reply is
     * only logged, and every other reply is handled as the login reply.
     */
    private VolleyWebService.VolleyWebServiceCallBack WebServiceCallBackObj = new VolleyWebService.VolleyWebServiceCallBack() {
        @Override
        public void FuncWebServiceCalBack(String WebServiceName, String JSonString, int Status, Map<String, String> KeyValue) {
            if (WebServiceName.equalsIgnoreCase("SendSmsBulk@#")) {
                Logger.log("SMS sent", true);
            } else {

                TryRegisterCallBack(JSonString, Status);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {


            // Settings and profile must be loaded before anything below reads PubVar.Profile or
            // AppSettings.AppContext.
            PubVar.AppSettings.InitializeAppSettings(getApplicationContext());
            PubVar.Profile.GetProfileInfo(this);
            VolleyWebService.getInstance(getApplicationContext());
            Intent i = new Intent(PubVar.AppSettings.AppContext, MasterServiceV3.class);
            startService(i);
            PubVar.AppSettings.AppVerNo = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);


            // A stored profile that is not flagged for re-authentication skips the login form
            // entirely.
            if (PubVar.Profile.ProfileFound && !PubVar.Profile.Reauthenticate) {
                PubVar.AuthenticationFailed = false;
                PubVar.Profile.Reauthenticate = false;
                PubVar.AppSettings.AppVerNo = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                StartHomeIntent();
            } else {
                callTermsCondition();
            }
        } catch (Exception ex) {

            Toast.makeText(this, "Error Initializing Application. Contact VMS Administration." + ex.toString(), Toast.LENGTH_LONG).show();
            Logger.log("[Login] $onCreate$ :: error = " + ex.toString(), true);
        }
    }

    private void callTermsCondition() {
        try {
            // Setting Reauthenticate to true makes checkLogin take its else branch, so the login
            // form is always shown from here.
            PubVar.Profile.Reauthenticate = true;

            checkLogin();

        } catch (Exception ex) {
            Logger.log("[Login] *ERROR* IN $callTermsCondition$ :: error = " + ex.toString(), true);
        }
    }

    /**
     * Package-private so the terms-dialog listeners can call it; it inflates the login layout, and
     * the later view lookups depend on that layout being set.
     */
    final void checkLogin() {
        try {
            if (PubVar.Profile.ProfileFound && !PubVar.Profile.Reauthenticate) {
                StartHomeIntent();
            } else {
                setContentView(R.layout.activity_login);
                txtmobileNo = (EditText) findViewById(R.id.Login_TxtMobileNumber);
                registerbtn = (Button) findViewById(R.id.Login_BtnRegister);
                registerbtn.setText("REGISTER");
                PubVar.Profile.IMEI = PubVar.getIMEI(this);
            }
        } catch (Exception ex) {
            Logger.log("[Login] *ERROR* IN $checkLogin$ :: error = " + ex.toString(), true);
        }
    }

    private void StartHomeIntent() {
        try {

            startActivity(new Intent(this, Activity_SyncMasterData.class));

            // Finishing removes the login screen from the back stack, so pressing Back on the next
            // screen does not return here.
            finish();
        } catch (Exception ex) {
            Logger.log("[Login] *ERROR* IN $StartHomeIntent$ :: error = " + ex.toString(), true);
        }
    }

    /**
     * Sends the registration request. PubVar.Profile.UserName must already hold the typed number,
     * and the reply arrives under the name ws_teacher_login, so WebServiceCallBackObj passes it to
     * TryRegisterCallBack.
     */
    public void TryRegister(final Context context, String IMEI, VolleyWebService.VolleyWebServiceCallBack CallBackFunc) {
        try {
            // Device description sent as the DEVICE field: device name, kernel version with build
            // number, release with SDK level, device code, and model with product.
            String phoneInfo = "Debug-infos:";
            String SDeviceName = PubVar.getDeviceName();
            phoneInfo += "DeviceName:" + SDeviceName;
            phoneInfo += "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
            phoneInfo += "\n OS API Level: " + android.os.Build.VERSION.RELEASE + "(" + android.os.Build.VERSION.SDK_INT + ")";
            phoneInfo += "\n Device: " + android.os.Build.DEVICE;
            phoneInfo += "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";

            Map<String, String> queue = new HashMap<String, String>();
            queue.put("page", "ws_teacher_login");

            queue.put("mobileno", PubVar.Profile.UserName.trim());
            queue.put("imei", PubVar.getIMEI(this));

            queue.put("VER", PubVar.AppSettings.AppVerNo);
            queue.put("DEVICE", phoneInfo);

            queue.put("GCMID", PubVar.Profile.GcmID);


            Logger.log("data used to sent UName: " + PubVar.Profile.UserName.trim() + "IMEI:" + PubVar.getIMEI(this) + "App VER:" + PubVar.AppSettings.AppVerNo + "DEVIEC:" + phoneInfo + "GCM ID: " + PubVar.Profile.GcmID, true);
            VolleyWebService.getInstance(this).FutureWebService(queue, null, "ws_teacher_login", this, WebServiceCallBackObj);
        } catch (Exception ex) {
            Toast.makeText(this, "Error while Login-In " + ex.toString(), Toast.LENGTH_LONG).show();
            Logger.log("[Login] $RegisterBtnClick$ :: error = " + ex.toString(), true);
        }
    }


    /**
     * A Status of 0 or a reply that cannot be parsed is treated as a lost connection. A parsed
     * reply whose result is not "success" is treated as an unregistered number.
     */
    private void TryRegisterCallBack(String JSonString, int Status) {
        try {

            TryRegisterCallBack_Response = JSonString;

            RegisterObj = PubFun.GetJsonObject(JSonString);
            if (RegisterObj != null && Status != 0) {
                if (PubFun.GetJsonStr(RegisterObj, "result").equals("success")) {
                    Logger.log("got sucess ", true);

                    PubVar.Profile.AuthKey = PubFun.GetJsonStr(RegisterObj, "AUTHKEY").trim();
                    PubVar.Profile.UserName = PubFun.GetJsonStr(RegisterObj, "USERNAME").trim();
                    PubVar.AppSettings.SMSmessageSent = false;
                    // Only a key exactly 23 characters long triggers the OTP SMS. SMSmessageSent
                    // becomes true only after CallSMSService returns, so it stays false for any
                    // other length.
                    if (PubVar.Profile.AuthKey.trim().length() == 23) {
                        CallSMSService();
                        PubVar.AppSettings.SMSmessageSent = true;
                    } else {
                        Logger.Console("[Login] *MESSAGE* FOR $TryRegister$ :: Authkey length is invalid must be 23 characters long");

                    }

                } else {
                    // The no-internet panel is reused to show the rejection text; doOnMainThread
                    // sets the text through runOnUiThread.
                    ShowNoInternet();
                    if (txtInternetError == null)
                        txtInternetError = (TextView) findViewById(R.id.txtloginnoInternet);
                    doOnMainThread(txtInternetError, "Mobile Number is not registered, try different number or contact VMS support");
                    StopProgressBar();

                    // Stopping the countdown keeps onFinish from later sending the user to
                    // Activity_Register.
                    timer.cancel();
                }


            } else {


                StopProgressBar();
                ShowNoInternet();
                // This local variable shadows the field, so the field is not assigned on this
                // path.
                TextView txtInternetError = (TextView) findViewById(R.id.txtloginnoInternet);
                txtInternetError.setText("No Internet connection found, click try again after enabling Internet or contact VMS Support.");
                Toast.makeText(this, "Check Internet connection and try again", Toast.LENGTH_LONG).show();
                timer.cancel();

            }
        } catch (Exception ex) {
            Logger.log("Error in TryRegistercallback" + ex.toString(), true);
        }
    }

    /**
     * Handles the register or try-again tap: it stores the typed number as the user name, then
     * checks the length before starting the request.
     */
    private void RegisterBtnClick() {
        try {
            // Resetting the counter makes the new countdown label start again at 60.
            counter = 0;


            PubVar.Profile.UserName = txtmobileNo.getText().toString();


            // Needs at least 10 characters: "987654321" (9) is rejected with a toast, "9876543210"
            // (10) is sent.
            if (txtmobileNo.getText().toString().length() > 9) {
                ShowProgressBar();


                // Hides any error panel left by a previous failed attempt before the new request
                // starts.
                showOrHideInternetPannel(false);

                TryRegister(this, PubVar.getIMEI(this), WebServiceCallBackObj);


            } else {
                Toast.makeText(this, "Please Enter Valid Mobile Number", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            txtmobileNo.setEnabled(true);
            Logger.log("[Login] $RegisterBtnClick$ :: error = " + ex.toString(), true);
        }
    }

    /**
     * Shows or hides the error panel and its text. Any exception raised here is swallowed without
     * logging.
     */
    private void showOrHideInternetPannel(Boolean flg) {

        try {
            if (!flg) {

                (findViewById(R.id.Login_PnlNoInernet)).setVisibility(View.GONE);
                txtInternetError.setVisibility(View.GONE);


            } else {
                (findViewById(R.id.Login_PnlNoInernet)).setVisibility(View.VISIBLE);
                txtInternetError.setVisibility(View.VISIBLE);



            }
        } catch (Exception ex) {
        }

    }


    /**
     * Alternative to the countdown: a background thread checks SMSVerified once a second for up to
     * a minute and calls LoginUser as soon as it is true. It then posts the outcome to the UI
     * thread: Activity_Register when still unverified, an error toast when the login failed.
     */
    private void WaitFor1MinuteForSMSMessage() {
        try {
            Thread background = new Thread() {
                @Override
                public void run() {
                    // 1 * (60 * 1000) = 60000 ms, so the deadline is one minute from now.
                    long futureTime = System.currentTimeMillis() + 1 * (60 * 1000);
                    while (System.currentTimeMillis() < futureTime) {
                        try {
                            if (!PubVar.AppSettings.SMSVerified) {
                                Thread.sleep(1000);
                            } else {
                                SaveSetup = LoginUser();
                                break;
                            }
                        } catch (Exception ex) {
                            Logger.Console("[Login] $WaitFor1MinuteForSMSMessage$ :: error = " + ex.toString());
                        }
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!PubVar.AppSettings.SMSVerified) {
                                StopProgressBar();
                                startActivity(new Intent(ActivityLogin.this, Activity_Register.class).putExtra("serverresponse", TryRegisterCallBack_Response));
                            } else if (!SaveSetup) {
                                StopProgressBar();
                                Toast.makeText(PubVar.AppSettings.AppContext, "Error Registering account please try again", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            };
            background.start();
        } catch (Exception ex) {
            Logger.log("[Login] *ERROR* IN $WaitFor1MinuteForSMSMessage$ :: error = " + ex.toString(), true);
        }
    }

    /**
     * Shows the waiting panel, disables the number field and the button so the request cannot be
     * sent twice, and starts the 60-second countdown.
     */
    private void ShowProgressBar() {
        try {
            (findViewById(R.id.Login_PnlMessage)).setVisibility(View.VISIBLE);

            counterText = (TextView) findViewById(R.id.Login_Counter);
            txtmobileNo.setEnabled(false);
            registerbtn.setEnabled(false);
            (findViewById(R.id.Login_ProgressBar)).setVisibility(View.VISIBLE);
            ((ProgressBar) findViewById(R.id.Login_ProgressBar)).setIndeterminate(true);


            showTimer();
        } catch (Exception ex) {
            Logger.log("[Login] *ERROR* IN $ShowProgressBar$ :: error = " + ex.toString(), true);
        }
    }

    /**
     * Posted to the UI thread because it is called from the web-service callback. It also relabels
     * the button TRY AGAIN and stores the error TextView in txtInternetError for later use.
     */
    private void ShowNoInternet() {

        try {
            runOnUiThread(new Runnable() {
                public void run() {


                    (findViewById(R.id.Login_PnlNoInernet)).setVisibility(View.VISIBLE);
                    txtInternetError = (TextView) findViewById(R.id.txtloginnoInternet);


                    txtmobileNo.setEnabled(true);
                    registerbtn.setEnabled(true);
                    registerbtn.setText("TRY AGAIN");
                }
            });
        } catch (Exception ex) {
            Logger.log("[Login] *ERROR* IN $StopProgressBar$ :: error = " + ex.toString(), true);
        }
    }

    /**
     * Undoes ShowProgressBar on the UI thread: it hides the waiting panel and spinner and
     * re-enables input. The countdown keeps running unless the caller cancels it.
     */
    private void StopProgressBar() {

        try {
            runOnUiThread(new Runnable() {
                public void run() {


                    (findViewById(R.id.Login_PnlMessage)).setVisibility(View.GONE);

                    txtmobileNo.setEnabled(true);
                    registerbtn.setEnabled(true);

                    (findViewById(R.id.Login_ProgressBar)).setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
            Logger.log("[Login] *ERROR* IN $StopProgressBar$ :: error = " + ex.toString(), true);
        }
    }

    /**
     * Saves the stored login reply as the profile through SetProfile. On success it clears
     * Reauthenticate, so the next launch skips the form, and it starts the home intent. It returns
     * false when SetProfile fails or throws.
     */
    private boolean LoginUser() {
        boolean ret = false;

        try {
            ret = false;

            ret = PubVar.Profile.SetProfile(TryRegisterCallBack_Response, true);

            if (ret) {
                PubVar.Profile.Reauthenticate = false;
                ret = true;
                StartHomeIntent();
            }

        } catch (Exception ex) {
            Logger.log("[Login] *ERROR* IN $LoginUser$ :: error = " + ex.toString(), true);
        }


        return ret;
    }

    /**
     * Counts down from 60000 ms in 1000 ms ticks. A tick taken after verification logs the user
     * in; an earlier tick shows the seconds left. For example, ticks 1, 2 and 3 show 60, 59 and
     * 58, because the label is set before counter is incremented.
     */
    private void showTimer() {

        try {
            final TextView counttime = (TextView) findViewById(R.id.Login_Counter);

            timer = new CountDownTimer(60000, 1000) {

                public void onTick(long millisUntilFinished) {
                    if (PubVar.AppSettings.SMSVerified) {
                        // Sets counter to 60 so the counter reads as finished; the label is not
                        // updated on this branch.
                        counter = 60;
                        if (!LoginUser()) {
                            StopProgressBar();
                            Toast.makeText(PubVar.AppSettings.AppContext, "Error Registering account please try again", Toast.LENGTH_LONG).show();
                        }
                        // Cancelling inside onTick stops any further ticks and keeps onFinish from
                        // running.
                        this.cancel();
                    } else {
                        counttime.setText(String.valueOf(60 - counter));
                        counter++;
                    }


                }

                // Reached when no verified SMS arrived within the minute, so the user is sent to
                // the manual registration screen with the saved server reply.
                public void onFinish() {
                    StopProgressBar();
                    this.cancel();

                    startActivity(new Intent(ActivityLogin.this, Activity_Register.class).putExtra("serverresponse", TryRegisterCallBack_Response));
                }
            }.start();
        } catch (Exception ex) {
            Logger.log("Error" + ex.toString(), true);
        }

    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown so that it cannot start Activity_Register or log in after this
        // activity is gone.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        try {
            // Only the register button is handled; taps on any other view do nothing.
            switch (view.getId()) {

                case R.id.Login_BtnRegister:
                    RegisterBtnClick();
                    break;


            }
        } catch (Exception ex) {
            Logger.log("[Login] *ERROR* IN $onClick$ :: error = " + ex.toString(), true);
        }
    }


    /**
     * Asks the server to send the OTP SMS. The text is a percent-encoded prefix, then the auth
     * key, then the app signature hash; getAppSignatures returns a list, so the brackets from its
     * toString form are removed to leave the bare hash.
     */
    private void CallSMSService() {
        try {

            String smskey;
            AppSignatureHelper appSignatureHelper = new AppSignatureHelper(this);
            smskey = appSignatureHelper.getAppSignatures().toString();
            smskey = smskey.replaceAll("\\[", "");
            smskey = smskey.replaceAll("\\]", "");


            String message = "%3C%23%3E OTP: " + PubVar.Profile.AuthKey + " \n " + smskey;
            Map<String, String> queue = new HashMap<>();
            queue.put("mobileno", PubVar.Profile.UserName.trim());
            queue.put("number", PubVar.Profile.UserName.trim());
            queue.put("message", message);

            // Sent under the name SendSmsBulk@#, so the shared callback only logs its reply and
            // does not treat it as a login reply.
            VolleyWebService.getInstance(this).FutureWebService(queue, null, "SendSmsBulk@#", this, WebServiceCallBackObj);

            // The retriever is started right after the send request is queued, so it is listening
            // by the time the SMS arrives.
            startSMSRetriver();
        } catch (Exception ex) {
            Logger.log("Error in CallSMSService" + ex.toString(), true);
        }
    }

    private void startSMSRetriver() {


        try {

            // Starting the retriever needs no SMS permission; success or failure of the start is
            // only logged.
            Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();

            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                    Logger.log("sms retriver initiated", true);
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Logger.log("Failed sms retriver initiated", true);
                }
            });
        } catch (Exception ex) {
            Logger.log("error: " + ex.toString(), true);
        }
    }

    /**
     * Sets a TextView's text on the UI thread, so callers on other threads can use it.
     */
    private void doOnMainThread(final TextView txtItem, final String data) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtItem.setText(data);
                }
            });
        } catch (Exception ex1) {

            Logger.log("Error in doOnMainThread" + ex1.toString(), true);
        }
    }
}
