/*
 * A checkable row that hides its image_icon view while checked and shows it while unchecked. The
 * icon is looked up on the first setChecked call and cached after that.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import views.CheckableRowLayout;

public class InterestedRowClickable extends CheckableRowLayout
{
    private ImageView checkIcon = null;

    @Override
    public void setChecked(boolean isChecked)
    {
        super.setChecked(isChecked);

        if (checkIcon == null) {
            checkIcon = findViewById(R.id.image_icon);
        }

        checkIcon.setVisibility(isChecked ? View.GONE : View.VISIBLE);
    }

    public InterestedRowClickable(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
