/*
 * Maps each message of the PDF form filler to a string resource id of this app. The ids are fixed
 * once in the static block, so the filler reads plain ints and gets the text through its own
 * Context.
 */
package app.prefs;

import com.service.reports.R;

public abstract class Messages {
    /**
     * String resources of the PDF form filler.
     */
    public static final int appName;
    public static final int errorMessage;
    public static final int fileNotFoundMessage;
    public static final int passwordMessage;
    public static final int reportMessage;
    public static final int reportTitle;

    static {
        appName = R.string.loc_app_name;
        errorMessage = R.string.pdf_hasNoField;
        fileNotFoundMessage = R.string.com_CantRead_2;
        passwordMessage = R.string.pdf_password;
        reportMessage = R.string.pdf_notRecognized_send;
        reportTitle = R.string.pdf_notRecognized_title;
    }
}
