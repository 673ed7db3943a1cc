/*
 * Lists stored reminders and opens the editor either on a tapped row or empty from the add action.
 * refresh loads every reminder through ORMReminder into the reminders list, and the inner adapter
 * reads that list directly for count, items and rows, so the list must be replaced before the
 * adapter is notified. onResume reloads only when the shared modified flag is set, and
 * onActivityResult swaps an edited reminder into the list in place. Each row shows title,
 * description and a long date, coloured by whether that date has passed.
 */
package ir.pritevel.khaneyema.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ir.pritevel.khaneyema.ContainerActivity;
import ir.pritevel.khaneyema.PersianCalendar;
import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.Utils;
import ir.pritevel.khaneyema.database.ORMReminder;
import ir.pritevel.khaneyema.model.Reminder;

import java.util.ArrayList;

public class RemindersFragment extends Fragment {

    /**
     * Backing list for the adapter; each refresh replaces it entirely, and onActivityResult edits
     * it in place.
     */
    ArrayList<Reminder> reminders;
    ListView mList;
    ListItemAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when the shared flag for key 1 is set, then clears it so one change causes
        // one reload.
        if (ORMReminder.getModified(1) == true) {
            refresh();
            ORMReminder.setModified(1, false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the add action.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reminders, container, false);
        mList = (ListView) view.findViewById(R.id.list);
        mList.setDividerHeight(0);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into the reminders list because the adapter shows
                // that list in order with no header rows.
                Reminder reminder = reminders.get(position);
                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                // The Tag extra names the fragment ContainerActivity is asked to show; the
                // Reminder extra opens the editor on this existing item rather than a blank one.
                intent.putExtra("Tag", NewReminderFragment.class.getSimpleName());
                intent.putExtra("Reminder", reminder);
                startActivity(intent);
            }
        });
        // Loads the data and attaches a fresh adapter, since this newly inflated ListView has none
        // yet.
        refresh();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_reminders, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //if user pressed action_add
        if (item.getItemId() == R.id.action_add) {
            Intent intent = new Intent(getActivity(), ContainerActivity.class);
            // Same target as a row click, but with no Reminder extra, so the editor starts empty.
            intent.putExtra("Tag", NewReminderFragment.class.getSimpleName());
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // Only request code 100 is handled, and the edited item is read from the Reminder
            // extra.
            if (requestCode == 100) {
                Reminder reminder = (Reminder) data.getSerializableExtra("Reminder");

                // replace the edited reminder in the list
                int at = 0;
                // Searches by id, not by position. For example, if the edited reminder has id 7
                // and sits third, at reaches 2 and that slot is replaced. With no match the list
                // stays as it was but is still notified.
                for (Reminder t : reminders) {
                    if (t.id == reminder.id) {
                        reminders.set(at, reminder);
                        break;
                    }
                    at++;
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    private void refresh() {
        ORMReminder ormReminder = new ORMReminder(getActivity(), null, new Reminder());
        // reminders is reassigned before the adapter is created or notified, so getCount and
        // getView read the new list.
        reminders = ormReminder.selectAll();

        // The adapter is created and attached once for each new view of the list; later refreshes
        // just notify it.
        if (adapter == null || mList.getAdapter() == null) {
            adapter = new ListItemAdapter();
            mList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

    }

    class ListItemAdapter extends BaseAdapter {
        int editingItem = -1;
        /**
         * Captured once when the adapter is built, so every row compares its date to this instant
         * until refresh builds a new adapter for a new view.
         */
        PersianCalendar now = PersianCalendar.getNow();

        public ListItemAdapter() {
        }

        public void setEditingItem(int index) {
            editingItem = index;
        }

        @Override
        public int getCount() {
            return reminders.size();
        }

        @Override
        public Object getItem(int position) {
            return reminders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemAdapter.ViewHolder holder;
            View rowView = convertView;

            //creating ViewHolder to keep references to children views to avoid unnecessary calls to findViewById() on each row
            if (convertView == null) {
                holder = new ListItemAdapter.ViewHolder();
                // Reuses the account row layout; its icon is hidden below because reminder rows
                // have no icon.
                rowView = getActivity().getLayoutInflater().inflate(R.layout.list_item_account, parent, false);
                //cache ViewHolder object inside the Tag field of the view
                holder.container = (LinearLayout) rowView.findViewById(R.id.container);
                holder.icon = (ImageView) rowView.findViewById(R.id.icon);
                holder.category = (TextView) rowView.findViewById(R.id.category);
                holder.account = (TextView) rowView.findViewById(R.id.account);
                holder.amount = (TextView) rowView.findViewById(R.id.amount);
                Utils.setTypeface(getActivity(), holder.account, holder.category, holder.amount);
                // Set only at inflation; recycled rows stay hidden because getView never shows the
                // icon again.
                holder.icon.setVisibility(View.GONE);
                rowView.setTag(holder);
            } else {
                holder = (ListItemAdapter.ViewHolder) rowView.getTag();
            }

            //get current item's data
            Reminder reminder = reminders.get(position);

            holder.category.setText(reminder.title);
            holder.account.setText(reminder.description);
            holder.amount.setText(reminder.date.toLongString(getContext()));
            // past reminders are greyed out
            if (reminder.date.compareTo(now) == -1) {
                holder.amount.setTextColor(getResources().getColor(R.color.divider));
            } else {
                holder.amount.setTextColor(getResources().getColor(R.color.income));
            }

            return rowView;
        }

        class ViewHolder {
            LinearLayout container;
            ImageView icon;
            TextView category;
            TextView account;
            TextView amount;
        }
    }
}
