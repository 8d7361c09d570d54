package com.service.common.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.widget.AppCompatEditText;

import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import com.service.reports.R;

/**
 * A date chosen in a date picker, never typed. The date may be empty: the picker then starts on
 * today and offers to clear it. Bundles hold it under the Year/Month/Day keys, with a suffix for
 * a second date on the same screen.
 */
public class EditTextDate extends AppCompatEditText implements View.OnClickListener {
    private CommonUtils.DateValue date = new CommonUtils.DateValue();
    private AppUtils.ViewCallback changedListener;

    public EditTextDate(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setCursorVisible(false);
        setOnClickListener(this);
    }

    public CommonUtils.DateValue getDate() {
        return date.copy();
    }

    public void setDate(Bundle bundle) {
        setValue(new CommonUtils.DateValue(bundle));
    }

    public void setDateWithSuffix(Bundle bundle, String suffix) {
        setValue(new CommonUtils.DateValue(bundle, suffix));
    }

    public void putDate(Bundle bundle) {
        date.saveTo(bundle);
    }

    public void putDateWithSuffix(Bundle bundle, String suffix) {
        date.saveTo(bundle, suffix);
    }

    public void setToday() {
        setValue(CommonUtils.today());
    }

    public boolean isEmpty() {
        return date.isEmpty();
    }

    /**
     * Called after every change of the date, by the picker or by code.
     */
    public void setOnChangedListener(AppUtils.ViewCallback listener) {
        changedListener = listener;
    }

    /**
     * A picked date is always a valid one, so only a required but empty date fails.
     */
    public boolean validate(boolean focus) {
        return validateRequired(focus, false);
    }

    public boolean validateRequired(boolean focus, boolean required) {
        if (required && isEmpty()) {
            setError(getContext().getString(R.string.com_Required));
            if (focus) {
                requestFocus();
            }
            return false;
        }
        setError(null);
        return true;
    }

    private void setValue(CommonUtils.DateValue value) {
        date = value;
        setText(value.isEmpty() ? "" : value.formatDayOfWeek(getContext()) + "  " + value.formatDate(getContext()));
        setError(null);
        if (changedListener != null) {
            changedListener.onViewReady(this);
        }
    }

    @Override
    public void onClick(View v) {
        CommonUtils.DateValue start = date.isEmpty() ? CommonUtils.today() : date;
        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                setValue(new CommonUtils.DateValue(year, month, dayOfMonth));
            }
        }, start.year, start.month, start.day);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.com_clear_2),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        setValue(new CommonUtils.DateValue());
                    }
                });
        dialog.show();
    }
}
