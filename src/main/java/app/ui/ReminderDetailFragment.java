/*
 * Shows one return-visit record as a read-only detail page and as a dialog. onCreateView looks up
 * every view and then calls refreshData. refreshData loads the record by the inherited recordId
 * into the inherited data bundle and binds each field, hiding the empty ones. showDetailsDialog
 * builds its dialog from that same bundle, so it shows whatever refreshData last stored.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.service.common.AlertDialogBuilder;
import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import com.service.reports.ReportUtils;
import com.service.reports.ReturnVisitEditFragment;
import util.StringUtils;
import app.list.BaseDetailFragment;
import task.ReportTaskRunner;

/**
 * Relies on the data, recordId and context members it inherits from BaseDetailFragment.
 */
public class ReminderDetailFragment extends BaseDetailFragment
{
	private TextView descriptionView;
	private TextView dateView;
	private TextView hourView;
	/**
	 * Wraps the three next views, and is shown only when at least one of them has content.
	 */
	private View nextSectionView;
	private TextView descriptionNextView;
	private TextView nextDateView;
	private TextView nextHourView;
	private TextView remindView;
	private View notesContainer;
	private TextView notesView;
	
	@Override
	protected void refreshData()
	{
		// Reloads from storage on every call and replaces the bundle that showDetailsDialog later
		// reads.
		data = ReportUtils.loadReturnVisitById(recordId, context);
		// A missing record becomes an empty Bundle, so each getString below yields null and getInt
		// yields 0. All optional views then hide, and the remind line shows its default text.
		if (data == null)
			data = new Bundle();
		// Date
		CommonUtils.DateValue date = new CommonUtils.DateValue(data);
		// Unlike the other fields, the date row stays visible with blank text instead of hiding.
		if (date.isEmpty())
			dateView.setText("");
		else
			dateView.setText(StringUtils.formatString(context, 2131755198, date.getDayOfWeek(context).concat("  ").concat(date.formatDate(context))));
		// Hour.
		String hour = data.getString("Hour");
		if (StringUtils.isEmpty(hour))
		{
			// The text is cleared as well as hidden, so no earlier hour is left behind.
			hourView.setText("");
			hourView.setVisibility(View.GONE);
		}
		else
		{
			hourView.setText(StringUtils.formatString(context, 2131755362, data.getString("Hour")));
			hourView.setVisibility(View.VISIBLE);
		}
		// Description
		String description = data.getString("Description");
		if (StringUtils.isEmpty(description))
		{
			descriptionView.setVisibility(View.GONE);
		}
		else
		{
			descriptionView.setVisibility(View.VISIBLE);
			descriptionView.setText(description);
		}
		// Next section
		boolean nextSection = false;
		// Next Description.
		String descriptionNext = data.getString("DescriptionNext");
		if (StringUtils.isEmpty(descriptionNext))
		{
			descriptionNextView.setVisibility(View.GONE);
		}
		else
		{
			// Any one of the next description, date or hour sets this flag. Each field still hides
			// on its own, but the enclosing section shows only if the flag is set.
			nextSection = true;
			descriptionNextView.setVisibility(View.VISIBLE);
			descriptionNextView.setText(descriptionNext);
		}
		// Date
		CommonUtils.DateValue next = new CommonUtils.DateValue(data, "Next");
		if (next.isEmpty())
		{
			nextDateView.setVisibility(View.GONE);
		}
		else
		{
			nextSection = true;
			nextDateView.setVisibility(View.VISIBLE);
			// Uses the same format resource and day-of-week layout as the main date, built from
			// the fields read with the Next prefix.
			nextDateView.setText(StringUtils.formatString(context, 2131755198, next.getDayOfWeek(context).concat("  ").concat(next.formatDate(context))));
		}
		// Hour
		String hourNext = data.getString("HourNext");
		if (StringUtils.isEmpty(hourNext))
		{
			nextHourView.setVisibility(View.GONE);
		}
		else
		{
			nextSection = true;
			nextHourView.setVisibility(View.VISIBLE);
			nextHourView.setText(StringUtils.formatString(context, 2131755362, hourNext));
		}
		// Показываем или нет?
		nextSectionView.setVisibility(nextSection ? View.VISIBLE : View.GONE);
		// Remind.
		int remind = data.getInt("Remind");
		// Remind is a bit mask, and 0 means no reminder is set, which shows a fixed string.
		if (remind == 0)
			remindView.setText(2131755481);
		else
		{
			StringBuilder builder = new StringBuilder();
			for(int n = 0; n < 8; n++)
			{
				int bit = (int) Math.pow(2, n); 
				// Tests bit n: ORing the bit into remind leaves remind unchanged only if that bit
				// is already set. For example, remind 5 (binary 101) matches n 0 and n 2, giving
				// lines from hoursForIndex(0) and hoursForIndex(2). Bits above 7 are never read.
				if ((bit | remind) == remind)
				{
					int hours = ReturnVisitEditFragment.hoursForIndex(n);
					builder.append("\n").append(ReturnVisitEditFragment.buildHoursText(context, hours));
				}
			}
			// Each appended line starts with a newline, so substring(1) drops only the first one.
			remindView.setText(builder.substring(1));
		}
		// Notes
		boolean hasNotes = AppUtils.setTextOrHide(notesView, data.getString("Notes"));
		// The container follows the flag returned by setTextOrHide, so the whole notes block hides
		// along with empty notes.
		notesContainer.setVisibility(hasNotes ? View.VISIBLE : View.GONE);
	}

	/** Выводит детали и передает выбранный пункт меню слушателю.
	 * @param listener Объект, которому будет переданы выбранный пользователем пункт меню.
	 * @param title Заголовок диалога.
	 */
	public void showDetailsDialog(ReportTaskRunner.ReportCallback listener, String title)
	{
		// Reads the bundle kept in data, so it shows the record as last bound by refreshData, not
		// reloaded.
		String fullName = ReportUtils.loadInterestedFullName(data.getLong("idInterested"), context);
		AlertDialogBuilder builder = new AlertDialogBuilder(context);
		builder.addSectionTitle(2131755439);
		builder.addSectionText(fullName);	
		builder.addSectionTitle(2131755207);
		builder.addSectionText(data.getString("Description"));
		builder.addBundle(data);			// Date.
		builder.addHour(data.getString("Hour"));
		// Next.
		String descriptionNext = data.getString("DescriptionNext");
		CommonUtils.DateValue nextDate = new CommonUtils.DateValue(data, "Next");
		// Unlike refreshData, a next hour alone does not open the next section here; a next
		// description or date is required.
		if (!StringUtils.isEmpty(descriptionNext) || !nextDate.isEmpty())
		{
			// The title is added when only one of the next description or date is set, and the
			// empty value is passed on as it is.
			builder.addSectionTitle(2131755443);
			builder.addSectionText(descriptionNext);	
			builder.addNextDate(nextDate);			
			builder.addHour(data.getString("HourNext"));
		}
		// Notes.
		builder.addNotes(data.getString("Notes"));
		builder.show(listener, title);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    // attachToRoot is false because the fragment framework attaches the returned view itself.
	    View rootView = inflater.inflate(2131492960, container, false);
		// All views are looked up before refreshData runs below, since it writes to every one of
		// them.
		descriptionView = (TextView) rootView.findViewById(R.id.textDescription);
		dateView = (TextView) rootView.findViewById(R.id.textDate);
		hourView = (TextView) rootView.findViewById(R.id.textHour);
		nextSectionView = rootView.findViewById(R.id.nextSection);
		descriptionNextView = (TextView) rootView.findViewById(R.id.textDescriptionNext);
		nextDateView = (TextView) rootView.findViewById(R.id.textNextDate);
		nextHourView = (TextView) rootView.findViewById(R.id.textNextHour);
		remindView = (TextView) rootView.findViewById(R.id.textRemind);
		notesContainer = rootView.findViewById(R.id.notesContainer);
		notesView = (TextView) rootView.findViewById(R.id.textNotes);
	    // Заполняем поля данными.
	    refreshData();
	    return rootView;
	}	
}
