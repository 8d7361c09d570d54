package base;

import com.service.reports.R;

public abstract class Attrs {
    /**
     * Theme colour attributes: the accent tints icons and chart bars, the other two are the
     * normal and pressed colours of AppUtils' selectors.
     */
    public static final int accentColor;
    public static final int secondaryColor;
    public static final int tertiaryColor;

    static {
        accentColor = R.attr.colorAccent;
        secondaryColor = R.attr.colorPrimary;
        tertiaryColor = R.attr.colorPrimaryDark;
    }
}
