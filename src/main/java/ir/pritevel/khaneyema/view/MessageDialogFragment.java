/*
 * Shows a modal dialog with an optional title, a message and one or two buttons, and reports which
 * button was pressed to a registered listener before dismissing itself. Callers configure it
 * through the setters before showing it. onCreateView then reads the stored mode, texts and cancel
 * flags to label and hide the buttons, and onActivityCreated sizes the window to a percentage of
 * the screen width. Only mode, title and message go into the saved-state bundle and are read back
 * in onCreate; the custom button texts, the cancel fields and the listener are not written to it.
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
import android.widget.TextView;

import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.Utils;

public class MessageDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * MODE_MESSAGE shows a single button labelled with the ok string, MODE_CONFIRM shows yes and
     * no, and MODE_CUSTOM uses the texts from setButtonTexts; any other value leaves the layout's
     * own button texts.
     */
    public static final int MODE_MESSAGE = 0;
    public static final int MODE_CONFIRM = 1;
    public static final int MODE_CUSTOM = 2;

    //package private
    TextView title, msg, btnYes, btnNo;
    View btnSeparator;

    String mTitle;
    String message;
    String btnYesText, btnNoText;
    public OnButtonsClickListener onButtonsClickListener = null;

    /**
     * Starts as MODE_CONFIRM, so a dialog that is never given a mode shows yes and no buttons.
     */
    int mode = MODE_CONFIRM;
    boolean isCancelableOnTouchOutside = true, isCancelable = true;

    public interface OnButtonsClickListener {
        void onYesButtonClick();
        void onNoButtonClick();
    }

    public void setOnButtonsClickListener(OnButtonsClickListener listener) {
        onButtonsClickListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is non-null only when the fragment is recreated; on first creation the fields
        // keep whatever the setters stored.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt("mode");
            mTitle = savedInstanceState.getString("mTitle");
            message = savedInstanceState.getString("message");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.message_dialog_fragment, container, false);

        title = (TextView) v.findViewById(R.id.title);
        msg = (TextView) v.findViewById(R.id.message);
        btnYes = (TextView) v.findViewById(R.id.yes_button);
        btnNo = (TextView) v.findViewById(R.id.no_button);
        btnSeparator = v.findViewById(R.id.buttons_separator);

        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);

        // In MODE_MESSAGE the no button is the only one left visible, so pressing the single OK
        // button triggers onNoButtonClick.
        if (mode == MODE_MESSAGE) {
            btnSeparator.setVisibility(View.GONE);
            btnYes.setVisibility(View.GONE);
            btnNo.setText(getActivity().getResources().getString(R.string.ok));
        } else if (mode == MODE_CONFIRM) {
            btnYes.setText(getActivity().getResources().getString(R.string.yes));
            btnNo.setText(getActivity().getResources().getString(R.string.no));
        } else if (mode == MODE_CUSTOM) {
            btnYes.setText(btnYesText);
            btnNo.setText(btnNoText);
        }

        // Only null hides the title view; an empty string keeps it visible but blank.
        if (mTitle == null) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(mTitle);
        }
        msg.setText(message);

        Utils.setTypeface(getActivity(), title, msg, btnYes, btnNo);

        // Removes the platform title bar so only the layout's own title view shows; window
        // features must be requested before content is attached, which DialogFragment does after
        // this method returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The setters store these flags, and they take effect here, on the Dialog itself.
        getDialog().setCanceledOnTouchOutside(isCancelableOnTouchOutside);
        getDialog().setCancelable(isCancelable);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after DialogFragment has attached the content view, so the window attributes set
        // here are applied to the shown dialog.
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawableResource(R.drawable.white_box_rounded_shape);

        DisplayMetrics metrics = new DisplayMetrics();

        dialogWindow.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The float cast avoids integer division to zero; for example, a percent of 90 on a 1080
        // px wide display gives 0.9 and a width of 972 px.
        float width = (float) getResources().getInteger(R.integer.dialog_size_percent) / 100;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copying the current attributes keeps gravity and flags; only width and height are
        // overridden.
        layoutParams.copyFrom(dialogWindow.getAttributes());
        layoutParams.width = (int) (metrics.widthPixels * width);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(layoutParams);

    }

    public void setTitle(String t) {
        mTitle = t;
    }

    public void setText(String s) {
        message = s;
    }

    public void setMode(int i) {
        mode = i;
    }

    public void setCancelableOnTouchOutside(boolean touchOutside) {
        isCancelableOnTouchOutside = touchOutside;
    }

    /**
     * Also passes the flag to super, because DialogFragment applies its own flag to the dialog
     * again in onActivityCreated.
     */
    @Override
    public void setCancelable(boolean b) {
        super.setCancelable(b);
        isCancelable = b;
    }

    /**
     * Switches the mode to MODE_CUSTOM, so a later setMode call overrides these texts.
     */
    public void setButtonTexts(String btnYes, String btnNo) {
        mode = MODE_CUSTOM;
        btnYesText = btnYes;
        btnNoText = btnNo;
    }

    @Override
    public void onClick(View v) {
        // The listener is optional; either button still dismisses the dialog, and the callback
        // runs before the dismissal.
        if (v == btnYes) {
            if (onButtonsClickListener != null) {
                onButtonsClickListener.onYesButtonClick();
            }
            dismiss();
        } else if (v == btnNo) {
            if (onButtonsClickListener != null) {
                onButtonsClickListener.onNoButtonClick();
            }
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putInt("mode", mode);
        outState.putString("mTitle", mTitle);
        outState.putString("message", message);
    }
}
