/*
 * Shows a dialog for entering or editing an account's name and, unless the account's type is 2,
 * choosing its color and icon from two spinners; on confirm it writes the choices into the Account
 * and passes it to a listener. Callers pass the account and title through setters before showing
 * it; without an account, a new empty Account is used. On first creation onCreate finds the
 * spinner positions that match the account's current color and icon. On recreation it restores the
 * positions, the account and the title from the bundle. The spinner listeners keep colorPos and
 * iconPos current, and onClick uses them to pick the strings stored on the account.
 */
package ir.pritevel.khaneyema.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.Utils;
import ir.pritevel.khaneyema.model.Account;

public class NewAccountDialogFragment extends DialogFragment implements View.OnClickListener {

    Spinner mColorSpinner, mIconSpinner;
    /**
     * Indices into colors and icons; they stay 0, the first entry, when no stored value matches.
     */
    int colorPos, iconPos;
    TextView title, btnYes, btnNo;
    EditText txt;
    String[] colors, icons;

    Account account;
    String title_;

    public interface OnAccountSetListener {
        void onAccountSet(Account account);
    }

    public OnAccountSetListener onAccountSetListener = null;

    public void setOnAccountSetListener(OnAccountSetListener listener) {
        onAccountSetListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the search loops below because they need colors and icons filled.
        initItems();
        if (savedInstanceState != null) {
            colorPos = savedInstanceState.getInt("ColorPos");
            iconPos = savedInstanceState.getInt("IconPos");
            account = (Account) savedInstanceState.getSerializable("Account");
            // The default keeps the current title_ if the bundle lacks the key.
            title_ = savedInstanceState.getString("Title", title_);
        } else {
            if (account == null) {
                account = new Account();
            }
            // Takes the first match; with no match colorPos stays 0, so confirming without
            // touching the spinner stores colors[0].
            if (account.getColor() != null) {
                for (int i = 0, len = colors.length; i < len; i++) {
                    if (colors[i].equals(account.getColor())) {
                        colorPos = i;
                        break;
                    }
                }
            }
            if (account.getIconName() != null) {
                for (int i = 0, len = icons.length; i < len; i++) {
                    if (icons[i].equals(account.getIconName())) {
                        iconPos = i;
                        break;
                    }
                }
            }
        }
    }

    private void initItems() {
        // Builds the names acc_1 to acc_102 (index 0 holds acc_1), which AccountSpinnerAdapter
        // resolves by name to drawable resources.
        icons = new String[102];
        for (int i = 0; i < 102; i++) {
            icons[i] = "acc_" + String.valueOf(i + 1);
        }
        // Each entry is later parsed with Color.parseColor, so the array must hold color strings
        // it accepts.
        colors = getActivity().getResources().getStringArray(R.array.colors);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_dialog_new_account, container, false);

        title = (TextView) v.findViewById(R.id.title);
        txt = (EditText) v.findViewById(R.id.text);
        btnYes = (TextView) v.findViewById(R.id.yes_button);
        btnNo = (TextView) v.findViewById(R.id.no_button);
        TextView colorSpinnerTxt = (TextView) v.findViewById(R.id.color_spinner_text);
        TextView iconSpinnerTxt = (TextView) v.findViewById(R.id.icon_spinner_text);
        mColorSpinner = (Spinner) v.findViewById(R.id.color_spinner);
        mIconSpinner = (Spinner) v.findViewById(R.id.icon_spinner);
        // For type 2 both spinners and their labels are hidden, but colorPos and iconPos keep
        // their values from onCreate and onClick still writes colors[colorPos] and icons[iconPos].
        if (account.getType() != 2) {
            mColorSpinner.setAdapter(new AccountSpinnerAdapter(getActivity(), colors, 0));
            mIconSpinner.setAdapter(new AccountSpinnerAdapter(getActivity(), icons, 1));
            // The selection is applied before the listeners are attached, and the listeners only
            // copy the position back, so a callback for this initial selection leaves the stored
            // value unchanged.
            mColorSpinner.setSelection(colorPos, false);
            mIconSpinner.setSelection(iconPos, false);

            mColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    colorPos = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            mIconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    iconPos = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            mColorSpinner.setVisibility(View.GONE);
            mIconSpinner.setVisibility(View.GONE);
            colorSpinnerTxt.setVisibility(View.GONE);
            iconSpinnerTxt.setVisibility(View.GONE);
        }
        Utils.setTypeface(getActivity(), title, colorSpinnerTxt, iconSpinnerTxt, btnNo, btnYes);

        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);
        btnNo.setText(getString(R.string.cancel));
        btnYes.setText(getString(R.string.ok));
        title.setText(title_);
        txt.setText(account.getName());

        // Removes the platform title bar before the content view is attached so only the layout's
        // own title shows.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txt, InputMethodManager.SHOW_IMPLICIT);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawableResource(R.drawable.white_box_rounded_shape);

        DisplayMetrics metrics = new DisplayMetrics();

        dialogWindow.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Same sizing as the message dialog; for example, 80 percent of a 720 px wide display
        // gives a width of 576 px.
        float width = (float) getResources().getInteger(R.integer.dialog_size_percent) / 100;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialogWindow.getAttributes());
        layoutParams.width = (int) (metrics.widthPixels * width);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(layoutParams);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ColorPos", colorPos);
        outState.putInt("IconPos", iconPos);
        // Account is stored with putSerializable and cast back in onCreate, so it must stay
        // Serializable.
        outState.putSerializable("Account", account);
        outState.putString("Title", title_);
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setTitle(String t) {
        title_ = t;
    }

    @Override
    public void onClick(View v) {
        if (v == btnYes) {
            String value = txt.getText().toString();
            // With an empty name the button does nothing and the dialog stays open.
            if (TextUtils.isEmpty(value)) return;
            if (account == null) {
                account = new Account();
            }
            account.setName(value);
            // Both positions come from spinner positions or the searches in onCreate, so they stay
            // within the arrays.
            account.setColor(colors[colorPos]);
            account.setIconName(icons[iconPos]);

            // On first creation this is the object given to setAccount, changed in place; the
            // listener runs before the dialog dismisses itself.
            if (onAccountSetListener != null) {
                onAccountSetListener.onAccountSet(account);
            }
            dismiss();
        } else if (v == btnNo) {
            dismiss();
        }
    }

    /**
     * Implements SpinnerAdapter directly over a fixed string array; type 0 renders each entry as a
     * color swatch and type 1 as an icon. Observer registration does nothing because the items
     * never change.
     */
    static class AccountSpinnerAdapter implements SpinnerAdapter {

        LayoutInflater mInflater;
        String[] items;
        Context context;
        int type; // 0 -> color , 1 -> icon

        public AccountSpinnerAdapter(Context c, String[] items, int type) {
            context = c;
            this.items = items;
            this.type = type;
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        /**
         * Shared by getView and getDropDownView so the closed spinner and its dropdown render
         * items the same way.
         */
        private View getCustomView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            View v;
            if (convertView == null) {
                holder = new ItemHolder();
                v = mInflater.inflate(R.layout.title_spinner_item, parent, false);

                holder.img = (ImageView) v.findViewById(R.id.img);

                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ItemHolder) v.getTag();
            }

            if (type == 1) { // icon
                holder.img.setBackgroundColor(context.getResources().getColor(R.color.black));
                // Resolves the icon name to a drawable id in the app's package on every bind;
                // getIdentifier returns 0 when no such drawable exists.
                int id = context.getResources().getIdentifier(items[position], "drawable", context.getPackageName());
                holder.img.setImageResource(id);
            } else {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // so every entry in the colors array must be a valid color string.
                holder.img.setBackgroundColor(Color.parseColor(items[position]));
            }

            return v;
        }

        class ItemHolder {
            ImageView img;
        }
    }
}
