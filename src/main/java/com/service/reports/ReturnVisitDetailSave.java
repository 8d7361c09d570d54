/*
 * Hosts a ReturnVisitEditFragment for creating or editing one entry and forwards save, back,
 * cancel, permission and child-activity results to it. After recreation it reuses the fragment
 * already in the fragment manager, and otherwise it creates one with the launch extras. It sets
 * the result to cancelled unless the fragment's resultCode is RESULT_OK, in which case it leaves
 * the result unchanged when finishing.
 */
package com.service.reports;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.service.common.AppUtils;

public class ReturnVisitDetailSave extends AppCompatActivity {
	private ReturnVisitEditFragment detailFragment;

	private void finishWithResult() {
		// Overrides the result with cancelled only when there is no fragment or it has not
		// reported OK.
		if (detailFragment == null || detailFragment.resultCode != RESULT_OK) {
			this.setResult(RESULT_CANCELED);
		}
		finish();
	}

	private boolean handleBack() {
		// With unsaved changes, shows a confirmation and returns false, and only the Yes button
		// finishes. Without unsaved changes, it finishes at once and returns true.
		if (detailFragment != null && detailFragment.hasUnsavedChanges()) {
			new AlertDialog.Builder(this)
			    .setTitle(getTitle())
			    .setIcon(AppUtils.getWarningIcon(this))
			    .setMessage(R.string.msg_loss_unsaved_confirmation)
			    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            finishWithResult();
	            }
            })
			    .setNegativeButton(R.string.no, null)
			    .show();
			return false;
		} else {
			finishWithResult();
			return true;
		}
	}

	private void saveChanges() {
		if (detailFragment != null) {
			detailFragment.onSaveClicked();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For codes 1 and 2, an OK result with data goes to the fragment, and an OK result without
		// data closes the screen. A cancelled code 2 also closes it.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
				case 2:
					if (data != null) {
						if (detailFragment != null) {
							detailFragment.handleResultIntent(data);
						}
		            	break;
					}
					finishWithResult();
					break;
			}
		} else switch(requestCode) {
			case 2:
				finishWithResult();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		super.onCreate(savedInstanceState);
		AppUtils.setupActivityTitle(this, R.layout.return_visits_pager, R.string.return_visit, false);
		View addButton = findViewById(R.id.btn_add);
		addButton.setVisibility(View.GONE);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Reuses the fragment restored after recreation so a second copy is not added over it.
		if (getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().size() > 0) {
			detailFragment = (ReturnVisitEditFragment)
					getSupportFragmentManager().getFragments().get(0);
		} else {
			detailFragment = new ReturnVisitEditFragment();
            detailFragment.setArguments(extras);
            transaction.add(R.id.pager, detailFragment);
		}
		transaction.commit();
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		// Whether the launch extras contain "_id" decides between the new-item and edit subtitles.
		if (!extras.containsKey("_id")) {
			actionBar.setSubtitle(R.string.new_item);
		} else {
            actionBar.setSubtitle(getResources().getString(R.string.edit_entity, ""));
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.data_edit, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
	        // The back key goes through the same unsaved-changes check as the Cancel menu item.
	        case KeyEvent.KEYCODE_BACK: return handleBack();
            default: return super.onKeyDown(keyCode, event);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item)) return true;
		switch (item.getItemId()) {
			case R.id.menu_save: saveChanges();
				break;
			case R.id.menu_cancel: handleBack();
				break;
			default: return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// When permission request 1928 is granted, the save is retried.
		if (AppUtils.checkPermissionResult(this, requestCode, grantResults)) {
			switch (requestCode) {
				case 1928:
					saveChanges();
			}
		}
	}
}
