/*
 * Dialog button handler that calls the login activity's checkLogin, which either shows the login
 * form or forwards to the sync screen.
 */
package com.priletia.VMSTeacherApp;

import android.content.DialogInterface;

class TermsAcceptListener implements DialogInterface.OnClickListener {
    final ActivityLogin activity;

    TermsAcceptListener(ActivityLogin activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface arg0, final int arg1) {
        activity.checkLogin();
    }
}
