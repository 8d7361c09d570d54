package com.service.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Section caption of a detail screen: bold text over a thin rule in the caption's own colour.
 * The screens only show or hide it together with the section below.
 */
public class ViewCaption extends AppCompatTextView {
    private final Paint rulePaint = new Paint();
    private final float ruleHeight;

    public ViewCaption(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getTypeface(), Typeface.BOLD);
        ruleHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                getPaddingBottom() + Math.round(ruleHeight * 3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rulePaint.setColor(getCurrentTextColor());
        canvas.drawRect(0, getHeight() - ruleHeight, getWidth(), getHeight(), rulePaint);
    }
}
