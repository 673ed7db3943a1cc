/*
 * Lists help questions and opens the matching answer when one is tapped. onCreate reads the
 * question asset one line per entry. It reads the answer asset as a single text, turns '*' into
 * line breaks and cuts the text at '#', so question i pairs with answer i by position.
 * onActivityCreated wraps the questions in HelpAdapter. onListItemClick builds a
 * HelpDetailsFragment from the pair and asks the hosting ContainerActivity to switch to it.
 */
package ir.pritevel.khaneyema.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ir.pritevel.khaneyema.ContainerActivity;
import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.Storage;
import ir.pritevel.khaneyema.Utils;

import java.io.IOException;
import java.io.InputStream;

public class HelpFragment extends ListFragment {

    String[] questions;
    String[] answers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        questions = loadText(getActivity(), "help/q_help.txt");
        // Example: the text "A*B#C" yields the answers "A\nB" and "C". The answer file must
        // therefore keep its '#'-separated blocks in the same order as the question lines.
        String text = loadAll(getActivity(), "help/a_help.txt").replace("*", "\n");
        answers = text.split("#");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The host is cast to ContainerActivity, so this fragment has to be shown inside that
        // activity; a null host skips the switch.
        ContainerActivity parent = (ContainerActivity) getActivity();
        HelpDetailsFragment frag = HelpDetailsFragment.newInstance(questions[position], answers[position]);
        if (parent != null)
            parent.switchFragment(frag, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HelpAdapter adapter = new HelpAdapter(getActivity(), questions);
        setListAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The custom title is set only when the activity has a support action bar.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null)
            Utils.setCustomTitle((AppCompatActivity) getActivity(), getString(R.string.help), true);
    }


    /**
     * Reads a whole asset into one string through Storage.read. On an IOException it prints the
     * stack trace and returns null.
     */
    public static String loadAll(Context context, String fileName) {
        String ret = null;
        try {
            InputStream stream = context.getResources().getAssets().open(fileName);
            ret = Storage.read(stream);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Like loadAll, but reads through Storage.readLines to give one element per line, or null when
     * the asset cannot be opened or read.
     */
    public static String[] loadText(Context context, String fileName) {
        String[] ret = null;
        try {
            InputStream stream = context.getResources().getAssets().open(fileName);
            ret = Storage.readLines(stream);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }


    static class HelpAdapter extends BaseAdapter{

        public HelpAdapter(Context context, String[] questions) {
            // A null array is replaced by loading the question asset again, so the adapter can be
            // built without onCreate's data.
            if (questions == null)
                questions = loadText(context, "help/q_help.txt");
            this.context = context;
            this.questions = questions;
            this.mInflater = LayoutInflater.from(context);
        }


        @Override
        public int getCount() {
            return questions.length;
        }

        @Override
        public Object getItem(int i) {
            return questions[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ItemHolder holder;
            // A row is inflated and given the typeface only once. A recycled row reuses the
            // ItemHolder stored as its tag, so findViewById is not repeated.
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = mInflater.inflate(R.layout.list_item_help, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                Utils.setTypeface(context, holder.title);
                convertView.setTag(holder);
            } else {
                holder = (HelpAdapter.ItemHolder) convertView.getTag();
            }

            holder.title.setText(questions[position]);

            return convertView;
        }


        String[] questions;
        LayoutInflater mInflater;
        Context context;

        class ItemHolder {
            TextView title;
        }
    }

    public static class HelpDetailsFragment extends Fragment {

        /**
         * Passes the question and answer through fragment arguments, which the framework keeps
         * across recreation, rather than through constructor parameters.
         */
        public static HelpDetailsFragment newInstance(String title, String details) {
            HelpDetailsFragment frag = new HelpDetailsFragment();
            Bundle args = new Bundle();
            args.putString("Title", title);
            args.putString("Detail", details);
            frag.setArguments(args);
            return frag;
        }

        String title;
        String detail;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Both strings come from the arguments, so this fragment has to be created through
            // newInstance.
            title = getArguments().getString("Title");
            detail = getArguments().getString("Detail");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.fragment_help_details, container, false);

            TextView titleView = (TextView) v.findViewById(R.id.title);
            titleView.setText(title);
            TextView detailsView = (TextView) v.findViewById(R.id.detail);
            detailsView.setText(detail);

            Utils.setTypeface(getActivity(), titleView, detailsView);

            return v;
        }
    }
}
