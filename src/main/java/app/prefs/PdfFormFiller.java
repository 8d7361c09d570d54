/*
 * Fills and saves PDF forms with iText. A document is opened read-only from a content URI, file or
 * path, or opened for writing by exportFilled, which puts a PdfStamper onto the target's output
 * stream. Callers then set text, integer and checkbox fields through the shared acroFields.
 * closeAll, or showDoneDialog, which calls it, closes the stamper to write the output. Each open
 * step runs promoteAnnotations so that a form with an empty field list still exposes its page
 * widgets. The setters dereference acroFields, so one of the open methods must succeed first.
 */
package app.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import com.service.common.AppUtils;

import util.ErrorLogger;
import util.StringUtils;

import task.ReportTaskRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PdfFormFiller {

  /**
   * Used for access checks, logging, toasts and dialogs. Dialogs appear only when it is an
   * Activity.
   */
  public Context context;

  private ReportTaskRunner.DocumentRef source;
  /**
   * Set by exportFilled or saveTo. getOutputUri reads it, and closeAll releases it after closing
   * its stream.
   */
  private ReportTaskRunner.DocumentRef target;

  private PdfReader reader = null;
  private PdfStamper stamper = null;
  /**
   * Receives the stamper's output. The stamper writes into it, so closeAll closes the stamper
   * before this stream.
   */
  private OutputStream outputStream = null;
  private ByteArrayOutputStream byteBuffer = null;
  /**
   * Taken from the stamper when writing, so values land in the output. Taken from the reader when
   * the document is only opened.
   */
  private AcroFields acroFields;
  /**
   * True only when an AcroForm dictionary was found and the page annotations were appended to its
   * field array.
   */
  boolean annotsPromoted;

  public PdfFormFiller(Activity context) {
    this.context = context;
  }

  /**
   * Sanitizes the title and then appends the extension, so the output name always ends in ".pdf".
   */
  private static String pdfFileName(String title) {
    return ReportTaskRunner.sanitizeFileName(title).concat(".pdf");
  }

  // When the form lists no fields, register every page annotation as a form field.
  private void promoteAnnotations() {
    annotsPromoted = false;
    // Forms that already list fields are left untouched. Without an AcroForm dictionary there is
    // nothing to append to, and the flag stays false.
    if (reader.getAcroFields().getFields().size() == 0) {
      PdfDictionary acroform = reader.getCatalog().getAsDict(PdfName.ACROFORM);
      if (acroform != null) {
        PdfArray fields = acroform.getAsArray(PdfName.FIELDS);
        // iText numbers pages from 1. Pages without an annotation array are skipped.
        for (int page = 1; page <= reader.getNumberOfPages(); ++page) {
          PdfArray annots = reader.getPageN(page).getAsArray(PdfName.ANNOTS);
          if (annots == null) continue;
          for (int i = 0; i < annots.size(); ++i) {
            // Adds indirect references, so the field array points at the existing annotation
            // objects. Two pages with 3 and 2 annotations append 5 entries.
            fields.add(annots.getAsIndirectObject(i));
          }
        }
        annotsPromoted = true;
      }
    }
  }

  // False when closing, and so writing the document, failed.
  private boolean closeStamper() {
    // Closing the stamper writes the document. stamper is cleared only after a successful close.
    try {
      if (stamper != null) {
        stamper.close();
        stamper = null;
      }
      return true;
    } catch (Exception ex) {
      ErrorLogger.logException(ex, context);
    }
    return false;
  }

  private BaseFont loadFont() throws DocumentException, IOException {
    // Loads the font from the app's assets with Identity-H encoding and embedding turned on, so
    // any glyph can be written.
    return BaseFont.createFont("assets/Kelvinch-Roman.otf", BaseFont.IDENTITY_H, true);
  }

  private boolean prepareStamp(ReportTaskRunner.DocumentRef documentRef, boolean alwaysUseFont, OutputStream outputStream) {
    try {
      reader = new PdfReader(documentRef.getPath(context));
      // Runs before the stamper is built, so the stamper reads the catalog's field array after it
      // has been extended.
      promoteAnnotations();
      stamper = new PdfStamper(reader, outputStream);
      acroFields = stamper.getAcroFields();
      // If there are still no fields, an error dialog is shown and false is returned. The reader,
      // stamper and stream stay open until closeAll.
      if (hasFields()) {
        // Rebuilds field appearances so that the values set later are visible when the page is
        // drawn.
        acroFields.setGenerateAppearances(true);
        if (alwaysUseFont) {
          acroFields.addSubstitutionFont(loadFont());
        }
        return true;
      } else {
        showErrorDialog(documentRef);
      }
    } catch (FileNotFoundException e) {
      // A missing file shows a toast. Any other failure is only logged. Both paths return false.
      ErrorLogger.showErrorToast(context, Messages.fileNotFoundMessage);
    } catch (Exception e) {
      ErrorLogger.logException(e, context);
    }
    return false;
  }

  public static boolean canOpen(Context context, ReportTaskRunner.DocumentRef documentRef) {
    // A protected document is rejected with a warning before any access check.
    if (documentRef.isProtected()) {
      ErrorLogger.showWarningToast(context, Messages.passwordMessage);
      return false;
    }
    return documentRef.checkAccess(context, true);
  }

  private boolean selectSource(ReportTaskRunner.DocumentRef documentRef) {
    if (canOpen(context, documentRef)) {
      source = documentRef;
      return true;
    }
    return false;
  }

  void showErrorDialog(final ReportTaskRunner.DocumentRef documentRef) {
    if (context instanceof Activity) {
      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          AlertDialog.Builder dlg = new AlertDialog.Builder(context);
          dlg.setTitle(documentRef.getDisplayName(context));
          dlg.setIcon(AppUtils.getWarningIcon(context));
          dlg.setMessage(Messages.errorMessage);
          dlg.setCancelable(false);
          dlg.setPositiveButton(android.R.string.ok, null);
          dlg.show();
        }
      });
    }
  }

  public void showDoneDialog() {
    // Does nothing unless a stamper is active. It fills the fields, saves to a new document
    // prefixed "NotRecognized_" when no target exists, closes everything, then offers to send the
    // result.
    if (stamper == null) return;
    normalizeFields();
    if (target == null) {
      saveTo(ReportTaskRunner.createDocumentRef(context), "NotRecognized_".concat(source.getDisplayName(context)));
    }
    closeAll();
    if (context instanceof Activity) {
      ((Activity) context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          AlertDialog.Builder dlg = new AlertDialog.Builder(context);
          dlg.setTitle(Messages.reportTitle);
          dlg.setMessage(StringUtils.formatString(context, Messages.reportMessage, Messages.appName));
          dlg.setCancelable(false);
          dlg.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              try {
                // The subject is the title plus the version in brackets: version "2.1" gives "...
                // (2.1)". The output URI is attached, so target must be set.
                ErrorLogger.sendReport(context, Messages.reportTitle,
                    StringUtils.concat(context.getString(Messages.reportTitle), " (".concat(ErrorLogger.getAppVersion(context)).concat(")")),
                    context.getString(Messages.reportMessage), getOutputUri(), "reports@app.example");
              } catch (Exception e) {
                ErrorLogger.logException(e, context);
              }
            }
          });
          dlg.setNegativeButton(android.R.string.no, null);
          dlg.show();
        }
      });
    }
  }

  public void closeAll() {
    // Order matters: the stamper flushes into outputStream, then the reader closes, then the
    // stream closes. An exception logs and skips the remaining steps.
    try {
      closeStamper();
      if (reader != null) {
        reader.close();
        reader = null;
      }
      if (outputStream != null) {
        ReportTaskRunner.closeQuietly(outputStream);
        outputStream = null;
        target.release(context);
      }
      if (byteBuffer != null){
        ReportTaskRunner.closeQuietly(byteBuffer);
        byteBuffer = null;
      }
    } catch (Exception ex) {
      ErrorLogger.logException(ex, context);
    }
  }

  public boolean hasField(Object key) {
    return acroFields.getFields().containsKey(key);
  }

  public boolean setFieldValue(String key, boolean on) throws DocumentException, IOException {
    if (StringUtils.isEmpty(key)) return false;
    // Picks the on state from the field's appearance states. A single state is used as it is.
    // Otherwise the first is used, unless it is "Off": ["Off","Yes"] gives "Yes" and ["On","Off"]
    // gives "On".
    if (on) {
      String states[] = getOptions(key);
      if (states != null && states.length > 0) {
        String value = (states.length == 1) ? states[0] : StringUtils.equals(states[0], "Off") ? states[1] : states[0];
        acroFields.setField(key, value);
        return true;
      }
    } else {
      // Clearing writes an empty value rather than an "Off" state.
      acroFields.setField(key, "");
      return true;
    }
    // Reached for an empty key, or when turning on a field with no appearance states.
    return false;
  }

  public String[] getOptions(String key){
    return acroFields.getAppearanceStates(key);
  }

  public Uri getOutputUri() {
    return target.asUri();
  }

  public boolean hasFields() {
    return acroFields.getFields().size() > 0;
  }

  public boolean exportFilled(ReportTaskRunner.DocumentRef source, boolean alwaysUseFont, ReportTaskRunner.DocumentRef target, String title) {
    try {
      if (selectSource(source)) {
        this.target = target;
        // The output is named after the title. A null stream returns false without reading the
        // source.
        outputStream = target.createOutputStream(context, pdfFileName(title));
        if (outputStream != null) return prepareStamp(source, alwaysUseFont, outputStream);
      }
    } catch (Exception e) {
        ErrorLogger.logException(e, context);
    }
    return false;
  }

  public boolean openSource(ReportTaskRunner.DocumentRef documentRef){
    // Content URIs are read through a file descriptor. This path returns false for a PDF without
    // an AcroForm dictionary. Other references go through openPath, which does not check for one.
    if (documentRef.isContentUri()) {
      FileInputStream is = null;
      ParcelFileDescriptor file = null;
      try {
        file = context.getContentResolver().openFileDescriptor(documentRef.getUri(), "r");
        is = new FileInputStream(file.getFileDescriptor());
        reader = new PdfReader(is);
        if (reader.getCatalog().getAsDict(PdfName.ACROFORM) != null) {
          promoteAnnotations();
          acroFields = reader.getAcroFields();
          return true;
        } else {
          return false;
        }
      } catch (Exception e) {
        ErrorLogger.logException(e, context);
      } finally {
        // Both handles are closed whether reading succeeded or not.
        ReportTaskRunner.closeQuietly(is);
        ReportTaskRunner.closeQuietly(file);
      }
      return false;
    } else {
      return openFile(documentRef.getFile());
    }
  }

  public boolean openFile(File file){
    return openPath(file.getAbsolutePath());
  }

  public boolean openPath(String path){
    try {
      reader = new PdfReader(path);
      // No stamper is made here, so acroFields comes from the reader.
      promoteAnnotations();
      acroFields = reader.getAcroFields();
      return true;
    } catch (Exception e) {
      ErrorLogger.logException(e, context);
    }
    return false;
  }

  // Prints every field name and fills text fields with their own names.
  public void normalizeFields(){
    try {
      for (Object k: acroFields.getFields().keySet() ) {
        final String key = (String)k;
        System.out.println(key);
        // Checkbox and combo fields are read but not changed. Other field types match no case and
        // are skipped. A text field named "name" gets the value "name". An exception stops the
        // loop.
        switch (acroFields.getFieldType(key)) {
          case AcroFields.FIELD_TYPE_CHECKBOX:
          case AcroFields.FIELD_TYPE_COMBO:
            acroFields.getField(key);
            continue;
          case AcroFields.FIELD_TYPE_TEXT:
            acroFields.setField(key, key);
            continue;
        }
      }
    } catch (Exception e) {
      ErrorLogger.logException(e, context);
    }

  }

  public boolean saveTo(ReportTaskRunner.DocumentRef documentRef, String title){
    try {
      // Closes the stamper first, so its output is complete before the buffered bytes are copied.
      // The buffer is dropped in finally whatever the outcome.
      closeStamper();
      target = documentRef;
      outputStream = target.createOutputStream(context, pdfFileName(title));
      byteBuffer.writeTo(outputStream);
      return true;
    } catch (FileNotFoundException e) {
      ErrorLogger.logException(e, context);
    } catch (IOException e) {
      ErrorLogger.logException(e, context);
    } finally {
      ReportTaskRunner.closeQuietly(byteBuffer);
      byteBuffer = null;
    }
    return false;
  }

  public boolean exportTo(ReportTaskRunner.DocumentRef documentRef){
    // Only writable references are used. A fresh stamper renders the current reader into memory,
    // and only after its close succeeds are the bytes written to the file.
    if (documentRef.isWritable()) {
      ByteArrayOutputStream baos = null;
      FileOutputStream fos = null;
      try {
        baos = new ByteArrayOutputStream();
        stamper = new PdfStamper(reader, baos);
        if (!closeStamper()) return false;
        fos = new FileOutputStream(documentRef.getFile());
        baos.writeTo(fos);
        return true;
      } catch (Error e){
        ErrorLogger.logError(e, context);
      } catch (Exception e) {
        ErrorLogger.logException(e, context);
      } finally {
        ReportTaskRunner.closeQuietly(fos);
        ReportTaskRunner.closeQuietly(baos);
      }
    }
    return false;
  }

  public void setIntField(String key, int value) throws DocumentException, IOException {
    // The int is written in decimal: 42 becomes "42". An empty key does nothing. Unlike text
    // values, the value itself is never skipped.
    setIntFieldSized(key, value, null);
  }

  public void setIntFieldSized(String key, int value, Float size) throws DocumentException, IOException {
    if (!StringUtils.isEmpty(key)) {
      if (size != null) {
        // The text size is set before the value, so the regenerated appearance uses it.
        acroFields.setFieldProperty(key, "textsize", size, null);
      }
      acroFields.setField(key, String.valueOf(value));
    }
  }

  public void setField(String key, String value) throws DocumentException, IOException {
    setFieldSized(key, value, null);
  }

  public void setFieldSized(String key, String value, Float size) throws DocumentException, IOException {
    // An empty value is ignored rather than written, so this method cannot clear a field.
    if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(key)) {
      if (size != null) {
        acroFields.setFieldProperty(key, "textsize", size, null);
      }
      acroFields.setField(key, value);
    }
  }

}
