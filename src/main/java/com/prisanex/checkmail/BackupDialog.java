/*
 * Shows all account records as editable text, one per line, with a copy button and an apply
 * button. showBackup rebuilds the view on every call, so the text always reflects the array passed
 * in. CopyClickListener and ApplyClickListener read textArea back through the package-private
 * fields, and ApplyClickListener hands the result to accountsDialog.
 */
package com.prisanex.checkmail;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

class BackupDialog extends Dialog {

	final AccountsDialog accountsDialog;
	EditText textArea;
	private final Context context;
	
	BackupDialog(Context context, AccountsDialog accountsDialog) {
		super(context, R.style.ab);
		this.context = context;
		this.accountsDialog = accountsDialog;
	}

	void showBackup(String[] accounts) {
		LinearLayout rLayout = new LinearLayout(accountsDialog.activity);
		rLayout.setOrientation(LinearLayout.VERTICAL);
		rLayout.setBackgroundColor(0xFFFFFFEE);
		setContentView(rLayout);
		View v = MessageParser.createTitleRow(accountsDialog.activity, "Backup Accounts", 
				accountsDialog.activity.fontSize, accountsDialog.activity.padding);
		rLayout.addView(v);
		v = View.inflate(context, R.layout.ab, null);
		rLayout.addView(v);
		setCancelable(true);
		// Each record gets a trailing newline, unlike serialize; when the text is applied,
		// split("\n") drops the final empty line again.
		StringBuilder sb = new StringBuilder();
		for (String s : accounts) {
			sb.append(s);
			sb.append('\n');
		}
		// Looked up only after the layout is inflated into the content view, so findViewById can
		// find it.
		textArea = (EditText)findViewById(R.id.ap);
		textArea.setText(sb.toString());
		Button b = (Button)findViewById(R.id.aq);
		b.setOnClickListener(new CopyClickListener(this));
		b = (Button)findViewById(R.id.as);
		b.setOnClickListener(new ApplyClickListener(this));
		show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Backup Accounts");
	}
	
}
