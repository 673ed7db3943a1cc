/*
 * Shows a summary screen with the balance, total expenses, total incomes and recent transactions
 * for a chosen date period and account. Taps on the title bar open a period picker or an account
 * picker. Each choice is saved in SettingHelper and applied to the shared mReport, and then
 * refresh runs DataGetter. DataGetter queries the database on a background thread, fills mReport
 * on the UI thread and calls updateValues to redraw. mReport is shared by the views, the
 * background task and the list adapter. Its transaction field acts as the query filter that
 * carries the period and account.
 */
package ir.pritevel.khaneyema.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ir.pritevel.khaneyema.AccountActivity;
import ir.pritevel.khaneyema.ContainerActivity;
import ir.pritevel.khaneyema.DateType;
import ir.pritevel.khaneyema.PersianCalendar;
import ir.pritevel.khaneyema.Price;
import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.ReportActivity;
import ir.pritevel.khaneyema.SettingHelper;
import ir.pritevel.khaneyema.Utils;
import ir.pritevel.khaneyema.database.Database;
import ir.pritevel.khaneyema.database.ORMAccount;
import ir.pritevel.khaneyema.database.ORMTransaction;
import ir.pritevel.khaneyema.model.Account;
import ir.pritevel.khaneyema.model.Report;
import ir.pritevel.khaneyema.model.Transaction;

import java.util.ArrayList;

public class QuickReportFragment extends Fragment implements View.OnClickListener {

	Button mActionButton;
	ListView mList;
	TextView mUnit1Text, mUnit2Text, mUnit3Text, mBalanceText, mExpensesText, mIncomesText, mDateTitleText, mAccountTitleText, mEmptyText;
	ImageView mDateTypeButton, mAccountButton;
	
	/**
	 * Holds both the query filter (transaction) and its results (balance, expenses, incomes,
	 * transactions); created in onCreateView before anything else reads it.
	 */
	Report mReport;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_quick_report, container, false);

		
		// Titlebar
		mDateTypeButton = (ImageView) v.findViewById(R.id.date_type);
		mDateTypeButton.setOnClickListener(this);
		mAccountButton = (ImageView) v.findViewById(R.id.account);
		mAccountButton.setOnClickListener(this);
		mDateTitleText = (TextView) v.findViewById(R.id.date_title);
		mAccountTitleText = (TextView) v.findViewById(R.id.account_title);
		mDateTitleText.setOnClickListener(this);
		mAccountTitleText.setOnClickListener(this);
		
		// Overview
		TextView transactionsTitle, title1, title2, title3;
		transactionsTitle = (TextView) v.findViewById(R.id.transactions_title);
		title1 = (TextView) v.findViewById(R.id.title_1);
		title2 = (TextView) v.findViewById(R.id.title_2);
		title3 = (TextView) v.findViewById(R.id.title_3);
		mUnit1Text = (TextView) v.findViewById(R.id.unit_1);
		mUnit2Text = (TextView) v.findViewById(R.id.unit_2);
		mUnit3Text = (TextView) v.findViewById(R.id.unit_3);
		mBalanceText = (TextView) v.findViewById(R.id.value_1);
		mExpensesText = (TextView) v.findViewById(R.id.value_2);
		mIncomesText = (TextView) v.findViewById(R.id.value_3);
		
		// Last transactions
		mEmptyText = (TextView) v.findViewById(R.id.empty_text);
		mList = (ListView) v.findViewById(R.id.list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Start new transaction activity
				Intent intent = new Intent(getActivity(), ContainerActivity.class);
				intent.putExtra("Tag", NewTransactionFragment.class.getSimpleName());
				// The row position indexes straight into mReport.transactions because the adapter
				// serves rows from that same list; ContainerActivity gets the fragment name
				// through "Tag".
				intent.putExtra("Transaction", mReport.transactions.get(position));
				startActivity(intent);
			}
		});
		
		// Button
		mActionButton = (Button) v.findViewById(R.id.action);
		mActionButton.setOnClickListener(this);
		
		// Elevation
		LinearLayout overviewLayout = (LinearLayout) v.findViewById(R.id.overview);
		LinearLayout lastTransactionsLayout = (LinearLayout) v.findViewById(R.id.last_trans);
		ViewCompat.setElevation(overviewLayout, Utils.getPx(2f, getActivity()));
		ViewCompat.setElevation(lastTransactionsLayout, Utils.getPx(2f, getActivity()));
		
		
		// Typeface
		Utils.setTypeface(getActivity(), mDateTitleText, mAccountTitleText, transactionsTitle, mUnit1Text, mUnit2Text, mUnit3Text, 
			mBalanceText, mExpensesText, mIncomesText, title1, title2, title3, mEmptyText, mActionButton);
		
		
		// Get last preferences
		int datePeriod = SettingHelper.getInt(getActivity(), SettingHelper.LAST_QUICK_REPORT_DATE_TYPE, DateType.MONTH);
		// If no period was saved, the report starts with DateType.MONTH.
		mReport = new Report(Transaction.TYPE_EXPENSE, datePeriod);
		
		// 4: custom date range
		if(datePeriod == DateType.CUSTOM) {
			String dateFrom = SettingHelper.getString(getActivity(), SettingHelper.LAST_QUICK_REPORT_DATE_FROM, null);
			String dateTo = SettingHelper.getString(getActivity(), SettingHelper.LAST_QUICK_REPORT_DATE_TO, null);
			
			// If building either calendar from the saved strings throws, the report falls back to
			// the month period.
			try {
				mReport.setDatePeriod(new PersianCalendar(dateFrom, PersianCalendar.PERSIAN_DATE), new PersianCalendar(dateTo, PersianCalendar.PERSIAN_DATE));
			} catch (Exception e) {
				mReport.setDatePeriod(DateType.MONTH);
			}
		}
		
		// Draws the titles and whatever amounts Report starts with; the real totals appear once
		// the refresh started in onActivityCreated finishes.
		updateValues();
		
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Log.i("QuickReportFragment", "onResume");
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		
		// Running the load here means getActivity() is already set when DataGetter checks it.
		refresh();
		
	}
	
	private void updateValues() {
		// Title
		String accountName = mReport.transaction.getBank() == null ? getString(R.string.all_accounts) : mReport.transaction.getBank().getName();
		mAccountTitleText.setText(accountName);
		mDateTitleText.setText(mReport.getDateTitle(getActivity()));
		
		// Overview
		String unit = Price.getGlobalUnit(getActivity());
		mUnit1Text.setText(unit);
		mUnit2Text.setText(unit);
		mUnit3Text.setText(unit);
		// Set values
		mExpensesText.setText(mReport.expenses.getAmount());
		mIncomesText.setText(mReport.incomes.getAmount());
		mBalanceText.setText(mReport.balance.getAmount());
		
		// A null or empty list shows the empty text instead of the list.
		if(mReport.transactions == null || mReport.transactions.size() == 0) {
			mEmptyText.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
		} else {
			mEmptyText.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
			// List
			TransactionListAdapter adapter = new TransactionListAdapter(getActivity());
			mList.setAdapter(adapter);
		}
	}

	@TargetApi(11)
	public void refresh() {
		new DataGetter().execute();
	}
	
	@Override
	public void onClick(View v) {
		if(v == mActionButton) {
			Intent intent = new Intent(getActivity(), ReportActivity.class);
			startActivity(intent);
		} else if(v == mAccountButton || v == mAccountTitleText) {
			// Select account
			Intent intent = new Intent(getActivity(), AccountActivity.class);
			// Request code 100 is matched in onActivityResult to read the chosen account.
			intent.putExtra("AccountType", 2);
			intent.putExtra("ChooseMode", AccountListFragment.MODE_SINGLE_CHOICE_ALL);
			startActivityForResult(intent, 100);
		} else if(v == mDateTypeButton || v == mDateTitleText) {
			// Show dialog
			String[] items = getResources().getStringArray(R.array.date_period_view);
			ListDialogFragment dlg = new ListDialogFragment();
			dlg.setListItems(items);
			// The saved period type is used as the list index, so list positions must match
			// DateType values; the DateType.CUSTOM check below relies on this.
			dlg.setSelectedItem(mReport.datePeriodType);
			dlg.setOnListDialogItemClickListener(new ListDialogFragment.OnListDialogItemClickListener() {

				@Override
				public void onItemClick(final int position) {
					// For a custom range, the preference and report change only when the range
					// dialog reports dates; closing it without dates keeps the old period.
					if(position == DateType.CUSTOM) {
						DateRangeDialogFragment dlg = new DateRangeDialogFragment();
						dlg.setTitle(getString(R.string.report_date));
						dlg.setDates(mReport.transaction.getDate(), mReport.transaction.getDate2());
						dlg.setOnDateRangeSetListener(new DateRangeDialogFragment.OnDateRangeSetListener() {
							
							@Override
							public void onDateRangeSet(PersianCalendar[] dates) {
								SettingHelper.putInt(getActivity(), SettingHelper.LAST_QUICK_REPORT_DATE_TYPE, position);
								// The dates are stored as strings and parsed back with
								// PERSIAN_DATE in onCreateView.
								SettingHelper.putString(getActivity(), SettingHelper.LAST_QUICK_REPORT_DATE_FROM, dates[0].toString());
								SettingHelper.putString(getActivity(), SettingHelper.LAST_QUICK_REPORT_DATE_TO, dates[1].toString());
								mReport.setDatePeriod(dates[0], dates[1]);
								refresh();
							}
						});
						dlg.show(getActivity().getSupportFragmentManager(), "DateRangeDialog");
					} else {
						// Save preference
						SettingHelper.putInt(getActivity(), SettingHelper.LAST_QUICK_REPORT_DATE_TYPE, position);
						
						mReport.setDatePeriod(position);
						refresh();
					}
				}
			});
			dlg.show(getActivity().getSupportFragmentManager(), "ListDialog");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both the code and the result must match; data is then expected to carry an "Account"
		// extra.
		if(resultCode == Activity.RESULT_OK &&
				requestCode == 100) {
			Account acc = (Account) data.getSerializableExtra("Account");
			// Save last preference
			SettingHelper.putLong(getActivity(), SettingHelper.LAST_QUICK_REPORT_ACCOUNT_ID, acc.getId());
			
			mReport.transaction.setBank(acc);
			refresh();
		}
	}
	
	private class DataGetter extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Stops when the fragment is detached; after cancel(true), AsyncTask calls onCancelled
			// instead of onPostExecute.
			if (getActivity() == null || !isAdded()) {
				cancel(true);
				return null;
			}
			
			// Get preferences
			long accountId = SettingHelper.getLong(getActivity(), SettingHelper.LAST_QUICK_REPORT_ACCOUNT_ID, -1);
			
			// Slot 0 holds the balance, 1 the expenses, 2 the incomes and 3 the recent
			// transactions list; onPostExecute reads them in that order.
			Object[] result = new Object[4];
			SQLiteDatabase db = Database.getInstance(getActivity())
					.getReadableDatabase();
			
			Account acc = null;
			// Find account
			if(accountId != -1) {
				Account accountFilter = new Account();
				accountFilter.setId(accountId);
				acc = new ORMAccount(null, db, accountFilter).select();
			}
			
			// t is the same object as mReport.transaction, so the type, bank and category set
			// below remain on the report's filter after the task ends; the type ends up as income.
			Transaction t = mReport.transaction;

			// Select balance
			if (acc == null) {
				result[0] = new ORMTransaction(null, db, null).getTotalBalance();
			} else {
				result[0] = new ORMTransaction(null, db, null).getBalance(acc);
			}

			// orm is built once with t, and the filter fields are set on t before each getTotal
			// call.
			ORMTransaction orm = new ORMTransaction(null, db, t);
			
			// Select expenses
			t.setType(Transaction.TYPE_EXPENSE);
			t.setBank(acc);
			t.setCategory(null);
			result[1] = orm.getTotal();
			
			// Select incomes
			t.setType(Transaction.TYPE_INCOME);
			t.setBank(acc);
			t.setCategory(null);
			result[2] = orm.getTotal();
			
			// Transactions of all types
			Transaction transactionFilter = new Transaction();
			transactionFilter.setType(Transaction.TYPE_ALL);
			transactionFilter.setSourceAccount(acc);
			result[3] = new ORMTransaction(null, db, transactionFilter).selectLastTransactions();

			Database.close(db);
			return result;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			// The fragment may have been detached while the query ran, and the views would then be
			// unusable.
			if (getActivity() == null || !isAdded()) {
				return;
			}
			
			Object[] res = (Object[]) result;
			// Each slot is checked by type, so a null or unexpected result keeps the report's
			// previous value for that slot.
			if(res[0] instanceof Price)
				mReport.balance = (Price) res[0];
			if(res[1] instanceof Price)
				mReport.expenses = (Price) res[1];
			if(res[2] instanceof Price)
				mReport.incomes = (Price) res[2];
			if(res[3] instanceof ArrayList<?>)
				mReport.transactions = (ArrayList<Transaction>) res[3];
			
			updateValues();
			
		}

	}


	class TransactionListAdapter extends BaseAdapter {
		Context context;
		LayoutInflater mInflater;

		public TransactionListAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The adapter is only created when the list is non-null and non-empty, so size() is
			// safe here.
			return mReport.transactions.size();

		}

		@Override
		public Object getItem(int position) {
			return mReport.transactions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View v;
			ItemHolder holder;

			// A new row is inflated only when no recycled view is offered; the holder caches its
			// child views in the tag so later calls skip findViewById.
			if (convertView == null) {
				// Inflate
				v = mInflater.inflate(R.layout.list_item_quick_report, parent, false);
				// Holder
				holder = new ItemHolder();
				holder.icon = (ImageView) v.findViewById(R.id.icon);
				holder.category = (TextView) v.findViewById(R.id.category);
				holder.account = (TextView) v.findViewById(R.id.account);
				holder.amount = (TextView) v.findViewById(R.id.amount);
				// Typeface
				Utils.setTypeface(context, holder.account, holder.category, holder.amount);
				
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ItemHolder) v.getTag();
			}

			// Data
			Transaction transaction = mReport.transactions.get(position);			
			holder.category.setText(transaction.getTransactionName());
			// Each transaction must have a bank and a category set, since their getters are
			// dereferenced without a null check.
			holder.account.setText(transaction.getBank().getName());
			holder.amount.setText(transaction.getAmount().getAmount());
			
			Account category = transaction.getCategory();
			// Set category icon color
			if(category.getColor() != null) {
				// The stored color must be in a form Color.parseColor accepts, such as "#RRGGBB";
				// otherwise it throws IllegalArgumentException.
				holder.icon.setBackgroundColor(Color.parseColor(category.getColor()));
			} else {
				holder.icon.setBackgroundColor(context.getResources().getColor(R.color.divider));
			}
			
			// Set category icon
			if(category.getIconName() != null) {
				// getIdentifier returns 0 when no drawable has that name, which leaves the row
				// with no image.
				holder.icon.setImageResource(context.getResources().getIdentifier(category.getIconName(), "drawable", context.getPackageName()));
			} else {
				// Clearing the image matters because a recycled row may still show the previous
				// transaction's icon.
				holder.icon.setImageResource(0);
			}
			
			// 0: expense, 1: income
			if(transaction.getType() == Transaction.TYPE_EXPENSE) {
				holder.amount.setTextColor(context.getResources().getColor(R.color.expense));
			} else if(transaction.getType() == Transaction.TYPE_INCOME) {
				holder.amount.setTextColor(context.getResources().getColor(R.color.income));
			}

			return v;
		}

		class ItemHolder {
			ImageView icon;
			TextView category, account, amount;
		}

	}
	
}
