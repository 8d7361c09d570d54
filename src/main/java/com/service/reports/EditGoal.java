/*
 * A check box paired with a numeric hours field that are kept in step. Unchecking the box empties
 * the field, and typing any text checks the box. Every text change, including one caused by
 * unchecking, calls the change listener if one is set. Values go in through setValues and come out
 * through getChecked and getHours.
 */
package com.service.reports;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.service.common.AppUtils;
import com.service.common.widgets.EditTextNumber;
import app.ui.StyleableIds;
import util.StringUtils;

/**
 * Сконструировать расширение, позволяющее редактировать цель.
 */

public class EditGoal extends RelativeLayout {
    private CheckBox checkBox;
    private EditTextNumber hoursInput;
    private OnChangeListener changeListener = null;

    public boolean hasHours() {
        return !StringUtils.isEmpty(hoursInput);
    }

    public interface OnChangeListener {
        void onChanged(EditGoal changeSender);
    }

    /**
     * The checked state as an int via AppUtils, the form setValues accepts back.
     */
    public int getChecked() { return AppUtils.checkedAsInt(checkBox); }
    public void setChecked(boolean value) {
        checkBox.setChecked(value);
    }
    public boolean isChecked() { return checkBox.isChecked(); }
    public void setValues(int check, float hours) {
        // Setting the check first matters. Unchecking clears the field, then the line below writes
        // the hours. If the hours are non-zero, the text watcher checks the box again, so
        // setValues(0, 5) ends checked.
        checkBox.setChecked(AppUtils.intToBoolean(check));
        // Zero hours leave the field empty, while 12.5f is shown as "12.5".
        hoursInput.setText((0 == hours)? null : String.valueOf(hours));
    }
    public float getHours() {
        return AppUtils.parseFloatText(hoursInput);
    }
    public void setOnChangeListener(OnChangeListener value) {
        changeListener = value;
    }
    @Override
    public void setOnLongClickListener(View.OnLongClickListener value) { checkBox.setOnLongClickListener(value); }

    public EditGoal(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.layout_edit_goal, this, true);

        checkBox = (CheckBox)findViewById(R.id.InputView);
        hoursInput = (EditTextNumber) findViewById(R.id.HoursEdit);

        // получить заголовок для чек-бокса
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.EDIT_GOAL_ATTRS);
        // The caption comes from index 1 of the styled attribute set.
        String captionText = a.getString(1);
        a.recycle();
        checkBox.setText(captionText);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Clearing the text fires afterTextChanged, so the listener also hears about an
                // uncheck.
                if (! isChecked) hoursInput.setText(null); // убираем цель
            }
        });

        hoursInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    // пользователь ввёл цель, отмечаем чек-бокс
                    checkBox.setChecked(true);
                    // Focus leaves the check box that typing just checked.
                    checkBox.clearFocus();
                }
                // The listener is optional and runs after the check-box update.
                if (null != changeListener)
                    changeListener.onChanged(EditGoal.this);
            }
        });
    }
}
