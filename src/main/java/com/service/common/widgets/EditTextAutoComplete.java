package com.service.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatImageButton;

import com.service.reports.R;

/**
 * A name field with suggestions and a search button beside it. The caller decides what the
 * button does on a click and on a long click; the validator keeps the caller's id in step with
 * the typed text.
 */
public class EditTextAutoComplete extends LinearLayout {
    /**
     * Set by the dialog helpers to the request code the field was opened for.
     */
    public int type;

    private final AutoCompleteTextView textView;
    private final ImageButton searchButton;

    public EditTextAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        textView = new AppCompatAutoCompleteTextView(context);
        textView.setSingleLine(true);
        textView.setThreshold(1);
        // The layout's hint belongs to the text field.
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
        textView.setHint(attributes.getText(0));
        attributes.recycle();
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        searchButton = new AppCompatImageButton(context);
        searchButton.setImageResource(android.R.drawable.ic_menu_search);
        addView(searchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public EditText getTextView() {
        return textView;
    }

    public Editable getText() {
        return textView.getText();
    }

    /**
     * Set by code, so no suggestions open for it.
     */
    public void setText(CharSequence text) {
        textView.setText(text, false);
    }

    public void dismissDropDown() {
        textView.dismissDropDown();
    }

    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        textView.setAdapter(adapter);
    }

    public void setValidator(AutoCompleteTextView.Validator validator) {
        textView.setValidator(validator);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        textView.setOnItemClickListener(listener);
    }

    public void setOnClickSearchListener(View.OnClickListener listener) {
        searchButton.setOnClickListener(listener);
    }

    public void setOnLongClickSearchListener(View.OnLongClickListener listener) {
        searchButton.setOnLongClickListener(listener);
    }

    /**
     * Runs the validator on the typed text, as leaving the field would.
     */
    public void commitText() {
        textView.performValidation();
    }

    public boolean isTextEmpty() {
        return textView.getText().toString().trim().isEmpty();
    }

    /**
     * Valid when there is a name and it belongs to a record (selectedId above 0). Otherwise the
     * field shows "required", and takes the focus when focus is true.
     */
    public boolean validate(boolean focus, long selectedId) {
        if (!isTextEmpty() && selectedId > 0) {
            textView.setError(null);
            return true;
        }
        textView.setError(getContext().getString(R.string.com_Required));
        if (focus) {
            textView.requestFocus();
        }
        return false;
    }
}
