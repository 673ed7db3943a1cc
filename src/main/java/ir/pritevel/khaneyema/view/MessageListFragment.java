/*
 * Lists the notifications stored in the database, opens one in a NotifFragment when it is tapped,
 * and offers a menu action that deletes all of them after confirmation through
 * MessageDialogFragment. Loading runs on an AsyncTask that starts in onActivityCreated and runs
 * again after a deletion. Its result replaces the notifs field, installs a new adapter and
 * invalidates the options menu, so onCreateOptionsMenu can drop the delete item when the list is
 * empty. The notifs field is shared by the loader, the item click handler and the menu code.
 */
package ir.pritevel.khaneyema.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ir.pritevel.khaneyema.ContainerActivity;
import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.Utils;
import ir.pritevel.khaneyema.database.ORMNotification;
import ir.pritevel.khaneyema.model.Notification;

import java.util.ArrayList;

/**
 * A fragment displaying a list of messages
 */
public class MessageListFragment extends ListFragment {

    NotificationListAdapter adapter;
    ArrayList<Notification> notifs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        //Notifying activity to possibly switch to Notif fragment
        super.onListItemClick(l, v, position, id);
        // Casting a null activity yields null without error, which is why the null check comes
        // after the cast.
        ContainerActivity parentActivity = (ContainerActivity) getActivity();
        // The position indexes notifs directly, which works because the adapter is filled from
        // this same list in the same order; only the message text is passed on.
        NotifFragment notifFragment = NotifFragment.newInstance(notifs.get(position).message);
        if (parentActivity != null)
            parentActivity.switchFragment(notifFragment, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading here, once the list view exists, lets onPostExecute call setEmptyText and
        // setListAdapter.
        getSavedData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_message_list, menu);
        // Until the first load finishes notifs is null, so the delete item stays hidden until
        // onPostExecute invalidates the menu with a non-empty result.
        if (notifs == null || notifs.size() == 0) {
            menu.removeItem(R.id.action_delete);
        }

        // Assumes the host is an AppCompatActivity; the title is set only when it has a support
        // action bar.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            Utils.setCustomTitle((AppCompatActivity) getActivity(),
                    getString(R.string.messages), true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_delete) {
            final MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.setMode(MessageDialogFragment.MODE_CONFIRM);
            dialog.setText(getString(R.string.delete_all_messages_confirm));
            dialog.setOnButtonsClickListener(new MessageDialogFragment.OnButtonsClickListener() {
                @Override
                public void onYesButtonClick() {
                    // Deletes on the calling thread, then reloads so the list shows the empty text
                    // and the invalidated menu loses its delete item.
                    ORMNotification ormNotification = new ORMNotification(getActivity(), null, null);
                    ormNotification.deleteAll();
                    getSavedData();
                }

                @Override
                public void onNoButtonClick() {
                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), "MessageDialog");

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getSavedData() {

        // Takes no input, publishes no progress and returns the loaded list to onPostExecute on
        // the UI thread.
        new AsyncTask<Void, ArrayList<Notification>, ArrayList<Notification>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected ArrayList<Notification> doInBackground(Void... params) {
                ORMNotification ormNotif = new ORMNotification(getActivity(), null, null);
                return ormNotif.selectAll();
            }

            @Override
            protected void onPostExecute(ArrayList<Notification> notifs) {
                super.onPostExecute(notifs);
                // The fragment may have been detached while the query ran; returning early avoids
                // calling getString and setListAdapter without an activity.
                if (getActivity() == null)
                    return;
                MessageListFragment.this.notifs = notifs;
                // A null result is treated as an empty list so the size check and addAll below are
                // safe.
                if (MessageListFragment.this.notifs == null)
                    MessageListFragment.this.notifs = new ArrayList<>();
                if (MessageListFragment.this.notifs.size() == 0)
                    setEmptyText(getString(R.string.no_message));
                // A new adapter is built on every load instead of clearing the old one.
                adapter = new NotificationListAdapter(getActivity());
                adapter.addAll(MessageListFragment.this.notifs);
                setListAdapter(adapter);
                // Makes onCreateOptionsMenu run again so the delete item matches the new count.
                getActivity().invalidateOptionsMenu();
            }
        }.execute();
    }

    class NotificationListAdapter extends ArrayAdapter<Notification> {

        LayoutInflater mInflater;

        public NotificationListAdapter(Context context) {
            // Passing 0 as the layout resource works because getView is overridden and never uses
            // it.
            super(context, 0);
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ItemHolder holder;
            View v;
            // A new row is inflated only when none is recycled; its views are looked up once and
            // kept in the tag for reuse.
            if (convertView == null) {
                holder = new ItemHolder();
                v = mInflater.inflate(R.layout.list_item_message, parent, false);

                holder.title = (TextView) v.findViewById(R.id.title);
                holder.time = (TextView) v.findViewById(R.id.time);

                Utils.setTypeface(getActivity(), holder.title, holder.time);

                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ItemHolder) v.getTag();
            }

            Notification notif = getItem(position);
            holder.title.setText(notif.message);
            // Each row shows the notification message as its title and its time formatted by
            // Utils.
            holder.time.setText(Utils.getDateTime(getActivity(), notif.time));

            return v;
        }

        class ItemHolder {
            TextView title, time;
        }
    }
}
