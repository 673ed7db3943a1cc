/*
 * Shows an AlertDialog whose title, message and button texts come from the starting intent's
 * extras. Yes broadcasts the chosen action to NotificationStarter; no only dismisses. The activity
 * finishes once the dialog goes away.
 */
package arp.com.adok;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

// The yes/no dialog of a message whose action is 3; yes hands dialogActionType and dialogActionUrl
// to NotificationStarter, which logs it as the message's button "yes" and acts on it.
public class ShowAlertActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity needs extras: started without any, getExtras returns null and the builder
        // calls below throw.
        final Bundle extras = getIntent().getExtras();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(extras.getString("dialogTitle"))
                .setMessage(extras.getString("dialogMessage"))
                .setPositiveButton(extras.getString("btnYesText"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // An explicit broadcast to NotificationStarter. The extras name the
                        // message by NotiId and tag the event as "Btn" with button id "yes".
                        Intent action = new Intent(ShowAlertActivity.this, NotificationStarter.class);
                        action.putExtra("NotiId", extras.getString("NotiId"));
                        action.putExtra("NotiType", extras.getString("dialogActionType"));
                        action.putExtra("type", "Btn");
                        action.putExtra("Btnid", "yes");
                        action.putExtra("url", extras.getString("dialogActionUrl"));
                        sendBroadcast(action);
                    }
                })
                .setNegativeButton(extras.getString("btnNoText"), null)
                .create();
        // Finishing on dismiss covers both buttons and a back press, so no empty activity stays
        // behind the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }
}
