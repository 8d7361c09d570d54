/*
 * Shows one contact's details. onCreateView binds every view field and then calls refreshData.
 * refreshData loads the record's bundle by recordId, keeps it in detailBundle and fills the views.
 * It hides the disabled label when the Disabled value is zero, and hides each caption whose
 * section comes out empty. showActions later reads detailBundle, together with the text the
 * contact views show, to build a dialog that it shows with the given callback and title.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import app.list.BaseDetailFragment;
import com.service.common.AlertDialogBuilder;
import com.service.common.AppUtils;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.TextViewContact;
import com.service.common.widgets.ViewCaption;
import com.service.placepicker.ViewPlace;
import com.service.reports.ReportUtils;
import task.ReportTaskRunner;

public class ContactDetailFragment extends BaseDetailFragment {
    /**
     * These view references are assigned once in onCreateView, and each refreshData call
     * overwrites their content.
     */
    private TextView disabledView;
    private ViewCaption groupCaption;
    private TextView groupView;
    private TextView lastNameView;
    private ViewCaption contactCaption;
    private TextViewContact mobileView;
    private TextView nameView;
    private TextViewContact homeView;
    private QuickContactBadge photoBadge;
    private ViewPlace placeView;
    private ViewCaption notesCaption;
    private TextView notesView;
    private TextViewContact workView;
    private TextViewContact emailView;

    @Override
    protected void refreshData() {
        Bundle bundle = ReportUtils.loadInterestedBundle(this.recordId, this.context);
        this.detailBundle = bundle;
        // When no record is found, the views keep what they showed before and detailBundle is now
        // null.
        if (bundle == null) {
            return;
        }
        this.nameView.setText(bundle.getString("FirstName"));
        AppUtils.setTextOrHide(this.lastNameView, this.detailBundle.getString("LastName"));
        // Any nonzero Disabled value shows the label.
        int disabled = this.detailBundle.getInt("Disabled");
        int notesVisibility = View.VISIBLE;
        if (disabled == 0) {
            this.disabledView.setVisibility(View.GONE);
        } else {
            this.disabledView.setVisibility(View.VISIBLE);
        }
        // The group caption is shown only when setTextOrHide returns true for the group text.
        boolean hasGroup = AppUtils.setTextOrHide(this.groupView, this.detailBundle.getString("GroupDesc"));
        this.groupCaption.setVisibility(hasGroup ? View.VISIBLE : View.GONE);
        // Every phone view is set even after anyPhone is already true, because each call fills its
        // own view. The flag only records whether any call returned true, so an early-exit ||
        // would leave later views unset.
        boolean anyPhone = this.mobileView.setPhone(this.detailBundle.getString("PhoneMobile"), R.string.lblMobile);
        if (this.homeView.setPhone(this.detailBundle.getString("PhoneHome"), R.string.lblHome)) {
            anyPhone = true;
        }
        if (this.workView.setPhone(this.detailBundle.getString("PhoneWork"), R.string.lblWork)) {
            anyPhone = true;
        }
        // anyContact is true when setEmail returns true, and otherwise it equals anyPhone. For
        // example, no phones with an email gives true; no phones and no email gives false and
        // hides the contact caption.
        boolean anyContact = true;
        if (!this.emailView.setEmail(this.detailBundle.getString("Email"), R.string.lblEmail)) {
            anyContact = anyPhone;
        }
        this.contactCaption.setVisibility(anyContact ? View.VISIBLE : View.GONE);
        // The place view takes the whole bundle and picks out its own fields.
        this.placeView.setText(this.detailBundle);
        boolean hasNotes = AppUtils.setTextOrHide(this.notesView, this.detailBundle.getString("Notes"));
        ViewCaption viewCaption = this.notesCaption;
        // notesVisibility is still View.VISIBLE here, so the notes caption follows the notes text.
        if (!hasNotes) {
            notesVisibility = View.GONE;
        }
        viewCaption.setVisibility(notesVisibility);
        // The badge gets the contact id and the thumbnail URI from the same bundle that filled the
        // text views.
        ButtonContact.bindBadge(this.context, this.photoBadge, this.detailBundle.getString("IdContact"), this.detailBundle.getString("thumbnailUri"));
    }

    /**
     * Builds the dialog from detailBundle and from the text the contact views already show, so
     * refreshData must have run first. Lines and sections appear in the order they are added.
     */
    public void showActions(ReportTaskRunner.ReportCallback reportCallback, String title) {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(this.context);
        alertDialogBuilder.setTitle(R.string.lblContact);
        alertDialogBuilder.addLine(this.detailBundle.getString("FirstName"));
        alertDialogBuilder.addLine(this.detailBundle.getString("LastName"));
        alertDialogBuilder.addSection(R.string.lblGroup, this.detailBundle.getString("GroupDesc"));
        // The contact section uses the views' current text rather than the bundle, so the dialog
        // matches what the screen shows.
        alertDialogBuilder.addSection(R.string.lblContactInformation, this.mobileView.getText().toString(), this.homeView.getText().toString(), this.workView.getText().toString(), this.emailView.getText().toString());
        this.placeView.appendTo(alertDialogBuilder);
        alertDialogBuilder.addNotes(this.detailBundle.getString("Notes"));
        alertDialogBuilder.show(reportCallback, title);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the container attaches the returned view itself.
        View inflate = layoutInflater.inflate(R.layout.fragment_contact_detail, viewGroup, false);
        this.nameView = (TextView) inflate.findViewById(R.id.txtFirstName);
        this.lastNameView = (TextView) inflate.findViewById(R.id.txtLastName);
        this.photoBadge = (QuickContactBadge) inflate.findViewById(R.id.imgPhotoContacts);
        this.disabledView = (TextView) inflate.findViewById(R.id.txtDisabled);
        this.groupCaption = (ViewCaption) inflate.findViewById(R.id.captionGroup);
        this.groupView = (TextView) inflate.findViewById(R.id.txtGroup);
        this.contactCaption = (ViewCaption) inflate.findViewById(R.id.captionContactInformation);
        this.mobileView = (TextViewContact) inflate.findViewById(R.id.lnkCellPhone);
        this.homeView = (TextViewContact) inflate.findViewById(R.id.lnkHomePhone);
        this.workView = (TextViewContact) inflate.findViewById(R.id.lnkWorkPhone);
        this.emailView = (TextViewContact) inflate.findViewById(R.id.lnkEmailAddress);
        this.placeView = (ViewPlace) inflate.findViewById(R.id.viewPlace);
        this.notesCaption = (ViewCaption) inflate.findViewById(R.id.captionNotes);
        this.notesView = (TextView) inflate.findViewById(R.id.txtNotes);
        // Runs only after every view field is assigned, because refreshData writes to all of them.
        refreshData();
        return inflate;
    }
}
