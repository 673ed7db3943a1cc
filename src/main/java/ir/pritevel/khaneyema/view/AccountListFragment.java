/*
 * Lists the accounts or the expense or income categories of one type as a two-level tree, and lets
 * the user browse them, add, edit, delete or set a default, pick one or several, or choose a new
 * parent for a category. loadAndRefreshAccounts reads every account of the type from the database
 * and, for type 2, computes each balance. It can also put a synthetic "all" row first. getAccounts
 * then cuts out the rows under the current parent and hands them to a fresh AccountListAdapter.
 * The fragment and its adapter share parent, accounts, allAccountsCount, checkList and
 * selectedAccs. Picks go back to the hosting activity through setResult and finish. The host must
 * call onBack to leave a sub-level.
 */
package ir.pritevel.khaneyema.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ir.pritevel.khaneyema.AccountActivity;
import ir.pritevel.khaneyema.ContainerActivity;
import ir.pritevel.khaneyema.Price;
import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.SettingHelper;
import ir.pritevel.khaneyema.Utils;
import ir.pritevel.khaneyema.database.Database;
import ir.pritevel.khaneyema.database.ORMAccount;
import ir.pritevel.khaneyema.database.ORMTransaction;
import ir.pritevel.khaneyema.model.Account;
import ir.pritevel.khaneyema.model.Transaction;

import java.util.ArrayList;

public class AccountListFragment extends Fragment {

    /**
     * In the single-choice modes a tap returns the tapped row. The multi-choice mode shows
     * checkboxes and returns ids through the Done action. MODE_SINGLE_CHOICE_ALL also puts first a
     * synthetic row whose id is -1.
     */
    public static final int MODE_NO_CHOICE = 0;
    public static final int MODE_SINGLE_CHOICE = 1;
    public static final int MODE_MULTI_CHOICE = 2;
    public static final int MODE_SINGLE_CHOICE_ALL = 3;

    ActionMode mMode;
    ListView mList;
    boolean isInActionMode;
    /**
     * The position of the long-pressed row, which the action mode callback reads to find its
     * account; it indexes the adapter that was current when the action mode started.
     */
    int lastSelectedItem;
    int chooseMode;
    /**
     * Holds one flag per row of the current adapter, by position, and is rebuilt by each
     * AccountListAdapter constructor in multi-choice mode; selectedAccs keeps the chosen ids
     * across levels.
     */
    boolean[] checkList;
    int accountType;
    AccountListAdapter adapter;
    /**
     * Size of accounts, including the synthetic "all" row when one is added; getAccounts and
     * onItemChecked loop up to this count.
     */
    int allAccountsCount;
    ArrayList<Account> accounts;
    /**
     * The level being shown; an id of 0 is treated as the root throughout.
     */
    Account parent;
    String mTitle;
    ArrayList<Long> selectedAccs;
    boolean hideTransferButton;
    /**
     * When set, the list picks a new parent for this category: long press and the options menu are
     * disabled and the move button is shown.
     */
    Account movingAccount;
    LinearLayout mHintLayout;


    public static AccountListFragment newInstance(int accountType, int chooseMode, boolean hideTransferButton) {
        AccountListFragment frag = new AccountListFragment();
        Bundle args = new Bundle();
        args.putInt("AccountType", accountType);
        args.putInt("ChooseMode", chooseMode);
        args.putBoolean("HideTransfer", hideTransferButton);
        frag.setArguments(args);
        return frag;
    }

    /**
     * ChooseMode is not put here, so Bundle.getInt yields 0, MODE_NO_CHOICE, and HideTransfer
     * reads as false.
     */
    public static AccountListFragment newInstance(int accountType, Account movingAccount) {
        AccountListFragment frag = new AccountListFragment();
        Bundle args = new Bundle();
        args.putInt("AccountType", accountType);
        args.putSerializable("MovingAccount", movingAccount);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Opens in multi-choice mode with the given ids already selected; onCreate turns a null list
     * into an empty one.
     */
    public static AccountListFragment newInstance(int accountType, ArrayList<Long> selectedIds) {
        AccountListFragment frag = new AccountListFragment();
        Bundle args = new Bundle();
        args.putInt("AccountType", accountType);
        args.putInt("ChooseMode", MODE_MULTI_CHOICE);
        args.putSerializable("Ids", selectedIds);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so each time it is set it causes one reload, and
        // only for type 2.
        if (ORMAccount.getModified(5) && accountType == 2) {
            ORMAccount.setModified(5, false);
            loadAndRefreshAccounts();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        accountType = getArguments().getInt("AccountType");
        chooseMode = getArguments().getInt("ChooseMode");
        hideTransferButton = getArguments().getBoolean("HideTransfer");
        movingAccount = (Account) getArguments().getSerializable("MovingAccount");
        // On first creation the list starts at the root, with a fresh Account as parent, and the
        // title follows the type: 2 accounts, 0 expense categories, 1 income categories.
        if (savedInstanceState == null) {
            parent = new Account();
            if (accountType == 2) {
                mTitle = getString(R.string.accounts);
            } else if (accountType == 0) {
                mTitle = getString(R.string.category_expenses);
            } else if (accountType == 1) {
                mTitle = getString(R.string.category_incomes);
            }
            if (chooseMode == MODE_MULTI_CHOICE) {
                selectedAccs = (ArrayList<Long>) getArguments().getSerializable("Ids");
                // An empty list keeps the later contains, add and size calls on selectedAccs
                // working when no ids were passed.
                if (selectedAccs == null)
                    selectedAccs = new ArrayList<>();
            }
        } else {
            parent = (Account) savedInstanceState.getSerializable("Parent");
            mTitle = savedInstanceState.getString("Title");
            if (chooseMode == MODE_MULTI_CHOICE) {
                // checkList is restored here, but onActivityCreated builds a new adapter whose
                // constructor rebuilds it from selectedAccs.
                checkList = savedInstanceState.getBooleanArray("CheckList");
                selectedAccs = (ArrayList<Long>) savedInstanceState.getSerializable("SelectedAccs");
                // Restores the selection count as the title after a configuration change.
                updateTitle();
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_accounts, container, false);
        mHintLayout = (LinearLayout) layout.findViewById(R.id.hint_layout);
        checkHint();
        mList = (ListView) layout.findViewById(R.id.list);
        mList.setDividerHeight(0);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Account account = (Account) adapter.getItem(position);
                // Drilling into a level happens only from the root, only for categories (type
                // other than 2), and never for the id -1 "all" entry or the account being moved.
                // Below the root, a tap is treated as a pick in the single-choice modes, and that
                // includes the parent row at the top.
                if (AccountListFragment.this.parent.getId() == 0 && accountType != 2 && account.getId() != -1
                        && (movingAccount == null || account.getId() != movingAccount.getId())) {
                    // A sub-level adapter is built with isRoot false, so child rows show the
                    // indent view while the parent row at position 0 does not.
                    AccountListFragment.this.parent = account;
                    adapter = new AccountListAdapter(getActivity(), getAccounts(AccountListFragment.this.parent), accountType, false);
                    setListAdapter(adapter);
                } else if (chooseMode == MODE_SINGLE_CHOICE || chooseMode == MODE_SINGLE_CHOICE_ALL) {
                    // The picked Account goes back under the "Account" extra; at the root of type
                    // 2 every tap lands here, since drilling down is only for categories.
                    Intent intent = new Intent();
                    intent.putExtra("Account", account);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        });

        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unconsumed; no action mode is offered
                // while one is open, while moving, in multi-choice mode, or for the "all" row.
                if (isInActionMode)
                    return false;
                if (movingAccount != null)
                    return false;
                if (chooseMode == MODE_MULTI_CHOICE)
                    return false;
                if (((Account) adapter.getItem(position)).getId() == -1)
                    return false;
                lastSelectedItem = position;
                // Marks the row so getView draws it highlighted until onDestroyActionMode resets
                // it to -1.
                adapter.setEditingItem(position);
                startEditActionMode();
                return true;
            }
        });
        if (movingAccount != null) {
            TextView mMoveButton = (TextView) layout.findViewById(R.id.move_account_button);
            mMoveButton.setVisibility(View.VISIBLE);
            Utils.setTypeface(getContext(), mMoveButton);
            mMoveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The new parent is the level now shown, so confirming at the root gives the
                    // moving category a parent id of 0. A literal "Error" toast is shown when the
                    // update reports no changed rows.
                    movingAccount.getParent().setId(parent.getId());
                    if (new ORMAccount(getContext(),null,movingAccount).update() > 0) {
                        getActivity().setResult(Activity.RESULT_OK,new Intent());
                        getActivity().finish();
                    } else {
                        Toast.makeText(getContext(),"Error",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits until here because it needs getActivity and the ListView built in
        // onCreateView.
        loadAndRefreshAccounts();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putSerializable("Parent", parent);
        bundle.putString("Title", mTitle);
        // CheckList and SelectedAccs are saved only in multi-choice mode, matching what onCreate
        // restores.
        if (chooseMode == MODE_MULTI_CHOICE) {
            bundle.putBooleanArray("CheckList", checkList);
            bundle.putSerializable("SelectedAccs", selectedAccs);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // No options menu is shown while moving a category.
        if (movingAccount != null)
            return;
        inflater.inflate(R.menu.menu_account, menu);
        // Transfer stays only for type 2 when not hidden; multi-choice swaps the Add item for
        // Done.
        if (accountType != 2 || hideTransferButton)
            menu.removeItem(R.id.action_transfer);
        if (chooseMode == MODE_MULTI_CHOICE) {
            menu.removeItem(R.id.action_add);
        } else {
            menu.removeItem(R.id.action_done);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add) {
            final Account account = new Account();
            // The new entry goes under the level now shown and takes the list's type, so adding
            // below the root makes a subcategory.
            account.setParent(parent);
            account.setType(accountType);
            String title = accountType == 2 ? getString(R.string.new_account) : getString(R.string.new_category);
            NewAccountDialogFragment dialog = new NewAccountDialogFragment();
            dialog.setAccount(account);
            dialog.setTitle(title);
            dialog.setOnAccountSetListener(new NewAccountDialogFragment.OnAccountSetListener() {
                @Override
                public void onAccountSet(Account acc) {
                    // The list reloads only when the insert reports a new row.
                    if (new ORMAccount(getActivity(), null, acc).insert() > 0) {
                        loadAndRefreshAccounts();
                    }
                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), "NewAccountDialog");
            return true;
        } else if (id == R.id.action_done) {
            // Done does nothing with no selection; the "Accounts" extra holds Long ids, which may
            // include children added by onItemChecked.
            if (selectedAccs.size() > 0) {
                Intent intent = new Intent();
                intent.putExtra("Accounts", selectedAccs);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        } else if (id == R.id.action_transfer) {
            // Opens a blank transfer transaction in ContainerActivity, which picks its fragment by
            // the simple class name passed as "Tag".
            Intent intent = new Intent(getActivity(), ContainerActivity.class);
            intent.putExtra("Tag", NewTransactionFragment.class.getSimpleName());
            intent.putExtra("Transaction", new Transaction(Transaction.TYPE_TRANSFER));
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }


    private void checkHint() {
        // Accounts and categories use separate setting keys, so dismissing one hint leaves the
        // other visible.
        final boolean isAccount = accountType == 2 ? true : false;
        boolean gotIt = SettingHelper.getBoolean(getContext(), isAccount ? SettingHelper.ACCOUNTS_HINT_GOT_IT : SettingHelper.CATEGORIES_HINT_GOT_IT, false);
        if (!gotIt) {
            mHintLayout.setVisibility(View.VISIBLE);
            TextView mText = (TextView) mHintLayout.findViewById(R.id.hint_text);
            TextView mGotIt = (TextView) mHintLayout.findViewById(R.id.hint_button);
            Utils.setTypeface(getContext(), mText, mGotIt);
            mText.setText(isAccount ? R.string.accounts_page_hint : R.string.categories_page_hint);
            mGotIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingHelper.putBoolean(getContext(), isAccount ? SettingHelper.ACCOUNTS_HINT_GOT_IT : SettingHelper.CATEGORIES_HINT_GOT_IT, true);
                    mHintLayout.setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * Returns false at the root so the host can handle back itself; otherwise returns to the root
     * from the cached accounts without reading the database again.
     */
    public boolean onBack() {
        if (parent.getId() == 0)
            return false;
        parent = new Account();
        adapter = new AccountListAdapter(getActivity(), getAccounts(parent), accountType, true);
        setListAdapter(adapter);
        return true;
    }

    /**
     * Returns the parent itself first (unless it is the root), then its children. The scan stops
     * at the first non-matching row after a match, so it relies on selectAll giving each parent's
     * children as one contiguous run. Example: with [Food(parent 0), Bills(parent 0), Bread(parent
     * Food), Milk(parent Food)] and Food as parent, the result is [Food, Bread, Milk]. At the root
     * the result is [Food, Bills], stopping at Bread.
     */
    private ArrayList<Account> getAccounts(Account parent) {
        ArrayList<Account> result = new ArrayList<>();
        long parentId = parent.getId();
        boolean seen = false;
        if (parentId > 0)
            result.add(parent);
        for (int i = 0; i < allAccountsCount; i++) {
            if (accounts.get(i).getParent().getId() == parentId) {
                result.add(accounts.get(i));
                seen = true;
            } else if (seen) {
                break;
            }
        }
        return result;
    }

    private void loadAndRefreshAccounts() {
        // The same readable database serves the select and every balance query, and it is closed
        // only after all balances are set.
        SQLiteDatabase db = Database.getInstance(getActivity()).getReadableDatabase();
        Account filter = new Account();
        filter.setType(accountType);
        accounts = new ORMAccount(null, db, filter).selectAll();
        allAccountsCount = accounts.size();
        if (accountType == 2) {
            for (int i = 0; i < allAccountsCount; i++) {
                Account account = accounts.get(i);
                account.setBalance(new ORMTransaction(null, db, null).getBalance(account));
            }
        }
        Database.close(db);
        if (chooseMode == MODE_SINGLE_CHOICE_ALL) {
            // The synthetic row gets id -1, which the click, long-click and getView code check to
            // treat it as "all". It is counted in allAccountsCount so the scans reach every real
            // row.
            Account allAccounts = new Account();
            allAccounts.setId(-1);
            allAccounts.setType(accountType);
            if (accountType == 2)
                allAccounts.setName(getString(R.string.all_accounts));
            else
                allAccounts.setName(getString(R.string.all_categories));
            accounts.add(0, allAccounts);
            allAccountsCount++;
        }
        // isRoot comes from the current parent, so a reload keeps the level the user was on.
        adapter = new AccountListAdapter(getActivity(), getAccounts(parent), accountType, (parent.getId() == 0));
        setListAdapter(adapter);
    }


    private void startEditActionMode() {
        mMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new AccountEditActionMode());
        isInActionMode = true;
        // Redraws the list so the row marked by setEditingItem appears highlighted.
        adapter.notifyDataSetChanged();
    }


    /**
     * Acts on the long-pressed row, found through lastSelectedItem in the current adapter.
     */
    private final class AccountEditActionMode implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.account_action_mode, menu);
            // Move is offered only for expense and income categories.
            if (accountType != 0 && accountType != 1)
                menu.removeItem(R.id.action_move);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the action mode the menu did not change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            int id = menuItem.getItemId();
            final Account acc = (Account) adapter.getItem(lastSelectedItem);
            if (id == R.id.action_delete) {
                // The prompt differs by type and by level, category or subcategory; a type other
                // than 0, 1 or 2 leaves text null and shows no dialog.
                String text = null;
                if (accountType == 2) {
                    text = getString(R.string.delete_account_confirm);
                } else if (accountType == 0) {
                    if (parent.getId() == 0)
                        text = getString(R.string.delete_expense_category_confirm);
                    else
                        text = getString(R.string.delete_expense_subcategory_confirm);
                } else if (accountType == 1) {
                    if (parent.getId() == 0)
                        text = getString(R.string.delete_income_category_confirm);
                    else
                        text = getString(R.string.delete_income_subcategory_confirm);
                }
                if (text != null) {
                    MessageDialogFragment messageDialog = new MessageDialogFragment();
                    messageDialog.setMode(MessageDialogFragment.MODE_CONFIRM);
                    messageDialog.setTitle(acc.getName());
                    messageDialog.setText(text);
                    messageDialog.setOnButtonsClickListener(new MessageDialogFragment.OnButtonsClickListener() {
                        @Override
                        public void onYesButtonClick() {
                            if (new ORMAccount(getActivity(), null, acc).delete() > 0) {
                                // Below the root, row 0 is the parent itself, so deleting it
                                // removes the level being shown and the list falls back to the
                                // root.
                                if (parent.getId() == acc.getId())
                                    parent = new Account();
                                loadAndRefreshAccounts();
                            }
                        }

                        @Override
                        public void onNoButtonClick() {

                        }
                    });
                    messageDialog.show(getActivity().getSupportFragmentManager(), "MessageDialog");
                }
            } else if (id == R.id.action_edit) {
                NewAccountDialogFragment editDialog = new NewAccountDialogFragment();
                // The dialog edits the row's own Account object, and the list reloads only when
                // the update changes a row.
                editDialog.setAccount(acc);
                editDialog.setTitle(acc.getName());
                editDialog.setOnAccountSetListener(new NewAccountDialogFragment.OnAccountSetListener() {
                    @Override
                    public void onAccountSet(Account account) {
                        if (new ORMAccount(getActivity(), null, account).update() > 0) {
                            loadAndRefreshAccounts();
                        }
                    }
                });
                editDialog.show(getActivity().getSupportFragmentManager(), "NewAccountDialog");
            } else if (id == R.id.action_set_default) {
                // Toggles the default for this type: choosing the current default removes the
                // setting, any other row replaces it. The refresh then moves the check mark.
                String key = "";
                if (accountType == 2) {
                    key = SettingHelper.DEAFULT_BANK_ACCOUNT_ID;
                } else if (accountType == 0) {
                    key = SettingHelper.DEAFULT_EXPENSE_ACCOUNT_ID;
                } else if (accountType == 1) {
                    key = SettingHelper.DEAFULT_INCOME_ACCOUNT_ID;
                }
                long accId = SettingHelper.getLong(getActivity(), key, 0);
                if (acc.getId() == accId) {
                    SettingHelper.remove(getActivity(), key);
                } else {
                    SettingHelper.putLong(getActivity(), key, acc.getId());
                }
                adapter.notifyDataSetChanged();
            } else if (id == R.id.action_move) {
                if (accountType == 0 || accountType == 1) {
                    // The move goes ahead only when getSubAccounts for this id returns exactly one
                    // entry; otherwise a not-movable toast is shown. The picker runs as request
                    // 100, which onActivityResult answers with a reload.
                    ArrayList<Long> subAccounts = new ORMAccount(getContext(),null,movingAccount).getSubAccounts(acc.getId());
                    Log.i("AccountList","onActionItemClicked: "+subAccounts.get(0));
                    if (subAccounts.size() == 1) {
                        Intent intent = new Intent(getActivity(), AccountActivity.class);
                        intent.putExtra("AccountType", accountType);
                        intent.putExtra("ChooseMode", MODE_SINGLE_CHOICE);
                        intent.putExtra("MovingAccount", acc);
                        startActivityForResult(intent, 100);
                    } else {
                        Toast.makeText(getContext(),R.string.not_movable_account,Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Unknown items return false and leave the action mode open.
                return false;
            }
            // The mode closes at once, before any dialog is answered, since the dialogs hold acc
            // themselves.
            actionMode.finish();
            isInActionMode = false;
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clears the edit state however the mode ends; the adapter check covers a mode closed
            // before any list was loaded.
            isInActionMode = false;
            mMode = null;
            if (adapter != null) {
                adapter.setEditingItem(-1);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Toggles one id in selectedAccs. At the root it also sets every child of that account to the
     * same state, adding none that is already selected, using the same contiguous-run scan as
     * getAccounts. The id is boxed as Long so that remove(Object) is called rather than
     * remove(int index).
     */
    private void onItemChecked(Account account, boolean isChecked) {
        Long id = account.getId();
        if (isChecked)
            selectedAccs.add(id);
        else
            selectedAccs.remove(id);
        // Children are cascaded only at the root, where a row is a top-level entry. Example:
        // checking Food (id 5) adds 5 and then Bread and Milk, skipping any already present;
        // unchecking Food removes all three. Below the root only the tapped id changes.
        if (parent.getId() == 0) {
            long parentId = account.getId();
            boolean seen = false;
            for (int i = 0; i < allAccountsCount; i++) {
                if (accounts.get(i).getParent().getId() == parentId) {
                    Long accId = accounts.get(i).getId();
                    if (isChecked) {
                        if (!selectedAccs.contains(accId))
                            selectedAccs.add(accId);
                    } else {
                        selectedAccs.remove(accId);
                    }
                    seen = true;
                } else if (seen) {
                    break;
                }
            }
        }
        updateTitle();
        adapter.notifyDataSetChanged();
    }

    private void updateTitle() {
        // Shows the number of selected ids, or the list's own title when none are selected or
        // selectedAccs is null outside multi-choice mode.
        int size = selectedAccs != null ? selectedAccs.size() : 0;
        if (size == 0)
            Utils.setCustomTitle((AppCompatActivity) getActivity(), mTitle, true);
        else
            Utils.setCustomTitle((AppCompatActivity) getActivity(), String.valueOf(size), true);

    }

    /**
     * Binds the rows of one level. In multi-choice mode it also writes the fragment's checkList,
     * indexed by the same positions as its rows.
     */
    class AccountListAdapter extends BaseAdapter {

        Context context;
        ArrayList<Account> accounts;
        LayoutInflater mInflater;
        int accountType;
        int editingItem = -1;
        long defaultAccountId;
        boolean isRoot;
        private View.OnClickListener onCheckBoxClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position comes from the PositionHolder tagged on the checkbox, which getView
                // updates on every bind, so a recycled row reports the row it now shows.
                int position = ((PositionHolder) view.getTag()).position;
                Account acc = (Account) adapter.getItem(position);
                // The flag is flipped first, so onItemChecked receives the new checked state.
                checkList[position] = !checkList[position];
                onItemChecked(acc, checkList[position]);
            }
        };

        public AccountListAdapter(Context context, ArrayList<Account> accounts, int accountType, boolean isRootAdapter) {
            this.context = context;
            this.accounts = accounts;
            this.accountType = accountType;
            this.isRoot = isRootAdapter;
            mInflater = LayoutInflater.from(context);
            if (chooseMode == MODE_MULTI_CHOICE) {
                int size = accounts.size();
                // Rebuilt from the ids in selectedAccs, so checkboxes stay correct when moving
                // between levels.
                checkList = new boolean[size];
                for (int i = 0; i < size; i++) {
                    Long id = accounts.get(i).getId();
                    checkList[i] = selectedAccs.contains(id);
                }
            }
            setDefaultAccountId();
        }

        public void setEditingItem(int editingItem) {
            this.editingItem = editingItem;
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, not account ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder itemHolder;
            if (convertView == null) {
                itemHolder = new ItemHolder();
                convertView = mInflater.inflate(R.layout.list_item_account, parent, false);
                itemHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                itemHolder.category = (TextView) convertView.findViewById(R.id.category);
                itemHolder.account = (TextView) convertView.findViewById(R.id.account);
                itemHolder.amount = (TextView) convertView.findViewById(R.id.amount);
                itemHolder.dummy = convertView.findViewById(R.id.dummy);
                itemHolder.container = (LinearLayout) convertView.findViewById(R.id.container);
                itemHolder.check = (CheckBox) convertView.findViewById(R.id.check);
                itemHolder.check.setOnClickListener(onCheckBoxClickListener);
                itemHolder.check.setTag(itemHolder.pos);
                Utils.setTypeface(context, itemHolder.account, itemHolder.category, itemHolder.amount);
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) convertView.getTag();
            }
            Account account = accounts.get(position);
            itemHolder.category.setText(account.getName());
            // The synthetic "all" row shows only its name, with icon, indent, checkbox, amount and
            // account text hidden.
            if (position == 0 && account.getId() == -1) {
                itemHolder.dummy.setVisibility(View.GONE);
                itemHolder.icon.setVisibility(View.GONE);
                itemHolder.check.setVisibility(View.GONE);
                itemHolder.amount.setVisibility(View.GONE);
                itemHolder.account.setVisibility(View.GONE);
            } else {
                if (account.getType() == 2) {
                    // Type 2 rows show a balance in the expense color when negative and the
                    // secondary text color otherwise, with no icon. A null balance leaves the
                    // previous text in a recycled row.
                    Price balance = account.getBalance();
                    if (balance != null) {
                        if (balance.isNegative()) {
                            itemHolder.amount.setTextColor(context.getResources().getColor(R.color.expense));
                        } else {
                            itemHolder.amount.setTextColor(context.getResources().getColor(R.color.secondary_text));
                        }
                        itemHolder.amount.setText(balance.getAmount());
                    }
                    itemHolder.amount.setVisibility(View.VISIBLE);
                    itemHolder.icon.setVisibility(View.GONE);
                } else {
                    // The stored color string goes through Color.parseColor; without one the
                    // divider color is used.
                    if (account.getColor() != null)
                        itemHolder.icon.setBackgroundColor(Color.parseColor(account.getColor()));
                    else
                        itemHolder.icon.setBackgroundColor(context.getResources().getColor(R.color.divider));
                    // The icon is looked up by name among the app's drawables, and resource 0
                    // clears it when no name is set.
                    if (account.getIconName() != null)
                        itemHolder.icon.setImageResource(context.getResources().getIdentifier(account.getIconName(), "drawable", context.getPackageName()));
                    else
                        itemHolder.icon.setImageResource(0);
                    // The indent view is hidden in the root adapter and for the parent row at the
                    // top of a sub-level, so only children are indented.
                    if (position == 0 || isRoot)
                        itemHolder.dummy.setVisibility(View.GONE);
                    else
                        itemHolder.dummy.setVisibility(View.VISIBLE);
                    itemHolder.amount.setVisibility(View.GONE);
                    itemHolder.icon.setVisibility(View.VISIBLE);
                }
                if (chooseMode == MODE_MULTI_CHOICE) {
                    itemHolder.check.setVisibility(View.VISIBLE);
                    itemHolder.check.setChecked(checkList[position]);
                } else {
                    itemHolder.check.setVisibility(View.GONE);
                }
                // The default account for this type gets a green check drawn before its name.
                if (defaultAccountId == account.getId())
                    itemHolder.category.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done_green_18dp, 0, 0, 0);
                else
                    itemHolder.category.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                if (editingItem == position)
                    itemHolder.container.setBackgroundResource(R.drawable.widget_item_background_selected);
                else
                    itemHolder.container.setBackgroundResource(R.drawable.widget_item_background);
            }
            // The account line is hidden for every row, whichever branch ran above.
            itemHolder.account.setVisibility(View.GONE);
            itemHolder.pos.position = position;
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Reads the default id again on each refresh so a change from set default shows at
            // once.
            setDefaultAccountId();
            super.notifyDataSetChanged();
        }

        private void setDefaultAccountId() {
            // The default id stays 0 when nothing is saved, and types other than 0, 1 and 2 leave
            // it unchanged.
            if (accountType == 2) {
                defaultAccountId = SettingHelper.getLong(context, SettingHelper.DEAFULT_BANK_ACCOUNT_ID, 0);
            } else if (accountType == 0) {
                defaultAccountId = SettingHelper.getLong(context, SettingHelper.DEAFULT_EXPENSE_ACCOUNT_ID, 0);
            } else if (accountType == 1) {
                defaultAccountId = SettingHelper.getLong(context, SettingHelper.DEAFULT_INCOME_ACCOUNT_ID, 0);
            }
        }

        /**
         * Cached in each row's tag so recycled rows skip the findViewById calls.
         */
        class ItemHolder {
            ImageView icon;
            TextView category;
            TextView account;
            TextView amount;
            LinearLayout container;
            View dummy;
            CheckBox check;
            PositionHolder pos = new PositionHolder();
        }

        class PositionHolder {
            public int position;
        }
    }

    private void setListAdapter(ListAdapter adapter) {
        mList.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 matches the move picker started from the action mode.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            loadAndRefreshAccounts();
        }
    }
}
