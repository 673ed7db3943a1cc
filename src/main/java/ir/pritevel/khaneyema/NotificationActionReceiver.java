package ir.pritevel.khaneyema;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import ir.pritevel.khaneyema.database.ORMTransaction;
import ir.pritevel.khaneyema.model.Transaction;

/**
 * Handles SAVE_ACTION, which inserts the attached Transaction, and CANCEL_ACTION, which only
 * dismisses the notification. Other actions are ignored.
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        Log.i("NotifActionReceiver", "onReceive: " + action);

        if(action.equals("SAVE_ACTION")) {

            Transaction t = (Transaction) intent.getSerializableExtra("Transaction");

            if(t != null) {

                ORMTransaction orm = new ORMTransaction(context, null, t);
                long id = orm.insert();

                // The notification is dismissed and the toast shown only when the insert returns a
                // positive id. On failure the notification stays. The insert leaves the refresh flags
                // set, so the main screen shows the expense when it resumes.
                if(id > 0) {
                    cancelNotification(context, intent);
                    Toast.makeText(context, R.string.expense_saved, Toast.LENGTH_SHORT).show();
                }

            }

        } else if(action.equals("CANCEL_ACTION")) {
            cancelNotification(context, intent);
        }

    }

    private void cancelNotification(Context ctx, Intent intent) {
        // A missing or zero NotifId cancels nothing, so posted notification ids must be positive.
        int notifId = intent.getIntExtra("NotifId", 0);

        if(notifId > 0) {
            NotificationManager nmgr = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nmgr.cancel(notifId);
        }

    }

}
