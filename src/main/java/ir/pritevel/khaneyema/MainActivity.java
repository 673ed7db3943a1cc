/*
 * Runs the app's main screen: a four-page ViewPager (report, budget, income, expense) under a tab
 * strip that recolors the bars for each page. onCreate first sends the user to LoginActivity when
 * a passcode is stored and the launch did not come from there. Otherwise it requests permissions,
 * calls starter.start, starts the registration service, loads the currency unit and builds the
 * pager. On a fresh launch it then checks for a newer build on a background thread. onResume
 * refreshes all four pages when the transaction or account modified flag at slot 8, or the static
 * doRefresh flag, is set, and then clears all three.
 */
package ir.pritevel.khaneyema;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import arp.com.adok.starter;

import com.astuetz.PagerSlidingTabStrip;

import ir.pritevel.khaneyema.database.ORMAccount;
import ir.pritevel.khaneyema.database.ORMTransaction;
import ir.pritevel.khaneyema.database.Table;
import ir.pritevel.khaneyema.model.Transaction;
import ir.pritevel.khaneyema.view.BudgetListFragment;
import ir.pritevel.khaneyema.view.MessageDialogFragment;
import ir.pritevel.khaneyema.view.NewTransactionFragment;
import ir.pritevel.khaneyema.view.QuickReportFragment;
import ir.pritevel.khaneyema.view.SettingsFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    ViewPager mViewPager;
    PagerSlidingTabStrip mTabs;
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Set in onResume and cleared in onPause. The version-check thread reads it to decide whether
     * the dialog can be shown at once.
     */
    boolean isResumed;
    /**
     * Static, so any code can force one refresh on the next onResume without holding this
     * activity. onResume resets it to false.
     */
    public static boolean doRefresh;
    /**
     * Index 0 tracks READ_PHONE_STATE and index 1 tracks WRITE_EXTERNAL_STORAGE. It is filled only
     * on API 23 and above.
     */
    boolean[] HavePermission;


    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;

        Log.i("MainActivity", "onResume");

        // Slot 8 is cleared below once the refresh is done, so each change causes one refresh no
        // matter which tab is showing.
        if (ORMTransaction.getModified(8)
                || ORMAccount.getModified(8)
                || doRefresh) {

            Log.i("QuickReportFragment", "onRefresh");

            // These calls use mSectionsPagerAdapter and mViewPager, so they depend on onCreate
            // having got past the passcode redirect.
            refreshTransactionsFragment();
            refreshQuickReportFragment();
            refreshBudgetFragment();

            ORMAccount.setModified(8, false);
            ORMTransaction.setModified(8, false);
            doRefresh = false;

        }

    }



    @Override
    protected void onPause() {
        super.onPause();
        // Once this is false, a version check that finishes in the background still posts its
        // notification but skips the dialog.
        isResumed = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears stale modified flags so the first onResume does not trigger a refresh for changes
        // made before this screen existed.
        Table.setModifiedAll(false);

        // If the static token is null, no login has happened in this process, so the launch cannot
        // count as coming from LoginActivity.
        boolean isFromLogin = LoginActivity.loginToken != null
                && LoginActivity.loginToken.equals(getIntent().getStringExtra("IsLogin"));

        // A null result means no passcode is saved, and the lock below is skipped.
        String securityCode =
                SettingHelper.getString(this, SettingHelper.PASS, null);

        // Without LoginActivity's token as the IsLogin extra, a stored passcode hands control to
        // LoginActivity and finishes before any layout is inflated. Nothing below runs in that case.
        if(securityCode != null && !isFromLogin){
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);


        HavePermission = new boolean[2];

        // Below API 23, permissions are granted at install time, so starter.start runs with no
        // checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Both entries start as true and are set to false only for a permission that is
            // missing.
            HavePermission[0] = true;
            HavePermission[1] = true;

            if(checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {

                HavePermission[0] = false;
                String[] PERMISSIONS = {android.Manifest.permission.READ_PHONE_STATE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // Only one request can be pending at a time, so this one also asks for storage, and
                // the storage request below is made only when this one was not.
                requestPermissions(PERMISSIONS, 0);

            }


            if(checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                HavePermission[1] = false;
                String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // When index 0 is already false, the first request has asked for storage too.
                if(HavePermission[0])
                    requestPermissions(PERMISSIONS, 1);

            }

            // allTrue holds only when both permissions were granted before this creation. If
            // either had to be requested, starter.start is skipped until a later creation finds
            // both granted.
            boolean allTrue = true;
            for (int i = 0; i < HavePermission.length; i++) {
                if(HavePermission[i] == false)
                    allTrue = false;
            }

            if(allTrue) {

                starter.start
                        (
                                "YOUR_ADOK_APP_KEY",
                                "pr",
                                true,
                                MainActivity.this,
                                "Ashab"
                        );
            }

        } else {

            starter.start
                    (
                            "YOUR_ADOK_APP_KEY",
                            "pr",
                            true,
                            MainActivity.this,
                            "Ashab"
                    );

        }



        // Until the stored flag reads true, each creation starts the registration service again.
        boolean registered =
                SettingHelper.getBoolean(this, SettingHelper.GCM_REGISTERED, false);

        if(!registered)
            startService(new Intent(this, GcmNotificationRegistrationIntentService.class));


        // Price.theUnit is set before the pager is built. It falls back to Price.toman when no
        // unit is saved.
        Price.theUnit =
                SettingHelper.getInt(this, SettingHelper.CURRENCY_UNIT, Price.toman);


        ActionBar actionBar= getSupportActionBar();

        // getSupportActionBar returns null when the theme has no action bar, so the custom logo
        // view is set only when one exists.
        if(actionBar !=null ){
            actionBar.setElevation(0);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_logo_layout);
        }

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With four pages, a limit of 3 keeps every page alive from any position. For example,
        // from page 3 it covers pages 0 to 3. This lets the refresh methods get the live fragments
        // back.
        mViewPager.setOffscreenPageLimit(3);

        mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mTabs.setIndicatorColor(getResources().getColor(R.color.white));
        mTabs.setBackgroundResource(R.color.primary_color);
        mTabs.setTextColorResource(R.color.white);
        mTabs.setShouldExpand(true);
        // setViewPager must come after setAdapter because the strip reads its page count and
        // titles from the adapter.
        mTabs.setViewPager(mViewPager);
        mTabs.setTypeface(Typefaces.get(this, "BYekan"), Typeface.NORMAL);
        mTabs.setTextSize((int) Utils.getPx(18, this));
        mTabs.setIndicatorHeight((int) Utils.getPx(5, this));
        // The listener is registered on the strip, which forwards the pager's events, so the
        // strip's own listener on the pager stays in place.
        mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                selectTab(position);

            }

            @Override	public void onPageScrolled(int arg0, float arg1, int arg2) {}
            @Override	public void onPageScrollStateChanged(int arg0) {}

        });


        // Opens on the expense page. Because the item changes from 0 to 3, the listener above
        // applies page 3's colors.
        mViewPager.setCurrentItem(3);


        // savedInstanceState is null only on a fresh launch, so a rotation does not repeat the
        // check or the dialog.
        if(savedInstanceState == null) {

            // The notification built in checkVersion sets OnNotification. Opening from it shows
            // the dialog directly instead of checking again.
            boolean fromNotif = getIntent().getBooleanExtra("OnNotification", false);

            if(!fromNotif) {

                checkVersion();

            } else {

                showNewVersionDialog();

            }

        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {

            Intent i = new Intent(this, ContainerActivity.class);
            // ContainerActivity receives the fragment's simple class name as the Tag extra.
            i.putExtra("Tag", SettingsFragment.class.getSimpleName());
            startActivity(i);

            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets one palette per page across the tab strip, the action bar and, on API 21 and above, the
     * navigation and status bars. The numbering runs in reverse: page 0 uses palette 4 and page 3
     * uses palette 1. A position outside 0 to 3 changes nothing.
     */
    private void selectTab(int position) {

        switch (position) {

            case 0:
                mTabs.setBackgroundResource(R.color.colorPrimary4);
                if (Build.VERSION.SDK_INT >= 21) {
                    getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary4));
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark4));
                }
                if (getSupportActionBar()!=null)
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary4)));

                break;
            case 1:
                mTabs.setBackgroundResource(R.color.colorPrimary3);
                if (Build.VERSION.SDK_INT >= 21) {
                    getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary3));
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark3));
                }
                if (getSupportActionBar()!=null)
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary3)));

                break;
            case 2:
                mTabs.setBackgroundResource(R.color.colorPrimary2);
                if (Build.VERSION.SDK_INT >= 21) {
                    getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary2));
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark2));
                }
                if (getSupportActionBar()!=null)
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary2)));

                break;
            case 3:
                mTabs.setBackgroundResource(R.color.colorPrimary1);
                if (Build.VERSION.SDK_INT >= 21) {
                    getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary1));
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark1));
                }
                if (getSupportActionBar()!=null)
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary1)));

                break;

        }

    }


    /**
     * The fragment manager calls getItem only when it holds no fragment for a position. The income
     * and expense pages share NewTransactionFragment and differ only in the transaction type they
     * are given.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {


        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {

                case 0:
                    return new QuickReportFragment();

                case 1:
                    return new BudgetListFragment();

                case 2:
                    return NewTransactionFragment.newInstance(new Transaction(Transaction.TYPE_INCOME));

                case 3:
                    return NewTransactionFragment.newInstance(new Transaction(Transaction.TYPE_EXPENSE));

                default:
                    return null;

            }

        }


        @Override
        public CharSequence getPageTitle(int position) {

            // Titles are uppercased with the device's default locale.
            Locale l = Locale.getDefault();

            switch (position) {

                case 0:
                    return getString(R.string.report).toUpperCase(l);

                case 1:
                    return getString(R.string.budget).toUpperCase(l);

                case 2:
                    return getString(R.string.income).toUpperCase(l);

                case 3:
                    return getString(R.string.expense).toUpperCase(l);

                default:
                    return null;

            }

        }

        @Override
        public int getCount() {
            // This must match the cases in getItem, getPageTitle and selectTab, as well as the
            // fixed page indexes used by the refresh methods.
            return 4;
        }


    }


    /**
     * instantiateItem returns the fragment the manager already holds for page 0, or creates one
     * through getItem. The cast is valid only while page 0 stays a QuickReportFragment.
     */
    public void refreshQuickReportFragment() {
        QuickReportFragment f =
                (QuickReportFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);

        if(f != null)
            f.refresh();

    }

    public void refreshBudgetFragment() {
        BudgetListFragment f =
                (BudgetListFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 1);

        if(f != null)
            f.refresh();

    }


    /**
     * Pages 2 and 3 both hold a NewTransactionFragment, so both are asked to reread the currency
     * unit.
     */
    private void refreshTransactionsFragment() {
        NewTransactionFragment f1 =
                (NewTransactionFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 2);

        if(f1 != null)
            f1.refreshUnit();

        NewTransactionFragment f2 =
                (NewTransactionFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 3);

        if(f2 != null)
            f2.refreshUnit();

    }


    /**
     * Returns at once when offline. The download runs on a new thread because network access is
     * not allowed on the main thread, and all UI work is posted back with runOnUiThread.
     */
    private void checkVersion() {

        if(!Utils.isNetworkConnectionAvailable(this)) return;

        new Thread() {

            public void run() {

                super.run();

                String res = downloadAndReadFile();
                // An empty or null result means the request failed or did not return HTTP 200, so
                // nothing is shown.
                if(TextUtils.isEmpty(res)) return;

                JSONObject jo;
                try {

                    jo = new JSONObject(res);

                    // A response without a build field is ignored. If build is 12 and the
                    // installed version is 11, the notification is posted; if both are 12, nothing
                    // happens.
                    if(jo.has("build")) {

                        int build = jo.getInt("build");
                        int currentBuild = Utils.getAppVersion(getApplicationContext());

                        if(build > currentBuild) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Tapping the notification reopens MainActivity with
                                    // OnNotification set, so onCreate shows the dialog instead of
                                    // checking again.
                                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                    i.putExtra("OnNotification", true);

                                    Utils.showNotification
                                            (getApplicationContext(),
                                                    i,
                                                    null,
                                                    getString(R.string.new_version_available),
                                                    App.NOTIFICATION_TYPE_NEW_VERSION);

                                    // The dialog is shown only while the activity is in the
                                    // foreground. Otherwise the notification is the only sign that
                                    // an update exists.
                                    if(isResumed) {
                                        showNewVersionDialog();
                                    }

                                }
                            });

                        }

                    }

                } catch (JSONException e) {

                    // Malformed JSON only prints a stack trace; the user sees nothing.
                    e.printStackTrace();

                }

            }

        }.start();

    }


    /**
     * Returns the body read by Storage.read only when the server answers HTTP 200. Otherwise it
     * returns null. Both the connect and read timeouts are 10 seconds.
     */
    private String downloadAndReadFile() {

        HttpURLConnection c = null;
        InputStream in = null;
        String resStr = null;

        try {

            URL url = new URL("http://updates.example/version65.php");
            c = (HttpURLConnection) url.openConnection();
            c.setReadTimeout(10000);
            c.setConnectTimeout(10000);
            c.connect();

            int code = c.getResponseCode();

            if (code == HttpURLConnection.HTTP_OK) {
                in = c.getInputStream();
                resStr = Storage.read(in);
            }

        } catch (Exception e) {

            // failures are ignored; cleanup happens below

        } finally {

            // The finally block closes the stream and disconnects whether the request succeeded or
            // threw an exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) { }
            }

            if (c != null) {
                c.disconnect();
            }

        }

        return resStr;

    }


    /**
     * Yes opens the store page through the market: scheme and falls back to the web store page
     * when no app handles that scheme. No only closes the dialog.
     */
    private void showNewVersionDialog() {

        MessageDialogFragment f = new MessageDialogFragment();
        f.setTitle(getString(R.string.new_version));
        f.setText(getString(R.string.new_version_available_confirm));
        f.setButtonTexts(getString(R.string.get), getString(R.string.cancel));
        f.setOnButtonsClickListener(new MessageDialogFragment.OnButtonsClickListener() {
            @Override
            public void onYesButtonClick() {

                final String appPackageName = MainActivity.this.getPackageName();

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

            }

            @Override
            public void onNoButtonClick() { }
        });
        // getSupportFragmentManager owns the dialog under the MessageDialog tag.
        f.show(getSupportFragmentManager(), "MessageDialog");

    }


}
