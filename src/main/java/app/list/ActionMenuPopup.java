package app.list;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

/**
 * A popup menu anchored to a view that shows the items' icons. The menu resource is inflated at
 * once, so callers can add, hide or restyle items through getMenu() before show().
 */
public class ActionMenuPopup {
    public interface ItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final MenuBuilder menu;
    private final MenuPopupHelper popupHelper;
    private ItemClickListener itemClickListener;

    public ActionMenuPopup(Context context, View anchor, int menuRes, int gravity) {
        menu = new MenuBuilder(context);
        new MenuInflater(context).inflate(menuRes, menu);
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem item) {
                return itemClickListener != null && itemClickListener.onMenuItemClick(item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menuBuilder) {
            }
        });
        // PopupMenu of this appcompat version cannot show icons, its helper can.
        popupHelper = new MenuPopupHelper(context, menu, anchor);
        popupHelper.setForceShowIcon(true);
        popupHelper.setGravity(gravity);
    }

    public Menu getMenu() {
        return menu;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void show() {
        popupHelper.show();
    }
}
