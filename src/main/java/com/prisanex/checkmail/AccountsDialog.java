/*
 * Keeps the account records in an array and lets the user add, edit, delete, reorder and back up
 * accounts through an options menu, saving them through MainActivity. load must be called first:
 * it builds the view, splits the text into one record per line and remembers the original text and
 * the first account. Menu choices open AccountEditDialog or BackupDialog, which call
 * updateAccounts back, while delete and save-or-discard confirmations come back through
 * AccountActionClickListener into handleAction. Each change rebuilds the list with refreshList,
 * and Back compares serialize() with the loaded text to decide whether to ask about saving.
 */
package com.prisanex.checkmail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

class AccountsDialog extends Dialog {
	
	ListView accountList;
	TextView passwordInput;
	/**
	 * One record per element, in on-screen order; the list shows only field 0 of each record.
	 */
	String[] accounts;
	Dialog passwordDialog;
	/**
	 * Password field of the first record as read by load; PasswordCheckListener compares the typed
	 * text with it before allowing a backup.
	 */
	String masterPassword;
	final MainActivity activity;
	private String originalText;
	private AccountEditDialog editDialog = null;
	BackupDialog backupDialog = null;
	/**
	 * Name of the first record when that record has more than two fields; while it is null, Backup
	 * skips the password prompt.
	 */
	private String firstAccount;
	
	AccountsDialog(MainActivity activity) {
		super(activity, R.style.aa);
		this.activity = activity;
	}
	
	/**
	 * Joins records with '\n' and no trailing newline, the same shape load splits, so an unchanged
	 * list serializes to exactly originalText.
	 */
	private String serialize() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < accounts.length; i++) {
			if (i > 0)
				s.append('\n');
			s.append(accounts[i]);
		}
		return s.toString();
	}
	
	private void swapAccounts(int index1, int index2) {
		String s = accounts[index1];
		accounts[index1] = accounts[index2];
		accounts[index2] = s;
		// The selection follows the moved record to index2, so repeated Move Up or Move Down keeps
		// moving the same account.
		refreshList(index2);
	}
	
	void openMenuDelayed(long delay) {
		new Handler().postDelayed(new OpenMenuRunnable(this), delay);
	}
	
	/**
	 * Builds a new adapter of names on every change, then checks selectedPosition so that
	 * getCheckedItemPosition points at it for the next menu action.
	 */
	private void refreshList(int selectedPosition) {
		String[] accountNames = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			String[] split = accounts[i].split(";");
			accountNames[i] = split[0];
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				activity, R.layout.ad, R.id.av, accountNames);
		accountList.setAdapter(adapter);
		accountList.setItemChecked(selectedPosition, true);
	}
	
	/**
	 * Action codes: 0 removes the checked record, 2 saves and then closes, 3 closes without
	 * saving, and 1, the Cancel button of the delete prompt, does nothing.
	 */
	void handleAction(int action) {
		switch (action) {
		case 0:
			int position = accountList.getCheckedItemPosition();
			String[] newAccounts = new String[accounts.length-1];
			for (int m=0; m < position; m++)
				newAccounts[m] = accounts[m];
			for (int m=position+1; m < accounts.length; m++)
				newAccounts[m-1] = accounts[m];
			accounts = newAccounts;
			// After the last record is removed, the selection moves to the new last one; for
			// example, with three records, deleting index 2 leaves length 2 and position 2 becomes
			// 1.
			if (position > 0 && position == accounts.length)
				position--;
			refreshList(position);
			break;
		case 2:
			activity.saveAccounts(serialize());
			/* fall through */
		case 3:
			dismiss();
			break;
		}
	}

	@SuppressWarnings("deprecation")
	void load(String text) {
		LinearLayout rLayout = new LinearLayout(activity);
		rLayout.setOrientation(LinearLayout.VERTICAL);
		rLayout.setBackgroundColor(0xFFFFFFEE);
		setContentView(rLayout);
		View v = MessageParser.createTitleRow(activity, "Accounts", 
			activity.fontSize, activity.padding);
		rLayout.addView(v);
		v.setOnClickListener(new OpenMenuClickListener(this));
		accountList = new ListView(activity);
		accountList.setBackgroundColor(0xFFFFFFEE);
		accountList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		accountList.setItemsCanFocus(false);
		rLayout.addView(accountList);
		accountList.setOnItemClickListener(new ItemClickListener(this));
		
		firstAccount = null;
		originalText = text;
		// Empty text yields one placeholder record "New account;;;;;110", because splitting a
		// string with no newline gives a one-element array.
		if (text.length() > 0) {
			accounts = text.split("\n");
			String[] split = accounts[0].split(";");
			if (split.length > 2) {
				firstAccount = split[0];
				masterPassword = split[2];
			}
		} else
			accounts = "New account;;;;;110".split("\n");
		refreshList(0);
	}
	
	/**
	 * Mode 1 appends s and selects it, mode 2 overwrites the checked record, and mode 3 replaces
	 * the whole list with the lines of a backup text; any other mode is ignored.
	 */
	void updateAccounts(String s, int mode) {
		if (mode == 1) {
			String[] newAccounts = new String[accounts.length + 1];
			for (int i=0; i < accounts.length; i++)
				newAccounts[i] = accounts[i];
			newAccounts[accounts.length] = s;
			accounts = newAccounts;
			refreshList(accounts.length-1);
		} else if (mode == 2) {
			int position = accountList.getCheckedItemPosition();
			accounts[position] = s;
			refreshList(position);
		} else if (mode == 3) {
			accounts = s.split("\n");
			refreshList(0);
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Accounts");
		// The menu opens after 500 ms, and OpenMenuRunnable skips it if the list has not been laid
		// out by then.
		openMenuDelayed(500L);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "Add\u2026");
		menu.add(0, 1, 0, "Edit\u2026");
		menu.add(0, 2, 0, "Delete\u2026");
		menu.add(0, 3, 0, "Move Up");
		menu.add(0, 4, 0, "Move Down");
		menu.add(0, 5, 0, "Backup\u2026");
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes at once only when nothing changed; otherwise the Yes and No buttons
			// route to handleAction codes 2 and 3.
			if (serialize().compareTo(originalText) == 0)
				dismiss();
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Save changes?");
                builder.setPositiveButton("Yes", new AccountActionClickListener(this, 2));
                builder.setNegativeButton("No", new AccountActionClickListener(this, 3));
                builder.show();
			}
		} else
			return super.onKeyDown(keyCode, event);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int position;
		switch (item.getItemId()) {
		case 0:
			// One edit dialog is reused for Add and Edit; showAccount rebuilds its content on each
			// call.
			if (editDialog == null)
				editDialog = new AccountEditDialog(activity, this);
			editDialog.showAccount("", 1);
			break;
		case 1:
			if (accounts.length == 0)
				break;
			position = accountList.getCheckedItemPosition();
			if (editDialog == null)
				editDialog = new AccountEditDialog(activity, this);
			editDialog.showAccount(accounts[position], 2);
			break;
		case 2:
			if (accounts.length == 0)
				break;
			position = accountList.getCheckedItemPosition();
			AlertDialog.Builder deleteDialog = new AlertDialog.Builder(activity);
			deleteDialog.setTitle("Delete selected item?");
            deleteDialog.setPositiveButton("Delete", new AccountActionClickListener(this, 0));
            deleteDialog.setNegativeButton("Cancel", new AccountActionClickListener(this, 1));
            deleteDialog.show();
			break;
		case 3:
			position = accountList.getCheckedItemPosition();
			// The checked record moves up unless it is already first; openMenuDelayed(0) reopens
			// the menu so several moves can be made in a row.
			if (accounts.length > 1 && position != 0)
				swapAccounts(position, position-1);
			openMenuDelayed(0L);
			break;
		case 4:
			position = accountList.getCheckedItemPosition();
			if (accounts.length > 1 && position != accounts.length-1)
				swapAccounts(position, position+1);
			openMenuDelayed(0L);
			break;
		case 5:
			// When a first account name was read, a backup requires that account's password;
			// otherwise BackupDialog opens directly.
			if (firstAccount != null) {
				passwordDialog = new Dialog(activity);
				passwordDialog.setContentView(R.layout.ac);
				passwordDialog.setTitle("Backup accounts\u2026");
				passwordInput = (TextView)passwordDialog.findViewById(R.id.au);
				TextView prompt = (TextView)passwordDialog.findViewById(R.id.at);
				prompt.setText(String.format("%s%s%s", "Please enter your password from ", 
						firstAccount, " account to check your permissions"));
				Button b = (Button)passwordDialog.findViewById(R.id.an);
				// The same dialog is passed as both arguments, so the listener reads the input,
				// the accounts and the stored password from this one object.
				b.setOnClickListener(new PasswordCheckListener(this, this));
				passwordDialog.show();
			} else {
				if (backupDialog == null)
					backupDialog = new BackupDialog(activity, this);
				backupDialog.showBackup(accounts);
			}
			break;
		}
		return true;
	}
	
}
