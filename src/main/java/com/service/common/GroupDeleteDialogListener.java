/*
 * Neutral-button handler of the group dialog that asks for confirmation before a delete. It keeps
 * the activity, name, listener and id in package-private fields that GroupDeleteConfirmListener
 * reads when OK is pressed, while Cancel passes onCancel to a GroupActionListener. The
 * confirmation uses the group name as title and the shared delete message.
 */
package com.service.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import base.Strings;

class GroupDeleteDialogListener implements DialogInterface.OnClickListener {
	final Activity activity;
	final String groupName;
	final AppUtils.GroupDialogListener listener;
	final long groupId;

	GroupDeleteDialogListener(Activity activity, String groupName,
			AppUtils.GroupDialogListener listener, long groupId) {
		this.activity = activity;
		this.groupName = groupName;
		this.listener = listener;
		this.groupId = groupId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		new AlertDialog.Builder(activity)
				.setTitle(groupName)
				.setIcon(AppUtils.getWarningIcon(activity))
				.setMessage(Strings.confirmDeleteMessage)
				.setPositiveButton(android.R.string.ok, new GroupDeleteConfirmListener(this))
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (listener instanceof AppUtils.GroupActionListener) {
									((AppUtils.GroupActionListener) listener).onCancel();
								}
							}
						})
				.show();
	}
}
