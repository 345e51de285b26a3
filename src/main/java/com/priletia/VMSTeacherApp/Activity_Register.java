/*
 * Registers the device by checking an authorization key. The server response arrives as a string
 * in the launching intent and is parsed as JSON once in onCreate to get its AUTHKEY value. On the
 * register click, the typed text must contain that key. If it does, the same response string is
 * saved into the shared profile, and the master-data sync screen replaces this one. The
 * change-number button instead opens the login screen on top of this one.
 */
package com.priletia.VMSTeacherApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

public class Activity_Register extends Activity implements View.OnClickListener {

	String ServerResponse = "";
	JSONObject RegisterObj = null;
	String AuthKey = "";
	EditText TxtAuthKey = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ServerResponse = PubFun.GetIntentData("serverresponse", getIntent());
		RegisterObj = PubFun.GetJsonObject(ServerResponse);
		AuthKey = PubFun.GetJsonStr(RegisterObj, "AUTHKEY");
		setContentView(R.layout.activity_registration);

		try {
			TxtAuthKey = (EditText) findViewById(R.id.txt_AuthKey);

			// The field's own layout text acts as a template, and "%XXX%" in it is replaced by the
			// profile's user name.
			String Text = ((EditText) findViewById(R.id.txt_AuthKey)).getText()
					.toString().trim();
			Text = Text.replaceAll("%XXX%", PubVar.Profile.UserName);
			((EditText) findViewById(R.id.txt_AuthKey)).setText(Text);
		} catch (Exception e) {
			Logger.log(
					"error in Activity_Register $Activity_Register$"
							+ e.toString(), true);
		}
	}

	@Override
	public void onClick(View v) {
		int ID = v.getId();
		try {

			if (ID == R.id.btn_register) {
				boolean authkeybool;

				
				// This is a containment test, not equality, so extra text around the key still
				// passes; for example, key "4821" accepts "my key 4821".
				if(TxtAuthKey.getText().toString().contains(AuthKey))
					authkeybool = true;
			
				else
				{
					

					authkeybool = false;
				}
				
				if (authkeybool) {
					// The profile is set from the raw response only after the key matches, so a
					// failed attempt leaves the profile untouched.
					PubVar.Profile.SetProfile(ServerResponse, true);
					StartHomeIntent();
				} else {

					Toast.makeText(
							this,
							"Invalid Authorization Key, enter proper authorization key or Try Changing Number",
							Toast.LENGTH_LONG).show();
				}
			}
			if (ID == R.id.btn_changeNuber) {
				Intent LoginIntent = new Intent(this, ActivityLogin.class);
				startActivity(LoginIntent);
			}

		} catch (Exception e) {
			Logger.log(
					"errro in onClick Activity_Register" + e.toString(), true);
		}
	}

	private void StartHomeIntent() {
		
		try {

			Intent intent = new Intent(this, Activity_SyncMasterData.class);
			startActivity(intent);
			// Finishing here keeps the back button from returning to registration after a
			// successful match.
			finish();

		} catch (Exception e) {
			Logger.log("[Login] *ERROR* IN $StartHomeIntent$ :: error = "
					+ e.toString(), true);
		}
	}
}
