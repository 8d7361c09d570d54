package com.service.common;

import android.content.DialogInterface;

class GroupDeleteConfirmListener implements DialogInterface.OnClickListener {

	private final GroupDeleteDialogListener deleteDialogListener;

	public GroupDeleteConfirmListener(GroupDeleteDialogListener deleteDialogListener) {
		this.deleteDialogListener = deleteDialogListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// As with edit and cancel, only a GroupActionListener is asked to delete. A refresh
		// follows only a successful delete.
		boolean result = deleteDialogListener.listener instanceof AppUtils.GroupActionListener
				&& ((AppUtils.GroupActionListener) deleteDialogListener.listener).onDeleteGroup(deleteDialogListener.groupId);
		if (result) {
			AppUtils.notifyGroupRefresh(deleteDialogListener.activity);
		}
	}
}
