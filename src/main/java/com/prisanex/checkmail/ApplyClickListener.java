/*
 * Applies edited backup text: non-empty text replaces the whole account list through
 * updateAccounts mode 3, one record per line, and closes BackupDialog, while empty text does
 * nothing.
 */
package com.prisanex.checkmail;

import android.view.View;

class ApplyClickListener implements View.OnClickListener {

	final BackupDialog dialog;
	
	ApplyClickListener(BackupDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		String text = dialog.textArea.getText().toString();
		if (text.length() > 0) {
			dialog.accountsDialog.updateAccounts(text, 3);
			dialog.dismiss();
		}
	}
	
}
