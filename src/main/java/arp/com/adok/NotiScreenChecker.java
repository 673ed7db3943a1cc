/*
 * Receives broadcasts but ignores them, since onReceive has an empty body.
 */
package arp.com.adok;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotiScreenChecker extends BroadcastReceiver
{
    public NotiScreenChecker() { }
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
