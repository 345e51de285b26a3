/*
 * Dialog button handler that dismisses the activity's terms dialog and finishes the login
 * activity, so declining closes the screen.
 */
package com.priletia.VMSTeacherApp;

import android.content.DialogInterface;

class TermsDeclineListener implements DialogInterface.OnClickListener {
    final ActivityLogin activity;

    TermsDeclineListener(ActivityLogin activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface arg0, final int arg1) {
        activity.TermsConditionAlertDialog.dismiss();
        activity.finish();
    }
}
