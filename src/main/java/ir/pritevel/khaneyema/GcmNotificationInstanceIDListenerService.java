/*
 * When the instance ID token is refreshed, starts GcmNotificationRegistrationIntentService to
 * handle the new token.
 */
package ir.pritevel.khaneyema;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmNotificationInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "MyInstanceIDLS";

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, GcmNotificationRegistrationIntentService.class);
        startService(intent);
    }
}
