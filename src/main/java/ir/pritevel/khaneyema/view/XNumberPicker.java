package ir.pritevel.khaneyema.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * The number wheel of date_picker_dialog; DateDialogFragment uses NumberPicker's own members.
 */
public class XNumberPicker extends NumberPicker {

    public XNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
