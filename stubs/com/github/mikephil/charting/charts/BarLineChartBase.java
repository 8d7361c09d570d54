// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), which no package
// registry serves: only the members this app calls, written for it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A chart with an x axis and a value axis on each side. It can be zoomed along x with two
 * fingers and, while zoomed, dragged sideways.
 */
public abstract class BarLineChartBase extends View {
    protected final XAxis xAxis = new XAxis();
    protected final YAxis axisLeft = new YAxis();
    protected final YAxis axisRight = new YAxis();
    /**
     * A new Description here is empty, so no text is drawn until one is set, unlike
     * MPAndroidChart, whose charts show a default description label.
     */
    private final Description description = new Description();
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final XAxisRenderer rendererXAxis = new XAxisRenderer(viewPortHandler);
    protected final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float density;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaling;
    private OnChartGestureListener gestureListener;
    private boolean dragEnabled = true;
    private ChartGesture lastGesture = ChartGesture.NONE;
    private MotionEvent currentEvent;
    // 1 shows the whole x range; pan is how far the zoomed bars are moved left, in pixels
    private float zoom = 1f;
    private float pan = 0f;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextSize(10f * density);
        gestures = new GestureDetector(context, new Gestures());
        scaling = new ScaleGestureDetector(context, new Scaling());
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public XAxisRenderer getRendererXAxis() {
        return rendererXAxis;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        this.gestureListener = listener;
    }

    public boolean isFullyZoomedOut() {
        return zoom <= 1f;
    }

    /**
     * Undoes any zoom and drag.
     */
    public void fitScreen() {
        zoom = 1f;
        pan = 0f;
        invalidate();
    }

    protected RectF content() {
        return viewPortHandler.getContentRect();
    }

    protected float toPixelX(float x) {
        RectF content = content();
        float range = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        return content.left + (x - xAxis.getAxisMinimum()) / range * content.width() * zoom - pan;
    }

    protected float toPixelY(float y) {
        RectF content = content();
        float range = axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum();
        return content.bottom - (y - axisLeft.getAxisMinimum()) / range * content.height();
    }

    // The bars get what is left after the labels of the axes.
    private void layoutContent() {
        float text = labelPaint.getTextSize();
        float gap = 4f * density;
        float left = getPaddingLeft();
        if (axisLeft.isDrawLabelsEnabled()) {
            left += labelPaint.measureText(axisLeft.getLongestLabel()) + gap;
        }
        float right = getWidth() - getPaddingRight();
        if (axisRight.isDrawLabelsEnabled()) {
            right -= labelPaint.measureText(axisRight.getLongestLabel()) + gap;
        }
        boolean labelsOnTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float top = getPaddingTop() + text + (labelsOnTop ? text + gap : 0);
        float bottom = getHeight() - getPaddingBottom() - (labelsOnTop ? 0 : text + gap);
        content().set(left, top, Math.max(left, right), Math.max(top, bottom));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutContent();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layoutContent();
        RectF content = content();
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }
        drawValueLabels(canvas, axisLeft, content.left - 4f * density, Paint.Align.RIGHT);
        drawValueLabels(canvas, axisRight, content.right + 4f * density, Paint.Align.LEFT);
        canvas.save();
        canvas.clipRect(content.left, 0, content.right, getHeight());
        drawData(canvas);
        drawXLabels(canvas);
        canvas.restore();
        // Only this line under the bars is drawn, while MPAndroidChart also draws grid lines for
        // both axes by default.
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, labelPaint);
        if (description.getText() != null && !description.getText().isEmpty()) {
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom(), labelPaint);
        }
    }

    private void drawValueLabels(Canvas canvas, YAxis axis, float x, Paint.Align align) {
        if (!axis.isDrawLabelsEnabled()) {
            return;
        }
        labelPaint.setTextAlign(align);
        // Five labels are placed at even quarters of the range, where MPAndroidChart picks rounded
        // steps for about six labels.
        for (int i = 0; i <= 4; i++) {
            float value = axis.getAxisMinimum() + (axis.getAxisMaximum() - axis.getAxisMinimum()) * i / 4;
            canvas.drawText(axis.getFormattedLabel(value), x, toPixelY(value) + labelPaint.getTextSize() / 3, labelPaint);
        }
    }

    // One label per whole step; the step grows while the labels would overlap.
    private void drawXLabels(Canvas canvas) {
        if (!xAxis.isDrawLabelsEnabled()) {
            return;
        }
        float step = xAxis.getGranularity() > 0 ? xAxis.getGranularity() : 1f;
        float widest = labelPaint.measureText(xAxis.getLongestLabel()) + 4f * density;
        float range = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        while (toPixelX(step) - toPixelX(0) < widest && step < range) {
            step *= 2;
        }
        RectF content = content();
        float y = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? content.top - 4f * density
                : content.bottom + labelPaint.getTextSize() + 2f * density;
        labelPaint.setTextAlign(Paint.Align.CENTER);
        for (float x = (float) Math.ceil(xAxis.getAxisMinimum() / step) * step; x <= xAxis.getAxisMaximum(); x += step) {
            canvas.drawText(xAxis.getFormattedLabel(x), toPixelX(x), y, labelPaint);
        }
    }

    protected abstract void drawData(Canvas canvas);

    /**
     * A tap at a point of the view.
     */
    protected abstract void onTapped(float x, float y);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        currentEvent = event;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastGesture = ChartGesture.NONE;
            if (gestureListener != null) {
                gestureListener.onChartGestureStart(event, lastGesture);
            }
        }
        scaling.onTouchEvent(event);
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && gestureListener != null) {
            gestureListener.onChartGestureEnd(event, lastGesture);
        }
        return true;
    }

    private void setPan(float value) {
        pan = Math.max(0f, Math.min(value, content().width() * (zoom - 1f)));
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            lastGesture = ChartGesture.SINGLE_TAP;
            if (gestureListener != null) {
                gestureListener.onChartSingleTapped(e);
            }
            onTapped(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap only reports the gesture here, while MPAndroidChart zooms in on a
            // double tap by default.
            lastGesture = ChartGesture.DOUBLE_TAP;
            if (gestureListener != null) {
                gestureListener.onChartDoubleTapped(e);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            lastGesture = ChartGesture.LONG_PRESS;
            if (gestureListener != null) {
                gestureListener.onChartLongPressed(e);
            }
        }

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
            lastGesture = ChartGesture.FLING;
            if (gestureListener != null) {
                gestureListener.onChartFling(downEvent, moveEvent, velocityX, velocityY);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
            if (!dragEnabled || scaling.isInProgress()) {
                return false;
            }
            lastGesture = ChartGesture.DRAG;
            // The chart stops where the finger is lifted, while MPAndroidChart by default keeps it
            // sliding after a quick drag.
            setPan(pan + distanceX);
            if (gestureListener != null) {
                gestureListener.onChartTranslate(moveEvent, -distanceX, -distanceY);
            }
            invalidate();
            return true;
        }
    }

    private class Scaling extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            // Only x is zoomed, and never past 20 times, while MPAndroidChart also zooms y by
            // default and sets no such limit.
            float next = Math.max(1f, Math.min(zoom * factor, 20f));
            // the point under the fingers stays where it is
            float focus = detector.getFocusX() - content().left;
            float oldZoom = zoom;
            zoom = next;
            setPan((pan + focus) * next / oldZoom - focus);
            lastGesture = ChartGesture.X_ZOOM;
            if (gestureListener != null) {
                gestureListener.onChartScale(currentEvent, factor, 1f);
            }
            invalidate();
            return true;
        }
    }
}
