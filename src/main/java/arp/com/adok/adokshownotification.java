package arp.com.adok;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

// Started with this app's package when a message for it is queued in Dt/n<pkg>.arp: runs the
// NotiTimerJS job once now, which posts the queued messages, and closes.
public class adokshownotification extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        starter.CreateFolders(getApplicationContext());
        JobScheduler js = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        js.schedule(new JobInfo.Builder(starter.NotiJobId + 1, new ComponentName(this, NotiTimerJS.class))
                .setOverrideDeadline(0)
                .build());
        finish();
    }
}
