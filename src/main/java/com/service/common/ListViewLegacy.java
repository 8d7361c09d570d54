package com.service.common;

import android.database.Cursor;
import android.widget.ListView;

/**
 * Column types and checked rows, in forms that work on every API level.
 */
public abstract class ListViewLegacy {

    /**
     * The type of each column of the current row for AppUtils.cursorToBundle: ids ("_id" and
     * "id...") are longs (8), "dbl_" columns doubles (9), other columns keep their cursor type.
     */
    public static int[] columnTypes(Cursor cursor) {
        int[] types = new int[cursor.getColumnCount()];
        for (int i = 0; i < types.length; i++) {
            String name = cursor.getColumnName(i);
            int type = cursor.getType(i);
            if (type == Cursor.FIELD_TYPE_INTEGER && (name.equals("_id") || name.startsWith("id")))
                type = 8;
            else if ((type == Cursor.FIELD_TYPE_INTEGER || type == Cursor.FIELD_TYPE_FLOAT) && name.startsWith("dbl_"))
                type = 9;
            types[i] = type;
        }
        return types;
    }

    // The number of checked rows.
    public static int checkedCount(ListView list) {
        return list.getCheckedItemCount();
    }

    // The ids of the checked rows, comma separated, e.g. "3,5".
    public static String checkedText(ListView list) {
        StringBuilder text = new StringBuilder();
        for (long id : list.getCheckedItemIds()) {
            if (text.length() > 0)
                text.append(",");
            text.append(id);
        }
        return text.toString();
    }
}
