/*
 * Shows a titled list dialog; tapping a row reports its position to OnListDialogItemClickListener
 * and closes the dialog. Callers set the items, title, typeface flag, optional selected position
 * and scroll-to-last flag before showing it. onCreateView builds the title, and onActivityCreated
 * sizes the window and attaches DialogListAdapter. The adapter reads the items, selectedPos and
 * typeface straight from the enclosing fragment. The title, items and selected position are saved
 * in the bundle and restored in onCreate.
 */
package ir.pritevel.khaneyema.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.Typefaces;

public class ListDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    public OnListDialogItemClickListener onItemClickListener = null;

    ListView mListView;

    String mTitle;
    String[] mListItems;

    /**
     * When true, rows use the same named typeface as the title; the title gets it regardless of
     * this flag.
     */
    boolean typeface = true;
    /**
     * -2 means rows show no radio buttons, -1 shows radio buttons with none checked, and 0 or more
     * checks that row.
     */
    int selectedPos = -2;
    /**
     * Not put in the saved state, so a recreated dialog opens at the top of the list.
     */
    boolean scrollListToBottom;

    public void setOnListDialogItemClickListener(OnListDialogItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("MTitle");
            selectedPos = savedInstanceState.getInt("SelectedPos");
            mListItems = savedInstanceState.getStringArray("MListItems");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.list_dialog_fragment, container, false);

        mListView = (ListView) v.findViewById(R.id.list);
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setTypeface(Typefaces.get(getActivity(), "BYekan"));

        if (mTitle == null)
            title.setVisibility(View.GONE);
        else
            title.setText(mTitle);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.drawable.white_box_rounded_shape);

        DisplayMetrics metrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float sizePercent = getResources().getInteger(R.integer.dialog_size_percent) / 100f;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(window.getAttributes());
        lp.width = (int)(metrics.widthPixels * sizePercent);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        // The adapter is attached here, after onCreate has restored the items. It reads mListItems
        // on every call, so the items must be set before the dialog is shown.
        DialogListAdapter adapter = new DialogListAdapter();
        mListView.setAdapter(adapter);
        // Selecting the last index scrolls it into view; with 12 items, position 11 is selected.
        if (scrollListToBottom)
            mListView.setSelection(mListItems.length-1);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("MTitle", mTitle);
        outState.putInt("SelectedPos", selectedPos);
        outState.putStringArray("MListItems", mListItems);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener is not restored when the dialog is recreated, so the tap then only
        // dismisses.
        if (onItemClickListener != null)
            onItemClickListener.onItemClick(position);
        dismiss();
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setListItems(String[] listItems) {
        mListItems = listItems;
    }

    public void setTypeface(boolean typeface) {
        this.typeface = typeface;
    }

    public void setSelectedItem(int pos) {
        selectedPos = pos;
    }

    public void pointOnLastItem(boolean yes) {
        scrollListToBottom = yes;
    }


    public interface OnListDialogItemClickListener {
        void onItemClick(int pos);
    }

    /**
     * A non-static inner class, so it reads the fragment's items, selectedPos and typeface
     * directly.
     */
    class DialogListAdapter extends BaseAdapter{


        @Override
        public int getCount() {
            return mListItems.length;
        }

        @Override
        public Object getItem(int position) {
            return mListItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ItemHolder holder;
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_dialog_item, parent, false);
                holder.txtItem = (TextView) convertView.findViewById(R.id.item_name);
                // The radio view is looked up only in radio mode. Binding below checks the same
                // selectedPos test, so rdoItem is only touched on rows inflated under that mode.
                if (selectedPos > -2)
                    holder.rdoItem = (RadioButton) convertView.findViewById(R.id.item_radio);
                if (typeface)
                    holder.txtItem.setTypeface(Typefaces.get(getActivity(), "BYekan"));
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            holder.txtItem.setText(mListItems[position]);
            if (selectedPos > -2) {
                holder.rdoItem.setVisibility(View.VISIBLE);
                // Both branches set the checked state because a recycled row keeps the previous
                // row's checked state.
                if (selectedPos == position)
                    holder.rdoItem.setChecked(true);
                else
                    holder.rdoItem.setChecked(false);
            }

            return convertView;
        }


        class ItemHolder{
            TextView txtItem;
            RadioButton rdoItem;
        }
    }
}
