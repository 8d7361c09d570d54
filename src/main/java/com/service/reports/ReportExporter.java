/*
 * Fills a fillable PDF form with a publisher's report totals and shares the result. shareReport
 * starts a new thread that runs the task from buildShareTask. That task prepares a document
 * reference, calls writeReportFile and, when it gets a Uri, hands the file, contact photo and
 * notification details to ReportTaskRunner.sendResult. writeReportFile exports the configured
 * template, uses LocaleStrings to detect which form layout it has from the field names present,
 * and then fills each field by name for that layout. When the export fails, the layout is not
 * recognized or an exception occurs, it returns null and nothing is shared.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.service.common.AppUtils;
import com.service.reports.preferences.ReportsPreference;
import app.prefs.PdfFormFiller;
import task.ReportTaskRunner;
import util.ErrorLogger;
import util.StringUtils;

/**
 * Holds only static members and a nested class, so it is never instantiated directly.
 */
public abstract class ReportExporter {

    /**
     * notRecognized is chosen when none of the probe fields exist in the form.
     */
    public enum CountryVariant {
        normal, russian1, spain1, spain2, normal2023, notRecognized
    }

    /**
     * Each getter returns a resource string used as a PDF field name for the detected variant.
     * Variants without their own case fall back to the default field names.
     */
    public static class LocaleStrings {
        private Context context;
        private CountryVariant variant;

        // Detects the form layout from the fields present in the PDF
        public LocaleStrings(Context context, PdfFormFiller formFiller) {
            this.context = context;
            // Checks run in a fixed order, and the first match wins. A form with both
            // SR_except_label and SR_auxiliary_pioneer is normal2023, because that field is probed
            // first. A form with ES_reporte_csev is spain1 if it also has ES_report_year,
            // otherwise spain2.
            this.variant = formFiller.hasField(context.getString(R.string.SR_except_label)) ? CountryVariant.normal2023 : formFiller.hasField(context.getString(R.string.SR_auxiliary_pioneer)) ? CountryVariant.normal : formFiller.hasField(context.getString(R.string.RU_sluzenie_cho)) ? CountryVariant.russian1 : formFiller.hasField(context.getString(R.string.ES_reporte_csev)) ? formFiller.hasField(context.getString(R.string.ES_report_year)) ? CountryVariant.spain1 : CountryVariant.spain2 : CountryVariant.notRecognized;
            if (isUnrecognized()) {
                formFiller.showDoneDialog();
            }
        }

        /**
         * Names the field that receives bibleStudies for every variant.
         */
        public String getTitle() {
            switch (this.variant) {
                case normal2023:
                    return this.context.getString(R.string.SR_except_placeholder);
                case spain1:
                    return this.context.getString(R.string.ES_servicio_cam);
                case spain2:
                    return this.context.getString(R.string.ES_servicio_cjw);
                case russian1:
                    return this.context.getString(R.string.RU_curorganization);
                default:
                    return this.context.getString(R.string.SR_voltips_placeholder);
            }
        }

        /**
         * Names the field that receives the text from buildSummary.
         */
        public String getSubtitle() {
            switch (this.variant) {
                case normal2023:
                    return this.context.getString(R.string.SR_except_template);
                case spain1:
                    return this.context.getString(R.string.ES_servicio_cm);
                case spain2:
                    return this.context.getString(R.string.ES_servicio_cjwm);
                case russian1:
                    return this.context.getString(R.string.RU_curoraganization_1);
                default:
                    return this.context.getString(R.string.SR_pioneers_pane);
            }
        }

        /**
         * Names the field for total minutes. For spain1, russian1 and normal this is the same
         * field used to detect the variant.
         */
        public String getSummary() {
            switch (this.variant) {
                case normal2023:
                    return this.context.getString(R.string.SR_except_value);
                case spain1:
                    return this.context.getString(R.string.ES_reporte_csev);
                case spain2:
                    return this.context.getString(R.string.ES_reporte_cest_2daSem);
                case russian1:
                    return this.context.getString(R.string.RU_sluzenie_cho);
                default:
                    return this.context.getString(R.string.SR_auxiliary_pioneer);
            }
        }

        /**
         * One field for all variants, but it is only set, to true, for normal2023.
         */
        public String getDisclaimer() {
            return this.context.getString(R.string.SR_session_checkbox);
        }

        /**
         * Names the field that receives the report period. russian1 uses the default field name.
         */
        public String getFooterNote() {
            switch (this.variant) {
                case normal2023:
                    return this.context.getString(R.string.SR_session_teacher);
                case spain1:
                    return this.context.getString(R.string.ES_report_month);
                case spain2:
                    return this.context.getString(R.string.ES_service_year);
                default:
                    return this.context.getString(R.string.SR_teacher_text);
            }
        }

        /**
         * Names the field that receives the publisher name.
         */
        public String getFooterLabel() {
            switch (this.variant) {
                case normal2023:
                    return this.context.getString(R.string.SR_except_label);
                case spain1:
                    return this.context.getString(R.string.ES_report_year);
                case spain2:
                    return this.context.getString(R.string.ES_service_month);
                default:
                    return this.context.getString(R.string.SR_teacher_name);
            }
        }

        /**
         * The three column fields take placements, returnVisits and video. writeReportFile does
         * not fill them for normal2023.
         */
        public String getFirstColumn() {
            switch (this.variant) {
                case spain1:
                    return this.context.getString(R.string.ES_item_pred_man);
                case spain2:
                    return this.context.getString(R.string.ES_item_journals);
                case russian1:
                    return this.context.getString(R.string.RU_pred_man);
                default:
                    return this.context.getString(R.string.SR_activity_man);
            }
        }

        public String getSecondColumn() {
            switch (this.variant) {
                case spain1:
                    return this.context.getString(R.string.ES_item_pred_wom);
                case spain2:
                    return this.context.getString(R.string.ES_item_visits);
                case russian1:
                    return this.context.getString(R.string.RU_pred_wom);
                default:
                    return this.context.getString(R.string.SR_activity_wom);
            }
        }

        public String getThirdColumn() {
            switch (this.variant) {
                case spain1:
                    return this.context.getString(R.string.ES_item_pred_courses);
                case spain2:
                    return this.context.getString(R.string.ES_item_videos);
                case russian1:
                    return this.context.getString(R.string.RU_others_pred);
                default:
                    return this.context.getString(R.string.SR_activity_videos);
            }
        }

        public boolean isUnrecognized() {
            return this.variant == CountryVariant.notRecognized;
        }
    }

    /**
     * Runs on the thread started by shareReport. If prepare returns false, nothing is written or
     * sent.
     */
    private static Runnable buildShareTask(final ReportUtils.PublisherInfo info, final ReportTaskRunner.ReportCallback callback, final Activity activity, final ReportDatabase.ReportTotals totals, final ReportDatabase.ReportSummary summary, final CardReport.ReportSettings settings) {
        return new Runnable() {
            @Override
            public void run() {
                ReportTaskRunner.DocumentRef ref = ReportTaskRunner.createDocumentRef(activity);
                if (ref.prepare(activity, callback)) {
                    ErrorLogger.showMessage(activity, R.string.com_newFile);
                    // The notification id is derived from the contact id, so each publisher has
                    // its own notification.
                    Uri pdfUri = writeReportFile(activity, totals, summary, settings, ref);
                    if (pdfUri != null) {
                        long contactId = info.getId();
                        Bitmap contactPhoto = ReportUtils.loadContactPhoto(contactId, activity);
                        ReportTaskRunner.sendResult(callback, pdfUri, activity, activity.getString(R.string.path_share_Service_report), totals.publisherName, ReportUtils.reportExportNotificationId(contactId), R.drawable.notify_minilogo, contactPhoto, ReportUtils.getServiceReportsTitle(activity));
                    }
                }
            }
        };
    }

    /**
     * Joins the parts with "; ", and the note with ";\n". A separator is added only when text
     * already precedes it. Example: pioneerType 1, miles 12, zero minutes and note "x" give the
     * pioneer text, then "; " and the formatted 12, then ";\n" and "x".
     */
    public static String buildSummary(Activity context, ReportDatabase.ReportTotals totals, ReportDatabase.ReportSummary summary, CardReport.ReportSettings settings) {
        StringBuilder out = new StringBuilder();
        if (summary.pioneerType == 1) {
            out.append(context.getString(R.string.SR_text_except_pioneer));
        }
        if (totals.miles > 0) {
            if (out.length() > 0) {
                out.append("; ");
            }
            out.append(StringUtils.formatQuantity(context, settings.getMode(), String.valueOf(totals.miles)));
        }
        if (totals.minutesLdc.getTotalMinutes() > 0) {
            if (out.length() > 0) {
                out.append("; ");
            }
            out.append(StringUtils.formatLabelValue(context, ReportUtils.getTpUser(context), totals.minutesLdc.format(context)));
        }
        if (!StringUtils.isEmpty(totals.noteText)) {
            if (out.length() > 0) {
                out.append(";\n");
            }
            out.append(totals.noteText);
        }
        return out.toString();
    }

    /**
     * Returns null when the template export reports false, when the layout is not recognized, or
     * when any exception is logged. closeAll in finally runs on every path, including the early
     * returns.
     */
    public static Uri writeReportFile(Activity activity, ReportDatabase.ReportTotals totals, ReportDatabase.ReportSummary summary, CardReport.ReportSettings settings, ReportTaskRunner.DocumentRef ref) {
        PdfFormFiller formFiller = new PdfFormFiller(activity);
        try {
            // The output is named "S4_" plus publisherName. A false result means no document was
            // produced.
            if (!formFiller.exportFilled(ReportsPreference.GetS4File(activity), true, ref, "S4_".concat(totals.publisherName))) {
                return null;
            }
            LocaleStrings props = new LocaleStrings(activity, formFiller);
            // A form with none of the probe fields gets no values written.
            if (props.isUnrecognized()) {
                return null;
            }
            formFiller.setField(props.getFooterLabel(), totals.publisherName);
            formFiller.setField(props.getFooterNote(), totals.period.toDisplayString(activity));
            // For normal2023, only the checkbox is set, and minutes are written only for a
            // non-zero pioneerType. The other layouts always get the three counts and the minutes.
            if (props.variant == CountryVariant.normal2023) {
                formFiller.setFieldValue(props.getDisclaimer(), true);
                if (summary.pioneerType != 0) {
                    formFiller.setField(props.getSummary(), totals.minutesTotal.format(activity));
                }
            } else {
                formFiller.setIntField(props.getFirstColumn(), totals.placements);
                formFiller.setIntField(props.getThirdColumn(), totals.video);
                formFiller.setIntField(props.getSecondColumn(), totals.returnVisits);
                formFiller.setField(props.getSummary(), totals.minutesTotal.format(activity));
            }
            formFiller.setIntField(props.getTitle(), totals.bibleStudies);
            String summaryText = buildSummary(activity, totals, summary, settings);
            // The summary field is written only when there is text. Its font size is parsed from a
            // string resource.
            if (!StringUtils.isEmpty(summaryText)) {
                formFiller.setFieldSized(props.getSubtitle(), summaryText, AppUtils.parseFloat(activity.getString(R.string.font_size_altpdf)));
            }
            return formFiller.getOutputUri();
        } catch (Exception exc) {
            ErrorLogger.report(exc, activity);
            return null;
        } finally {
            formFiller.closeAll();
        }
    }

    public static void shareReport(ReportUtils.PublisherInfo info, ReportTaskRunner.ReportCallback callback, Activity activity, ReportDatabase.ReportTotals totals, ReportDatabase.ReportSummary summary, CardReport.ReportSettings settings) {
        // Starts a new thread on every call and returns at once, and the result arrives through
        // the callback.
        new Thread(buildShareTask(info, callback, activity, totals, summary, settings)).start();
    }
}
