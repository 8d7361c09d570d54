package com.service.common;

import android.content.DialogInterface;

class GroupDeleteConfirmListener implements DialogInterface.OnClickListener {

	private final GroupDeleteDialogListener outer;

	public GroupDeleteConfirmListener(GroupDeleteDialogListener outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The listener must implement GroupActionListener, otherwise this cast throws. A refresh
		// follows only a successful delete.
		boolean result = ((AppUtils.GroupActionListener) outer.listener).onDeleteGroup(outer.groupId);
		if (result) {
			AppUtils.notifyGroupRefresh(outer.activity);
		}
	}
}
