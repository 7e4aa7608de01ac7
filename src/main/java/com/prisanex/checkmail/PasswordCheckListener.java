/*
 * Handles the button of the backup password prompt: text equal to the first account's password
 * opens BackupDialog with all accounts, anything else shows an "incorrect password" toast, and the
 * prompt is dismissed in both cases. Both fields receive the same AccountsDialog.
 */
package com.prisanex.checkmail;

import android.view.View;

class PasswordCheckListener implements View.OnClickListener {

	final AccountsDialog passwordDialog;
	private final AccountsDialog accountsDialog;

	PasswordCheckListener(AccountsDialog passwordDialog, AccountsDialog accountsDialog) {
		this.passwordDialog = passwordDialog;
		this.accountsDialog = accountsDialog;
	}

	@Override
	public void onClick(View v) {
		if (accountsDialog.masterPassword.compareTo(
			passwordDialog.passwordInput.getText().toString()) == 0) {
			if (accountsDialog.backupDialog == null)
				accountsDialog.backupDialog = new BackupDialog(accountsDialog.activity, accountsDialog); 
			accountsDialog.backupDialog.showBackup(passwordDialog.accounts);
		} else
			accountsDialog.activity.showToast("incorrect password");
		accountsDialog.passwordDialog.dismiss();
	}

}
