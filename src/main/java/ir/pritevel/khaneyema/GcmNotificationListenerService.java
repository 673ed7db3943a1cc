/*
 * Handles each incoming GCM message by saving its "message" text with the current time through
 * ORMNotification. It then shows a notification that opens ContainerActivity, passing
 * NotifFragment's simple name as "Tag" and the text as "Text".
 */
package ir.pritevel.khaneyema;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import ir.pritevel.khaneyema.database.ORMNotification;
import ir.pritevel.khaneyema.model.Notification;
import ir.pritevel.khaneyema.view.NotifFragment;

public class GcmNotificationListenerService extends GcmListenerService {

    private static final String TAG = "RadGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Notification notification = new Notification();
        notification.message = message;
        notification.time = System.currentTimeMillis();
        ORMNotification ormNotification = new ORMNotification(getApplicationContext(), null, notification);
        ormNotification.insert();
        Intent intent = new Intent(getApplicationContext(), ContainerActivity.class);
        intent.putExtra("Tag", NotifFragment.class.getSimpleName());
        intent.putExtra("Text", message);
        // Every message passes the same id, App.NOTIFICATION_TYPE_MESSAGE, whereas the reminder
        // notices in AlarmStarter offset theirs per item.
        Utils.showNotification(getApplicationContext(), intent, null, message, App.NOTIFICATION_TYPE_MESSAGE);
    }

}
