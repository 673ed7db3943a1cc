/*
 * One host activity serves many screens. The caller names a fragment in the "Tag" extra, and
 * getFragment turns that name plus any model extra into an instance. switchFragment then puts the
 * instance in R.id.container. The first fragment is not added to the back stack, so back from it
 * closes the activity. The public switchFragment with true lets a fragment stack further screens
 * that back returns from. The action bar's home button behaves as back.
 */
package ir.pritevel.khaneyema;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import ir.pritevel.khaneyema.model.Budget;
import ir.pritevel.khaneyema.model.Reminder;
import ir.pritevel.khaneyema.model.Template;
import ir.pritevel.khaneyema.model.Transaction;
import ir.pritevel.khaneyema.view.BudgetListFragment;
import ir.pritevel.khaneyema.view.HelpFragment;
import ir.pritevel.khaneyema.view.InfoFragment;
import ir.pritevel.khaneyema.view.MessageListFragment;
import ir.pritevel.khaneyema.view.NewBudgetFragment;
import ir.pritevel.khaneyema.view.NewReminderFragment;
import ir.pritevel.khaneyema.view.NewTransactionFragment;
import ir.pritevel.khaneyema.view.NotifFragment;
import ir.pritevel.khaneyema.view.RemindersFragment;
import ir.pritevel.khaneyema.view.SettingsFragment;
import ir.pritevel.khaneyema.view.TemplateFragment;

/**
 * Shows the one fragment named by the "Tag" extra, a fragment's simple class name, with the
 * extras that fragment takes. The fragments finish this activity themselves.
 */
public class ContainerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        // After a rotation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            // An unknown or missing tag gives null and leaves the container empty.
            Fragment fragment = getFragment(getIntent());
            if (fragment != null)
                switchFragment(fragment, false);
        }
    }

    /**
     * Tags are compared with getSimpleName, so the caller must pass the exact class name; renaming
     * a fragment class changes the tag it answers to.
     */
    private Fragment getFragment(Intent intent) {
        String tag = intent.getStringExtra("Tag");
        if (SettingsFragment.class.getSimpleName().equals(tag))
            return new SettingsFragment();
        if (BudgetListFragment.class.getSimpleName().equals(tag))
            return new BudgetListFragment();
        if (NewBudgetFragment.class.getSimpleName().equals(tag))
            return NewBudgetFragment.newInstance((Budget) intent.getSerializableExtra("Budget"));
        if (MessageListFragment.class.getSimpleName().equals(tag))
            return new MessageListFragment();
        if (HelpFragment.class.getSimpleName().equals(tag))
            return new HelpFragment();
        if (InfoFragment.class.getSimpleName().equals(tag))
            return new InfoFragment();
        if (RemindersFragment.class.getSimpleName().equals(tag))
            return new RemindersFragment();
        if (NewReminderFragment.class.getSimpleName().equals(tag))
            return NewReminderFragment.newInstance((Reminder) intent.getSerializableExtra("Reminder"));
        if (NewTransactionFragment.class.getSimpleName().equals(tag)) {
            // A "Template" extra takes precedence; "Transaction" is read only when there is no
            // "Template".
            if (intent.hasExtra("Template"))
                return NewTransactionFragment.newInstance((Template) intent.getSerializableExtra("Template"));
            return NewTransactionFragment.newInstance((Transaction) intent.getSerializableExtra("Transaction"));
        }
        if (TemplateFragment.class.getSimpleName().equals(tag))
            return TemplateFragment.newInstance(intent.getIntExtra("AccountType", 0));
        if (NotifFragment.class.getSimpleName().equals(tag))
            return NotifFragment.newInstance(intent.getStringExtra("Text"));
        return null;
    }

    public void switchFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment the container held before.
        transaction.replace(R.id.container, fragment);
        // On the back stack, a back press returns to the previous fragment instead of closing the
        // activity.
        if (addToBackStack)
            transaction.addToBackStack(null);
        // commit() applies the change asynchronously, and it throws IllegalStateException if
        // called after onSaveInstanceState.
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's up button. It goes through onBackPressed, which
        // pops a stacked fragment before closing the activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
