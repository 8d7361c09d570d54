package util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.service.common.CommonUtils.ChronoTime;
import com.service.reports.R;

/**
 * Null-safe text helpers: empty tests, equality, joins and resource formatting. A null string
 * counts as "" everywhere here.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNullOrEmpty(String text) {
        return isEmpty(text);
    }

    /**
     * Whitespace alone also counts as blank.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isEmpty(TextView view) {
        return TextUtils.isEmpty(view.getText());
    }

    public static boolean isEditEmpty(EditText view) {
        return isEmpty(view);
    }

    public static boolean isEmptyField(EditText view) {
        return isEmpty(view);
    }

    public static boolean isTextEmpty(TextView view) {
        return isEmpty(view);
    }

    public static boolean isBlank(TextView view) {
        return isBlank(view.getText().toString());
    }

    public static boolean hasText(EditText view) {
        return !isEmpty(view);
    }

    public static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    /**
     * Equality where null equals "".
     */
    public static boolean isSameText(CharSequence first, CharSequence second) {
        return TextUtils.equals(first == null ? "" : first, second == null ? "" : second);
    }

    public static boolean isEqual(String first, String second) {
        return isSameText(first, second);
    }

    public static boolean areEqual(String first, String second) {
        return isSameText(first, second);
    }

    public static boolean equals(String first, String second) {
        return isSameText(first, second);
    }

    public static String formatRes(Context context, int id, String arg) {
        return formatString(context, id, arg);
    }

    public static String formatResource(Context context, int id, String arg) {
        return formatRes(context, id, arg);
    }

    /**
     * A text with a format placeholder takes the values in its place; a plain label gets them
     * after it, as "label: value" (the card lines pass both kinds).
     */
    public static String formatString(Context context, int id, Object... args) {
        String text = context.getString(id);
        if (text.indexOf('%') >= 0) {
            return context.getString(id, args);
        }
        return label(context, text, TextUtils.join(" ", args));
    }

    public static String resString(Context context, int id) {
        return context.getString(id);
    }

    public static String getResourceString(Context context, int id) {
        return resString(context, id);
    }

    public static String format(String template, Object... args) {
        return String.format(template, args);
    }

    public static String formatTemplate(String template, String arg) {
        return format(template, arg);
    }

    /**
     * The strings of the given ids, in order, joined with a space: the parts of one message.
     */
    public static String buildMessage(Context context, int... ids) {
        StringBuilder builder = new StringBuilder();
        for (int id : ids) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(context.getString(id));
        }
        return builder.toString();
    }

    public static String resolveMessage(Context context, int... ids) {
        return buildMessage(context, ids);
    }

    public static String formatResourceMessage(Context context, int first, int second, int third) {
        return buildMessage(context, first, second, third);
    }

    public static String formatMessage(Context context, int first, int second) {
        return buildMessage(context, first, second);
    }

    public static String concatStrings(Context context, int first, int second) {
        return buildMessage(context, first, second);
    }

    public static String getStringRes(Context context, int first, int second) {
        return buildMessage(context, first, second);
    }

    public static String concat(Context context, int first, int second) {
        return buildMessage(context, first, second);
    }

    /**
     * Joins with a space and skips null or empty parts, so the result may be "".
     */
    public static String concatNonEmpty(String first, String second) {
        return joinWith(" ", first, second);
    }

    public static String join(String first, String second) {
        return concatNonEmpty(first, second);
    }

    /**
     * An empty prefix gives the name alone.
     */
    public static String combine(String prefix, String name) {
        return concatNonEmpty(prefix, name);
    }

    public static String combineMessage(String first, String second) {
        return concatNonEmpty(first, second);
    }

    /**
     * Plain concatenation; null adds nothing.
     */
    public static String concat(String first, String second) {
        return orEmpty(first) + orEmpty(second);
    }

    /**
     * Joins two paragraphs with a blank line between them.
     */
    public static String joinParagraphs(String first, String second) {
        return joinWith("\n\n", first, second);
    }

    private static String joinWith(String separator, String first, String second) {
        if (isEmpty(first)) {
            return orEmpty(second);
        }
        return isEmpty(second) ? first : first + separator + second;
    }

    /**
     * "label: value", the form of every labelled line; an empty label gives the value alone.
     */
    public static String label(Context context, String label, String value) {
        if (isEmpty(label)) {
            return orEmpty(value);
        }
        return label + context.getString(R.string.com_sep) + " " + value;
    }

    public static String concatWithLabel(Context context, String label, String value) {
        return label(context, label, value);
    }

    public static String formatLabelValue(Context context, String label, String value) {
        return label(context, label, value);
    }

    public static String joinLabels(Context context, String label, String value) {
        return label(context, label, value);
    }

    /**
     * The count under the unit label of the given resource, e.g. "Km: 12".
     */
    public static String formatQuantity(Context context, int labelId, String value) {
        return label(context, context.getString(labelId), value);
    }

    /**
     * The first length characters; shorter text and null come back as they are.
     */
    public static String truncate(String text, int length) {
        return text == null || text.length() <= length ? text : text.substring(0, length);
    }

    /**
     * Both halves of one adjustment, one per line.
     */
    public static String pickVariant(String first, String second) {
        return joinWith("\n", first, second);
    }

    /**
     * True when the time "H:mm" in later is not before the one in earlier.
     */
    public static boolean isOrdered(String later, String earlier) {
        return new ChronoTime(later).totalMinutes() >= new ChronoTime(earlier).totalMinutes();
    }

    /**
     * The optional label text; null gives "".
     */
    public static String resolveText(Context context, String text) {
        return orEmpty(text);
    }

    /**
     * The layout already holds the labels of the three time fields; nothing else is set up.
     */
    public static void setupHourFields(Activity activity, View layout, int firstId, int secondId, int thirdId) {
    }

    /**
     * The layout already holds the helper views of the four date and hour fields; nothing else is
     * set up.
     */
    public static void setupEditFields(Activity activity, View layout, int firstId, int secondId, int thirdId, int fourthId) {
    }
}
