/*
 * Sets up the import settings screen on top of ImportPreferenceBase. It offers two importable
 * tables, interested people and reports, supplies how-to text listing each table's expected
 * columns, and returns a listener that routes the chosen item to the matching import routine. Each
 * routine loads the document into a TableDocument, walks the chosen table's rows, writes each row
 * through ReportDatabase and counts results in ProgressImport. A separate preference hands the
 * import to another installed app after a confirmation dialog.
 */
package com.service.reports.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;

import table.TableDocument;
import task.ReportTaskRunner;
import util.ErrorLogger;
import util.StringUtils;

import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.reports.ReportDatabase;
import com.service.reports.ReportUtils;

import java.util.ArrayList;
import java.util.List;

public class ImportPreference extends ImportPreferenceBase {
	public static final String IMPORT_INTERESTED = "IMPORT_INTERESTED_SR";
	public static final String IMPORT_REPORTS = "IMPORT_REPORTS_SR";
	/**
	 * These item ids link getItemsToImport to the switch in GetImportListener, so both must use
	 * the same values.
	 */
	public static final int ItemInterested = 0;
	public static final int ItemReports = 1;

	public ImportPreference(PreferenceActivity activity) {
		super(activity);
	}
	
	public ImportPreference(PreferenceFragment fragment) {
		super(fragment);
	}

	@Override
	protected void LoadPreferences() {
		super.LoadPreferences();
		PreferenceScreen prefImportReport = (PreferenceScreen) findPreference("prefImportReport");
		prefImportReport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CallingAppImport();
				return true;
			}
		});
	}
	
	private void CallingAppImport() {
		// The import runs only if the package named here is installed; otherwise an error message
		// is shown and nothing else happens.
		final String packageName = "com.servico.relatorios";
		if (!AppUtils.isPackageInstalled(mContext, packageName))
			ErrorLogger.showErrorMessage(mContext, 2131755435);
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
											.setIcon(AppUtils.getDefaultIcon(mContext))
											.setTitle(2131755249);
			
			View promoView = AppUtils.createPromoView(mContext, AppUtils.ModuleType.Relatorios,
													AppUtils.getAppLabel(mContext, packageName),
										   StringUtils.getStringRes(mContext, 2131755492, 2131755493)); 
			builder.setView(promoView).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ImportPreferenceBase.callImport(mActivity, fPreference, packageName);
				}
			}).setNegativeButton(android.R.string.cancel, null).show();
		}
	}
	
	/**
	 * Each row's cells are read by index: 0 name, 1 text, 2 group name, 3 int, 4 to 6 phone
	 * numbers passed through getPhoneNumber, 7 contact uid, 8 to 10 text. The uid and phones
	 * resolve a contact URI, and a photo URI follows from that. Rows with a blank name are skipped
	 * but still advance progress.
	 */
	private static void importInterested(Context context, ReportTaskRunner.DocumentRef document, int tableIndex, ProgressImport progress){
		ReportDatabase db = new ReportDatabase(context, false, GetPublisher(context));
		try {
			db.withVersionUpgrade();
			
			TableDocument tableData = new TableDocument();
			if (document.load(context, tableData)) {
				String oldGroupName = "";
				long idGroup = 0;
				for (TableDocument.TableView.TableRow row : tableData.getTable(tableIndex).getRows()) {
					String interestedName = row.getString(0, "");
					if (!StringUtils.isBlank(interestedName)) {
						String contactPhone = getPhoneNumber(row.getString(4, ""));
						String contactMobilePhone = getPhoneNumber(row.getString(5, ""));
						String contactWhatsApp = getPhoneNumber(row.getString(6, ""));		
						String contactUid = row.getString(7, "");
						String contactUri = getContactUri(context, contactUid, contactPhone, contactMobilePhone, contactWhatsApp);
						String photoUri = getPhotoUri(context, contactUri);
						
						String groupName = row.getString(2, "");
						// A blank group means group id 0 and clears the remembered name.
						// Consecutive rows with the same group reuse idGroup. A new name is looked
						// up, and inserted when the lookup returns 0.
						if (StringUtils.isBlank(groupName)) {
							idGroup = 0;
							oldGroupName = "";
						}
						else if (!oldGroupName.equals(groupName)) {
							idGroup = db.findIdByName("interested_groups", groupName);						
							if (idGroup == 0)
								idGroup = db.insertGroup(groupName);
							oldGroupName = groupName;
						}
						
						boolean saved = db.insertImportedInterested(interestedName, row.getString(1, ""),
								 contactUri,
								 photoUri, 
								 idGroup,
								 row.getInt(3, 0),
								 contactPhone,
								 contactMobilePhone,
								 contactWhatsApp,
								 contactUid,
								 row.getString(8, ""),
								 row.getString(9, ""),
								 row.getString(10, ""));
						
						// Failed rows are handed to progress so they can be reported, and Imported
						// counts only successful inserts.
						if (saved)
							progress.Imported++;
						else
							progress.addRowFailed(row);							
					}
					
					progress.Performstep();
				}
			}
		}
		catch (Exception e) {
			// An exception ends the loop for all remaining rows; it is logged and shown, and the
			// database is still closed.
			ErrorLogger.logErrorAndShow(e, context);
		}
		finally {
			db.close();	
		}
	};
	
	/**
	 * Each row's cells are: 0 publisher name, 1 date, 2 to 6 integer counts defaulting to 0, 7
	 * observations, 8 text. A row with an empty date is skipped and only advances progress.
	 */
	private static void importReports(Context context, ReportTaskRunner.DocumentRef document, int tableIndex, ProgressImport progress){
		ReportDatabase db = new ReportDatabase(context, false);
		try {
			db.withVersionUpgrade();
			
			TableDocument tableData = new TableDocument();
			if (document.load(context, tableData)) {
				String oldPublisherName = "";
				long idPublisher = 0;
				for (TableDocument.TableView.TableRow row : tableData.getTable(tableIndex).getRows()) {
					CommonUtils.DateValue dateTime = getValueDate(context, row, 1);
					if (dateTime.isEmpty()) {
						progress.Performstep();
						continue;
					}
					
					int studies = row.getInt(2, 0);
					int placements = row.getInt(3, 0);
					int videos = row.getInt(4, 0);
					int hours = row.getInt(5, 0);
					int credit = row.getInt(6, 0);
					String observations = row.getString(7, "");
					String publisherName = row.getString(0, "");
					// The publisher lookup is remembered like the group in importInterested, but
					// names are trimmed and -1 means not found; for example, rows " Ann" and "Ann"
					// trigger one lookup. A blank name gives id 0, which is not -1, so that row is
					// still inserted.
					if (StringUtils.isBlank(publisherName)) {
						idPublisher = 0;
						oldPublisherName = "";
					}
					else if (!oldPublisherName.equals(publisherName.trim())) {
						oldPublisherName = publisherName.trim();
						idPublisher = db.findPublisherId(oldPublisherName);
						if (idPublisher == -1)
							idPublisher = db.insertPublisherByName(oldPublisherName);
					}
					
					// When both the lookup and the insert give -1, the row is marked failed and no
					// service record is written.
					boolean saved = idPublisher != -1 && 
									db.insertServiceWithNames(idPublisher, dateTime, 
														studies, placements,
														videos, hours, credit, observations, row.getString(8, ""));
					if (saved)
						progress.Imported++;
					else
						progress.addRowFailed(row);
					
					progress.Performstep();
				}
			}
		}
		catch (Exception e) {
			ErrorLogger.logErrorAndShow(e, context);
		}
		finally {
			db.close();	
		}
	};
	
	private static ReportUtils.PublisherInfo GetPublisher(Context context) {
		// Publisher info comes from the private "main" preferences file and is given to the
		// database used by importInterested.
		SharedPreferences preferences = context.getSharedPreferences("main", Context.MODE_PRIVATE);
		return new ReportUtils.PublisherInfo(preferences); 
	}
	
	/**
	 * Builds the help for the interested table: a title, then eleven column entries in the order
	 * of the cells 0 to 10 that importInterested reads, with extra notes after some of them.
	 */
	private iStringBuilder GetHowToInterested() { 
		return new iStringBuilder(mContext)
					.appendTitle(2131755430)
					.appendColumn(2131755287)
					.appendColumn(2131755288)
					.appendColumn(2131755079)
					.appendColumn(2131755448)
					.appendYesNo()
					.appendColumn(2131755483)
					.appendInfo(2131755186)
					.appendColumn(2131755482)
					.appendInfo(2131755186)
					.appendColumn(2131755485)
					.appendInfo(2131755186)
					.appendColumn(2131755581)
					.appendInfo(2131755186)
					.appendColumn(2131755355)
					.appendColumn(2131755184)
					.appendColumn(2131755305);
	}

	/**
	 * The nine column entries follow the cells 0 to 8 that importReports reads.
	 */
	private iStringBuilder GetHowToReports() {
		return new iStringBuilder(mContext)
					.appendTitle(2131755501)
					.appendColumn(2131755554)
					.appendInfo(2131755292)
					.appendInfoLong(2131755436)
					.appendColumn(2131755198)
					.appendColumn(2131755437)
					.appendColumn(2131755452)
					.appendColumn(2131755619)	
					.appendColumn(2131755620)
					.appendColumn(2131755444)
					.appendColumn(2131755421)
					.appendInfoLong(2131755436)		
					.appendColumn(2131755305);
	}
	

	@Override
	public OnClickImportListener GetImportListener()
	{
		// An item id matching neither constant does nothing.
		return new OnClickImportListener() {
			
			@Override
			public void onClick(ReportTaskRunner.DocumentRef document, int whatId, int tableIndex, ProgressImport progress) {
				switch (whatId) {
				case ItemInterested:
					importInterested(mActivity, document, tableIndex, progress);
					break;
				case ItemReports:
					importReports(mActivity, document, tableIndex, progress);
					break;
				}				
			}
		};
	}
	
	@Override
	public List<ImportItem> getItemsToImport() {
		// The items are listed in the same order as the how-to entries in getHowToImport,
		// interested first and reports second.
		List<ImportItem> list = new ArrayList<ImportItem>();
		list.add(new ImportItem(ItemInterested, 2131755430, IMPORT_INTERESTED, true));
		list.add(new ImportItem(ItemReports, 2131755501, IMPORT_REPORTS));		
		return list;
	}

	@Override
	public List<iStringBuilder> getHowToImport() {
		List<iStringBuilder> list = new ArrayList<iStringBuilder>();
		list.add(GetHowToInterested());
		list.add(GetHowToReports());
		return list;
	}
}
