// Stand-in for HoloGraphLibrary's BarGraph (that library is not on Maven Central), written for this
// build from the app's calls: draws its bars scaled to the largest one, each with its value above
// and its name below, and reports which bar a touch hits.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class BarGraph extends View {

    public interface OnBarClickedListener {
        void onClick(int index);
    }

    private ArrayList<Bar> bars = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedIndex = -1;
    private OnBarClickedListener listener;

    public BarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
    }

    public void setBars(ArrayList<Bar> bars) {
        this.bars = bars;
        selectedIndex = -1;
        invalidate();
    }

    public void setOnBarClickedListener(OnBarClickedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bars.isEmpty()) return;
        float max = 0;
        for (Bar bar : bars) max = Math.max(max, bar.value);

        // Each bar takes an equal slot; a text line is kept free above and below for the labels.
        float line = paint.getTextSize() * 1.5f;
        float slot = (float) getWidth() / bars.size();
        float bottom = getHeight() - line;
        float height = bottom - line;
        for (int i = 0; i < bars.size(); i++) {
            Bar bar = bars.get(i);
            float left = i * slot + slot / 5, right = (i + 1) * slot - slot / 5;
            float top = max > 0 ? bottom - height * bar.value / max : bottom;
            paint.setColor(i == selectedIndex ? bar.selectedColor : bar.color);
            canvas.drawRect(left, top, right, bottom, paint);

            paint.setColor(bar.labelColor);
            float center = (left + right) / 2;
            if (bar.valueString != null) canvas.drawText(bar.valueString, center, top - line / 3, paint);
            if (bar.name != null) canvas.drawText(bar.name, center, getHeight() - line / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bars.isEmpty()) return false;
        int index = Math.min(bars.size() - 1, Math.max(0, (int) (event.getX() * bars.size() / getWidth())));
        // The touched bar shows its selected colour until the next touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            selectedIndex = index;
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (listener != null) listener.onClick(index);
        }
        return true;
    }
}
