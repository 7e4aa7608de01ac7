/*
 * Shows an editable form for one mail account record of six ';'-separated fields (name, user,
 * password, server, SSL flag, port) and hands the rebuilt record back to AccountsDialog.
 * showAccount must run before any click: it builds a fresh content view, binds the widgets, fills
 * them from the record and shows the dialog. onClick joins the fields back into one record and
 * passes it to updateAccounts together with the mode given to showAccount, which tells
 * AccountsDialog whether to append or to replace.
 */
package com.prisanex.checkmail;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

class AccountEditDialog extends Dialog implements View.OnClickListener {
	
	private final Context context;
	private final AccountsDialog accountsDialog;
	/**
	 * Mode passed to showAccount and forwarded unchanged to AccountsDialog.updateAccounts, where 1
	 * appends a record and 2 replaces the checked one.
	 */
	private int editMode;
	private EditText nameField;
	private EditText userField;
	private EditText passwordField;
	private EditText serverField;
	private CheckBox sslCheckBox;
	/**
	 * Package-private so SslCheckedListener can read and rewrite the port when the SSL box
	 * changes.
	 */
	EditText portField;
	
	AccountEditDialog(Context context, AccountsDialog accountsDialog) {
		super(context, R.style.aa);
		this.context = context;
		this.accountsDialog = accountsDialog;
	}
	
	@SuppressWarnings("deprecation")
	void showAccount(String account, int mode) {
		editMode = mode;
		LinearLayout rLayout = new LinearLayout(accountsDialog.activity);
		rLayout.setOrientation(LinearLayout.VERTICAL);
		rLayout.setBackgroundColor(0xFFFFFFEE);
		setContentView(rLayout);
		View v = MessageParser.createTitleRow(accountsDialog.activity, "Edit Account", 
				accountsDialog.activity.fontSize, accountsDialog.activity.padding);
		rLayout.addView(v);
		v = View.inflate(context, R.layout.aa, null);
		rLayout.addView(v);
		setCancelable(true);
		nameField = (EditText)findViewById(R.id.ab);
		userField = (EditText)findViewById(R.id.ad);
		passwordField = (EditText)findViewById(R.id.af);
		serverField = (EditText)findViewById(R.id.ah);
		sslCheckBox = (CheckBox)findViewById(R.id.aj);
		portField = (EditText)findViewById(R.id.al);
		// String.split drops trailing empty strings, so only a record with a non-empty port yields
		// six fields; the "" passed for Add yields one field and leaves the form blank with port
		// 110.
		String[] fields = account.split(";");
		if (fields.length > 5) {
			nameField.setText(fields[0]);
			userField.setText(fields[1]);
			passwordField.setText(fields[2]);
			serverField.setText(fields[3]);
			sslCheckBox.setChecked(fields[4].startsWith("1"));
			portField.setText(fields[5]);
		} else
			portField.setText("110");
		// The listener is attached after setChecked above, so filling the form does not trigger a
		// port rewrite.
		sslCheckBox.setOnCheckedChangeListener(new SslCheckedListener(this));
		Button b = (Button)findViewById(R.id.an);
		b.setOnClickListener(this);
		show();
	}
		
	@Override
	public void onClick(View v) {
		// Every ';' is removed from each text field because ';' separates the fields; a name "a;b"
		// would otherwise become seven fields and shift user, password and the rest by one.
		String s = nameField.getText().toString().replace(";", "");
		s += (';' + userField.getText().toString().replace(";", ""));
		s += (';' + passwordField.getText().toString().replace(";", ""));
		s += (';' + serverField.getText().toString().replace(";", ""));
		s += (';' + (sslCheckBox.isChecked() ? "1" : "0"));
		s += (';' + portField.getText().toString().replace(";", ""));
		accountsDialog.updateAccounts(s, editMode);
		dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Edit Account");
	}

}
