// Stand-in for HoloGraphLibrary's PieGraph (that library is not on Maven Central), written for this
// build from the app's calls: draws its slices as a ring and reports which slice a touch hits.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class PieGraph extends View {

    public interface OnSliceClickedListener {
        // index is -1 when the touch hit no slice.
        void onClick(int index);
    }

    private final ArrayList<PieSlice> slices = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF oval = new RectF();
    // The hole's radius in 255ths of the pie's radius.
    private int innerCircleRatio;
    private int selectedIndex = -1;
    private OnSliceClickedListener listener;

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSlice(PieSlice slice) {
        slices.add(slice);
        invalidate();
    }

    public PieSlice getSlice(int index) {
        return slices.get(index);
    }

    public void removeSlices() {
        slices.clear();
        selectedIndex = -1;
        invalidate();
    }

    public void setInnerCircleRatio(int ratio) {
        innerCircleRatio = ratio;
        invalidate();
    }

    // The same padding on every side.
    public void setPadding(int padding) {
        setPadding(padding, padding, padding, padding);
    }

    public void setOnSliceClickedListener(OnSliceClickedListener listener) {
        this.listener = listener;
    }

    private float total() {
        float total = 0;
        for (PieSlice slice : slices) total += slice.value;
        return total;
    }

    private float radius() {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.min(width, height) / 2;
    }

    private float centerX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = total();
        if (total <= 0) return;
        float radius = radius();
        float inner = radius * innerCircleRatio / 255f;
        float cx = centerX(), cy = centerY();

        // Slices go clockwise from the top, each sweeping its share of 360 degrees.
        float start = -90;
        for (int i = 0; i < slices.size(); i++) {
            PieSlice slice = slices.get(i);
            float sweep = slice.value * 360 / total;
            // arcTo takes its sweep mod 360, so a lone slice stops just short of a full turn.
            float arc = Math.min(sweep, 359.9f);
            path.reset();
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            path.arcTo(oval, start, arc);
            oval.set(cx - inner, cy - inner, cx + inner, cy + inner);
            path.arcTo(oval, start + arc, -arc);
            path.close();
            paint.setColor(i == selectedIndex ? slice.selectedColor : slice.color);
            canvas.drawPath(path, paint);
            start += sweep;
        }
    }

    // The slice under (x, y), or -1 for the hole, the outside or an empty pie.
    private int sliceAt(float x, float y) {
        float total = total();
        float radius = radius();
        double distance = Math.hypot(x - centerX(), y - centerY());
        if (total <= 0 || distance > radius || distance < radius * innerCircleRatio / 255f) return -1;

        // Degrees clockwise from the top, as onDraw lays the slices out.
        double angle = (Math.toDegrees(Math.atan2(y - centerY(), x - centerX())) + 90 + 360) % 360;
        float end = 0;
        for (int i = 0; i < slices.size(); i++) {
            end += slices.get(i).value * 360 / total;
            if (angle < end) return i;
        }
        return slices.size() - 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touched slice shows its selected colour until the next touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            selectedIndex = sliceAt(event.getX(), event.getY());
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (listener != null) listener.onClick(sliceAt(event.getX(), event.getY()));
        }
        return true;
    }
}
