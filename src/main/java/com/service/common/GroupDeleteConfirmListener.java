package com.service.common;

import android.content.DialogInterface;

class GroupDeleteConfirmListener implements DialogInterface.OnClickListener {

	private final GroupDeleteDialogListener outer;

	public GroupDeleteConfirmListener(GroupDeleteDialogListener outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// As with edit and cancel, only a GroupActionListener is asked to delete. A refresh
		// follows only a successful delete.
		boolean result = outer.listener instanceof AppUtils.GroupActionListener
				&& ((AppUtils.GroupActionListener) outer.listener).onDeleteGroup(outer.groupId);
		if (result) {
			AppUtils.notifyGroupRefresh(outer.activity);
		}
	}
}
