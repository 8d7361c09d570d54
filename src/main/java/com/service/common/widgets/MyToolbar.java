package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * The toolbar every screen layout holds under ViewIds.toolbar. AppUtils.setupToolbar installs it
 * as the support action bar.
 */
public class MyToolbar extends Toolbar {
    public MyToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
