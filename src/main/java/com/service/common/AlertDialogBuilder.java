/*
 * Collects report text in two parallel buffers: plain for the clipboard and the send intent, HTML
 * for the dialog message. Every append writes both buffers. The line-based adders skip null or
 * empty values and end each entry with a line break, while appendTitle and appendText add no break
 * of their own. Section helpers put a blank line before a heading only when text already precedes
 * it. show() renders the HTML in an AlertDialog whose positive button, labelled after the action,
 * calls deliver, which copies the plain text for Export and otherwise opens a share chooser.
 */
package com.service.common;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import task.ReportTaskRunner;

/**
 * Builds a text twice, as plain text (report e-mails and shares) and as HTML (dialogs). Lines are
 * kept in the order they are added; empty values are left out. show() displays the text and hands
 * it on the way the caller asked: Share and Send go to another app, Export copies it.
 */
public class AlertDialogBuilder {
    private final Context context;
    /**
     * The plain buffer is what gets copied or sent; html is only rendered for the dialog.
     */
    private final StringBuilder plain = new StringBuilder();
    private final StringBuilder html = new StringBuilder();

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialogBuilder newLine() {
        plain.append('\n');
        html.append("<br>");
        return this;
    }

    public AlertDialogBuilder appendTitle(String title) {
        plain.append(title);
        html.append("<b>").append(TextUtils.htmlEncode(title)).append("</b>");
        return this;
    }

    /**
     * The text may hold HTML (such as line breaks); the plain form gets its rendered text.
     */
    public AlertDialogBuilder appendText(String text) {
        plain.append(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        html.append(text);
        return this;
    }

    /**
     * Only the plain buffer is checked, so a blank line from newLine already counts as content.
     */
    public boolean isEmpty() {
        return plain.length() == 0;
    }

    public CharSequence toHtml() {
        return Html.fromHtml(html.toString(), Html.FROM_HTML_MODE_LEGACY);
    }

    public String toPlainText() {
        return plain.toString();
    }

    @Override
    public String toString() {
        return toPlainText();
    }

    private void line(String text, boolean bold) {
        plain.append(text).append('\n');
        // Encoding first and only then turning newlines into <br> keeps breaks inside the value
        // visible in the dialog, where Html.fromHtml collapses raw newlines, while any < or & in
        // the value shows as text.
        String encoded = TextUtils.htmlEncode(text).replace("\n", "<br>");
        html.append(bold ? "<b>" + encoded + "</b>" : encoded).append("<br>");
    }

    public void addLine(String text) {
        // TextUtils.isEmpty treats null and "" alike, so either one adds nothing to either buffer.
        if (!TextUtils.isEmpty(text)) {
            line(text, false);
        }
    }

    public void addText(String text) {
        addLine(text);
    }

    public void addFooter(String text) {
        addLine(text);
    }

    public void addLabeled(String label, String value) {
        if (!TextUtils.isEmpty(value)) {
            line(label + ": " + value, false);
        }
    }

    public void addBlankLine() {
        newLine();
    }

    public void addHeading(String text) {
        if (!TextUtils.isEmpty(text)) {
            line(text, true);
        }
    }

    public void setTitle(int titleRes) {
        addHeading(context.getString(titleRes));
    }

    public void addSectionTitle(int titleRes) {
        // The blank line separates this section from earlier text but is skipped when nothing
        // precedes it, so the text never starts with an empty line.
        if (!isEmpty()) {
            newLine();
        }
        addHeading(context.getString(titleRes));
    }

    public void addSectionText(String text) {
        addLine(text);
    }

    /**
     * The section is left out when every value is empty.
     */
    public void addSection(int titleRes, String... values) {
        boolean hasValue = false;
        for (String value : values) {
            // OR-ing over all values finds any non-empty one. Each value then still goes through
            // addLine, so empty ones inside a kept section leave no line: ("", "x") gives the
            // heading and a single line x.
            hasValue |= !TextUtils.isEmpty(value);
        }
        if (hasValue) {
            addSectionTitle(titleRes);
            for (String value : values) {
                addLine(value);
            }
        }
    }

    /**
     * The date held in the bundle under the Year/Month/Day keys.
     */
    public void addBundle(Bundle bundle) {
        addNextDate(new CommonUtils.DateValue(bundle));
    }

    public void addNextDate(CommonUtils.DateValue date) {
        // An empty date (year 0) adds nothing. Otherwise the line is the weekday, two spaces, then
        // the date in the user's format.
        if (!date.isEmpty()) {
            addLine(date.formatDayOfWeek(context) + "  " + date.formatDate(context));
        }
    }

    public void addHour(String hour) {
        if (!TextUtils.isEmpty(hour)) {
            addLine(context.getString(R.string.com_time_hour, hour));
        }
    }

    public void addNotes(String notes) {
        addSection(R.string.com_notes_2, notes);
    }

    public void show(final ReportTaskRunner.ReportCallback action, final String title) {
        int buttonRes;
        // Export and Send get their own button labels; Share and any other action fall to the
        // share label.
        switch (action) {
            case Export:
                buttonRes = R.string.com_menu_export;
                break;
            case Send:
                buttonRes = R.string.com_menu_send;
                break;
            default:
                buttonRes = R.string.com_menu_share;
                break;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(toHtml())
                .setPositiveButton(buttonRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deliver(action, title);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void deliver(ReportTaskRunner.ReportCallback action, String title) {
        // Export starts no activity: the plain text goes to the clipboard with the title as clip
        // label, and a toast confirms it.
        if (action == ReportTaskRunner.ReportCallback.Export) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(title, toPlainText()));
            Toast.makeText(context, R.string.com_copied, Toast.LENGTH_SHORT).show();
            return;
        }
        // Send and Share take the same path: a plain-text ACTION_SEND with the title as subject,
        // shown through a chooser with the same title.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, toPlainText());
        context.startActivity(Intent.createChooser(intent, title));
    }
}
