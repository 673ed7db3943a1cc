/*
 * Shows a dialog with year, month and day pickers for a Persian calendar date, with a title that
 * spells out the current choice. Every picker change writes into the shared date field, then
 * pushes all three fields back into the pickers and redraws the title. OK hands date to the
 * listener, if one is set, and dismisses; Cancel only dismisses. The date survives recreation
 * through the saved state.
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
import android.widget.NumberPicker;
import android.widget.TextView;

import ir.pritevel.khaneyema.PersianCalendar;
import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.Utils;

/**
 * This class shows a date dialog to pick date.
 */
public class DateDialogFragment extends DialogFragment implements View.OnClickListener
{
	TextView title, btnYes, btnNo;
	XNumberPicker yearPicker;
	XNumberPicker monthPicker;
	XNumberPicker dayPicker;
	
	/**
	 * This is the working date that the pickers edit. setDate stores the result of Clone() here,
	 * and the listener receives this same object on OK.
	 */
	PersianCalendar date;
	
	public interface OnDateSetListener
	{
	    void onDateSet(PersianCalendar date);
	}
	
	public OnDateSetListener onDateSetListener = null;

	public void setOnDateSetListener(OnDateSetListener l)
	{
		onDateSetListener = l;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A saved date wins over everything. Otherwise a date set through setDate is kept, and
		// only a still-null date falls back to now. setDate must therefore run before onCreateView
		// for the pickers to show it.
		if(savedInstanceState != null)
		{
			date = (PersianCalendar) savedInstanceState.getSerializable("Date");
		}
		else if(date == null)
		{
			date = PersianCalendar.getNow();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.date_picker_dialog, container, false);
		
		title = (TextView) view.findViewById(R.id.title);
		btnNo = (TextView) view.findViewById(R.id.btn1);
		btnYes = (TextView) view.findViewById(R.id.btn2);
		
		btnNo.setText(getString(R.string.cancel));
		btnYes.setText(getString(R.string.ok));
		
		btnYes.setOnClickListener(this);
		btnNo.setOnClickListener(this);
		
		yearPicker = (XNumberPicker) view.findViewById(R.id.year_picker);
		// The year range is fixed at 1300 to 1450, and no picker wraps at its ends.
		yearPicker.setMinValue(1300);
		yearPicker.setMaxValue(1450);
		yearPicker.setValue(date.getYear());
		yearPicker.setWrapSelectorWheel(false);
		yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				date.setYear(newVal);

				// The day's upper bound follows the length of the newly chosen month. updateValues
				// then writes date back into all three pickers, so they show whatever date now
				// holds.
				dayPicker.setMaxValue(date.getCurrentMonthLength());
				
				updateValues();
				updateTitle();
			}
		});

		monthPicker = (XNumberPicker) view.findViewById(R.id.month_picker);
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		monthPicker.setValue(date.getMonth());
		monthPicker.setWrapSelectorWheel(false);
		monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				date.setMonth(newVal);

				dayPicker.setMaxValue(date.getCurrentMonthLength());

				updateValues();
				updateTitle();
			}
		});

		dayPicker = (XNumberPicker) view.findViewById(R.id.day_picker);
		dayPicker.setMinValue(1);
		dayPicker.setMaxValue(date.getCurrentMonthLength());
		dayPicker.setValue(date.getDayOfMonth());
		dayPicker.setWrapSelectorWheel(false);
		dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				date.setDayOfMonth(newVal);
				
				updateValues();
				updateTitle();
			}
		});

		Utils.setTypeface(getActivity(), title, btnYes, btnNo);
		
		updateTitle();
		
		// This runs in onCreateView, before the dialog's content is set, which requestFeature
		// requires.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Window window = getDialog().getWindow();
		
		window.setBackgroundDrawableResource(R.drawable.white_box_rounded_shape);
		
		DisplayMetrics metrics = new DisplayMetrics();

		window.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The width is the screen width times the integer resource divided by 100. For example,
		// 1080 px at 90 gives 972 px; the height wraps its content.
		float percent = (float) getResources().getInteger(R.integer.dialog_size_percent) / 100;
		
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		
		params.copyFrom(window.getAttributes());
		params.width = (int) (metrics.widthPixels * percent);
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		window.setAttributes(params);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Read back in onCreate under the same "Date" key.
		outState.putSerializable("Date", date);
	}
	
	public void setDate(PersianCalendar date)
	{
		if(date != null)
		{
			this.date = date.Clone();
		}
	}
	
	private void updateTitle()
	{
		title.setText(date.toLongString(getActivity()));
	}
	
	private void updateValues()
	{
		dayPicker.setValue(date.getDayOfMonth());
		monthPicker.setValue(date.getMonth());
		yearPicker.setValue(date.getYear());
	}
	
	@Override
	public void onClick(View v)
	{
		if(v == btnYes)
		{
			if(onDateSetListener != null)
			{
				onDateSetListener.onDateSet(date);
			}
			
			dismiss();
		}
		else if(v == btnNo)
		{
			dismiss();
		}
	}
}
