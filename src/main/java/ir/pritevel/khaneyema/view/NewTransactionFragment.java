/*
 * Runs one form for entering, viewing or editing an income, expense or transfer transaction, or a
 * template that wraps a transaction and can carry a reminder. onCreate takes the Transaction and
 * Template from the arguments or the saved state and works out the modes: template, view (a stored
 * transaction that stays read-only until the edit menu item is used) and edit. The form writes
 * into the shared transaction object in several ways: the amount and description watchers, account
 * pickers answered in onActivityResult under request codes 100, 200 and 300, and date and list
 * dialogs. updateValues copies the model back into the views and is called after each change that
 * does not come from typing. The action button checks the input, then inserts or updates through
 * the ORM classes and either finishes the activity or clears the form.
 */
package ir.pritevel.khaneyema.view;

import android.app.Activity;
import android.app.AlarmManager;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.pritevel.khaneyema.AccountActivity;
import ir.pritevel.khaneyema.AlarmController;
import ir.pritevel.khaneyema.ContainerActivity;
import ir.pritevel.khaneyema.MainActivity;
import ir.pritevel.khaneyema.PersianCalendar;
import ir.pritevel.khaneyema.Price;
import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.SettingHelper;
import ir.pritevel.khaneyema.Utils;
import ir.pritevel.khaneyema.database.ORMAccount;
import ir.pritevel.khaneyema.database.ORMTemplate;
import ir.pritevel.khaneyema.database.ORMTransaction;
import ir.pritevel.khaneyema.model.Account;
import ir.pritevel.khaneyema.model.Template;
import ir.pritevel.khaneyema.model.Transaction;

public class NewTransactionFragment extends Fragment implements View.OnClickListener{

    TextView mUnitText;
    EditText mAmountText;
    /**
     * For transfers this field shows and picks the source account and mAccountText the
     * destination; for income and expense they hold the category and the bank account.
     */
    EditText mCategoryText;
    EditText mAccountText;
    EditText mDateText;
    EditText mDescriptionText;
    Button mActionButton;
    ImageView mTemplateButton;
    LinearLayout mReminderLayout;
    CheckBox mReminderCheck;
    EditText mReminderDateText;
    EditText mReminderDateTypeText;

    /**
     * The single model every field writes into. For a template it is the same object as
     * mTemplate.transaction, so edits made here also reach the template that gets saved.
     */
    Transaction transaction;
    Template mTemplate;
    /**
     * True for a stored template (id above 0) or after the edit menu item on a viewed transaction.
     * For templates it chooses update over insert; for transactions that choice follows viewMode.
     */
    boolean editMode;
    /**
     * True when the transaction already has a positive id; the form then opens read-only and shows
     * the delete and edit menu.
     */
    boolean viewMode;
    boolean isTemplate;

    /**
     * Cleared while the amount watcher writes its own reformatted text, so that setText does not
     * run the watcher again.
     */
    boolean amountTextFlag = true;

    /**
     * Labels indexed directly by mTemplate.reminderPeriod; the list dialog's item index is stored
     * as the period.
     */
    String[] reminderPeriods;

    public NewTransactionFragment() {
    }

    /**
     * The transaction must not be null, because onCreate calls getId on it. The Template key stays
     * empty, so the fragment works in transaction mode.
     */
    public static NewTransactionFragment newInstance(Transaction transaction) {
        NewTransactionFragment mFragment = new NewTransactionFragment();
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("Transaction", transaction);
        mFragment.setArguments(mBundle);
        return mFragment;
    }

    /**
     * The template must carry a transaction, because onCreate takes the transaction from it and
     * reads its id and type.
     */
    public static NewTransactionFragment newInstance(Template template) {
        NewTransactionFragment mFragment = new NewTransactionFragment();
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("Template", template);
        mFragment.setArguments(mBundle);
        return mFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is null only on first creation, so only then do the arguments and defaults
        // apply.
        if (savedInstanceState == null) {
            transaction = (Transaction) getArguments().getSerializable("Transaction");
            mTemplate = (Template) getArguments().getSerializable("Template");
            if (mTemplate != null)
                transaction = mTemplate.transaction;
            // Only new transactions (id 0) get the stored default bank and category. Existing ones
            // keep their saved values, and so do stored templates, whose transaction has no id.
            if (transaction.getId() == 0 && (mTemplate == null || mTemplate.id == 0)) {
                setDefaults();
            }
        } else {
            // On restore the arguments are ignored and both objects come from onSaveInstanceState.
            // Unsaved edits survive, and defaults are not applied again over them. A template's
            // transaction is taken from the template, as the two may come back as separate copies.
            transaction = (Transaction) savedInstanceState.getSerializable("Transaction");
            mTemplate = (Template) savedInstanceState.getSerializable("Template");
            if (mTemplate != null)
                transaction = mTemplate.transaction;
        }

        // A template never sets viewMode, so it is editable from the start and gets no options
        // menu. A transaction never sets editMode here; only the edit menu item does.
        isTemplate = mTemplate != null;
        if (!isTemplate) {
            viewMode = transaction.getId() > 0;
            if (viewMode) {
                setHasOptionsMenu(true);
            }
        } else {
            editMode = mTemplate.id > 0;
        }

        // Loaded once; each index later read from it must lie within this array.
        reminderPeriods = getResources().getStringArray(R.array.reminder_period);
    }

    /**
     * Inflates the form and sends every clickable view to the shared onClick. It attaches the
     * amount, description and reminder listeners and styles the button and fields by transaction
     * type and template mode. It then fills the fields through updateValues.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_new_transaction, container, false);

        mUnitText = (TextView) view.findViewById(R.id.unit);
        mAmountText = (EditText) view.findViewById(R.id.amount);
        mCategoryText = (EditText) view.findViewById(R.id.category);
        mAccountText = (EditText) view.findViewById(R.id.account);
        mDateText = (EditText) view.findViewById(R.id.date);
        mDescriptionText = (EditText) view.findViewById(R.id.description);

        mReminderLayout = (LinearLayout) view.findViewById(R.id.reminder);
        mReminderCheck = (CheckBox) view.findViewById(R.id.reminder_check);
        mReminderDateText = (EditText) view.findViewById(R.id.reminder_date);
        mReminderDateTypeText = (EditText) view.findViewById(R.id.reminder_date_type);

        mAmountText.setOnClickListener(this);
        mCategoryText.setOnClickListener(this);
        mAccountText.setOnClickListener(this);
        mDateText.setOnClickListener(this);
        mDescriptionText.setOnClickListener(this);
        mReminderDateText.setOnClickListener(this);
        mReminderDateTypeText.setOnClickListener(this);

        mActionButton = (Button) view.findViewById(R.id.action);
        mActionButton.setOnClickListener(this);
        mTemplateButton = (ImageView) view.findViewById(R.id.templates);
        mTemplateButton.setOnClickListener(this);

        // Keeps transaction's amount in step with each keystroke: commas and spaces are stripped,
        // the digits are parsed into a Price in Price.theUnit, and the text is replaced with that
        // Price's own formatted amount. Empty text stores a zero Price and leaves the text as it
        // is.
        mAmountText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!amountTextFlag)
                    return;
                Price mPrice = new Price(0L, Price.theUnit);
                String mNumber = charSequence.toString().replace(",", "").replace(" ", "");
                if (mNumber.equals("")) {
                    transaction.setAmount(mPrice);
                    return;
                }
                mPrice.setAmount(mNumber, Price.theUnit);
                transaction.setAmount(mPrice);

                // Reformat the text without re-entering this listener
                amountTextFlag = false;
                mAmountText.setText(mPrice.getAmount());
                // Replacing the text would otherwise leave the cursor away from the end; putting
                // it after the last character lets typing carry on.
                mAmountText.setSelection(mAmountText.getText().length());
                amountTextFlag = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Also fires when updateValues sets the text, which writes the same description back.
        mDescriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                transaction.setDescription(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Shows or hides the reminder date and period row. setChecked further down goes through
        // this listener when it changes the state.
        mReminderCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mReminderLayout.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        });

        LinearLayout mElevatedLayout = (LinearLayout) view.findViewById(R.id.container);
        ViewCompat.setElevation(mElevatedLayout, Utils.getPx(2.0F, getActivity()));

        // The type sets the button label and colour, and templates use orange for both income and
        // expense. A transfer turns the category field into the source account and the account
        // field into the destination, and hides date and description.
        if (transaction.getType() == Transaction.TYPE_EXPENSE) {
            mActionButton.setText(getString(R.string.expense_save));
            if (!isTemplate) {
                mActionButton.setBackgroundResource(R.drawable.button_red_selector);
                mTemplateButton.setBackgroundResource(R.drawable.button_red_selector);
            } else {
                mActionButton.setBackgroundResource(R.drawable.button_orange_selector);
                mTemplateButton.setBackgroundResource(R.drawable.button_orange_selector);
            }
        } else if (transaction.getType() == Transaction.TYPE_INCOME) {
            mActionButton.setText(getString(R.string.income_save));
            if (!isTemplate) {
                mActionButton.setBackgroundResource(R.drawable.button_green_selector);
                mTemplateButton.setBackgroundResource(R.drawable.button_green_selector);
            } else {
                mActionButton.setBackgroundResource(R.drawable.button_orange_selector);
                mTemplateButton.setBackgroundResource(R.drawable.button_orange_selector);
            }
        } else if (transaction.getType() == Transaction.TYPE_TRANSFER) {
            mActionButton.setText(getString(R.string.move));
            mActionButton.setBackgroundResource(R.drawable.button_blue_selector);
            mCategoryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_account_balance_wallet_grey600_24dp, 0);
            mDateText.setVisibility(View.GONE);
            mDescriptionText.setVisibility(View.GONE);
            mCategoryText.setHint(R.string.from_account);
            mAccountText.setHint(R.string.to_account);
        }

        if (isTemplate) {
            mDateText.setVisibility(View.GONE);
            mReminderCheck.setVisibility(View.VISIBLE);
            mReminderCheck.setChecked(mTemplate.reminderDate != null);
        }

        // The template picker is offered only for a new, unsaved income or expense entry.
        if (isTemplate || viewMode || editMode || transaction.getType() == Transaction.TYPE_TRANSFER)
            mTemplateButton.setVisibility(View.GONE);

        Utils.setTypeface(getActivity(), mUnitText, mAmountText, mAccountText, mCategoryText, mDateText, mDescriptionText, mActionButton, mReminderDateText, mReminderDateTypeText, mReminderCheck);

        // Filling the fields fires the amount and description watchers, which parse the shown text
        // back into transaction.
        updateValues();

        return view;
    }

    /**
     * setHasOptionsMenu is only called in view mode, and the menu is only inflated then too.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (viewMode) {
            inflater.inflate(R.menu.menu_transaction, menu);
        }
    }

    /**
     * Delete asks for confirmation, removes the row and closes the screen only if at least one row
     * was deleted. Edit turns on editMode, re-enables the fields and focuses the amount, then
     * falls through to the superclass result instead of returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.setMode(MessageDialogFragment.MODE_CONFIRM);
            dialog.setTitle(getString(R.string.delete));
            dialog.setText(getString(R.string.delete_transaction_confirm));
            dialog.setOnButtonsClickListener(new MessageDialogFragment.OnButtonsClickListener() {
                @Override
                public void onYesButtonClick() {
                    ORMTransaction DBT = new ORMTransaction(getActivity(), null, transaction);
                    if (DBT.delete() > 0) {
                        getActivity().finish();
                    }
                }

                @Override
                public void onNoButtonClick() {
                    // Do nothing
                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), "MessageDialog");
            return true;
        }
        if (item.getItemId() == R.id.action_edit) {
            editMode = true;
            updateValues();
            mAmountText.requestFocus();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("Transaction", transaction);
        outState.putSerializable("Template", mTemplate);
    }

    /**
     * Lets the host redraw the currency unit after the global unit changes. It does nothing while
     * the fragment is detached, since the unit lookup needs the activity.
     */
    public void refreshUnit() {
        if (getActivity() != null)
            mUnitText.setText(Price.getGlobalUnit(getActivity()));
    }

    /**
     * One-way copy from transaction and mTemplate into the views. A zero or missing amount shows
     * as empty text so the hint stays visible. Transfers show source and destination accounts
     * instead of category and bank. A missing date leaves the current date text in place. Enabling
     * and disabling happen only in view mode; new entries and templates keep the layout's own
     * state.
     */
    private void updateValues() {
        mUnitText.setText(Price.getGlobalUnit(getActivity()));
        if (transaction.getAmount() != null) {
            if (transaction.getAmount().getRial() == 0)
                mAmountText.setText("");
            else
                mAmountText.setText(transaction.getAmount().getRoundAmount());
        } else
            mAmountText.setText("");
        if (transaction.getType() == Transaction.TYPE_TRANSFER) {
            if (transaction.getSourceAccount() != null)
                mCategoryText.setText(transaction.getSourceAccount().getName());
            else
                mCategoryText.setText("");
            if (transaction.getDestinationAccount() != null)
                mAccountText.setText(transaction.getDestinationAccount().getName());
            else
                mAccountText.setText("");
        } else {
            if (transaction.getCategory() != null)
                mCategoryText.setText(transaction.getCategory().getName());
            else
                mCategoryText.setText("");
            if (transaction.getBank() != null)
                mAccountText.setText(transaction.getBank().getName());
            else
                mAccountText.setText("");
        }
        if (transaction.getDate() != null)
            mDateText.setText(transaction.getDate().toLongString(getActivity()));
        mDescriptionText.setText(transaction.getDescription());

        if (isTemplate) {
            if (mTemplate.reminderDate != null) {
                mReminderDateText.setText(mTemplate.reminderDate.toLongString(getActivity()));
            }
            // reminderPeriod must be a valid index into reminderPeriods, or this throws.
            mReminderDateTypeText.setText(reminderPeriods[mTemplate.reminderPeriod]);
        }

        if (viewMode) {
            if (editMode) {
                mAmountText.setEnabled(true);
                mCategoryText.setEnabled(true);
                mAccountText.setEnabled(true);
                mDateText.setEnabled(true);
                mDescriptionText.setEnabled(true);

                // The read-only branch clears focusability, so it must be restored here for the
                // two fields typed into directly.
                mAmountText.setFocusable(true);
                mDescriptionText.setFocusable(true);
                mAmountText.setFocusableInTouchMode(true);
                mDescriptionText.setFocusableInTouchMode(true);

                mActionButton.setVisibility(View.VISIBLE);
            } else {
                mAmountText.setEnabled(false);
                mCategoryText.setEnabled(false);
                mAccountText.setEnabled(false);
                mDateText.setEnabled(false);
                mDescriptionText.setEnabled(false);

                mAmountText.setFocusable(false);
                mDescriptionText.setFocusable(false);

                mActionButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gets the form ready for the next entry after a save: a fresh transaction of the same type,
     * with the default accounts loaded, drawn into the fields.
     */
    private void resetTransaction() {
        int type = transaction.getType();
        transaction = new Transaction(type);
        setDefaults();
        updateValues();
    }

    /**
     * Transfers get no defaults. Otherwise the bank comes from the default bank setting, and the
     * category from the expense or income default setting for the matching type. A stored id of 0
     * means no default is set. Each account is loaded with ORMAccount.select, using an Account
     * that holds only the id.
     */
    private void setDefaults() {
        if (transaction.getType() != Transaction.TYPE_TRANSFER) {
            long defaultId;
            defaultId = SettingHelper.getLong(getActivity(), SettingHelper.DEAFULT_BANK_ACCOUNT_ID, 0L);
            if (defaultId > 0) {
                Account mAccount = new Account();
                mAccount.setId(defaultId);
                ORMAccount DBA = new ORMAccount(getActivity(), null, mAccount);
                transaction.setBank(DBA.select());
            }

            if (transaction.getType() == Transaction.TYPE_EXPENSE) {
                defaultId = SettingHelper.getLong(getActivity(), SettingHelper.DEAFULT_EXPENSE_ACCOUNT_ID, 0L);
            } else if (transaction.getType() == Transaction.TYPE_INCOME) {
                defaultId = SettingHelper.getLong(getActivity(), SettingHelper.DEAFULT_INCOME_ACCOUNT_ID, 0L);
            }
            if (defaultId > 0) {
                Account mAccount = new Account();
                mAccount.setId(defaultId);
                ORMAccount DBA = new ORMAccount(getActivity(), null, mAccount);
                transaction.setCategory(DBA.select());
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mActionButton) {
            // Checks run in order and each failure shows a toast and returns without saving:
            // amount text, then the accounts the type needs, then for a template with a reminder a
            // start date.
            String mAmount = mAmountText.getText().toString().replace(",", "").replace(" ", "");
            if (TextUtils.isEmpty(mAmount)) {
                String mText = getString(R.string.enter_amount);
                Toast.makeText(getActivity(), mText, Toast.LENGTH_SHORT).show();
                return;
            }

            if (transaction.getType() == Transaction.TYPE_TRANSFER) {
                if (transaction.getSourceAccount() == null) {
                    Toast.makeText(getActivity(), R.string.enter_src_account, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (transaction.getDestinationAccount() == null) {
                    Toast.makeText(getActivity(), R.string.enter_dest_account, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A transfer from an account to itself is refused by comparing ids.
                if (transaction.getSourceAccount().getId() == transaction.getDestinationAccount().getId()) {
                    Toast.makeText(getActivity(), R.string.src_dest_account_must_not_equal, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                if (transaction.getCategory() == null) {
                    Toast.makeText(getActivity(), R.string.enter_category, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (transaction.getBank() == null) {
                    Toast.makeText(getActivity(), R.string.enter_account, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isTemplate) {
                    if (mReminderCheck.isChecked()) {
                        if (mTemplate.reminderDate == null) {
                            Toast.makeText(getActivity(), R.string.enter_reminder_start_date, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
            }
            // The amount is parsed again from the current text, so the saved value does not depend
            // on the watcher having run.
            Price mPrice = new Price(0L, Price.theUnit);
            mPrice.setAmount(mAmount, Price.theUnit);
            transaction.setAmount(mPrice);

            String mDescription = mDescriptionText.getText().toString();
            transaction.setDescription(mDescription);

            // Turning the reminder off clears both the date and the period before the save, so no
            // stale reminder is stored.
            if (isTemplate) {
                if (!mReminderCheck.isChecked()) {
                    mTemplate.reminderDate = null;
                    mTemplate.reminderPeriod = 0;
                }
                ORMTemplate dbTemplate = new ORMTemplate(getActivity(), null, mTemplate);
                long out;
                if (!editMode) {
                    out = dbTemplate.insert();
                } else {
                    out = dbTemplate.update();
                }
                // On success a daily alarm is scheduled if the reminder starts now or later and
                // none is active yet. A new template takes its returned id, and the template goes
                // back to the caller as the activity result before the activity closes.
                if (out > 0) {
                    if (mReminderCheck.isChecked() && mTemplate.reminderDate.compareTo(PersianCalendar.getNow()) >= 0) {
                        if (!AlarmController.isAlarmActive(getContext(), AlarmController.RECURRING_EXPENSE_REMINDER_REQUEST_CODE)) {
                            AlarmController.scheduleAlarm(getContext(), AlarmController.RECURRING_EXPENSE_REMINDER_REQUEST_CODE, AlarmManager.INTERVAL_DAY, 10, 0);
                        }
                    }
                    if (!editMode)
                        mTemplate.id = out;
                    Intent intent = new Intent();
                    intent.putExtra("Template", mTemplate);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            } else {
                // A new transaction is inserted and a viewed one, after editing, is updated.
                ORMTransaction DBT = new ORMTransaction(getActivity(), null, transaction);
                long out;
                if (!viewMode) {
                    out = DBT.insert();
                } else {
                    out = DBT.update();
                }

                // After a new save each type gets its own toast. A transfer closes the screen at
                // once. Income and expense inside MainActivity clear the form and refresh its
                // report and budget views; in other hosts the form is left as it is.
                if (!viewMode && out > 0) {
                    String mText = null;
                    if (transaction.getType() == Transaction.TYPE_EXPENSE) {
                        mText = getString(R.string.expense_saved);
                    } else if (transaction.getType() == Transaction.TYPE_INCOME) {
                        mText = getString(R.string.income_saved);
                    } else if (transaction.getType() == Transaction.TYPE_TRANSFER) {
                        Toast.makeText(getActivity(), R.string.transfer_saved, Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                        return;
                    }

                    if (mText != null)
                        Toast.makeText(getActivity(), mText, Toast.LENGTH_SHORT).show();
                    if (getActivity() instanceof MainActivity) {
                        resetTransaction();
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            activity.refreshQuickReportFragment();
                            activity.refreshBudgetFragment();
                        }
                    }
                }
                // Saving an edited stored transaction closes its screen.
                if (viewMode && out > 0) {
                    getActivity().finish();
                }
            }

        } else if (view == mTemplateButton) {
            // Opens the template list for this type; the picked template's transaction returns
            // under request code 300.
            Intent mIntent = new Intent(getActivity(), ContainerActivity.class);
            mIntent.putExtra("Tag", TemplateFragment.class.getSimpleName());
            mIntent.putExtra("AccountType", transaction.getType());
            startActivityForResult(mIntent, 300);
        } else if (view == mAmountText) {
            // Amount is edited in place
        } else if (view == mCategoryText) {
            // Request code 100 fills the category for income and expense, or the source account
            // for a transfer, which asks for the same type 2 as the account field and sets
            // HideTransfer.
            Intent mIntent = new Intent(getActivity(), AccountActivity.class);
            mIntent.putExtra("AccountType", transaction.getType() != Transaction.TYPE_TRANSFER ? transaction.getType() : 2);
            mIntent.putExtra("HideTransfer", transaction.getType() == Transaction.TYPE_TRANSFER);
            mIntent.putExtra("ChooseMode", AccountListFragment.MODE_SINGLE_CHOICE);
            startActivityForResult(mIntent, 100);
        } else if (view == mAccountText) {
            // Request code 200 fills the bank account, or the destination account for a transfer.
            Intent mIntent = new Intent(getActivity(), AccountActivity.class);
            mIntent.putExtra("AccountType", 2);
            mIntent.putExtra("ChooseMode", AccountListFragment.MODE_SINGLE_CHOICE);
            mIntent.putExtra("HideTransfer", transaction.getType() == Transaction.TYPE_TRANSFER);
            startActivityForResult(mIntent, 200);
        } else if (view == mDateText) {
            // The picked date goes into transaction and all fields are redrawn.
            DateDialogFragment dateDialogFragment = new DateDialogFragment();
            dateDialogFragment.setDate(transaction.getDate());
            dateDialogFragment.setOnDateSetListener(new DateDialogFragment.OnDateSetListener() {
                @Override
                public void onDateSet(PersianCalendar date) {
                    transaction.setDate(date);
                    updateValues();
                }
            });
            dateDialogFragment.show(getActivity().getSupportFragmentManager(), "DateDialog");
        } else if (view == mDescriptionText) {
            // Description is edited in place
        } else if (view == mReminderDateText) {
            // The reminder start date is stored only on the template, and only its own field is
            // redrawn.
            DateDialogFragment dateDialogFragment = new DateDialogFragment();
            dateDialogFragment.setDate(mTemplate.reminderDate);
            dateDialogFragment.setOnDateSetListener(new DateDialogFragment.OnDateSetListener() {
                @Override
                public void onDateSet(PersianCalendar date) {
                    mTemplate.reminderDate = date;
                    mReminderDateText.setText(date.toLongString(getActivity()));
                }
            });
            dateDialogFragment.show(getActivity().getSupportFragmentManager(), "DateDialog");
        } else if (view == mReminderDateTypeText) {
            // The chosen item's index becomes the template's reminder period and picks its label.
            ListDialogFragment mDialog = new ListDialogFragment();
            mDialog.setListItems(reminderPeriods);
            mDialog.setSelectedItem(mTemplate.reminderPeriod);
            mDialog.setOnListDialogItemClickListener(new ListDialogFragment.OnListDialogItemClickListener() {
                @Override
                public void onItemClick(int itemId) {
                    mTemplate.reminderPeriod = itemId;
                    mReminderDateTypeText.setText(reminderPeriods[itemId]);
                }
            });
            mDialog.show(getActivity().getSupportFragmentManager(), "ListDialog");
        }
    }

    /**
     * Results other than RESULT_OK are ignored. Codes 100 and 200 each set one account slot,
     * chosen by transaction type, and code 300 replaces the whole transaction with the one from
     * the picked template. Every branch then redraws the form.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                Account mAccount = (Account) data.getSerializableExtra("Account");
                if (transaction.getType() == Transaction.TYPE_TRANSFER) {
                    transaction.setSourceAccount(mAccount);
                } else {
                    transaction.setCategory(mAccount);
                }
                updateValues();
            } else if (requestCode == 200) {
                Account mAccount = (Account) data.getSerializableExtra("Account");
                if (transaction.getType() == Transaction.TYPE_TRANSFER) {
                    transaction.setDestinationAccount(mAccount);
                } else {
                    transaction.setBank(mAccount);
                }
                updateValues();
            } else if (requestCode == 300) {
                // The watchers read the transaction field at each call, so later typing goes into
                // this new object and not the one it replaced.
                transaction = (Transaction) data.getSerializableExtra("Transaction");
                updateValues();
            }
        }
    }
}
