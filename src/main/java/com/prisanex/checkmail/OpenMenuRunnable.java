/*
 * Opens the accounts options menu from a Handler post, but only while the dialog is showing and
 * its list has a height; any exception is ignored.
 */
package com.prisanex.checkmail;

class OpenMenuRunnable implements Runnable {

	final AccountsDialog dialog;
	
	OpenMenuRunnable(AccountsDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void run() {
		try {
			if (dialog.isShowing() && dialog.accountList.getHeight() > 0)
				dialog.openOptionsMenu();
		} catch (Exception e) { }
	}

}
