package base;

import com.service.reports.R;

public abstract class Styles {
    /**
     * The theme AppUtils inflates its dialog views with.
     */
    public static final int dialogTheme;

    static {
        dialogTheme = R.style.AppBaseThemeDialog;
    }
}
