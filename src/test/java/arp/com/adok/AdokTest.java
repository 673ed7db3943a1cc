/*
 * Robolectric tests that drive the SDK's jobs, services, activities and background tasks, then
 * check what they post, start and write to files. The server opens once for the class, and
 * JVM-wide proxy properties route every test's HTTP traffic to it until all tests end. Before each
 * test the folders are made, the package key file holds KEY1, and GetServerName runs with that key
 * in place. After each test, drain blocks until earlier AsyncTasks finish. The starter fields and
 * files persist from test to test, so each test sets what it relies on itself.
 */
package arp.com.adok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

// The SDK's jobs against the stand-in server, reached through the JVM's HTTP proxy setting
@RunWith(RobolectricTestRunner.class)
public class AdokTest {

    static StandInServer server;
    Context ctx;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, which port() then reports for the proxy setting.
        server = new StandInServer(0);
        // These properties apply to http: URLs, so a request to any host name goes to the local
        // server on loopback.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @AfterClass
    public static void stopServer() {
        // The properties are cleared before the server stops, so nothing that runs later in this
        // JVM is routed to a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The folders come first because writeFile writes into them. The key file is named after
        // the package, and GetServerName runs only once it exists.
        starter.CreateFolders(ctx);
        starter.writeFile(starter.FolderPathDt, ctx.getPackageName() + ".arp", "KEY1");
        starter.GetServerName(ctx);
    }

    // AsyncTasks run one after another: this returns once those started before it are done
    @After
    public void drain() throws Exception {
        // get waits at most 20 seconds. If earlier tasks are still running by then, it throws
        // TimeoutException and the test fails instead of hanging.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                return null;
            }
        }.execute().get(20, TimeUnit.SECONDS);
    }

    ShadowApplication app() {
        // Each getNextStartedActivity or getNextStartedService call on this shadow removes the
        // entry it returns, so the next call sees the following start.
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    // Runs the NotiTimerJS job as the JobScheduler would, and returns the notifications posted so far
    List<Notification> runJob() {
        // The job gets null JobParameters. The list holds every notification still posted, so
        // get(0) is the earliest of them.
        Robolectric.buildService(NotiTimerJS.class).create().get().onStartJob(null);
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds, idling the main looper each round so work
     * posted there can start the activity. On timeout it returns null, and the caller's
     * getComponent then throws.
     */
    Intent await() throws Exception {
        Intent in = null;
        for (int i = 0; i < 100 && (in = app().getNextStartedActivity()) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return in;
    }

    @Test
    public void pushedMessageIsPostedAndItsTapOpensTheApp() throws Exception {
        String pkg = ctx.getPackageName();
        // The file read as the push address is set to loopback before the job runs, and the job is
        // expected to start NotificationService.
        starter.writeFile(starter.FolderPathDt, "sip.arp", "127.0.0.1");
        runJob();
        Intent service = app().getNextStartedService();
        assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
        // The client count taken before the service starts lets the loop below wait, up to 10
        // seconds, for one new push connection.
        int clients = server.pushClients();
        ServiceController<NotificationService> push = Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 0);
        for (int i = 0; i < 100 && server.pushClients() == clients; i++)
            Thread.sleep(100);
        // The fields travel as a query string. The pushed message is expected to start
        // adokshownotification, and once that activity is created the next job run posts title T1,
        // text M1 and button B1.
        server.push(server.message("pkgNameAndroid=" + pkg + "&title=T1&message=M1&btnText=B1&btnActionType=5&btnUrl=http://a.ir"));
        Intent show = await();
        assertEquals(pkg + "/arp.com.adok.adokshownotification", show.getComponent().flattenToString());
        Robolectric.buildActivity(adokshownotification.class, show).create();
        Notification n = runJob().get(0);
        assertEquals("T1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("M1", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("B1", n.actions[0].title);

        // The package gets a launcher activity here, so the tap passed through NotificationStarter
        // has an activity to open.
        ComponentName home = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(home, launcher);
        new NotificationStarter().onReceive(ctx, shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(home, app().getNextStartedActivity().getComponent());
        // The tap is also logged: the second entry of notilog.arp has field "4" set to "1".
        assertEquals("1", starter.readJson(starter.FolderPathMe, "notilog.arp").getJSONObject(1).getString("4"));

        // a second start connects anew; the destroyed service leaves no push line open
        push.startCommand(0, 0);
        // Waits up to 10 seconds for the count to move off one above the start, which shows the
        // second start's new connection.
        for (int i = 0; i < 100 && server.pushClients() == clients + 1; i++)
            Thread.sleep(100);
        push.destroy();
        // A keep-alive is pushed again and again while push returns more than the starting count.
        // A socket left open by the destroyed service would keep the count up and fail the check
        // below.
        for (int i = 0; i < 50 && server.push("{\"Meskind\":\"Alive\"}") > clients; i++)
            Thread.sleep(100);
        assertEquals(clients, server.pushClients());
    }

    @Test
    public void dialogMessageShowsAlertWhoseYesActs() throws Exception {
        // The message is written straight into the package's "n" file instead of being pushed, and
        // the job run posts it. Action type 3 with dialogActionType 9 and url 0912 is asserted to
        // end in a dial intent for tel:0912.
        starter.writeFile(starter.FolderPathDt, "n" + ctx.getPackageName() + ".arp", server.message("pkgNameAndroid="
                + ctx.getPackageName() + "&actionType=3&dialogMessage=D1&btnYesText=Y&btnNoText=N&dialogActionType=9&dialogActionUrl=0912"));
        Notification n = runJob().get(0);
        new NotificationStarter().onReceive(ctx, shadowOf(n.contentIntent).getSavedIntent());
        // setup takes the activity through resume, so its dialog is showing when getLatestDialog
        // is read.
        Robolectric.buildActivity(ShowAlertActivity.class, app().getNextStartedActivity()).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("D1", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's follow-up work runs on the main looper, so the looper is idled before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0912", dial.getDataString());
    }

    // An SMS with no body and an e-mail with no text open with the empty part
    @Test
    public void smsAndEmailWithAnEmptyPartOpen() throws Exception {
        String pkg = ctx.getPackageName();
        // The url field carries parts joined with "_dot_". Here the SMS has a number and an empty
        // body, and the body must arrive as "" rather than missing.
        starter.writeFile(starter.FolderPathDt, "n" + pkg + ".arp", server.message("pkgNameAndroid=" + pkg + "&actionType=10&url=0912_dot_"));
        new NotificationStarter().onReceive(ctx, shadowOf(runJob().get(0).contentIntent).getSavedIntent());
        assertEquals("", app().getNextStartedActivity().getStringExtra("sms_body"));

        ComponentName mail = new ComponentName(pkg, pkg + ".Mail");
        // A mailto SENDTO handler is registered so that the e-mail intent resolves to an activity
        // and gets started.
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter sendto = new IntentFilter(Intent.ACTION_SENDTO);
        sendto.addDataScheme("mailto");
        sendto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(mail, sendto);
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // All notifications were cancelled just above, so get(0) is this e-mail message and not
        // the SMS one. Its subject is S1 and its text is empty.
        starter.writeFile(starter.FolderPathDt, "n" + pkg + ".arp", server.message("pkgNameAndroid=" + pkg + "&actionType=11&url=a@b.ir_dot_S1_dot_"));
        new NotificationStarter().onReceive(ctx, shadowOf(runJob().get(0).contentIntent).getSavedIntent());
        Intent email = app().getNextStartedActivity();
        assertEquals("S1", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void otherTagIsDroppedAndHiddenMessageOnlySetsData() throws Exception {
        String pkg = ctx.getPackageName();
        starter.MyTag = "Ashab";
        // Two messages share one file, joined with "_htg_". The one tagged other is expected to be
        // dropped. The hidden one tagged Ashab should post nothing and only store key b with value
        // 2 in gdt.arp.
        starter.writeFile(starter.FolderPathDt, "n" + pkg + ".arp", server.message("pkgNameAndroid=" + pkg + "&tagName=other&dtKey=a&dtValue=1")
                + "_htg_" + server.message("pkgNameAndroid=" + pkg + "&tagName=Ashab&hiddenNoti=1&dtKey=b&dtValue=2"));
        assertEquals(0, runJob().size());
        assertEquals("[{\"0\":\"b\",\"1\":\"2\",\"2\":\"0\"}]", starter.readFile(starter.FolderPathMe, "gdt.arp"));
    }

    int timerThreads() {
        // java.util.Timer threads are named "Timer-" plus a number, so this counts the live timers
        // in the JVM.
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            n += t.getName().startsWith("Timer-") ? 1 : 0;
        return n;
    }

    @Test
    public void campaignIsPrefetchedAndLoadingPageStartsMainWinOnce() throws Exception {
        // get() waits for the prefetch to finish, so the campaign and its video are cached before
        // the page starts.
        new GetVideoAsync(ctx).execute().get();
        starter.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        starter.appId = "KEY1";
        starter.ServerName = new String(); // an empty name made at run time is looked up too
        // The timer count taken before the page opens is the baseline the page's timer must return
        // to once MainWin finishes.
        int timers = timerThreads();
        Robolectric.buildActivity(LoadingPage.class).setup();
        // the page's requests don't wait for the main thread, which this loop holds
        Intent main = null;
        for (int i = 0; i < 100 && (main = app().getNextStartedActivity()) == null; i++)
            Thread.sleep(100);
        assertEquals(MainWin.class.getName(), main.getComponent().getClassName());
        // A second started activity would mean MainWin started twice. The next lines check that
        // the server name, the campaign id and a non-empty video file were saved.
        assertNull(app().getNextStartedActivity());
        assertEquals(starter.readFile(starter.FolderPathDt, "lstserv.arp"), starter.ServerName);
        assertEquals(starter.campid, starter.readFile(starter.FolderPathDt, "lv.arp"));
        assertTrue(new File(starter.FolderPathCh + "/" + starter.campid, "vid_" + starter.dateTimeUpd).length() > 0);
        MainWin win = Robolectric.buildActivity(MainWin.class, main).setup().get();
        // Back is expected to set IsSkiped and finish MainWin.
        win.onBackPressed();
        assertTrue(starter.IsSkiped && win.isFinishing());
        // the page's timer ends with it
        for (int i = 0; i < 50 && timerThreads() > timers; i++)
            Thread.sleep(100);
        assertEquals(timers, timerThreads());

        // the campaign the server sends is shown, not another cached one next in turn
        String shown = starter.campid;
        // A copy of the shown campaign's lvd.arp is saved under id 9 with its leading number
        // changed to 9, and lvo.arp and lvl.arp name the shown campaign. Another cached campaign
        // is then on hand, yet campid must still be the shown id, not 9.
        String cached = starter.readFile(starter.FolderPathCh + "/" + shown, "lvd.arp");
        starter.writeFile(starter.FolderPathCh + "/9", "lvd.arp", cached.replaceFirst("^\\d+", "9"));
        starter.writeFile(starter.FolderPathDt, "lvo.arp", shown);
        starter.writeFile(starter.FolderPathDt, "lvl.arp", shown);
        Robolectric.buildActivity(LoadingPage.class).setup();
        assertEquals(MainWin.class.getName(), await().getComponent().getClassName());
        assertEquals(shown, starter.campid);
    }

    // The line drops partway through the video: the part is not kept, so MainWin plays it from its address
    @Test
    public void brokenVideoDownloadIsNotKept() throws Exception {
        // A loopback server socket on a free port serves both the campaign reply and the video.
        final ServerSocket cdn = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        String camp = starter.getResponseText("http://" + starter.ServerName + "/GamesData/ADok/getVideo.php?apiKey=KEY1");
        // The campaign JSON is fetched once from the server and its host rewritten to this
        // socket's address, so the video link points here.
        final byte[] campReply = camp.replace(starter.ServerName, "127.0.0.1:" + cdn.getLocalPort()).getBytes("UTF-8");
        new Thread() {
            @Override
            public void run() {
                try {
                    // For each connection, the request line and headers are read up to the blank
                    // line and any body is skipped by its Content-Length before a reply is
                    // written.
                    while (true) {
                        Socket s = cdn.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        String first = in.readLine(), line;
                        int length = 0;
                        while (!(line = in.readLine()).isEmpty())
                            if (line.toLowerCase().startsWith("content-length:"))
                                length = Integer.parseInt(line.substring(15).trim());
                        in.skip(length);
                        boolean video = first.contains(".mp4");
                        // A video request is promised 1000 bytes but sent only 10. After 300 ms,
                        // SO_LINGER 0 makes close reset the connection instead of ending it
                        // normally. Any other request gets the full campaign reply.
                        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + (video ? 1000 : campReply.length) + "\r\n\r\n").getBytes());
                        s.getOutputStream().write(video ? new byte[10] : campReply);
                        if (video) {
                            Thread.sleep(300);
                            s.setSoLinger(true, 0); // the line drops
                        }
                        s.close();
                    }
                } catch (Exception closed) {
                }
            }
        }.start();
        // lstserv.arp points at the socket, so GetVideoAsync asks it for the campaign.
        starter.writeFile(starter.FolderPathDt, "lstserv.arp", "127.0.0.1:" + cdn.getLocalPort());
        try {
            new GetVideoAsync(ctx).execute().get();
        } finally {
            // Closing the socket makes accept throw, which ends the serving thread through its
            // empty catch.
            cdn.close();
        }
        JSONObject sent = new JSONObject(camp);
        // The campaign id is still recorded, but no file for the partial video is left under the
        // campaign folder.
        assertEquals(sent.getString("campId"), starter.readFile(starter.FolderPathDt, "lv.arp"));
        assertFalse(new File(starter.FolderPathCh + "/" + sent.getString("campId"), "vid_" + sent.getString("datetimeUpd")).exists());
    }

    @Test
    public void startSetsUpFilesCrashHandlerServicesAndJob() throws Exception {
        // start installs its crash handler JVM-wide, so the previous handler is restored in
        // finally and later tests keep it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            starter.start("KEY2", "pr", true, activity, "Ashab");
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyExceptionHandler);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(new File(starter.FolderPathCh).isDirectory());
        assertEquals("KEY2", starter.readFile(starter.FolderPathDt, ctx.getPackageName() + ".arp"));
        assertEquals("KEY2", starter.readFile(starter.FolderPathMe, "apid.arp"));
        assertEquals("Ashab", starter.readFile(starter.FolderPathMe, "mtg.arp"));
        assertEquals(starter.ServerName, starter.readFile(starter.FolderPathDt, "lstserv.arp"));
        assertEquals(starter.ServerIP, starter.readFile(starter.FolderPathDt, "sip.arp"));
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Robolectric's JobScheduler lists the job that start scheduled for NotiTimerJS.
        assertEquals(NotiTimerJS.class.getName(), js.getAllPendingJobs().get(0).getService().getClassName());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Started services come out in the order they started: RunDuration, then HandleUser.
        assertEquals(RunDuration.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals(HandleUser.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void handleUserRegistersAndStoresPid() throws Exception {
        HandleUser service = Robolectric.buildService(HandleUser.class).create().startCommand(0, 0).get();
        // Polls up to 10 seconds until the service stops itself. Then pid.arp must hold only
        // digits and mcimn.arp the device id.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++)
            Thread.sleep(100);
        assertTrue(starter.readFile(starter.FolderPathDt, "pid.arp").matches("\\d+"));
        assertEquals(starter.GetDeviceId(ctx), starter.readFile(starter.FolderPathDt, "mcimn.arp"));
    }

    void crash(Throwable exception) {
        try {
            // "no.such.app" has no launch intent: the restart step throws before System.exit
            new MyExceptionHandler(ctx, "no.such.app").uncaughtException(Thread.currentThread(), exception);
            // fail throws AssertionError, which the NullPointerException catch does not take, so a
            // handler that returns without throwing fails the test.
            fail();
        } catch (NullPointerException expected) {
        }
    }

    // The same crash twice is one entry counted 2; a later, other crash gets its own time and is posted;
    // a failed upload keeps the crash for the next one, and each entry posts its own occurrences
    @Test
    public void crashIsLoggedThenPosted() throws Exception {
        starter.writeFile(starter.FolderPathDt, "pid.arp", "77");
        String logDir = starter.FolderPath + "/log/" + ctx.getPackageName();
        Throwable boom = new IllegalStateException("boom");
        crash(boom);
        crash(boom);
        // Two crashes with the same Throwable leave one entry in Log.arp, whose field "6" reads
        // "2".
        assertEquals("2", starter.readJson(logDir, "Log.arp").getJSONObject(0).getString("6"));
        // The "/down" suffix makes the upload fail with "notOk" and the entry stays. The next
        // upload, to the plain name, returns "1" and its body includes boom.
        assertEquals("notOk", new SendCrashReport(starter.ServerName + "/down", ctx).execute().get());
        assertEquals("1", new SendCrashReport(starter.ServerName, ctx).execute().get());
        assertTrue(server.last("v1.3/CrashReport.php").contains("boom"));

        Thread.sleep(5); // entries are named by the millisecond
        crash(new IllegalArgumentException("bang"));
        JSONArray log = starter.readJson(logDir, "Log.arp");
        assertEquals(2, log.length());
        // Field "0" is compared as a number, and the later crash's value is the larger.
        assertTrue(log.getJSONObject(0).getLong("0") < log.getJSONObject(1).getLong("0"));
        assertEquals("1", new SendCrashReport(starter.ServerName, ctx).execute().get());
        assertTrue(server.last("v1.3/CrashReport.php").contains("bang"));
        // The second upload carries bang but not boom, which was posted before.
        assertFalse(server.last("v1.3/CrashReport.php").contains("boom"));

        Throwable noMessage = new NullPointerException();
        crash(noMessage);
        crash(noMessage);
        Thread.sleep(5);
        crash(new IllegalStateException("boom"));
        log = starter.readJson(logDir, "Log.arp");
        // Four entries: boom, bang, the message-less crash counted twice at index 2, and a fresh
        // boom entry.
        assertEquals(4, log.length());
        assertEquals("2", log.getJSONObject(2).getString("6"));
        assertEquals("1", new SendCrashReport(starter.ServerName, ctx).execute().get());
        // three occurrences, each posted once: two without a message, one boom
        assertEquals(3, server.last("v1.3/CrashReport.php").split("\\{\"0\":\"").length - 1);
    }

    @Test
    public void runSecondsReachTmnAndAreUploaded() throws Exception {
        starter.writeFile(starter.FolderPathDt, "pid.arp", "77");
        // PID is 1 for the first run and 2 for the second.
        starter.PID = 1;
        ServiceController<RunDuration> first = Robolectric.buildService(RunDuration.class).create().startCommand(0, 0);
        // Polls up to 5 seconds until lsrop.arp reads "3", then destroys the first run.
        for (int i = 0; i < 50 && !starter.readFile(starter.FolderPathMe, "lsrop.arp").equals("3"); i++)
            Thread.sleep(100);
        first.destroy();
        starter.PID = 2;
        ServiceController<RunDuration> second = Robolectric.buildService(RunDuration.class).create().startCommand(0, 0);
        // Starting the second run records the first: entry 1 of tmn.arp has "3" in field "0" and
        // "1" in field "6".
        JSONArray tmn = starter.readJson(starter.FolderPathMe, "tmn.arp");
        assertEquals("1", tmn.getJSONObject(1).getString("6"));
        assertEquals("3", tmn.getJSONObject(1).getString("0"));

        // The upload returns "1", its body includes "0":"3", and tmn.arp is left empty.
        assertEquals("1", new SendDataToServer(ctx).execute().get());
        assertTrue(server.last("SendData.php").contains("\"0\":\"3\""));
        assertEquals("", starter.readFile(starter.FolderPathMe, "tmn.arp"));

        // started again, the run counts from 0 with one timer; destroyed, it counts no more
        second.startCommand(0, 0);
        // Reaching "3" again within 5 seconds shows that the count restarted.
        for (int i = 0; i < 50 && !starter.readFile(starter.FolderPathMe, "lsrop.arp").equals("3"); i++)
            Thread.sleep(100);
        second.destroy();
        // If a timer kept running, 3.5 seconds would let it count more than three further seconds,
        // so lsrop.arp still reading "3" shows it stopped.
        Thread.sleep(3500);
        assertEquals("3", starter.readFile(starter.FolderPathMe, "lsrop.arp"));
    }

    @Test
    public void registerThenLoginFillResults() throws Exception {
        new SendDataPost(ctx, "RegisterUser.php", "sara", "pw1", "0912", "0", "s@x.ir").execute().get();
        // Registration sets RsgisterResult to "1" and leaves digits in pid.arp.
        assertEquals("1", starter.RsgisterResult);
        String pid = starter.readFile(starter.FolderPathDt, "pid.arp");
        assertTrue(pid.matches("\\d+"));

        new SendDataPost(ctx, "LoginUserWithUserPass.php", "sara", "wrong", "0").execute().get();
        // A wrong password gives "-2". The right one gives "1", sets playerEmail and leaves
        // pid.arp unchanged.
        assertEquals("-2", starter.LoginResult);
        new SendDataPost(ctx, "LoginUserWithUserPass.php", "sara", "pw1", "0").execute().get();
        assertEquals("1", starter.LoginResult);
        assertEquals("s@x.ir", starter.playerEmail);
        assertEquals(pid, starter.readFile(starter.FolderPathDt, "pid.arp"));

        // an SMS flag of 1 made at run time keeps the new account in the files awaiting activation
        new SendDataPost(ctx, "RegisterUser.php", "reza", "pw2", "0935", String.valueOf(1), "r@x.ir").execute().get();
        // With the SMS flag 1, pid.arp keeps the first account's pid, while emt.arp gets the new
        // e-mail.
        assertEquals(pid, starter.readFile(starter.FolderPathDt, "pid.arp"));
        assertEquals("r@x.ir", starter.readFile(starter.FolderPathDt, "emt.arp"));
        new SendDataPost(ctx, "LoginUserWithUserPass.php", "sara", "pw1", String.valueOf(1)).execute().get();
        // A login with flag 1 writes the pid into pidt.arp and the e-mail into emt.arp.
        assertEquals(pid, starter.readFile(starter.FolderPathDt, "pidt.arp"));
        assertEquals("s@x.ir", starter.readFile(starter.FolderPathDt, "emt.arp"));
    }

    @Test
    public void failedJoinAfterAJoinIsNoSuccess() throws Exception {
        new SendDataPost(ctx, "GetJoinLeagueData.php", "5").execute().get();
        assertEquals("1", starter.GetJoinLeagueDataResult);
        starter.writeFile(starter.FolderPathDt, ctx.getPackageName() + ".arp", ""); // the server answers -1
        // IsGetJoinLeagueData stays true from the first call while the result drops to "0", so
        // only the result shows this call's outcome.
        new SendDataPost(ctx, "GetJoinLeagueData.php", "5").execute().get();
        assertTrue(starter.IsGetJoinLeagueData);
        assertEquals("0", starter.GetJoinLeagueDataResult);
    }

    @Test
    public void filesJsonDigestAndDeviceIdRules() throws Exception {
        String dir = starter.FolderPath + "/a/b";
        // A missing file reads as "" and as an empty JSON array, and an empty file also reads as
        // an empty array.
        assertEquals("", starter.readFile(dir, "none.arp"));
        assertEquals(0, starter.readJson(dir, "none.arp").length());
        starter.writeFile(dir, "e.arp", "");
        assertEquals(0, starter.readJson(dir, "e.arp").length());
        starter.writeFile(dir, "t.arp", "\u0633\u0644\u0627\u0645\n");
        // Non-ASCII text with a trailing newline must read back exactly as written.
        assertEquals("\u0633\u0644\u0627\u0645\n", starter.readFile(dir, "t.arp"));
        // The expected value is the standard MD5 of "abc" in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", starter.md5("abc"));
        // Two calls must return the same device id.
        assertEquals(starter.GetDeviceId(ctx), starter.GetDeviceId(ctx));
    }
}
