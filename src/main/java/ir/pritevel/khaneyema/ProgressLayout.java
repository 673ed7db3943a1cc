/*
 * Status overlay that stacks a centered indeterminate spinner and a centered message-and-button
 * column in one RelativeLayout, and every constructor builds these views in code. setStatus
 * chooses which of them shows, or hides the whole overlay, and records whether loading is in
 * progress. The message text, the typeface and the button's caption and action can be changed
 * afterwards.
 */
package ir.pritevel.khaneyema;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ProgressLayout extends RelativeLayout {

    ProgressBar progressBar;
    TextView emptyText;
    Button retryButton;
    boolean isLoading;

    public ProgressLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public ProgressLayout(Context context) {
        super(context);

        initViews(context);
    }

    /**
     * Sizes are given in dp and converted to pixels for the current screen density, so the 40 dp
     * spinner and 8 dp margins keep their physical size on different screens.
     */
    private void initViews(Context context)
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int progressSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
        int margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics);

        progressBar = new ProgressBar(context);
        // The spinner and errorLayout are both centered in the parent, so they overlap; setStatus
        // keeps only one of them visible.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(progressSize, progressSize);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(layoutParams);
        progressBar.setIndeterminate(true);
        addView(progressBar);

        LinearLayout errorLayout = new LinearLayout(context);
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        errorLayout.setLayoutParams(layoutParams);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(errorLayout);

        emptyText = new TextView(context);
        LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParam.setMargins(margin,margin,margin,margin);
        emptyText.setLayoutParams(linearParam);
        emptyText.setText("No Item");
        errorLayout.addView(emptyText);

        retryButton = new Button(context);
        linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        retryButton.setLayoutParams(linearParam);
        retryButton.setText("Retry");
        // Placeholder action that only shows a toast; setRetryButton replaces it.
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ProgressLayout.this.getContext(), "Retrying", Toast.LENGTH_SHORT).show();
            }
        });
        errorLayout.addView(retryButton);
    }


    public void setStatus(int status)
    {
        // Codes: 0 shows the loading spinner, -1 shows the message with the retry button, 1 hides
        // the overlay, and 2 shows the message without the button while isLoading stays true. Any
        // other value changes nothing.
        switch (status)
        {
            case 0:
                isLoading = true;
                setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                break;
            case -1:
                isLoading = false;
                setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                isLoading = false;
                // Only the container is hidden here. The children keep the visibility set by the
                // previous status until another code changes it.
                setVisibility(View.GONE);
                break;
            case 2:
                isLoading = true;
                setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
            break;
        }
    }
    public void setStatus(int status, String message)
    {
        // The text is set after the status, and it remains for later calls that pass no message.
        setStatus(status);
        emptyText.setText(message);
    }

    public void setTypeface(Typeface typeface)
    {
        retryButton.setTypeface(typeface);
        emptyText.setTypeface(typeface);
    }

    /**
     * Replaces both the caption and the click action that initViews set.
     */
    public void setRetryButton(String caption, OnClickListener clickListener)
    {
        retryButton.setText(caption);
        retryButton.setOnClickListener(clickListener);
    }
}
