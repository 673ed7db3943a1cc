/*
 * Edits either a new Reminder or one passed in, saves it through ORMReminder and closes the
 * activity on success. The reminder is kept across recreation in saved state. The date dialog
 * writes straight into it, while the title and description are read from their fields only on
 * Save. Saving a reminder dated now or later makes sure the shared daily alarm is scheduled.
 * Stored reminders also get a delete menu that asks for confirmation first.
 */
package ir.pritevel.khaneyema.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ir.pritevel.khaneyema.AlarmController;
import ir.pritevel.khaneyema.PersianCalendar;
import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.Utils;
import ir.pritevel.khaneyema.database.ORMReminder;
import ir.pritevel.khaneyema.model.Reminder;

public class NewReminderFragment extends Fragment implements View.OnClickListener {

    /**
     * Reminder being edited. An id above zero marks a stored reminder, and that decides whether
     * the fields are filled, whether the delete menu appears, and whether Save updates or inserts.
     */
    Reminder mReminder;

    // Views
    EditText mTitleText,
            mDescriptionText,
            mDateText,
            mDateTypeText;

    /**
     * Passes the reminder as a Serializable argument under the key onCreate reads; passing null
     * starts a blank reminder.
     */
    public static NewReminderFragment newInstance(Reminder reminder) {
        NewReminderFragment f = new NewReminderFragment();
        Bundle args = new Bundle();
        args.putSerializable("Reminder", reminder);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments or a null reminder start a blank reminder. Only a passed-in reminder
        // gets the delete menu. Saved state comes first, so a date picked before a recreation
        // survives.
        if (savedInstanceState != null)
            mReminder = (Reminder) savedInstanceState.getSerializable("Reminder");
        else if (getArguments() != null)
            mReminder = (Reminder) getArguments().getSerializable("Reminder");

        if (mReminder == null)
            mReminder = new Reminder();
        else
            setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_reminder, container, false);

        mTitleText = (EditText) view.findViewById(R.id.title);
        mDescriptionText = (EditText) view.findViewById(R.id.description);
        mDateText = (EditText) view.findViewById(R.id.reminder_date);
        mDateTypeText = (EditText) view.findViewById(R.id.reminder_date_type);
        Button action = (Button) view.findViewById(R.id.action);
        mDateText.setOnClickListener(this);
        mDateTypeText.setOnClickListener(this);
        action.setOnClickListener(this);

        Utils.setTypeface(getActivity(), mTitleText, mDescriptionText, mDateText, mDateTypeText, action);

        // Only a stored reminder is copied into the fields. Its date is formatted without a null
        // check, so a stored reminder is expected to carry a date.
        if (mReminder.id > 0) {
            mTitleText.setText(mReminder.title);
            mDescriptionText.setText(mReminder.description);
            mDateText.setText(mReminder.date.toLongString(getContext()));
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only a stored reminder can be deleted, so new reminders get no menu items.
        if (mReminder.id > 0)
            inflater.inflate(R.menu.menu_new_reminder, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_delete) {
            MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.setMode(MessageDialogFragment.MODE_CONFIRM);
            dialog.setTitle(getString(R.string.delete));
            dialog.setText(getString(R.string.delete_item_confirm));
            dialog.setOnButtonsClickListener(new MessageDialogFragment.OnButtonsClickListener() {
                @Override
                public void onYesButtonClick() {
                    // The activity closes only when at least one row is deleted; otherwise the
                    // form stays open.
                    ORMReminder orm = new ORMReminder(getActivity(), null, mReminder);
                    if (orm.delete() > 0) {
                        getActivity().finish();
                    }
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("Reminder", mReminder);
    }

    @Override
    public void onClick(View v) {
        // Dispatch goes by view id. The date picker updates the reminder and the field text
        // together, so Save reads the date from the reminder without parsing the field.
        switch (v.getId()) {
            case R.id.reminder_date:
                DateDialogFragment d1 = new DateDialogFragment();
                d1.setDate(mReminder.date);
                d1.setOnDateSetListener(new DateDialogFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(PersianCalendar date) {
                        mReminder.date = date;
                        mDateText.setText(date.toLongString(getActivity()));
                    }
                });
                d1.show(getActivity().getSupportFragmentManager(), "DateDialog");
                break;

            case R.id.action:
                // Title and date are required, and a failed check shows a toast and returns before
                // anything is written; the description may be empty.
                if (TextUtils.isEmpty(mTitleText.getText())) {
                    Toast.makeText(getActivity(), R.string.enter_reminder_title, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mReminder.date == null) {
                    Toast.makeText(getActivity(), R.string.enter_reminder_date, Toast.LENGTH_SHORT).show();
                    return;
                }

                mReminder.title = mTitleText.getText().toString();
                mReminder.description = mDescriptionText.getText().toString();
                ORMReminder orm = new ORMReminder(getContext(), null, mReminder);
                long num;
                // Stored reminders are updated and new ones inserted. A result of zero or less
                // leaves the form open with no message.
                if (mReminder.id > 0)
                    num = orm.update();
                else
                    num = orm.insert();
                if (num > 0) {
                    // Reminders dated before now skip scheduling. Every reminder uses the same
                    // request code, so the daily alarm is scheduled only when none is already
                    // active under that code, not once per reminder.
                    if (mReminder.date.compareTo(PersianCalendar.getNow()) >= 0) {
                        int id = AlarmController.CUSTOM_REMINDER_REQUEST_CODE;
                        if (!AlarmController.isAlarmActive(getContext(), id)) {
                            AlarmController.scheduleAlarm(getContext(), id, AlarmController.INTERVAL_DAY, 20, 0);
                        }
                    }
                    getActivity().finish();
                }
                break;
        }
    }
}
