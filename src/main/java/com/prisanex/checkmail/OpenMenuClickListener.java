/*
 * Opens the accounts dialog's options menu at once when its title row is clicked.
 */
package com.prisanex.checkmail;

import android.view.View;

class OpenMenuClickListener implements View.OnClickListener {

	final AccountsDialog dialog;

	OpenMenuClickListener(AccountsDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View arg0) {
		dialog.openOptionsMenu();
	}

}
