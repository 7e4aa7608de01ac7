/*
 * Opens the accounts options menu, through a zero-delay post, whenever a list row is tapped, so
 * menu actions apply to the row the single-choice list has just checked.
 */
package com.prisanex.checkmail;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {
	
	final AccountsDialog dialog;

	ItemClickListener(AccountsDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onItemClick(AdapterView adapterView, View view, int i, long l) {
		dialog.openMenuDelayed(0L);
	}
}
