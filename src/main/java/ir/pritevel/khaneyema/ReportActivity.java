/*
 * Shows a filtered money report for one date period and lets the user export it as PDF or XLS. The
 * report appears either as a list of transactions, grouped with their sub-transactions, with a pie
 * chart (chartType 0), or as a bar chart of per-period amounts (chartType 1). All screen state
 * lives in one serializable Report, which is saved when the activity is recreated; the menu,
 * filter pickers and date controls edit it and then call refresh. refresh runs a DataGetter task
 * that queries the database off the main thread and writes totals, transactions or period prices
 * back into the Report, and updateValues then redraws titles, filter labels, list, charts and
 * totals from it. The Report's isLoading flag, raised while a task runs, makes the date and filter
 * controls and the picker menu items ignore input. Export first waits for the storage permission
 * on newer platforms, resumes through a flag checked in onResume, and then offers to share or open
 * the saved file.
 */
package ir.pritevel.khaneyema;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;
import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;

import ir.pritevel.khaneyema.database.Database;
import ir.pritevel.khaneyema.database.ORMAccount;
import ir.pritevel.khaneyema.database.ORMTransaction;
import ir.pritevel.khaneyema.model.Account;
import ir.pritevel.khaneyema.model.Report;
import ir.pritevel.khaneyema.model.Transaction;
import ir.pritevel.khaneyema.view.AccountListFragment;
import ir.pritevel.khaneyema.view.DateRangeDialogFragment;
import ir.pritevel.khaneyema.view.InputDialogFragment;
import ir.pritevel.khaneyema.view.ListDialogFragment;
import ir.pritevel.khaneyema.view.MessageDialogFragment;
import ir.pritevel.khaneyema.view.NewTransactionFragment;
import ir.pritevel.khaneyema.view.ReportFormatDialogFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import jxl.write.WriteException;

public class ReportActivity extends AppCompatActivity implements View.OnClickListener
{
	ExpandableListView mList;
	ImageView mNextButton, mPreviousButton, mFilterAccountCancel, mFilterCategoryCancel;
	TextView mTotalExpenseText, mTotalIncomeText, mDateText, mEmptyText, mFilterAccount, mFilterCategory, mFilterType,
		mChartText;
	RelativeLayout mChartContainer, mListContainer;
	PieGraph mPieGraph;
	BarGraph mBarGraph;
	/**
	 * Holds every report setting and the latest query results. It starts as an expense report over
	 * a month period and is replaced by the saved copy in onCreate when the activity is recreated.
	 */
	Report report = new Report(Transaction.TYPE_EXPENSE, DateType.MONTH);
	TransactionListAdapter adapter;
	/**
	 * Row of the report-type dialog that is shown as selected. onCreate derives it from the
	 * report's type, and the type dialog updates it together with the type.
	 */
	int reportTypeIndex;
	/**
	 * Raised when the storage permission for a PDF export is granted. onResume lowers it and calls
	 * exportPDF again, which now finds the permission held and goes on to its file-name dialog.
	 */
	boolean exportPDFAllowed;
	/**
	 * Same hand-off as the PDF flag, for the XLS export.
	 */
	boolean exportXLSAllowed;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		Utils.setCustomTitle(this, getString(R.string.advance_report), true);
		getSupportActionBar().setElevation(0);

		// Restoring replaces the default report, so the type index below and the first
		// updateValues reflect the saved type, period and filters.
		if (savedInstanceState != null) report = (Report) savedInstanceState.getSerializable("Report");
		// Maps the saved type to its row in the type dialog: 0 expense → 0, 1 income → 1, -1
		// combined → 2, 2 transfer → 3.
		if (report.transaction.getType() == Transaction.TYPE_EXPENSE) reportTypeIndex = 0;
		if (report.transaction.getType() == Transaction.TYPE_INCOME) reportTypeIndex = 1;
		if (report.transaction.getType() == Transaction.TYPE_ALL) reportTypeIndex = 2;
		if (report.transaction.getType() == Transaction.TYPE_TRANSFER) reportTypeIndex = 3;

		// widgets
		mChartContainer = (RelativeLayout) findViewById(R.id.chart_container);
		mListContainer = (RelativeLayout) findViewById(R.id.list_container);
		mChartText = (TextView) findViewById(R.id.chart_text);

		mPieGraph = (PieGraph) findViewById(R.id.pie_graph);
		mPieGraph.setInnerCircleRatio(200);
		mPieGraph.setPadding(5);
		mBarGraph = (BarGraph) findViewById(R.id.bar_graph);

		mNextButton = (ImageView) findViewById(R.id.next_date);
		mPreviousButton = (ImageView) findViewById(R.id.previous_date);
		mDateText = (TextView) findViewById(R.id.date);
		mTotalExpenseText = (TextView) findViewById(R.id.total_expense);
		mTotalIncomeText = (TextView) findViewById(R.id.total_income);
		mEmptyText = (TextView) findViewById(R.id.empty_text);
		mList = (ExpandableListView) findViewById(R.id.list);
		mList.setDividerHeight(0);
		mList.setGroupIndicator(null);
		// A group that has sub-transactions returns false, so the list does its default expand or
		// collapse. A group with no children opens its transaction in the editor screen instead,
		// and returning true stops the expand.
		mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				if (report.subTransactions.get(groupPosition).size() > 0) return false;

				Intent intent = new Intent(ReportActivity.this, ContainerActivity.class);
				intent.putExtra("Tag", NewTransactionFragment.class.getSimpleName());
				intent.putExtra("Transaction", report.transactions.get(groupPosition));
				startActivity(intent);
				return true;
			}
		});
		// Children always open in the editor; the group and child positions index
		// report.subTransactions exactly as the adapter does.
		mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition, long id)
			{
				Intent intent = new Intent(ReportActivity.this, ContainerActivity.class);
				intent.putExtra("Tag", NewTransactionFragment.class.getSimpleName());
				intent.putExtra("Transaction", report.subTransactions.get(groupPosition).get(childPosition));
				startActivity(intent);
				return true;
			}
		});
		mFilterAccountCancel = (ImageView) findViewById(R.id.filter_account_cancel);
		mFilterCategoryCancel = (ImageView) findViewById(R.id.filter_category_cancel);
		mFilterAccount = (TextView) findViewById(R.id.filter_account);
		mFilterCategory = (TextView) findViewById(R.id.filter_category);
		mFilterType = (TextView) findViewById(R.id.filter_report_type);

		mFilterAccountCancel.setOnClickListener(this);
		mFilterCategoryCancel.setOnClickListener(this);
		mFilterAccount.setOnClickListener(this);
		mFilterCategory.setOnClickListener(this);
		mNextButton.setOnClickListener(this);
		mPreviousButton.setOnClickListener(this);
		mDateText.setOnClickListener(this);

		// An index of -1 is ignored, so the caption keeps the last slice. Any other index copies
		// the touched slice's title and color into the caption.
		mPieGraph.setOnSliceClickedListener(new PieGraph.OnSliceClickedListener()
		{
			@Override
			public void onClick(int index)
			{
				if (index == -1) return;

				PieSlice slice = mPieGraph.getSlice(index);
				mChartText.setTextColor(slice.getColor());
				mChartText.setText(slice.getTitle());
			}
		});

		Utils.setTypeface(this, mTotalIncomeText, mTotalExpenseText, mEmptyText, mChartText, mDateText, mFilterAccount,
		                  mFilterCategory, mFilterType);
		// updateValues first draws whatever the report already holds, or the empty state if it
		// holds nothing. refresh then reloads in the background and redraws when done.
		updateValues();
		refresh();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Index 2 of the shared modified flags is the one this screen checks. It reloads only when
		// transactions or accounts changed while it was away, then clears both flags so the next
		// resume skips the reload.
		if (ORMTransaction.getModified(2) || ORMAccount.getModified(2))
		{
			refresh();
			ORMAccount.setModified(2, false);
			ORMTransaction.setModified(2, false);
		}
		// A granted permission reaches onRequestPermissionsResult, which only raises a flag, and
		// the export resumes here. The flag is lowered before the call, so a later resume does not
		// start the export again.
		if (exportPDFAllowed)
		{
			exportPDFAllowed = false;
			exportPDF();
		}
		if (exportXLSAllowed)
		{
			exportXLSAllowed = false;
			exportXLS();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_report, menu);
		// Items are pruned from the report state each time the menu is built, so code that changes
		// the type or chart type invalidates the menu. Transfers filter by source and destination
		// account instead of category and account. Combined reports lose the category filter and
		// the comparative chart, transfers lose both chart items, and comparative mode drops
		// export and sort.
		if (report.transaction.getType() == Transaction.TYPE_TRANSFER)
		{
			menu.removeItem(R.id.action_category);
			menu.removeItem(R.id.action_account);
		}
		else
		{
			menu.removeItem(R.id.action_source_account);
			menu.removeItem(R.id.action_destination_account);
		}
		if (report.transaction.getType() == Transaction.TYPE_ALL)
		{
			menu.removeItem(R.id.action_category);
			menu.removeItem(R.id.action_comparative_report);
		}
		else if (report.transaction.getType() == Transaction.TYPE_TRANSFER)
		{
			menu.removeItem(R.id.action_distribution_report);
			menu.removeItem(R.id.action_comparative_report);
		}
		if (report.chartType == 1)
		{
			menu.removeItem(R.id.action_csv);
			menu.removeItem(R.id.action_sort);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == android.R.id.home)
		{
			finish();
		}
		else if (id == R.id.action_csv)
		{
			// The format dialog returns 0 for PDF and 1 for XLS. Either export may stop first to
			// request the storage permission.
			ReportFormatDialogFragment dialog = new ReportFormatDialogFragment();
			dialog.setTitle(getString(R.string.report_save));
			dialog.setOnButtonsClickListener(new ReportFormatDialogFragment.OnButtonsClickListener()
			{
				@Override
				public void onItemClick(int i)
				{
					if (i == 0) exportPDF();
					if (i == 1) exportXLS();
				}
			});
			dialog.show(getSupportFragmentManager(), "ReportDialog");
			return true;
		}
		else if (id == R.id.action_comparative_report)
		{
			// Switching to the comparative bar chart keeps the period only if it is a week, month
			// or year; any other period falls back to a week before the reload. The list and pie
			// containers are hidden at once instead of waiting for the prices.
			if (report.chartType != 1)
			{
				report.chartType = 1;
				if (report.datePeriodType != DateType.WEEK && report.datePeriodType != DateType.MONTH && report.datePeriodType != DateType.YEAR)
					report.setDatePeriod(DateType.WEEK);
				refresh();
				invalidateOptionsMenu();

				mChartContainer.setVisibility(View.GONE);
				mListContainer.setVisibility(View.GONE);
				mBarGraph.setVisibility(View.VISIBLE);
			}
			return true;
		}
		else if (id == R.id.action_distribution_report)
		{
			// Choosing the distribution item while already in list mode does not reload. With the
			// list visible, it toggles the pie chart above it.
			if (report.chartType != 0)
			{
				report.chartType = 0;
				refresh();
				invalidateOptionsMenu();
			}
			else
			{
				if (mList.getVisibility() == View.VISIBLE)
				{
					report.showChart = !report.showChart;
					if (report.showChart) mChartContainer.setVisibility(View.VISIBLE);
					else mChartContainer.setVisibility(View.GONE);
				}
			}
			return true;
		}
		else if (id == R.id.action_type)
		{
			if (!report.isLoading)
			{
				String[] types;
				// Comparative mode offers only expense and income, so rows 0 and 1 stand for the
				// same types in both lists. This matches the menu, which hides the comparative
				// item for combined and transfer reports.
				if (report.chartType == 1)
				{
					types = new String[]{getString(R.string.expense), getString(R.string.income)};
				}
				else
				{
					types = new String[]{
						getString(R.string.expense), getString(R.string.income),
						getString(R.string.expense_and_income), getString(R.string.amount_transfer)
					};
				}
				ListDialogFragment listDialog = new ListDialogFragment();
				listDialog.setListItems(types);
				listDialog.setSelectedItem(reportTypeIndex);
				listDialog.setOnListDialogItemClickListener(new ListDialogFragment.OnListDialogItemClickListener()
				{
					@Override
					public void onItemClick(int itemIndex)
					{
						// The chart is switched off for transfers, which get no pie chart, and the
						// category filter is cleared on every type change. Invalidating the menu
						// swaps the filter items to suit the new type.
						reportTypeIndex = itemIndex;
						if (itemIndex == 0) report.transaction.setType(Transaction.TYPE_EXPENSE);
						else if (itemIndex == 1) report.transaction.setType(Transaction.TYPE_INCOME);
						else if (itemIndex == 2) report.transaction.setType(Transaction.TYPE_ALL);
						else if (itemIndex == 3) report.transaction.setType(Transaction.TYPE_TRANSFER);
						report.showChart = (itemIndex != 3);
						report.categoryAccIds = null;
						refresh();
						invalidateOptionsMenu();
					}
				});
				listDialog.show(getSupportFragmentManager(), "ListDialog");
			}
		}
		else if (id == R.id.action_category)
		{
			if (!report.isLoading)
			{
				// Request code 100 routes the picked ids into categoryAccIds, and a combined
				// report opens the picker with type 0.
				Intent intent = new Intent(this, AccountActivity.class);
				int type = report.transaction.getType();
				if (type == Transaction.TYPE_ALL) type = 0;
				intent.putExtra("AccountType", type);
				intent.putExtra("ChooseMode", AccountListFragment.MODE_MULTI_CHOICE);
				startActivityForResult(intent, 100);
			}
		}
		else if (id == R.id.action_account)
		{
			if (!report.isLoading)
			{
				// Request code 200 routes the picked ids into bankAccIds. The picker opens with
				// account type 2, as for every account filter on this screen.
				Intent intent = new Intent(this, AccountActivity.class);
				intent.putExtra("AccountType", 2);
				intent.putExtra("ChooseMode", AccountListFragment.MODE_MULTI_CHOICE);
				startActivityForResult(intent, 200);
			}
		}
		else if (id == R.id.action_source_account)
		{
			if (!report.isLoading)
			{
				// For transfers the source filter reuses bankAccIds through request 200, and
				// DataGetter passes that list as the source ids.
				Intent intent = new Intent(this, AccountActivity.class);
				intent.putExtra("AccountType", 2);
				intent.putExtra("ChooseMode", AccountListFragment.MODE_MULTI_CHOICE);
				startActivityForResult(intent, 200);
			}
		}
		else if (id == R.id.action_destination_account)
		{
			if (!report.isLoading)
			{
				// The destination filter reuses categoryAccIds through request 100, and DataGetter
				// passes that list as the destination ids for transfers.
				Intent intent = new Intent(this, AccountActivity.class);
				intent.putExtra("AccountType", 2);
				intent.putExtra("ChooseMode", AccountListFragment.MODE_MULTI_CHOICE);
				startActivityForResult(intent, 100);
			}
		}
		else if (id == R.id.action_sort)
		{
			// The index encodes sort field and direction: date ascending 0, date descending 1,
			// amount ascending 2, amount descending 3. Any other sort type leaves -1, and the
			// listener below maps the chosen row back the same way.
			int sortTypeIndex = -1;
			int sortType = report.transaction.getSortType();
			if (sortType == Transaction.SORT_DATE) sortTypeIndex = report.transaction.isASC() ? 0 : 1;
			else if (sortType == Transaction.SORT_AMOUNT)
				sortTypeIndex = report.transaction.isASC() ? 2 : 3;
			String[] sortTypes = getResources().getStringArray(R.array.sort_types);
			ListDialogFragment listDialog = new ListDialogFragment();
			listDialog.setListItems(sortTypes);
			listDialog.setSelectedItem(sortTypeIndex);
			listDialog.setOnListDialogItemClickListener(new ListDialogFragment.OnListDialogItemClickListener()
			{
				@Override
				public void onItemClick(int itemIndex)
				{
					switch (itemIndex)
					{
						case 0:
							report.transaction.setSortType(Transaction.SORT_DATE);
							report.transaction.setASC(true);
							break;
						case 1:
							report.transaction.setSortType(Transaction.SORT_DATE);
							report.transaction.setASC(false);
							break;
						case 2:
							report.transaction.setSortType(Transaction.SORT_AMOUNT);
							report.transaction.setASC(true);
							break;
						case 3:
							report.transaction.setSortType(Transaction.SORT_AMOUNT);
							report.transaction.setASC(false);
							break;
					}
					refresh();
				}
			});
			listDialog.show(getSupportFragmentManager(), "ListDialog");
		}
		// The type, filter and sort branches do not return early, so they also reach the
		// superclass call and return its result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed pick changes a filter. Request 100 fills the category or destination
		// ids, request 200 fills the account or source ids, and the returned list replaces the old
		// one entirely.
		if (resultCode == RESULT_OK)
		{
			if (requestCode == 100)
			{
				this.report.categoryAccIds = (ArrayList<Long>) data.getSerializableExtra("Accounts");
				refresh();
			}
			else if (requestCode == 200)
			{
				this.report.bankAccIds = (ArrayList<Long>) data.getSerializableExtra("Accounts");
				refresh();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// These codes belong to the permission requests in exportPDF (100) and exportXLS (200), a
		// separate callback from the activity results that reuse the same numbers. A grant only
		// raises a flag. A denial, or an empty result as on an interrupted request, leaves the
		// flag unset, so nothing happens.
		if (requestCode == 100)
		{
			if (grantResults.length > 0)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) exportPDFAllowed = true;
			}
		}
		else if (requestCode == 200)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) exportXLSAllowed = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The whole Report is stored, and onCreate reads it back under the same key.
		outState.putSerializable("Report", report);
	}

	@Override
	public void onClick(View v)
	{
		// Every control here is ignored while a query runs, so the period and filters cannot
		// change under a running DataGetter.
		if (report.isLoading) return;
		if (v == mNextButton)
		{
			this.report.gotoNextDate();
			refresh();
		}
		else if (v == mPreviousButton)
		{
			this.report.gotoPreviousDate();
			refresh();
		}
		else if (v == mDateText)
		{
			final String[] dates;
			if (report.chartType == 1) dates = getResources().getStringArray(R.array.date_period_comparative_report);
			else dates = getResources().getStringArray(R.array.date_period);

			// Comparative rows are offset by one from period types. A stored period type p shows
			// as row p-1, and a chosen row i is stored below as period i+1.
			int index = report.datePeriodType;
			if (report.chartType == 1) index--;
			ListDialogFragment listDialog = new ListDialogFragment();
			listDialog.setListItems(dates);
			listDialog.setSelectedItem(index);
			listDialog.setOnListDialogItemClickListener(new ListDialogFragment.OnListDialogItemClickListener()
			{
				@Override
				public void onItemClick(int which)
				{
					// Row 4 opens a range picker. Its start and end go into the report's two
					// dates, 4 is stored as the period, and the step buttons are hidden.
					if (which == 4)
					{
						DateRangeDialogFragment dialog = new DateRangeDialogFragment();
						dialog.setTitle(getString(R.string.report_date));
						dialog.setDates(report.transaction.getDate(), report.transaction.getDate2());
						final int position = which;
						dialog.setOnDateRangeSetListener(new DateRangeDialogFragment.OnDateRangeSetListener()
						{
							@Override
							public void onDateRangeSet(PersianCalendar[] dates)
							{
								mNextButton.setVisibility(View.GONE);
								mPreviousButton.setVisibility(View.GONE);
								report.transaction.setDate(dates[0]);
								report.transaction.setDate2(dates[1]);
								report.setDatePeriod(position);
								refresh();
							}
						});
						dialog.show(getSupportFragmentManager(), "DateRangeDialog");
					}
					else
					{
						mNextButton.setVisibility(View.VISIBLE);
						mPreviousButton.setVisibility(View.VISIBLE);
						if (report.chartType == 1) which += 1;
						report.setDatePeriod(which);
						refresh();
					}
				}
			});
			listDialog.show(getSupportFragmentManager(), "ListDialog");
		}
		else if (v == mFilterAccountCancel)
		{
			// A cleared filter is set to null, which also makes updateValues hide its label and
			// cancel button.
			this.report.bankAccIds = null;
			refresh();
		}
		else if (v == mFilterCategoryCancel)
		{
			this.report.categoryAccIds = null;
			refresh();
		}
		else if (v == mFilterCategory)
		{
			// The current ids go along under "Ids". Combined reports pass type 0 and transfers
			// pass 2, the same type the account pickers use, because a transfer's destination
			// filter lives in categoryAccIds.
			Intent intent = new Intent(this, AccountActivity.class);
			int type = report.transaction.getType();
			if (type == Transaction.TYPE_ALL) type = 0;
			else if (type == Transaction.TYPE_TRANSFER) type = 2;
			intent.putExtra("AccountType", type);
			intent.putExtra("ChooseMode", AccountListFragment.MODE_MULTI_CHOICE);
			intent.putExtra("Ids", report.categoryAccIds);
			startActivityForResult(intent, 100);
		}
		else if (v == mFilterAccount)
		{
			Intent intent = new Intent(this, AccountActivity.class);
			intent.putExtra("AccountType", 2);
			intent.putExtra("ChooseMode", AccountListFragment.MODE_MULTI_CHOICE);
			intent.putExtra("Ids", report.bankAccIds);
			startActivityForResult(intent, 200);
		}
		else if (v == mFilterType)
		{
			/* not implemented */
		}
	}

	/**
	 * Export runs in two steps on API 23 and above. Without write permission it only asks for it
	 * with code 100 and returns, and onResume calls it again once the grant flag is up.
	 */
	private void exportPDF()
	{
		if (Build.VERSION.SDK_INT > 22)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
				return;
			}
		}

		// The name dialog is filled with a default timestamped name, and the chosen name gets a
		// .pdf suffix in the app's external folder. Any exception from the builder ends in an
		// error toast; only a build that finished without throwing leads to shareFile.
		InputDialogFragment dialog = new InputDialogFragment();
		dialog.setTitle(getString(R.string.report_save_pdf));
		dialog.setHintText(getString(R.string.file_name));
		dialog.setText(Utils.getTimeStamp("Report"));
		dialog.setOnButtonsClickListener(new InputDialogFragment.OnButtonsClickListener()
		{
			@Override
			public void onYesButtonClick(String name)
			{
				final File file = new File(Storage.getMainExternalAppPath(ReportActivity.this), name + ".pdf");
				PDFBuilder pdfBuilder = new PDFBuilder();
				boolean success = true;
				try
				{
					pdfBuilder.build(getApplicationContext(), report, file);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					success = false;
				}
				if (success)
				{
					shareFile(file);
				}
				else Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNoButtonClick()
			{
			}
		});
		dialog.show(getSupportFragmentManager(), "InputDialog");
	}

	private void exportXLS()
	{
		if (Build.VERSION.SDK_INT > 22)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
				return;
			}
		}
		
		// The workbook builder takes an array of reports, here just this one. I/O failures and jxl
		// write failures both end in the error toast.
		InputDialogFragment dialog = new InputDialogFragment();
		dialog.setTitle(getString(R.string.report_save_xls));
		dialog.setHintText(getString(R.string.file_name));
		dialog.setText(Utils.getTimeStamp("Report"));
		dialog.setOnButtonsClickListener(new InputDialogFragment.OnButtonsClickListener()
		{
			@Override
			public void onYesButtonClick(String name)
			{
				final File file = new File(Storage.getMainExternalAppPath(ReportActivity.this), name + ".xls");
				ExcelBuilder excelBuilder = new ExcelBuilder();
				boolean success = true;
				try
				{
					excelBuilder.build(getApplicationContext(), new Report[]{report}, file);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					success = false;
				}
				catch (WriteException e)
				{
					e.printStackTrace();
					success = false;
				}
				if (success)
				{
					shareFile(file);
				}
				else Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNoButtonClick()
			{
			}
		});
		dialog.show(getSupportFragmentManager(), "InputDialog");
	}

	/**
	 * Writes the report's CSV text from Storage.getCSV to a .csv file, with the same permission
	 * check and name dialog as the other exports. The file is offered for sharing only when
	 * writeToFile reports success.
	 */
	private void exportCSV()
	{
		if (Build.VERSION.SDK_INT > 22)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
				return;
			}
		}

		InputDialogFragment dialog = new InputDialogFragment();
		dialog.setTitle(getString(R.string.report_save_csv));
		dialog.setHintText(getString(R.string.file_name));
		dialog.setText(Utils.getTimeStamp("Report"));
		dialog.setOnButtonsClickListener(new InputDialogFragment.OnButtonsClickListener()
		{
			@Override
			public void onYesButtonClick(String name)
			{
				final File file = new File(Storage.getMainExternalAppPath(ReportActivity.this), name + ".csv");
				if (Storage.writeToFile(Storage.getCSV(ReportActivity.this, report), file))
				{
					shareFile(file);
				}
				else Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNoButtonClick()
			{
			}
		});
		dialog.show(getSupportFragmentManager(), "InputDialog");
	}

	/**
	 * Offers the saved file two ways: the first button sends it with ACTION_SEND, the second opens
	 * it with ACTION_VIEW. Both take the MIME type from the file's extension, such as pdf or xls,
	 * through MimeTypeMap.
	 */
	private void shareFile(final File file)
	{
		MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.setText(getString(R.string.file_saved_in_path) + file.getAbsolutePath());
		dialog.setButtonTexts(getString(R.string.share), getString(R.string.view));
		dialog.setOnButtonsClickListener(new MessageDialogFragment.OnButtonsClickListener()
		{
			@Override
			public void onYesButtonClick()
			{
				// share content
				try
				{
					Uri uri = Uri.fromFile(file);
					MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.setType(mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath())));
					startActivity(Intent.createChooser(intent, getString(R.string.share_report)));
				}
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(getBaseContext(), R.string.no_sharing_app, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onNoButtonClick()
			{
				// open file
				String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
				MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
				String type = mimeTypeMap.getMimeTypeFromExtension(extension);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), type);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, null));
			}
		});
		dialog.show(getSupportFragmentManager(), "MessageDialog");
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void refresh()
	{
		// Each call starts a new DataGetter. Since API 11, AsyncTask.execute runs tasks one after
		// another on a shared serial executor, so overlapping refreshes finish in order and the
		// last one's results are drawn last.
		new DataGetter().execute(report);
	}

	/**
	 * Shows report.transactions as groups and report.subTransactions as each group's children,
	 * reading the report on every call, so notifyDataSetChanged is enough after a reload.
	 * subTransactions must hold one list per group, possibly empty, because getChildrenCount and
	 * the click listeners index it by group position.
	 */
	class TransactionListAdapter extends BaseExpandableListAdapter
	{
		Context context;
		LayoutInflater mInflater;

		public TransactionListAdapter(Context context)
		{
			this.context = context;
			mInflater = LayoutInflater.from(ReportActivity.this);
		}

		@Override
		public int getGroupCount()
		{
			return report.transactions.size();
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return report.subTransactions.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return report.transactions.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return report.subTransactions.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			// Groups and children share one row layout; a childPosition of -1 marks a group row in
			// getView.
			return getView(groupPosition, -1, isExpanded, convertView, parent);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			return getView(groupPosition, childPosition, false, convertView, parent);
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

		/**
		 * Rows are recycled through a ViewHolder kept as the view's tag. Every visibility set
		 * below is set in both branches, so a recycled view never keeps the previous row's state.
		 */
		private View getView(int groupPosition, int childPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_account, parent, false);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.category = (TextView) convertView.findViewById(R.id.category);
				holder.account = (TextView) convertView.findViewById(R.id.account);
				holder.amount = (TextView) convertView.findViewById(R.id.amount);
				holder.percent = (TextView) convertView.findViewById(R.id.percent);
				holder.percent.setVisibility(View.VISIBLE);
				holder.dummy = convertView.findViewById(R.id.dummy);
				holder.indicator = (ImageView) convertView.findViewById(R.id.indicator);

				Utils.setTypeface(context, holder.account, holder.category, holder.amount, holder.percent);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			Transaction transaction;
			// The dummy view appears only on child rows.
			if (childPosition == -1)
			{
				transaction = report.transactions.get(groupPosition);
				holder.dummy.setVisibility(View.GONE);
			}
			else
			{
				transaction = report.subTransactions.get(groupPosition).get(childPosition);
				holder.dummy.setVisibility(View.VISIBLE);
			}

			// Only groups with children show the expand indicator, which points up while expanded,
			// and those group rows hide the account name. Ordinary rows and children show the
			// account.
			if (childPosition == -1 && getChildrenCount(groupPosition) > 0)
			{
				holder.account.setVisibility(View.GONE);
				holder.indicator.setVisibility(View.VISIBLE);
				if (isExpanded)
					holder.indicator.setImageResource(R.drawable.ic_expand_less_grey600_24dp);
				else
					holder.indicator.setImageResource(R.drawable.ic_expand_more_grey600_24dp);
			}
			else
			{
				holder.account.setVisibility(View.VISIBLE);
				holder.indicator.setVisibility(View.GONE);
			}

			holder.category.setText(transaction.getTransactionName());
			// A transaction without a bank shows an empty account name.
			holder.account.setText(transaction.getBank() != null ? transaction.getBank().getName() : "");
			holder.amount.setText(transaction.getAmount().getAmount());
			// For expense and income reports, updateValues stores this text with setPercent while
			// it builds the pie chart.
			holder.percent.setText(transaction.getPercent());

			// Transfers get a fixed color and a swap icon. Other rows take their category's color
			// string through Color.parseColor, which throws on a malformed string, or fall back to
			// the divider color. Their icon is looked up as a drawable by name, and an unknown
			// name gives id 0, which clears the image.
			if (transaction.getType() == Transaction.TYPE_TRANSFER)
			{
				holder.icon.setBackgroundColor(context.getResources().getColor(R.color.transfer));
				holder.icon.setImageResource(R.drawable.ic_swap_horiz_24dp);
			}
			else // Expense or Income
			{
				Account category = transaction.getCategory();
				if (category.getColor() != null) holder.icon.setBackgroundColor(Color.parseColor(category.getColor()));
				else holder.icon.setBackgroundColor(context.getResources().getColor(R.color.divider));

				if (category.getIconName() != null) holder.icon.setImageResource(context.getResources().getIdentifier(category.getIconName(), "drawable", context.getPackageName()));
				else holder.icon.setImageResource(0);
			}

			if (transaction.getType() == Transaction.TYPE_EXPENSE)
				holder.amount.setTextColor(context.getResources().getColor(R.color.expense));
			else if (transaction.getType() == Transaction.TYPE_INCOME)
				holder.amount.setTextColor(context.getResources().getColor(R.color.income));
			else if (transaction.getType() == Transaction.TYPE_TRANSFER)
				holder.amount.setTextColor(context.getResources().getColor(R.color.transfer));

			return convertView;
		}

		class ViewHolder
		{
			ImageView icon, indicator;
			TextView category, amount, account, percent;
			View dummy;
		}
	}

	/**
	 * Runs the query for the current report off the main thread. doInBackground returns an
	 * Object[3] of expense total, income total and transaction list in list mode, or an ArrayList
	 * of period prices in comparative mode, and onPostExecute tells the two apart by type.
	 */
	private class DataGetter extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// isLoading goes up on the main thread before the query starts, and goes down in
			// onPostExecute or onCancelled.
			report.isLoading = true;
		}

		@Override
		protected Object doInBackground(Object... objects)
		{
			if (isCancelled()) return null;

			// This is the activity's own report, so any change made to its transaction here is
			// visible to the main thread while the task runs.
			Report report = (Report) objects[0];
			Transaction transaction = report.transaction;

			if (report.chartType == 0)
			{
				// Slots left unset stay null. onPostExecute copies a slot only when it holds a
				// Price, so an unset total keeps the report's previous value.
				Object[] result = new Object[3];
				// List mode opens its own readable database and closes it after select.
				// Comparative mode instead hands the ORM a context and no database.
				SQLiteDatabase db = Database.getInstance(ReportActivity.this).getReadableDatabase();
				ORMTransaction ormTransaction = new ORMTransaction(null, db, transaction);
				// Transfers filter by source (bankAccIds) and destination (categoryAccIds)
				// accounts; other types filter by accounts and categories.
				if (transaction.getType() == Transaction.TYPE_TRANSFER)
				{
					ormTransaction.setSourceAccIds(report.bankAccIds);
					ormTransaction.setDestinationAccIds(report.categoryAccIds);
				}
				else ormTransaction.setIds(report.bankAccIds, report.categoryAccIds);
				if (transaction.getType() == Transaction.TYPE_EXPENSE)
				{
					result[0] = ormTransaction.getTotal();
				}
				else if (transaction.getType() == Transaction.TYPE_INCOME)
				{
					result[1] = ormTransaction.getTotal();
				}
				else if (transaction.getType() == Transaction.TYPE_ALL)
				{
					// For a combined report, the type is switched to expense and then to income to
					// take each total, with setIds applied again after every switch. The type is
					// restored before select, so the list is queried with the combined type;
					// result[0] gets the expense total and result[1] the income total.
					int oldType = transaction.getType();
					transaction.setType(Transaction.TYPE_EXPENSE);
					ormTransaction.setIds(report.bankAccIds, report.categoryAccIds);
					result[0] = ormTransaction.getTotal();
					transaction.setType(Transaction.TYPE_INCOME);
					ormTransaction.setIds(report.bankAccIds, report.categoryAccIds);
					result[1] = ormTransaction.getTotal();
					transaction.setType(oldType);
					ormTransaction.setIds(report.bankAccIds, report.categoryAccIds);
				}
				result[2] = ormTransaction.select();
				Database.close(db);
				return result;
			}
			else if (report.chartType == 1)
			{
				ORMTransaction ormTransaction = new ORMTransaction(ReportActivity.this, null, transaction);
				ormTransaction.setIds(report.bankAccIds, report.categoryAccIds);
				// The comparative query returns the list of period prices that updateValues draws
				// as bars, one bar per element.
				return ormTransaction.getPrices(report.datePeriodType);
			}

			return null;
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			report.isLoading = false;
		}

		@Override
		protected void onPostExecute(Object results)
		{
			super.onPostExecute(results);
			// List results clear the comparative prices, and comparative results clear the list
			// data and totals. This way the empty check and chart choice in updateValues see only
			// the current mode's data.
			if (results instanceof Object[])
			{
				report.prices = null;
				Object[] result = (Object[]) results;
				if (result[0] instanceof Price) report.expenses = (Price) result[0];
				if (result[1] instanceof Price) report.incomes = (Price) result[1];
				if (result[2] instanceof ArrayList) report.setTransactions((ArrayList) result[2]);
			}
			else if (results instanceof ArrayList)
			{
				report.prices = (ArrayList<Price>) results;
				report.expenses = null;
				report.incomes = null;
				report.transactions = null;
				report.subTransactions = null;
			}
			// isLoading drops only after the redraw, so controls stay locked until the new data is
			// on screen.
			updateValues();
			report.isLoading = false;
		}
	}

	/**
	 * Redraws the screen from the report alone, in this order: title, period text, filter labels,
	 * then either the empty state, the comparative bar chart, or the list with its pie chart and
	 * totals. It runs after every load and once from onCreate.
	 */
	private void updateValues()
	{
		if (report.transaction.getType() == Transaction.TYPE_EXPENSE) Utils.setCustomTitle(this, getString(R.string.expense_report), true);
		else if (report.transaction.getType() == Transaction.TYPE_INCOME) Utils.setCustomTitle(this, getString(R.string.income_report), true);
		else if (report.transaction.getType() == Transaction.TYPE_ALL) Utils.setCustomTitle(this, getString(R.string.expense_income_report), true);
		else if (report.transaction.getType() == Transaction.TYPE_TRANSFER) Utils.setCustomTitle(this, getString(R.string.transfer_report), true);

		mDateText.setText(report.getDateTitle(this));

		// The filter header shows while either filter is set. For transfers the two filters are
		// labelled source and destination account.
		if (report.bankAccIds == null && report.categoryAccIds == null) mFilterType.setVisibility(View.GONE);
		else mFilterType.setVisibility(View.VISIBLE);

		if (report.bankAccIds != null)
		{
			mFilterAccount.setVisibility(View.VISIBLE);
			mFilterAccountCancel.setVisibility(View.VISIBLE);
			mFilterAccount.setText(report.transaction.getType() == Transaction.TYPE_TRANSFER ? R.string.source_account : R.string.account);
		}
		else
		{
			mFilterAccount.setVisibility(View.GONE);
			mFilterAccountCancel.setVisibility(View.GONE);
		}
		if (report.categoryAccIds != null)
		{
			mFilterCategory.setVisibility(View.VISIBLE);
			mFilterCategoryCancel.setVisibility(View.VISIBLE);
			mFilterCategory.setText(report.transaction.getType() == Transaction.TYPE_TRANSFER ? R.string.destination_account : R.string.category);
		}
		else
		{
			mFilterCategory.setVisibility(View.GONE);
			mFilterCategoryCancel.setVisibility(View.GONE);
		}

		// Empty means there is neither list data nor period prices. The empty text then replaces
		// list, charts and totals, and the method returns before any chart code reads a missing
		// total.
		if ((report.transactions == null || report.transactions.size() == 0) && (report.prices == null || report.prices.size() == 0))
		{
			// no data
			mListContainer.setVisibility(View.VISIBLE);
			mEmptyText.setVisibility(View.VISIBLE);
			mChartContainer.setVisibility(View.GONE);
			mBarGraph.setVisibility(View.GONE);
			mList.setVisibility(View.GONE);
			mTotalExpenseText.setVisibility(View.GONE);
			mTotalIncomeText.setVisibility(View.GONE);
			return;
		}

		if (report.chartType == 0)
		{
			mListContainer.setVisibility(View.VISIBLE);
			mBarGraph.setVisibility(View.GONE);
			mEmptyText.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);

			// The adapter is created once and reads the report directly; later loads only notify
			// it.
			if (adapter == null)
			{
				adapter = new TransactionListAdapter(this);
				mList.setAdapter(adapter);
			}
			else
			{
				adapter.notifyDataSetChanged();
			}
		}
		else if (report.chartType == 1)
		{
			mListContainer.setVisibility(View.GONE);
			mChartContainer.setVisibility(View.GONE);
			mBarGraph.setVisibility(View.VISIBLE);
			mTotalExpenseText.setVisibility(View.GONE);
			mTotalIncomeText.setVisibility(View.GONE);

			// Bars follow report.prices in order, each holding its value in rials and its trimmed
			// amount as text, colored by expense or income. For a week, bar names are days of the
			// month: they start at the report date and a clone moves one day per bar, so a week
			// starting on day 10 reads 10, 11, 12 and on. Other periods are simply numbered from
			// 1.
			PersianCalendar calendar = report.transaction.getDate().Clone();
			int color = getResources().getColor(R.color.black);
			int amountColor = 0;
			int selectedColor = 0;

			report.transaction.getDate().getDayOfMonth();
			if (report.transaction.getType() == Transaction.TYPE_EXPENSE)
			{
				amountColor = getResources().getColor(R.color.expense);
				selectedColor = getResources().getColor(R.color.expense_selected);
			}
			else if (report.transaction.getType() == Transaction.TYPE_INCOME)
			{
				amountColor = getResources().getColor(R.color.income);
				selectedColor = getResources().getColor(R.color.income_selected);
			}

			// Tapping a bar shows its amount and the global currency unit; the bar index is used
			// directly as an index into report.prices.
			mBarGraph.setOnBarClickedListener(new BarGraph.OnBarClickedListener()
			{
				@Override
				public void onClick(int index)
				{
					Toast.makeText(ReportActivity.this, report.prices.get(index).getTrimAmount() + " " + Price.getGlobalUnit
						(getBaseContext()), Toast.LENGTH_SHORT).show();
				}
			});
			ArrayList<Bar> points = new ArrayList<>();
			for (int i = 0, size = report.prices.size(); i < size; i++)
			{
				Bar bar = new Bar();
				bar.setValue(report.prices.get(i).getRial());
				bar.setValueString(report.prices.get(i).getTrimAmount());
				bar.setColor(amountColor);
				bar.setSelectedColor(selectedColor);
				bar.setLabelColor(color);
				if (report.datePeriodType == DateType.WEEK)
				{
					bar.setName(String.valueOf(calendar.getDayOfMonth()));
					calendar = calendar.getNextDay();
				}
				else
				{
					bar.setName(String.valueOf(i + 1));
				}
				points.add(bar);
			}
			mBarGraph.setBars(points);
			return;
		}

		int type = report.transaction.getType();
		// Each slice is one group transaction sized by its amount. Its share of the matching total
		// is formatted to one decimal with the US locale, so the decimal mark stays a dot; for
		// example, 250 of a 1000 total gives 25.0%, which is also stored on the transaction for
		// the list's percent column. Prices are cleared on every list-mode load, so the list is
		// not empty here and slice 0 exists for the caption.
		if (type == Transaction.TYPE_EXPENSE || type == Transaction.TYPE_INCOME)
		{
			mPieGraph.removeSlices();
			for (int i = 0, len = report.transactions.size(); i < len; i++)
			{
				float percent = 0;
				Transaction transaction = report.transactions.get(i);
				if (transaction.getType() == Transaction.TYPE_EXPENSE)
					percent = (transaction.getAmount().getRial() * 100F) / report.expenses.getRial();
				else if (transaction.getType() == Transaction.TYPE_INCOME)
					percent = (transaction.getAmount().getRial() * 100F) / report.incomes.getRial();

				String percentString = String.format(Locale.US, "%.1f", percent) + "%";
				transaction.setPercent(percentString);

				PieSlice slice = new PieSlice();
				String color = transaction.getCategory().getColor();
				if (color == null) slice.setColor(getResources().getColor(R.color.divider));
				else slice.setColor(Color.parseColor(color));
				slice.setSelectedColor(getResources().getColor(R.color.black_50));
				slice.setValue(transaction.getAmount().getRial());
				slice.setTitle(transaction.getCategory().getName() + "\n" + percentString);
				mPieGraph.addSlice(slice);
			}
			PieSlice slice = mPieGraph.getSlice(0);
			mChartText.setTextColor(slice.getColor());
			mChartText.setText(slice.getTitle());
		}
		else if (type == Transaction.TYPE_ALL)
		{
			// The combined chart is drawn only when income covers expenses. It has a remaining
			// slice (income minus expenses), then one slice per expense group, each labelled with
			// a whole percent of income truncated to an int. For example, income 1000 and expenses
			// 600 give a remaining slice of 400 labelled 40 %, and an expense of 250 is labelled
			// 25 %.
			if (report.incomes.getRial() >= report.expenses.getRial())
			{
				mPieGraph.removeSlices();
				Price remaining = report.incomes.subtract(report.expenses);
				int percent = (int) ((remaining.getRial() * 100L) / report.incomes.getRial());

				// Remaining
				PieSlice remainingSlice = new PieSlice();
				remainingSlice.setColor(getResources().getColor(R.color.income));
				remainingSlice.setSelectedColor(getResources().getColor(R.color.black_50));
				remainingSlice.setValue(remaining.getRial());
				remainingSlice.setTitle(getString(R.string.remaining) + "\n" + String.valueOf(percent) + " %");
				mPieGraph.addSlice(remainingSlice);

				// Categories
				for (int i = 0, len = report.transactions.size(); i < len; i++)
				{
					Transaction transaction = report.transactions.get(i);
					if (transaction.getType() == Transaction.TYPE_INCOME) continue; // only expenses

					percent = (int) ((transaction.getAmount().getRial() * 100L) / report.incomes.getRial());
					PieSlice slice = new PieSlice();

					String color = transaction.getCategory().getColor();
					if (color == null) slice.setColor(getResources().getColor(R.color.divider));
					else slice.setColor(Color.parseColor(color));
					slice.setSelectedColor(getResources().getColor(R.color.black_50));
					slice.setValue(transaction.getAmount().getRial());
					slice.setTitle(transaction.getCategory().getName() + "\n" + String.valueOf(percent) + " %");
					mPieGraph.addSlice(slice);
				}
				PieSlice slice = mPieGraph.getSlice(0);
				mChartText.setTextColor(slice.getColor());
				mChartText.setText(slice.getTitle());
			}
			else // Total expense is more than income
			{
				// When expenses exceed income no pie is drawn, and the caption says the chart is
				// not available.
				mChartText.setTextColor(getResources().getColor(R.color.black_50));
				mChartText.setText(getString(R.string.chart_not_available));
				mPieGraph.removeSlices();
			}
		}
		else
		{
			// Transfers get no chart. The showChart check below hides it again, because the type
			// dialog sets showChart to false for transfers.
			mChartContainer.setVisibility(View.GONE);
		}

		// showChart sets the final visibility for every list-mode type, so the distribution toggle
		// survives reloads.
		if (report.showChart) mChartContainer.setVisibility(View.VISIBLE);
		else mChartContainer.setVisibility(View.GONE);

		// Custom periods cannot be stepped, so the next and previous buttons are hidden for them.
		if (report.datePeriodType == DateType.CUSTOM)
		{
			mNextButton.setVisibility(View.GONE);
			mPreviousButton.setVisibility(View.GONE);
		}
		else
		{
			mNextButton.setVisibility(View.VISIBLE);
			mPreviousButton.setVisibility(View.VISIBLE);
		}
		// Totals are shown by type, and transfers show none. The Price fields read here come from
		// the list-mode load: the expense total, the income total, or both for a combined report.
		if (type == Transaction.TYPE_EXPENSE)
		{
			mTotalExpenseText.setVisibility(View.VISIBLE);
			mTotalIncomeText.setVisibility(View.GONE);
			mTotalExpenseText.setText(report.expenses.getAmount());
		}
		else if (type == Transaction.TYPE_INCOME)
		{
			mTotalExpenseText.setVisibility(View.GONE);
			mTotalIncomeText.setVisibility(View.VISIBLE);
			mTotalIncomeText.setText(report.incomes.getAmount());
		}
		else if (type == Transaction.TYPE_ALL)
		{
			mTotalExpenseText.setVisibility(View.VISIBLE);
			mTotalIncomeText.setVisibility(View.VISIBLE);
			mTotalExpenseText.setText(report.expenses.getAmount());
			mTotalIncomeText.setText(report.incomes.getAmount());
		}
		else
		{
			mTotalExpenseText.setVisibility(View.GONE);
			mTotalIncomeText.setVisibility(View.GONE);
		}
	}
}
