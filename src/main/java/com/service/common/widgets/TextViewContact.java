package com.service.common.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Shows one phone number or e-mail address as "label: value". A tap dials the number or writes
 * to the address. With no value the view hides itself and the setter returns false.
 */
public class TextViewContact extends AppCompatTextView implements View.OnClickListener {
    private Intent action;

    public TextViewContact(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public boolean setPhone(String number, int labelRes) {
        return bind(number, labelRes, Intent.ACTION_DIAL, "tel");
    }

    public boolean setEmail(String address, int labelRes) {
        return bind(address, labelRes, Intent.ACTION_SENDTO, "mailto");
    }

    private boolean bind(String value, int labelRes, String intentAction, String scheme) {
        if (TextUtils.isEmpty(value)) {
            action = null;
            setText("");
            setVisibility(View.GONE);
            return false;
        }
        action = new Intent(intentAction, Uri.fromParts(scheme, value, null));
        // The text must carry the label too: the share text reuses it as it is.
        setText(getContext().getString(labelRes) + ": " + value);
        setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public void onClick(View v) {
        if (action != null) {
            try {
                getContext().startActivity(action);
            } catch (ActivityNotFoundException e) {
                // No dialer or mail app on this device: the text stays readable.
            }
        }
    }
}
