package com.service.common.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * A preference that offers its choices in a popup menu anchored to its row. Each
 * getSimpleMenu() starts a new, empty menu for the caller to fill before showSimpleMenu().
 */
public class SimpleMenuPreference extends Preference {
    private View rowView;
    private PopupMenu popupMenu;
    private PopupMenu.OnMenuItemClickListener menuItemClickListener;

    public SimpleMenuPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        rowView = view;
    }

    public Menu getSimpleMenu() {
        popupMenu = new PopupMenu(getContext(), rowView);
        return popupMenu.getMenu();
    }

    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void showSimpleMenu() {
        popupMenu.setOnMenuItemClickListener(menuItemClickListener);
        popupMenu.show();
    }
}
