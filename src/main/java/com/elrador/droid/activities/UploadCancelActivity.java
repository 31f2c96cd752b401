/*
 * Shows a confirmation dialog that cannot be dismissed with back or an outside touch, so the
 * screen closes only through its two buttons. Yes sends a cancel action to UploadService and
 * closes; no just closes. The message is formatted with the queued-item count in UploadState.
 */
package com.elrador.droid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.elrador.droid.R;
import com.elrador.droid.autoupload.fsm.UploadState;
import com.elrador.droid.services.UploadService;

public class UploadCancelActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(getResources()
                .getString(R.string.activation_upload_cancel_please_confirm_title))
        .setMessage(getResources()
                .getString(R.string.activation_upload_cancel_please_confirm_message_starter,
                        UploadState.currenItemsQueued))
        .setCancelable(false)
        .setPositiveButton(
                R.string.activation_upload_cancel_please_confirm_yes,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                // An explicit intent that names UploadService by class and carries the cancel
                // action string; startService delivers it to that service.
                Intent intent = new Intent("com.elrador.droid.service.autoupload.UPLOAD_CANCEL",
                        null, getApplicationContext(), UploadService.class);
                startService(intent);
                // The dialog is dismissed before finish, so no dialog window outlives the
                // activity.
                di.cancel();
                finish();
            }
        })
        .setNegativeButton(
                R.string.activation_upload_cancel_please_confirm_no,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
