/*
 * Copies the backup dialog's current text to the system clipboard when it is non-empty, using the
 * text-only android.text.ClipboardManager.
 */
package com.prisanex.checkmail;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;

class CopyClickListener implements View.OnClickListener {

	final BackupDialog dialog;
	
	CopyClickListener(BackupDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		String text = dialog.textArea.getText().toString();
		if (text.length() > 0) {
			// Any failure to get the service or set the text is ignored, and the clipboard is left
			// as it was.
			try {
				ClipboardManager clipboard = (ClipboardManager)dialog.accountsDialog.
					activity.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(text);
			} catch (Exception e) { }
		}
	}

}
