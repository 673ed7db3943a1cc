/*
 * Lists saved transaction templates for one account type and lets the user pick, add, edit or
 * delete one. A tap resets the template transaction's id, dates it now and returns it to the
 * calling activity as the result, then closes the screen. A long press highlights a row and opens
 * a contextual action mode. Its delete action asks for confirmation through MessageDialogFragment,
 * and its edit action opens the transaction editor on the template. refresh loads templates
 * through ORMTemplate into the list the inner adapter reads. lastSelectedItem carries the
 * long-pressed row to the action chosen later.
 */
package ir.pritevel.khaneyema.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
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
import ir.pritevel.khaneyema.database.ORMTemplate;
import ir.pritevel.khaneyema.model.Account;
import ir.pritevel.khaneyema.model.Template;
import ir.pritevel.khaneyema.model.Transaction;

import java.util.ArrayList;

public class TemplateFragment extends Fragment {
    ArrayList<Template> templates;
    ListView mList;
    ListItemAdapter adapter;
    /**
     * Position from the last long press. The delete and edit actions read it, and the delete
     * confirmation still uses it after the action mode has closed.
     */
    int lastSelectedItem;
    ActionMode mMode;
    /**
     * Stops a second action mode from starting while one is open; cleared both when an action runs
     * and when the mode is destroyed.
     */
    boolean isInActionMode;
    /**
     * Read from the arguments in onCreate and used to build the blank Template for both the ORM
     * query and the add action.
     */
    int accountType;

    //use this instead of constructor
    public static TemplateFragment newInstance(int accountType) {
        // Passing the value through arguments lets the framework restore it when it recreates the
        // fragment, since recreation calls only the no-argument constructor.
        TemplateFragment myFragment = new TemplateFragment();

        Bundle args = new Bundle();
        args.putInt("AccountType", accountType);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only if the shared flag for key 1 is set, then clears it so one change causes
        // one reload.
        if (ORMTemplate.getModified(1) == true) {
            refresh();
            ORMTemplate.setModified(1, false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Requires creation through newInstance; without arguments getArguments returns null here.
        accountType = getArguments().getInt("AccountType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_template, container, false);
        mList = (ListView) view.findViewById(R.id.list);
        mList.setDividerHeight(0);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Transaction transaction = templates.get(position).transaction;
                // Zeroing the id and stamping the current date turns the result into a new
                // transaction dated today. This changes the object held in templates itself, since
                // the field gives a reference, not a copy.
                transaction.setId(0L);
                transaction.setDate(PersianCalendar.getNow());

                // return the template's transaction to the calling activity
                Intent intent = new Intent();
                intent.putExtra("Transaction", transaction);
                // The caller receives the transaction with RESULT_OK in its onActivityResult;
                // finish closes this screen immediately.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });

        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                //if already in action mode, skip;
                if (isInActionMode == true) return false;

                // Records the row for the action buttons and highlights it before the mode starts,
                // so the notify in startActionMode redraws it as selected; returning true consumes
                // the long press.
                lastSelectedItem = position;

                adapter.setEditingItem(position);

                startActionMode();

                return true;
            }
        });

        refresh();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_template_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //if user pressed action_add
        if (item.getItemId() == R.id.action_add) {
            Intent intent = new Intent(getActivity(), ContainerActivity.class);
            intent.putExtra("Tag", NewTransactionFragment.class.getSimpleName());
            // The Template wraps a new Transaction of this fragment's account type, so the editor
            // starts from a blank entry of the right type. Request code 100 marks an add, while
            // edit uses 200.
            intent.putExtra("Template", new Template(new Transaction(accountType)));
            startActivityForResult(intent, 100);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void refresh() {

        ORMTemplate ormTemplate = new ORMTemplate(getActivity(), null, new Template(new Transaction(accountType)));
        templates = ormTemplate.selectAll();

        // A new view of the list (onCreateView run again) has no adapter yet and gets one.
        if (adapter == null || mList.getAdapter() == null) {
            adapter = new ListItemAdapter();
            mList.setAdapter(adapter);
        } else
            adapter.notifyDataSetChanged();
    }

    private void startActionMode() {
        // The support action mode needs an AppCompatActivity host; this cast fails with any other
        // activity.
        mMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new EditActionMode());
        isInActionMode = true;
        // Redraws the rows so the one set by setEditingItem gets the selected background.
        adapter.notifyDataSetChanged();
    }

    class ListItemAdapter extends BaseAdapter {
        /**
         * -1 means no row is highlighted; set to a position on long press and back to -1 when the
         * action mode ends.
         */
        int editingItem = -1;

        public ListItemAdapter() {
        }

        public void setEditingItem(int index) {
            editingItem = index;
        }

        @Override
        public int getCount() {
            return templates.size();
        }

        @Override
        public Object getItem(int position) {
            return templates.get(position);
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
                rowView = getActivity().getLayoutInflater().inflate(R.layout.list_item_account, parent, false);
                //cache ViewHolder object inside the Tag field of the view
                holder.container = (LinearLayout) rowView.findViewById(R.id.container);
                holder.icon = (ImageView) rowView.findViewById(R.id.icon);
                holder.category = (TextView) rowView.findViewById(R.id.category);
                holder.account = (TextView) rowView.findViewById(R.id.account);
                holder.amount = (TextView) rowView.findViewById(R.id.amount);
                Utils.setTypeface(getActivity(), holder.account, holder.category, holder.amount);
                rowView.setTag(holder);
            } else {
                holder = (ListItemAdapter.ViewHolder) rowView.getTag();
            }

            //get current item's data
            Transaction transaction = templates.get(position).transaction;
            // Each row shows the transaction name, the bank name and the amount text from the
            // template's transaction.
            holder.category.setText(transaction.getTransactionName());
            holder.account.setText(transaction.getBank().getName());
            holder.amount.setText(transaction.getAmount().getAmount());
            Account category = transaction.getCategory();
            // Color.parseColor takes a colour string such as "#FF0000"; with no colour the divider
            // colour is used. Both branches set a value so recycled rows do not keep the previous
            // item's background.
            if (category.getColor() != null) {
                holder.icon.setBackgroundColor(Color.parseColor(category.getColor()));
            } else {
                holder.icon.setBackgroundColor(getResources().getColor(R.color.divider));
            }
            if (category.getIconName() != null) {
                // The icon name is looked up as a drawable in this app's package. getIdentifier
                // returns 0 when no drawable has that name, and resource id 0 clears the image,
                // just as the else branch does.
                int resId = getResources().getIdentifier(category.getIconName(), "drawable", getActivity().getPackageName());
                holder.icon.setImageResource(resId);
            } else {
                holder.icon.setImageResource(0);
            }

            // Only the row at editingItem gets the selected background; every other row is reset
            // because rows are recycled.
            if (editingItem == position) {
                holder.container.setBackgroundResource(R.drawable.widget_item_background_selected);
            } else {
                holder.container.setBackgroundResource(R.drawable.widget_item_background);
            }

            holder.amount.setTextColor(getResources().getColor(R.color.primary_text));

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

    class EditActionMode implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflates the delete and edit actions into the contextual bar.
            getActivity().getMenuInflater().inflate(R.menu.menu_template, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False reports the menu as unchanged; onCreateActionMode builds it once.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    // Held as final so the confirmation callback deletes this template even though
                    // the mode closes before the user answers.
                    final Template template = (Template) adapter.getItem(lastSelectedItem);
                    MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
                    messageDialogFragment.setMode(MessageDialogFragment.MODE_CONFIRM);
                    messageDialogFragment.setTitle(template.transaction.getTransactionName());
                    messageDialogFragment.setText(getString(R.string.delete_item_confirm));
                    messageDialogFragment.setOnButtonsClickListener(new MessageDialogFragment.OnButtonsClickListener() {
                        @Override
                        public void onYesButtonClick() {
                            ORMTemplate ormTemplate = new ORMTemplate(getActivity(), null, template);
                            long i = ormTemplate.delete();
                            // delete returns a count, and only a positive one removes the row.
                            // lastSelectedItem still holds the long-pressed position here because
                            // closing the mode does not reset it.
                            if (i > 0) {
                                templates.remove(lastSelectedItem);
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onNoButtonClick() {

                        }
                    });
                    messageDialogFragment.show(getActivity().getSupportFragmentManager(), "MessageDialog");

                    break;
                case R.id.action_edit:
                    Intent intent = new Intent(getActivity(), ContainerActivity.class);
                    intent.putExtra("Tag", NewTransactionFragment.class.getSimpleName());
                    intent.putExtra("Template", templates.get(lastSelectedItem));
                    // Request code 200 marks an edit of an existing template.
                    startActivityForResult(intent, 200);

                    break;
                default:
                    return false;
            }
            // Runs right after either action starts, so the mode closes while the confirmation
            // dialog or editor is still open; onDestroyActionMode then clears the highlight.
            mode.finish();
            isInActionMode = false;
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, including the back key or the done button, so every exit
            // resets the flag and the highlight.
            isInActionMode = false;
            mMode = null;
            if (adapter != null) {
                adapter.setEditingItem(-1);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
