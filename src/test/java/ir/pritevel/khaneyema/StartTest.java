/*
 * Robolectric tests of the app's start-up. One StandInServer runs for the whole class on a free
 * port, and the http.proxyHost/http.proxyPort properties send the app's HTTP requests to it. Each
 * test resets the Database singleton, drives activities and services through Robolectric shadows,
 * and follows what the app launched with nextStarted and posted.
 */
package ir.pritevel.khaneyema;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import ir.pritevel.khaneyema.database.Database;
import ir.pritevel.khaneyema.view.SettingsFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The app's start, against the stand-in server reached through the JVM's HTTP proxy setting
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static StandInServer server;
    Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which port() then reports for the proxy
        // setting.
        server = new StandInServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @AfterClass
    public static void stopServer() {
        // These properties are cleared so later test classes in the same JVM do not route through
        // a stopped server. standin.build is cleared because one test sets it.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("standin.build");
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the singleton so getInstance builds a new database for this test's application
        // instead of keeping one from an earlier test.
        Database.mInstance = null;
    }

    /**
     * Takes the next queued started-activity intent off the application's queue; repeated calls
     * walk through the queue in order.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Returns null when nothing has been posted under that id, which the polling loop below relies
     * on.
     */
    private Notification posted(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void mainActivityOpensOnExpenseTabAndSettingsMenuOpensSettings() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Four tabs, and index 3, the expense tab, is the one selected at start.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());
        assertEquals(app.getString(R.string.expense), pager.getAdapter().getPageTitle(3).toString());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = nextStarted();
        assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the recorded intent so it receives the same extras the menu
        // click sent.
        ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        assertTrue(container.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
    }

    @Test
    public void storedPasscodeIsAskedForAtStart() {
        SettingHelper.putString(app, SettingHelper.PASS, "1234");
        // another app's IsLogin extra does not pass the passcode
        Intent outside = new Intent(app, MainActivity.class).putExtra("IsLogin", true);
        // With a passcode stored, even an intent carrying IsLogin=true makes MainActivity finish
        // and start LoginActivity.
        assertTrue(Robolectric.buildActivity(MainActivity.class, outside).setup().get().isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(main.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted()).setup().get();
        EditText text = (EditText) login.findViewById(R.id.text);

        // A wrong code shows the wrong_password toast and leaves LoginActivity open.
        text.setText("0000");
        login.findViewById(R.id.action).performClick();
        assertEquals(app.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertTrue(!login.isFinishing());

        // The right code starts MainActivity and finishes LoginActivity; the started MainActivity
        // then sets up with its pager.
        text.setText("1234");
        login.findViewById(R.id.action).performClick();
        Intent intent = nextStarted();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.pager) != null);
    }

    @Test
    public void newerBuildPostsNotificationAndShowsDialog() throws Exception {
        // Sets standin.build to one more than the installed version; the test expects this build
        // to be treated as newer.
        System.setProperty("standin.build", String.valueOf(Utils.getAppVersion(app) + 1));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Polls up to 100 times at 50 ms, about 5 s in all, and idles the main looper each round
        // so work posted from the background request runs. It stops as soon as the notification
        // exists.
        for (int i = 0; i < 100 && posted(App.NOTIFICATION_TYPE_NEW_VERSION) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(posted(App.NOTIFICATION_TYPE_NEW_VERSION));
        // Also checks that the version request actually reached the server.
        assertNotNull(server.last("/version65.php"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("MessageDialog"));
    }

    @Test
    public void pushMessageIsStoredAndItsNotificationOpensIt() {
        Intent push = new Intent(app, GcmNotificationListenerService.class).putExtra("message", "پیام آزمایشی");
        // The service is created and started directly with flags 0 and startId 1, as if a push
        // message had arrived.
        Robolectric.buildService(GcmNotificationListenerService.class, push).create().startCommand(0, 1);

        // Reads the row back from the notifs table to confirm the message was stored.
        android.database.Cursor c = Database.getInstance(app).getReadableDatabase().rawQuery("SELECT message FROM notifs", null);
        assertTrue(c.moveToFirst());
        assertEquals("پیام آزمایشی", c.getString(0));
        c.close();

        // The notification's content PendingIntent keeps the intent that tapping it would launch;
        // ContainerActivity built from it must show the message.
        Intent tap = shadowOf(posted(App.NOTIFICATION_TYPE_MESSAGE).contentIntent).getSavedIntent();
        ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class, tap).setup().get();
        assertEquals("پیام آزمایشی", ((TextView) container.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void registrationServiceStoresToken() {
        Robolectric.setupActivity(MainActivity.class);
        // Starting MainActivity queues the registration service. handleIntent then runs its work
        // synchronously on the test thread.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmNotificationRegistrationIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmNotificationRegistrationIntentService.class, service).create().handleIntent();
        assertTrue(SettingHelper.getString(app, SettingHelper.GCM_TOKEN, "").length() > 0);
        assertTrue(SettingHelper.getBoolean(app, SettingHelper.GCM_REGISTERED, false));
    }

    @Test
    public void appStartRestoresAlarmWhoseStatusIsOn() {
        // Sets the status to "on", then calls onCreate again so the app goes through its start
        // path with that setting.
        SettingHelper.putString(app, SettingHelper.AUTO_BACKUP_ALARM_STATUS, "on");
        app.onCreate();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent alarm = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        // The -1 default tells a missing Type extra apart from the auto-backup request code.
        assertEquals(AlarmController.AUTO_BACKUP_REQUEST_CODE, alarm.getIntExtra("Type", -1));
        assertTrue(AlarmController.isAlarmActive(app, AlarmController.AUTO_BACKUP_REQUEST_CODE));
    }
}
