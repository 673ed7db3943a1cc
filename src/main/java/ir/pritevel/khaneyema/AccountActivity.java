/*
 * Shows account lists for the intent it was started with, either as a single AccountListFragment
 * in R.id.container or as a two-tab pager of incomes and expenses. onCreate reads the intent
 * extras once and picks the mode. noTab records that choice so onBackPressed can find the visible
 * fragment the same way. In both modes the back key and the home button are first offered to that
 * fragment's onBack, and the activity handles them only when it returns false.
 */
package ir.pritevel.khaneyema;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;

import ir.pritevel.khaneyema.model.Account;
import ir.pritevel.khaneyema.view.AccountListFragment;

import java.util.ArrayList;
import java.util.Locale;

public class AccountActivity extends AppCompatActivity {
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * True in single-list mode, the only mode that leaves mSectionsPagerAdapter null, so
     * onBackPressed checks this flag before touching the adapter.
     */
    boolean noTab;

    int chooseMode;
    int accountType;
    Account movingAccount;
    PagerSlidingTabStrip mTabs;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // Without the extra, type 2 applies, which always selects the single-list mode and the
        // accounts title.
        accountType = getIntent().getIntExtra("AccountType", 2);
        chooseMode = getIntent().getIntExtra("ChooseMode", AccountListFragment.MODE_NO_CHOICE);
        boolean hideTransfer = getIntent().getBooleanExtra("HideTransfer", false);
        ArrayList<Long> ids = (ArrayList<Long>) getIntent().getSerializableExtra("Ids");
        movingAccount = (Account) getIntent().getSerializableExtra("MovingAccount");
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // A single list is shown for type 2 or whenever the caller asks for a choice; any other
        // type with MODE_NO_CHOICE gets the tabs.
        if (accountType == 2 || chooseMode != AccountListFragment.MODE_NO_CHOICE) {
            noTab = true;
            mViewPager.setVisibility(View.GONE);
            mTabs.setVisibility(View.GONE);
            // The move title wins over the type titles; with no moving account, a type other than
            // 0, 1 or 2 sets no custom title.
            if (movingAccount != null) {
                Utils.setCustomTitle(this, getString(R.string.move_to), true);
            } else {
                if (accountType == 2) {
                    Utils.setCustomTitle(this, getString(R.string.accounts), true);
                } else if (accountType == 0) {
                    Utils.setCustomTitle(this, getString(R.string.category_expenses), true);
                } else if (accountType == 1) {
                    Utils.setCustomTitle(this, getString(R.string.category_incomes), true);
                }
            }
            // After recreation the fragment manager restores the fragment in R.id.container, so
            // adding it again would stack a second list.
            if (savedInstanceState == null) {
                AccountListFragment f;
                // Factory precedence is the moving account first, then the id list, then
                // chooseMode with hideTransfer; chooseMode and hideTransfer are not passed when
                // either of the first two is present.
                if (movingAccount != null) {
                    f = AccountListFragment.newInstance(accountType, movingAccount);
                } else {
                    if (ids == null) {
                        f = AccountListFragment.newInstance(accountType, chooseMode, hideTransfer);
                    } else {
                        f = AccountListFragment.newInstance(accountType, ids);
                    }
                }
                getSupportFragmentManager().beginTransaction().add(R.id.container, f).commit();
            }

        } else {
            noTab = false;
            Utils.setCustomTitle(this, getString(R.string.categories), true);
            getSupportActionBar().setElevation(0);
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mSectionsPagerAdapter);
            mTabs.setIndicatorColor(getResources().getColor(R.color.white));
            mTabs.setBackgroundResource(R.color.primary_color);
            mTabs.setTextColorResource(R.color.white);
            mTabs.setShouldExpand(true);
            mTabs.setViewPager(mViewPager);
            mTabs.setTypeface(Typefaces.get(this, "BYekan"), Typeface.NORMAL);
            mTabs.setTextSize((int) Utils.getPx(18, this));
            mTabs.setIndicatorHeight((int) Utils.getPx(4, this));
            // The listener goes on the strip rather than the pager because setViewPager makes the
            // strip the pager's listener and the strip passes page events on.
            mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageSelected(int i) {
                    // Page 0 (incomes) gets the income colour and page 1 the expense colour; the
                    // white set above holds until a page is selected.
                    if (i == 0) {
                        mTabs.setIndicatorColor(getResources().getColor(R.color.income2));
                    } else if (i == 1) {
                        mTabs.setIndicatorColor(getResources().getColor(R.color.expense));
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            // Opens on page 1, the expenses tab.
            mViewPager.setCurrentItem(1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed, so the fragment's onBack gets the same chance as with
        // the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Page 0 lists type 1 and page 1 lists type 0, matching the incomes and
                    // expenses titles of getPageTitle; getCount of 2 keeps the default case from
                    // being reached.
                    return AccountListFragment.newInstance(1, AccountListFragment.MODE_NO_CHOICE, false);
                case 1:
                    return AccountListFragment.newInstance(0, AccountListFragment.MODE_NO_CHOICE, false);
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.incomes).toUpperCase(l);
                case 1:
                    return getString(R.string.expenses).toUpperCase(l);
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void onBackPressed() {
        if (noTab) {
            AccountListFragment f = (AccountListFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            if (f != null && f.onBack()) {
                return;
            }
        } else {
            // FragmentPagerAdapter.instantiateItem returns the fragment already attached for that
            // position, so this reaches the visible tab's list rather than building a new one.
            AccountListFragment f = (AccountListFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
            if (f != null && f.onBack()) {
                return;
            }
        }
        // Only when the fragment has nothing of its own to undo does the activity close as usual.
        super.onBackPressed();
    }
}
