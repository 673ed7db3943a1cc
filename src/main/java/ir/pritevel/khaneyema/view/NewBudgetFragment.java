/*
 * Shows a budget form whose widgets mirror a Budget object that is kept across recreation in the
 * fragment's saved state. Each picker writes its choice straight into that budget and then calls
 * updateValues() to redraw: account screens set the two accounts, a list dialog sets the period
 * type, and date dialogs set a custom range. The amount field writes into the budget on every
 * keystroke. Save validates the budget, reads the amount and name text, and inserts or updates
 * through ORMBudget depending on the budget's id. A stored budget opens read-only until Edit is
 * chosen from the options menu.
 */
package ir.pritevel.khaneyema.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.pritevel.khaneyema.AccountActivity;
import ir.pritevel.khaneyema.DateType;
import ir.pritevel.khaneyema.PersianCalendar;
import ir.pritevel.khaneyema.Price;
import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.Utils;
import ir.pritevel.khaneyema.database.ORMBudget;
import ir.pritevel.khaneyema.model.Account;
import ir.pritevel.khaneyema.model.Budget;

/**
 * Form for creating a budget, or for viewing and then editing a stored one. The Budget passed in
 * is the single source of truth, and every widget but the name is refilled from it by
 * updateValues(); the name is filled once, and what is typed there is read on Save.
 */
public class NewBudgetFragment extends Fragment implements View.OnClickListener {

    /**
     * Working copy that every picker edits and that Save persists; onCreate must set it before
     * onCreateView reads it. viewMode marks a budget that already has a row, and editMode marks
     * that the menu's Edit unlocked its fields.
     */
    Budget budget;
    boolean viewMode, editMode;

    // Views
    TextView mUnitText;
    EditText mNameText;
    EditText mAmountText;
    EditText mCategoryText;
    EditText mAccountText;
    EditText mDateTypeText;
    EditText mDateText;
    EditText mDateText2;
    Button mActionButton;
    /**
     * Re-entrancy guard for the amount watcher. It is cleared while the watcher writes formatted
     * text back into the field, so the nested onTextChanged call returns at once instead of
     * reformatting again.
     */
    boolean amountTextFlag = true;

    /**
     * Passes the budget as a Serializable argument under the key that onCreate reads; a budget
     * whose id is 0 or less opens as a new entry.
     */
    public static NewBudgetFragment newInstance(Budget budget) {
        NewBudgetFragment f = new NewBudgetFragment();
        Bundle args = new Bundle();
        args.putSerializable("Budget", budget);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments so edits made before a recreation are
        // kept; onSaveInstanceState writes the current budget under the same "Budget" key.
        if (savedInstanceState == null) {
            budget = (Budget) getArguments().getSerializable("Budget");
        } else {
            budget = (Budget) savedInstanceState.getSerializable("Budget");
        }

        // An id above zero means the row exists. For example, id 7 opens read-only and is later
        // saved with update(), while id 0 is a new budget that Save inserts.
        viewMode = budget.getId() > 0;

        if (viewMode) {
            setHasOptionsMenu(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_budget, container, false);

        mUnitText = (TextView) view.findViewById(R.id.unit);
        mNameText = (EditText) view.findViewById(R.id.name);
        mAmountText = (EditText) view.findViewById(R.id.amount);
        mCategoryText = (EditText) view.findViewById(R.id.category);
        mAccountText = (EditText) view.findViewById(R.id.account);
        mDateTypeText = (EditText) view.findViewById(R.id.date_type);
        mDateText = (EditText) view.findViewById(R.id.date1);
        mDateText2 = (EditText) view.findViewById(R.id.date2);

        mAmountText.setOnClickListener(this);
        mCategoryText.setOnClickListener(this);
        mAccountText.setOnClickListener(this);
        mDateTypeText.setOnClickListener(this);
        mDateText.setOnClickListener(this);
        mDateText2.setOnClickListener(this);

        mActionButton = (Button) view.findViewById(R.id.action);
        mActionButton.setOnClickListener(this);

        // Keeps the budget's amount in step with each edit. Commas and spaces are stripped, so
        // typing "1,250 000" hands "1250000" to Price, and the field is then rewritten with
        // Price's formatted text. updateValues() also sets this field, so its text is parsed back
        // into the budget here as well.
        mAmountText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (!amountTextFlag)
                    return;

                Price p = new Price(0, Price.theUnit);
                String amountText = s.toString().replace(",", "").replace(" ", "");
                // An emptied field stores a zero amount instead of keeping the last value, and it
                // skips reformatting so the field stays blank.
                if (amountText.equals("")) {
                    budget.setAmount(p);
                    return;
                }

                p.setAmount(amountText, Price.theUnit);
                budget.setAmount(p);

                amountTextFlag = false;
                mAmountText.setText(p.getAmount());
                // setText puts the cursor back at the start, so it is moved to the end to let
                // typing continue after the reformatted digits.
                mAmountText.setSelection(mAmountText.getText().length());
                amountTextFlag = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        LinearLayout container1 = (LinearLayout) view.findViewById(R.id.container);
        ViewCompat.setElevation(container1, Utils.getPx(2, getActivity()));

        Utils.setTypeface(getActivity(), mUnitText, mNameText, mAmountText, mAccountText, mCategoryText, mDateTypeText, mDateText, mDateText2, mActionButton);

        // The name is set here and not in updateValues(), because the pickers call updateValues()
        // while unsaved text may still be in the name field.
        mNameText.setText(budget.getName());
        updateValues();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // onCreate requests an options menu only in view mode, and this check keeps new budgets
        // without edit or delete items.
        if (viewMode) {
            inflater.inflate(R.menu.menu_budget, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Deletion waits for confirmation. The activity closes only when ORMBudget reports at
        // least one deleted row; otherwise the form stays open.
        if (id == R.id.action_delete) {
            MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.setMode(MessageDialogFragment.MODE_CONFIRM);
            dialog.setTitle(getString(R.string.delete));
            dialog.setText(getString(R.string.delete_item_confirm));
            dialog.setOnButtonsClickListener(new MessageDialogFragment.OnButtonsClickListener() {
                @Override
                public void onYesButtonClick() {
                    ORMBudget orm = new ORMBudget(getActivity(), null, budget);
                    if (orm.delete() > 0) {
                        getActivity().finish();
                    }
                }

                @Override
                public void onNoButtonClick() {

                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), "MessageDialog");
            return true;
        } else if (id == R.id.action_edit) {
            // Edit unlocks the fields through updateValues() and moves focus to the amount. The
            // stored row does not change until Save.
            editMode = true;
            updateValues();
            mAmountText.requestFocus();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("Budget", budget);
    }

    /**
     * A zero or missing amount shows an empty field, and any other amount shows its rounded text.
     * The account fields keep their previous text when the budget has no account set.
     */
    private void updateValues() {
        mUnitText.setText(Price.getGlobalUnit(getActivity()));
        if (budget.getAmount() != null) {
            if (budget.getAmount().getRial() == 0) {
                mAmountText.setText("");
            } else {
                mAmountText.setText(budget.getAmount().getRoundAmount());
            }
        } else {
            mAmountText.setText("");
        }
        if (budget.getDestinationAccount() != null)
            mCategoryText.setText(budget.getDestinationAccount().getName());
        if (budget.getSourceAccount() != null)
            mAccountText.setText(budget.getSourceAccount().getName());

        mDateTypeText.setText(DateType.getName(getActivity(), budget.getType()));

        // Only the CUSTOM period uses explicit dates. The two date fields are hidden for every
        // other type, and Save requires both dates only for CUSTOM.
        if (budget.getType() == DateType.CUSTOM) {
            if (budget.getDateFrom() != null)
                mDateText.setText(budget.getDateFrom().toLongString(getActivity()));
            if (budget.getDateTo() != null)
                mDateText2.setText(budget.getDateTo().toLongString(getActivity()));

            mDateText.setVisibility(View.VISIBLE);
            mDateText2.setVisibility(View.VISIBLE);
        } else {
            mDateText.setVisibility(View.GONE);
            mDateText2.setVisibility(View.GONE);
        }

        // Locking applies only to stored budgets; a new budget keeps the enabled state from the
        // layout. In locked view mode the action button is hidden, so Save cannot run until Edit
        // is chosen.
        if (viewMode) {
            if (editMode) {
                mNameText.setEnabled(true);
                mAmountText.setEnabled(true);
                mCategoryText.setEnabled(true);
                mAccountText.setEnabled(true);
                mDateTypeText.setEnabled(true);
                mDateText.setEnabled(true);
                mDateText2.setEnabled(true);
                mAmountText.setFocusable(true);
                mAmountText.setFocusableInTouchMode(true);
                mActionButton.setVisibility(View.VISIBLE);
            } else {
                mNameText.setEnabled(false);
                mAmountText.setEnabled(false);
                mCategoryText.setEnabled(false);
                mAccountText.setEnabled(false);
                mDateTypeText.setEnabled(false);
                mDateText.setEnabled(false);
                mDateText2.setEnabled(false);
                // Focusability is cleared as well as the enabled state so the amount field cannot
                // take keyboard focus; the edit branch restores both focus flags.
                mAmountText.setFocusable(false);
                mActionButton.setVisibility(View.GONE);
            }
        }
    }

    private void clearValues() {
        budget = new Budget();
        updateValues();
    }

    @Override
    public void onClick(View v) {

        // Checks run in this order: amount text, then category (destination account), then account
        // (source account), then custom dates. The first check that fails shows a toast and
        // returns without saving.
        if (v == mActionButton) {

            String amountText = mAmountText.getText().toString().replace(",", "").replace(" ", "");
            if (TextUtils.isEmpty(amountText)) {
                String message = getString(R.string.enter_amount);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                return;
            }
            if (budget.getDestinationAccount() == null) {
                String message = getString(R.string.enter_category);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                return;
            }
            if (budget.getSourceAccount() == null) {
                String message = getString(R.string.enter_account);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                return;
            }
            if (budget.getType() == DateType.CUSTOM && (budget.getDateFrom() == null || budget.getDateTo() == null)) {
                String message = getString(R.string.enter_dates);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                return;
            }

            // The amount is parsed again from the field's current text, so the saved value matches
            // what is displayed.
            Price p = new Price(0, Price.theUnit);
            p.setAmount(amountText, Price.theUnit);
            budget.setAmount(p);

            String name = mNameText.getText().toString();
            budget.setName(name);

            ORMBudget orm = new ORMBudget(getActivity(), null, budget);

            // A new budget is inserted and a stored one is updated. A result of zero or less
            // leaves the form open with no message.
            long num;
            if (!viewMode)
                num = orm.insert();
            else
                num = orm.update();

            if (num > 0) {
                getActivity().finish();
            }
        } else if (v == mAmountText) {

        } else if (v == mCategoryText) {
            // Request codes 100 and 200 must match onActivityResult, which stores 100 as the
            // destination account shown in the category field and 200 as the source account.
            Intent intent = new Intent(getActivity(), AccountActivity.class);
            intent.putExtra("AccountType", 0);
            intent.putExtra("ChooseMode", AccountListFragment.MODE_SINGLE_CHOICE_ALL);
            startActivityForResult(intent, 100);
        } else if (v == mAccountText) {
            Intent intent = new Intent(getActivity(), AccountActivity.class);
            intent.putExtra("AccountType", 2);
            intent.putExtra("ChooseMode", AccountListFragment.MODE_SINGLE_CHOICE_ALL);
            startActivityForResult(intent, 200);
        } else if (v == mDateTypeText) {

            // The list position is stored directly as the budget type, and the current type
            // preselects the item. The order of R.array.date_period must therefore follow the
            // DateType values, CUSTOM included.
            String[] periods = getResources().getStringArray(R.array.date_period);

            ListDialogFragment dialog = new ListDialogFragment();
            dialog.setListItems(periods);
            dialog.setSelectedItem(budget.getType());
            dialog.setOnListDialogItemClickListener(new ListDialogFragment.OnListDialogItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    budget.setType(position);
                    updateValues();
                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), "ListDialog");
        } else if (v == mDateText) {
            DateDialogFragment d = new DateDialogFragment();
            d.setDate(budget.getDateFrom());
            // Each date dialog starts from the stored date, which is null until one is chosen, and
            // writes its pick into the budget before the form is redrawn.
            d.setOnDateSetListener(new DateDialogFragment.OnDateSetListener() {
                @Override
                public void onDateSet(PersianCalendar date) {
                    budget.setDateFrom(date);
                    updateValues();
                }
            });
            d.show(getActivity().getSupportFragmentManager(), "DateDialog1");
        } else if (v == mDateText2) {
            DateDialogFragment d = new DateDialogFragment();
            d.setDate(budget.getDateTo());
            d.setOnDateSetListener(new DateDialogFragment.OnDateSetListener() {
                @Override
                public void onDateSet(PersianCalendar date) {
                    budget.setDateTo(date);
                    updateValues();
                }
            });
            d.show(getActivity().getSupportFragmentManager(), "DateDialog2");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick changes nothing. A successful result must carry the chosen Account
        // under the "Account" extra.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                Account account = (Account) data.getSerializableExtra("Account");
                budget.setDestinationAccount(account);
                updateValues();
            } else if (requestCode == 200) {
                Account account = (Account) data.getSerializableExtra("Account");
                budget.setSourceAccount(account);
                updateValues();
            }
        }
    }

}
