/*
 * Lists the saved budgets, each with a pie chart of spent against remaining, a progress bar and
 * labels, and opens a container screen to add or edit one. refresh starts a DataGetter task that
 * reads every budget from the database off the main thread. For each budget it builds an expense
 * Transaction filter from the budget's accounts and date period, and stores the filtered total as
 * the budget's balance. onPostExecute then stores the list in budgets and installs a fresh
 * BudgetListAdapter. onResume reloads when modified flags kept by ORMBudget, ORMTransaction and
 * ORMAccount are raised.
 */
package ir.pritevel.khaneyema.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;

import ir.pritevel.khaneyema.ContainerActivity;
import ir.pritevel.khaneyema.DateType;
import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.Utils;
import ir.pritevel.khaneyema.database.Database;
import ir.pritevel.khaneyema.database.ORMAccount;
import ir.pritevel.khaneyema.database.ORMBudget;
import ir.pritevel.khaneyema.database.ORMTransaction;
import ir.pritevel.khaneyema.model.Budget;
import ir.pritevel.khaneyema.model.Transaction;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This class shows budgets list.
 */
public class BudgetListFragment extends ListFragment
{
	/**
	 * Replaced as a whole by each finished load. onListItemClick indexes it by row position, which
	 * holds because updateValues builds the adapter over this same list.
	 */
	ArrayList<Budget> budgets;
	
	BudgetListAdapter adapter;
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Log.i("BudgetListFragment", "onResume");
		
		// The flag read with 1 is cleared only after the reload has started. If both checks pass,
		// two loads run one after the other.
		if(ORMBudget.getModified(1))
		{
			refresh();

			ORMBudget.setModified(1, false);
		}

		// Both flags under 4 are cleared together, even when only one of them was raised.
		if(ORMTransaction.getModified(4) || ORMAccount.getModified(4))
		{
			refresh();

			ORMAccount.setModified(4, false);
			ORMTransaction.setModified(4, false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		getListView().setDividerHeight(0);
		
		refresh();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_budget_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Adding sends the same extras as editing does: the simple name of NewBudgetFragment under
		// "Tag" and a Budget under "Budget". The only difference is that here the Budget is a new,
		// empty one.
		if(item.getItemId() == R.id.action_add)
		{
			Intent intent = new Intent(getActivity(), ContainerActivity.class);

			intent.putExtra("Tag", NewBudgetFragment.class.getSimpleName());
			
			Budget budget = new Budget();
			
			intent.putExtra("Budget", budget);

			startActivity(intent);
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
				
		Intent intent = new Intent(getActivity(), ContainerActivity.class);

		intent.putExtra("Tag", NewBudgetFragment.class.getSimpleName());
		
		Budget budget = budgets.get(position);

		intent.putExtra("Budget", budget);

		startActivity(intent);
	}
	
	/**
	 * A new adapter is built on every load instead of changing the old one, so any editingItem
	 * highlight returns to -1.
	 */
	private void updateValues()
	{
		adapter = new BudgetListAdapter(getActivity(), budgets);
		
		setListAdapter(adapter);
	}
	
	@TargetApi(11)
	public void refresh()
	{
		// Each call starts its own task, and whichever finishes last leaves its list on screen.
		new DataGetter().execute();
	}
	
	/**
	 * Returns the filled list, or null when selectAll fails or the fragment has detached.
	 * onPostExecute treats anything that is not an ArrayList as an error.
	 */
	private class DataGetter extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			if(getActivity() == null || !isAdded())
			{
				// After cancel(true), AsyncTask calls onCancelled and skips onPostExecute, so a
				// detached fragment gets no toast.
				cancel(true);
				return null;
			}
			
			// The activity gives the names below: the fragment's own getString throws once the
			// fragment is detached while this loop runs.
			Context context = getActivity();

			Database dbInstance = Database.getInstance(context);
			SQLiteDatabase db = dbInstance.getReadableDatabase();
			
			ORMBudget ormBudget = new ORMBudget(null, db, new Budget());
			
			ArrayList<Budget> budgets = ormBudget.selectAll();
			
			// A null list counts as a failed read: the database is closed and null leads to the
			// error toast.
			if(budgets == null)
			{
				Database.close(db);
				return null;
			}
			
			// Each budget gets its own filter, and only expense transactions are counted.
			for(int i=0; i<budgets.size(); i++)
			{
				Budget budget = budgets.get(i);
				
				Transaction transaction = new Transaction();
				
				transaction.setType(Transaction.TYPE_EXPENSE);

				// An id of -1 stands for all accounts. The name is filled from resources, and the
				// filter's source account is left unset.
				if(budget.getSourceAccount().getId() == -1L)
				{
					budget.getSourceAccount().setName(context.getString(R.string.all_accounts));
				}
				else
				{
					transaction.setSourceAccount(budget.getSourceAccount());
				}

				if(budget.getDestinationAccount().getId() == -1L)
				{
					budget.getDestinationAccount().setName(context.getString(R.string.all_categories));
				}
				else
				{
					transaction.setDestinationAccount(budget.getDestinationAccount());
				}
				
				// CUSTOM budgets pass their explicit from and to dates. Every other type passes
				// the type itself to setDatePeriod.
				if(budget.getType() == DateType.CUSTOM)
				{
					transaction.setDatePeriod(budget.getDateFrom(), budget.getDateTo());
				}
				else
				{
					transaction.setDatePeriod(budget.getType());
				}

				ORMTransaction query = new ORMTransaction(null, db, transaction);

				if(budget.getDestinationAccount() != null)
				{
					// A destination with a positive id whose parent's id is 0 has its sub-account
					// ids fetched. When that list is not null, it goes in as the second argument
					// of setIds.
					if(budget.getDestinationAccount().getId() > 0 && budget.getDestinationAccount().getParent().getId() == 0)
					{
						ORMAccount queryAcc = new ORMAccount(null, db, null);

						ArrayList<Long> subAccounts = queryAcc.getSubAccounts(budget.getDestinationAccount().getId());

						if(subAccounts != null)
						{
							query.setIds(null, subAccounts);
						}
					}
				}
				
				// This total becomes the budget's balance, which the adapter shows as the spent
				// amount and as the spent slice.
				budget.setBalance(query.getTotal());
			}

			Database.close(db);

			return budgets;
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			
			// The fragment may have detached while the task ran. In that case the result is
			// dropped, because getString and the adapter both need an attached activity.
			if(getActivity() == null || !isAdded())
			{
				return;
			}
			
			if(result instanceof ArrayList<?>)
			{
				// Only doInBackground's list reaches this cast, so the unchecked conversion holds.
				budgets = (ArrayList<Budget>) result;

				updateValues();
			}
			else
			{
				Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Binds one budget per row. It reuses row views through ItemHolder tags and rebuilds the chart
	 * slices on every bind.
	 */
	static class BudgetListAdapter extends BaseAdapter
	{
		Context context;
		
		ArrayList<Budget> budgets;

		LayoutInflater mInflater;

		/**
		 * The row whose position equals this value gets the selected background. The default -1
		 * matches no row.
		 */
		int editingItem = -1;
		
		public BudgetListAdapter(Context context, ArrayList<Budget> budgets)
		{
			super();

			this.context = context;
			this.budgets = budgets;
			
			mInflater = LayoutInflater.from(context);
		}
		
		public void setEditingItem(int editingItem)
		{
			this.editingItem = editingItem;
		}
		
		@Override
		public int getCount()
		{
			return budgets.size();
		}

		@Override
		public Object getItem(int position)
		{
			return budgets.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Item ids are plain positions, so they carry no database identity.
			return position;
		}
		
		/**
		 * Caches the row's child views, so a recycled row skips findViewById. It is stored as the
		 * row view's tag.
		 */
		class ItemHolder
		{
			ImageView icon;
			TextView category;
			TextView account;
			ProgressBar progress;
			TextView balanceAmount;
			TextView totalAmount;
			LinearLayout container;
			TextView chartText;
			PieGraph pieGraph;
			/**
			 * The position object is also the pie graph's tag, and getView updates it on every
			 * bind.
			 */
			PositionHolder pos = new PositionHolder();
		}
		
		class PositionHolder
		{
			int position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ItemHolder holder;
			
			// The slice-click listener is set up only when a row view is first inflated; the
			// slices are rebuilt on every bind below, so a recycled row shows its own budget.
			if(convertView == null)
			{
				holder = new ItemHolder();

				convertView = mInflater.inflate(R.layout.list_item_budget, parent, false);

				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.category = (TextView) convertView.findViewById(R.id.category);
				holder.account = (TextView) convertView.findViewById(R.id.account);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
				holder.balanceAmount = (TextView) convertView.findViewById(R.id.balance_amount);
				holder.totalAmount = (TextView) convertView.findViewById(R.id.total_amount);
				holder.container = (LinearLayout) convertView.findViewById(R.id.container);
				holder.chartText = (TextView) convertView.findViewById(R.id.chart_text);

				holder.pieGraph = (PieGraph) convertView.findViewById(R.id.pie_graph);
				holder.pieGraph.setTag(holder.pos);
				
				Utils.setTypeface(context, holder.account, holder.category, holder.chartText, holder.balanceAmount, holder.totalAmount);

				final ItemHolder sliceHolder = holder;

				holder.pieGraph.setOnSliceClickedListener(new PieGraph.OnSliceClickedListener()
				{
					@Override
					public void onClick(int index)
					{
						// Index -1 means the tap landed on no slice, so the caption is left as it
						// is.
						if(index == -1)
						{
							return;
						}
						
						PieSlice slice = sliceHolder.pieGraph.getSlice(index);

						sliceHolder.chartText.setTextColor(slice.getColor());
						sliceHolder.chartText.setText(slice.getTitle());
					}
				});
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ItemHolder) convertView.getTag();
			}
			
			Budget budget = budgets.get(position);

			// The old slices are removed first, because the graph belongs to a recycled row and
			// would otherwise keep the previous budget's slices.
			holder.pieGraph.removeSlices();

			if(budget.getBalance().getRial() > 0)
			{
				PieSlice slice = new PieSlice();
				
				float percent = budget.getSpentPercent();
				// Locale.US forces a dot separator and Latin digits; for example, a percent of
				// 33.333 gives "33.3%".
				String strPercent = String.format(Locale.US, "%.1f", percent) + "%";

				slice.setColor(context.getResources().getColor(R.color.expense));
				slice.setSelectedColor(context.getResources().getColor(R.color.expense_selected));
				slice.setValue(budget.getBalance().getRial());
				slice.setTitle(context.getString(R.string.expense) + "\n" + strPercent);
				
				holder.pieGraph.addSlice(slice);
			}
			
			long remaining = budget.getRemainingBalance().getRial();
			
			// A slice with a value of zero or less is never added, so a budget that is fully spent
			// shows only the spent slice.
			if(remaining > 0)
			{
				PieSlice slice = new PieSlice();
				
				float percent = budget.getRemainingPercent();
				String strPercent = String.format(Locale.US, "%.1f", percent) + "%";
				
				slice.setColor(context.getResources().getColor(R.color.income));
				slice.setSelectedColor(context.getResources().getColor(R.color.income_selected));
				slice.setValue(remaining);
				slice.setTitle(context.getString(R.string.remaining) + "\n" + strPercent);
				
				holder.pieGraph.addSlice(slice);
			}
			
			// The chart caption starts with the first slice added: spent if any, otherwise
			// remaining. With neither there is no slice, and the caption is cleared.
			if(budget.getBalance().getRial() > 0 || remaining > 0)
			{
				PieSlice slice = holder.pieGraph.getSlice(0);

				holder.chartText.setTextColor(slice.getColor());
				holder.chartText.setText(slice.getTitle());
			}
			else
			{
				holder.chartText.setText("");
			}
			
			// A missing source account and the -1 id both show the all-accounts label.
			if(budget.getSourceAccount() != null && budget.getSourceAccount().getId() != -1L)
			{
				holder.account.setText(budget.getSourceAccount().getName());
			}
			else
			{
				holder.account.setText(context.getString(R.string.all_accounts));
			}

			// A budget's own name takes priority over the category name. The icon is shown only
			// for a specific category and hidden otherwise.
			if(budget.getDestinationAccount() != null && budget.getDestinationAccount().getId() != -1L)
			{
				if(!TextUtils.isEmpty(budget.getName()))
				{
					holder.category.setText(budget.getName());
				}
				else
				{
					holder.category.setText(budget.getDestinationAccount().getName());
				}

				holder.icon.setVisibility(View.VISIBLE);

				// A seeded subcategory has no colour or icon of its own (null), so it shows the
				// divider colour and no image, as the other lists do.
				if(budget.getDestinationAccount().getColor() != null)
					holder.icon.setBackgroundColor(Color.parseColor(budget.getDestinationAccount().getColor()));
				else
					holder.icon.setBackgroundColor(context.getResources().getColor(R.color.divider));
				// getIdentifier returns 0 for an unknown drawable name, which gives the same empty
				// image as a null icon name.
				int resourceId = budget.getDestinationAccount().getIconName() == null ? 0 : context.getResources().getIdentifier(budget.getDestinationAccount().getIconName(), "drawable", context.getPackageName());

				holder.icon.setImageResource(resourceId);
			}
			else
			{
				if(!TextUtils.isEmpty(budget.getName()))
				{
					holder.category.setText(budget.getName());
				}
				else
				{
					holder.category.setText(context.getString(R.string.all_categories));
				}
				
				holder.icon.setVisibility(View.GONE);
			}
			
			if(budget.getBalance() != null)
			{
				holder.balanceAmount.setText(budget.getBalance().getAmount());

				// The amount turns to the expense colour once spending reaches the budget. For
				// example, a balance of 1000 against an amount of 1000 is coloured as an expense.
				if(budget.getBalance().getRial() >= budget.getAmount().getRial())
				{
					holder.balanceAmount.setTextColor(context.getResources().getColor(R.color.expense));
				}
				else
				{
					holder.balanceAmount.setTextColor(context.getResources().getColor(R.color.primary_text));
				}

				holder.progress.setMax(100);
				// The cast truncates, so 87.9 shows as 87. ProgressBar clamps any value above the
				// max of 100.
				holder.progress.setProgress((int)budget.getSpentPercent());
			}
			else
			{
				holder.balanceAmount.setText("-");
				
				holder.progress.setMax(100);
				holder.progress.setProgress(0);
			}
			
			holder.totalAmount.setText(budget.getAmount().getAmount());
			
			if(editingItem == position)
			{
				holder.container.setBackgroundResource(R.drawable.widget_item_background_selected);
			}
			else
			{
				holder.container.setBackgroundResource(R.drawable.widget_item_background);
			}

			// The pie graph's tag object is updated in place, so it always names the row this view
			// currently shows.
			holder.pos.position = position;

			return convertView;
		}
	}
}
