package base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.service.reports.R;

/**
 * Views put into a Toolbar by hand.
 */
public abstract class ToolbarHelper {

    /**
     * A title over a subtitle (ids titleText and subtitleText), styled like the action bar's own.
     * The caller sets its layout params and click listener and adds it to the toolbar.
     */
    public static View createCustomView(Context themedContext) {
        return LayoutInflater.from(themedContext).inflate(R.layout.toolbar_title, null);
    }
}
