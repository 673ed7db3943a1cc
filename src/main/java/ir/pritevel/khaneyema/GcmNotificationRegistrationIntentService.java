package ir.pritevel.khaneyema;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

/**
 * Gets this install's push token and stores it with GCM_REGISTERED, so MainActivity stops
 * starting this service.
 */
public class GcmNotificationRegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public GcmNotificationRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getPackageName(), "GCM");
            SettingHelper.putString(this, SettingHelper.GCM_TOKEN, token);
            SettingHelper.putBoolean(this, SettingHelper.GCM_REGISTERED, true);
        } catch (Exception e) {
            // Left unregistered, so the next start of MainActivity tries again.
            Logger.e(TAG, "Failed to get the token: " + e);
        }
    }
}
