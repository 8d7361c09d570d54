package com.service.common.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.service.reports.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A time of day typed as "H:mm" (0:00 to 23:59), the form CommonUtils.ChronoTime parses. The
 * field may stay empty.
 */
public class EditTextHour extends AppCompatEditText {
    private static final Pattern HOUR = Pattern.compile("(\\d{1,2}):(\\d{2})");

    public EditTextHour(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
    }

    public boolean isEmpty() {
        return getText() == null || getText().toString().trim().isEmpty();
    }

    public void setCurrentTime() {
        Calendar now = Calendar.getInstance();
        setText(String.format(Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)));
    }

    /**
     * An empty field is valid here. A wrong time shows an error on the field, and takes the focus
     * when focus is true.
     */
    public boolean validate(boolean focus) {
        return validate(focus, false);
    }

    /**
     * As validate(focus), but a required field must not be empty.
     */
    public boolean validate(boolean focus, boolean required) {
        if (isEmpty() && !required) {
            setError(null);
            return true;
        }
        Matcher matcher = HOUR.matcher(getText().toString().trim());
        if (matcher.matches() && Integer.parseInt(matcher.group(1)) < 24 && Integer.parseInt(matcher.group(2)) < 60) {
            setError(null);
            return true;
        }
        setError(getContext().getString(isEmpty() ? R.string.com_Required : R.string.com_Invalid));
        if (focus) {
            requestFocus();
        }
        return false;
    }
}
