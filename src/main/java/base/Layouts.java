/*
 * Gives AppUtils' dialogs and adapters their layout resource ids, fixed once in the static block.
 * Changing a field's assignment swaps the layout wherever that field is inflated.
 */
package base;

import com.service.reports.R;

public abstract class Layouts {
    /**
     * Layouts of AppUtils' dialogs and adapters.
     */
    public static final int dontAskAgainView;
    public static final int groupDialog;
    public static final int inputWrapper;
    public static final int listItemTwoLine;
    public static final int promoView;
    public static final int spinnerItem;

    static {
        dontAskAgainView = R.layout.dont_ask_again_view;
        groupDialog = R.layout.group_dialog;
        inputWrapper = R.layout.input_wrapper;
        listItemTwoLine = R.layout.list_item_two_line;
        promoView = R.layout.promo_view;
        spinnerItem = R.layout.spinner_item;
    }
}
