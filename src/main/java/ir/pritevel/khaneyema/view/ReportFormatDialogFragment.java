/*
 * Shows a dialog asking for a report format through two image buttons, PDF and XLS, reports the
 * choice to an optional listener as 0 or 1, then closes. Callers set the title and cancel flags
 * before showing. onCreateView applies them, and onActivityCreated then sizes the window to a
 * percentage of the screen width. Only the title is saved and restored across recreation.
 */
package ir.pritevel.khaneyema.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.Utils;

public class ReportFormatDialogFragment extends DialogFragment implements View.OnClickListener {

    TextView msg;

    TextView title;

    ImageView btnPDF;
    ImageView btnXLS;
    /**
     * May be null; a click still dismisses the dialog without reporting anything.
     */
    public OnButtonsClickListener onButtonsClickListener = null;

    String mTitle;
    /**
     * Both cancel flags are applied in onCreateView, so setCancelableOnTouchOutside takes effect
     * only if called before the view is created.
     */
    boolean isCancelableOnTouchOutside = true;
    boolean isCancelable = true;

    public void setOnButtonsClickListener(OnButtonsClickListener listener) {
        onButtonsClickListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Restores a title set before the dialog was recreated; the cancel flags and listener are
        // not in the bundle.
        if (savedInstanceState != null) {
            this.mTitle = savedInstanceState.getString("mTitle");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_report_format,
                container, false);

        title = (TextView) view.findViewById(R.id.title);

        btnPDF = (ImageView) view.findViewById(R.id.pdf);
        btnXLS = (ImageView) view.findViewById(R.id.xls);

        btnPDF.setOnClickListener(this);
        btnXLS.setOnClickListener(this);

        // A null title hides the title view instead of leaving an empty line.
        if (mTitle == null) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(mTitle);
        }

        Utils.setTypeface(getActivity(), title);

        // Window features must be requested before content is set on the dialog, which
        // DialogFragment does after this view is returned.
        getDialog().getWindow().requestFeature(
                Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(isCancelableOnTouchOutside);
        getDialog().setCancelable(isCancelable);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int percent = getResources().getInteger(R.integer.dialog_size_percent);
        // Converts the resource percentage to a fraction. For example, 85 on a 1080-pixel-wide
        // display gives 1080 × 0.85 = 918 pixels after the int cast.
        float divide = (float) percent / 100;
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.drawable.white_box_rounded_shape);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the window's current attributes so only width and height change.
        lp.copyFrom(window.getAttributes());

        lp.width = (int) (displayMetrics.widthPixels * divide);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setCancelableOnTouchOutside(boolean cancelable) {
        this.isCancelableOnTouchOutside = cancelable;
    }

    /**
     * Also passes the flag to super, because DialogFragment applies its own flag to the dialog
     * again in onActivityCreated.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        this.isCancelable = cancelable;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pdf:
                if (onButtonsClickListener != null) {
                    // 0 stands for PDF and 1 for XLS; the listener gets this number, not the view.
                    onButtonsClickListener.onItemClick(0);
                }
                this.dismiss();
                break;

            case R.id.xls:
                if (onButtonsClickListener != null) {
                    onButtonsClickListener.onItemClick(1);
                }
                this.dismiss();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate under the same key.
        outState.putString("mTitle", mTitle);
    }

    public interface OnButtonsClickListener {

        void onItemClick(int choice);
    }

}
