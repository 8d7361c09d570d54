/*
 * Shows one publisher's monthly service totals as a card and sends, shares or exports them. bind()
 * copies the request's totals, summary and chart data into fields and fills the views, and every
 * later action reads those same fields, so settings must be assigned and bind() called before any
 * button or menu is used. The send path runs onSendClicked, then checkPioneer, then retrySend and
 * showSendDialog, with showAdjustDialog first when leftover minutes exist, and ends in
 * handleAction. handleAction either sends text directly or hands an S4 code to performAction,
 * which records it for repeatLastAction. Three text builders cover plain messages, email and the
 * share button, and createExcelFile fills a spreadsheet template.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.list.ActionMenuPopup;

import com.service.common.AlertDialogBuilder;
import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import com.service.reports.preferences.GeneralPreference;
import com.service.reports.preferences.ReportsPreference;

import util.ErrorLogger;
import util.StringUtils;
import task.ReportTaskRunner;
import table.TableDocument;

import java.util.ArrayList;
import java.util.List;

public class CardReport extends LinearLayout
{
  protected TextView amountView;
  protected Button reportButton;
  protected TextView messageView;
  /**
   * Totals currently shown, assigned only in bindDetails. They stay null until the first bind;
   * openGoalSave and getBodyReportShare check for null, while the other paths read them directly.
   */
  public ReportDatabase.ReportTotals data;
  private Button shareButton;
  private ReportUtils.PublisherInfo publisher;
  /**
   * Public and filled from outside, for example with loadSettings(). bind() reads mode from it at
   * once, so it has to be set before bind().
   */
  public ReportSettings settings;
  /**
   * Chosen in bindDetails for each bound report. When true, the text builders drop the placement,
   * video and return-visit lines and always keep the studies line.
   */
  private boolean useAlt;
  private TextView detailView;
  protected Context context;
  protected Activity activity;
  protected TextView publisherView;
  protected TextView secondaryView;
  protected TextView countView;
  protected TextView placementsView;
  protected TextView videoView;
  private ReportDatabase.ReportSummary summary;
  /**
   * Optional chart averages from the request. When this is non-null, an averages block is added to
   * the share body.
   */
  private ReportDatabase.ChartData extraSummary;
  protected TextView returnVisitsView;
  protected TextView studiesView;
  protected TextView emptyView;
  protected TextView auxPioneerView;
  /**
   * The code most recently passed to performAction, which repeatLastAction replays. Its default of
   * 0 matches no case, so replaying before any action does nothing.
   */
  private int lastAction;
  /**
   * The three listeners start as null, and each is called only when it has been set.
   */
  private AppUtils.ViewCallback changedListener = null;
  private View.OnClickListener cardClickListener = null;
  private View.OnClickListener notesClickListener = null;
  /**
   * Read once in the constructor. Together with useAlt it decides isLegacyMode, so a later change
   * to the preference applies only to cards built afterwards.
   */
  public boolean legacyEnabled;
  
  /**
   * Fills the whole card from one request. The summary and chart are stored first because later
   * send and share actions read them, not the request.
   */
  public void bind(ReportDatabase.ReportRequest paramReportRequest)
  {
    this.summary = paramReportRequest.summary;
    this.extraSummary = paramReportRequest.chart;
    setPublisherChanged(paramReportRequest.publisher);
    // The share button is hidden only when the publisher comes from the main list and the totals
    // cover a single month.
    if ((this.publisher.isFromMain()) && (paramReportRequest.totals.isSingleMonth)) {
      this.shareButton.setVisibility(View.GONE);
    } else {
      this.shareButton.setVisibility(View.VISIBLE);
    }
    boolean hasDistanceMode = this.settings.mode != 0;
    bindDetails(paramReportRequest.totals, ReportUtils.getTpUser(this.context), hasDistanceMode);
    // This must follow bindDetails, because data is assigned inside that call. The empty-hours
    // notice applies only in legacy mode when the total's status is 0.
    if ((this.data.minutesTotal.status() == 0) && (isLegacyMode()))
    {
      this.amountView.setText(null);
      // INVISIBLE, not GONE, so the amount keeps its space while emptyView shows the
      // notice.
      this.amountView.setVisibility(View.INVISIBLE);
      // Picks one of two message strings by whether the report period lies before today, and
      // places it inside the formatted notice.
      int answerRes = this.data.period.isBefore(CommonUtils.currentDate()) ? 2131755299 : 2131755372;
      this.emptyView.setText(formatLabel(this.context, 2131755590, this.context.getString(answerRes)));
      this.emptyView.setVisibility(View.VISIBLE);
    }
    else
    {
      this.amountView.setText(this.data.minutesTotal.format(this.context));
      this.amountView.setVisibility(View.VISIBLE);
      this.emptyView.setVisibility(View.GONE);
    }
    this.messageView.setText(this.data.noteText);
    this.messageView.setVisibility(StringUtils.isBlank(this.data.noteText) ? View.GONE : View.VISIBLE);
    // A pending summary makes detailView visible with its description, and the constructor makes
    // that line open goal save when tapped.
    if (paramReportRequest.summary.isPending())
    {
      this.detailView.setVisibility(View.VISIBLE);
      this.detailView.setText(this.summary.describe(this.context));
    }
    else
    {
      this.detailView.setVisibility(View.GONE);
    }
  }
  
  /**
   * Stores the totals and sets the text and visibility of every count view. useAlt is also decided
   * here, and later builders depend on it.
   */
  protected void bindDetails(ReportDatabase.ReportTotals paramReportTotals, String paramString, boolean paramBoolean)
  {
    setVisibility(View.VISIBLE);
    this.data = paramReportTotals;
    // Type 5 reports are tested with the hours exemption check, and every other type with the
    // placements exemption check for the same period.
    this.useAlt = paramReportTotals.reportType == 5 ? ReportUtils.isExemptFromHours(paramReportTotals.period) : ReportUtils.isPlacementsExempt(paramReportTotals.period);
    this.publisherView.setText(paramReportTotals.publisherName);
    this.publisherView.setVisibility(paramReportTotals.hasData ? View.VISIBLE : View.GONE);
    // The secondary line appears only when minutesLdc holds time, labelled with the string the
    // caller passes in.
    if (!paramReportTotals.minutesLdc.isEmpty())
    {
      this.secondaryView.setText(formatPublisherLine(paramString, paramReportTotals.minutesLdc));
      this.secondaryView.setVisibility(View.VISIBLE);
    }
    else
    {
      this.secondaryView.setVisibility(View.GONE);
    }
    // The distance count needs both a nonzero mode in settings and the caller's flag. Its text is
    // reused later by buildBodyText.
    if ((this.settings.mode != 0) && (paramBoolean))
    {
      this.countView.setVisibility(View.VISIBLE);
      this.countView.setText(formatCount(this.settings.getMode(), paramReportTotals.miles));
    }
    else
    {
      this.countView.setVisibility(View.GONE);
    }
    // A null count hides the view entirely. Zero is still shown.
    Integer localInteger = paramReportTotals.pioneerReportCount;
    if (localInteger != null)
    {
      this.auxPioneerView.setText(formatCount(2131755547, localInteger.intValue()));
      this.auxPioneerView.setVisibility(View.VISIBLE);
    }
    else
    {
      this.auxPioneerView.setVisibility(View.GONE);
    }
    // These three lines can be hidden by setOptionalText, but the studies line below is always
    // shown, even at 0.
    setOptionalText(this.placementsView, 2131755437, paramReportTotals.placements);
    setOptionalText(this.videoView, 2131755452, paramReportTotals.video);
    setOptionalText(this.returnVisitsView, 2131755444, paramReportTotals.returnVisits);
    this.studiesView.setText(formatCount(2131755421, paramReportTotals.bibleStudies));
  }
  
  /**
   * Proceeds only when the publisher's requireId check passes and totals are bound. It passes the
   * publisher, period and report type, and uses request code 11, so the result comes back to the
   * hosting Activity.
   */
  public void openGoalSave()
  {
    if ((this.publisher.requireId(this.activity)) && (this.data != null))
    {
      Intent localIntent = new Intent(this.activity, GoalSaveActivity.class);
      this.publisher.putIntoIntent(localIntent);
      this.data.period.putInto(localIntent);
      localIntent.putExtra(ReportUtils.DEFAULT_OPTION_KEY, this.data.reportType);
      this.activity.startActivityForResult(localIntent, 11);
    }
  }
  
  public void performActionFor(int paramInt, boolean paramBoolean)
  {
    // Each attachment flag is true only when the caller asks for attachments and the matching S4
    // setting is also on.
    handleAction(paramInt, (paramBoolean) && (this.settings.s4Enabled), (paramBoolean) && (this.settings.s4XlsEnabled));
  }
  
  public void exportToSheet()
  {
    ReportFragment.exportAsync(this.publisher, ReportTaskRunner.ReportCallback.Export, this.data.publisherName, this.activity, this.data.period, this.data.reportType);
  }
  
  /**
   * When checkPioneer shows its warning it returns false, and the dialog's OK button calls
   * retrySend later instead.
   */
  public void onSendClicked()
  {
    if (checkPioneer()) {
      retrySend();
    }
  }
  
  /**
   * Replays the stored code through performAction, which stores it again as lastAction.
   */
  public void repeatLastAction()
  {
    performAction(this.lastAction);
  }
  
  /**
   * Zero and negative counts are skipped. A count of 3 adds label, separator string, a space, "3"
   * and a newline.
   */
  protected void appendCount(StringBuilder paramStringBuilder, int paramInt1, int paramInt2)
  {
    appendLine(paramStringBuilder, paramInt1, paramInt2, paramInt2 > 0);
  }
  
  /**
   * Produces the same "label, separator, space, value" line shape as joinLabel, but only when the
   * flag is true.
   */
  protected void appendLine(StringBuilder paramStringBuilder, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    if (paramBoolean)
    {
      paramStringBuilder.append(this.context.getString(paramInt1));
      paramStringBuilder.append(this.context.getString(2131755349));
      paramStringBuilder.append(" ");
      paramStringBuilder.append(paramInt2);
      paramStringBuilder.append("\n");
    }
  }
  
  protected void appendText(StringBuilder paramStringBuilder, int paramInt, String paramString)
  {
    appendLabeled(paramStringBuilder, this.context.getString(paramInt), paramString);
  }
  
  /**
   * Blank values add nothing, so an empty note leaves no line behind.
   */
  protected void appendLabeled(StringBuilder paramStringBuilder, String paramString1, String paramString2)
  {
    if (!StringUtils.isBlank(paramString2))
    {
      paramStringBuilder.append(paramString1);
      paramStringBuilder.append(this.context.getString(2131755349));
      paramStringBuilder.append(" ");
      paramStringBuilder.append(paramString2);
      paramStringBuilder.append("\n");
    }
  }
  
  /**
   * Builds the plain-text body used by SMS, WhatsApp and the generic text share. With the flag
   * set, the name and period lines are wrapped in asterisks, which WhatsApp shows as bold.
   */
  private String buildBodyText(boolean paramBoolean)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    if (!StringUtils.isBlank(this.settings.messageBegin))
    {
      localStringBuilder.append(this.settings.messageBegin);
      localStringBuilder.append("\n");
    }
    // The name line appears only when the totals carry publisher data.
    if (this.data.hasData)
    {
      if (paramBoolean) {
        localStringBuilder.append("*");
      }
      localStringBuilder.append(this.context.getString(2131755024));
      localStringBuilder.append(this.context.getString(2131755349));
      localStringBuilder.append(" ");
      localStringBuilder.append(this.data.publisherName);
      if (paramBoolean) {
        localStringBuilder.append("*");
      }
      localStringBuilder.append("\n");
    }
    if (paramBoolean) {
      localStringBuilder.append("*");
    }
    localStringBuilder.append(this.context.getString(2131755023));
    localStringBuilder.append(this.context.getString(2131755349));
    localStringBuilder.append(" ");
    localStringBuilder.append(CommonUtils.formatDate(this.context, this.data.period.month, this.data.period.year));
    if (paramBoolean) {
      localStringBuilder.append("*");
    }
    localStringBuilder.append("\n");
    // Starts as the normal hours label. The alt branch switches it when pioneerType is 0.
    int hoursLabelRes = 2131755022;
    // In the normal layout, count lines are dropped at zero, but the hours line is always written,
    // since appendText skips only blank text.
    if (!this.useAlt)
    {
      appendCount(localStringBuilder, 2131755019, this.data.placements);
      appendCount(localStringBuilder, 2131755021, this.data.video);
      appendText(localStringBuilder, 2131755022, this.data.minutesTotal.format(this.context));
      appendCount(localStringBuilder, 2131755020, this.data.returnVisits);
    }
    else
    {
      String hoursText;
      // With pioneerType 0 a fixed string replaces the hours value, under a different label.
      if (this.summary.pioneerType == 0)
      {
        hoursText = this.context.getString(2131755372);
        hoursLabelRes = 2131755590;
      }
      else
      {
        hoursText = this.data.minutesTotal.format(this.context);
      }
      appendText(localStringBuilder, hoursLabelRes, hoursText);
    }
    // In alt mode the studies line is forced even when the count is 0.
    appendLine(localStringBuilder, 2131755018, this.data.bibleStudies, (this.data.bibleStudies > 0) || (this.useAlt));
    if (this.data.miles > 0)
    {
      // Reuses the text bindDetails placed in countView rather than formatting the distance again.
      localStringBuilder.append(this.countView.getText());
      localStringBuilder.append("\n");
    }
    if (!this.data.minutesLdc.isEmpty()) {
      appendLabeled(localStringBuilder, ReportUtils.getTpUser(this.context), this.data.minutesLdc.format(this.context));
    }
    appendText(localStringBuilder, 2131755305, this.data.noteText);
    // The closing text is separated by a newline. The note line above already ends with its own
    // newline.
    if (!StringUtils.isBlank(this.settings.messageEnd))
    {
      localStringBuilder.append("\n");
      localStringBuilder.append(this.settings.messageEnd);
    }
    return localStringBuilder.toString();
  }
  
  private ArrayAdapter createAdapter(List<AppUtils.ListItem> paramList)
  {
    return AppUtils.createListItemAdapter(this.context, paramList);
  }
  
  /**
   * Chains into formatLabel and joinLabel. For example, a count of 4 becomes the resolved label,
   * the separator string, a space and "4".
   */
  public static String formatLine(Context paramContext, int paramInt1, int paramInt2)
  {
    return formatLabel(paramContext, paramInt1, String.valueOf(paramInt2));
  }
  
  protected static String formatLabel(Context paramContext, int paramInt, String paramString)
  {
    return joinLabel(paramContext, paramContext.getString(paramInt), paramString);
  }
  
  public static String joinLabel(Context paramContext, String paramString1, String paramString2)
  {
    return paramString1 + paramContext.getString(2131755349) + " " + paramString2;
  }
  
  /**
   * Builds the work for a background thread. Nothing happens unless prepare() accepts the
   * callback. When it does, a toast is shown, the workbook is written with request code 8501, and
   * only a non-null file URI is passed to sendResult.
   */
  private static Runnable createExportTask(final ReportUtils.PublisherInfo paramPublisherInfo, final ReportTaskRunner.ReportCallback paramReportCallback, final Activity paramActivity, final ReportDatabase.ReportTotals paramReportTotals, final ReportDatabase.ReportSummary paramReportSummary, final ReportSettings paramReportSettings)
  {
    return new Runnable()
    {
      public void run()
      {
        ReportTaskRunner.DocumentRef localDocumentRef = ReportTaskRunner.createDocumentRef(paramActivity);
        if (localDocumentRef.prepare(paramActivity, paramReportCallback))
        {
          ErrorLogger.showToast(paramActivity, 2131755296);
          Uri localUri = CardReport.createExcelFile(paramActivity, paramReportTotals, paramReportSummary, paramReportSettings, localDocumentRef, 8501);
          if (localUri != null)
          {
            long publisherId = paramPublisherInfo.getId();
            Bitmap localBitmap = ReportUtils.loadContactPhoto(publisherId, paramActivity);
            // The notification id and contact photo both come from the publisher id, and the photo
            // goes with the URI to sendResult.
            ReportTaskRunner.sendResult(paramReportCallback, localUri, paramActivity, paramActivity.getString(2131755446), paramReportTotals.publisherName, ReportUtils.reportCardNotificationId(publisherId), 2131230930, localBitmap, ReportUtils.getServiceReportsTitle(paramActivity));
          }
        }
      }
    };
  }
  
  /**
   * Starts a new thread only when S4 spreadsheet output is enabled. Otherwise the background share
   * and export do nothing at all.
   */
  private static void exportIfEnabled(ReportUtils.PublisherInfo paramPublisherInfo, ReportTaskRunner.ReportCallback paramReportCallback, Activity paramActivity, ReportDatabase.ReportTotals paramReportTotals, ReportDatabase.ReportSummary paramReportSummary, ReportSettings paramReportSettings)
  {
    if (paramReportSettings.s4XlsEnabled) {
      new Thread(createExportTask(paramPublisherInfo, paramReportCallback, paramActivity, paramReportTotals, paramReportSummary, paramReportSettings)).start();
    }
  }
  
  /**
   * Runs on the calling thread and differs from shareDirect only in its callback, Export instead
   * of Share.
   */
  private void exportDirect()
  {
    ReportExporter.shareReport(this.publisher, ReportTaskRunner.ReportCallback.Export, this.activity, this.data, this.summary, this.settings);
  }
  
  private void exportBackground()
  {
    exportIfEnabled(this.publisher, ReportTaskRunner.ReportCallback.Export, this.activity, this.data, this.summary, this.settings);
  }
  
  private void shareDirect()
  {
    ReportExporter.shareReport(this.publisher, ReportTaskRunner.ReportCallback.Share, this.activity, this.data, this.summary, this.settings);
  }
  
  private void shareBackground()
  {
    exportIfEnabled(this.publisher, ReportTaskRunner.ReportCallback.Share, this.activity, this.data, this.summary, this.settings);
  }
  
  /**
   * Sheet export (702) is always offered. Codes 805 and 906 are added only for report types other
   * than 5, and only when their settings are on.
   */
  private void showActionDialog()
  {
    final List localList = new ArrayList();
    localList.add(new AppUtils.ListItem(702, this.context.getString(2131755472), this.context.getString(2131755473)));
    if (this.data.reportType != 5)
    {
      if (this.settings.s4Enabled) {
        localList.add(new AppUtils.ListItem(805, this.context.getString(2131755446), this.context.getString(2131755566)));
      }
      if (this.settings.s4XlsEnabled) {
        localList.add(new AppUtils.ListItem(906, this.context.getString(2131755564), this.context.getString(2131755566)));
      }
    }
    // A single choice runs immediately without a dialog. A type 5 report, for example, always goes
    // straight to 702.
    if (localList.size() == 1)
    {
      performAction(((AppUtils.ListItem)localList.get(0)).getLabelRes());
      return;
    }
    // The negative button has no listener, so cancelling only dismisses the dialog.
    new AlertDialog.Builder(this.context).setTitle(2131755271).setIcon(AppUtils.getThemedIcon(this.context, 2131230919)).setAdapter(createAdapter(localList), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        CardReport.this.performAction(((AppUtils.ListItem)localList.get(paramAnonymousInt)).getLabelRes());
      }
    }).setCancelable(true).setNegativeButton(17039360, null).show();
  }
  
  private void showMenu()
  {
    // The popup is anchored to reportButton. The item that opens the adjust dialog is made visible
    // here only for report type 1.
    ActionMenuPopup localActionMenuPopup = new ActionMenuPopup(this.context, this.reportButton, 2131558408, 8388613);
    MenuItem localMenuItem = localActionMenuPopup.getMenu().findItem(2131296479);
    if (this.data.reportType == 1)
    {
      localMenuItem.setVisible(true);
      // With no leftover minutes there is nothing to round, so the item is disabled and its icon
      // is drawn untinted.
      if (this.data.minutesTotal.minutes == 0)
      {
        localMenuItem.setEnabled(false);
        localMenuItem.setIcon(AppUtils.getTintedIcon(this.context, 2131230922, false));
      }
    }
    localActionMenuPopup.setOnItemClickListener(new ActionMenuPopup.ItemClickListener()
    {
      public boolean onMenuItemClick(MenuItem paramAnonymousMenuItem)
      {
        // Every branch, including unknown ids, returns true, so the popup always reports the click
        // as handled.
        switch (paramAnonymousMenuItem.getItemId())
        {
        case 2131296470: 
          CardReport.this.showActionDialog();
          return true;
        case 2131296474: 
          CardReport.this.openGoalSave();
          return true;
        case 2131296477: 
          CardReport.this.onNotesClicked();
          return true;
        case 2131296479: 
          CardReport.this.showAdjustDialog(false);
          return true;
        default: 
          return true;
        }
      }
    });
    localActionMenuPopup.show();
  }
  
  /**
   * Writes a balancing pair of zero-activity entries so the report month shows whole hours. It
   * also updates the in-memory total so the card matches the database without being bound again.
   */
  private void applyAdjustment(int paramInt, boolean paramBoolean)
  {
    // A new database handle is opened for each call and always closed in finally, even when an
    // insert throws.
    ReportDatabase localReportDatabase = new ReportDatabase(this.context, false, this.publisher);
    try
    {
      localReportDatabase.withVersionUpgrade();
      // Both dates start on day 1 of the report month. The first keeps the report month and the
      // second is moved to the next month by addMonths(1), so each branch below writes one matching
      // pair of entries.
      CommonUtils.DateValue localDateValue1 = new CommonUtils.DateValue(this.data.period.year, this.data.period.month, 1);
      CommonUtils.DateValue localDateValue2 = new CommonUtils.DateValue(this.data.period.year, this.data.period.month, 1);
      localDateValue1.setDay(1);
      localDateValue2.addMonths(1);
      localDateValue2.setDay(1);
      int minutes;
      // Moves leftover minutes to the next month. With 1h40, the report month gets -40 and the
      // next month +40, and the card shows 1h00.
      if (paramInt == 2131755557)
      {
        minutes = this.data.minutesTotal.minutes;
        localReportDatabase.insertEmptyService(localDateValue1, -minutes);
        localReportDatabase.insertEmptyService(localDateValue2, minutes);
        // If an insert throws first, this line is skipped and the shown total stays as it was.
        this.data.minutesTotal.minutes = 0;
      }
      else if (paramInt == 2131755561)
      {
        // Rounds up to the next full hour by writing the missing minutes as a cancelling pair with
        // the opposite signs. With 1h40 shown, minutes is 20: the first date gets +20, the second -20,
        // and the card shows 2h00.
        minutes = 60 - this.data.minutesTotal.minutes;
        localReportDatabase.insertEmptyService(localDateValue1, minutes);
        localReportDatabase.insertEmptyService(localDateValue2, -minutes);
        CommonUtils.ChronoTime localChronoTime = this.data.minutesTotal;
        localChronoTime.minutes = 0;
        localChronoTime.hours += 1;
      }
    }
    catch (Exception localException)
    {
      // Errors are only logged, so the change notice and the optional send still run afterwards.
      ErrorLogger.logError(localException, this.context);
    }
    finally
    {
      localReportDatabase.close();
    }
    // The owner is notified after every attempt so it can reload the changed totals.
    notifyChanged();
    // Passing false to showSendDialog keeps the adjust step from being offered a second time.
    if (paramBoolean) {
      showSendDialog(false);
    }
  }
  
  /**
   * With 40 leftover minutes, minutesToHour is "20" and minutesOverHour is "40". These fill the
   * round-up and round-down choices.
   */
  private void showAdjustDialog(final boolean paramBoolean)
  {
    String minutesToHour = String.valueOf(60 - this.data.minutesTotal.minutes);
    String minutesOverHour = String.valueOf(this.data.minutesTotal.minutes);
    final List localList = new ArrayList();
    localList.add(new AppUtils.ListItem(2131755561, StringUtils.pickVariant(this.context.getString(2131755555, "    +" + minutesToHour), this.context.getString(2131755556, "    -" + minutesToHour))));
    localList.add(new AppUtils.ListItem(2131755557, StringUtils.pickVariant(this.context.getString(2131755555, "    -" + minutesOverHour), this.context.getString(2131755556, "    +" + minutesOverHour))));
    // Shown only on the send path. Its code matches neither branch in applyAdjustment, so choosing
    // it writes nothing and goes straight on to sending.
    if (paramBoolean) {
      localList.add(new AppUtils.ListItem(2131755558, this.context.getString(2131755559)));
    }
    new AlertDialog.Builder(this.context).setTitle(StringUtils.formatRes(this.context, 2131755618, this.data.minutesTotal.format(this.context))).setIcon(AppUtils.getThemedIcon(this.context, 2131230922)).setAdapter(createAdapter(localList), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        CardReport.this.applyAdjustment(((AppUtils.ListItem)localList.get(paramAnonymousInt)).getLabelRes(), paramBoolean);
      }
    }).setCancelable(true).setNegativeButton(17039360, null).show();
  }
  
  private boolean shouldAllow(boolean attachPdf, boolean attachXls, ReportTaskRunner.DocumentRef paramDocumentRef, int paramInt)
  {
    // Without attachments this returns true and never asks the DocumentRef. Otherwise allows()
    // decides, using the caller's request code.
    return (!attachPdf) && (!attachXls) || (paramDocumentRef.allows(this.activity, paramInt));
  }
  
  private void retrySend()
  {
    // The adjust step is offered unless the card is in alt mode with pioneerType 0.
    showSendDialog((!this.useAlt) || (this.summary.pioneerType != 0));
  }
  
  /**
   * Holds at most two entries, the report file first and then the spreadsheet, in that order.
   */
  private ArrayList buildAttachments(boolean attachPdf, boolean attachXls, ReportTaskRunner.DocumentRef paramDocumentRef, int paramInt)
  {
    ArrayList localArrayList = new ArrayList();
    if (attachPdf) {
      localArrayList.add(ReportExporter.writeReportFile(this.activity, this.data, this.summary, this.settings, paramDocumentRef));
    }
    if (attachXls) {
      localArrayList.add(createExcelFile(this.activity, this.data, this.summary, this.settings, paramDocumentRef, paramInt));
    }
    return localArrayList;
  }
  
  private void handleAction(int paramInt, boolean attachPdf, boolean attachXls)
  {
    int actionCode;
    // Codes -1 and the send-channel resources are handled here directly. Only the two S4 codes
    // leave the switch to reach performAction.
    switch (paramInt)
    {
    case -1: 
      // Used when no send channel is configured. It sends a plain email without attachments.
      ErrorLogger.sendEmail(this.context, getSubject(), getBodyReportEmail());
      return;
    case 2131755027: 
      AppUtils.openWhatsAppChat(this.context, this.settings.whatsApp, buildBodyText(true));
      return;
    // The two S4 send choices map to the Share codes 804 and 905, unlike the Export codes 805 and
    // 906 used in the action dialog.
    case 2131755446: 
      actionCode = 804;
      break;
    case 2131755564: 
      actionCode = 905;
      break;
    case 2131755568: 
      // A null number is replaced with an empty string and stored back into settings, so later
      // sends see the empty string too.
      if (this.settings.sms == null) {
        this.settings.sms = "";
      }
      ErrorLogger.sendSms(this.context, this.settings.sms, buildBodyText(false));
      return;
    case 2131755571: 
      ErrorLogger.sendText(this.context, getSubject(), buildBodyText(false));
      return;
    case 2131755581: 
    {
      ReportTaskRunner.DocumentRef localDocumentRef = ReportTaskRunner.createDocumentRef(this.activity);
      // Email goes out only when shouldAllow passes. Attachments are built with request code 704,
      // and the configured address is passed along with the subject and body.
      if (shouldAllow(attachPdf, attachXls, localDocumentRef, 704)) {
        ErrorLogger.sendEmailWithAttachments(this.context, getSubject(), getBodyReportEmail(), buildAttachments(attachPdf, attachXls, localDocumentRef, 704), this.settings.email);
      }
      return;
    }
    case 2131755611: 
      ReportUtils.launchSecretaryReport(this.activity, this.publisher, this.data, this.summary);
      return;
    default: 
      return;
    }
    // Reached only from the two S4 cases, and it also records the code for repeatLastAction.
    performAction(actionCode);
  }
  
  /**
   * Fills the S4 spreadsheet template and saves it through paramDocumentRef. It returns null when
   * access is refused, when the template fails to load, or after a reported exception.
   */
  private static Uri createExcelFile(Activity paramActivity, ReportDatabase.ReportTotals paramReportTotals, ReportDatabase.ReportSummary paramReportSummary, ReportSettings paramReportSettings, ReportTaskRunner.DocumentRef paramDocumentRef, int paramInt)
  {
    try
    {
      // Every report type is tested with isPlacementsExempt here, and the result selects both the
      // template and the cell layout.
      boolean exempt = ReportUtils.isPlacementsExempt(paramReportTotals.period);
      ReportTaskRunner.DocumentRef localDocumentRef = ReportsPreference.GetFileS4Excel(paramActivity, paramInt, exempt);
      if (localDocumentRef.checkAccess(paramActivity, true))
      {
        TableDocument localWorkbook = new TableDocument();
        if (localDocumentRef.load(paramActivity, localWorkbook))
        {
          TableDocument.TableView localTableView = localWorkbook.getTable(0);
          // Cells are given as the two numbers passed to setText/setNumber on the first table. The
          // name and period go to (1, 2) and (1, 3).
          localTableView.setText(1, 2, paramReportTotals.publisherName);
          localTableView.setText(1, 3, paramReportTotals.period.format(paramActivity));
          // The exempt layout writes a check mark and studies, and writes hours only for a nonzero
          // pioneerType. The other layout writes five counts into columns 5 to 9.
          if (exempt)
          {
            localTableView.setText(2, 5, "✔");
            localTableView.setNumber(2, 6, paramReportTotals.bibleStudies);
            if (paramReportSummary.pioneerType != 0) {
              localTableView.setText(2, 7, paramReportTotals.minutesTotal.format(paramActivity));
            }
          }
          else
          {
            localTableView.setNumber(2, 5, paramReportTotals.placements);
            localTableView.setNumber(2, 6, paramReportTotals.video);
            localTableView.setText(2, 7, paramReportTotals.minutesTotal.format(paramActivity));
            localTableView.setNumber(2, 8, paramReportTotals.returnVisits);
            localTableView.setNumber(2, 9, paramReportTotals.bibleStudies);
          }
          String summaryText = ReportExporter.buildSummary(paramActivity, paramReportTotals, paramReportSummary, paramReportSettings);
          // The summary cell (0, 12) stays untouched when the summary is blank.
          if (!StringUtils.isBlank(summaryText)) {
            localTableView.setText(0, 12, summaryText);
          }
          // The file name is "S4_" followed by the period suffix, "_" and publisherName.
          return paramDocumentRef.save(paramActivity, localWorkbook, "S4_".concat(paramReportTotals.period.fileSuffix()).concat("_").concat(paramReportTotals.publisherName));
        }
      }
    }
    catch (Exception localException)
    {
      ErrorLogger.reportError(localException, paramActivity);
    }
    return null;
  }
  
  /**
   * Nothing is sent unless the publisher's requireId check passes. The flag asks for the adjust
   * step first when leftover minutes exist.
   */
  private void showSendDialog(boolean paramBoolean)
  {
    if (!this.publisher.requireId(this.activity)) {
      return;
    }
    // Leftover minutes are offered for adjustment before sending
    if ((paramBoolean) && (this.data.minutesTotal.minutes > 0))
    {
      showAdjustDialog(true);
      return;
    }
    final List localList = new ArrayList();
    // The secretary option is listed only when that app is installed.
    if (ReportUtils.isSecretaryInstalled(this.context)) {
      localList.add(new AppUtils.ListItem(2131755611, this.context.getString(2131755612)));
    }
    if (this.settings.sendEmail)
    {
      // The email entry shows the configured address, or a fallback string when the address is
      // blank.
      String emailLabel = StringUtils.isBlank(this.settings.email) ? this.context.getString(2131755582) : this.settings.email;
      localList.add(new AppUtils.ListItem(2131755581, emailLabel));
    }
    // channelCount counts only the message channels: SMS, WhatsApp and text. Email is not counted, so the S4
    // attachment choices below appear only when at least one message channel is on.
    int channelCount;
    if (this.settings.sendSms)
    {
      localList.add(new AppUtils.ListItem(2131755568, this.settings.sms));
      channelCount = 1;
    }
    else
    {
      channelCount = 0;
    }
    if (this.settings.sendWhatsApp)
    {
      localList.add(new AppUtils.ListItem(2131755027, this.settings.whatsApp));
      channelCount += 1;
    }
    if (this.settings.sendText)
    {
      localList.add(new AppUtils.ListItem(2131755571, this.context.getString(2131755609)));
      channelCount += 1;
    }
    if ((this.settings.s4Enabled) && (channelCount > 0)) {
      localList.add(new AppUtils.ListItem(2131755446, this.context.getString(2131755567)));
    }
    if ((this.settings.s4XlsEnabled) && (channelCount > 0)) {
      localList.add(new AppUtils.ListItem(2131755564, this.context.getString(2131755567)));
    }
    int actionCode;
    // With no entries, -1 sends a plain email. With one entry it runs directly. With more, a
    // dialog is shown and the choice is made in its click handler.
    switch (localList.size())
    {
    case 0: 
      actionCode = -1;
      break;
    case 1: 
      actionCode = ((AppUtils.ListItem)localList.get(0)).getLabelRes();
      break;
    default: 
      new AlertDialog.Builder(this.context).setTitle(2131755569).setIcon(AppUtils.getThemedIcon(this.context, 2131230918)).setAdapter(createAdapter(localList), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          CardReport.this.handleSendAction(((AppUtils.ListItem)localList.get(paramAnonymousInt)).getLabelRes(), CardReport.this.settings);
        }
      }).setCancelable(true).setNegativeButton(17039360, null).show();
      return;
    }
    handleSendAction(actionCode, this.settings);
  }
  
  /**
   * Attachment flags come straight from the settings, unlike performActionFor, where the caller
   * can turn them off.
   */
  private void handleSendAction(int paramInt, ReportSettings paramReportSettings)
  {
    handleAction(paramInt, paramReportSettings.s4Enabled, paramReportSettings.s4XlsEnabled);
  }
  
  /**
   * Returns a new settings object on each call. Text sharing is the only channel on by default,
   * and the opening message defaults to a resource string followed by a newline.
   */
  public static ReportSettings loadSettings(Context paramContext)
  {
    SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(paramContext);
    ReportSettings localReportSettings = new ReportSettings();
    localReportSettings.sendEmail = localSharedPreferences.getBoolean("prefReportsSendEmail", false);
    localReportSettings.sendSms = localSharedPreferences.getBoolean("prefReportsSendSMS", false);
    localReportSettings.sendWhatsApp = localSharedPreferences.getBoolean("prefReportsSendWhatsApp", false);
    localReportSettings.sendText = localSharedPreferences.getBoolean("prefReportsSendText", true);
    localReportSettings.email = localSharedPreferences.getString("prefReportsEmail", "");
    localReportSettings.sms = localSharedPreferences.getString("prefReportsSMS", "");
    localReportSettings.whatsApp = localSharedPreferences.getString("prefReportsWhatsApp", "");
    localReportSettings.messageBegin = localSharedPreferences.getString("prefReportsMessageBegin", paramContext.getString(2131755604) + "\n");
    localReportSettings.messageEnd = localSharedPreferences.getString("prefReportsMessageEnd", paramContext.getString(2131755606));
    localReportSettings.s4Enabled = localSharedPreferences.getBoolean("prefReportS4", false);
    localReportSettings.s4XlsEnabled = localSharedPreferences.getBoolean("prefReportS4Xls", false);
    // The stored mode comes from ReportUtils.getDistance, and getMode() later turns it into a
    // label resource.
    localReportSettings.mode = ReportUtils.getDistance(localSharedPreferences);
    return localReportSettings;
  }
  
  /**
   * Hidden only when the count is 0 or less and the card is in legacy mode. Otherwise even 0 is
   * shown. For example, 0 placements with useAlt true hides the line when legacyEnabled is false
   * and shows it when legacyEnabled is true.
   */
  private void setOptionalText(TextView paramTextView, int paramInt1, int paramInt2)
  {
    int visibility;
    if ((paramInt2 <= 0) && (isLegacyMode()))
    {
      visibility = View.GONE;
    }
    else
    {
      paramTextView.setText(formatCount(paramInt1, paramInt2));
      visibility = View.VISIBLE;
    }
    paramTextView.setVisibility(visibility);
  }
  
  /**
   * The code is recorded before the switch, so even an unknown code becomes lastAction. 702
   * exports asynchronously, 804 and 805 run on the calling thread, and 905 and 906 start threads
   * through exportIfEnabled.
   */
  private void performAction(int paramInt)
  {
    this.lastAction = paramInt;
    switch (paramInt)
    {
    case 702: 
      exportToSheet();
      return;
    case 804: 
      shareDirect();
      return;
    case 805: 
      exportDirect();
      return;
    case 905: 
      shareBackground();
      return;
    case 906: 
      exportBackground();
      return;
    default: 
      return;
    }
  }
  
  /**
   * Legacy mode holds only when useAlt is true and legacy fields are disabled. For example, useAlt
   * true with legacyEnabled false gives true.
   */
  private boolean isLegacyMode()
  {
    return (this.useAlt) && (!this.legacyEnabled);
  }
  
  public CardReport(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    this.context = paramContext;
    // The context must be an Activity, or this cast throws. Activity-only calls such as
    // startActivityForResult depend on it.
    this.activity = ((Activity)paramContext);
    // The layout is inflated straight into this LinearLayout, so the findViewById lookups below
    // resolve inside the card.
    LayoutInflater.from(paramContext).inflate(2131492898, this, true);
    this.amountView = ((TextView)findViewById(2131296653));
    this.secondaryView = ((TextView)findViewById(2131296654));
    this.publisherView = ((TextView)findViewById(2131296646));
    this.countView = ((TextView)findViewById(2131296632));
    this.placementsView = ((TextView)findViewById(2131296643));
    this.videoView = ((TextView)findViewById(2131296662));
    this.returnVisitsView = ((TextView)findViewById(2131296648));
    this.studiesView = ((TextView)findViewById(2131296585));
    this.emptyView = ((TextView)findViewById(2131296633));
    this.auxPioneerView = ((TextView)findViewById(2131296642));
    this.publisherView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        CardReport.this.onCardClicked();
      }
    });
    this.shareButton = ((Button)findViewById(2131296375));
    // The share button label is the string resource with every "..." removed.
    this.shareButton.setText(paramContext.getString(2131755280).replace("...", ""));
    this.shareButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        // The share button emails the share subject and body, with no attachments.
        ErrorLogger.sendEmail(CardReport.this.context, CardReport.this.getSubjectShare(), CardReport.this.getBodyReportShare());
      }
    });
    this.reportButton = ((Button)findViewById(2131296369));
    this.reportButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        CardReport.this.showMenu();
      }
    });
    this.messageView = ((TextView)findViewById(2131296637));
    this.messageView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        CardReport.this.onNotesClicked();
      }
    });
    this.detailView = ((TextView)findViewById(2131296609));
    this.detailView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        CardReport.this.openGoalSave();
      }
    });
    this.legacyEnabled = GeneralPreference.IsLegacyFieldsEnabled(paramContext);
  }
  
  /**
   * Builds the email body in the same order as buildBodyText, but with the AlertDialogBuilder line
   * helpers, other label resources and a blank line after the period.
   */
  private String getBodyReportEmail()
  {
    AlertDialogBuilder localAlertDialogBuilder = new AlertDialogBuilder(this.context);
    if (!StringUtils.isBlank(this.settings.messageBegin)) {
      localAlertDialogBuilder.addLine(this.settings.messageBegin);
    }
    if (this.data.hasData) {
      localAlertDialogBuilder.addLabeled(this.context.getString(2131755292), this.data.publisherName);
    }
    localAlertDialogBuilder.addLabeled(this.context.getString(2131755284), this.data.period.format(this.context));
    localAlertDialogBuilder.addBlankLine();
    if (!this.useAlt)
    {
      addIntLine(localAlertDialogBuilder, 2131755437, this.data.placements);
      addIntLine(localAlertDialogBuilder, 2131755452, this.data.video);
      addNamedLine(localAlertDialogBuilder, this.context.getString(2131755619), this.data.minutesTotal.format(this.context));
      addIntLine(localAlertDialogBuilder, 2131755444, this.data.returnVisits);
    }
    else if (this.summary.pioneerType == 0)
    {
      addTextLine(localAlertDialogBuilder, 2131755590, this.context.getString(2131755372));
    }
    else
    {
      addNamedLine(localAlertDialogBuilder, this.context.getString(2131755619), this.data.minutesTotal.format(this.context));
    }
    // Studies are forced into the body in alt mode even at 0, matching buildBodyText.
    addIntLineIf(localAlertDialogBuilder, 2131755421, this.data.bibleStudies, (this.data.bibleStudies > 0) || (this.useAlt));
    if (this.data.miles > 0) {
      // The distance line is labelled with the resource from settings.getMode(), not with
      // countView's text.
      addIntLine(localAlertDialogBuilder, this.settings.getMode(), this.data.miles);
    }
    if (!this.data.minutesLdc.isEmpty()) {
      addNamedLine(localAlertDialogBuilder, ReportUtils.getTpUser(this.context), this.data.minutesLdc.format(this.context));
    }
    if (!StringUtils.isBlank(this.data.noteText)) {
      addTextLine(localAlertDialogBuilder, 2131755305, this.data.noteText);
    }
    localAlertDialogBuilder.addBlankLine();
    localAlertDialogBuilder.addFooter(this.settings.messageEnd);
    return localAlertDialogBuilder.toString();
  }
  
  /**
   * Builds up to three blocks: totals when data is bound, goal details when the summary is within
   * its window, and averages when chart data exists.
   */
  private String getBodyReportShare()
  {
    AlertDialogBuilder localAlertDialogBuilder = new AlertDialogBuilder(this.context);
    if (this.data != null)
    {
      if (this.data.hasData) {
        localAlertDialogBuilder.addLabeled(this.context.getString(2131755292), this.data.publisherName);
      }
      String periodLabel;
      String periodText;
      // Type 5 reports show the period through toKey(), under a different label.
      if (this.data.reportType == 5)
      {
        periodLabel = this.context.getString(2131755351);
        periodText = this.data.period.toKey();
      }
      else
      {
        periodLabel = this.context.getString(2131755284);
        periodText = this.data.period.format(this.context);
      }
      localAlertDialogBuilder.addLabeled(periodLabel, periodText);
      // This uses isLegacyMode rather than useAlt, so alt-mode cards with legacy fields enabled
      // still list every count.
      if (!isLegacyMode())
      {
        addIntLine(localAlertDialogBuilder, 2131755437, this.data.placements);
        addIntLine(localAlertDialogBuilder, 2131755452, this.data.video);
        addTextLine(localAlertDialogBuilder, 2131755619, this.data.minutesTotal.format(this.context));
        addIntLine(localAlertDialogBuilder, 2131755444, this.data.returnVisits);
      }
      else if (this.summary.pioneerType == 0)
      {
        addTextLine(localAlertDialogBuilder, 2131755590, this.context.getString(2131755372));
      }
      else
      {
        addTextLine(localAlertDialogBuilder, 2131755619, this.data.minutesTotal.format(this.context));
      }
      addIntLineIf(localAlertDialogBuilder, 2131755421, this.data.bibleStudies, (this.data.bibleStudies > 0) || (isLegacyMode()));
      // No miles check is needed here, because addIntLine skips values of 0 or less.
      addIntLine(localAlertDialogBuilder, this.settings.getMode(), this.data.miles);
      if (!this.data.minutesLdc.isEmpty()) {
        addNamedLine(localAlertDialogBuilder, ReportUtils.getTpUser(this.context), this.data.minutesLdc.format(this.context));
      }
      localAlertDialogBuilder.addBlankLine();
    }
    if (this.summary.isWithinWindow())
    {
      localAlertDialogBuilder.addHeading(StringUtils.formatRes(this.context, 2131755585, this.summary.monthMinutes.format(this.context)));
      localAlertDialogBuilder.addText(this.summary.describe(this.context));
      if (this.summary.goalTime != null) {
        addTextLine(localAlertDialogBuilder, 2131755470, this.summary.goalTime.format(this.context));
      }
      if (this.summary.reportDays > 0) {
        addIntLine(localAlertDialogBuilder, 2131755469, this.summary.reportDays);
      }
      // Carried minutes take precedence. The per-day figure is used only without them and when
      // reportDays is positive.
      if (this.summary.carryMinutes != null) {
        addTextLine(localAlertDialogBuilder, 2131755471, this.summary.carryMinutes.format(this.context));
      } else if ((this.summary.minutesPerDay != null) && (this.summary.reportDays > 0)) {
        addTextLine(localAlertDialogBuilder, 2131755467, this.summary.minutesPerDay.format(this.context));
      }
      if (this.summary.minutesPerMonth != null) {
        addTextLine(localAlertDialogBuilder, 2131755468, this.summary.minutesPerMonth.format(this.context));
      }
      if (this.summary.timeOverGoal != null)
      {
        // The label is chosen by the sign of timeOverGoal, and the formatted value is written
        // under it.
        int labelRes = this.summary.timeOverGoal.isNegative() ? 2131755615 : 2131755614;
        addTextLine(localAlertDialogBuilder, labelRes, this.summary.timeOverGoal.format(this.context));
      }
      localAlertDialogBuilder.addBlankLine();
    }
    if (this.extraSummary != null)
    {
      localAlertDialogBuilder.addLabeled(this.context.getString(2131755578), this.extraSummary.chartLabel);
      // Average lines at 0 or below are skipped by addFloatLine, but the minutes average is always
      // written.
      addFloatLine(localAlertDialogBuilder, 2131755437, this.extraSummary.placementsAverage);
      addFloatLine(localAlertDialogBuilder, 2131755452, this.extraSummary.videoAverage);
      addTextLine(localAlertDialogBuilder, 2131755619, this.extraSummary.minutesAverage.format(this.context));
      addFloatLine(localAlertDialogBuilder, 2131755444, this.extraSummary.returnVisitsAverage);
      addFloatLine(localAlertDialogBuilder, 2131755421, this.extraSummary.bibleStudiesAverage);
      addFloatLine(localAlertDialogBuilder, this.settings.getMode(), this.extraSummary.milesAverage);
      if (!this.extraSummary.ldcAverage.isEmpty()) {
        addNamedLine(localAlertDialogBuilder, ReportUtils.getTpUser(this.context), this.extraSummary.ldcAverage.format(this.context));
      }
      localAlertDialogBuilder.addBlankLine();
    }
    return localAlertDialogBuilder.toString();
  }
  
  private String getSubject()
  {
    // Fills the subject resource with the month name, the year and the publisher name, which is
    // empty when the totals carry no publisher data.
    return this.context.getString(2131755500, new Object[] { CommonUtils.formatMonthName(this.context, this.data.period.month), Integer.valueOf(this.data.period.year), getSubjectNamePublisher() });
  }
  
  private String getSubjectNamePublisher()
  {
    if (this.data.hasData) {
      return this.data.publisherName;
    }
    return "";
  }
  
  /**
   * Gives "name period" when publisher data exists, otherwise just the period. Type 5 uses the
   * period key, as in getBodyReportShare.
   */
  private String getSubjectShare()
  {
    StringBuilder localStringBuilder = new StringBuilder();
    if (this.data.hasData) {
      localStringBuilder.append(this.data.publisherName).append(" ");
    }
    String periodText = this.data.reportType == 5 ? this.data.period.toKey() : this.data.period.format(this.context);
    return localStringBuilder.append(periodText).toString();
  }
  
  /**
   * Called after each adjustment attempt, with this card as the argument.
   */
  private void notifyChanged()
  {
    if (this.changedListener != null) {
      this.changedListener.onViewReady(this);
    }
  }
  
  public void setOnChangedListener(AppUtils.ViewCallback paramViewCallback)
  {
    this.changedListener = paramViewCallback;
  }
  
  public void setOnClickCardListener(View.OnClickListener paramOnClickListener)
  {
    this.cardClickListener = paramOnClickListener;
  }
  
  public void setOnClickNotesListener(View.OnClickListener paramOnClickListener)
  {
    this.notesClickListener = paramOnClickListener;
  }
  
  private void onCardClicked()
  {
    if (this.cardClickListener != null) {
      this.cardClickListener.onClick(this);
    }
  }
  
  private void onNotesClicked()
  {
    if (this.notesClickListener != null) {
      this.notesClickListener.onClick(this);
    }
  }
  
  public void setPublisherChanged(ReportUtils.PublisherInfo paramPublisherInfo)
  {
    this.publisher = paramPublisherInfo;
  }
  
  /**
   * A nonzero pioneerType stores the "pioneer" flag as true and continues. With type 0 and the
   * flag unset, a warning is shown and false is returned, so the send stops until OK is pressed.
   */
  private boolean checkPioneer()
  {
    SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    if (this.summary.pioneerType != 0)
    {
      // Once any card stores true here, the warning below is never shown again for any publisher.
      localSharedPreferences.edit().putBoolean("pioneer", true).apply();
      return true;
    }
    if (!localSharedPreferences.getBoolean("pioneer", false))
    {
      StringBuilder localStringBuilder = new StringBuilder(StringUtils.resString(this.context, 2131755365)).append("\n").append(this.context.getString(2131755600)).append("\n").append(this.context.getString(2131755192));
      // The don't-ask-again view is bound to the same "pioneer" key, and the dialog cannot be
      // dismissed by tapping outside it.
      new AlertDialog.Builder(this.context).setIcon(AppUtils.getWarningIcon(this.context)).setTitle(2131755569).setView(AppUtils.createDontAskAgainView(this.context, localStringBuilder.toString(), localSharedPreferences, "pioneer")).setCancelable(false).setPositiveButton(17039370, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          // OK calls retrySend, not checkPioneer, so the warning is not repeated within the same
          // attempt.
          CardReport.this.retrySend();
        }
      }).setNegativeButton(17039360, null).show();
      return false;
    }
    return true;
  }
  
  /**
   * Averages of 0 or below add nothing. Positive values are formatted with
   * CardAverage.formatValue.
   */
  protected void addFloatLine(AlertDialogBuilder paramAlertDialogBuilder, int paramInt, float paramFloat)
  {
    if (paramFloat > 0.0F) {
      addTextLine(paramAlertDialogBuilder, paramInt, CardAverage.formatValue(paramFloat));
    }
  }
  
  /**
   * Adds the line only for positive values. addIntLineIf lets callers force it.
   */
  protected void addIntLine(AlertDialogBuilder paramAlertDialogBuilder, int paramInt1, int paramInt2)
  {
    addIntLineIf(paramAlertDialogBuilder, paramInt1, paramInt2, paramInt2 > 0);
  }
  
  protected void addIntLineIf(AlertDialogBuilder paramAlertDialogBuilder, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    if (paramBoolean) {
      addTextLine(paramAlertDialogBuilder, paramInt1, String.valueOf(paramInt2));
    }
  }
  
  /**
   * The label resource and value are combined by StringUtils.formatRes and added as one text line.
   */
  protected void addTextLine(AlertDialogBuilder paramAlertDialogBuilder, int paramInt, String paramString)
  {
    paramAlertDialogBuilder.addText(StringUtils.formatRes(this.context, paramInt, paramString));
  }
  
  /**
   * Takes a label string that is already resolved, used for the name from getTpUser.
   */
  protected void addNamedLine(AlertDialogBuilder paramAlertDialogBuilder, String paramString1, String paramString2)
  {
    paramAlertDialogBuilder.addText(StringUtils.label(this.context, paramString1, paramString2));
  }
  
  protected String formatCount(int paramInt1, int paramInt2)
  {
    return formatLine(this.context, paramInt1, paramInt2);
  }
  
  /**
   * Produces the same shape as joinLabel: label, separator string, a space, then the formatted
   * time.
   */
  protected String formatPublisherLine(String paramString, CommonUtils.ChronoTime paramChronoTime)
  {
    return paramString + this.context.getString(2131755349) + " " + paramChronoTime.format(this.context);
  }
  
  /**
   * Package-private fields filled by loadSettings. The send dialog reads channels and addresses
   * from them, and the exports read the two S4 flags.
   */
  public static class ReportSettings
  {
    boolean sendEmail;
    boolean sendSms;
    boolean sendWhatsApp;
    boolean sendText;
    String email;
    String sms;
    String whatsApp;
    String messageBegin;
    String messageEnd;
    boolean s4Enabled;
    boolean s4XlsEnabled;
    int mode;
    
    public int getMode()
    {
      // Turns the stored distance mode into the label resource used by the distance lines.
      return ReportUtils.getPioneerLabelRes(this.mode);
    }
  }
}
