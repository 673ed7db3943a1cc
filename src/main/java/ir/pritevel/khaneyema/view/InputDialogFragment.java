/*
 * Shows a one-field input dialog configured by setters before it is shown: title, initial text,
 * hint, one of four input kinds, multi-line mode and button labels. onCreateView turns those
 * fields into the EditText's input type and the view texts, and onActivityCreated sizes the
 * window. onClick checks the entered value before passing it to OnButtonsClickListener and
 * dismissing. Only the title and hint go into the saved state; the other settings and the listener
 * live in fields alone.
 */
package ir.pritevel.khaneyema.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.Utils;

public class InputDialogFragment extends DialogFragment implements View.OnClickListener {

    public OnButtonsClickListener onButtonsClickListener = null;

    /**
     * Dialog-level codes for setInputType, which onCreateView maps to Android InputType flags.
     */
    public static final int INPUT_TYPE_TEXT = 0, INPUT_TYPE_NUMBER = 1, INPUT_TYPE_EMAIL = 2, INPUT_TYPE_PASSWORD = 3;

    EditText txt;
    TextView btnYes, btnNo;
    TextView title;
    String titleText, text, hintText;
    String customYesButtonText, customNoButtonText;
    int inputType = INPUT_TYPE_TEXT;
    boolean multiLine;


    public void setOnButtonsClickListener(OnButtonsClickListener listener) {
        onButtonsClickListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the title and hint come back from the bundle; the other fields keep their initial
        // values in a recreated instance.
        if (savedInstanceState != null) {
            titleText = savedInstanceState.getString("TitleText");
            hintText = savedInstanceState.getString("HintText");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.input_dialog_fragment, container, false);

        title = (TextView) v.findViewById(R.id.title);
        txt = (EditText) v.findViewById(R.id.text);
        btnYes = (TextView) v.findViewById(R.id.yes_button);
        btnNo = (TextView) v.findViewById(R.id.no_button);

        // Example: INPUT_TYPE_EMAIL with multiLine set gives TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_EMAIL_ADDRESS | TYPE_TEXT_FLAG_MULTI_LINE. A code outside 0 to 3
        // leaves type at 0 before the multi-line flag is added.
        int type = 0;
        if (inputType == INPUT_TYPE_TEXT)
            type = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT;
        else if (inputType == INPUT_TYPE_NUMBER)
            type = InputType.TYPE_CLASS_NUMBER;
        else if (inputType == INPUT_TYPE_EMAIL)
            type = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
        else if (inputType == INPUT_TYPE_PASSWORD)
            type = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;

        if (multiLine)
            type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        txt.setInputType(type);

        Utils.setTypeface(getActivity(), title, txt, btnYes, btnNo);

        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);

        if (titleText == null)
            title.setVisibility(View.GONE);
        else {
            title.setText(titleText);
            title.setVisibility(View.VISIBLE);
        }
        // A null hint or text leaves the field blank.
        txt.setHint(hintText);
        txt.setText(text);

        // A null custom label falls back to the OK or Cancel string, so setButtonTexts can pass
        // null to keep either default.
        if (customYesButtonText == null)
            btnYes.setText(getActivity().getResources().getString(R.string.ok));
        else
            btnYes.setText(customYesButtonText);
        if (customNoButtonText == null)
            btnNo.setText(getActivity().getResources().getString(R.string.cancel));
        else
            btnNo.setText(customNoButtonText);


        // requestFeature has to come before the dialog gets its content, which DialogFragment sets
        // after onCreateView returns.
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

        // Example: with a screen 720 pixels wide and a resource value of 80, the dialog is 576
        // pixels wide and as tall as its content.
        float sizePercent = getResources().getInteger(R.integer.dialog_size_percent) / 100f;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(window.getAttributes());
        lp.width = (int)(metrics.widthPixels * sizePercent);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TitleText", titleText);
        outState.putString("HintText", hintText);
    }

    public void setTitle(String title) {
        titleText = title;
    }

    public void setText(String value) {
        text = value;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    /**
     * Expects one of the INPUT_TYPE_ constants. The value is read only in onCreateView, so a call
     * after the view exists does not change the current field.
     */
    public void setInputType(int type) {
        inputType = type;
    }

    public void setMultiLine(boolean value) {
        multiLine = value;
    }

    public void setButtonTexts(String positiveButton, String negativeButton) {
        customYesButtonText = positiveButton;
        customNoButtonText = negativeButton;
    }

    @Override
    public void onClick(View v) {
        if (v == btnYes) {
            // Empty input is ignored: the dialog stays open and the listener is not called.
            String value = txt.getText().toString();
            if (TextUtils.isEmpty(value))
                return;
            // For email input, a value that fails Utils.isEmailValid shows a toast and keeps the
            // dialog open so the user can correct it.
            if (inputType == INPUT_TYPE_EMAIL && !Utils.isEmailValid(value)) {
                Toast.makeText(getActivity(), getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                return;
            }
            if (onButtonsClickListener != null)
                onButtonsClickListener.onYesButtonClick(value);
            dismiss();
        }
        else if (v == btnNo) {
            // Cancel also notifies the listener. Closing by back key or outside tap does not pass
            // through onClick, so neither callback runs then.
            if (onButtonsClickListener != null)
                onButtonsClickListener.onNoButtonClick();
            dismiss();
        }
    }


    public interface OnButtonsClickListener {
        void onYesButtonClick(String value);
        void onNoButtonClick();
    }
}
