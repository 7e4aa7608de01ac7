/*
 * Dialog button handler that maps a fixed action code to a MainActivity call: 1 and 2 call
 * startDelete with false or true, 3 reloads, and 4 finishes the activity; any other code does
 * nothing.
 */
package com.prisanex.checkmail;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

	private final MainActivity activity;
	private final int action;
	
	ConfirmClickListener(MainActivity activity, int action) {
		this.activity = activity;
		this.action = action;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (action) {
		case 1:
			activity.startDelete(false);
			break;
		case 2:
			activity.startDelete(true);
			break;
		case 3:
			activity.reload();
			break;
		case 4:
			activity.finish();
			break;
		}
	}

}
