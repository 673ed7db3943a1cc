/*
 * Shows a dialog that sets, changes or removes the password stored in the SettingHelper.PASS
 * setting. The caller picks the mode with setAction before showing it. onCreateView uses that mode
 * to choose the title and hide the fields that mode does not need. onClick checks the entries in a
 * fixed order, shows a toast for the first problem found and keeps the dialog open until a save or
 * removal succeeds. The mode survives re-creation through the "Action" saved-state key.
 * onActivityCreated sizes the window to a percentage of the screen width.
 */
package ir.pritevel.khaneyema.view;

import android.content.Context;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.SettingHelper;
import ir.pritevel.khaneyema.Utils;

public class PasswordDialogFragment extends DialogFragment implements
		View.OnClickListener {

	public final static int INPUT_TYPE_TEXT = 0, INPUT_TYPE_NUMBER = 1,
			INPUT_TYPE_EMAIL = 2, INPUT_TYPE_PASSWORD = 3;

	/**
	 * Mode: 0 sets a new password, 1 changes it, -1 removes it; any other value keeps all three
	 * fields visible and leaves the title to setTitle.
	 */
	int action;

	TextView title;

	EditText txt1, txt2, txt3;

	TextView btnYes, btnNo;
	
	String customYesButtonText, customNoButtonText, titleText;
	
	boolean multiLine;

	int inputType = INPUT_TYPE_PASSWORD;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The system re-creates the fragment without calling setAction again, so the mode must
			// come back from the bundle written in onSaveInstanceState.
			action = savedInstanceState.getInt("Action");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.change_pass_dialog_fragment,
				container, false);

		title = (TextView) v.findViewById(R.id.title);
		txt1 = (EditText) v.findViewById(R.id.text1);
		txt2 = (EditText) v.findViewById(R.id.text2);
		txt3 = (EditText) v.findViewById(R.id.text3);
		btnYes = (TextView) v.findViewById(R.id.yes_button);
		btnNo = (TextView) v.findViewById(R.id.no_button);

		btnYes.setOnClickListener(this);
		btnNo.setOnClickListener(this);

		// Typeface
		Utils.setTypeface(getActivity(), title, txt1, txt2, txt3, btnYes, btnNo);

		// 0: set new password, 1: change password, -1: remove password
		if (action == 0) {
			titleText = getString(R.string.new_password);
			// There is no current password yet, so txt1 is hidden and only txt2 (new) and txt3
			// (confirm) are used.
			txt1.setVisibility(View.GONE);
		} else if (action == 1) {
			titleText = getString(R.string.change_password);
		} else if (action == -1) {
			titleText = getString(R.string.delete_password);
			// Removal needs only the current password in txt1.
			txt2.setVisibility(View.GONE);
			txt3.setVisibility(View.GONE);
		}

		// For the three known modes, the title set above replaces any text given through setTitle;
		// it stays null, and is hidden, only when neither sets it.
		if (titleText == null) {
			title.setVisibility(View.GONE);
		} else {
			title.setText(titleText);
			title.setVisibility(View.VISIBLE);
		}

		if (customYesButtonText == null)
			btnYes.setText(getActivity().getResources()
					.getString(R.string.ok));
		else
			btnYes.setText(customYesButtonText);

		if (customNoButtonText == null)
			btnNo.setText(getActivity()
					.getResources().getString(R.string.cancel));
		else
			btnNo.setText(customNoButtonText);

		// Must run before the dialog's content view is set, which DialogFragment does after
		// onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(txt1, InputMethodManager.SHOW_IMPLICIT);

		return v;
	}

	// So dialog width can be set by percent technique
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Background
		getDialog().getWindow().setBackgroundDrawableResource(
				R.drawable.white_box_rounded_shape);

		// Size
		float size = getResources().getInteger(R.integer.dialog_size_percent) / 100f;

		// Get screen width 
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getDialog().getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		
		// Set dialog layout
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// copyFrom keeps the window's existing attributes, such as gravity, so that only width and
		// height change.
		params.copyFrom(getDialog().getWindow().getAttributes());
		// For example, a dialog_size_percent of 90 on a 1080 px wide screen gives size 0.9 and a
		// width of 972 px.
		params.width = (int) (displayMetrics.widthPixels * size);
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getDialog().getWindow().setAttributes(params);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Action", action);
	}

	public void setTitle(String title) {
		this.titleText = title;
	}

	public void setInputType(int type) {
		inputType = type;
	}

	public void setAction(int action) {
		this.action = action;
	}

	@Override
	public void onClick(View v) {
		if (v == btnYes) {
			String currentPass = txt1.getText().toString();
			String pass = txt2.getText().toString();
			String confirmPass = txt3.getText().toString();

			// Removal: an empty entry asks for the current password, a wrong one shows an error,
			// and only a match deletes the setting.
			if (action == -1) {
				if (TextUtils.isEmpty(currentPass)) {
					Toast.makeText(getActivity(),
							R.string.enter_current_password, Toast.LENGTH_SHORT)
							.show();
				} else if (!currentPass
						.equals(SettingHelper.getString(getActivity(),
								SettingHelper.PASS, null))) {
					Toast.makeText(getActivity(), R.string.wrong_password,
							Toast.LENGTH_SHORT).show();
				} else {
					SettingHelper.remove(getActivity(), SettingHelper.PASS);
					Toast.makeText(getActivity(), R.string.password_removed,
							Toast.LENGTH_SHORT).show();
					dismiss();
				}
			} else {

				// Checks run in this order: current password empty (change mode only), new empty,
				// confirm empty, current wrong (change mode only), new and confirm differ; the
				// first one that fails stops the rest.
				if (action == 1 && TextUtils.isEmpty(currentPass)) {
					Toast.makeText(getActivity(),
							R.string.enter_current_password, Toast.LENGTH_SHORT)
							.show();
				} else if (TextUtils.isEmpty(pass)) {
					Toast.makeText(getActivity(), R.string.enter_password,
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(confirmPass)) {
					Toast.makeText(getActivity(), R.string.enter_confirm_password,
							Toast.LENGTH_SHORT).show();
				} else if (action == 1
						&& !currentPass.equals(SettingHelper.getString(
								getActivity(), SettingHelper.PASS, null))) {
					Toast.makeText(getActivity(), R.string.wrong_password,
							Toast.LENGTH_SHORT).show();
				} else if (!pass.equals(confirmPass)) {
					Toast.makeText(getActivity(), R.string.passwords_not_match,
							Toast.LENGTH_SHORT).show();
				} else {
					// Save new password
					SettingHelper.putString(getActivity(), SettingHelper.PASS,
							confirmPass);
	
					if (action == 1) {
						Toast.makeText(getActivity(),
								R.string.password_changed, Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(getActivity(), R.string.password_saved,
								Toast.LENGTH_SHORT).show();
					}
	
					dismiss();
				}
			}
		} else if (v == btnNo) {
			dismiss();
		}
	}
	
}
