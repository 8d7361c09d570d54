package com.service.placepicker;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.service.common.AlertDialogBuilder;
import com.service.reports.R;

/**
 * A record's address, read only: street and city on their own lines. When the record has a
 * position, a tap shows it in a map app. The view hides itself when there is no address.
 */
public class ViewPlace extends AppCompatTextView implements View.OnClickListener {
    private String street;
    private String city;
    private double[] bounds;

    public ViewPlace(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    /**
     * Reads "Street", "City" and the position columns (EditTextPlace.BOUND_KEYS) of the record.
     */
    public void setText(Bundle record) {
        street = record.getString("Street");
        city = record.getString("City");
        bounds = EditTextPlace.readBounds(record);
        String text = TextUtils.isEmpty(street) ? city : TextUtils.isEmpty(city) ? street : street + "\n" + city;
        setText(text);
        setVisibility(TextUtils.isEmpty(text) && bounds == null ? View.GONE : View.VISIBLE);
        setClickable(bounds != null);
    }

    public void appendTo(AlertDialogBuilder builder) {
        builder.addSection(R.string.com_address, street, city);
    }

    @Override
    public void onClick(View v) {
        if (bounds == null) {
            return;
        }
        double latitude = (bounds[0] + bounds[2]) / 2;
        double longitude = (bounds[1] + bounds[3]) / 2;
        Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude);
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // No map app: the address text is all there is.
        }
    }
}
