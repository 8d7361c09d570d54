package base;

import com.service.reports.R;

public abstract class ViewIds {
    /**
     * View ids AppUtils looks up: the screens' toolbar and the views of its dialog layouts.
     */
    public static final int groupName;
    public static final int label;
    public static final int promoIcon;
    public static final int searchButton;
    public static final int toolbar;

    static {
        groupName = R.id.group_name;
        label = R.id.label;
        promoIcon = R.id.promo_icon;
        searchButton = R.id.search_button;
        toolbar = R.id.toolbar;
    }
}
