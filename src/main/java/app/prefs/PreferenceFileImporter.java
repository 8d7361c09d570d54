/*
 * Reads a file the user picked before handing the intent to the parent's saveSettingsFile. The
 * file is located by content URI or by a FileName extra, depending on
 * ReportTaskRunner.usesContentUri, then opened with a PdfFormFiller and checked for fields. A
 * failed open or a file without fields ends the call with false; an exception is reported and
 * control falls through to the save.
 */
package app.prefs;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;

import com.service.common.preferences.PreferenceBase;

import util.ErrorLogger;

import task.ReportTaskRunner;

/**
 * Imports a settings file picked by the user.
 */
public abstract class PreferenceFileImporter extends PreferenceBase {
    
    public static boolean importSettingsFile(
            PreferenceBase parent,
            Intent rawData,
            String tag,
            String contents) {
        // A null intent skips reading and goes straight to saveSettingsFile.
        if (rawData != null) {
            PdfFormFiller formFiller = new PdfFormFiller(parent.mActivity);
            
            ReportTaskRunner.DocumentRef source = null;
            try {
                if (ReportTaskRunner.usesContentUri()) {
                    Uri fileUri = rawData.getData();
                    source = new ReportTaskRunner.DocumentRef(fileUri);
                }
                else {
                    String fileName = rawData.getExtras().getString(
                            "FileName");
                    source = new ReportTaskRunner.DocumentRef(fileName);
                }
                
                if (formFiller.openSource(source)) {
                    if (formFiller.hasFields()) {
                        // Exports back to the same source only when the filler marked its
                        // annotations as promoted.
                        if (formFiller.annotsPromoted) {
                            formFiller.exportTo(source);
                        }
                    }
                    else {
                        formFiller.showErrorDialog(source);
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
            catch (Exception e) {
                // The error is only reported, so the method still goes on to saveSettingsFile.
                ErrorLogger.report(e, parent.mActivity);
            }
            finally {
                // Runs on every exit from the try, including the early false returns.
                formFiller.closeAll();
            }
        }
        
        // Reached for a null intent, after the checks pass, or after an exception; the result of
        // the save is returned.
        return parent.saveSettingsFile(rawData, tag, contents);
    }
    
    /**
     * Passes a null activity; this class is used only through its static method.
     */
    protected PreferenceFileImporter() {
        super((PreferenceActivity) null);
    }
    
}
