/*
 * Models the rows of a drawer list as Item values. One private constructor fixes the kind, id and
 * title, and the public constructors pick the kind from their arguments. After construction only
 * the icon sources and the visibility flag change. getIcon resolves the icon against a Context
 * each time it is called.
 */
package navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Entries of the navigation drawer list: separators, section headers and items with an id, a
 * title and an optional icon.
 */
public final class NavigationItems {

    private NavigationItems() {
    }

    /**
     * Kind is one of the four constants below. Headers and separators carry id -1, and only ENTRY
     * rows report themselves selectable, so a list can skip the other rows when handling a
     * selection.
     */
    public static class Item {
        public static final int SEPARATOR = 0;
        public static final int HEADER = 1;
        public static final int TOP_HEADER = 2;
        public static final int ENTRY = 3;

        private final int id;
        private final String title;
        private final int kind;
        /**
         * Zero means no resource; getIcon then falls through to returning null.
         */
        private int iconRes;
        private Drawable icon;
        private Bitmap bitmap;
        private boolean visible = true;

        public Item() {
            this(SEPARATOR, -1, null);
        }

        public Item(String title) {
            this(HEADER, -1, title);
        }

        // topHeader marks the first header of the list.
        public Item(String title, boolean topHeader) {
            this(topHeader ? TOP_HEADER : HEADER, -1, title);
        }

        public Item(int id, String title) {
            this(ENTRY, id, title);
        }

        public Item(int id, String title, int iconRes) {
            this(ENTRY, id, title);
            this.iconRes = iconRes;
        }

        public Item(int id, String title, Drawable icon) {
            this(ENTRY, id, title);
            this.icon = icon;
        }

        private Item(int kind, int id, String title) {
            this.id = id;
            this.title = title;
            this.kind = kind;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public int getKind() {
            return kind;
        }

        public boolean isSelectable() {
            return kind == ENTRY;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public void setIcon(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        // A bitmap set later wins over the icon given to the constructor; null without any icon.
        public Drawable getIcon(Context context) {
            // A new BitmapDrawable is made on every call while a bitmap is set, using the
            // context's resources for its density.
            if (bitmap != null)
                return new BitmapDrawable(context.getResources(), bitmap);
            if (icon != null)
                return icon;
            // The drawable is loaded with the context's theme, so themed attributes in it resolve
            // for the calling screen.
            return iconRes != 0 ? context.getResources().getDrawable(iconRes, context.getTheme()) : null;
        }

        @Override
        public String toString() {
            // Separators have a null title and print as an empty string rather than the text
            // "null".
            return title != null ? title : "";
        }
    }
}
