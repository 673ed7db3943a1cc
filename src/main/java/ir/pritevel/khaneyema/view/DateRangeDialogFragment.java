/*
 * Shows a dialog for picking a date range: tapping either date field opens a DateDialogFragment
 * for that end, and the OK button hands both dates to a listener. The dates array is the shared
 * state. setDates or onCreate fill it, showDateDialog replaces one slot, and updateValues copies
 * both slots into the fields. onSaveInstanceState stores the array so a recreated dialog keeps the
 * picked range. Callers set the title, dates and listener before showing the dialog, because
 * onCreate and onCreateView read those fields.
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
import android.widget.EditText;
import android.widget.TextView;

import ir.pritevel.khaneyema.PersianCalendar;
import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.Utils;

public class DateRangeDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Receives both dates when OK is tapped; if it is left null, OK only dismisses. It is not put
     * in the saved state, so after recreation it stays null unless set again.
     */
    public OnDateRangeSetListener onDateRangeSetListener = null;

    EditText fromDateText, toDateText;
    TextView btnYes, btnNo;
    TextView title;
    String titleText;

    /**
     * Slot 0 holds the start of the range and slot 1 the end; both are non-null once onCreate has
     * run.
     */
    PersianCalendar[] dates = new PersianCalendar[2];

    public void setOnDateRangeSetListener(OnDateRangeSetListener listener) {
        onDateRangeSetListener = listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the pair saved under "Dates", which replaces whatever setDates put here
            // before recreation.
            dates = (PersianCalendar[]) savedInstanceState.getSerializable("Dates");
        }
        else {
            // Without saved state, an unset start defaults to now and an unset end to the start.
            // In that case both slots refer to the same instance until one of them is picked
            // again.
            if (dates[0] == null)
                dates[0] = PersianCalendar.getNow();
            if (dates[1] == null)
                dates[1] = dates[0];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.date_range_dialog_fragment, container, false);

        title = (TextView) v.findViewById(R.id.title);
        TextView from = (TextView) v.findViewById(R.id.from_title);
        TextView to = (TextView) v.findViewById(R.id.to_title);
        fromDateText = (EditText) v.findViewById(R.id.date1);
        toDateText = (EditText) v.findViewById(R.id.date2);
        btnYes = (TextView) v.findViewById(R.id.yes_button);
        btnNo = (TextView) v.findViewById(R.id.no_button);

        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);
        fromDateText.setOnClickListener(this);
        toDateText.setOnClickListener(this);

        Utils.setTypeface(getActivity(), title, from, to, fromDateText, toDateText, btnYes, btnNo);
        btnYes.setText(getActivity().getResources().getString(R.string.ok));
        btnNo.setText(getActivity().getResources().getString(R.string.cancel));

        // A null title hides the header row entirely instead of showing an empty line.
        if (titleText == null)
            title.setVisibility(View.GONE);
        else {
            title.setText(titleText);
            title.setVisibility(View.VISIBLE);
        }
        updateValues();

        // requestFeature must run before the dialog gets its content, which DialogFragment sets
        // after onCreateView returns, so the call belongs here and not in onActivityCreated.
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

        // Width is a percentage of the screen width. With a display 1080 pixels wide and a
        // resource value of 90, sizePercent is 0.9 and the dialog is 972 pixels wide; the height
        // follows the content.
        float sizePercent = getResources().getInteger(R.integer.dialog_size_percent) / 100f;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copying the current attributes first keeps the window's other settings, so only width
        // and height change.
        lp.copyFrom(window.getAttributes());
        lp.width = (int)(metrics.widthPixels * sizePercent);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("Dates", dates);
    }

    private void updateValues() {
        fromDateText.setText(dates[0].toLongString(getActivity()));
        toDateText.setText(dates[1].toLongString(getActivity()));
    }

    public void setTitle(String title) {
        titleText = title;
    }

    public void setDates(PersianCalendar from, PersianCalendar to) {
        // A null argument leaves that slot unchanged, so a caller may set just one end. Otherwise
        // the result of Clone() is stored instead of the caller's object.
        if (from != null)
            dates[0] = from.Clone();
        if (to != null)
            dates[1] = to.Clone();
    }

    /**
     * Opens the single-date picker seeded with the chosen slot. Its callback writes the picked
     * date into that slot and refreshes both fields, so index must be 0 or 1.
     */
    private void showDateDialog(final int index) {
        DateDialogFragment dialog = new DateDialogFragment();
        dialog.setDate(dates[index]);
        dialog.setOnDateSetListener(new DateDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(PersianCalendar date) {
                dates[index] = date;
                updateValues();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "DateDialog");
    }


    @Override
    public void onClick(View view) {
        if (view == fromDateText) {
            showDateDialog(0);
        }
        else if (view == toDateText) {
            showDateDialog(1);
        }
        else if (view == btnYes) {
            // The listener receives the live dates array itself. The dialog closes whether or not
            // a listener is set.
            if (onDateRangeSetListener != null)
                onDateRangeSetListener.onDateRangeSet(dates);
            dismiss();
        }
        else if (view == btnNo) {
            dismiss();
        }
    }


    public interface OnDateRangeSetListener {
        void onDateRangeSet(PersianCalendar[] dates);
    }
}
