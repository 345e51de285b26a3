/*
 * Key handler for the terms dialog: the Back key dismisses the dialog and finishes the login
 * activity, and returning false leaves every key, Back included, unmarked as consumed.
 */
package com.priletia.VMSTeacherApp;

import android.content.DialogInterface;
import android.view.KeyEvent;

class TermsKeyListener implements DialogInterface.OnKeyListener {
    final ActivityLogin activity;

    TermsKeyListener(ActivityLogin activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.TermsConditionAlertDialog.dismiss();
            activity.finish();
        }

        return false;
    }
}
